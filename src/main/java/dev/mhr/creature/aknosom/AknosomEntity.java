/*
 * Runs one large creature as a synced state machine in which every behaviour is a named action
 * whose clip comes from AknosomAssets and whose age is computed from a start time, a generation
 * counter and a few offsets. Per tick, m_8107_ advances turns, knockdowns, locomotion and attack
 * motion, sweeps hit windows and hands finished clips to finishPhase, which chains the next clip,
 * a combo follow-up or a recovery idle. Choices enter through the natural AI goal:
 * naturalCombatTick calls chooseAttack, which either starts an attack, queues it behind a turn or
 * a backstep, or falls back to pursuit. Incoming hits go through rig parts into pooled break and
 * stagger accumulators that can trigger flinches or knockdowns. Ride, ailment, capture, preview
 * and save hooks all go through startAction, which writes synced state only when the level's
 * f_46443_ flag is clear.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.rig.AttackWindows;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CaptureTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.vfx.EffectEventCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Implements the rig-preview, combatant, ailment, ride, capture, corpse and terrain host
 * interfaces, so outside systems drive it through those hooks while this class keeps all the
 * action and tactic state.
 */
public final class AknosomEntity extends PathfinderMob
        implements CombatRigPreview, MonsterCombatant, AilmentHost, RideControllers.Provider,
        CaptureTarget, CorpseBody, MonsterTerrainNavigation.Host {
    /**
     * Name of the running action. Together with START, GENERATION and the offsets below it lets
     * any reader of the synced data rebuild the same clip age without the age being sent every
     * tick.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135030_);
    /**
     * The action that was running and its age at the moment of the last switch; poseAt samples
     * them to rebuild the pose it blends away from.
     */
    private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Level-clock tick at which the current action began; actionAge subtracts it. Loading, preview
     * resume and ailment restore move it backward so a clip continues mid-way.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_244073_);
    /**
     * Incremented by every startAction, so restarting the same action still counts as new for pose
     * caches, effect events and attack windows, which are all keyed by it.
     */
    private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * While set, actionAge returns PREVIEW_AGE instead of a running time, freezing the pose at
     * that age.
     */
    private static final EntityDataAccessor<Boolean> PREVIEW = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PREVIEW_AGE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Number of ticks a turn should take. actionAge rescales the turn clip onto this span; the
     * default of 1 keeps that division defined before any turn starts.
     */
    private static final EntityDataAccessor<Float> TURN_SPAN = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Index of the last part that took accepted damage, or -1 before any hit.
     */
    private static final EntityDataAccessor<Integer> LAST_PART = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Effect event cursor: events.advance returns the clip events crossed since the last call, and
     * m_8107_ launches fireballs from the ones it returns.
     */
    private final EffectEventCursor events = new EffectEventCursor();
    private final AttackWindows attackWindows = new AttackWindows();
    private final AknosomCombatEffects combatEffects = new AknosomCombatEffects();
    /**
     * Yaw published while rideState is 2; modelToEntity and the tick use it instead of the
     * interpolated body yaw when the f_46443_ flag is set.
     */
    private static final EntityDataAccessor<Float> RIDE_HEADING = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * Stamped and bumped together by nativeBackkickEffect; its default of -100 makes the contact
     * age large before the first contact.
     */
    private static final EntityDataAccessor<Long> NATIVE_CONTACT_START = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> NATIVE_CONTACT_GENERATION = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Only saved and loaded; a load without a part schema copies it into partHighCounts[5].
     */
    private int legStaggers;
    /**
     * Follow-ups chained in the current sequence, capped by AknosomTactics.followLimit and reset
     * whenever a locomotion action starts.
     */
    private int comboCount;
    private int chargeRepeats;
    /**
     * Count of fireball events seen in the current action; launchFireball uses it to pick the
     * spread angle of each shot.
     */
    private int shotIndex;
    /**
     * Per pool, how many ordinary staggers have landed since the last large one; the second turns
     * the reaction into a large flinch or leg knockdown.
     */
    private final int[] partHighCounts = new int[10];
    /**
     * Stage of the head pool break, 0 to 2; the head breaks twice while every other pool breaks
     * once.
     */
    private int headBreakLevel;
    /**
     * Set when a charge was started as a follow-up, so finishPhase does not chain that charge into
     * a wing attack.
     */
    private boolean derivedCharge;
    /**
     * Body heading saved at every startAction. Windup tracking is held within 24 degrees of it,
     * and a natural fireball is released only if the target is within 35 degrees of it.
     */
    private float attackHeading;
    private final AknosomProgramHost programHost = new AknosomProgramHost(this);
    private static final EntityDataAccessor<Float> PROGRAM_OFFSET = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PROGRAM_CONTROLLED = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * One collision part per rig part. The constructor reserves their entity ids right after this
     * entity's own id, and every tick places them on the posed hurt volumes.
     */
    private CombatRigPart<?>[] collisionParts;
    /**
     * No-AI flag as it was before the first preview, restored by resumePreview.
     */
    private boolean previewNoAI;
    /**
     * Position and heading at the end of the previous tick's attack motion; hit volumes are swept
     * from these values to the current ones.
     */
    private Vec3 lastAttackOrigin;
    private float lastAttackYaw;
    /**
     * Ticks before naturalCombatTick may call chooseAttack. It starts at 40 and finishPhase resets
     * it to 0.
     */
    private int cooldown = 40;
    /**
     * Clip age that has already been processed. rootDelta(previousAge, age) gives this tick's root
     * motion, and the roar check tests whether age 34 was crossed since it.
     */
    private float previousAge;
    /**
     * Starts just below zero so that a sound placed at age 0 is crossed on the first tick after a
     * start.
     */
    private float soundAge = -0.01f;
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_TIME = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_GAUGE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EVADES = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_RECOVERY = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RAGE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> CAPTURED = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Shares the synced FADE field with the corpse lifecycle, which owns its value after death.
     */
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE);
    public final AknosomHunt hunt = new AknosomHunt(this);
    private final AknosomRideController ride = new AknosomRideController(this);
    private final AknosomNavigation terrain = new AknosomNavigation(this);
    /**
     * Indexed by pool (see partPool). Indices 6, 8 and 9 are merged into 5, 0 and 7 and are zeroed
     * on load.
     */
    private final float[] partDamage = new float[10];
    private final float[] staggerDamage = new float[10];
    /**
     * Players who have landed an accepted contact; break notifications go only to them.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Two selectors: chooseAttack uses counterSelector while counterThreat holds and moveSelector
     * otherwise; both record every natural move that commits.
     */
    private final CombatMoveSelector moveSelector = new CombatMoveSelector(6, 10, true);
    private final CombatMoveSelector counterSelector = new CombatMoveSelector(4, 6, false);
    /**
     * Retreat plan for a backstep. When retreatOrigin is set, the backstep follows the clip's root
     * path from that origin, rotated by the facing and offset and scaled.
     */
    private float retreatOffset;
    private float retreatScale = 1.0f;
    private Vec3 retreatOrigin;
    private float retreatFacing;
    private int meleeOpenings;
    private int rangedCooldown;
    /**
     * True while the current attack was picked by the AI. Fireball release then requires the
     * target to still match naturalAttackTarget.
     */
    private boolean naturalAttack;
    private UUID naturalAttackTarget;
    /**
     * Total spacing correction applied during this action's windup; m_8107_ stops adding
     * corrections once it reaches .6.
     */
    private double windupAdjustment;
    /**
     * Action the AI intends to start. startAction does the natural-attack bookkeeping only when
     * the started action equals it, so turns and backsteps can run before it without losing it.
     */
    private String pendingNaturalMove;
    private UUID queuedAttackTarget;
    /**
     * Pose the current action blends from; transitionGeneration ties it to the generation it was
     * built for, so a new action forces a rebuild.
     */
    private SkeletonPose transitionFrom;
    private SkeletonPose lastRenderedPose;
    private int transitionGeneration = -1;
    private static final EntityDataAccessor<Float> GAIT_OFFSET = SynchedEntityData.m_135353_(AknosomEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * How many times each action or backstep was chosen by the AI; aiChoices exposes a copy.
     */
    private final Map<String, Integer> decisions = new HashMap<>();
    /**
     * Ticks left in the down loop; beginPartKnockdown sets it to 200 and m_8107_ counts it down
     * before starting the matching down end.
     */
    private int downTimer;
    private int rideCooldown;
    /**
     * staggerGrace blocks new stagger reactions after one has fired; recovery keeps the creature
     * idle after an attack before it can decide again.
     */
    private int staggerGrace;
    private int recovery;
    private int pendingExperience;
    private int backstepCooldown;
    /**
     * ailmentOwned is set while the status engine drives the clips and makes most AI and reactions
     * stand down; flashOwned marks that the flash clip loop was started.
     */
    private boolean ailmentOwned;
    private boolean flashOwned;
    /**
     * turnTo is turnFrom plus the wrapped difference, so it may lie outside ±180 and the lerp in
     * m_8107_ always takes the short way round.
     */
    private float turnFrom;
    private float turnTo;
    private String queuedAttack;
    /**
     * Path, target and speed to resume once a navigation turn ends; they are set after beginTurn
     * returns because beginTurn calls cancelMovement, which clears them.
     */
    private Path resumeTurnPath;
    private UUID resumeTurnTarget;
    private double resumeTurnSpeed;
    /**
     * Target already greeted; a target with a different id makes naturalCombatTick face it and
     * usually roar first.
     */
    private UUID aggro;
    private Vec3 followUpPosition;
    private int followUpUntil;
    /**
     * Caches of sampled and solved poses keyed by exact age; poseAt empties both when the tick
     * counter or generation changes, so entries never outlive one action and one tick.
     */
    private final Map<Float, SkeletonPose> poseCache = new HashMap<>();
    private final Map<Float, SkeletonPose.WorldPose> worldCache = new HashMap<>();
    private int poseTick = -1;
    private int poseGeneration = -1;
    /**
     * True only during the forced travel call in tickNativeRidingPose; m_21515_ reports true while
     * it is set.
     */
    private boolean reactionPhysics;

    /**
     * Holder class, so the bisection below runs once, when AGE is first read.
     */
    private static final class CrestLanding {
        static final float AGE = find();

        /**
         * Bisects the crest clip for the last age at which the root bone is above height 0. It
         * assumes the root starts above zero and has dropped to zero or below by the clip end; 24
         * halvings shrink a 40-tick interval to under 3e-6 ticks.
         */
        private static float find() {
            var clip = AknosomAssets.get("crest").clip();
            int root = AknosomAssets.SKELETON.index("Root");
            float lo = 0, hi = AknosomAssets.get("crest").ticks();
            for (int i = 0; i < 24; i++) {
                float mid = (lo + hi) * .5f;
                if (clip.sample(mid).position(root).y > 0) lo = mid; else hi = mid;
            }
            return lo;
        }
    }
    private int naturalRepath;

    private int naturalDecisionTick;

    /**
     * Writes the time and bumps the generation, so readers can spot a repeat contact even when two
     * happen at the same clock time.
     */
    void nativeBackkickEffect() {
        f_19804_.m_135381_(NATIVE_CONTACT_START, m_9236_().m_46467_());
        f_19804_.m_135381_(NATIVE_CONTACT_GENERATION, f_19804_.m_135370_(NATIVE_CONTACT_GENERATION) + 1);
    }

    /**
     * Age of the last back-kick contact in ticks; with the -100 default it reads as the clock time
     * plus 100 before any contact.
     */
    public float nativeContactAge(float partial) {
        return m_9236_().m_46467_() - f_19804_.m_135370_(NATIVE_CONTACT_START) + partial;
    }

    public int nativeContactGeneration() { return f_19804_.m_135370_(NATIVE_CONTACT_GENERATION); }

    public int headBreakLevel() { return headBreakLevel; }

    public int combatEffectBursts() { return combatEffects.bursts(); }

    public AttackWindows.Diagnostics meleeDiagnostics() { return attackWindows.diagnostics(); }

    public Map<String, Integer> aiChoices() { return Map.copyOf(decisions); }

    /**
     * Rounds fractional clip lengths up, so a 31.2-tick clip counts as 32 ticks.
     */
    public static int ticks(String action) { return (int) Math.ceil(AknosomAssets.get(action).ticks()); }

    public boolean locomotion() {
        return AknosomAssets.role(action()).equals("locomotion");
    }

    /**
     * Ambient actions; m_8107_ drops them to idle as soon as a valid attack target exists.
     */
    boolean calmAction() {
        return AknosomAssets.role(action()).equals("ambient")
                || AknosomAssets.role(action()).equals("ambient_move");
    }

    /**
     * Covers both turn variants: beginTurn picks quick_ when a target is set and turn_ when none
     * is.
     */
    public boolean turning() {
        return action().startsWith("turn_") || action().startsWith("quick_");
    }

    public boolean decisionReady() { return locomotion() && recovery <= 0; }

    public boolean fatigued() { return StatusEngine.active(this, StatusType.EXHAUST); }

    public boolean enraged() { return f_19804_.m_135370_(RAGE) > 0; }

    void publishRage(int seconds) { f_19804_.m_135381_(RAGE, seconds); }

    public int brokenMask() { return f_19804_.m_135370_(BROKEN); }

    /**
     * Tests one bit of the broken mask; for example part 3 reads bit value 8.
     */
    public boolean broken(int part) { return (brokenMask() & 1 << part) != 0; }

    public boolean hudCaptured() { return f_19804_.m_135370_(CAPTURED); }

    void markCaptured() { f_19804_.m_135381_(CAPTURED, true); }

    @Override public CorpseLifecycle corpseLifecycle() { return corpse; }

    public boolean deepWater() {
        return m_20069_() && !AknosomWater.shallow(m_9236_(), m_20183_());
    }

    boolean environmentSwimming() { return deepWater() || terrain.escapingWater(); }

    @Override public boolean shallowWaterSteps() { return m_20069_() && !deepWater(); }

    @Override public boolean avoidDeepWaterPaths() { return true; }

    @Override public boolean walkableWaterAt(BlockGetter world, BlockPos position) {
        return AknosomWater.shallow(world, position);
    }

    /**
     * The position is an offset added to the current position, and the head check uses the current
     * action age.
     */
    @Override public boolean terrainBodyClear(Vec3 position) {
        return !headBlockedAt(m_20182_().m_82549_(position), actionAge(0));
    }

    /**
     * Projects the head bone's offset onto the flattened direction, then adds the body width and
     * .6, clamped to 2.5–12. Head 4 ahead and width 3 give 7.6.
     */
    @Override public double terrainLandingDistance(Vec3 direction) {
        Vec3 horizontal = direction.m_82542_(1, 0, 1).m_82541_();
        double headForward = bonePoint("Head_00", 0).m_82546_(m_20182_()).m_82526_(horizontal);
        return Mth.m_14008_(headForward + m_20205_() + 0.6, 2.5, 12.0);
    }

    /**
     * Terrain jumps are allowed only while alive, not ridden or captured, not trapped or under an
     * ailment, and in locomotion, walk_start or a jump pose.
     */
    @Override public boolean canTraverseTerrain() {
        return m_6084_() && rideState() == 0 && !hudCaptured() && !hunt.trapped() && !ailmentOwned
                && (locomotion() || action().equals("walk_start") || terrainJumpPose());
    }

    @Override public boolean terrainJumpPose() {
        return action().startsWith("jump_");
    }

    /**
     * Maps a traversal phase to its jump clip, with the jump_down_ prefix when descending; LAND
     * descending gives "jump_down_land". Other phases map to null.
     */
    private static String terrainAction(RideTraversal.Phase phase, boolean descending) {
        String suffix = switch (phase) {
            case START -> "start";
            case AIR -> "rise";
            case LOOP -> "air";
            case LAND -> "land";
            default -> null;
        };
        return suffix == null ? null : (descending ? "jump_down_" : "jump_") + suffix;
    }

    /**
     * Phases without a clip use the caller's fallback length.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int fallback) {
        String action = terrainAction(phase, descending);
        return action == null ? fallback : ticks(action);
    }

    @Override public void terrainPose(RideTraversal.Phase phase) {
        terrainPose(phase, false);
    }

    /**
     * Phases without a clip return to ride_idle or idle. The action is restarted only when it
     * differs, because each startAction bumps the generation and restarts the blend.
     */
    @Override public void terrainPose(RideTraversal.Phase phase, boolean descending) {
        String action = terrainAction(phase, descending);
        if (action == null) action = rideState() == 2 ? "ride_idle" : "idle";
        if (!action.equals(action())) startAction(action);
    }

    /**
     * Adds the wrapped difference so yaw stays continuous: yaw 170 turned to -170 becomes 190, not
     * -170. Body and head yaw are forced to match.
     */
    public void face(float targetYaw) {
        float yaw = m_146908_() + Mth.m_14177_(targetYaw - m_146908_());
        m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw;
        if (!m_9236_().f_46443_ && rideState() == 2) f_19804_.m_135381_(RIDE_HEADING, yaw);
    }

    /**
     * Drops every pending plan (turn resume, retreat, natural and queued attacks) and stops the
     * program host, terrain navigation, pathing, attack windows and events, then zeroes speeds and
     * velocity. The current action keeps running.
     */
    public void cancelMovement() {
        resumeTurnPath = null; resumeTurnTarget = null;
        retreatOrigin = null; retreatScale = 1; retreatOffset = 0;
        pendingNaturalMove = null; queuedAttackTarget = null; naturalAttack = false;
        naturalAttackTarget = null;
        if (programHost != null) programHost.stop();
        queuedAttack = null; MonsterTerrainNavigation.cancel(this); f_21344_.m_26573_(); attackWindows.stop(); events.stop();
        m_7910_(0); m_21564_(0); m_21570_(0); m_20256_(Vec3.f_82478_);
    }

    public void abandonPursuit() { m_6710_(null); aggro = null; f_21344_.m_26573_(); }

    /**
     * When a valid target is more than 12 blocks away (144 is 12 squared) and visible, the turn
     * aims at it instead of at the path heading.
     */
    public boolean beginNavigationTurn(float yaw, double speed) {
        var path = f_21344_.m_26570_();
        var target = m_5448_();
        if (validAttackTarget(target) && m_20280_(target) > 144
                && m_21574_().m_148306_(target)) yaw = yawTo(target);
        if (!beginTurn(yaw)) return false;
        resumeTurnPath = path; resumeTurnTarget = validAttackTarget(m_5448_())
                ? m_5448_().m_20148_() : null;
        resumeTurnSpeed = speed; return true;
    }

    /**
     * Turns under 24 degrees are ignored. A positive turnTo minus turnFrom gives the left clip.
     * The span is the angle divided by the tuned degrees per tick, at least 8: 90 degrees at 6 per
     * tick gives 15 ticks.
     */
    public boolean beginTurn(float targetYaw) {
        if (!decisionReady() || !Float.isFinite(targetYaw)
                || Math.abs(Mth.m_14177_(targetYaw - f_20883_)) < 24) return false;
        turnFrom = f_20883_;
        turnTo = turnFrom + Mth.m_14177_(targetYaw - turnFrom);
        String action = (m_5448_() != null ? "quick_" : "turn_") + (turnTo > turnFrom ? "left" : "right");
        cancelMovement();
        f_19804_.m_135381_(TURN_SPAN, (float) Math.max(8, Math.abs(turnTo - turnFrom)
                / AknosomAssets.tuning(m_5448_() == null ? "calm_turn_degrees" : "combat_turn_degrees")));
        return startAction(action);
    }

    /**
     * Collects the shapes of every rig window for the current action whose start–end range holds
     * the current age, taken from the posed rig.
     */
    @Override public List<CombatVolume> activeAttackVolumes(float partial) {
        return combatRig().windows().stream().filter(w -> w.action().equals(action())
                && actionAge(partial) >= w.start() && actionAge(partial) <= w.end())
                .flatMap(w -> combatRigPose(partial).selected(combatRig(), w.shapes(), this::combatPartEnabled)
                .stream()).toList();
    }

    /**
     * True when the model digest equals the fixed value; the program host then takes over
     * decisions in m_8107_, chooseAttack and naturalCombatTick.
     */
    boolean rebuiltBinding() {
        return AknosomAssets.MODEL_SHA256.equals("700da24c4faa6376c38db14c3cf91510e250764376e1e6f7b93238fa7ced6d6d");
    }

    SkeletonPose programPose(float age) { return poseAt(age); }

    /**
     * Throws when the action is rejected. Otherwise the synced program offset makes actionAge
     * start at the given age, with sounds and events aligned to it, and attack windows stay off
     * while the program controls the clip.
     */
    void setProgramAction(String action, float age) {
        if (!startAction(action)) throw new IllegalStateException("Aknosom program action rejected: " + action);
        f_19804_.m_135381_(PROGRAM_CONTROLLED, true); f_19804_.m_135381_(PROGRAM_OFFSET, age); previousAge = age; soundAge = age;
        events.begin(AknosomAssets.get(action).clip(), generation(), age, false); attackWindows.stop();
    }

    /**
     * Runs only when the f_46443_ flag is clear; the caches are cleared because program-controlled
     * poses skip blending and root-yaw handling differs.
     */
    void clearProgramControl() { if (!m_9236_().f_46443_) { f_19804_.m_135381_(PROGRAM_CONTROLLED, false); poseCache.clear(); worldCache.clear(); } }
    public boolean sourceProgramAvailable() { return programHost.available(); }
    void waterGait() { if (locomotion() && !action().equals("walk")) startAction("walk"); }

    /**
     * Poses the hurt volumes at the given origin and age and tests only the head pool parts 0 and
     * 8. Only the part of a box above a clearance is checked: 3.05 when grounded or supported, .75
     * otherwise. Origin y 64 while grounded tests only above 67.05.
     */
    public boolean headBlockedAt(Vec3 origin, float age) {
        for (var v : new CombatRigPose(origin, modelToEntity(0), worldAt(age))
                .volumes(combatRig(), CombatRigProfile.Role.HURT, this::combatPartEnabled)) {
            if (v.part() != 0 && v.part() != 8) continue;
            var b = v.bounds();
            double clearance = m_20096_() || MonsterEnvironment.supported(this) ? 3.05f : 0.75;
            // A box lying wholly below the clearance cannot hit a ceiling, so it is skipped.
            if (b.f_82292_ <= origin.f_82480_ + clearance) continue;
            b = new AABB(b.f_82288_,
                    Math.max(b.f_82289_, origin.f_82480_ + clearance), b.f_82290_,
                    b.f_82291_, b.f_82292_, b.f_82293_).m_82406_(.02);
            if (m_9236_().m_186434_(this, b).iterator().hasNext()) return true;
        }
        return false;
    }

    /**
     * Shifts the bounding box by the movement, shrinks it by .05 and lifts it by the body
     * clearance, so only obstacles at head height count.
     */
    public boolean walkingHeadBlocked(Vec3 movement) {
        var box = m_20191_().m_82383_(movement).m_82406_(.05)
                .m_82386_(0, MonsterEnvironment.bodyClearance(this, 2.05), 0);
        return m_9236_().m_186434_(this, box).iterator().hasNext();
    }

    /**
     * Installs the custom move control, sets the WATER path type value to 0 and builds one
     * collision part per rig part.
     */
    public AknosomEntity(EntityType<? extends AknosomEntity> type, Level level) {
        super(type, level);
        f_21364_ = 20; f_21342_ = new AknosomMoveControl(this); m_274367_(2.05f);
        m_21441_(BlockPathTypes.WATER, 0);
        var parts = combatRig().parts(); collisionParts = new CombatRigPart<?>[parts.size()];
        for (int i = 0; i < parts.size(); i++) collisionParts[i] = new CombatRigPart<>(this, parts.get(i).index());
        // Reserve consecutive ids for the collision parts right after this entity's own id.
        m_20234_(f_19843_.getAndAdd(parts.size() + 1) + 1);
    }

    /**
     * Health and movement speed come from the tuning data; the other values are fixed.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, AknosomAssets.tuning("max_health"))
                .m_22268_(Attributes.f_22281_, 8)
                .m_22268_(Attributes.f_22279_, AknosomAssets.tuning("movement_speed"))
                .m_22268_(Attributes.f_22277_, 128)
                .m_22268_(Attributes.f_22278_, .85);
    }

    /**
     * Defaults that matter: TURN_SPAN 1 keeps the turn division defined, NATIVE_CONTACT_START -100
     * keeps the contact age large, EVADES starts at 3 and FADE -1 marks no fade yet.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(NATIVE_CONTACT_START, -100L);
        f_19804_.m_135372_(NATIVE_CONTACT_GENERATION, 0);
        f_19804_.m_135372_(RIDE_HEADING, 0f);
        f_19804_.m_135372_(GAIT_OFFSET, 0f);
        f_19804_.m_135372_(PROGRAM_OFFSET, 0f); f_19804_.m_135372_(PROGRAM_CONTROLLED, false);
        f_19804_.m_135372_(TURN_SPAN, 1f);
        f_19804_.m_135372_(ACTION, "idle"); f_19804_.m_135372_(PREVIOUS, "idle"); f_19804_.m_135372_(PREVIOUS_AGE, 0f); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(GENERATION, 0); f_19804_.m_135372_(PREVIEW, false);
        f_19804_.m_135372_(PREVIEW_AGE, 0f); f_19804_.m_135372_(LAST_PART, -1);
        f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(RIDE, 0);
        f_19804_.m_135372_(RIDE_TIME, 0); f_19804_.m_135372_(RIDE_GAUGE, 0);
        f_19804_.m_135372_(EVADES, 3); f_19804_.m_135372_(RIDE_RECOVERY, 0);
        f_19804_.m_135372_(RAGE, 0);
        f_19804_.m_135372_(FADE, -1L);
        f_19804_.m_135372_(CAPTURED, false);
    }

    /**
     * Navigation is told the jump start, rise and land clip lengths so traversal timing matches
     * the clips.
     */
    @Override protected PathNavigation m_6037_(Level level) {
        return new MonsterTerrainNavigation(this, level,
                ticks("jump_start"), ticks("jump_rise"), ticks("jump_land"));
    }

    @Override protected void m_8099_() {
        // The float goal runs only in deep water and stops while terrain navigation is escaping
        // the water.
        f_21345_.m_25352_(0, new FloatGoal(this) {
            @Override public boolean m_8036_() {
                return deepWater() && !terrain.escapingWater() && super.m_8036_();
            }
        });
        // The natural AI goal runs only when the creature is free to act, counts attacks, targeted
        // turns and backsteps as busy, and uses the callbacks to clear queued moves when the
        // target is lost or combat ends.
        f_21345_.m_25352_(1, new MonsterNaturalAiGoal(this,
                () -> !hudCaptured() && !hunt.trapped() && !ailmentOwned && rideState() == 0
                        && !previewPaused() && !HunterToolEffects.suppressed(this),
                () -> attacking() || turning() && validAttackTarget(m_5448_())
                        || action().equals("backstep"),
                this::m_5448_, this::validAttackTarget, () -> {
                    m_6710_(null); queuedAttack = null; pendingNaturalMove = null;
                }, this::naturalCombatTick, () -> {
                    queuedAttack = null; pendingNaturalMove = null;
                }));
        f_21345_.m_25352_(5, new AknosomAmbientGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /**
     * Body and head yaw are forced to the entity yaw, so face() alone sets the heading.
     */
    @Override protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override public void m_8121_() {
                AknosomEntity.this.f_20883_ = AknosomEntity.this.m_146908_();
                AknosomEntity.this.f_20885_ = AknosomEntity.this.m_146908_();
            }
        };
    }

    @Override protected float m_5632_(float yaw, float distance) {
        f_20883_ = m_146908_(); f_20885_ = m_146908_(); return distance;
    }

    /**
     * While escaping water in locomotion, the creature moves by its current velocity and then
     * zeroes it, bypassing terrain travel for that tick.
     */
    @Override public void m_7023_(Vec3 input) {
        if (!m_9236_().f_46443_ && rideState() == 0 && terrain.escapingWater()
                && locomotion()) {
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(Vec3.f_82478_);
            return;
        }
        MonsterTerrainNavigation.travel(this, () -> super.m_7023_(input));
    }

    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    public String action() { return f_19804_.m_135370_(ACTION); }

    /**
     * A paused preview returns its stored age. Otherwise elapsed time, clamped at zero, gets the
     * program and gait offsets added. A turn not under program control is stretched to TURN_SPAN:
     * a 30-tick clip over a 15-tick span is at age 10 after 5 ticks.
     */
    public float actionAge(float partial) {
        if (previewPaused()) return f_19804_.m_135370_(PREVIEW_AGE);
        float elapsed = Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
        elapsed += f_19804_.m_135370_(PROGRAM_OFFSET) + f_19804_.m_135370_(GAIT_OFFSET);
        return turning() && !f_19804_.m_135370_(PROGRAM_CONTROLLED)
                ? elapsed * AknosomAssets.get(action()).ticks() / f_19804_.m_135370_(TURN_SPAN) : elapsed;
    }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    public boolean attacking() { return AknosomAssets.role(action()).equals("attack"); }

    /**
     * Refused when the f_46443_ flag is set, for an unknown action, or for anything but death once
     * dead.
     */
    public boolean startAction(String action) {
        if (m_9236_().f_46443_ || !AknosomAssets.ACTIONS.containsKey(action)
                || !m_6084_() && !action.equals("death")) return false;
        CreatureSoundNetwork.reset(this, false);
        // Prior age feeds the gait phase and PREVIOUS_AGE. Walk (40 ticks) at age 50 is at phase
        // .25, so run (20 ticks) starts at offset 5.
        float priorAge = actionAge(0);
        // Gait changes keep the stride phase so the feet don't jump.
        float gaitOffset = Set.of("walk", "run", "ride_run").contains(action()) && Set.of("walk", "run", "ride_run").contains(action)
                ? priorAge % AknosomAssets.get(action()).ticks()
                    / AknosomAssets.get(action()).ticks() * AknosomAssets.get(action).ticks() : 0f;
        // The current pose is copied before ACTION changes, so the new action blends from where
        // the body is now.
        var current = pose(0).copy(); programHost.actionChanged(); f_19804_.m_135381_(GAIT_OFFSET, gaitOffset);
        f_19804_.m_135381_(PROGRAM_CONTROLLED, false); f_19804_.m_135381_(PROGRAM_OFFSET, 0f);
        f_19804_.m_135381_(PREVIOUS, action()); f_19804_.m_135381_(PREVIOUS_AGE, priorAge);
        f_19804_.m_135381_(ACTION, action);
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        f_19804_.m_135381_(GENERATION, generation() + 1); previousAge = gaitOffset; soundAge = -.01f;
        transitionFrom = current; transitionGeneration = generation();
        poseCache.clear(); worldCache.clear(); attackHeading = f_20883_;
        shotIndex = 0; windupAdjustment = 0;
        // Entering locomotion ends any sequence: combo counters and natural-attack state are
        // cleared.
        if (locomotion()) { chargeRepeats = 0; comboCount = 0; derivedCharge = false; naturalAttack = false; naturalAttackTarget = null; }
        events.begin(AknosomAssets.get(action).clip(), generation(), 0, true);
        attackWindows.begin(combatRig(), generation(), action, 0, false);
        lastAttackOrigin = m_20182_(); lastAttackYaw = f_20883_;
        // Only locomotion and walk_start keep the current path.
        if (!locomotion() && !action.equals("walk_start")) f_21344_.m_26573_();
        // Natural-move bookkeeping runs here and nowhere else, which is why turns and backsteps
        // keep pendingNaturalMove until the real attack starts.
        if (action.equals(pendingNaturalMove)) {
            naturalAttack = true;
            naturalAttackTarget = m_5448_() == null ? null : m_5448_().m_20148_();
            if (AknosomTactics.fire(action)) rangedCooldown = AknosomTactics.volleyCooldown(this, action);
            moveSelector.commit(action, AknosomAssets.family(action));
            counterSelector.commit(action, AknosomAssets.family(action));
            decisions.merge(action, 1, Integer::sum);
            // Counts melee moves in a row and resets on a ranged one; back_fire_start and the
            // breath retreat need at least 2.
            meleeOpenings = AknosomCombatPlan.ranged(action) ? 0 : meleeOpenings + 1;
            pendingNaturalMove = null;
            // Each natural move adds exhaustion unless enraged.
            if (!enraged()) StatusEngine.exert(this, 12);
        } else if (!locomotion() && !turning() && !action.equals("backstep")) {
            pendingNaturalMove = null;
        }
        return true;
    }

    /**
     * Uses the synced ride heading or the interpolated body yaw when the f_46443_ flag is set, and
     * the raw body yaw otherwise; the rotation is 180 minus yaw, followed by a fixed uniform
     * scale.
     */
    public Matrix4f modelToEntity(float partial) {
        float yaw = m_9236_().f_46443_
                ? rideState() == 2 ? f_19804_.m_135370_(RIDE_HEADING)
                : Mth.m_14189_(partial, f_20884_, f_20883_) : f_20883_;
        return new Matrix4f().rotationY((float) Math.toRadians(180 - yaw)).scale(.08667541f);
    }

    /**
     * When the f_46443_ flag is set, the result is copied into lastRenderedPose so the next
     * transition blends from what was last shown.
     */
    public SkeletonPose pose(float partial) {
        var result = poseAt(actionAge(partial));
        if (m_9236_().f_46443_) {
            if (lastRenderedPose == null) lastRenderedPose = result.copy(); else result.copyTo(lastRenderedPose);
        }
        return result;
    }
    public SkeletonPose effectPose(float age) { return poseAt(age); }

    /**
     * Samples the clip at an age, pins root height for jumps and falls, strips root yaw where the
     * heading carries the turn, and blends from the previous action early in the clip. The cache
     * is keyed by exact age and dropped when tick or generation changes.
     */
    private SkeletonPose poseAt(float age) {
        if (poseTick != f_19797_ || poseGeneration != generation()) {
            poseCache.clear(); worldCache.clear(); poseTick = f_19797_; poseGeneration = generation();
        }
        var cached = poseCache.get(age);
        if (cached != null) return cached;
        // The crest dive loop holds its landing pose instead of playing past the moment the root
        // reaches height 0.
        var p = AknosomAssets.get(action()).clip().sample(crestDiving()
                ? Math.min(age, crestLandingAge()) : age);
        // Jump and fall clips have their root height reset to the bone's rest offset; the vertical
        // motion comes from traversal or physics.
        if (terrainJumpPose() || action().startsWith("fall_")) {
            int root = AknosomAssets.SKELETON.index("Root");
            var position = p.position(root);
            position.y = AknosomAssets.SKELETON.bone(root).offset().y;
            p.position(root, position);
        }
        if (turning() || action().equals("ride_crash")
                || f_19804_.m_135370_(PROGRAM_CONTROLLED)) {
            // Strip the clip's own root yaw; the entity heading carries the turn instead.
            int root = AknosomAssets.SKELETON.index("Root");
            var q = p.rotation(root);
            var forward = q.transform(new Vector3f(0, 0, 1));
            float heading = (float) Math.atan2(forward.x, forward.z);
            var counter = new Quaternionf().rotationY(-heading);
            p.rotation(root, new Quaternionf(counter).mul(q));
            p.position(root, counter.transform(p.position(root)));
        }
        // Elapsed time is shifted by how far this age lies from the live age, so the blend weight
        // matches the age being sampled.
        float elapsed = Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START)
                + (age - actionAge(0)));
        // Blend length is 5 ticks or 35% of the clip, whichever is shorter, and also no longer
        // than any hit window's start but at least .25. A 20-tick clip with a window at 3 blends
        // for 3 ticks.
        float blendTicks = Math.min(5.0f, AknosomAssets.get(action()).ticks() * 0.35f);
        for (var window : combatRig().windows(action()))
            blendTicks = Math.min(blendTicks, Math.max(0.25f, window.start()));
        if (elapsed < blendTicks && generation() > 0 && !f_19804_.m_135370_(PROGRAM_CONTROLLED)
                && !previewPaused()) {
            if (transitionGeneration != generation() || transitionFrom == null) {
                transitionGeneration = generation();
                String previous = f_19804_.m_135370_(PREVIOUS);
                // When the f_46443_ flag is set the last rendered pose is reused; otherwise the
                // previous clip is sampled at its recorded age.
                transitionFrom = m_9236_().f_46443_ && lastRenderedPose != null ? lastRenderedPose.copy()
                        : AknosomAssets.get(previous).clip().sample(f_19804_.m_135370_(PREVIOUS_AGE));
                // A pose from a turn or ride crash sample still holds that clip's root yaw, so it
                // is stripped the same way before blending.
                if ((previous.startsWith("turn_") || previous.startsWith("quick_") || previous.equals("ride_crash"))
                        && (!m_9236_().f_46443_ || lastRenderedPose == null)) {
                    int root = AknosomAssets.SKELETON.index("Root");
                    var q = transitionFrom.rotation(root);
                    var forward = q.transform(new Vector3f(0, 0, 1));
                    var counter = new Quaternionf().rotationY(-(float) Math.atan2(forward.x, forward.z));
                    transitionFrom.rotation(root, new Quaternionf(counter).mul(q));
                    transitionFrom.position(root, counter.transform(transitionFrom.position(root)));
                }
            }
            // Smoothstep easing: t .25 becomes .15625 and t .5 stays .5.
            float t = Mth.m_14036_(elapsed / blendTicks, 0, 1); t = t * t * (3 - 2 * t);
            for (int i = 0; i < AknosomAssets.SKELETON.size(); i++) {
                p.position(i, transitionFrom.position(i).lerp(p.position(i), t));
                p.rotation(i, transitionFrom.rotation(i).slerp(p.rotation(i), t));
            }
        }
        // At most 12 ages are kept per tick and generation; on overflow both caches start over.
        if (poseCache.size() > 12) { poseCache.clear(); worldCache.clear(); }
        poseCache.put(age, p);
        return p;
    }

    private boolean crestDiving() {
        return AknosomAssets.get(action()).source().equals("em091_00_02316_Loop");
    }

    static float crestLandingAge() { return CrestLanding.AGE; }

    /**
     * The solved world pose is cached by age next to the local pose.
     */
    public SkeletonPose.WorldPose worldPose(float partial) {
        var result = pose(partial);
        return worldCache.computeIfAbsent(actionAge(partial), t -> result.solve());
    }

    private SkeletonPose.WorldPose worldAt(float age) {
        var p = poseAt(age); return worldCache.computeIfAbsent(age, t -> p.solve());
    }

    /**
     * Takes the bone from the solved world pose into entity space with modelToEntity, then adds
     * the interpolated position when the f_46443_ flag is set or the raw position otherwise.
     */
    public Vec3 bonePoint(String bone, float partial) {
        var p = worldPose(partial).position(bone);
        modelToEntity(partial).transformPosition(p);
        return (m_9236_().f_46443_ ? m_20318_(partial) : m_20182_()).m_82520_(p.x, p.y, p.z);
    }

    /**
     * Called for every fireball event. shotIndex increments before the suppression check, so a
     * withheld shot still advances the spread order.
     */
    public void launchFireball() {
        if (m_9236_().f_46443_) return;
        int index = shotIndex++;
        if (naturalAttack && !canReleaseNaturalFireball()) return;
        if (action().startsWith("hollow_")) {
            // Hollow shots fire in pairs at side×25±7: left gives 18 and 32 degrees, right gives
            // -32 and -18.
            int side = action().equals("hollow_left") ? 1 : -1;
            launchFireball(side * 25 - 7, true, false);
            launchFireball(side * 25 + 7, true, false);
            return;
        }
        if (action().equals("back_fire")) {
            for (float angle : new float[]{0, 18, -18}) launchFireball(angle, false, false);
            return;
        }
        if (action().startsWith("ride_finisher_fire")) {
            launchFireball(0, false, true);
            return;
        }
        // Triple cycles by shot index through 0, 18 and -18 degrees; other single-shot actions
        // fire straight.
        float angle = !action().equals("triple") && !action().equals("back_fire")
                ? 0 : index % 3 == 0 ? 0 : index % 3 == 1 ? 18 : -18;
        launchFireball(angle, false, false);
    }

    /**
     * A natural fireball goes only at the committed target, within 35 degrees of the heading saved
     * at action start, and with a clear firing lane.
     */
    boolean canReleaseNaturalFireball() {
        var target = m_5448_();
        return AknosomTactics.fire(action()) && target != null && target.m_20148_().equals(naturalAttackTarget)
                && Math.abs(Mth.m_14177_(yawTo(target) - attackHeading)) <= 35
                && AknosomTactics.firingLane(this, target, action(), true);
    }

    int rangedCooldown() { return rangedCooldown; }

    /**
     * Aims from the chin bone at the target, 0.4 up, or at a point 9 ahead and 2 down with no
     * target. Horizontal speed grows with distance up to a cap of 30 constant units; the vertical
     * speed adds a term growing with flight time squared, capped at .65.
     */
    private void launchFireball(float yawOffset, boolean hollow, boolean finisher) {
        var fireball = new AknosomFireball(AknosomModule.FIREBALL.get(), m_9236_());
        fireball.m_5602_(this);
        var mouth = bonePoint("Chin_00", 0);
        var goal = m_5448_() != null ? m_5448_().m_20182_().m_82520_(0, .4, 0)
                : mouth.m_82549_(m_20154_().m_82490_(9)).m_82520_(0, -2, 0);
        var horizontal = new Vec3(goal.f_82479_ - mouth.f_82479_, 0, goal.f_82481_ - mouth.f_82481_);
        double distance = horizontal.m_82553_();
        // When the goal is almost straight above or below, the flattened look direction is used
        // instead.
        if (distance < .1) horizontal = m_20154_().m_82542_(1, 0, 1);
        // At a distance of ten constant units, speed is 12 × .9245 / 20 ≈ .555 per tick, giving
        // about 16.7 ticks of flight.
        double speed = (8.0 + .4 * Math.min(30, distance / .924537718296051))
                * .924537718296051 / 20;
        double flight = Math.max(1, distance / speed);
        double vy = (goal.f_82480_ - mouth.f_82480_ + .023113444447517395 * flight * flight) / flight;
        fireball.m_146884_(mouth);
        fireball.hollowTurn(hollow ? action().equals("hollow_left") ? 90 : -90 : 0);
        fireball.finisher(finisher);
        if (finisher) fireball.lock(ride.lockedTarget());
        fireball.m_20256_(horizontal.m_82541_().m_82524_((float) Math.toRadians(yawOffset))
                .m_82490_(speed).m_82520_(0, Math.min(.65, vy), 0));
        m_9236_().m_7967_(fireball);
    }

    @Override public ResourceLocation combatRigId() {
        return new ResourceLocation("mhr", "aknosom");
    }

    @Override public CombatRigPose combatRigPose(float partial) {
        return new CombatRigPose(m_9236_().f_46443_ ? m_20318_(partial) : m_20182_(),
                modelToEntity(partial), worldPose(partial));
    }

    @Override public String combatAction() { return action(); }

    @Override public float combatActionAge(float partial) { return actionAge(partial); }

    public int lastCombatPart() { return f_19804_.m_135370_(LAST_PART); }

    @Override public boolean isMultipartEntity() { return true; }

    @Override public PartEntity<?>[] getParts() { return collisionParts; }

    /**
     * Parts follow this entity's id, so a reassigned id moves the whole block.
     */
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        if (collisionParts != null)
            for (int i = 0; i < collisionParts.length; i++) collisionParts[i].m_20234_(id + i + 1);
    }

    @Override public boolean m_6087_() { return false; }

    @Override public boolean m_21515_() { return reactionPhysics || super.m_21515_(); }

    /**
     * Also runs the native ride collision step after the full tick.
     */
    @Override public void m_8119_() {
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    private void tickNativeRidingPose() {
        // While m_21525_ is set during a knockdown pose, travel is still forced once so the body
        // keeps falling and sliding.
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !previewPaused()
                && nativeKnockdownPose()) {
            reactionPhysics = true;
            try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
        }
        MonsterTerrainNavigation.beforeTick(this);
        super.m_8119_();
        if (!m_9236_().f_46443_ && !previewPaused()) MonsterKnockdown.afterNativeTick(this);
        // When the f_46443_ flag is set, the synced ride heading overrides yaw while ridden.
        if (m_9236_().f_46443_ && rideState() == 2) {
            m_146922_(f_19804_.m_135370_(RIDE_HEADING)); f_20883_ = f_20885_ = m_146908_();
        }
        if (!m_9236_().f_46443_ && !previewPaused()) combatEffects.tick(this);
        if (!m_9236_().f_46443_ && !previewPaused()) {
            // Sounds fire for the span between the last sound age and now; under program control
            // they are not played here, but soundAge still advances.
            float now = actionAge(0);
            if (!f_19804_.m_135370_(PROGRAM_CONTROLLED))
                AknosomSounds.tick(this, soundAge, now);
            soundAge = now;
        }
        if (collisionParts == null) return;
        // Places each collision part on the union of its posed hurt volumes, or on a zero-size box
        // at the entity position when it has none.
        var volumes = poseVolumes(m_9236_().f_46443_ ? 1 : 0);
        for (var part : collisionParts)
            part.place(ConfiguredCombatBody.bounds(
                    volumes.stream().filter(v -> v.part() == part.part).toList(),
                    new AABB(m_20182_(), m_20182_())));
        // Ride cooldown and the ride controller tick only when the f_46443_ flag is clear, while
        // alive and not paused.
        if (!m_9236_().f_46443_ && m_6084_() && !previewPaused()) {
            if (rideCooldown > 0) rideCooldown--;
            ride.tick();
        }
    }

    @Override protected SoundEvent m_7975_(DamageSource source) { return null; }
    /**
     * Plays a fixed sound id at the head bone in place of the default sound.
     */
    @Override protected void m_6677_(DamageSource source) {
        AknosomSounds.play(this, "3067028898", bonePoint("Head_00", 0), m_6121_());
    }

    @Override public double hurtPadding() { return .2; }
    @Override public List<CombatVolume> precisePoseVolumes(float partial) {
        return combatRigPose(partial).volumes(combatRig(), CombatRigProfile.Role.HURT, this::combatPartEnabled);
    }
    /**
     * Expands each volume by .2, matching hurtPadding.
     */
    @Override public List<CombatVolume> poseVolumes(float partial) {
        return precisePoseVolumes(partial).stream()
                .map(v -> v.expanded(.2)).toList();
    }
    /**
     * The bone is ignored: every part is enabled while alive and uncaptured.
     */
    @Override public boolean combatPartEnabled(String bone) { return m_6084_() && !hudCaptured(); }

    /**
     * Damage arriving without a part is resolved to a rig contact, falling back to the body part,
     * then handled by hurtContact.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !m_6084_() || !Float.isFinite(amount) || amount <= 0) return false;
        var hit = CombatRigContacts.incoming(this, this, source, combatRig().part("body").index());
        return hit.isPresent() && hurtContact(source, amount, hit.get().part(), hit.get().point());
    }

    /**
     * Rejects non-finite or non-positive amounts and parts outside 0–9. A rider's direct hit while
     * a ride is ready is taken as a ride interaction rather than damage.
     */
    @Override public boolean hurtContact(DamageSource source, float amount, int part, Vec3 contact) {
        if (m_9236_().f_46443_ || !m_6084_() || hudCaptured() || !Float.isFinite(amount) || amount <= 0
                || part < 0 || part >= 10) return false;
        if (ride.ready() && source.m_7639_() instanceof ServerPlayer rider
                && source.m_7640_() == rider
                && ride.interact(rider)) return false;
        var kind = MonsterHitzones.kind(source);
        // Hitzone value for the part and damage kind, adjusted by blights; it is a percentage, so
        // 50 damage at 45 becomes 22.5.
        float meat = Blights.physicalMeat(this, MonsterHitzones.value("aknosom", part, 0, kind), kind);
        if (!SharpnessCombat.contact(this, source, meat)) return false;
        if (source.m_7639_() instanceof ServerPlayer player) {
            hunt.participate(player); participants.add(player.m_20148_());
        }
        var result = AttackContext.resolve(this, "aknosom", part, 0,
                () -> super.m_6469_(source, amount * meat / 100));
        if (result.accepted()) {
            f_19804_.m_135381_(LAST_PART, part);
            if (source.m_7639_() instanceof LivingEntity attacker && validAttackTarget(attacker)) m_6710_(attacker);
            int group = partPool(part);
            boolean brokenNow = accumulatePartBreak(group, result.part());
            staggerDamage[group] += result.part();
            // Per-pool stagger limit from the tuning data; a limit of 0 or less disables ordinary
            // staggers for that pool.
            float limit = AknosomAssets.TUNING.getAsJsonArray("stagger_threshold")
                    .get(group).getAsFloat();
            boolean ordinary = limit > 0 && staggerDamage[group] >= limit;
            boolean reactionAllowed = m_6084_() && !ailmentOwned && !hunt.trapped()
                    && rideState() == 0 && !nativeKnockdownPose() && staggerGrace <= 0
                    && !RideRules.mountedAttack(source);
            // The overflow carries over even when no reaction is allowed: limit 100 and 130
            // accumulated leaves 30.
            if (ordinary) staggerDamage[group] %= limit;
            if (reactionAllowed && (brokenNow || ordinary)) {
                // Short-circuit means the high counter rises only on ordinary, non-airborne
                // staggers; every second one is large and resets it.
                boolean high = ordinary && !airborneAttack() && ++partHighCounts[group] >= 2;
                if (high) partHighCounts[group] = 0;
                reactToPartStagger(part, contact, brokenNow, high);
                // Grace is at least 60 ticks or the length of the reaction clip just started plus
                // 10.
                staggerGrace = Math.max(60, ticks(action()) + 10);
            }
            if (m_6084_()) {
                hunt.damaged(result.health());
                // Non-player attackers add the rounded-up health damage to the ride gauge, capped
                // at 100; at 60 a ride is readied. A gauge of 55 and 12.3 damage gives 68.
                if (source.m_7639_() instanceof LivingEntity attacker && !(attacker instanceof Player)
                        && attacker != this && rideState() == 0
                        && !RideRules.suppressesReadyBuildup(source)) {
                    f_19804_.m_135381_(RIDE_GAUGE, Math.min(100, rideGauge()
                            + (int) Math.ceil(result.health())));
                    if (rideGauge() >= 60) readyRide();
                }
            }
        }
        return result.accepted();
    }

    /**
     * The listed actions count as airborne only between age 2 and 85% of their length.
     */
    boolean airborneAttack() {
        return Set.of("side_flip", "side_flip_right", "geta_rise", "geta_dive",
                "back_fire_air", "back_fire", "spin").contains(action())
                && actionAge(0) > 2 && actionAge(0) < ticks(action()) * .85f;
    }

    /**
     * Merges part indices into break and stagger pools: 8 joins head 0, 6 joins leg 5 and 9 joins
     * 7.
     */
    private static int partPool(int part) {
        return switch (part) { case 0,8 -> 0; case 6 -> 5; case 9 -> 7; default -> part; };
    }

    /**
     * The head pool breaks in two stages and the while loop lets one big hit cross both: threshold
     * 200 and damage 450 give level 2 with 50 left over. Level 2 sets bits 0 and 8.
     */
    private boolean accumulatePartBreak(int group, float damage) {
        if (group == 0) {
            if (headBreakLevel >= 2) return false;
            partDamage[0] += damage;
            boolean changed = false;
            float threshold = AknosomAssets.TUNING.getAsJsonArray("break_threshold").get(0).getAsFloat();
            while (headBreakLevel < 2 && partDamage[0] >= threshold) {
                partDamage[0] -= threshold; headBreakLevel++; changed = true;
                if (headBreakLevel == 2) f_19804_.m_135381_(BROKEN, brokenMask() | 1 | 0x100);
                PartBreakNotifications.send(this, "\u5934／喙／冠伞（第"
                        + headBreakLevel + "阶段）", false, participants::contains);
            }
            return changed;
        }
        // Other pools break once. A threshold of 0 or less makes a pool unbreakable. Pool 7 also
        // sets bit 9, and the notification name comes from a fixed table indexed by pool.
        if (broken(group)) return false;
        float threshold = AknosomAssets.TUNING.getAsJsonArray("break_threshold").get(group).getAsFloat();
        if (threshold <= 0) return false;
        partDamage[group] += damage;
        if (partDamage[group] < threshold) return false;
        f_19804_.m_135381_(BROKEN, brokenMask() | 1 << group | (group == 7 ? 0x200 : 0));
        PartBreakNotifications.send(this, new String[]{"头部","颈部","躯干","左翼","右翼","左腿","右腿","尾巴"}[group],
                false, participants::contains);
        return true;
    }

    /**
     * Head and neck hits flinch to the front and wings to their own side; other parts use the
     * contact offset rotated by body yaw, where x ≤ 0 picks back-left.
     */
    private String largeFlinch(int part, Vec3 contact) {
        if (part == 0 || part == 8 || part == 1) return "flinch_large_front";
        if (part == 3) return "flinch_large_left";
        if (part == 4) return "flinch_large_right";
        var side = contact.m_82546_(m_20182_()).m_82524_((float) Math.toRadians(f_20883_));
        return side.f_82479_ <= 0 ? "flinch_large_back_left" : "flinch_large_back_right";
    }

    /**
     * Airborne hits that break a wing, or that stagger a leg or an already cracked head without
     * breaking it, knock the creature down from the air. A large leg stagger on the ground knocks
     * it down. Anything else becomes a small or large flinch.
     */
    void reactToPartStagger(int part, Vec3 contact, boolean broken, boolean large) {
        boolean airborne = airborneAttack();
        boolean leg = part == 5 || part == 6;
        if (airborne && broken && (part == 3 || part == 4)) {
            beginPartKnockdown(part, true); return;
        }
        if (airborne && !broken && (leg || (part == 0 || part == 8) && headBreakLevel > 0)) {
            beginPartKnockdown(part, true); return;
        }
        if (!airborne && leg && large) { beginPartKnockdown(part, false); return; }
        cancelMovement(); chargeRepeats = 0; comboCount = 0; derivedCharge = false;
        followUpUntil = 0; followUpPosition = null;
        startAction(airborne ? broken ? "flinch_large_air" : "flinch_small_air"
                : !broken && !large ? "flinch" : largeFlinch(part, contact));
    }
    /**
     * Uses the runtime's targeting rules and excludes other creatures of this class.
     */
    boolean validAttackTarget(LivingEntity target) {
        return MonsterDecisionRuntime.targetable(this, target) && !(target instanceof AknosomEntity);
    }

    /**
     * Leaves preview mode and clears all plans first, so the demo clip runs unpaused from age 0.
     */
    public boolean playDemo(String action) {
        if (previewPaused()) resumePreview();
        cancelMovement(); CreatureSoundNetwork.reset(this, true); return startAction(action);
    }

    /**
     * Checks the queued attack again after a turn or backstep. On any failure it idles and returns
     * false; if facing is more than 30 degrees off it turns once more and re-queues the attack;
     * otherwise it faces and starts it.
     */
    private boolean resumeNaturalAttack(String action) {
        var target = m_5448_();
        if (!validAttackTarget(target) || queuedAttackTarget == null
                || !target.m_20148_().equals(queuedAttackTarget) || !m_21574_().m_148306_(target)
                || !naturalMoveEligible(action, target)
                || !AknosomCombatPlan.reaches(this, target, action)) {
            queuedAttackTarget = null; pendingNaturalMove = null; startAction("idle"); return false;
        }
        float facing = AknosomCombatPlan.facing(this, target, action);
        if (Math.abs(Mth.m_14177_(facing - f_20883_)) > 30) {
            startAction("idle");
            if (beginTurn(facing)) {
                queuedAttack = action; pendingNaturalMove = action; queuedAttackTarget = target.m_20148_();
                return true;
            }
        }
        queuedAttackTarget = null;
        face(facing); recovery = 0; return startAction(action);
    }

    /**
     * Direct attack entry that skips natural eligibility; back_kick faces away from the target.
     */
    public boolean beginAttack(String action, LivingEntity target) {
        if (!m_6084_() || hudCaptured() || hunt.trapped() || ailmentOwned || !validAttackTarget(target)
                || !AknosomAssets.ACTIONS.containsKey(action)
                || !AknosomAssets.role(action).equals("attack")) return false;
        naturalAttack = false; naturalAttackTarget = null;
        m_6710_(target); face(yawTo(target) + (action.equals("back_kick") ? 180 : 0));
        recovery = 0; return startAction(action);
    }

    /**
     * Yaw 0 looks along +z: a target straight ahead on +z gives 0 and one on +x gives -90.
     */
    float yawTo(LivingEntity target) {
        return (float) Math.toDegrees(Math.atan2(m_20185_() - target.m_20185_(), target.m_20189_() - m_20189_()));
    }

    /**
     * Checked in order: ride endings, a queued attack after a backstep, the charge-to-wing
     * follow-up, the clip's configured next action, random follow-ups, ride launch transfer, and
     * finally recovery into an idle.
     */
    private void finishPhase() {
        String action = action();
        String next = AknosomAssets.next(action);
        if (action.equals("ride_crash") && rideState() == 2) {
            finishRide(true); return;
        }
        if (action.equals("backstep") && queuedAttack != null) {
            String attack = queuedAttack; queuedAttack = null; retreatOrigin = null;
            retreatScale = 1; retreatOffset = 0;
            var target = m_5448_();
            if (validAttackTarget(target)) {
                float facing = AknosomCombatPlan.facing(this, target, attack);
                if (Float.isFinite(facing)) face(facing);
            }
            if (resumeNaturalAttack(attack)) return;
        }
        if (action.equals("ride_finisher_end") && rideState() == 2) { finishRide(true); return; }
        if (rideState() == 0 && action.equals("charge") && !derivedCharge
                && comboCount < AknosomTactics.followLimit(this)
                && validAttackTarget(m_5448_())) {
            double distance = m_20270_(m_5448_());
            // Within 7 blocks the wing side is picked from the target's side relative to the
            // terminal heading.
            String cue = distance < 7
                    ? Mth.m_14177_(yawTo(m_5448_()) - terminalHeading()) > 0
                        ? "wing_prepare" : "wing_right_prepare" : null;
            if (cue != null && f_19796_.m_188501_() < AknosomTactics.followChance(this)
                    && followCombo(cue)) { comboCount++; return; }
        }
        if (!next.isEmpty()) {
            // A configured windup next in the chain may turn up to 24 degrees toward the target
            // before it starts.
            if (rideState() == 0 && AknosomAssets.windup(next)) aimCombo(next, 24);
            startAction(next); return;
        }
        if (rideState() == 0 && comboCount < AknosomTactics.followLimit(this)
                && validAttackTarget(m_5448_()) && m_21574_().m_148306_(m_5448_())
                && f_19796_.m_188501_() < AknosomTactics.followChance(this)) {
            String cue = null;
            if (action.equals("kick_end")) {
                    cue = m_20270_(m_5448_()) > 7 ? "charge_start"
                            : comboCount == 0 && f_19796_.m_188501_() < .35f ? "kick" : "peck";
            } else if (action.equals("peck_end") && comboCount == 0 && enraged()) {
                cue = "peck";
            } else if (action.equals("wing") || action.equals("wing_right")) {
                cue = action.equals("wing") ? "side_flip_start" : "side_flip_right_start";
            } else if ((action.equals("back_fire") || action.equals("spin"))
                    && m_20270_(m_5448_()) < 8) {
                cue = "air_peck";
            } else if (action.startsWith("hollow_") && comboCount == 0 && enraged()) {
                cue = action.equals("hollow_left") ? "hollow_right" : "hollow_left";
            } else if (action.endsWith("charge_end") || action.equals("umbrella_end")
                    || action.equals("scissors_end")) {
                cue = m_20270_(m_5448_()) >= 7 ? chooseRanged() : null;
            } else if (action.equals("geta_land") && m_20270_(m_5448_()) > 7) {
                cue = "charge_start"; derivedCharge = true;
            }
            // A follow-up charge is marked so that its own end cannot chain into a wing attack.
            if ("charge_start".equals(cue)) derivedCharge = true;
            if (cue != null && followCombo(cue)) { comboCount++; return; }
        }
        if (action.equals("ride_launch")) {
            if (!RideTransfer.afterContacts(this)) finishRide(true);
            return;
        }
        if (attacking()) {
            face(terminalHeading());
            // Recovery is the tuned ticks or 10 enraged / 16 calm, whichever is larger, plus 16
            // when fatigued; a tuning of 12, calm and fatigued gives 32.
            recovery = Math.max((int) AknosomAssets.tuning("decision_recovery_ticks"),
                    enraged() ? 10 : 16) + (fatigued() ? 16 : 0);
        }
        startAction(rideState() == 2 ? "ride_idle"
                : fatigued() ? "tired_idle" : "idle");
        cooldown = 0;
    }

    /**
     * A non-player target with at least twice this creature's attack attribute (16 against the
     * base 8) counts as a counter threat.
     */
    private boolean counterThreat() {
        var target = m_5448_();
        var attack = target == null ? null : target.m_21051_(Attributes.f_22281_);
        return validAttackTarget(target) && !(target instanceof Player) && attack != null
                && attack.m_22135_() >= m_21133_(Attributes.f_22281_) * 2;
    }

    /**
     * Turns toward the move's facing by at most maxTurn degrees.
     */
    private void aimCombo(String action, float maxTurn) {
        var target = m_5448_(); if (!validAttackTarget(target)) return;
        float targetYaw = AknosomCombatPlan.facing(this, target, action);
        if (Float.isFinite(targetYaw)) face(Mth.m_14148_(f_20883_, targetYaw, maxTurn));
    }

    /**
     * Refuses slow moves (impact after 24 ticks) within 5 blocks of a counter threat, and any move
     * whose facing is more than 32 degrees from the terminal heading.
     */
    private boolean followCombo(String action) {
        var target = m_5448_();
        if (!validAttackTarget(target)) return false;
        if (counterThreat() && m_20270_(target) < 5
                && AknosomCombatPlan.impactTicks(action) > 24) return false;
        if (!naturalMoveEligible(action, target)) return false;
        if (!AknosomCombatPlan.reaches(this, target, action)) return false;
        float terminal = terminalHeading(), targetYaw = AknosomCombatPlan.facing(this, target, action);
        if (!Float.isFinite(targetYaw)
                || Math.abs(Mth.m_14177_(targetYaw - terminal)) > 32) return false;
        face(targetYaw); pendingNaturalMove = action; return startAction(action);
    }

    // Heading the body will have once the current clip's root rotation has played out.
    private float terminalHeading() {
        // The root rotation is read at the current age, clamped just inside the clip; its yaw is
        // subtracted from the body heading.
        var q = AknosomAssets.get(action()).clip().rotation("Root",
                Math.min(actionAge(0), AknosomAssets.get(action()).ticks() - .001f));
        var forward = q.transform(new Vector3f(0, 0, 1));
        return f_20883_ - (float) Math.toDegrees(Math.atan2(forward.x, forward.z));
    }

    /**
     * During an attack the target angle is measured from the terminal heading. Fire moves also
     * need the ranged cooldown elapsed, or an enraged alternating hollow pair; back_fire_start
     * also needs two melee openings and a clear lane.
     */
    boolean naturalMoveEligible(String action, LivingEntity target) {
        if (!validAttackTarget(target) || !m_21574_().m_148306_(target)) return false;
        float heading = attacking() ? terminalHeading() : f_20883_;
        if (!AknosomTactics.direction(action, Mth.m_14177_(yawTo(target) - heading)))
            return false;
        if (AknosomTactics.fire(action)) {
            boolean hollowPair = enraged() && !fatigued() && comboCount == 0
                    && action().startsWith("hollow_") && action.startsWith("hollow_")
                    && !action.equals(action());
            return (rangedCooldown <= 0 || hollowPair) && (!action.equals("back_fire_start")
                    || meleeOpenings >= 2) && AknosomTactics.firingLane(this, target, action, false);
        }
        return true;
    }

    /**
     * After cooldowns, each step may end the tick: hunt or ailment, ride evade, flash loop,
     * program host, knockdown, ride ready or jump, calm interrupt, walk_start, turning,
     * locomotion, and finally attack motion and clip completion.
     */
    @Override public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_()) return;
        if (previewPaused()) { f_21344_.m_26573_(); m_20256_(Vec3.f_82478_); return; }
        if (cooldown > 0) cooldown--;
        if (staggerGrace > 0) staggerGrace--;
        if (backstepCooldown > 0) backstepCooldown--;
        if (rangedCooldown > 0) rangedCooldown--;
        if (hunt.tick() || ailmentOwned) return;
        if (rideState() == 2 && ride.evading()) return;
        if (HunterToolEffects.suppressed(this) && HunterToolEffects.activeKind(this)
                == HunterTools.Kind.FLASH) {
            // The flash clip restarts whenever it ends, for as long as the flash effect suppresses
            // the creature.
            if (!flashOwned) { cancelMovement(); flashOwned = true; startAction("flash"); }
            if (actionAge(0) >= ticks("flash")) startAction("flash");
            return;
        }
        if (flashOwned) { flashOwned = false; startAction("idle"); }
        if (rebuiltBinding() && programHost.tick()) return;
        float age = actionAge(0);
        // Comparing with previousAge makes the roar effect fire once, when age 34 is crossed; it
        // reaches visible targets within 8 blocks.
        if (action().equals("roar") && age >= 34 && previousAge < 34) {
            for (var t : m_9236_().m_6443_(LivingEntity.class,
                    m_20191_().m_82400_(8), this::validAttackTarget)) {
                if (m_21574_().m_148306_(t))
                    ArmorSkills.roar(this, t, 15, ArmorSkills.Roar.WEAK);
            }
        }
        // For attacks and backstep, previousAge is updated after the motion step below, since
        // rootDelta needs the old value.
        if (!attacking() && !action().equals("backstep")) previousAge = age;
        if (nativeKnockdownPose()) {
            f_21344_.m_26573_();
            m_7910_(0);
            m_21564_(0);
            m_21570_(0);
            // A fall loops until grounded; a down loop lasts downTimer ticks, 200 from a
            // knockdown, before the matching end clip.
            if (action().equals("fall_loop")) { if (m_20096_()) startAction("fall_land"); }
            else if (action().equals("down") || action().equals("down_left")) {
                if (downTimer > 0) downTimer--;
                if (downTimer <= 0) startAction(action().equals("down_left") ? "down_left_end" : "down_end");
            } else if (age >= ticks(action())) finishPhase();
            return;
        }
        // The ride ready state and terrain jumps are driven by the ride controller and navigation.
        if (rideState() == 1 || terrainJumpPose()) return;
        if (calmAction() && validAttackTarget(m_5448_())) {
            f_21344_.m_26573_();
            startAction("idle");
            return;
        }
        if (action().equals("walk_start")) {
            if (age >= ticks(action())) finishPhase();
            return;
        }
        // Heading is interpolated over the clip. At the end a queued attack resumes first, then
        // the chase of the saved target, and only with no target is the saved path resumed.
        if (turning()) {
            f_21344_.m_26573_(); m_7910_(0); m_21564_(0);
            float fraction = Mth.m_14036_(age / ticks(action()), 0, 1);
            face(Mth.m_14179_(fraction, turnFrom, turnTo));
            if (age >= ticks(action())) {
                face(turnTo);
                var path = resumeTurnPath; var target = resumeTurnTarget;
                double speed = resumeTurnSpeed;
                resumeTurnPath = null; resumeTurnTarget = null; startAction("idle");
                if (queuedAttack != null) {
                    String queued = queuedAttack; queuedAttack = null;
                    resumeNaturalAttack(queued);
                } else if (target != null && validAttackTarget(m_5448_())
                        && target.equals(m_5448_().m_20148_()))
                    f_21344_.m_5624_(m_5448_(), speed);
                else if (target == null && path != null && !path.m_77392_()
                        && !validAttackTarget(m_5448_()))
                    f_21344_.m_26536_(path, speed);
            }
            return;
        }
        if (locomotion()) {
            if (rideState() == 2) return;
            if (terrain.escapeWater()) return;
            if (recovery > 0) {
                recovery--; f_21344_.m_26573_(); m_7910_(0); m_21564_(0); return;
            }
            if (!validAttackTarget(m_5448_())) return;
            // Run is chosen while horizontal motion is above .001, otherwise the idle that fits
            // fatigue.
            String desired = m_20184_().m_165925_() > .001
                    ? "run" : fatigued() ? "tired_idle" : "idle";
            if (!desired.equals(action())) startAction(desired);
            return;
        }
        // Non-locomotion actions hold position under navigation; face(f_20883_) keeps yaw equal to
        // the body heading.
        f_21344_.m_26573_(); m_7910_(0); m_21564_(0); m_21570_(0);
        face(f_20883_);
        if (attacking() || action().equals("backstep")) {
            var model = AknosomAssets.get(action());
            for (var event : events.advance(generation(), age))
                if (event.id().equals("fireball")) launchFireball();
            // Windup tracking runs during the first 65% of the clip, at 4 degrees per tick within
            // ±24 of attackHeading: with heading 0 and target at 40 it stops at 24 after 6 ticks.
            if (AknosomAssets.windup(action())) {
                var target = m_5448_();
                if (validAttackTarget(target) && age < model.ticks() * .65) {
                    float targetYaw = AknosomCombatPlan.facing(this, target, action());
                    if (Float.isFinite(targetYaw)) {
                        float maximum = attackHeading + Mth.m_14036_(
                                Mth.m_14177_(targetYaw - attackHeading), -24, 24);
                        face(Mth.m_14148_(f_20883_, maximum, 4));
                    }
                }
            }
            var from = lastAttackOrigin == null ? m_20182_() : lastAttackOrigin;
            float fromAge = previousAge, fromYaw = lastAttackYaw;
            // Root motion since the last processed age is turned into world space; the vertical
            // part is kept only for the listed aerial families.
            var delta0 = model.clip().rootDelta(previousAge, age);
            modelToEntity(0).transformDirection(delta0);
            var travel = new Vec3(delta0.x,
                    action().startsWith("back_fire") || action().startsWith("geta_")
                            || action().startsWith("side_flip") ? delta0.y : 0, delta0.z);
            if (rideState() == 2 && ride.finishing()) travel = ride.finisherTravel(travel);
            if (action().equals("backstep")) {
                if (queuedAttack != null && validAttackTarget(m_5448_())
                        && age >= model.ticks() - 8) {
                    float desired = AknosomCombatPlan.facing(this, m_5448_(), queuedAttack);
                    if (Float.isFinite(desired))
                        face(Mth.m_14148_(f_20883_, desired, 12));
                }
                // A planned retreat aims at an absolute point from its origin each tick, so
                // collisions do not make the error grow.
                if (retreatOrigin != null) {
                    var root = model.clip().rootDelta(0, Math.min(age, model.ticks()));
                    var desired = retreatOrigin.m_82549_(new Vec3(-root.x * .08667541f,
                            0, -root.z * .08667541f).m_82524_((float) Math.toRadians(
                                    -retreatFacing - retreatOffset)).m_82490_(retreatScale));
                    travel = desired.m_82546_(m_20182_()).m_82542_(1, 0, 1);
                } else travel = travel.m_82524_((float) Math.toRadians(-retreatOffset)).m_82490_(retreatScale);
            }
            var spacingTarget = m_5448_();
            // Windup spacing adds at most .1 per tick and .6 per action.
            if (rideState() == 0 && !m_21525_() && AknosomAssets.windup(action())
                    && validAttackTarget(spacingTarget) && age < model.ticks() * .65f
                    && windupAdjustment < .6) {
                var correction = AknosomCombatPlan.spacing(this, spacingTarget, action());
                double limit = Math.min(.1, .6 - windupAdjustment);
                if (correction.m_82553_() > limit) correction = correction.m_82541_().m_82490_(limit);
                windupAdjustment += correction.m_82553_();
                travel = travel.m_82549_(correction);
            }
            // Travel is capped at 1.3 blocks per tick.
            if (travel.m_82553_() > 1.3) travel = travel.m_82541_().m_82490_(1.3);
            travel = RideEnvironment.movement(this, travel);
            boolean charging = action().contains("charge") || action().equals("ride_launch")
                    || action().equals("backstep");
            if (rideState() == 2 && action().equals("ride_launch")
                    && RideCollision.headBlocked(this, travel)) {
                ride.wallImpact();
                return;
            }
            // A charging body whose head would hit terrain tries a motion jump (or a ride terrain
            // jump); failing that it flinches with 16 recovery ticks, or hits the wall in a ride
            // launch.
            if (charging && travel.m_82556_() > .001
                    && headBlockedAt(m_20182_().m_82549_(travel), age)) {
                if (rideState() == 2 && action().equals("ride_launch")
                        || (rideState() == 2 ? !ride.terrainAttackJump(travel)
                        : !MonsterTerrainNavigation.tryMotionJump(this, travel))) {
                    if (rideState() == 2 && action().equals("ride_launch"))
                        ride.wallImpact();
                    else {
                        cancelMovement();
                        if (rideState() == 2) startAction("ride_idle");
                        else { startAction("flinch"); recovery = 16; }
                    }
                }
                return;
            }
            m_6478_(MoverType.SELF, travel);
            var to = m_20182_();
            // A move of more than 16 blocks (256 is 16 squared) stops the windows so the sweep
            // does not span the jump.
            if (from.m_82557_(to) > 256) attackWindows.stop();
            // Hit volumes are swept between the previous and current tick's position and heading.
            attackWindows.advance(this, combatRig(), generation(), action(), age,
                    (window, time) -> {
                        // Window time is mapped onto the tick's motion: with fromAge 10, age 12
                        // and time 11, alpha is .5, giving the midpoint position and yaw.
                        float alpha = age > fromAge ? Mth.m_14036_(
                                (time - fromAge) / (age - fromAge), 0, 1) : 1;
                        var m = new Matrix4f().rotationY((float) Math.toRadians(
                                180 - Mth.m_14189_(alpha, fromYaw, f_20883_))).scale(.08667541f);
                        return new CombatRigPose(from.m_165921_(to, alpha), m, worldAt(time))
                                .selected(combatRig(), window.shapes(), this::combatPartEnabled)
                                .stream().map(v -> v.expanded(.15)).toList();
                    }, this::validAttackTarget, (window, target, binding) -> {
                        // Window damage is multiplied by 1.1 while enraged; each hit during a ride
                        // adds 20 to the gauge.
                        boolean hit = binding.hurt(target, m_269291_().m_269333_(this),
                                window.damage() * (enraged() ? 1.1f : 1));
                        if (hit) {
                            applyAttackImpact(target, action(), window.knockback());
                            if (rideState() == 2) f_19804_.m_135381_(RIDE_GAUGE, Math.min(100,
                                    rideGauge() + 20));
                        }
                        return hit;
                    });
            previousAge = age;
            lastAttackOrigin = m_20182_();
            lastAttackYaw = f_20883_;
        }
        // The crest dive ends on landing once past its landing age; natural charge, umbrella and
        // scissors endings end at 60 ticks; looping clips never end here.
        if (crestDiving() && age >= crestLandingAge() && m_20096_())
            finishPhase();
        else if (age >= switch (action()) { case "charge_end", "umbrella_end", "scissors_end" ->
                naturalAttack ? 60 : AknosomAssets.get(action()).ticks();
                default -> AknosomAssets.get(action()).ticks(); } && !AknosomAssets.get(action()).loop())
            finishPhase();
    }

    /**
     * Launch attacks go through the impact response; only a confirmed launch marks the target for
     * a follow-up window of 120 ticks.
     */
    public void applyAttackImpact(LivingEntity target, String action, float ordinaryKnockback) {
        if (!AknosomAssets.launch(action)) {
            target.m_147240_(ordinaryKnockback, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_()); return;
        }
        boolean launched = ImpactResponse.apply(HitReaction.LAUNCH, target,
                target.m_20182_().m_82546_(m_20182_()), this);
        if (launched && target.m_21023_(Mhr.LAUNCHED.get())) {
            target.m_6853_(false);
            target.f_19864_ = true;
            followUpPosition = target.m_20182_();
            followUpUntil = f_19797_ + 120;
        }
    }

    /**
     * Scores configured openers in range: back_kick ×5 beyond 110 degrees else ×.35, fire ×.4–.7,
     * kick and peck ×4 under 4 blocks, charges ×2 beyond 9 blocks else ×.6. Moves that cannot
     * reach are dropped.
     */
    public boolean chooseAttack() {
        if (rebuiltBinding()) return programHost.start();
        var target = m_5448_();
        if (!decisionReady() || !validAttackTarget(target)
                || rideState() != 0 || hunt.trapped() || ailmentOwned
                || HunterToolEffects.suppressed(this) || deepWater()) return false;
        if (!m_21574_().m_148306_(target)) return false;
        double distance = m_20182_().m_82546_(target.m_20182_()).m_165924_();
        float angle = Mth.m_14177_(yawTo(target) - f_20883_);
        var moves = new ArrayList<CombatMoveSelector.Move>();
        for (var raw : AknosomAssets.CONFIG.getAsJsonArray("starts")) {
            var object = raw.getAsJsonObject();
            if (distance < object.get("min_range").getAsDouble()
                    || distance > object.get("max_range").getAsDouble()) continue;
            String action = object.get("key").getAsString();
            double weight = object.get("weight").getAsDouble();
            if (!naturalMoveEligible(action, target)
                    || (counterThreat() && (action.equals("geta_start")
                    || action.startsWith("hollow_")))) continue;
            if (action.equals("back_kick")) weight *= Math.abs(angle) > 110 ? 5 : .35;
            if (AknosomTactics.fire(action)) weight *= action.equals("breath_prepare") ? .7
                    : action.equals("back_fire_start") ? .5 : .4;
            if (action.equals("kick") || action.equals("peck")) weight *= distance < 4 ? 4 : 1;
            if (action.equals("spin_prepare")) weight *= Math.abs(angle) > 60 ? 2 : 1;
            if (action.contains("charge") || action.equals("umbrella_start")
                    || action.equals("scissors_start")) weight *= distance > 9 ? 2 : .6;
            moves.add(new CombatMoveSelector.Move(action, AknosomAssets.family(action), weight));
        }
        var eligible = moves.stream().filter(move -> AknosomAssets.ACTIONS.containsKey(move.id())
                && AknosomCombatPlan.reaches(this, target, move.id())).toList();
        // Within 6 blocks with any melee option, fire is excluded; against a close counter threat
        // only moves that hit within 18 ticks remain.
        boolean closeMelee = distance <= 6 && eligible.stream()
                .anyMatch(move -> !AknosomTactics.fire(move.id()));
        boolean fastCounter = counterThreat() && distance < 4
                && eligible.stream().anyMatch(move ->
                AknosomCombatPlan.impactTicks(move.id()) <= 18);
        String action = (counterThreat() ? counterSelector : moveSelector).choose(eligible,
                id -> (!closeMelee || !AknosomTactics.fire(id))
                        && (!fastCounter || AknosomCombatPlan.impactTicks(id) <= 18),
                id -> {
                    float targetYaw = AknosomCombatPlan.facing(this, target, id);
                    // Close urgency rises for fast moves and is divided by the turn needed: impact
                    // 20, distance 3 and a 30 degree turn give 2.5 / 1.5 ≈ 1.67.
                    double urgency = distance < 4 ? .5 + Math.min(4,
                            40 / AknosomCombatPlan.impactTicks(id)) : 1;
                    return urgency / (1
                            + Math.abs(Mth.m_14177_(targetYaw - f_20883_)) / 60);
                }, f_19796_::m_188500_);
        // With nothing chosen, a grounded creature with its cooldowns clear and two melee openings
        // may back off and breathe fire.
        if (action == null && m_20096_() && rangedCooldown <= 0
                && backstepCooldown <= 0 && meleeOpenings >= 2 && distance < 6
                && Math.abs(angle) <= 65 && retreatThenAttack("breath_prepare", target))
            return true;
        if (action == null) return false;
        pendingNaturalMove = action;
        queuedAttackTarget = target.m_20148_();
        float facing = AknosomCombatPlan.facing(this, target, action);
        // A move more than 30 degrees off starts a turn and stays queued; if the turn is refused
        // the pending move is dropped.
        if (Math.abs(Mth.m_14177_(facing - f_20883_)) > 30) {
            boolean turning = beginTurn(facing);
            if (turning) { queuedAttack = action; pendingNaturalMove = action; queuedAttackTarget = target.m_20148_(); }
            else pendingNaturalMove = null;
            return turning;
        }
        face(facing); queuedAttackTarget = null;
        return startAction(action);
    }

    /**
     * Ranged follow-up after charge-like endings; breath weighs 2 and the other three 1.
     */
    private String chooseRanged() {
        var moves = new ArrayList<CombatMoveSelector.Move>();
        for (var action : new String[]{"breath_prepare", "triple_prepare", "hollow_left", "hollow_right"})
            moves.add(new CombatMoveSelector.Move(action, AknosomAssets.family(action),
                    action.equals("breath_prepare") ? 2 : 1));
        return moveSelector.choose(moves, action -> naturalMoveEligible(action, m_5448_()),
                action -> 1.0, f_19796_::m_188500_);
    }

    /**
     * The retreat side is a random ±45 degrees. A successful retreat queues the attack behind the
     * backstep and blocks another backstep for 110 ticks.
     */
    boolean retreatThenAttack(String action, LivingEntity target) {
        if (!decisionReady() || !validAttackTarget(target) || rideState() != 0
                || ailmentOwned || hunt.trapped() || !m_20096_() || backstepCooldown > 0
                || AknosomTactics.fire(action) && rangedCooldown > 0) return false;
        var retreat = AknosomSpacingPlan.retreat(this, target, action,
                f_19796_.m_188499_() ? 45 : -45);
        if (retreat == null) return false;
        face(retreat.facing());
        retreatFacing = retreat.facing();
        retreatOrigin = m_20182_();
        retreatOffset = retreat.offset();
        retreatScale = retreat.scale();
        m_6710_(target);
        queuedAttack = action; pendingNaturalMove = action; queuedAttackTarget = target.m_20148_();
        backstepCooldown = 110;
        decisions.merge("backstep", 1, Integer::sum);
        return startAction("backstep");
    }

    /**
     * Enters ride state 1 for the tuned number of ticks; the ride cooldown and ailments block it.
     */
    public boolean readyRide() {
        if (m_9236_().f_46443_ || !m_6084_() || hudCaptured()) return false;
        if (rideState() != 0 || rideCooldown > 0 || ailmentOwned || hunt.trapped()) return false;
        cancelMovement(); rideState(1, (int) AknosomAssets.tuning("ride_ready_ticks"));
        startAction("ride_ready_start");
        return true;
    }

    public int rideState() { return f_19804_.m_135370_(RIDE); }
    public int rideTime() { return f_19804_.m_135370_(RIDE_TIME); }
    public int rideGauge() { return f_19804_.m_135370_(RIDE_GAUGE); }
    public int rideEvades() { return f_19804_.m_135370_(EVADES); }
    public int rideRecovery() { return f_19804_.m_135370_(RIDE_RECOVERY); }

    void rideRecovery(int ticks) {
        f_19804_.m_135381_(RIDE_RECOVERY, Math.max(0, ticks));
    }

    /**
     * Entering state 1 or 2 from another state empties the gauge; state 2 also publishes the
     * current yaw as ride heading.
     */
    void rideState(int state, int time) {
        if (state != rideState() && (state == 1 || state == 2)) consumeFinisher();
        f_19804_.m_135381_(RIDE, state); f_19804_.m_135381_(RIDE_TIME, time);
        if (state == 2) f_19804_.m_135381_(RIDE_HEADING, m_146908_());
    }
    void rideTime(int time) { f_19804_.m_135381_(RIDE_TIME, time); }
    void rideEvades(int evades) { f_19804_.m_135381_(EVADES, evades); }
    void consumeFinisher() { f_19804_.m_135381_(RIDE_GAUGE, 0); }
    /**
     * Evades are allowed in locomotion or during the last 30% of an attack.
     */
    public boolean rideCanEvade() {
        return locomotion() || attacking() && actionAge(0) > ticks(action()) * .7;
    }

    /**
     * Clears ride state and gauge and starts the cooldown; a living, uncaptured creature then gets
     * a knockdown or the failure clip.
     */
    public void finishRide(boolean knockdown) {
        ride.reset(); RideAttachments.dismount(this); rideState(0, 0);
        f_19804_.m_135381_(RIDE_GAUGE, 0);
        rideCooldown = (int) AknosomAssets.tuning("ride_cooldown_ticks");
        cancelMovement();
        if (!m_6084_() || hudCaptured()) return;
        if (knockdown) beginMonsterKnockdown(); else startAction("ride_failure");
    }

    @Override public RideController rideController() { return ride; }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer rider && ride.interact(rider)) return InteractionResult.CONSUME;
        return super.m_6071_(player, hand);
    }

    /**
     * The rider is placed at the ride controller's seat position.
     */
    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        var position = ride.riderPosition(1);
        move.m_20372_(passenger, position.f_82479_, position.f_82480_, position.f_82481_);
    }

    @Override public LivingEntity m_6688_() { return null; }

    @Override public boolean trap(ServerPlayer owner) { return trap(owner, false); }

    @Override public boolean trap(ServerPlayer owner, boolean largePit) {
        return !m_9236_().f_46443_ && hunt.trap(owner, largePit);
    }

    @Override public void tranq(ServerPlayer owner) {
        if (!m_9236_().f_46443_) hunt.tranq(owner);
    }

    /**
     * Capture counts only when grounded, out of deep water and touching the swept sphere.
     */
    @Override public boolean captureContact(Vec3 center, double radius) {
        return m_20096_() && !deepWater()
                && CombatQueries.sweep(this, center, center, radius).isPresent();
    }

    /**
     * Status damage skips part routing, hitzones and staggers.
     */
    @Override public boolean receiveStatusDamage(DamageSource source, float amount) {
        return !hudCaptured() && m_6084_() && super.m_6469_(source, amount);
    }

    @Override public boolean canStartAilment() { return m_6084_() && !hudCaptured() && rideState() == 0 && !previewPaused(); }

    /**
     * Sleep returns its start clip length; paralysis and others return 0.
     */
    @Override public int beginAilment(StatusType type) {
        ailmentOwned = true; cancelMovement();
        startAction(type == StatusType.SLEEP ? "sleep_start"
                : type == StatusType.PARALYSIS ? "paralyze_start" : "down_start");
        return type == StatusType.SLEEP ? ticks(action()) : 0;
    }

    /**
     * Ailment clips advance through their configured next actions as each ends.
     */
    @Override public void tickAilment(StatusType type, int age) {
        f_21344_.m_26573_();
        if (actionAge(0) >= ticks(action()) && !AknosomAssets.next(action()).isEmpty())
            startAction(AknosomAssets.next(action()));
    }

    @Override public int endAilment(StatusType type) {
        startAction(type == StatusType.SLEEP ? "wake" : "down_end");
        return ticks(action());
    }

    @Override public void finishAilment() {
        ailmentOwned = false;
        if (m_6084_() && !hudCaptured()) {
            if (hunt.trapped()) hunt.resumeAfterAilment(); else startAction("idle");
        }
    }

    /**
     * With time remaining, the end clip is rebuilt with START backdated: total 40 and remaining 15
     * put it 25 ticks in.
     */
    @Override public void restoreAilment(StatusType type, int age, int remaining) {
        beginAilment(type);
        if (remaining > 0) {
            int total = endAilment(type);
            f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, total - remaining));
        } else {
            f_19804_.m_135381_(START, m_9236_().m_46467_() - age);
            tickAilment(type, age);
        }
    }

    boolean ailmentOwned() { return ailmentOwned; }

    @Override public void beginMonsterKnockdown() {
        beginPartKnockdown(6, false);
    }

    /**
     * Resets sequences and sets the down timer to 200; airborne hits fall, part 5 uses the left
     * down clip.
     */
    private void beginPartKnockdown(int part, boolean airborne) {
        if (!m_6084_() || hudCaptured() || hunt.trapped()) return;
        cancelMovement(); legStaggers = 0; chargeRepeats = 0; comboCount = 0;
        derivedCharge = false; followUpUntil = 0; followUpPosition = null; downTimer = 200;
        startAction(airborne ? "fall_start" : part == 5 ? "down_left_start" : "down_start");
    }
    @Override public boolean nativeKnockdownPose() {
        return action().startsWith("down") || action().startsWith("fall_");
    }
    @Override public boolean tickMonsterKnockdown() { return nativeKnockdownPose(); }

    /**
     * Leaves preview, ends any ride without knockdown and starts the death clip before the super
     * call.
     */
    @Override public void m_6667_(DamageSource cause) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(PREVIEW, false);
            if (rideState() != 0) finishRide(false);
            cancelMovement(); m_6710_(null); startAction("death"); hunt.death();
            m_21557_(true);
        }
        super.m_6667_(cause);
    }

    /**
     * The body is removed after the death clip plays, once drops are made.
     */
    protected void m_6153_() {
        f_20919_++;
        if (!m_9236_().f_46443_ && actionAge(0) >= ticks("death")) {
            hunt.dropAfterDeath();
            m_146870_();
        }
    }

    // Experience is held back here and released by dropTerminalExperience.
    @Override protected void m_21226_() {
        // The amount computed here is kept until dropTerminalExperience spawns it.
        if (m_9236_() instanceof ServerLevel && !m_217046_() && (m_6124_()
                || f_20889_ > 0 && m_6149_()))
            pendingExperience = ForgeEventFactory.getExperienceDrop(
                    this, f_20888_, m_213860_());
    }
    /**
     * Orbs spawn only when the f_46135_ game rule is on; the pending amount is cleared either way.
     */
    void dropTerminalExperience() {
        if (m_9236_() instanceof ServerLevel server && m_9236_().m_46469_()
                .m_46207_(GameRules.f_46135_))
            ExperienceOrb.m_147082_(server, m_20182_(), pendingExperience);
        pendingExperience = 0;
    }

    /**
     * Collision parts are removed with the same reason.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) {
        programHost.stop(); events.stop(); attackWindows.stop(); super.m_142687_(reason);
        if (collisionParts != null) for (var part : collisionParts) part.m_142687_(reason);
    }

    /**
     * Schema 1 marks the pooled part layout for loading.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128359_("AknosomAction", action());
        tag.m_128350_("AknosomAge", actionAge(0)); tag.m_128405_("AknosomCooldown", cooldown);
        tag.m_128405_("AknosomBroken", brokenMask());
        tag.m_128405_("AknosomRideCooldown", rideCooldown);
        tag.m_128405_("AknosomDown", downTimer);
        tag.m_128405_("AknosomLegStaggers", legStaggers);
        tag.m_128405_("AknosomPartSchema", 1);
        tag.m_128405_("AknosomHeadLevel", headBreakLevel);
        for (int i = 0; i < 10; i++) {
            tag.m_128405_("AknosomHigh" + i, partHighCounts[i]);
        }
        tag.m_128405_("AknosomXP", pendingExperience);
        for (int i = 0; i < 10; i++) {
            tag.m_128350_("AknosomPart" + i, partDamage[i]);
            tag.m_128350_("AknosomStagger" + i, staggerDamage[i]);
        }
        if (previewPaused()) tag.m_128379_("NoAI", previewNoAI);
        saveTactics(tag);
        programHost.save(tag);
        hunt.save(tag); MonsterTerrainNavigation.save(this, tag);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only the low 10 bits are kept, one per part.
        f_19804_.m_135381_(BROKEN, tag.m_128451_("AknosomBroken") & 0x3ff);
        rideCooldown = Math.max(0, tag.m_128451_("AknosomRideCooldown"));
        downTimer = Math.max(0, tag.m_128451_("AknosomDown"));
        legStaggers = Math.max(0, Math.min(1, tag.m_128451_("AknosomLegStaggers")));
        pendingExperience = Math.max(0, tag.m_128451_("AknosomXP"));
        for (int i = 0; i < 10; i++) {
            partDamage[i] = Math.max(0, tag.m_128457_("AknosomPart" + i));
            staggerDamage[i] = Math.max(0, tag.m_128457_("AknosomStagger" + i));
        }
        // Without a saved level, the head level is inferred from the head bits.
        headBreakLevel = Math.max(0, Math.min(2, tag.m_128441_("AknosomHeadLevel")
                ? tag.m_128451_("AknosomHeadLevel") : broken(0) || broken(8) ? 2 : 0));
        for (int i = 0; i < 10; i++)
            partHighCounts[i] = Math.max(0, Math.min(1, tag.m_128451_("AknosomHigh" + i)));
        // Saves without a part schema keep damage on the parts that are now pooled.
        if (!tag.m_128441_("AknosomPartSchema")) {
            partDamage[0] += partDamage[8]; staggerDamage[0] += staggerDamage[8];
            partDamage[7] += partDamage[9]; staggerDamage[7] += staggerDamage[9];
            staggerDamage[5] += staggerDamage[6]; partHighCounts[5] = legStaggers;
        }
        // Pooled indices must stay zero, so whatever was loaded there is dropped.
        for (int part : new int[]{6, 8, 9}) {
            partDamage[part] = staggerDamage[part] = 0; partHighCounts[part] = 0;
        }
        String action = tag.m_128461_("AknosomAction");
        // Ride, turn and jump clips need context that is not saved, so they resume as idle or
        // death.
        if (!AknosomAssets.ACTIONS.containsKey(action)
                || action.startsWith("ride_") || action.startsWith("turn_")
                || action.startsWith("quick_") || action.startsWith("jump_"))
            action = m_6084_() ? "idle" : "death";
        startAction(action); float age = Math.max(0, tag.m_128457_("AknosomAge"));
        // START is backdated by the saved age so the clip continues where it stopped.
        f_19804_.m_135381_(START, m_9236_().m_46467_() - (long) age);
        previousAge = age; soundAge = age;
        events.begin(AknosomAssets.get(action).clip(), generation(), age, false);
        attackWindows.begin(combatRig(), generation(), action, age, true);
        cooldown = Math.max(0, tag.m_128451_("AknosomCooldown")); lastAttackOrigin = m_20182_();
        lastAttackYaw = f_20883_; hunt.load(tag); MonsterTerrainNavigation.load(this, tag);
        programHost.restore(tag);
        loadTactics(tag);
    }

    private void saveTactics(CompoundTag tag) {
        tag.m_128405_("AknosomAiSchema", 1); tag.m_128405_("AknosomRangedCooldown", rangedCooldown);
        tag.m_128405_("AknosomBackstepCooldown", backstepCooldown); tag.m_128405_("AknosomRecovery", recovery);
        tag.m_128405_("AknosomComboCount", comboCount); tag.m_128405_("AknosomMeleeOpenings", meleeOpenings);
        tag.m_128379_("AknosomNaturalAttack", naturalAttack); tag.m_128350_("AknosomAttackHeading", attackHeading);
        if (naturalAttackTarget != null) tag.m_128362_("AknosomNaturalTarget", naturalAttackTarget);
    }

    /**
     * Loaded tactics are clamped into the ranges the AI produces; older saves infer naturalAttack
     * from the AI flag.
     */
    private void loadTactics(CompoundTag tag) {
        rangedCooldown = Mth.m_14045_(tag.m_128451_("AknosomRangedCooldown"), 0, 1600);
        backstepCooldown = Mth.m_14045_(tag.m_128451_("AknosomBackstepCooldown"), 0, 110);
        recovery = Mth.m_14045_(tag.m_128451_("AknosomRecovery"), 0, 60);
        comboCount = Mth.m_14045_(tag.m_128451_("AknosomComboCount"), 0, 2);
        meleeOpenings = Mth.m_14045_(tag.m_128451_("AknosomMeleeOpenings"), 0, 100);
        naturalAttack = attacking() && (tag.m_128441_("AknosomAiSchema")
                ? tag.m_128471_("AknosomNaturalAttack") : !m_21525_());
        naturalAttackTarget = naturalAttack && tag.m_128403_("AknosomNaturalTarget")
                ? tag.m_128342_("AknosomNaturalTarget") : null;
        float heading = tag.m_128457_("AknosomAttackHeading");
        if (tag.m_128441_("AknosomAttackHeading") && Float.isFinite(heading)) attackHeading = heading;
    }

    @Override public Set<String> previewActions() { return AknosomAssets.ACTIONS.keySet(); }
    @Override public boolean previewPaused() { return f_19804_.m_135370_(PREVIEW); }

    /**
     * Throws for invalid input. startAction runs with PREVIEW cleared so it reads the live age,
     * then the age is frozen. The pre-preview no-AI flag is saved only on first entry.
     */
    @Override public void previewAt(String action, float age) {
        if (m_9236_().f_46443_ || !m_6084_() || !previewActions().contains(action)
                || !Float.isFinite(age) || age < 0 || age > AknosomAssets.get(action).ticks())
            throw new IllegalArgumentException("Invalid collision preview action/tick");
        CreatureSoundNetwork.reset(this, true); if (!previewPaused()) previewNoAI = m_21525_();
        f_19804_.m_135381_(PREVIEW, false); startAction(action); m_21557_(true);
        f_21344_.m_26573_(); m_20256_(Vec3.f_82478_); f_19804_.m_135381_(PREVIEW_AGE, age);
        f_19804_.m_135381_(PREVIEW, true); previousAge = age; events.stop(); attackWindows.stop();
    }

    /**
     * Backdates START to the frozen age and restarts events and windows there.
     */
    @Override public void resumePreview() {
        if (m_9236_().f_46443_ || !previewPaused()) return;
        float age = actionAge(0); f_19804_.m_135381_(PREVIEW, false);
        f_19804_.m_135381_(START, m_9236_().m_46467_() - (long) age); m_21557_(previewNoAI);
        events.begin(AknosomAssets.get(action()).clip(), generation(), age, false);
        attackWindows.begin(combatRig(), generation(), action(), age, true); previousAge = age;
        lastAttackOrigin = m_20182_(); lastAttackYaw = f_20883_;
    }

    /**
     * A new target is faced and roared at, unless it is a counter threat within 12 blocks.
     * Decisions are tried every 6 ticks when the cooldown is 0, and the path is renewed every 10
     * ticks at ×.7 fatigued or ×1.1 enraged.
     */
    private void naturalCombatTick() {
        var target = m_5448_();
        if (!validAttackTarget(target)) return;
        if (rebuiltBinding()) {
            if (!programHost.start()) f_21344_.m_26573_();
            return;
        }
        if (!decisionReady() || deepWater()) return;
        if (!target.m_20148_().equals(aggro)) {
            aggro = target.m_20148_(); face(yawTo(target));
            if (!counterThreat() || m_20280_(target) > 144) {
                startAction("roar"); return;
            }
            cooldown = 0;
        }
        if (cooldown <= 0 && f_19797_ >= naturalDecisionTick) {
            naturalDecisionTick = f_19797_ + 6;
            if (chooseAttack()) return;
        }
        if (!terrain.detouring() && f_19797_ >= naturalRepath) {
            naturalRepath = f_19797_ + 10;
            f_21344_.m_5624_(target, AknosomAssets.tuning(
                    "pursuit_speed") * (fatigued() ? .7 : enraged() ? 1.1 : 1));
        }
        terrain.watch(target);
    }

    /**
     * Skipped while CreatureOnlyRuntime.ENABLED is set.
     */
    @Override protected void m_7625_(DamageSource source, boolean playerKill) {
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    @Override protected void m_5907_() {
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }
}
