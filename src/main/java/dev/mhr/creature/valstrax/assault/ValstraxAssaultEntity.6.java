package dev.mhr.creature.valstrax.assault;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxProjectileAim;
import dev.mhr.creature.valstrax.combat.ValstraxRetreatPlan;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);

    public final ValstraxRide ride = new ValstraxRide(this);
    private UUID targetId;
    private int groundCooldown = 20;
    private int evadeCooldown;
    private int crowdedTicks;
    private UUID observedTarget;
    private Vec3 observedPosition = Vec3.f_82478_, targetMotion = Vec3.f_82478_;
    private long observedTick = Long.MIN_VALUE;
    private final HuntRewards rewards = new HuntRewards(ValstraxMaterials.rewards(false));
    private boolean deathDrops;
    private int pendingDeathExperience;
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int moveUses, rageTicks;
    private final ValstraxMoveSelector moveSelector = new ValstraxMoveSelector();
    private Vec3 attackAim = Vec3.f_82478_;
    private int lastMove = -1, previousMove = -1;
    private boolean wingStance, decisionBoundary;
    private int stanceUses;

    private void dropTerminalRewards() {
        // The flag is set before any loot spawns, so only the first call on a server level drops
        // rewards and awards the hunt. Later calls and client-side calls return at once.
        if (deathDrops || !(m_9236_() instanceof ServerLevel server)) return;
        deathDrops = true;
        if (server.m_46469_().m_46207_(GameRules.f_46135_)) {
            LootParams params = new LootParams.Builder(server).m_287286_(LootContextParams.f_81455_, this).m_287286_(LootContextParams.f_81460_, m_20182_()).m_287235_(LootContextParamSets.f_81416_);
            ArrayList<String> events = new ArrayList<>();
            // The number of carve rolls comes from the reward table. Part rolls are added after
            // them.
            for (int roll = 0; roll < ValstraxMaterials.rewards(false).carveCount(); roll++) events.add("carve");
            // one extra roll per broken part bit
            for (int part = 0; part < 9; part++) if ((brokenParts() & 1 << part) != 0) events.add("part_" + part);
            if (!CreatureOnlyRuntime.ENABLED) for (String event : events) {
                server.m_7654_().m_278653_().m_278676_(new ResourceLocation("mhr", "hunting/valstrax/" + event))
                        .m_287195_(params).forEach(stack -> m_19983_(stack));
            }
            if (!m_217046_()) ExperienceOrb.m_147082_(server, m_20182_(), pendingDeathExperience);
        }
        // This is cleared even when the game rule skips drops, so the stored experience can never
        // be paid out later.
        pendingDeathExperience = 0;
        // Hunt completion goes to every eligible online player, whether or not the loot game rule
        // is on.
        for (ServerPlayer player : server.m_7654_().m_6846_().m_11314_()) if (rewards.eligible(player.m_20148_()))
            CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "valstrax"), false);
    }

    @Override public Entity entity() { return this; }

    public record SurfaceHit(int part, int meat, int bone, Vec3 point, Vec3 normal) {}

    @Override public boolean canCarve(ServerPlayer player) { return false; }
    @Override public int remainingCarves(ServerPlayer player) { return 0; }
    /**
     * canCarve always returns false here, so rewards.claimCarve is never reached and this always
     * returns false.
     */
    @Override public boolean claimCarve(ServerPlayer player) { return canCarve(player) && rewards.claimCarve(player, brokenParts()); }
    @Override public Vec3 carveContact(ServerPlayer player) {
        // Every ray starts 0.70 above the player. The nearest surface hit over parts 0 to 7 wins.
        // The result is null if nothing is hit.
        Vec3 start = player.m_20182_().m_82520_(0, .70, 0), best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int part = 0; part < 8; part++) {
            Optional<AABB> bounds = partBounds(part, 0);
            if (bounds.isEmpty()) continue;
            AABB b = bounds.get();
            for (double height : new double[]{.45, .7, 1.0}) {
                // The end height is clamped into the part box's vertical range, so each ray aims
                // inside that part.
                Vec3 center = b.m_82399_(), end = new Vec3(center.f_82479_, Mth.m_14008_(player.m_20186_() + height, b.f_82289_, b.f_82292_), center.f_82481_);
                Optional<SurfaceHit> contact = surfaceRaycast(start, end, 0); if (contact.isPresent() && contact.get().point.m_82557_(start) < distance) { best = contact.get().point; distance = best.m_82557_(start); }
            }
        }
        return best;
    }

    public InteractionResult interactCorpse(Player player) {
        // A ready ride takes precedence over carving. On the client the result is returned without
        // acting.
        if (ride.ready()) { if (player instanceof ServerPlayer server) ride.interact(server); return InteractionResult.m_19078_(m_9236_().f_46443_); }
        if (stage() != Stage.DEATH) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) Carving.start(server, this);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) { return interactCorpse(player); }

    public boolean beginGroundAttack(LivingEntity target, boolean wingPunch) {
        if (m_9236_().f_46443_ || !available() || !m_20096_() || !groundTarget(target)) return false;
        m_6710_(target); targetId = target.m_20148_(); face(target.m_20182_()); change(wingPunch ? Stage.PUNCH_START : Stage.BITE_START); return true;
    }

    public boolean beginMove(LivingEntity target, int id) {
        if (HunterToolEffects.suppressed(this)) return false;
        id = ValstraxCombatRules.enragedVariant(id, rageTicks > 0);
        // The enraged mapping runs first, so an id that maps into 64 to 67 also becomes an
        // assault.
        if (id >= 64 && id <= 67) return beginCombatAssault(target);
        ValstraxMoves.Move move = ValstraxMoves.get(id);
        // A null target is accepted only while the ride is controlled.
        if (m_9236_().f_46443_ || !available() || move == null || !(ride.controlled() && target == null || groundTarget(target))) return false;
        // With no target, the aim is a point 24 units along m_20154_() from m_146892_().
        m_6710_(target); targetId = target == null ? null : target.m_20148_(); attackAim = target == null ? m_146892_().m_82549_(m_20154_().m_82490_(24)) : target.m_20191_().m_82399_(); moveQueue.clear();
        // ACTION is always edited on a copy and set back whole. Every update in this class follows
        // that pattern.
        CompoundTag fresh = f_19804_.m_135370_(ACTION).m_6426_(); fresh.m_128473_("EvadeDestination"); fresh.m_128379_("NaturalCombo", target != null && !ride.controlled());
        fresh.m_128379_("ComboAngry", rageTicks > 0); fresh.m_128379_("WingContinuationUsed", false); f_19804_.m_135381_(ACTION, fresh);
        for (int queued : move.follow()) moveQueue.addLast(queued);
        // some moves are entered through a shared lead-in move and queued after it
        int entry = id;
        if (id == 17 || id == 18 || id == 50 || id == 51 || id == 57 || id == 58) entry = 13;
        else if (id == 60 || id == 61 || id == 62 || id == 69 || id == 76 || id == 77) entry = 59;
        // The requested move runs right after the lead-in. For id 61 the queue becomes 69, 61,
        // then the follow moves. For id 69 it becomes 69, the follow moves, then 61.
        if (entry != id) { moveQueue.addFirst(id); if (id == 61) moveQueue.addFirst(69); if (id == 69) moveQueue.addLast(61); }
        // Follow planning applies only when a move is entered directly. Moves 4 to 7, 24, 34, 35
        // and 72 keep their heading unless ridden.
        if (target != null) { if (entry == id) planFollow(move, target); if (ride.controlled() || (id != 34 && id != 35 && id != 24 && id != 72 && (id < 4 || id > 7))) face(target.m_20182_()); }
        // The use counters count the requested move once, even when a lead-in plays first.
        moveUses++; stanceUses++; startMovePhase(entry, 0); return true;
    }

    private void planFollow(ValstraxMoves.Move move, LivingEntity target) {
        double range = m_20270_(target); float angle = targetAngle(target);
        // Apart from move 35, these rules replace the queue built from move.follow().
        if (move.id() == 4 || move.id() == 6) { moveQueue.clear(); moveQueue.add(ValstraxCombatRules.enragedVariant(39, rageTicks > 0)); }
        // The sign of the angle picks the side variant. When not enraged, a range under 14 picks
        // 50 or 51 and a longer range picks 17 or 18.
        if (move.id() == 13) { moveQueue.clear(); if (rageTicks > 0) { moveQueue.add(angle < 0 ? 57 : 58); moveQueue.add(angle < 0 ? 14 : 15); moveQueue.add(angle < 0 ? 17 : 18); } else moveQueue.add(range < 14 ? (angle < 0 ? 50 : 51) : (angle < 0 ? 17 : 18)); }
        if (move.id() == 35) moveQueue.add(37);
        if (move.id() == 43 && rageTicks > 0) { moveQueue.clear(); moveQueue.add(13); moveQueue.add(angle < 0 ? 50 : 51); }
        if (move.id() == 59) { moveQueue.clear(); moveQueue.add(77); if (ride.controlled()) moveQueue.add(62); }
    }

    private boolean continueNativeCombo(int completed) {
        // Combos continue only when NaturalCombo was set at the start, which needs a target and no
        // rider.
        if (!f_19804_.m_135370_(ACTION).m_128471_("NaturalCombo") || ride.controlled()) return false;
        LivingEntity target = comboTarget(); if (target != null) m_6710_(target);
        // After 77 some move always starts, and 62 is the fallback when there is no valid target.
        // For example, range 20, angle 30 and powered gives 76. Range 5 gives 62.
        if (completed == 77) {
            int next = 62;
            if (groundTarget(target) && m_142582_(target)) {
                double range = target.m_20182_().m_82546_(m_20182_()).m_165924_(); float angle = targetAngle(target);
                if (target.m_20186_() > m_20186_() + 3 || range < 6 || range > 32) next = 62;
                else if (Math.abs(angle) > 100) { next = 69; moveQueue.addLast(61); }
                else if (powered() && range <= 24) next = 76;
                else next = 60;
            }
            startMovePhase(next, 0); return true;
        }
        if (!groundTarget(target) || !m_142582_(target)) return false;
        // This continuation fires at most once per combo, through WingContinuationUsed, and only
        // within 16.
        if ((completed == 8 || completed == 12) && !f_19804_.m_135370_(ACTION).m_128471_("WingContinuationUsed") && (powered() || comboAngry())) {
            int next = ValstraxCombatRules.oppositeWing(completed, powered());
            if (m_20270_(target) <= 16) {
                CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_();
                updated.m_128379_("WingContinuationUsed", true);
                f_19804_.m_135381_(ACTION, updated); startMovePhase(next, 0); return true;
            }
        }
        if (!powered()) return false;
        // Laser follow-ups are considered only after these five moves.
        if (completed != 83 && completed != 84 && completed != 60 && completed != 61 && completed != 76) return false;
        if (!canComboLaser(target)) {
            // decisionBoundary is true only for the retreat call. The finally block restores the
            // old value even if the call throws.
            if (m_20096_() && m_20270_(target) < 12 && evadeCooldown == 0) { boolean prior = decisionBoundary; decisionBoundary = true; try { return beginCombatRetreat(target, wingStance ? 75 : 74); } finally { decisionBoundary = prior; } }
            return false;
        }
        face(target.m_20182_()); startMovePhase(wingStance ? 75 : 74, 0); return true;
    }

    private LivingEntity comboTarget() {
        LivingEntity target = m_5448_(); if (!groundTarget(target)) target = victim(); return groundTarget(target) ? target : null;
    }

    private boolean canComboLaser(LivingEntity target) {
        // The laser band is 12 to 40 inclusive. Under 12 the caller tries a retreat instead.
        return groundTarget(target) && powered() && m_20096_() && m_20270_(target) >= 12 && m_20270_(target) <= 40 && m_142582_(target);
    }

    private boolean comboAngry() { return f_19804_.m_135370_(ACTION).m_128471_("ComboAngry"); }

    private float targetAngle(LivingEntity target) {
        Vec3 d = target.m_20182_().m_82546_(m_20182_());
        // atan2(-dx, dz) gives the yaw that faces the target, so this is the signed turn still
        // needed. Callers use its sign to pick sides.
        return Mth.m_14177_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)) - m_146908_());
    }

    private boolean targetControlled(LivingEntity target) {
        return target.m_21023_(Mhr.KNOCKDOWN.get()) || target.m_21023_(Mhr.ROAR_STUN.get());
    }

    private boolean underPressure(LivingEntity target) {
        // Pressure means the target is not knocked down or roar-stunned, is the last attacker, and
        // struck within 100 ticks.
        return !targetControlled(target) && m_21188_() == target && f_19797_ - m_21213_() < 100;
    }

    private boolean underBody(LivingEntity target) {
        // 30.25 is a horizontal radius of 5.5 squared. The target must also overlap a vertical
        // band from 0.5 below to 4.5 above this entity.
        return target.m_20182_().m_82546_(m_20182_()).m_165925_() < 30.25 && target.m_20186_() < m_20186_() + 4.5 && target.m_20191_().f_82292_ > m_20186_() - 0.5;
    }

    private void observeTarget() {
        LivingEntity target = m_5448_();
        if (!groundTarget(target)) { observedTarget = null; targetMotion = Vec3.f_82478_; crowdedTicks = 0; return; }
        long now = m_9236_().m_46467_();
        // Motion is sampled only across consecutive ticks on the same target. Larger jumps than
        // the 2.25 threshold count as zero.
        if (target.m_20148_().equals(observedTarget) && now - observedTick == 1) { Vec3 delta = target.m_20182_().m_82546_(observedPosition); targetMotion = delta.m_82556_() > 2.25 ? Vec3.f_82478_ : delta; }
        else targetMotion = Vec3.f_82478_;
        observedTarget = target.m_20148_(); observedPosition = target.m_20182_(); observedTick = now;
        // The counter rises by 1 per tick up to 100 and falls by 2 per tick to 0, so it drains
        // twice as fast as it fills.
        crowdedTicks = underBody(target) && !targetControlled(target) ? Math.min(100, crowdedTicks + 1) : Math.max(0, crowdedTicks - 2);
    }

    private Vec3 projectileAim(Vec3 muzzle, boolean lofted) {
        LivingEntity target = m_5448_(); if (!groundTarget(target)) return attackAim;
        // Stored motion belongs to observedTarget, so a new target is aimed at as if standing
        // still.
        Vec3 velocity = target.m_20148_().equals(observedTarget) ? targetMotion : Vec3.f_82478_;
        return ValstraxProjectileAim.point(muzzle, target, velocity, lofted);
    }

    private Vec3 spacingPoint(LivingEntity target, boolean airborne) {
        // If this entity stands on the target, it falls back to the reverse of m_20154_().
        Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_(); if (away.m_82556_() < .01) away = m_20154_().m_82542_(1, 0, 1).m_82490_(-1);
        // Five bearings times two lengths, with 14 tried before 10. The first point that passes
        // every check wins.
        for (double turn : new double[]{0, 45, -45, 90, -90}) for (double length : new double[]{14, 10}) {
            Vec3 offset = away.m_82524_((float) Math.toRadians(turn)).m_82490_(length), probe = m_20182_().m_82549_(offset);
            BlockHitResult floor = m_9236_().m_45547_(new ClipContext(probe.m_82520_(0, 4, 0), probe.m_82520_(0, -6, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (floor.m_6662_() == HitResult.Type.MISS) continue; Vec3 goal = floor.m_82450_().m_82520_(0, .05, 0);
            // The goal must be at least 10 from the target horizontally (100 squared).
            if (goal.m_82546_(target.m_20182_()).m_165925_() < 100 || !m_9236_().m_6425_(BlockPos.m_274446_(goal)).m_76178_()) continue;
            if (!clear(goal, goal)) continue;
            // The airborne check tests the line 9 above instead of the ground line.
            if (airborne ? !clear(m_20182_().m_82520_(0, 9, 0), goal.m_82520_(0, 9, 0)) : !clear(m_20182_(), goal)) continue;
            if (airborne) return goal;
            // A ground goal also needs a path that m_77403_ accepts.
            Path path = m_21573_().m_26524_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 0); if (path != null && path.m_77403_()) return goal;
        }
        return null;
    }

    private boolean openDistance(LivingEntity target) {
        if (beginCombatRetreat(target)) return true;
        if (clear(m_20182_(), m_20182_().m_82520_(0, 9, 0))) {
            Vec3 goal = spacingPoint(target, true);
            // The queue is overridden so 59 is followed only by 62. Move history is recorded here
            // because beginMove does not record it.
            if (goal != null && beginMove(target, 59)) { moveQueue.clear(); moveQueue.add(62); CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_(); vector(updated, "EvadeDestination", goal); f_19804_.m_135381_(ACTION, updated); evadeCooldown = 160; previousMove = lastMove; lastMove = 59; return true; }
        }
        return false;
    }

    public boolean beginCombatRetreat(LivingEntity target) { return beginCombatRetreat(target, -1); }

    private boolean beginCombatRetreat(LivingEntity target, int continuation) {
        // Retreats never start on the client, while ridden or ride-ready, or while suppressed.
        if (m_9236_().f_46443_ || !available() || !m_20096_() || ride.controlled() || ride.ready() || m_20072_() || !groundTarget(target) || HunterToolEffects.suppressed(this)) return false;
        Vec3 relative = target.m_20182_().m_82546_(m_20182_());
        ValstraxMoveSelector.Context context = new ValstraxMoveSelector.Context(targetAngle(target), relative.m_82553_(), lastMove, previousMove, 0, rageTicks, wingStance, powered(), relative, target.m_20206_(), m_146908_(), () -> clear(m_20182_(), m_20182_().m_82520_(0, 6, 0)), () -> m_142582_(target));
        // A continuation id becomes the only candidate.
        ArrayList<Integer> candidates = new ArrayList<>(continuation < 0 ? moveSelector.spacingCandidates(context) : List.of(continuation));
        ValstraxRetreatPlan.Plan plan = null;
        while (!candidates.isEmpty()) {
            // A candidate without a plan is removed, so the loop ends. A negative choice also ends
            // it.
            int attack = moveSelector.chooseSpacing(candidates, f_19796_); if (attack < 0) break; candidates.remove(Integer.valueOf(attack));
            plan = ValstraxRetreatPlan.choose(this, target, attack); if (plan != null) break;
        }
        if (plan == null) return false;
        // turn toward the target first and keep the planned retreat pending
        if (Math.abs(targetAngle(target)) >= 20) {
            if (!beginGroundTurn(target.m_20182_(), false, false)) return false;
            m_6710_(target); targetId = target.m_20148_();
            // The chosen attack and target are stored so the retreat can resume once the turn
            // ends. The cooldown starts now.
            CompoundTag pending = f_19804_.m_135370_(ACTION).m_6426_(); pending.m_128379_("SpacingEntry", true); pending.m_128405_("RetreatAttack", plan.attack()); pending.m_128362_("RetreatTarget", target.m_20148_()); f_19804_.m_135381_(ACTION, pending); evadeCooldown = 100; return true;
        }
        return startPlannedRetreat(target, plan);
    }

    private boolean startPlannedRetreat(LivingEntity target, ValstraxRetreatPlan.Plan plan) {
        // All three yaw fields take the plan yaw, so body and head start aligned with the retreat
        // clip.
        m_6710_(target); targetId = target.m_20148_(); moveQueue.clear(); change(Stage.COMBAT_RETREAT); m_146922_(plan.yaw()); f_20883_ = m_146908_(); f_20885_ = m_146908_();
        CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_(); updated.m_128359_("LocomotionClip", plan.clip()); updated.m_128379_("LocomotionMirror", false); updated.m_128350_("RootFrameYaw", plan.yaw()); updated.m_128350_("RetreatScale", plan.scale()); updated.m_128405_("RetreatAttack", plan.attack()); updated.m_128362_("RetreatTarget", target.m_20148_());
        // groundCooldown is cleared, so ground attacks are not held back after the retreat.
        f_19804_.m_135381_(ACTION, updated); evadeCooldown = 100; groundCooldown = 0; return true;
    }

}
