/*
 * Runs a companion creature on the server and mirrors its visible state to clients through synced
 * entity data. Each server tick counts down timers, advances the current action and its one-shot
 * event, and once per second, staggered by entity id, tries automatic targeting, skill casting and
 * item collection. Player commands such as commandAttack, commandSkill, perform and commandWait
 * use the same single action slot as automatic play, and finishAction chains follow-up actions or
 * clears it. Rest replaces death for all but one damage type, and inventory, cooldowns and the
 * running action are saved to NBT and restored on load.
 */
package dev.mhr.creature.felyne;

import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.MobReactions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * State comes in two kinds. The accessors registered below are synced to clients, while the plain
 * int counters further down exist only on the server and mostly drop by one each server tick.
 * Distances are compared squared throughout, so 24 * 24 means 24 blocks.
 */
public class FelyneEntity extends TamableAnimal implements GeoEntity {
    /**
     * Role index 0 to 4. setRole and loading both clamp to that range, and it picks the tier
     * skills through FelyneSkill.at and the gathering radius in collectNearby.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Remaining rest ticks. A nonzero value makes busy() true and blocks commands, targeting and
     * skills. beginRest sets 600 and each server tick lowers it by one, so a full rest lasts 600
     * ticks unless feeding or matatabi cuts it short.
     */
    private static final EntityDataAccessor<Integer> REST = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Key of the running action, or empty when none. Every non-empty value written by startAction
     * exists in FelyneActions.MOVES.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Bumped on every startAction, even when the same key restarts, so clients can tell a fresh
     * start that an unchanged ACTION string would hide.
     */
    private static final EntityDataAccessor<Integer> ACTION_SERIAL = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Server tick count of the action, published at start and then only every fifth tick. Clients
     * reload it when the serial changes and count on their own in between.
     */
    private static final EntityDataAccessor<Integer> ACTION_AGE = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * True while a player-requested performance runs. It blocks combat ticks, skill events,
     * strikes and new targets, and cancelAction is the only place that clears it.
     */
    private static final EntityDataAccessor<Boolean> SHOW = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> SPEECH = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> SPEECH_TIME = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_244073_);
    /**
     * -1 when no ambient idle plays, otherwise 0 to 2, which picks an idle_extra_ animation.
     */
    private static final EntityDataAccessor<Integer> IDLE_VARIANT = SynchedEntityData.m_135353_(FelyneEntity.class, EntityDataSerializers.f_135028_);

    /**
     * commandSkill refuses the skills listed here when no enemy can be found. Other skills may be
     * cast manually with no enemy chosen.
     */
    public static boolean needsTarget(FelyneSkill skill) {return switch (skill) {
        case WIRE, WYVERNBLAST, ENDEMIC, TORNADO, SPINNING_BOMB, BOOMERANG, FLASH, SHOCKBUG, BARREL, PILFER, LOTTERY -> true;
        default -> false;
    };}

    /**
     * Indexed by perform(). The first three keys are the ones tickAmbientIdle also plays, but here
     * they run as full actions in the action slot.
     */
    public static final String[] PERFORMANCES = {"idle_extra_0", "idle_extra_1", "idle_extra_2", "dance", "roar"};
    public boolean performing() {return f_19804_.m_135370_(SHOW);}
    public String speech() {return f_19804_.m_135370_(SPEECH);}
    public long speechTime() {return f_19804_.m_135370_(SPEECH_TIME);}
    public int behavior() {return behavior;}
    public boolean dialogue() {return dialogue;}
    /**
     * Turning dialogue off also blanks the current speech. Turning it back on leaves it blank
     * until the next accepted speak call.
     */
    public void toggleDialogue() {
        dialogue = !dialogue;
        if (!dialogue) f_19804_.m_135381_(SPEECH, "");
    }
    public int globalCooldown() {return globalCooldown;}
    /**
     * True for any creature that is not tamed. A tamed one acts on its own only while its owner
     * exists and is alive, is not a player in creative mode or the other mode checked here, and
     * behavior is not 2.
     */
    public boolean automaticAllowed() {return !m_21824_() || m_269323_() != null && m_269323_().m_6084_()
            && !(m_269323_() instanceof Player p && (p.m_7500_() || p.m_5833_()))
            && behavior != 2;}
    /**
     * A manual order holds only while its timer runs, the given entity's UUID equals the ordered
     * one and the owner is within 24 blocks. A null target or a missing owner gives false.
     */
    private boolean manualTargetAllowed(LivingEntity target) {return target != null && manualTicks > 0 && target.m_20148_().equals(manualTarget) && m_269323_() != null && m_20280_(m_269323_()) < 24 * 24;}
    /**
     * Values outside 0 to 2 are ignored. A valid value first runs stopCommand, which clears the
     * order, target, path and action before the mode changes.
     */
    public void setBehavior(int value) {if (value >= 0 && value <= 2) {stopCommand(); behavior = value;}}
    /**
     * After clearing everything, globalCooldown is raised to at least 20 ticks, so no automatic
     * skill or combat move starts within the next second. A longer pending cooldown is kept.
     */
    public void stopCommand() {
        manualTicks = 0;
        manualTarget = null;
        m_6710_(null);
        f_21344_.m_26573_();
        cancelAction();
        combatTicks = 0;
        globalCooldown = Math.max(20, globalCooldown);
    }
    /**
     * tier is 1-based. A tier outside 1 to 3, a value outside 0 to 4, or a call while
     * canReconfigure() is false leaves the choice as it was.
     */
    public void chooseSkill(int tier, int value) {if (canReconfigure() && tier >= 1 && tier <= 3 && value >= 0 && value < 5) choices[tier - 1] = value;}
    public void chooseSecret(int value) {if (canReconfigure() && value >= 0 && value < 5) secretChoice = value;}
    /**
     * Priority code: 5 resting, 4 performing, 3 busy with an action, 2 has a target, 1 ordered to
     * wait, 0 idle. The first check that matches wins, so a resting creature reports 5 even though
     * busy() is also true then.
     */
    public int status() {return restTicks() > 0 ? 5 : performing() ? 4 : busy() ? 3 : m_5448_() != null ? 2 : m_21827_() ? 1 : 0;}
    /**
     * Sends a translatable failure message keyed by the reason and returns false, so a command can
     * return its result directly.
     */
    private boolean refuse(Player p, String key) {p.m_5661_(Component.m_237115_("gui.mhr.felyne.fail." + key), true); return false;}
    /**
     * Casts a 20-block ray from the player's eye along the look vector, cut short at the first
     * collider block. It then picks the candidate nearest that eye point whose box, grown by 0.3,
     * the ray crosses, and which is a valid enemy within 14 blocks of this creature and in its
     * sight. The result is null when nothing qualifies.
     */
    private LivingEntity commandTarget(Player p) {
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(p.m_20154_().m_82490_(20));
        // A collider block ends the ray, so enemies behind it are never selected. Fluids do not
        // stop it.
        var wall = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        // end is reassigned above, so a final copy is needed for the lambda to capture.
        Vec3 rayEnd = end;
        // The box around the ray, padded by 0.5, only gathers candidates. The exact per-entity
        // clip against rayEnd decides the hit.
        return m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.5),
                e -> validEnemy(e) && m_20280_(e) <= 14 * 14 && m_21574_().m_148306_(e)
                        && e.m_20191_().m_82400_(0.3).m_82371_(start, rayEnd).isPresent()).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(start))).orElse(null);
    }
    /**
     * The aimed entity may be null. commandEnemy then rejects it and the player gets the target
     * refusal.
     */
    public boolean commandAttack(Player p) {return commandAttack(p, commandTarget(p));}
    /**
     * Returns false with no message for a non-manager or a player in the excluded mode, and
     * reports a reason for anything else. On success the action is cancelled, waiting ends, and
     * the enemy's UUID is held for 200 manual ticks. Those ticks pause while a combat move runs
     * against a still-valid order, so the order can last well past 200 ticks.
     */
    public boolean commandAttack(Player p, LivingEntity enemy) {
        if (!mayManage(p) || p.m_5833_()) return false;
        if (restTicks() > 0) return refuse(p, "rest");
        if (!commandEnemy(enemy)) return refuse(p, "target");
        cancelAction();
        // Waiting must end before the target is set, because the target override below returns
        // null while waiting.
        m_21839_(false);
        m_21837_(false);
        manualTarget = enemy.m_20148_();
        manualTicks = 200;
        // The overridden setter accepts the enemy here because manualTicks is now positive and the
        // UUID matches.
        m_6710_(enemy);
        return true;
    }
    /**
     * Uses the same rules as the ray filter in commandTarget, plus a same-level check. A null
     * enemy fails in validEnemy.
     */
    public boolean commandEnemy(LivingEntity enemy) {
        return validEnemy(enemy) && enemy.m_9236_() == m_9236_()
                && m_20280_(enemy) <= 14 * 14 && m_21574_().m_148306_(enemy);
    }
    public boolean commandSkill(Player p, FelyneSkill skill) {return commandSkill(p, skill, null);}
    /**
     * Checks run in a fixed order, so the player sees the first reason that applies: rest, wait,
     * busy, then cooldown, which is skipped for a creative player. The enemy is the explicit
     * selection if valid, else the aimed entity, else the current target. With an enemy, the
     * manual window becomes the action length plus 220, so a 40-tick action gives 260. trySkill
     * then runs in manual mode and skips the eligibility rules used for automatic casts.
     */
    public boolean commandSkill(Player p, FelyneSkill skill, @Nullable LivingEntity selected) {
        if (!mayManage(p) || p.m_5833_()) return false;
        if (restTicks() > 0) return refuse(p, "rest");
        if (m_21827_()) return refuse(p, "wait");
        if (busy()) return refuse(p, "busy");
        if (!p.m_7500_() && (cooldown(skill) > 0 || globalCooldown > 0)) return refuse(p, "cooldown");
        boolean needsTarget = needsTarget(skill);
        // An explicit but invalid selection is refused instead of being replaced silently, but
        // only for skills that need a target.
        if (needsTarget && selected != null && !commandEnemy(selected)) return refuse(p, "target");
        LivingEntity enemy = commandEnemy(selected) ? selected : commandTarget(p);
        // The current target is used only when neither the selection nor the aim produced an
        // enemy.
        if (enemy == null && commandEnemy(m_5448_())) enemy = m_5448_();
        if (needsTarget && enemy == null) return refuse(p, "target");
        if (enemy != null) {
            manualTarget = enemy.m_20148_();
            manualTicks = FelyneActions.get(skill.action).ticks() + 220;
            m_6710_(enemy);
        }
        if (!trySkill(skill, true)) return refuse(p, "unavailable");
        return true;
    }
    /**
     * stopCommand runs before SHOW is set because cancelAction inside it clears SHOW. With SHOW
     * true, combat ticks, skill events and new targets are blocked until the performance ends in
     * finishAction.
     */
    public boolean perform(Player p, int index) {
        if (!mayManage(p) || index < 0 || index >= PERFORMANCES.length) return false;
        if (restTicks() > 0) return refuse(p, "rest");
        // Performances refuse while any target is held, not only while an action runs.
        if (busy() || m_5448_() != null) return refuse(p, "busy");
        stopCommand();
        f_19804_.m_135381_(SHOW, true);
        startAction(PERFORMANCES[index]);
        p.m_6915_();
        return true;
    }
    /**
     * Follows the same flow as perform but indexes FelyneActions.LIBRARY and also rejects a player
     * in the excluded mode.
     */
    public boolean performLibrary(Player p, int index) {
        if (!mayManage(p) || p.m_5833_() || index < 0 || index >= FelyneActions.LIBRARY.size()) return false;
        if (restTicks() > 0) return refuse(p, "rest");
        if (busy() || m_5448_() != null) return refuse(p, "busy");
        stopCommand();
        f_19804_.m_135381_(SHOW, true);
        startAction(FelyneActions.LIBRARY.get(index).key());
        p.m_6915_();
        return true;
    }
    /**
     * Runs on the server only and is rate limited. A key is taken only when dialogue is on, no
     * performance runs and the game time has reached nextSpeech. Rejected keys are dropped, not
     * queued. A line accepted at time 1000 blocks further lines until 1160.
     */
    public void speak(String key) {
        if (m_9236_().f_46443_ || !dialogue || performing() || m_9236_().m_46467_() < nextSpeech) return;
        f_19804_.m_135381_(SPEECH, key);
        f_19804_.m_135381_(SPEECH_TIME, m_9236_().m_46467_());
        nextSpeech = m_9236_().m_46467_() + 160;
    }

    /**
     * Slots 0 to 2 are copied into main hand, head and chest equipment by the listener set in the
     * constructor. Slots 3 to 17 are storage for store, canStore and collectNearby.
     */
    public final SimpleContainer inventory = new SimpleContainer(18);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Remaining ticks for each skill, indexed by ordinal. Saving uses the skill name, so an entry
     * follows its skill rather than its position.
     */
    private final int[] cooldowns = new int[FelyneSkill.values().length];
    /**
     * Selected option 0 to 4 for tiers 1 to 3, stored at index tier - 1.
     */
    private final int[] choices = {0, 0, 0};
    /**
     * The skill whose effect fires at the action's event tick. It is null for combat moves,
     * performances and the dragonator steps.
     */
    private FelyneSkill casting;
    /**
     * secretChoice 0 to 4 is an offset added to ordinal 25 in secretSkill. lotteryResult is -1
     * while no lottery roll is pending.
     */
    private int behavior, secretChoice = 2, lotteryResult = -1;
    private boolean dialogue = true;
    private long nextSpeech;
    /**
     * Compared with a roll of 0 to 99, so 30 gives a 30 in 100 chance for each lottery cast.
     */
    public static final int DRAGONATOR_CHANCE_PERCENT = 30;
    /**
     * Most of these counters drop by one each server tick. manualTicks only drops when no combat
     * move runs for a valid order, and stuckTicks is driven by CompanionGoal. combatTicks is reset
     * to 100 while a valid target exists and when damage lands, so canReconfigure() stays false
     * for 100 ticks after fighting.
     */
    private int actionTicks, globalCooldown, matatabiCooldown, boostTicks, furyTicks, counterTicks, immuneTicks, stealthTicks, combatTicks, walkTicks, manualTicks, stuckTicks;
    private UUID manualTarget;
    /**
     * manualAction marks a player-cast skill, whose effect still fires with automatic mode off.
     * eventDelivered makes each action's event fire at most once.
     */
    private boolean manualAction, eventDelivered;
    /**
     * Set by startCombat and counted down in the server tick. They limit defensive moves to one
     * per 80 ticks and ranged moves to one per 100.
     */
    private int defenseCooldown, rangedCooldown;

    /**
     * secretChoice 0 to 4 maps to ordinals 25 to 29. cycleSecret, chooseSecret and loading keep it
     * in that range.
     */
    public FelyneSkill secretSkill() {return FelyneSkill.values()[25 + secretChoice];}
    public boolean supportBoosted() {return boostTicks > 0;}
    /**
     * Never shortens a running boost. While boosted, skill cooldowns fall twice as fast and HORN
     * heals 12 instead of 8.
     */
    public void strengthenSupport(int ticks) {boostTicks = Math.max(boostTicks, ticks); buffSelf(MobEffects.f_19600_, ticks, 0);}
    public int secretChoice() {return secretChoice;}
    public int lotteryResult() {return lotteryResult;}
    public void cycleSecret() {if (canReconfigure()) secretChoice = (secretChoice + 1) % 5;}
    public boolean defenseReady() {return defenseCooldown == 0;}
    public boolean rangedReady() {return rangedCooldown == 0;}
    /**
     * Shared gate for combat follow-ups and hit reactions. It needs a valid enemy, no performance,
     * rest or wait, either automatic permission or a matching manual order, and a living owner
     * within 24 blocks. It fails whenever there is no owner.
     */
    public boolean canCombatTarget(@Nullable LivingEntity target) {
        return validEnemy(target) && !performing() && restTicks() == 0 && !m_21827_()
                && (automaticAllowed() || manualTargetAllowed(target))
                && m_269323_() != null && m_269323_().m_6084_() && m_20280_(m_269323_()) < 24 * 24;
    }
    /**
     * Evasive and guard moves start an 80-tick defense cooldown and ranged moves a 100-tick one
     * before the action begins. defenseReady and rangedReady report when these reach zero.
     */
    private void startCombat(String key) {
        faceTarget();
        if (FelyneCombat.evading(key) || key.equals("guard")) defenseCooldown = 80;
        if (key.equals("ranged_ready") || key.equals("small_bomb")) rangedCooldown = 100;
        startAction(key);
    }

    /**
     * Position from the previous CompanionGoal follow tick, used to detect being stuck.
     */
    private Vec3 previousPosition = Vec3.f_82478_;
    /**
     * Both serials start at -1 while the synced serial starts at 0, so the first sync always
     * counts as new.
     */
    private int lastAnimationSerial = -1, clientActionSerial = -1;
    /**
     * Remembers whether the last locomotion animation was run, for the walk and run thresholds.
     */
    private boolean runningAnimation;
    /**
     * idleDelay is -1 when no countdown is running. lastIdleVariant stops the same ambient variant
     * from repeating twice in a row.
     */
    private int idleDelay = -1, idleVariantTicks, lastIdleVariant = -1;
    /**
     * Chosen by collectNearby and walked to by CompanionGoal, which checks mayCollect again first
     * because the item may be gone by then.
     */
    private ItemEntity gatheringItem;
    /**
     * Last block position where the creature was on the ground and passed both other checks. Used
     * to relocate it on one special damage type.
     */
    private BlockPos safePosition;

    /**
     * The inventory listener copies slots 0 to 2 into equipment after every change. syncEquipment
     * returns at once on the client.
     */
    public FelyneEntity(EntityType<? extends FelyneEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        m_21530_();
        inventory.m_19164_(c -> syncEquipment());
    }

    /**
     * Five base attribute values on top of the tamable defaults. The 5.0 is the attribute strike
     * reads, so with no modifiers a 1.5 multiplier deals 7.5.
     */
    public static AttributeSupplier.Builder attributes() {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 60)
                .m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22284_, 8)
                .m_22268_(Attributes.f_22277_, 24);
    }

    /**
     * Every accessor declared above needs its default registered here before it can be read.
     * IDLE_VARIANT starts at -1, meaning no ambient idle.
     */
    @Override protected void m_8097_() {super.m_8097_();
        f_19804_.m_135372_(SHOW, false); f_19804_.m_135372_(SPEECH, ""); f_19804_.m_135372_(SPEECH_TIME, 0L);
        f_19804_.m_135372_(ROLE, 0); f_19804_.m_135372_(REST, 0); f_19804_.m_135372_(ACTION, "");
        f_19804_.m_135372_(ACTION_SERIAL, 0); f_19804_.m_135372_(ACTION_AGE, 0);
        f_19804_.m_135372_(IDLE_VARIANT, -1);
    }
    /**
     * Lower numbers win. Melee and stroll run only for untamed, idle creatures, so a tamed one
     * moves only through CompanionGoal. The three target goals share one gate: no manual order,
     * automatic mode allowed, and no performance running.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new CompanionGoal());
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, true) {public boolean m_8036_() {return !m_21824_() && !busy() && super.m_8036_();} public boolean m_8045_() {return !m_21824_() && !busy() && super.m_8045_();}});
        f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.75) {public boolean m_8036_() {return !m_21824_() && !busy() && super.m_8036_();}});
        f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 6));
        f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this) {public boolean m_8036_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8036_();} public boolean m_8045_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8045_();}});
        f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {public boolean m_8036_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8036_();} public boolean m_8045_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8045_();}});
        f_21346_.m_25352_(3, new HurtByTargetGoal(this) {public boolean m_8036_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8036_();} public boolean m_8045_() {return manualTicks == 0 && automaticAllowed() && !performing() && super.m_8045_();}});
    }
    public int role() {return f_19804_.m_135370_(ROLE);} public int restTicks() {return f_19804_.m_135370_(REST);}
    public String action() {return f_19804_.m_135370_(ACTION);}
    /**
     * On the client, after a serial change has synced but before the next client tick, this
     * returns the synced age instead of the stale local count. Otherwise it returns actionTicks,
     * which the client advances itself.
     */
    public int actionAge() {return m_9236_().f_46443_ && f_19804_.m_135370_(ACTION_SERIAL) != clientActionSerial ? f_19804_.m_135370_(ACTION_AGE) : actionTicks;}
    /**
     * Rest counts as busy even with no action, which blocks commands, skills and reconfiguring.
     */
    public boolean busy() {return !action().isEmpty() || restTicks() > 0;}
    /**
     * Only the owner may manage, while the creature is alive and the owner is within 8 blocks (64
     * squared).
     */
    public boolean mayManage(Player p) {return m_6084_() && m_21830_(p) && m_20280_(p) <= 64 && !m_213877_();}
    /**
     * Role, skill and secret changes are allowed only when idle, with no target, and 100 ticks
     * after the last combat.
     */
    public boolean canReconfigure() {return !busy() && combatTicks == 0 && m_5448_() == null;}
    /**
     * Tiers 1 to 3 use the stored choice. Tiers 0 and 4, which the automatic loop also tries,
     * always pass choice 0.
     */
    public int choice(int tier) {return choices[tier - 1];} public FelyneSkill skill(int tier) {return FelyneSkill.at(role(), tier, tier > 0 && tier < 4 ? choice(tier) : 0);}
    public int cooldown(FelyneSkill skill) {return cooldowns[skill.ordinal()];} public void setRole(int r) {if (r >= 0 && r <= 4 && canReconfigure()) f_19804_.m_135381_(ROLE, r);}
    public void cycleSkill(int tier) {if (tier > 0 && tier < 4 && canReconfigure()) choices[tier - 1] = (choices[tier - 1] + 1) % 5;}
    /**
     * Clears orders and targets both ways. The sit_down or sit_up transition plays only if the
     * wait state actually changed and the creature is not resting, so repeating the same order
     * only resets.
     */
    public void commandWait(boolean wait) {boolean changed = m_21827_() != wait;
        manualTicks = 0; manualTarget = null; combatTicks = 0;
        m_21839_(wait); m_21837_(wait); m_6710_(null);
        f_21344_.m_26573_(); cancelAction();
        if (changed && restTicks() == 0) startAction(wait ? "sit_down" : "sit_up");
    }

    /**
     * Server only. Slot 0 goes to main hand, 1 to head and 2 to chest, and slots 3 to 17 are never
     * equipped.
     */
    private void syncEquipment() {if (m_9236_().f_46443_) return;
        m_8061_(EquipmentSlot.MAINHAND, inventory.m_8020_(0).m_41777_());
        m_8061_(EquipmentSlot.HEAD, inventory.m_8020_(1).m_41777_());
        m_8061_(EquipmentSlot.CHEST, inventory.m_8020_(2).m_41777_());
    }
    /**
     * Four accepted food items. The first two also serve as taming items in the interaction
     * handler.
     */
    @Override public boolean m_6898_(ItemStack s) {return s.m_150930_(Items.f_42526_) || s.m_150930_(Items.f_42527_) || s.m_150930_(Items.f_42530_) || s.m_150930_(Items.f_42531_);}
    /**
     * Breeding is off: it never mates, produces no offspring, and the override that takes a
     * distance always returns false.
     */
    @Override public boolean m_7848_(Animal other) {return false;}
    @Nullable @Override public AgeableMob m_142606_(ServerLevel l, AgeableMob other) {return null;}
    @Override public boolean m_6785_(double d) {return false;}
    /**
     * Tools handle the click first, and one item type falls through to default handling. If not
     * tamed, each of the two taming items is used up (unless the player's abilities flag is set)
     * and gives a 1 in 3 chance, unless the Forge event cancels, to tame with a random role 0 to 4
     * and full health. Owners can feed while hurt or resting, which heals 8 and cuts rest by 100,
     * so 150 becomes 50. Otherwise one player state toggles wait and the rest opens the menu.
     */
    @Override public InteractionResult m_6071_(Player p, InteractionHand hand) {
        ItemStack held = p.m_21120_(hand);
        if (held.m_41720_() instanceof FelyneToolItem tool) return tool.m_6880_(held, p, this, hand);
        if (held.m_150930_(Items.f_42656_)) return super.m_6071_(p, hand);

        if (!m_21824_() && (held.m_150930_(Items.f_42526_) || held.m_150930_(Items.f_42527_))) {
            if (!m_9236_().f_46443_) {
                if (!p.m_150110_().f_35937_) held.m_41774_(1);
                if (f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, p)) {
                    m_21828_(p); m_6710_(null); m_21573_().m_26573_();
                    f_19804_.m_135381_(ROLE, f_19796_.m_188503_(5));
                    m_21153_(m_21233_()); m_9236_().m_7605_(this, (byte)7);
                } else m_9236_().m_7605_(this, (byte)6);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (m_21830_(p)) {
            if (m_6898_(held) && (m_21223_() < m_21233_() || restTicks() > 0)) {
                if (!m_9236_().f_46443_) {
                    if (!p.m_150110_().f_35937_) held.m_41774_(1);
                    m_5634_(8); f_19804_.m_135381_(REST, Math.max(0, restTicks() - 100));
                    // If feeding ends the rest, the flag set during rest is cleared and emerge
                    // starts, the same steps the server tick takes when rest runs out.
                    if (restTicks() == 0 && m_20145_()) {m_6842_(false); startAction("emerge");}
                    m_5496_(SoundEvents.f_11788_, 0.7F, 1.0F); particles(ParticleTypes.f_123750_, 5);
                }
                return InteractionResult.m_19078_(m_9236_().f_46443_);
            }
            if (held.m_150930_(FelyneModule.MATATABI.get())) return held.m_41720_().m_6880_(held, p, this, hand);
            if (!m_9236_().f_46443_ && p instanceof ServerPlayer sp) {
                if (p.m_6144_()) commandWait(!m_21827_());
                else NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, player) -> new FelyneMenu(id, inv, this), m_5446_()), (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(m_19879_()));
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }
    /**
     * A tamed creature treats its owner, other tamables with the same owner UUID, and anything the
     * owner counts as allied as friends. This feeds validEnemy, allies and the friendly-fire check
     * in the damage handler.
     */
    @Override public boolean m_7307_(Entity e) {
        if (e == this) return true;
        if (m_21824_()) {
            if (e.m_20148_().equals(m_21805_())) return true;
            if (e instanceof TamableAnimal t && m_21805_() != null && m_21805_().equals(t.m_21805_())) return true;
            LivingEntity owner = m_269323_(); if (owner != null && owner.m_7307_(e)) return true;
        }
        return super.m_7307_(e);
    }
    /**
     * Rejects null, dead and allied entities, every player, every tamed tamable, and one excluded
     * entity type. Players can never be enemies here, even hostile ones.
     */
    public boolean validEnemy(@Nullable LivingEntity t) {
        return t != null && t.m_6084_() && !m_7307_(t) && !(t instanceof Player)
                && !(t instanceof TamableAnimal a && a.m_21824_()) && t.m_6095_() != EntityType.f_20529_;
    }
    /**
     * A narrower set for the dragonator beam: the current target, any Monster, or a mob whose
     * target is allied to this creature. Other entities in the beam are not hit.
     */
    public boolean supportEnemy(LivingEntity t) {
        return validEnemy(t) && (t == m_5448_() || t instanceof Monster
                || t instanceof Mob mob && mob.m_5448_() != null && m_7307_(mob.m_5448_()));
    }
    @Override public boolean m_7757_(LivingEntity target, LivingEntity owner) {return automaticAllowed() && validEnemy(target);}
    /**
     * Every target write, including those from the goals and null resets, passes this filter.
     * During a manual order only the ordered entity is accepted, otherwise automatic mode must
     * allow it. Performing, resting, waiting or an invalid target all give null, so callers can
     * pass any candidate.
     */
    @Override public void m_6710_(@Nullable LivingEntity target) {
        super.m_6710_(!performing() && (manualTicks > 0 ? manualTargetAllowed(target) : automaticAllowed()) && validEnemy(target)
                && restTicks() == 0 && !m_21827_() ? target : null);
    }
    /**
     * Unknown keys change nothing. A valid start clears ambient idle, stops navigation, zeroes the
     * tick count and event flag, publishes age 0, then writes the key and bumps the serial.
     * casting and manualAction are left alone, so callers set them beforehand or keep them across
     * chained actions.
     */
    public void startAction(String key) {if (!FelyneActions.MOVES.containsKey(key)) return; clearAmbientIdle(); f_21344_.m_26573_(); actionTicks = 0; f_19804_.m_135381_(ACTION_AGE, 0); eventDelivered = false;
        f_19804_.m_135381_(ACTION, key); f_19804_.m_135381_(ACTION_SERIAL, f_19804_.m_135370_(ACTION_SERIAL) + 1);
    }
    /**
     * Resets the action slot fully, including SHOW, casting and manualAction. Targets, cooldowns
     * and the serial are left as they are.
     */
    private void cancelAction() {clearAmbientIdle(); f_19804_.m_135381_(SHOW, false); manualAction = false; casting = null; actionTicks = 0; eventDelivered = false; f_19804_.m_135381_(ACTION, "");}
    public boolean trySkill(FelyneSkill s) {return trySkill(s, false);}
    /**
     * Needs a tamed creature that is not waiting or busy, is off both the global and the skill
     * cooldown (skipped for a creative manual cast), has a skill whose role is negative (any role)
     * or equal to its own, and has an owner within 16 blocks. Automatic casts must also pass
     * eligible. The skill cooldown starts now, although the effect fires later at the action's
     * event tick.
     */
    private boolean trySkill(FelyneSkill s, boolean manual) {
        if (!manual && !automaticAllowed()) return false;
        boolean creative = manual && m_269323_() instanceof Player p && p.m_7500_();
        if (m_21824_() && !m_21827_() && !busy() && (creative || globalCooldown <= 0 && cooldown(s) <= 0) && (s.role < 0 || s.role == role())) {
            LivingEntity owner = m_269323_(); if (owner == null || m_20280_(owner) > 16 * 16) return false;
            if (!manual && !eligible(s, owner)) return false;
            manualAction = manual; casting = s; if (!creative) cooldowns[s.ordinal()] = s.cooldown;
            // The roll is made now but used in finishAction once the lottery action ends. After
            // the 30 in 100 check fails, the 15-entry pool is drawn uniformly, so each pool skill
            // has 70/15, about 4.7 in 100.
            if (s == FelyneSkill.LOTTERY) {
                FelyneSkill[] pool = {FelyneSkill.BUBBLE, FelyneSkill.DANCE, FelyneSkill.TORNADO, FelyneSkill.SPINNING_BOMB, FelyneSkill.BOOMERANG,
                        FelyneSkill.VASE, FelyneSkill.DRUM, FelyneSkill.MINE, FelyneSkill.CAMOUFLAGE, FelyneSkill.ACORN, FelyneSkill.SHOCK,
                        FelyneSkill.FLASH, FelyneSkill.SHOCKBUG, FelyneSkill.SUMMON, FelyneSkill.COUNTER};
                // 25 marks the dragonator sequence instead of a regular skill
                lotteryResult = f_19796_.m_188503_(100) < DRAGONATOR_CHANCE_PERCENT ? 25 : pool[f_19796_.m_188503_(pool.length)].ordinal();
            }
            faceTarget();
            startAction(s.action);
            return true;
        }
        return false;
    }
    /**
     * Conditions for automatic casts, with squared distances: 100 is 10 blocks and 196 is 14.
     * Healing skills fire below 80% owner health or 60% own health, so with a maximum of 20 that
     * means under 16 or under 12. VASE needs an active effect on the owner whose type fails its
     * own check. Unlisted skills need a valid, visible target within 14 blocks.
     */
    private boolean eligible(FelyneSkill s, LivingEntity owner) {return switch (s) {
        case LOTTERY, CLOVER -> validEnemy(m_5448_()) && m_20280_(m_5448_()) < 100 && m_21574_().m_148306_(m_5448_());
        case FIREWORKS -> true;
        case HERB, BUBBLE, HORN -> owner.m_21223_() < owner.m_21233_() * 0.8F || m_21223_() < m_21233_() * 0.6F;
        case VASE -> owner.m_21220_().stream().anyMatch(e -> !e.m_19544_().m_19486_());
        case ACORN -> m_21223_() < m_21233_() * 0.35F;
        case DANCE, DRUM, ROAR, CAMOUFLAGE, SUMMON, COUNTER, FURY -> validEnemy(m_5448_());
        default -> validEnemy(m_5448_()) && m_20280_(m_5448_()) < 196 && m_21574_().m_148306_(m_5448_());
    };}
    /**
     * On the client this only syncs actionTicks from ACTION_AGE when the serial changes and then
     * counts locally. On the server, while ControlEffects holds the creature, the action and idle
     * are dropped and the method returns before any timer runs, so cooldowns freeze while it is
     * controlled.
     */
    @Override public void m_8107_() {super.m_8107_();
        if (!m_9236_().f_46443_) {if (defenseCooldown > 0) defenseCooldown--; if (rangedCooldown > 0) rangedCooldown--;}
        if (m_9236_().f_46443_) {
            int serial = f_19804_.m_135370_(ACTION_SERIAL);
            if (serial != clientActionSerial) {
                clientActionSerial = serial;
                actionTicks = f_19804_.m_135370_(ACTION_AGE);
            }
            if (!action().isEmpty()) actionTicks++;
            return;
        }
        if (ControlEffects.controlled(this)) {
            if (!action().isEmpty()) cancelAction();
            clearAmbientIdle();
            MobReactions.stopIntent(this);
            return;
        }
        // A boost doubles recovery, so a 300-tick cooldown clears in 150 ticks. Math.max keeps it
        // at zero when 1 is left.
        for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i] = Math.max(0, cooldowns[i] - (boostTicks > 0 ? 2 : 1));
        if (globalCooldown > 0) globalCooldown--; if (matatabiCooldown > 0) matatabiCooldown--;
        if (boostTicks > 0) boostTicks--; if (furyTicks > 0) furyTicks--; if (counterTicks > 0) counterTicks--;
        if (immuneTicks > 0) immuneTicks--; if (stealthTicks > 0) stealthTicks--; if (combatTicks > 0) combatTicks--;
        // manualTicks holds while a combat move runs for a still-valid order and counts down
        // otherwise. At zero the UUID is dropped, and the target too if automatic mode is off.
        if (manualTicks > 0 && (!FelyneCombat.contains(action()) || !manualTargetAllowed(m_5448_())) && --manualTicks == 0) {manualTarget = null; if (!automaticAllowed()) m_6710_(null);}
        // With automatic mode off, anything not backed by a manual order is dropped: non-manual
        // skill casts, combat moves without a valid order, and every dragonator step.
        if (m_21824_() && !automaticAllowed()) {
            if (!manualTargetAllowed(m_5448_())) m_6710_(null);
            if (!manualAction && !performing() && (casting != null || (!manualTargetAllowed(m_5448_()) && FelyneCombat.contains(action())) || action().startsWith("dragonator_"))) cancelAction();
            if (m_5448_() == null) combatTicks = 0;
        }
        // If the owner is gone, dead or beyond 24 blocks, orders end along with any cast,
        // performance, combat move or dragonator step. Other actions, such as emerge, keep
        // running.
        if (m_21824_() && (m_269323_() == null || !m_269323_().m_6084_() || m_20280_(m_269323_()) > 24 * 24)) {
            manualTicks = 0; manualTarget = null; m_6710_(null);
            if (casting != null || performing() || FelyneCombat.contains(action()) || action().startsWith("dragonator_")) cancelAction();
        }
        if (m_20096_() && !m_20072_() && !m_6060_()) safePosition = m_20183_();
        // During rest, navigation and target are cleared every tick. At zero an untamed creature
        // is removed and a tamed one heals fully and emerges. Once 40 ticks have passed (rest
        // below 560) and no action runs, the flag cleared on emerging is set.
        if (restTicks() > 0) {f_21344_.m_26573_(); m_6710_(null); f_19804_.m_135381_(REST, restTicks() - 1);
            if (restTicks() == 0) {
                if (!m_21824_()) {m_146870_(); return;}
                m_5634_(m_21233_()); m_6842_(false); startAction("emerge");
            } else if (restTicks() < 560 && action().isEmpty()) m_6842_(true);
        }
        // Invalid targets are dropped every tick. A valid one keeps combatTicks topped up at 100.
        if (!validEnemy(m_5448_())) m_6710_(null); else combatTicks = 100;
        if (!action().isEmpty()) {
            FelyneActions.Move m = FelyneActions.get(action()); actionTicks++;
            // Every fifth tick the age is published; clients count the ticks in between
            // themselves.
            if (actionTicks % 5 == 0) f_19804_.m_135381_(ACTION_AGE, actionTicks);
            FelyneSounds.tick(this, action(), actionTicks);
            if (action().equals("dragonator_aim") || action().equals("ranged_ready") || action().equals("guard")) faceTarget();
            if (!performing()) FelyneCombat.tick(this, action(), actionTicks);
            // The event fires once, at the first tick at or past eventTick, which also covers an
            // action resumed from a save beyond that tick. A negative eventTick means no event,
            // and performances never fire one.
            if (!performing() && !eventDelivered && m.eventTick() >= 0 && actionTicks >= m.eventTick()) {
                eventDelivered = true;
                if (action().equals("dragonator_shot")) fireDragonator();
                else if (casting != null) castEffect(casting);
            }
            // finishAction may start a follow-up that resets actionTicks, so the chase check below
            // sees the new action's count.
            if (actionTicks >= m.ticks()) finishAction();
            // BARREL and TORNADO casts chase the target after tick 35, which is why CompanionGoal
            // leaves navigation running for those two.
            if ((casting == FelyneSkill.BARREL || casting == FelyneSkill.TORNADO) && validEnemy(m_5448_()) && actionTicks > 35) m_21573_().m_5624_(m_5448_(), 1.25);
        }
        // Every 10 ticks during stealth, mobs within 12 blocks that target this creature drop it,
        // except those whose m_21188_ value is this creature.
        if (stealthTicks > 0 && f_19797_ % 10 == 0) for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(12), m -> m.m_5448_() == this))
            if (mob.m_21188_() != this) mob.m_6710_(null);
        // When this flag is set, the periodic behavior, regeneration and ambient idle below are
        // skipped and the idle is cleared.
        if (m_21525_()) {
            clearAmbientIdle();
            return;
        }
        // Runs once per second, staggered by entity id: id 47 acts when the tick count mod 20 is
        // 7. In behavior 0 the nearest visible monster within 10 blocks becomes the target. Then
        // the secret skill is tried unless it is FIREWORKS, then tiers 4, 0, 1, 2, 3 until one
        // starts, and finally items are collected if still idle with no target.
        if (m_21824_() && restTicks() == 0 && !m_21827_() && f_19797_ % 20 == m_19879_() % 20) {
            if (automaticAllowed() && behavior == 0 && m_269323_() != null && m_5448_() == null && m_20280_(m_269323_()) < 20 * 20)
                m_9236_().m_6443_(Monster.class, m_20191_().m_82400_(10),
                        e -> validEnemy(e) && m_21574_().m_148306_(e)).stream()
                        .min(Comparator.comparingDouble(this::m_20280_)).ifPresent(this::m_6710_);
            if (!busy() && secretSkill() != FelyneSkill.FIREWORKS) trySkill(secretSkill());
            if (!busy()) for (int tier : new int[]{4, 0, 1, 2, 3}) if (trySkill(skill(tier))) break;
            if (!busy() && m_5448_() == null) collectNearby();
        }
        // Out-of-combat regeneration of 1 health every 100 ticks while idle with no target.
        if (m_21824_() && !busy() && m_5448_() == null && f_19797_ % 100 == 0 && m_21223_() < m_21233_()) m_5634_(1);
        tickAmbientIdle();
    }

    public int ambientIdleVariant() {return f_19804_.m_135370_(IDLE_VARIANT);}
    private void clearAmbientIdle() {f_19804_.m_135381_(IDLE_VARIANT, -1); idleDelay = -1; idleVariantTicks = 0;}
    /**
     * Ambient idle needs full stillness: alive, idle, grounded, no path, no recent hurt timer,
     * motion below 0.0004 squared (a speed under 0.02), and within 3 blocks of the owner if there
     * is one.
     */
    private boolean mayAmbientIdle() {
        LivingEntity owner = m_269323_();
        return m_6084_() && !m_21525_() && !busy() && !performing() && !m_21825_() && !m_21827_()
                && m_5448_() == null && combatTicks == 0 && manualTicks == 0 && f_20916_ == 0
                && m_20096_() && !m_20159_() && !m_20072_() && !m_6060_() && f_21344_.m_26571_()
                && m_20184_().m_165925_() < 0.0004
                && (owner == null || m_20280_(owner) <= 9);
    }
    /**
     * A running variant lasts its action length and then clears. Between variants a delay of 120
     * to 320 ticks is drawn. Any failed condition clears both the variant and the delay, so the
     * countdown starts over.
     */
    private void tickAmbientIdle() {
        if (!mayAmbientIdle()) {clearAmbientIdle(); return;}
        int variant = ambientIdleVariant();
        if (variant >= 0) {
            if (++idleVariantTicks >= FelyneActions.get("idle_extra_" + variant).ticks()) clearAmbientIdle();
            return;
        }
        if (idleDelay < 0) idleDelay = 120 + f_19796_.m_188503_(201);
        if (--idleDelay > 0) return;
        // pick a variant different from the previous one
        int next = f_19796_.m_188503_(lastIdleVariant < 0 ? 3 : 2);
        // With previous variant 1, the draw is 0 or 1 and 1 is bumped to 2, giving 0 or 2 with
        // equal chance. With no previous variant all three are possible.
        if (lastIdleVariant >= 0 && next >= lastIdleVariant) next++;
        lastIdleVariant = next;
        idleVariantTicks = 0;
        f_19804_.m_135381_(IDLE_VARIANT, next);
    }
    /**
     * Sets yaw, head and body rotation to atan2(-dx, dz) in degrees. A target straight along +z
     * gives 0, along +x gives -90. Does nothing for an invalid target.
     */
    private void faceTarget() {if (validEnemy(m_5448_())) {Vec3 d = m_5448_().m_20182_().m_82546_(m_20182_()); float yaw = (float)Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)); m_146922_(yaw); m_5616_(yaw); f_20883_ = yaw;}}
    /**
     * Chains follow-ups: ranged_ready becomes ranged_throw if the target is visible, a guard hit
     * becomes counter_attack, and a throw or small bomb within 3 blocks becomes a back-step if
     * defense is ready. A lottery becomes its rolled skill or the dragonator setup, and the
     * dragonator runs setup, aim, shot, then finish. Anything else clears the slot and sets a
     * 20-tick global cooldown.
     */
    private void finishAction() {
        String a = action();
        // Performances end here with no chaining.
        if (performing()) {cancelAction(); globalCooldown = 20; return;}
        if (a.equals("ranged_ready") && canCombatTarget(m_5448_()) && m_21574_().m_148306_(m_5448_())) {
            faceTarget();
            startAction("ranged_throw");
            return;
        }
        if ((a.equals("guard_hit_small") || a.equals("guard_hit_large")) && canCombatTarget(m_5448_())) {
            faceTarget();
            startAction("counter_attack");
            return;
        }
        if ((a.equals("ranged_throw") || a.equals("small_bomb")) && canCombatTarget(m_5448_())
                && m_20280_(m_5448_()) < 9 && defenseReady()) {
            startCombat("evade_back");
            return;
        }
        if (a.equals("lottery")) {
            // A dragonator roll with no valid target falls to the default end below, which resets
            // the roll. The lottery cooldown was already spent in trySkill.
            if (lotteryResult == 25 && validEnemy(m_5448_())) {
                casting = null;
                speak("dragonator");
                faceTarget();
                startAction("dragonator_setup");
                return;
            } else if (lotteryResult >= 0 && lotteryResult < 25) {
                casting = FelyneSkill.values()[lotteryResult];
                lotteryResult = -1;
                startAction(casting.action);
                return;
            }
        }
        if (a.equals("dragonator_setup")) {startAction(validEnemy(m_5448_()) ? "dragonator_aim" : "dragonator_finish"); return;}
        if (a.equals("dragonator_aim")) {faceTarget(); startAction(validEnemy(m_5448_()) && m_21574_().m_148306_(m_5448_()) ? "dragonator_shot" : "dragonator_finish"); return;}
        if (a.equals("dragonator_shot")) {startAction("dragonator_finish"); return;}
        // Any unused lottery roll is discarded when an action ends normally.
        lotteryResult = -1;
        // A finished manual skill leaves at most 20 ticks of its order.
        if (manualAction && manualTicks > 0) manualTicks = Math.min(manualTicks, 20);
        cancelAction(); globalCooldown = 20;
    }
    /**
     * Traces a 10-block ray at height 1.39 along the body yaw, ignoring pitch, cut at the first
     * collider block. Every supportEnemy whose box, grown by 0.55, is crossed by the ray or
     * contains its start, and has no block between the start and its box centre, takes 40 damage
     * and knockback derived from the ray direction.
     */
    public void fireDragonator() {
        if (m_9236_().f_46443_ || performing() || restTicks() > 0 || m_21827_() || m_269323_() == null
                || !manualAction && !automaticAllowed()) return;
        Vec3 start = m_20182_().m_82520_(0, 1.39, 0), direction = Vec3.m_82498_(0, m_146908_());
        Vec3 end = start.m_82549_(direction.m_82490_(10));
        var block = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        for (LivingEntity enemy : m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.7), this::supportEnemy)) {
            var hit = enemy.m_20191_().m_82400_(0.55).m_82371_(start, end);
            if ((hit.isPresent() || enemy.m_20191_().m_82400_(0.55).m_82390_(start)) && m_9236_().m_45547_(new ClipContext(start, enemy.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS
                    && enemy.m_6469_(m_269291_().m_269333_(this), 40)) enemy.m_147240_(1.0, -direction.f_82479_, -direction.f_82481_);
        }
    }
    /**
     * Runs at the event tick with the same gates as the dragonator. Skills place a gadget 1.1
     * blocks along the look, launch projectiles, or affect allies within 8 blocks. SPINNING_BOMB
     * fires five with offsets -0.26, -0.13, 0, 0.13 and 0.26. BARREL explodes only within 4 blocks
     * (16 squared). Unlisted skills launch one projectile, and nothing when there is no target.
     */
    private void castEffect(FelyneSkill s) {
        if (performing() || restTicks() > 0 || m_21827_() || m_269323_() == null
                || !manualAction && !automaticAllowed()) return;
        // MIST is the only skill that casts without a speech line.
        if (s != FelyneSkill.MIST) speak("skill." + s.action);
        LivingEntity target = validEnemy(m_5448_()) ? m_5448_() : null;
        switch (s) {
            case TORNADO -> FelyneGadget.place(this, s, m_20182_(), target);
            case SPINNING_BOMB -> {for (int i = 0; i < 5; i++) FelyneGadget.launch(this, s, target, (i - 2) * 0.13);}
            case BARREL -> {if (target != null && m_20280_(target) < 16) FelyneGadget.explode(this, target.m_20182_(), 3.2F, 18F);}
            case LOTTERY -> {}
            // CLOVER's gadget is aimed at the owner, while FIREWORKS and MIST get the enemy or
            // null.
            case FIREWORKS, CLOVER, MIST -> FelyneGadget.place(this, s, m_20182_().m_82549_(m_20154_().m_82490_(1.1)), s == FelyneSkill.CLOVER ? m_269323_() : target);
            case HERB, BUBBLE, VASE, SUMMON, SHOCK, PITFALL, MINE -> FelyneGadget.place(this, s, m_20182_().m_82549_(m_20154_().m_82490_(1.1)), target);
            case HORN -> allies(8).forEach(e -> e.m_5634_(supportBoosted() ? 12 : 8));
            case ACORN -> {m_5634_(m_21233_()); immuneTicks = 100; buffSelf(MobEffects.f_19600_, 600, 0);}
            case DANCE -> {buff(MobEffects.f_19596_, 600, 0); buff(MobEffects.f_19603_, 600, 0);}
            case DRUM -> {buff(MobEffects.f_19600_, 600, 0); buff(MobEffects.f_19606_, 600, 0);}
            case ROAR -> {buff(MobEffects.f_19600_, 600, 0); buff(MobEffects.f_19606_, 600, 0);}
            case CAMOUFLAGE -> {stealthTicks = 1200; buffSelf(MobEffects.f_19606_, 1200, 0);}
            // Opens the 600-tick window the damage handler checks, and turns a mob target toward
            // this creature.
            case COUNTER -> {counterTicks = 600; if (target instanceof Mob mob) mob.m_6710_(this);}
            case FURY -> {furyTicks = 900; buffSelf(MobEffects.f_19600_, 900, 1);}
            // Only FelyneEntity allies in range get the boost and effect. Other allies are
            // skipped.
            case POWERUP -> allies(8).forEach(e -> {if (e instanceof FelyneEntity cat) {cat.boostTicks = Math.max(cat.boostTicks, 1800); cat.buffSelf(MobEffects.f_19600_, 1800, 0);}});
            default -> {if (target != null) FelyneGadget.launch(this, s, target, 0);}
        }
    }
    /**
     * Includes every living, allied entity in the box that passes the sight check. buff and HORN
     * apply to exactly this list.
     */
    public List<LivingEntity> allies(double range) {return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), e -> e.m_6084_() && m_7307_(e) && m_21574_().m_148306_(e));}
    private void buff(MobEffect effect, int duration, int amp) {for (LivingEntity e : allies(8)) e.m_7292_(new MobEffectInstance(effect, duration, amp));}
    private void buffSelf(MobEffect e, int t, int a) {m_7292_(new MobEffectInstance(e, t, a));}

    /**
     * Melee hit used by the combat code. It needs automatic permission or a matching manual order,
     * a valid visible target, and boxes within 1.4 of touching. Damage is the attribute times
     * multiplier. A landed hit wears the damageable slot 0 item by one unless the owner is a
     * creative player, then marks the inventory changed so the listener refreshes the main-hand
     * equipment.
     */
    public boolean strike(@Nullable LivingEntity target, float multiplier) {
        if (performing() || !(automaticAllowed() || manualTargetAllowed(target))
                || !validEnemy(target) || !m_21574_().m_148306_(target)
                || !m_20191_().m_82400_(1.4).m_82381_(target.m_20191_())) return false;
        float damage = (float) m_21133_(Attributes.f_22281_) * multiplier;
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit && (!(m_269323_() instanceof Player p) || !p.m_7500_())) {
            ItemStack weapon = inventory.m_8020_(0);
            if (weapon.m_41763_()) {
                weapon.m_41622_(1, this, e -> e.m_21166_(EquipmentSlot.MAINHAND));
                inventory.m_6596_();
            }
        }
        if (hit) {m_5496_(SoundEvents.f_12317_, 0.65F, 1.35F); particles(ParticleTypes.f_123766_, 2);}
        return hit;
    }
    /**
     * Ends rest at once, boosts for 1200 ticks and heals 12. Use outside creative starts a
     * 3600-tick cooldown, which is three minutes.
     */
    public boolean useMatatabi(Player p) {if (!mayManage(p) || !p.m_7500_() && matatabiCooldown > 0) return false;
        if (!p.m_7500_()) matatabiCooldown = 3600; boostTicks = 1200; m_5634_(12); f_19804_.m_135381_(REST, 0); m_6842_(false);
        buffSelf(MobEffects.f_19600_, 1200, 0); particles(ParticleTypes.f_123748_, 18); return true;}
    /**
     * Checks in order. Tamed creatures ignore damage from allies. Rest or immunity block all but
     * two damage types, and for a tamed one the second of those moves it to safePosition, or else
     * to the owner, and starts rest instead. In combat, an evade in its first 6 ticks dodges, an
     * armed counter against the target cancels the hit and counterattacks with 12 immune ticks,
     * and a guard facing the source takes a quarter, so 8 becomes 2 with the large guard hit since
     * 8 > 6.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_21824_() && source.m_7639_() != null && m_7307_(source.m_7639_())) return false;
        if (!source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && (restTicks() > 0 || immuneTicks > 0)) return false;
        if (m_21824_() && source.m_276093_(DamageTypes.f_268724_)) {
            if (safePosition != null) {
                m_6021_(safePosition.m_123341_() + 0.5, safePosition.m_123342_(), safePosition.m_123343_() + 0.5);
                m_20256_(Vec3.f_82478_);
                beginRest();
                return false;
            } else if (m_269323_() != null) {
                m_6021_(m_269323_().m_20185_(), m_269323_().m_20186_(), m_269323_().m_20189_());
                beginRest();
                return false;
            }
        }
        if (!performing() && canCombatTarget(m_5448_())
                && source.m_7639_() instanceof LivingEntity attacker && validEnemy(attacker)) {
            if (FelyneCombat.evading(action()) && actionTicks <= 6) return false;
            Vec3 from = source.m_7270_();
            // Facing means the dot product of the direction to the source and the body direction
            // exceeds 0.25, about 75 degrees to either side.
            boolean front = from != null && from.m_82546_(m_20182_()).m_82541_().m_82526_(Vec3.m_82498_(0, m_146908_())) > 0.25;
            if (counterTicks > 0 && m_5448_() == attacker) {
                counterTicks = 0; cancelAction(); immuneTicks = 12;
                faceTarget(); startAction("counter_attack");
                return false;
            }
            if (FelyneCombat.defending(action()) && front) {
                startAction(amount > 6 ? "guard_hit_large" : "guard_hit_small");
                m_5496_(SoundEvents.f_12346_, 0.7F, 1.2F);
                return super.m_6469_(source, amount * 0.25F);
            }
        }
        boolean result = super.m_6469_(source, amount);
        if (result) clearAmbientIdle();
        if (result && performing()) cancelAction();
        if (result && m_6084_() && restTicks() == 0) {
            combatTicks = 100;
            // Hits above 3 interrupt the current action with a hurt reaction unless one is already
            // playing.
            if (amount > 3 && !action().equals("hurt")) {cancelAction(); startAction("hurt");}
        }
        return result;
    }
    /**
     * Death becomes rest for every source but one damage type. Health is set to 1, the dead flag
     * and death timer are reset, and rest begins.
     */
    @Override public void m_6667_(DamageSource source) {
        if (!source.m_276093_(DamageTypes.f_286979_)) {m_21153_(1); f_20890_ = false; f_20919_ = 0; beginRest(); return;}
        super.m_6667_(source);
    }
    /**
     * Clears orders, sets 600 rest ticks, clears the target and starts the burrow action. The
     * dialogue call comes first, so it is not blocked by the rest that follows.
     */
    private void beginRest() {cancelAction(); manualTicks = 0; manualTarget = null; speak("rest"); f_19804_.m_135381_(REST, 600); m_6710_(null); f_21344_.m_26573_(); startAction("burrow");
        m_20095_();
    }
    @Override protected void m_5907_() {
        // Drops every stored inventory stack, then empties every equipment slot.
        for (int i = 0; i < inventory.m_6643_(); i++) {ItemStack s = inventory.m_8016_(i); if (!s.m_41619_()) m_19983_(s);}
        for (EquipmentSlot slot : EquipmentSlot.values()) m_8061_(slot, ItemStack.f_41583_);
    }
    @Override protected SoundEvent m_7515_() {return SoundEvents.f_11785_;}
    @Override protected SoundEvent m_5592_() {return SoundEvents.f_11791_;}
    @Override protected SoundEvent m_7975_(DamageSource s) {return SoundEvents.f_11791_;}
    public void particles(SimpleParticleType kind, int count) {
        // Does nothing on the client.
        if (m_9236_() instanceof ServerLevel s) s.m_8767_(kind, m_20185_(), m_20186_() + 0.55, m_20189_(), count, 0.4, 0.4, 0.4, 0.025);
    }

    /**
     * Merges into slots 3 to 17, first topping up matching stacks and then filling empty ones, and
     * returns whatever did not fit. With 40 items and a matching slot at 60 of 64, 4 merge and the
     * other 36 go to the first empty slot.
     */
    public ItemStack store(ItemStack input) {
        ItemStack rest = input.m_41777_();
        for (int i = 3; i < 18 && !rest.m_41619_(); i++) {
            ItemStack slot = inventory.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, rest)) {
                int n = Math.min(rest.m_41613_(), slot.m_41741_() - slot.m_41613_());
                slot.m_41769_(n); rest.m_41774_(n);
            }
        }
        for (int i = 3; i < 18 && !rest.m_41619_(); i++) if (inventory.m_8020_(i).m_41619_()) {
            int n = Math.min(rest.m_41613_(), rest.m_41741_()); inventory.m_6836_(i, rest.m_41620_(n));
        }
        inventory.m_6596_();
        return rest;
    }
    /**
     * Reads the item's saved data. Any Owner or Thrower UUID present must equal this creature's
     * owner, and dead items and items with the m_32063_ flag are rejected.
     */
    private boolean mayCollect(ItemEntity e) {if (!e.m_6084_() || e.m_32063_()) return false;
        CompoundTag tag = new CompoundTag(); e.m_7380_(tag);
        return (!tag.m_128403_("Owner") || tag.m_128342_("Owner").equals(m_21805_()))
                && (!tag.m_128403_("Thrower") || tag.m_128342_("Thrower").equals(m_21805_()));
    }
    /**
     * True if some storage slot is empty or holds the same item with room left. Slots 0 to 2 are
     * never considered.
     */
    private boolean canStore(ItemStack stack) {
        for (int i = 3; i < 18; i++) {
            ItemStack slot = inventory.m_8020_(i);
            if (slot.m_41619_() || ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()) return true;
        }
        return false;
    }
    /**
     * Skipped when the mob griefing event denies it. Picks up items within 2 blocks, counting only
     * what store accepted. It then picks gatheringItem as the nearest visible, storable item
     * within 5 blocks, or 10 for role 4. Role 4 also harvests when the tick count mod 100 is 0 to
     * 20, scanning a 5 by 3 by 5 box.
     */
    private void collectNearby() {
        if (!(m_9236_() instanceof ServerLevel server) || !ForgeEventFactory.getMobGriefingEvent(m_9236_(), this)) return;
        for (ItemEntity item : m_9236_().m_6443_(ItemEntity.class, m_20191_().m_82400_(2), this::mayCollect)) {
            ItemStack old = item.m_32055_();
            ItemStack rest = store(old);
            int count = old.m_41613_() - rest.m_41613_();
            if (count > 0) {
                m_7938_(item, count);
                // A partly stored item stays on the ground holding the leftover.
                if (rest.m_41619_()) item.m_146870_(); else item.m_32045_(rest);
                m_5496_(SoundEvents.f_12019_, 0.2F, 1.3F);
            }
        }
        gatheringItem = m_9236_().m_6443_(ItemEntity.class, m_20191_().m_82400_(role() == 4 ? 10 : 5), this::mayCollect).stream()
                .filter(e -> m_21574_().m_148306_(e) && canStore(e.m_32055_()))
                .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        if (role() != 4 || f_19797_ % 100 > 20) return;
        for (BlockPos pos : BlockPos.m_121940_(m_20183_().m_7918_(-2, -1, -2), m_20183_().m_7918_(2, 1, 2))) {
            BlockState state = m_9236_().m_8055_(pos);
            // Only the first mature crop found is harvested per call, since the method returns
            // after it.
            if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
                List<ItemStack> drops = Block.m_49874_(state, server, pos, null, this, ItemStack.f_41583_);
                Item seed = crop.m_7397_(server, pos, state).m_41720_();
                // one seed is kept back so the crop can be replanted
                boolean seedRemoved = false;
                for (ItemStack s : drops) {
                    if (!seedRemoved && s.m_150930_(seed) && !s.m_41619_()) {
                        s.m_41774_(1);
                        seedRemoved = true;
                    }
                    ItemStack remaining = store(s);
                    if (!remaining.m_41619_()) {
                        ItemEntity drop = m_19983_(remaining);
                        if (drop != null) drop.m_266426_(m_21805_());
                    }
                }
                speak("gather");
                // The crop is reset to its age-0 state if a seed was held back, otherwise replaced
                // with air, using update flags 3.
                server.m_7731_(pos, seedRemoved ? crop.m_52289_(0) : Blocks.f_50016_.m_49966_(), 3);
                startAction("gather");
                return;
            }
        }
    }

    /**
     * Cooldowns are saved by skill name and the inventory as a list of slot-tagged stacks. The
     * action, its progress, event flag and casting skill are saved so loading can resume them.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FelyneBehavior", behavior);
        tag.m_128379_("FelyneDialogue", dialogue);
        tag.m_128379_("FelyneShow", performing());
        tag.m_128379_("FelyneManual", manualAction);
        tag.m_128405_("FelyneRole", role());
        tag.m_128405_("FelyneSecret", secretChoice);
        tag.m_128405_("FelyneLottery", lotteryResult);
        tag.m_128359_("FelyneAction", action());
        tag.m_128405_("FelyneActionTicks", actionTicks);
        tag.m_128379_("FelyneEventDelivered", eventDelivered);
        tag.m_128359_("FelyneCasting", casting == null ? "" : casting.name());
        tag.m_128405_("FelyneRest", restTicks());
        CompoundTag savedCooldowns = new CompoundTag();
        for (FelyneSkill skill : FelyneSkill.values()) savedCooldowns.m_128405_(skill.name(), cooldowns[skill.ordinal()]);
        tag.m_128365_("FelyneCooldowns", savedCooldowns);
        tag.m_128385_("FelyneChoices", choices);
        tag.m_128405_("FelyneMatatabiCooldown", matatabiCooldown);
        tag.m_128405_("FelyneBoost", boostTicks);
        tag.m_128405_("FelyneFury", furyTicks);
        tag.m_128405_("FelyneCombat", combatTicks);
        tag.m_128405_("FelyneStealth", stealthTicks);
        tag.m_128405_("FelyneCounter", counterTicks);
        tag.m_128405_("FelyneImmune", immuneTicks);
        ListTag list = new ListTag();
        for (int i = 0; i < 18; i++) if (!inventory.m_8020_(i).m_41619_()) {
            CompoundTag item = inventory.m_8020_(i).m_41739_(new CompoundTag());
            item.m_128344_("Slot", (byte) i);
            list.add(item);
        }
        tag.m_128365_("FelyneInventory", list);
        if (safePosition != null) tag.m_128356_("FelyneSafe", safePosition.m_121878_());
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Every loaded value is clamped: behavior 0 to 2, role 0 to 4, rest at most 600, cooldowns
        // 0 to 12000, choices and secret wrapped mod 5, lottery -1 to 25.
        behavior = Math.max(0, Math.min(2, tag.m_128451_("FelyneBehavior")));
        // A missing dialogue flag defaults to on.
        dialogue = !tag.m_128441_("FelyneDialogue") || tag.m_128471_("FelyneDialogue");
        f_19804_.m_135381_(ROLE, Math.max(0, Math.min(4, tag.m_128451_("FelyneRole"))));
        f_19804_.m_135381_(REST, Math.max(0, Math.min(600, tag.m_128451_("FelyneRest"))));
        Arrays.fill(cooldowns, 0);
        // Tag type 10 is a compound, which is the by-name format.
        if (tag.m_128425_("FelyneCooldowns", 10)) {
            CompoundTag saved = tag.m_128469_("FelyneCooldowns");
            for (FelyneSkill skill : FelyneSkill.values()) cooldowns[skill.ordinal()] = Math.max(0, Math.min(saved.m_128451_(skill.name()), 12000));
        } else {
            // legacy format: cooldowns stored as an int array by position
            int[] c = tag.m_128465_("FelyneCooldowns");
            for (int i = 0; i < c.length; i++) {
                FelyneSkill skill = FelyneSkill.legacy(i);
                if (skill != null) cooldowns[skill.ordinal()] = Math.max(0, Math.min(c[i], 12000));
            }
        }
        int[] ch = tag.m_128465_("FelyneChoices");
        // floorMod wraps negatives, so -1 becomes 4.
        for (int i = 0; i < Math.min(ch.length, 3); i++) choices[i] = Math.floorMod(ch[i], 5);
        matatabiCooldown = Math.max(0, tag.m_128451_("FelyneMatatabiCooldown"));
        boostTicks = Math.max(0, tag.m_128451_("FelyneBoost"));
        furyTicks = Math.max(0, tag.m_128451_("FelyneFury"));
        combatTicks = Math.max(0, tag.m_128451_("FelyneCombat"));
        stealthTicks = Math.max(0, tag.m_128451_("FelyneStealth"));
        counterTicks = Math.max(0, tag.m_128451_("FelyneCounter"));
        immuneTicks = Math.max(0, tag.m_128451_("FelyneImmune"));
        // The flag cleared on emerging is set again if the creature was saved while resting.
        m_6842_(restTicks() > 0);
        inventory.m_6211_();
        for (Tag t : tag.m_128437_("FelyneInventory", 10)) {
            CompoundTag item = (CompoundTag) t;
            // The slot byte is read unsigned, so a stored -1 becomes 255 and the < 18 check skips
            // it.
            int i = item.m_128445_("Slot") & 0xff;
            if (i < 18) inventory.m_6836_(i, ItemStack.m_41712_(item));
        }
        if (tag.m_128441_("FelyneSafe")) safePosition = BlockPos.m_122022_(tag.m_128454_("FelyneSafe"));
        // Clears the action slot before the resume below, and also SHOW and manualAction, whose
        // saved values are only read as conditions.
        cancelAction();
        secretChoice = tag.m_128441_("FelyneSecret") ? Math.floorMod(tag.m_128451_("FelyneSecret"), 5) : 2;
        lotteryResult = tag.m_128441_("FelyneLottery") ? Math.max(-1, Math.min(25, tag.m_128451_("FelyneLottery"))) : -1;
        String savedAction = tag.m_128461_("FelyneAction");
        FelyneSkill savedCasting = FelyneSkill.saved(tag, "FelyneCasting");
        // An action resumes only if it was neither a performance nor a manual cast, the creature
        // is not resting or waiting, and the key still exists. Its tick count is clamped to the
        // action length, and the saved event flag stops the effect firing twice.
        if (!tag.m_128471_("FelyneShow") && !tag.m_128471_("FelyneManual") && restTicks() == 0 && !m_21827_()
                && FelyneActions.MOVES.containsKey(savedAction)) {
            startAction(savedAction);
            actionTicks = Math.max(0, Math.min(tag.m_128451_("FelyneActionTicks"), FelyneActions.get(savedAction).ticks()));
            eventDelivered = tag.m_128471_("FelyneEventDelivered");
            f_19804_.m_135381_(ACTION_AGE, actionTicks);
            casting = savedCasting;
        }
    }

    /**
     * Runs for every tamed creature and owns movement and looking. Each tick, in priority order,
     * it: stops when resting, waiting or busy (except BARREL and TORNADO chases); fights a valid
     * target while the owner is within 24 blocks; teleports near an owner farther than that; walks
     * to gatheringItem within 12 blocks of the owner; follows beyond 3 blocks; and otherwise
     * stands still.
     */
    private final class CompanionGoal extends Goal {
        private int repath;
        CompanionGoal() {m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));}
        public boolean m_8036_() {return m_21824_();}
        @Override public boolean m_183429_() {return true;}
        @Override public void m_8037_() {
            if (restTicks() > 0 || m_21827_()) {f_21344_.m_26573_(); return;}
            if (busy() && casting != FelyneSkill.BARREL && casting != FelyneSkill.TORNADO)
            {f_21344_.m_26573_(); return;}
            LivingEntity owner = m_269323_(), target = m_5448_();
            if (owner == null) {f_21344_.m_26573_(); m_6710_(null); return;}
            if (validEnemy(target) && m_20280_(owner) < 24 * 24) {
                m_21563_().m_24960_(target, 25, 25);
                // FelyneCombat picks a move only when idle, the target is visible and
                // globalCooldown is zero. Otherwise the goal keeps chasing, repathing every 12
                // ticks.
                if (!busy() && m_21574_().m_148306_(target) && globalCooldown == 0) {
                    String selected = FelyneCombat.choose(FelyneEntity.this, target);
                    if (selected != null) {
                        startCombat(selected);
                        return;
                    }
                }
                if (--repath <= 0) {f_21344_.m_5624_(target, 1.2); repath = 12;}
                return;
            }
            if (m_20280_(owner) > 24 * 24) {
                m_6710_(null);
                // If no spot passes the teleport checks, the goal falls through to gathering or
                // following this tick.
                if (safeTeleport(owner)) {startAction("emerge"); return;}
            }
            if (gatheringItem != null && mayCollect(gatheringItem) && m_20280_(owner) < 144
                    && canStore(gatheringItem.m_32055_())) {
                m_21563_().m_148051_(gatheringItem);
                if (--repath <= 0) {f_21344_.m_5624_(gatheringItem, 1); repath = 12;}
                return;
            }
            if (m_20280_(owner) > 9) {
                m_21563_().m_24960_(owner, 15, 15);
                if (--repath <= 0) {f_21344_.m_5624_(owner, 1.15); repath = 15;}
                // Moving less than about 0.03 blocks (0.001 squared) in a tick counts as stuck.
                // After more than 100 such ticks while farther than 8 blocks from the owner, it
                // teleports.
                if (m_20182_().m_82557_(previousPosition) < 0.001) stuckTicks++; else stuckTicks = 0;
                previousPosition = m_20182_();
                if (stuckTicks > 100 && m_20280_(owner) > 64) safeTeleport(owner);
            } else f_21344_.m_26573_();
        }
    }
    /**
     * Makes up to 16 random tries in a 7 by 3 by 7 box around the owner's block. A spot must be
     * loaded, have an empty fluid state, pass the block check on the block below at Direction.UP,
     * and leave the moved box free of collisions. It fails across levels or when either flag
     * checked first is set.
     */
    public boolean safeTeleport(LivingEntity owner) {
        if (owner.m_9236_() != m_9236_() || m_20159_() || m_21523_()) return false;
        BlockPos base = owner.m_20183_();
        for (int i = 0; i < 16; i++) {
            BlockPos p = base.m_7918_(f_19796_.m_188503_(7) - 3, f_19796_.m_188503_(3) - 1, f_19796_.m_188503_(7) - 3);
            if (!m_9236_().m_46805_(p) || !m_9236_().m_6425_(p).m_76178_()
                    || !m_9236_().m_8055_(p.m_7495_()).m_60783_(m_9236_(), p.m_7495_(), Direction.UP)) continue;
            Vec3 dest = Vec3.m_82539_(p);
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(dest.m_82546_(m_20182_())))) {
                particles(ParticleTypes.f_123759_, 8);
                m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                m_20256_(Vec3.f_82478_);
                f_21344_.m_26573_();
                stuckTicks = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an animation in priority order: action, rest, sit, ambient idle (only when nearly
     * still), idle, then walk or run.
     */
    private String animationAction(float movementAmount) {
        if (!action().isEmpty()) {runningAnimation = false; return action();}
        if (restTicks() > 0) {runningAnimation = false; return "rest";}
        if (m_21825_()) {runningAnimation = false; return "sit";}
        if (ambientIdleVariant() >= 0 && !m_20159_() && movementAmount < 0.035F) {
            runningAnimation = false;
            return "idle_extra_" + ambientIdleVariant();
        }
        if (m_20159_() || movementAmount < 0.035F) {runningAnimation = false; return "idle";}
        // hysteresis between walk and run
        runningAnimation = movementAmount >= (runningAnimation ? 0.45F : 0.55F);
        // Run starts at a limb swing of 0.55 and lasts until it drops below 0.45, so at 0.5 the
        // creature keeps whichever of walk or run it had.
        return runningAnimation ? "run" : "walk";
    }

    /**
     * A single controller with a 4-tick transition. A new serial forces a reset, so repeating the
     * same action key replays it from the start.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 4, state -> {
            int serial = f_19804_.m_135370_(ACTION_SERIAL);
            if (serial != lastAnimationSerial) {
                state.getController().forceAnimationReset();
                lastAnimationSerial = serial;
            }
            state.getController().setAnimation(FelyneActions.get(animationAction(state.getLimbSwingAmount())).animation());
            return PlayState.CONTINUE;
        }));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() {return cache;}
}

// Companion AI, behavior state, commands, stats and loadout are owned here.
