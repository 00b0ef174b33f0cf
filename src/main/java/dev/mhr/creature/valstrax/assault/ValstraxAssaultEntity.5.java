package dev.mhr.creature.valstrax.assault;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.MonsterRage;
import dev.mhr.combat.PartDamageSources;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxAnatomy;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxPartState;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.creature.valstrax.combat.ValstraxTail;
import dev.mhr.creature.valstrax.summoning.ValstraxLureRequest;
import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntCredit;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.RideControllers;
import dev.mhr.review.CreatureReview;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob
        implements CarveTarget, RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant,
            AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAIL_LOST = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    public final ValstraxRide ride = new ValstraxRide(this);
    private String lastFailure = "";
    private boolean summoned, newArrival, impactDelivered, summonResident;
    private UUID ownerId, targetId, requestId;
    private int noDamageTicks;
    private Vec3 home = Vec3.f_82478_, sky = Vec3.f_82478_, impact = Vec3.f_82478_;
    private long nextAssault;
    private final HuntRewards rewards = new HuntRewards(ValstraxMaterials.rewards(false));
    private int corpseTicks, pendingDeathExperience;

    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int intakeCooldown = 800, rageTicks, poweredTicks, successfulIntakes,
            roarCooldown, staggerGrace;
    private float intakeDamage;
    private boolean burstReleased, retreating, combatEngaged, roarPending;
    private final ValstraxRest rest = new ValstraxRest(this);
    private final int[] nativePartHigh = new int[9];
    private record ContactPose(ValstraxSurface.Pose pose, Vec3 origin, long tick) {}
    private final Deque<ContactPose> contactHistory = new ArrayDeque<>();
    private final Set<UUID> hit = new HashSet<>();
    private final ValstraxPartState partState = new ValstraxPartState();
    private static final ValstraxSurface SURFACE = loadSurface();
    private ValstraxSurface.Pose cachedSurface;
    public record SurfaceHit(int part, int meat, int bone, Vec3 point, Vec3 normal) {}

    private boolean valid(LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_5833_()
                || target.m_9236_() != m_9236_()
                || target instanceof Player p && p.m_7500_()) return false;
        if (summoned && !ValstraxSummoning.mayHit((ServerLevel) m_9236_(), ownerId, target))
            return false;
        return m_9236_().m_46472_() == Level.f_46428_
                && m_9236_().m_46805_(target.m_20183_())
                && m_9236_().m_45527_(BlockPos.m_274446_(target.m_146892_()))
                && !target.m_20072_() && !target.m_20077_();
    }

    private boolean prepare(LivingEntity target, boolean inSky) {
        if (!available() || !valid(target)) {
            lastFailure = "unavailable/invalid: stage=" + stage() + " target=" + target
                    + " sky=" + (target != null
                    && m_9236_().m_45527_(BlockPos.m_274446_(target.m_146892_())));
            return false;
        }
        // home, impact and sky are overwritten before the path checks, so a failed prepare still
        // leaves them changed. targetId, hit, newArrival and the stage change only after every
        // check passes.
        home = inSky ? target.m_20182_() : m_20182_();
        impact = target.m_20182_();
        sky = impact.m_82520_(0, 64, 0);
        // The sky point plus an 8-block margin must stay below the level's height limit. A failure
        // is recorded in lastFailure.
        if (sky.f_82480_ + 8 >= m_9236_().m_151558_()) {
            lastFailure = "height limit";
            return false;
        }
        var from = inSky ? sky.m_82520_(18, 0, 0) : home;
        if (!clear(from, sky.m_82520_(18, 0, 0))) return false;
        var last = sky.m_82520_(18, 0, 0);
        // The circling path is checked as 32 chord segments on a half circle of radius 18 around
        // sky. It runs from angle 0 at offset (18, 0, 0) to angle pi at (-18, 0, 0), and i = 16
        // gives offset (0, 0, 18). Any blocked segment aborts the assault.
        for (int i = 1; i <= 32; i++) {
            double angle = Math.PI * i / 32;
            var p = sky.m_82520_(18 * Math.cos(angle), 0, 18 * Math.sin(angle));
            if (!clear(last, p)) return false;
            last = p;
        }
        targetId = target.m_20148_(); hit.clear(); impactDelivered = false;
        newArrival = inSky;
        if (inSky) m_146884_(sky.m_82520_(18, 0, 0));
        face(target.m_20182_());
        change(inSky ? Stage.CIRCLE : Stage.TAKEOFF);
        return true;
    }

    public boolean beginArrival(ValstraxLureRequest request, LivingEntity target, boolean created) {
        if (!available() || ride.controlled() || ride.ready()) return false;
        // summoned and ownerId must be set before prepare because valid() consults the summoning
        // rules for that owner. Both are reset when prepare fails.
        summoned = true; ownerId = request.owner;
        if (!prepare(target, created)) { summoned = false; ownerId = null; return false; }
        combatEngaged = true; roarPending = false;
        requestId = request.id; summonResident = true; noDamageTicks = 0;
        return true;
    }
    public boolean beginCombatAssault(LivingEntity target) {
        return beginCombatAssault(target, false);
    }
    private boolean beginCombatAssault(LivingEntity target, boolean guaranteed) {
        // A guaranteed assault ignores the powered state and the nextAssault cooldown. The other
        // checks still apply.
        if (!available() || !guaranteed && powered() || ride.controlled() || ride.ready()
                || m_9236_().f_46443_ || !guaranteed && m_9236_().m_46467_() < nextAssault) return false;
        if (!prepare(target, false)) return false;
        // Summon fields are cleared only after prepare succeeds, so a failed combat assault leaves
        // an ongoing summon intact.
        summoned = false; ownerId = null; requestId = null;
        combatEngaged = true; roarPending = false;
        return true;
    }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage caused by an allied entity is ignored.
        if (source.m_7639_() != null && m_20363_(source.m_7639_())) return false;

        // Mob damage that is not part-directed skips the surface test and applies
        // unless the creature is hidden in the sky.
        if (source.m_7639_() instanceof Mob && !PartDamageSources.allows(this, source))
            return !hiddenInSky() && applyDamage(source, amount);
        // Damage with a direct entity must land on the visible surface.
        return source.m_7640_() != null ? hurtSurface(source, amount)
                : applyDamage(source, amount);
    }

    /** Applies projectile or melee trace damage to the visible surface hit. */
    public boolean hurtSurface(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !m_6084_() || hiddenInSky()
                || !Float.isFinite(amount) || amount <= 0) return false;
        // Damage with this tag skips the surface test entirely.
        if (source.m_269533_(DamageTypeTags.f_268415_)) return applyDamage(source, amount);
        Entity direct = source.m_7640_();
        Optional<SurfaceHit> contact = Optional.empty();
        if (direct instanceof Projectile) {
            var delta = direct.m_20184_();
            // The projectile ray runs from one step behind its position to one step ahead, so a
            // projectile already inside the body still registers.
            var start = direct.m_20182_().m_82546_(delta);
            contact = surfaceRaycast(start, direct.m_20182_().m_82549_(delta), 0.0F);
        } else if (source.m_7639_() instanceof LivingEntity attacker) {
            // Players use their entity reach. Other attackers reach at least 3, or their width
            // plus 2. The ray stops at the first colliding block.
            double reach = attacker instanceof Player p ? p.getEntityReach() : Math.max(3.0F,
                    attacker.m_20205_() + 2.0F);
            var start = attacker.m_146892_();
            var end = start.m_82549_(attacker.m_20154_().m_82490_(reach));
            var block = m_9236_().m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
            if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
            contact = surfaceRaycast(start, end, 0.0F);
            // Fall back to poses from the last two ticks, skipping any whose
            // origin has moved too far from the current one.
            if (contact.isEmpty() && attacker instanceof Player) {
                for (var frame : contactHistory) {
                    long age = m_9236_().m_46467_() - frame.tick();
                    // Only poses recorded 0 to 2 ticks ago count, and only while their origin
                    // stays within a squared distance of 256 of the current geometry origin.
                    if (age < 0 || age > 2 || frame.origin().m_82557_(geometryOrigin(0)) > 256)
                        continue;
                    // Pose geometry is relative to its origin, so the ray is shifted into that
                    // frame and the hit point is shifted back. Part 6 is left out of the raycast
                    // once the tail is lost.
                    var a = start.m_82546_(frame.origin()); var b = end.m_82546_(frame.origin());
                    var old = frame.pose().raycast(new Vector3f((float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_),
                            new Vector3f((float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_), p -> p != 6 || !f_19804_.m_135370_(TAIL_LOST));
                    if (old.isPresent()) {
                        var h = old.get();
                        contact = Optional.of(new SurfaceHit(h.part(), h.meat(), h.bone(),
                                frame.origin().m_82520_(h.point().x, h.point().y, h.point().z),
                                new Vec3(h.normal().x, h.normal().y, h.normal().z)));
                        break;
                    }
                }
            }
        }
        if (contact.isEmpty()) return false;
        var hit = contact.get();
        return hurtPartContact(source, amount, hit.part(), hit.meat(), hit.point());
    }
    /** Damages a part using the meat zone of its first surface bone, or zone 6 if none. */
    @Override
    public boolean hurtContact(DamageSource source, float amount, int part, Vec3 point) {
        // Parts run 0 to 8, matching the nine slots of nativePartHigh. Zone 6 is the fallback when
        // no bone belongs to the part.
        if (part < 0 || part > 8) return false;
        int meat = 6;
        for (int i = 0; i < SURFACE.boneCount(); i++)
            if (SURFACE.bone(i).part() == part) { meat = SURFACE.bone(i).meat(); break; }
        return hurtPartContact(source, amount, part, meat, point);
    }

    /** Uses the source position, or this entity's position, as the contact point. */
    private boolean hurtPartContact(DamageSource source, float amount, int part, int meat) {
        return hurtPartContact(source, amount, part, meat,
                source.m_7270_() == null ? m_20182_() : source.m_7270_());
    }

    private boolean hurtPartContact(DamageSource source, float amount, int part,
                                    int meat, Vec3 point) {
        if (m_9236_().f_46443_ || !m_6084_() || hiddenInSky()
                || !Float.isFinite(amount) || amount <= 0) return false;
        int meatPhase = MonsterHitzones.valstraxPhase(enraged(), powered());
        // The zone multiplier is passed as a percentage and the result is divided back by 100. A
        // returned 45 turns 100 damage into 45.
        float adjusted = amount * Blights.physicalMeat(this,
                ValstraxAnatomy.multiplier(meat, meatPhase, source) * 100,
                MonsterHitzones.kind(source)) / 100F;
        // Sharpness can reject the contact outright, and then no damage, break or reaction
        // happens.
        if (!SharpnessCombat.contact(this, source,
                ValstraxAnatomy.multiplier(meat, meatPhase, source) * 100)) return false;
        m_21223_();
        var settlement = AttackContext.resolve(this, "valstrax", meat, meatPhase,
                () -> applyDamage(source, adjusted));
        boolean accepted = settlement.accepted();
        if (accepted) {
            settlement.health();
            // The break threshold scales with maximum health but never drops below 60. With 8000
            // maximum health it is 120. Stagger buildup counts only while staggerGrace is zero and
            // knockdown protection is off.
            var result = partState.damage(part, settlement.part(), settlement.sever(),
                    Math.max(60F, m_21233_() * 0.015F), 120, 180,
                    staggerGrace == 0 && !MonsterKnockdown.protectedFromBuildup(this), inhaling());
            int previousBroken = f_19804_.m_135370_(BROKEN);
            f_19804_.m_135381_(BROKEN, partState.brokenMask());
            // A break notification fires only when the part's bit goes from clear to set in the
            // broken mask.
            if ((previousBroken & (1 << part)) == 0
                    && (partState.brokenMask() & (1 << part)) != 0)
                PartBreakNotifications.send(this, ValstraxPartState.NAMES[part],
                                false, rewards::eligible);
            if (result.newlySevered()) {
                var tail = new ValstraxTail(ValstraxAssault.TAIL.get(), m_9236_());
                tail.detach(this, poseMatrices(0), rewards.save());
                CreatureReview.inheritOwnership(this, tail);
                m_9236_().m_7967_(tail);
                f_19804_.m_135381_(TAIL_LOST, true); PartBreakNotifications.send(this, "tail",
                                                true, rewards::eligible);
                // Clearing the cached surface forces it to be rebuilt without the tail.
                cachedSurface = null;
            }
            // A fatal hit returns here, so no intake or flinch reaction starts on a dying body.
            if (!m_6084_()) return accepted;
            if (PartDamageSources.allows(this, source) && inhaling()
                    && ValstraxCombatRules.intakePart(part)) {
                intakeDamage = Math.min(Float.MAX_VALUE, intakeDamage + settlement.part());
                // While inhaling, intake fails after 60 accumulated part damage, or at once when
                // part 8 breaks. The sum is clamped at Float.MAX_VALUE.
                if ((intakeDamage >= 60 || part == 8 && result.newlyBroken())
                        && !ride.controlled() && !ride.ready()) {
                    f_19804_.m_135381_(POWERED, false); poweredTicks = 0; intakeCooldown = 800;
                    // staggerGrace of 200 keeps part reactions from interrupting the failure
                    // stage.
                    intakeDamage = 0; successfulIntakes = 0; moveQueue.clear(); staggerGrace = 200;
                    cancelPartIntent(); partStage(Stage.INTAKE_FAIL, Stage.INTAKE_FAIL.clip, false, "intake");
                    var tag = f_19804_.m_135370_(ACTION).m_6426_();
                    tag.m_128379_("IntakeOverloadApplied",
                            false);
                    f_19804_.m_135381_(ACTION, tag);
                    return accepted;
                }
            }
            if ((result.newlySevered() || result.newlyBroken() || result.staggered())
                    && PartDamageSources.allows(this, source) && !ride.controlled() && !ride.ready()
                    && !MonsterKnockdown.protectedFromBuildup(this)
                        && staggerGrace == 0 && !partReaction()) {
                boolean high = false;
                if (result.staggered() && m_20096_() && !flying()) {
                    // A grounded, non-flying stagger becomes a high flinch on every third stagger
                    // of part 1 and on every second stagger of the other parts. A new break resets
                    // the count.
                    int needed = part == 1 ? 3 : 2;
                    high = ++nativePartHigh[part] >= needed;
                    if (high) nativePartHigh[part] = 0;
                }
                if (result.newlyBroken()) nativePartHigh[part] = 0;
                if (result.newlySevered()) beginPartFlinch(part, point, true, true);
                else if (result.newlyBroken() && (part == 4 || part == 5))
                    beginPartDown(part);
                else if (result.newlyBroken() && part == 8) {
                    cancelPartIntent();
                    f_19804_.m_135381_(POWERED, false); poweredTicks = 0;
                    intakeDamage = 0; successfulIntakes = 0; intakeCooldown = 800;
                    partStage(Stage.INTAKE_FAIL, Stage.INTAKE_FAIL.clip, false, "intake");
                    var tag = f_19804_.m_135370_(ACTION).m_6426_();
                    tag.m_128379_("IntakeOverloadApplied", false);
                    f_19804_.m_135381_(ACTION, tag);
                } else beginPartFlinch(part, point, result.newlyBroken() || high, false);
                // Grace outlasts the current part stage by 40 ticks, so a 30.5-tick stage gives
                // 71.
                staggerGrace = (int) Math.ceil(partStageTicks()) + 40;
            }
        }
        return accepted;
    }

    private boolean applyDamage(DamageSource source, float amount) {
        // Participation goes to the attacking player, or to the rider of a ridden attacker. It is
        // recorded before damage, so the final blow counts.
        if (!m_9236_().f_46443_ && m_6084_()
                && source.m_7639_() instanceof ServerPlayer player)
            rewards.participate(player);
        else if (!m_9236_().f_46443_ && m_6084_()
                && source.m_7639_() instanceof LivingEntity attacker
                && RideAttachments.rider(attacker) instanceof ServerPlayer rider)
            rewards.participate(rider);
        // healthBefore lets rage receive the health actually lost, never less than zero.
        float healthBefore = m_21223_();
        boolean result = super.m_6469_(source, amount);
        if (result) queueHalfHealthAssault();
        if (result) {
            var credited = HuntCredit.player(this, source);
            if (credited != null) rewards.participate(credited);
        }
        if (result && !m_9236_().f_46443_ && !StatusEngine.controlled(this)) {
            ride.receivedDamage(amount);
            ride.accumulate(source, amount);
            rest.hurt();
        }
        // Damage during a sleep stage wakes the creature unless the sleep status is still active.
        if (result && !m_9236_().f_46443_ && m_6084_() && !StatusEngine.active(this, StatusType.SLEEP)
                && (stage() == Stage.SLEEP || stage() == Stage.SLEEP_START)) {
            change(Stage.WAKE); retreating = false;
        }
        if (result && !m_9236_().f_46443_ && m_6084_()
                && !ride.controlled() && !ride.ready()
                && !rest.retreating()
                && source.m_7639_() instanceof LivingEntity attacker && groundTarget(attacker)) {
            engageCombat();
            if (MonsterRage.receive(this, Math.max(0, healthBefore - m_21223_()), rageTicks > 0, 0.06F)) {
                // Rage lasts 1200 ticks and queues a roar with no cooldown.
                rageTicks = 1200; MonsterRage.takeRoar(this); roarPending = true; roarCooldown = 0;
            }
            m_6710_(attacker); targetId = attacker.m_20148_();
        }
        return result;
    }


    private void engageCombat() {
        if (combatEngaged) return;
        combatEngaged = true; roarPending = true;
        // The first engagement delays the next combat assault by at least 900 ticks without
        // shortening a longer existing delay.
        nextAssault = Math.max(nextAssault, m_9236_().m_46467_() + 900L);
    }

    public boolean roaring() { return stage() == Stage.ROAR; }
    public float roarAge(float partial) {
        // roarAge is 0 at 1.6333 seconds into the roar and counts in ticks. Outside a roar it is
        // negative infinity.
        return roaring() ? (activeSeconds(partial) - 1.6333333F) * 20F : Float.NEGATIVE_INFINITY;
    }
    public Vec3 roarOrigin() {
        return partBounds(0, 0).map(AABB::m_82399_).orElse(m_146892_());
    }
    private void tickRoar() {
        float frame = activeSeconds(0) * 60F;
        // The roar only acts from frame 98 to 138 at 60 frames per second, which is about 1.633 to
        // 2.317 seconds. Frame 98 matches the roarAge zero point.
        if (frame < 98F || frame >= 139F) return;
        burstReleased = true; var origin = roarOrigin();
        for (var player : m_9236_().m_45976_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(18))) {
            // 324 is 18 squared, matching the 18-block search box, and a colliding block between
            // origin and eye shields the target. An entity joins hit only when the roar applies,
            // so one that resisted is tried again on a later tick.
            if (!mayDamage(player) || hit.contains(player.m_20148_())
                    || player.m_146892_().m_82557_(origin) > 324
                    || m_9236_().m_45547_(new ClipContext(origin, player.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .m_6662_() != HitResult.Type.MISS) continue;
            if (ArmorSkills.roar(this, player, 35, ArmorSkills.Roar.STRONG)) hit.add(player.m_20148_());
        }
    }

    public boolean groundTarget(LivingEntity target) {
        return MonsterDecisionRuntime.targetable(this, target);
    }

    @Override public void m_6667_(DamageSource source) {
        // Credit is recorded before the superclass death handling, so the killer is in the rewards
        // before they are sealed.
        if (!m_9236_().f_46443_) {
            var credited = HuntCredit.player(this, source);
            if (credited != null) rewards.participate(credited);
        }
        super.m_6667_(source); if (m_9236_().f_46443_ || !m_21224_()) return;
        ride.end(); rewards.seal(); m_6710_(null); change(Stage.DEATH);
        m_20242_(false); corpse.begin();
    }

    @Override protected void m_6153_() {
        // The death timer is capped at 300. Removal waits for the DEATH stage to run its full
        // length instead.
        f_20919_ = Math.min(300, f_20919_ + 1);
        corpseTicks++;
        if (!m_9236_().f_46443_ && stageAge(0) >= Stage.DEATH.ticks)
        {
            dropTerminalRewards();
            m_146870_();
        }
    }
    @Override protected void m_21226_() {
        if (m_9236_() instanceof ServerLevel && !m_217046_() && (m_6124_()
                || f_20889_ > 0 && m_6149_() && m_9236_().m_46469_()
                .m_46207_(GameRules.f_46135_))) {
            // Experience is stored in pendingDeathExperience rather than dropped here.
            pendingDeathExperience = ForgeEventFactory.getExperienceDrop(this,
                    f_20888_, m_213860_());
        }
    }

}
