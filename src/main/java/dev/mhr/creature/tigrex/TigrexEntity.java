/*
 * Runs a multipart monster as an Action state machine held in synched entity data, so server and
 * client derive one pose from the start tick, rate and clip source. On the server each tick either
 * steps locomotion for free actions or runs tickAction for committed ones, while
 * TigrexAttackPlanner and TigrexReach pick moves and the turns or retreats that set them up. Poses
 * are sampled from RIG, blended from the interrupted action, cached per tick and reused for
 * hitboxes, volumes and surface traces. Damage resolves to a part and drives breaks, flinches,
 * knockdowns, rage, rewards and death drops.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.AttackReactions;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.CreatureScale;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.MonsterRage;
import dev.mhr.combat.RiseDamage;
import dev.mhr.combat.rig.AttackWindows;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CaptureTarget;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallMotion;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Most behaviour keys off Action constants, and several checks match on constant names rather than
 * identity: the TERRAIN_JUMP_ and FLASH_ prefixes, a PREPARE suffix, the _RISE, _AIR and _UP_
 * pieces in terrain poses, and RIDE_ and TERRAIN_ in source selection. A new Action therefore has
 * to be checked against free, chargeFamily, moveOf, followup and those name tests, or it falls
 * into their default branches.
 */
public final class TigrexEntity extends PathfinderMob implements Enemy, CarveTarget, CaptureTarget,
        RideControllers.Provider, CorpseBody, CombatRigPreview, MonsterCombatant, AilmentHost,
        MonsterTerrainNavigation.Host {
    /**
     * Cached once so reading the synched ordinal does not allocate a new array each time; action()
     * and outgoingPose clamp the stored int into range, so a bad value reads as the first or last
     * constant instead of throwing.
     */
    private static final Action[] ACTION_VALUES = Action.values();
    /**
     * Raised only while tickNativeRidingPose makes its extra m_7023_ call for review-tagged
     * monsters with NoAI set, so m_21515_ reports true on the server during that call.
     */
    private boolean reviewPhysics;
    /**
     * True from the tick tickFlash first switches to a FLASH_ action until it returns to IDLE or
     * is interrupted; while set, the water-escape and target-watch block at the top of the server
     * tick is skipped.
     */
    private boolean flashOwned;

    @Override
    public boolean m_21515_() {
        // f_46443_ is the level flag that reviewSource rejects as "Server review only", so every
        // !f_46443_ test in this class marks server-only work; the forced true here applies only
        // on that side.
        return super.m_21515_() || reviewPhysics && !m_9236_().f_46443_;
    }

    @Override protected PathNavigation m_6037_(Level level) {
        return new MonsterTerrainNavigation(this, level, 16, 15, 50);
    }

    /**
     * Checks run in priority order and each returns without calling the inherited m_7023_: a
     * rider-controlled mount moves through its controller, an active leap through leap.travel, a
     * water escape spends its current velocity, and shallow water takes a manual step. Only the
     * fall-through path reaches the inherited movement, wrapped by
     * MonsterTerrainNavigation.travel.
     */
    @Override
    public void m_7023_(Vec3 input) {
        if (!m_9236_().f_46443_ && riding.controlled()) return;
        if (!m_9236_().f_46443_ && leap.active() && m_6084_() && !CommonEvents.disabled(this)) {
            leap.travel();
            return;
        }
        if (!m_9236_().f_46443_ && terrain.escapingWater() && free(action()) && !riding.busy()) {
            // The velocity already on the entity is spent as one move and then zeroed, so it never
            // carries over into the next tick.
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (!m_9236_().f_46443_ && shallowWaterSteps() && !riding.busy()) {
            // Input is rotated by the negative yaw into world space and scaled by 0.55 of
            // m_6113_(); with m_6113_() at 0.2 and input (0, 0, 1) the step is 0.11 blocks.
            // Committed (non-free) actions get no horizontal step, only the constant 0.08 drop
            // added below.
            Vec3 step = free(action()) ? input.m_82524_((float) Math.toRadians(-m_146908_())).m_82490_(m_6113_() * 0.55) : Vec3.f_82478_;
            MonsterTerrainNavigation.travel(this, () -> m_6478_(MoverType.SELF, step.m_82520_(0, -0.08, 0)));
            // Velocity is cleared so the manual step does not stack with leftover motion on the
            // next tick.
            m_20256_(Vec3.f_82478_);
            return;
        }
        MonsterTerrainNavigation.travel(this, () -> super.m_7023_(input));
    }

    /**
     * The current position and path queries use the same TigrexTerrain.shallow test, so path
     * planning and the in-place check agree on which water is walkable.
     */
    @Override public boolean shallowWaterSteps() { return TigrexTerrain.shallow(m_9236_(), m_20183_()); }
    @Override public boolean avoidDeepWaterPaths() { return true; }
    @Override public boolean walkableWaterAt(BlockGetter world, BlockPos position) { return TigrexTerrain.shallow(world, position); }
    /**
     * The body is tested at the offset position with the current yaw, so clearance depends on
     * which way the monster faces and not only on the target block.
     */
    @Override public boolean terrainBodyClear(Vec3 offset) {
        return !TigrexEnvironment.blocked(this, m_20182_().m_82549_(offset), m_146908_());
    }
    @Override public double terrainLandingDistance(Vec3 direction) {
        return TigrexEnvironment.landingDistance(this, direction);
    }
    @Override public RideTraversal.Policy terrainPolicy() { return TERRAIN_POLICY; }
    /**
     * Terrain jumps are refused while a flash effect is active, while riding is busy, and while
     * life is busy unless it is retreating; the action must be free or already one of the jump
     * phases, so a jump in progress can continue.
     */
    @Override
    public boolean canTraverseTerrain() {
        return HunterToolEffects.activeKind(this) != HunterTools.Kind.FLASH
                && !riding.busy() && (!life.busy() || life.retreating()) && (free(action()) || terrainJumpPose());
    }
    /**
     * Matched by name so both the descending TERRAIN_JUMP_* and ascending TERRAIN_JUMP_UP_*
     * families count.
     */
    @Override public boolean terrainJumpPose() { return action().name().startsWith("TERRAIN_JUMP_"); }
    @Override
    public void terrainPose(RideTraversal.Phase phase) {
        terrainPose(phase, false);
    }
    @Override
    public void terrainPose(RideTraversal.Phase phase, boolean descending) {
        // startAction multiplies the clip rate by anger and status factors, so any phase other
        // than NONE resets RATE to 1 afterwards, keeping jump timing equal to what
        // terrainPhaseTicks reported.
        change(terrainAction(phase, descending));
        if (phase != RideTraversal.Phase.NONE) f_19804_.m_135381_(RATE, 1F);
    }
    @Override
    public int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int fallback) {
        Action next = terrainAction(phase, descending);
        // Converts the phase clip's default-source duration from seconds to ticks, rounding up and
        // never below 1; a 0.52 s clip gives ceil(10.4) = 11 ticks.
        return Math.max(1, (int) Math.ceil(TigrexBehavior.duration(next.clip, TigrexBehavior.phase(next.clip).source()) * 20D));
    }
    private static Action terrainAction(RideTraversal.Phase phase, boolean descending) {
        // descending selects the TERRAIN_JUMP_* set and its absence the TERRAIN_JUMP_UP_* set;
        // NONE ends the traversal in IDLE.
        return switch (phase) {
            case START -> descending ? Action.TERRAIN_JUMP_START : Action.TERRAIN_JUMP_UP_START;
            case AIR -> descending ? Action.TERRAIN_JUMP_RISE : Action.TERRAIN_JUMP_UP_RISE;
            case LOOP -> descending ? Action.TERRAIN_JUMP_AIR : Action.TERRAIN_JUMP_UP_AIR;
            case LAND -> descending ? Action.TERRAIN_JUMP_LAND : Action.TERRAIN_JUMP_UP_LAND;
            case NONE -> Action.IDLE;
        };
    }
    /**
     * Handed to CorpseLifecycle; m_8097_ defines it with -1 before any other key.
     */
    private static final EntityDataAccessor<Long> FADE_START =
            SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    /**
     * Loaded during class initialization, so a missing or broken rig asset fails when the class is
     * first used, not on first spawn.
     */
    public static final TigrexRig RIG = TigrexRig.load();
    /**
     * Converts model units to blocks; every root-motion delta, stride length and pose matrix in
     * this class is multiplied by it, and WORLD_RATIO and SIZE_RATIO are derived from it so they
     * follow any change.
     */
    public static final float SCALE = CreatureScale.modelToBlocks(5F, 0.98F);
    public static final float WORLD_RATIO = SCALE / 0.2099F;
    public static final float SIZE_RATIO = SCALE / 0.13F;
    public static final RideTraversal.Policy TERRAIN_POLICY = RideTraversal.Policy.DEFAULT;

    @Override public CorpseLifecycle corpseLifecycle() { return corpse; }

    /**
     * Reads the bundled surface cube array once for CUBES; a missing resource makes requireNonNull
     * throw, and any read or parse failure is rethrown as IllegalStateException, which surfaces as
     * a class initialization error.
     */
    private static List<TigrexSurface.Cube> loadCubes() {
        try (var in = new InputStreamReader(Objects.requireNonNull(
                TigrexEntity.class.getResourceAsStream("/data/mhr/tigrex/surface.json")),
                StandardCharsets.UTF_8))
        {
            return List.of(new Gson().fromJson(in, TigrexSurface.Cube[].class));
        } catch (Exception e) {
            throw new IllegalStateException("Tigrex surface", e);
        }
    }

    /**
     * Ordinal of the current Action; read through action(), which clamps it.
     */
    private static final EntityDataAccessor<Integer> ACTION =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    /**
     * A non-empty clip puts the entity in source review, where localPose, combatAction and
     * combatActionAge all read these review fields instead of the normal action timing.
     */
    private static final EntityDataAccessor<String> REVIEW_CLIP =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> REVIEW_START =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    /**
     * A value of 0 or more freezes review on that frame (localPose divides it by 60 to get
     * seconds); -1, the default, plays the clip on from REVIEW_START.
     */
    private static final EntityDataAccessor<Float> REVIEW_FRAME = SynchedEntityData.m_135353_(
            TigrexEntity.class, EntityDataSerializers.f_135029_);
    /**
     * NoAI as it was when review began; captured only on the first reviewSource call so later
     * calls do not record the forced true, restored by reviewAttack and written by m_7380_ in
     * place of the review value.
     */
    private boolean reviewOriginalNoAi;
    /**
     * PREVIOUS through OLD_RUSH_ANGLE are snapshots of the outgoing action taken in startAction,
     * so outgoingPose can replay it during the blend after ACTION has already changed.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game tick at which the current timing segment began; rate() moves it forward when it folds
     * elapsed time into AGE_BASE.
     */
    private static final EntityDataAccessor<Long> START =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> PREVIOUS_TIME =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> OLD_RATE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> OLD_TURN_ANGLE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> TRANSITION_START =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Playback multiplier; actionTime in seconds is (AGE_BASE + ticks since START times RATE) /
     * 20, so with AGE_BASE 10, 20 ticks elapsed and RATE 1.5 the clip is at 2 s.
     */
    private static final EntityDataAccessor<Float> RATE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Clip ticks already played before START, kept so a rate change does not make the clip jump.
     */
    private static final EntityDataAccessor<Float> AGE_BASE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Source variant actually playing; motionDuration and root motion depend on it as well as on
     * the Action's clip.
     */
    private static final EntityDataAccessor<String> SOURCE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> OLD_SOURCE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> MIRRORED =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> OLD_MIRRORED =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENRAGED =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> TURN_ANGLE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RUSH_ANGLE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> OLD_RUSH_ANGLE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Incremented on every action start; on the client its change is the cue in m_7350_ to
     * snapshot the displayed pose for blending.
     */
    private static final EntityDataAccessor<Integer> GENERATION =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit mask of broken parts indexed by part ordinal, tested with 1 << part in
     * dropTerminalRewards.
     */
    private static final EntityDataAccessor<Integer> BROKEN =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The package-visible keys from here down are read and written by the riding and hunting
     * helpers in this package.
     */
    static final EntityDataAccessor<Integer> HUNT_STATE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> RIDE_TIME =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> RIDE_GAUGE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> RIDE_EVADES =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> RIDE_GESTURE =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Long> RIDE_GESTURE_START =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    static final EntityDataAccessor<Integer> RIDE_GESTURE_LENGTH =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Long> MOUNT_START =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_244073_);
    static final EntityDataAccessor<Vector3f> MOUNT_ORIGIN =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_268676_);
    static final EntityDataAccessor<Integer> RIDE_WALL =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Boolean> SEVERED =
        SynchedEntityData.m_135353_(TigrexEntity.class, EntityDataSerializers.f_135035_);

    private static final List<TigrexSurface.Cube> CUBES = loadCubes();
    /**
     * One part entity per combat-rig part, in rig order; m_20234_ numbers them after the parent's
     * id and placeParts sizes them every tick.
     */
    private final CombatRigPart<?>[] parts = new CombatRigPart[combatRig().parts().size()];
    private final AttackWindows attackWindows = new AttackWindows();
    /**
     * Incremented for each action so attackWindows can tell one action's windows from the next
     * even when the same clip restarts.
     */
    private int attackGeneration;
    private CombatRigPose configuredPose;
    private Matrix4f[] configuredMatrices;
    private Vec3 configuredOrigin;
    /**
     * Compared with CombatRigs.revision() so cached volumes rebuild after the rig profile changes;
     * Long.MIN_VALUE forces the first build.
     */
    private long contactRevision = Long.MIN_VALUE;
    /**
     * Targets damaged during the current action; cleared in startAction, so a non-charge action
     * hits each target at most once.
     */
    private final Set<UUID> victims = new HashSet<>();
    private final Set<UUID> roarVictims = new HashSet<>();
    /**
     * combatActionAge at the previous roarPulse, so the roar window is detected when a tick
     * crosses into it rather than only on exact ticks.
     */
    private float previousRoarAge;
    private int rejectedReactions;
    /**
     * Replaced by currentAttackDiagnosis each time an action with attack windows ends.
     */
    private String lastAttackDiagnosis = "尚无已结束攻击段";

    /**
     * Ticks before the monster may choose an attack; counts down in the server tick, blocks
     * chooseCombatMove and COMBAT_RUN_START while positive, and is set to 12 or 24 after a chain
     * ends in IDLE, 25 after a flinch and at least 15 after a knockdown.
     */
    private int cooldown = 30;
    /**
     * Set while the monster holds still until decisionAt; tickAction then only calls
     * continueCombatDecision, and startAction clears it.
     */
    private boolean waitingDecision;
    /**
     * Tick before which beginTurn refuses; set 40 ticks ahead when terrain blocks a turn and 20
     * ahead after a wandering turn ends.
     */
    private int turnRetryUntil;
    /**
     * Review run end tick, 0 when no review run is active; any action outside the run families
     * resets it in startAction.
     */
    private long reviewRunUntil;
    private Vec3 reviewRunOrigin = Vec3.f_82478_;
    private final TigrexTerrain terrain = new TigrexTerrain(this);
    /**
     * Retreat variant chosen in beginRetreat so startAction plays the same variant whose distance
     * was measured.
     */
    private TigrexBehavior.Variant retreatChoice;
    private int retreatRetryAt;
    /**
     * Multiplier on root motion during the retreat phases so the clip covers the distance
     * beginRetreat picked rather than its native distance.
     */
    private float retreatTravelScale = 1F;
    /**
     * Move the monster is positioning for; continueCombatDecision tries it again once the turn or
     * retreat has finished.
     */
    private TigrexAttackPlanner.Move positionedMove;
    /**
     * Retreats spent on positioning in the current approach; the callers stop retreating once it
     * reaches 2.
     */
    private int positionAttempts;
    /**
     * Attack actions in a row that hit nobody, capped at 3; two or more with the target within 12
     * blocks prompts a retreat in chooseCombatMove.
     */
    private int emptyAttacks;
    /**
     * Drift phase to play after a DRIFT_ATTACK inserted between DRIFT_RUN and the next drift.
     */
    private Action deferredRushPhase;
    /**
     * Hit group for charge attacks: a target hit once in a group is not hit again until
     * DRIFT_ATTACK starts a new group.
     */
    private int chargeHitGroup;
    private long decisionAt;
    /**
     * Ticks of rage remaining; 1200 when rage starts or is forced for review, mirrored into
     * ENRAGED every server tick.
     */
    private int angerTicks;
    /**
     * Ticks after a flinch, knockdown or tail loss during which no new stagger starts and part
     * stagger buildup is reset.
     */
    private int staggerCooldown;
    /**
     * Drifts left before the rush ends: 1, or 2 when enraged, set when RUSH_PREPARE starts.
     */
    private int rushes;
    private final TigrexAttackPlanner attacks = new TigrexAttackPlanner();
    /**
     * Saved with the rage state, clamped to 0..70 on load and reset to 0 when rage starts.
     */
    private float angerBuild;
    /**
     * Set once the opening roar or an underbody retreat has happened, so naturalCombatTick roars
     * only on first engagement; a callback handed to MonsterNaturalAiGoal clears it.
     */
    private boolean enteredCombat;
    /**
     * Guards releaseRocks so ROCK throws once per action.
     */
    private boolean rockReleased;
    /**
     * Clip time already turned into root motion; moveSource moves only the span between it and the
     * current time.
     */
    private float previousMotionTime;
    /**
     * True only while moveSource calls m_6478_, telling the override not to apply safeFraction a
     * second time.
     */
    private boolean sourceMovementChecked;
    /**
     * Set when a RUSH or RUSH_PREPARE sweep lands on a player; the rush then ends in RUSH_STOP
     * instead of a drift or follow-up.
     */
    private boolean straightRushHit;
    /**
     * Marks a chain that started from a rush or drift, so a following leap landing ends in TIRED.
     */
    private boolean chainFromRush;
    /**
     * Extra leaps for an enraged LEAP, 1 or 2, consumed in followup after each landing.
     */
    private int leapRemaining;
    /**
     * Follow-up actions in the current chain; followup ends the chain in IDLE once it exceeds 3.
     */
    private int chainedActions;
    /**
     * Point the rush measures passing against; set from the target, or 18 blocks ahead with no
     * target, when the charge starts.
     */
    private Vec3 rushTarget = Vec3.f_82478_;
    /**
     * Last source chosen per clip, passed to TigrexBehavior.choose so consecutive plays can vary.
     */
    private final Map<String, String> recentSources = new HashMap<>();
    /**
     * Hit group in which each target was last struck by a charge; kept across consecutive
     * charge-family actions and cleared on leaving them.
     */
    private final Map<UUID, Integer> chargeContacts = new HashMap<>();

    /**
     * Each helper holds this entity; riding and life are consulted before most decisions, and
     * their busy states override the combat AI.
     */
    final TigrexRiding riding = new TigrexRiding(this);
    final TigrexLeap leap = new TigrexLeap(this);
    final TigrexLife life = new TigrexLife(this);

    /**
     * Part damage, breaks and staggers; its saved form feeds BROKEN, SEVERED and the NBT, and
     * reviewPart uses the same 0.18 factor on its test damage.
     */
    private final TigrexParts anatomy = new TigrexParts(0.18);
    private boolean reactionDownLeft;
    /**
     * Attacks started since the last rest; twelve in chooseCombatMove, or eleven at the end of a
     * rush, send the monster into a tired action instead.
     */
    private int attacksSinceRest;
    /**
     * UUIDs credited in the hunt; rebuilt from the reward NBT on load.
     */
    private final Set<UUID> participants = new HashSet<>();
    private final HuntRewards rewards = new HuntRewards(TigrexHunt.REWARDS);
    /**
     * Set when dropTerminalRewards runs so loot and experience are given once, even across a save
     * and reload.
     */
    private boolean deathDrops;
    /**
     * Experience computed in m_21226_ and paid out by dropTerminalRewards when the death clip
     * ends.
     */
    private int pendingDeathExperience;
    /**
     * Position before this tick's movement; the movement thresholds, combat-run gating and
     * attack-sweep interpolation measure against it.
     */
    private Vec3 previousPosition = Vec3.f_82478_;
    /**
     * Two caches: cachedPose keyed by tick, partial and yaw for frames, and tickPose for partial 0
     * on the current tick, which server code reuses across many calls.
     */
    private Matrix4f[] cachedPose;
    private long cacheTick = Long.MIN_VALUE;
    private float cachePartial;
    private float cacheYaw;
    private Matrix4f[] tickPose;
    private long tickPoseTime = Long.MIN_VALUE;
    private float tickPoseYaw;
    /**
     * Pose at the moment the action changed, faded out by advanceTransition during the blend; on
     * the client it comes from lastLocalPose, the last pose sampled there.
     */
    private TigrexRig.Pose transitionPose;
    private TigrexRig.Pose lastLocalPose;
    private boolean reviewRuntimeLoop;
    /**
     * Drives RIDE_WALL root motion; begun by change() before the action starts.
     */
    private final RideWallMotion wallMotion = new RideWallMotion();
    /**
     * Consecutive ticks above and below the movement thresholds that start and stop walk and run
     * clips.
     */
    private int movingTicks;
    private int stoppedTicks;
    /**
     * Navigation target saved when the move control starts a non-combat turn; reissued once the
     * turn ends and the monster is free and on the ground.
     */
    private BlockPos resumeTurnDestination;
    private double resumeTurnSpeed;
    /**
     * Pose kept once the death clip has finished or a captured monster sleeps, reused while action
     * and yaw stay the same.
     */
    private Matrix4f[] restPose;
    private Action restAction;
    private float restYaw;
    /**
     * Inputs of the last placeParts; identical inputs skip rebuilding part boxes.
     */
    private Matrix4f[] placedPose;
    private Vec3 placedOrigin;
    private boolean placedFade;
    /**
     * Cached hurt volumes for combatVolumes, with the inputs they were built from.
     */
    private java.util.List<CombatVolume> contactVolumes;
    private Matrix4f[] contactPose;
    private Vec3 contactOrigin;
    private boolean contactSevered;
    private int contactBroken;
    /**
     * Toggled after each completed idle cycle without a target; true swaps in an alternate idle
     * source.
     */
    private boolean alternateIdle;

    /**
     * Only the tick and per-frame caches are reset; restPose and the contact, placed and
     * configured caches compare matrix array identity, so they rebuild once poseMatrices hands out
     * a new array.
     */
    void invalidatePose() {
        tickPoseTime = Long.MIN_VALUE;
        cacheTick = Long.MIN_VALUE;
    }

    /**
     * On the client a GENERATION change means a new action, so the last sampled pose becomes the
     * transition start before the new values apply; any other key can also change the pose, so the
     * caches are dropped for every key.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        if (key == GENERATION && m_9236_().f_46443_) transitionPose = lastLocalPose;
        super.m_7350_(key);
        invalidatePose();
    }

    /**
     * age is ticks since START including the partial tick. During review a frozen frame maps to
     * frame / 60 seconds; otherwise time runs from REVIEW_START, where age minus actionAge(0) adds
     * back the partial tick.
     */
    private TigrexRig.Pose localPose(float age) {
        if (sourceReviewing()) {
            float frame = f_19804_.m_135370_(REVIEW_FRAME);
            double time = frame >= 0
                    ? frame / 60D
                    : Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(REVIEW_START) + age
                            - actionAge(0)) / 20D;
            return frame >= 0
                    ? RIG.sampleSourceFrame(f_19804_.m_135370_(REVIEW_CLIP), time)
                    : RIG.sampleLocal(f_19804_.m_135370_(REVIEW_CLIP), time);
        }
        // Normal playback: with AGE_BASE 10, age 20 and RATE 1.5, time = (10 + 30) / 20 = 2 s.
        double time = (f_19804_.m_135370_(AGE_BASE)
                + Math.max(0, age) * f_19804_.m_135370_(RATE)) / 20D;
        return poseAtTime(time);
    }

    public boolean playbackLoop() {
        return playbackLoop(action());
    }

    /**
     * LEAP_AIR never loops even if its phase is marked as looping, so its pose holds at the clip
     * end.
     */
    public static boolean playbackLoop(Action phase) {
        return phase != Action.LEAP_AIR
                && TigrexBehavior.phase(phase.clip).loop();
    }

    /**
     * Turns and RUSH_PREPARE use procedural poses, turn progress being time over duration from 0
     * to 1; other actions sample their source, clamped to the clip length unless looping, so a
     * finished clip holds its last frame. Leap and terrain-jump overlays are then applied by
     * action name before the transition blend.
     */
    public TigrexRig.Pose poseAtTime(double time) {
        var current = turning()
                ? TigrexTurns.pose(action() == Action.QUICK_TURN, f_19804_.m_135370_(TURN_ANGLE),
                    time / motionDuration())
                : action() == Action.RUSH_PREPARE
                ? TigrexRush.pose(rushTurnAngle(), time)
                : RIG.sampleRuntime(nativeSource(), playbackLoop()
                        ? time : Math.min(time, motionDuration()), playbackLoop(), mirrored());
        if (action() == Action.LEAP_TAKEOFF || action() == Action.LEAP_AIR)
            current = RIG.flightPose(current);
        if (terrainJumpPose()) current = RIG.terrainPose(current,
                action().name().endsWith("_RISE") || action().name().endsWith("_AIR"),
                action().name().contains("_UP_"));
        // Blend length in ticks, capped at a quarter of the clip: motionDuration seconds times 5
        // is a quarter of its ticks, so a 0.8 s clip blends over at most 4 ticks.
        float duration = Math.min(TigrexBehavior.blendTicks(action().clip),
                (float) motionDuration() * 5F);
        // Turns the sampled time back into wall ticks since START, (time * 20 - AGE_BASE) / RATE,
        // which equals the age localPose was called with.
        double sourceElapsed = Math.max(0, time * 20D - f_19804_.m_135370_(AGE_BASE))
                / motionRate();
        // With sourceElapsed equal to the age, this works out to START - TRANSITION_START plus the
        // age, so it counts from the action change rather than from the last rate() rebase; at
        // action start the two ticks match and elapsed is just the age.
        double elapsed = Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(TRANSITION_START)
                + sourceElapsed - actionAge(0));
        float blend = Mth.m_14036_((float) elapsed / duration, 0F, 1F);
        // While blending, the outgoing action advances at its own old rate from where it was
        // interrupted and merges with the interrupted pose, then the new pose is smoothstepped in:
        // blend 0.25 gives weight 0.156 and 0.5 gives 0.5.
        if (blend < 1F) {
            double start = f_19804_.m_135370_(PREVIOUS_TIME);
            var previous = outgoingPose(start + elapsed * f_19804_.m_135370_(OLD_RATE) / 20D);
            previous = RIG.advanceTransition(transitionPose, outgoingPose(start), previous, 1F - blend);
            current = RIG.blend(previous, current, blend * blend * (3 - 2 * blend));
        }
        return current;
    }

    /**
     * Rebuilds the outgoing action's pose entirely from the PREVIOUS and OLD_ snapshots, with the
     * same branches as poseAtTime, so both sides agree without any extra state.
     */
    private TigrexRig.Pose outgoingPose(double time) {
        Action old = ACTION_VALUES[Mth.m_14045_(f_19804_.m_135370_(PREVIOUS), 0,
                ACTION_VALUES.length - 1)];
        String source = f_19804_.m_135370_(OLD_SOURCE);
        double duration = TigrexBehavior.duration(old.clip, source);
        var pose = old == Action.TURN || old == Action.QUICK_TURN
                ? TigrexTurns.pose(old == Action.QUICK_TURN, f_19804_.m_135370_(OLD_TURN_ANGLE),
                    time / duration)
                : old == Action.RUSH_PREPARE
                ? TigrexRush.pose(f_19804_.m_135370_(OLD_RUSH_ANGLE), time)
                : RIG.sampleRuntime(source, playbackLoop(old)
                        ? time : Math.min(time, duration), playbackLoop(old),
                    f_19804_.m_135370_(OLD_MIRRORED));
        if (old == Action.LEAP_TAKEOFF || old == Action.LEAP_AIR)
            pose = RIG.flightPose(pose);
        if (old.name().startsWith("TERRAIN_JUMP_")) pose = RIG.terrainPose(pose,
                old.name().endsWith("_RISE") || old.name().endsWith("_AIR"),
                old.name().contains("_UP_"));
        return pose;
    }

    /**
     * Uncached pose at an arbitrary time, for callers that need to look ahead or back along the
     * clip.
     */
    public Matrix4f[] movementPose(double seconds, float yaw) {
        return RIG.entitySpace(RIG.matrices(poseAtTime(seconds)), yaw, SCALE);
    }

    /**
     * Callers share the returned array and must not modify it, since other caches detect a pose
     * change by array identity. Frames interpolate yaw between f_19859_ and the current yaw.
     */
    public Matrix4f[] poseMatrices(float partial) {
        float yaw = partial <= 0 ? m_146908_() : Mth.m_14189_(partial, f_19859_, m_146908_());
        long tick = m_9236_().m_46467_();
        // A finished death clip or a captured sleeping monster does not change pose, so its
        // matrices are reused until action or yaw differ.
        boolean resting = (action() == Action.DEATH && actionTime(partial) >= motionDuration())
                || (action() == Action.SLEEP && life.captured());
        if (resting && restPose != null && restAction == action() && restYaw == yaw) return restPose;
        // Server code calls this many times per tick with partial 0, so that result is kept for
        // the whole tick.
        if (partial == 0 && tickPose != null && tickPoseTime == tick && tickPoseYaw == yaw)
            return tickPose;
        if (cachedPose != null && cacheTick == tick && partial == cachePartial && yaw == cacheYaw)
            return cachedPose;
        var current = localPose(actionAge(partial));
        lastLocalPose = current;
        cachedPose = RIG.entitySpace(RIG.matrices(current), yaw, SCALE);
        cacheTick = tick;
        cachePartial = partial;
        cacheYaw = yaw;
        // restPose is cleared whenever the pose is not resting, so a later resting state rebuilds
        // it fresh.
        if (resting) {
            restPose = cachedPose;
            restAction = action();
            restYaw = yaw;
        } else restPose = null;
        if (partial == 0) {
            tickPose = cachedPose;
            tickPoseTime = tick;
            tickPoseYaw = yaw;
        }
        return cachedPose;
    }

    /**
     * When the tail is severed, hides exactly the six-character names tail_4 to tail_7: tail_5 is
     * hidden, tail_3 stays, and a seven-character name such as tail_10 is not affected.
     */
    public boolean visibleBone(int bone) {
        String name = RIG.boneName(bone);
        return !f_19804_.m_135370_(SEVERED) || name.length() != 6
                || !name.startsWith("tail_") || name.charAt(5) < '4'
                || name.charAt(5) > '7';
    }

    public int brokenParts() { return f_19804_.m_135370_(BROKEN); }

    public boolean sourceReviewing() { return !f_19804_.m_135370_(REVIEW_CLIP).isEmpty(); }

    /**
     * Freezes the monster on a named source clip: validates the clip, records NoAI the first time,
     * then clears target, navigation and velocity and stops attack windows so nothing moves or
     * hits during review.
     */
    public void reviewSource(String clip, float frame) {
        if (m_9236_().f_46443_) throw new IllegalStateException("Server review only");
        if (!TigrexNativeRig.CONTRACT.motions().containsKey(clip))
            throw new IllegalArgumentException("Unknown native motion " + clip);
        // m_21525_ and m_21557_ read and set the NoAI flag that m_7380_ saves, so the original
        // value is kept only on entry.
        if (!sourceReviewing()) reviewOriginalNoAi = m_21525_();
        m_6710_(null);
        m_21557_(true);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        attackWindows.stop();
        f_19804_.m_135381_(REVIEW_CLIP, clip);
        f_19804_.m_135381_(REVIEW_START, m_9236_().m_46467_());
        f_19804_.m_135381_(REVIEW_FRAME, frame);
        restPose = null;
        invalidatePose();
    }

    /**
     * Leaves review and starts the given action fresh, restoring NoAI if review was active and
     * dropping every chain, positioning and rush field so the action plays on its own.
     */
    public void reviewAttack(Action action) {
        reviewRuntimeLoop = false;
        reviewRunUntil = 0;
        if (sourceReviewing()) m_21557_(reviewOriginalNoAi);
        f_19804_.m_135381_(REVIEW_CLIP, "");
        chainedActions = 0;
        chainFromRush = false;
        leapRemaining = 0;
        chargeContacts.clear();
        positionedMove = null;
        emptyAttacks = 0;
        positionAttempts = 0;
        deferredRushPhase = null;
        startAction(action, true);
        restPose = null;
        invalidatePose();
    }

    /**
     * Starts a looping clip with AI off and rate reset to 1; the reviewRuntimeLoop flag then lets
     * the tick drive the loop only while the target is valid, since AI is off.
     */
    public void reviewRuntimeLoop(Action action) {
        if (!TigrexBehavior.phase(action.clip).loop())
            throw new IllegalArgumentException("Review requires a loop");
        reviewAttack(action);
        m_6710_(null);
        m_21557_(true);
        rate(1);
        reviewRuntimeLoop = true;
    }

    public void reviewRun() { reviewRun(false); }

    /**
     * Plays a run cycle for 100 ticks; moveSource keeps travel within 40 blocks of the recorded
     * origin.
     */
    public void reviewRun(boolean attack) {
        reviewAttack(attack ? Action.COMBAT_RUN_START : Action.RUN_START);
        m_6710_(null);
        m_21557_(true);
        reviewRunOrigin = m_20182_();
        reviewRunUntil = m_9236_().m_46467_() + 100;
    }

    /**
     * The client uses the interpolated position for the partial tick; server logic uses the
     * current position.
     */
    private net.minecraft.world.phys.Vec3 poseOrigin(float partial) {
        return m_9236_().f_46443_ ? m_20318_(partial) : m_20182_();
    }

    /**
     * Finds the top of the back: starts at a point on the body bone, traces from 8 above to 8
     * below against only body and chest cubes, and returns the hit raised by 0.04, or the body
     * point if nothing is hit.
     */
    public net.minecraft.world.phys.Vec3 backSurface(float partial) {
        var center = bonePoint("body", new org.joml.Vector3f(0, 2, 0), partial)
                .m_82546_(poseOrigin(partial));
        var from = new org.joml.Vector3f((float) center.f_82479_,
                (float) center.f_82480_ + 8F, (float) center.f_82481_);
        var to = new org.joml.Vector3f(from.x, from.y - 16F, from.z);
        var hit = dev.mhr.creature.tigrex.TigrexSurface.trace(
                CUBES, poseMatrices(partial), from, to,
                bone -> RIG.boneName(bone).equals("body")
                        || RIG.boneName(bone).equals("chest"));
        if (hit.isPresent()) {
            var p = hit.get().position();
            return poseOrigin(partial).m_82520_(p.x, p.y + 0.04, p.z);
        }
        return poseOrigin(partial).m_82549_(center);
    }

    /**
     * Works in entity-relative space with the tick pose, skips severed tail bones and passes the
     * broken mask to the trace.
     */
    public java.util.Optional<dev.mhr.creature.tigrex.TigrexSurface.Hit>
    surfaceRaycast(net.minecraft.world.phys.Vec3 a,
            net.minecraft.world.phys.Vec3 b) {
        var x = a.m_82546_(m_20182_());
        var y = b.m_82546_(m_20182_());
        return dev.mhr.creature.tigrex.TigrexSurface.trace(
                CUBES, poseMatrices(0), new org.joml.Vector3f(
                    (float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_),
                new org.joml.Vector3f((float) y.f_82479_, (float) y.f_82480_,
                    (float) y.f_82481_), this::visibleBone, brokenParts());
    }

    /**
     * Rebuilds part boxes only when pose array, position, fade state or rig revision changed; each
     * part gets the bounds of the volumes assigned to it, with a zero-size box at the entity
     * position as the second argument.
     */
    private void placeParts() {
        var pose = poseMatrices(0);
        if (placedPose == pose && m_20182_().equals(placedOrigin)
                && placedFade == corpse.fading() && contactRevision == CombatRigs.revision()) return;
        placedPose = pose;
        placedOrigin = m_20182_();
        placedFade = corpse.fading();
        var volumes = poseVolumes(0);
        for (var part : parts) {
            var selected = volumes.stream().filter(volume -> volume.part() == part.part).toList();
            part.place(ConfiguredCombatBody.bounds(selected, new AABB(m_20182_(), m_20182_())));
        }
    }

    /**
     * Any targetable entity, except that players are excluded while a rider controls the monster.
     */
    private boolean valid(LivingEntity e) {
        return MonsterDecisionRuntime.targetable(this, e) && (!(e instanceof net.minecraft.world.entity.player.Player)
                || !riding.controlled());
    }

    /**
     * Turns by at most speed degrees toward a point and keeps body and head yaw equal to the
     * result so the rotation controls do not pull against it.
     */
    private void face(net.minecraft.world.phys.Vec3 point, float speed) {
        double x = point.f_82479_ - m_20185_();
        double z = point.f_82481_ - m_20189_();
        m_146922_(Mth.m_14148_(m_146908_(),
                (float) (Math.atan2(z, x) * 180D / Math.PI - 90D), speed));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
    }

    @Override
    public void m_8119_() {
        // The riding collision pass runs after the whole tick so it sees the final position and
        // pose.
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    // Server-side behaviour wrapped around the vanilla mob tick.
    private void tickNativeRidingPose() {
        MonsterTerrainNavigation.beforeTick(this);
        // Water escape and target watching run only when nothing else owns the monster: AI on,
        // alive, not ridden, not held by life, not flashed and not disabled.
        if (!m_9236_().f_46443_ && !m_21525_() && m_6084_() && !riding.busy() && !life.busy() && !flashOwned
                && HunterToolEffects.activeKind(this) != HunterTools.Kind.FLASH && !CommonEvents.disabled(this)) {
            // If terrain.escapeWater() reports true while a committed action plays and no leap is
            // underway, the action drops to IDLE, because m_7023_ only lets the escape move a free
            // action.
            if (!leap.active() && action() != Action.LEAP_LAND && terrain.escapeWater() && !free(action()))
                change(Action.IDLE);
            if (!terrain.escapingWater() && valid(m_5448_()) && (free(action()) || turning() || waitingDecision))
                terrain.watch(m_5448_());
        }
        // Snapshot before moving, so the displacement measured after super.m_8119_ is this tick's
        // travel.
        previousPosition = m_20182_();
        // Committed actions move by root motion only, so navigation, movement inputs and
        // horizontal velocity are cleared first; leap takeoff and flight keep their velocity.
        if (manualMotion() && !CommonEvents.disabled(this) && !MonsterTerrainNavigation.active(this)) {
            m_21573_().m_26573_();
            m_7910_(0);
            m_21564_(0);
            m_21570_(0);
            if (action() != Action.LEAP_TAKEOFF && action() != Action.LEAP_AIR)
                m_20334_(0, m_20184_().f_82480_, 0);
        }
        super.m_8119_();
        // Review-tagged monsters without AI still get gravity and collision.
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !sourceReviewing() && !m_20068_() && !riding.busy()
                && !MonsterTerrainNavigation.active(this)
                && m_19880_().stream().anyMatch(tag -> tag.startsWith("mhr_review:"))) {
            // try/finally keeps the flag from staying raised if m_7023_ throws.
            reviewPhysics = true;
            try {
                m_7023_(Vec3.f_82478_);
            } finally {
                reviewPhysics = false;
            }
        }
        // Position and yaw may have changed during the tick, so cached poses are dropped.
        invalidatePose();
        if (!m_9236_().f_46443_ && m_6084_() && !sourceReviewing()) {
            if (cooldown > 0) cooldown--;
            // MonsterRage.finished runs only on the tick the counter reaches 0.
            if (angerTicks > 0 && --angerTicks == 0) MonsterRage.finished(this);
            f_19804_.m_135381_(ENRAGED, angerTicks > 0);
            if (staggerCooldown > 0) staggerCooldown--;
            if (!valid(m_5448_())) m_6710_(null);
            MonsterKnockdown.observeNativeDown(this, nativeKnockdownPose());
            // Stagger buildup is discarded while knockdown protection or the stagger cooldown is
            // active, so hits in that time cannot queue a new stagger.
            if (MonsterKnockdown.protectedFromBuildup(this) || staggerCooldown > 0) anatomy.resetStagger();
            // Ownership goes status control, knockdown, then flash; tickFlash is told it is
            // interrupted when any of those, riding, life or a disable holds the monster, which
            // makes it leave its FLASH_ action.
            boolean reacting = StatusEngine.controlled(this) || MonsterKnockdown.tick(this);
            reacting |= tickFlash(reacting || riding.busy() || life.busy() || CommonEvents.disabled(this));
            // A queued rage roar is taken only when the monster is free, grounded and unowned, so
            // it never cuts into an attack.
            if (!reacting && angerTicks > 0 && free(action()) && m_20096_() && !riding.busy() && !life.busy()
                    && MonsterRage.takeRoar(this))
                change(Action.ROAR_PREPARE);
            // Because of the short-circuit, riding.tick and life.tick are not called at all while
            // a reaction owns the monster.
            boolean controlled = reacting || riding.tick();
            boolean held = reacting || life.tick();
            // The AI proper runs when nothing owns the monster, or when life is retreating and the
            // action is free; during a runtime loop review with AI off it runs only while the
            // target is valid.
            if (!reacting && !MonsterTerrainNavigation.active(this)
                    && (!controlled && !held || life.retreating() && free(action()))
                    && (!reviewRuntimeLoop || !m_21525_() || valid(m_5448_()))) {
                // Review run: the start clip leads into run cycles until a clip ends or the time
                // limit passes, then the end clip and IDLE; a combat run also sweeps attacks.
                if (reviewRunUntil > 0) {
                    moveSource(actionTime(0));
                    if (combatRun(action())) attackSweep(action());
                    if ((action() == Action.RUN_START || action() == Action.COMBAT_RUN_START)
                            && actionTime(0) >= motionDuration()) {
                        change(combatRun(action()) ? Action.COMBAT_RUN : Action.RUN);
                    } else if ((action() == Action.RUN || action() == Action.COMBAT_RUN)
                            && (actionTime(0) >= motionDuration() || m_9236_().m_46467_() >= reviewRunUntil)) {
                        change(combatRun(action()) ? Action.COMBAT_RUN_END : Action.RUN_END);
                    } else if ((action() == Action.RUN_END || action() == Action.COMBAT_RUN_END)
                            && actionTime(0) >= motionDuration()) {
                        reviewRunUntil = 0;
                        change(Action.IDLE);
                    }
                } else if (free(action())) {
                    // A non-combat turn from the move control saved its destination; navigation
                    // resumes it once the monster is free and grounded with no valid target.
                    if (resumeTurnDestination != null && m_20096_() && !valid(m_5448_())) {
                        BlockPos destination = resumeTurnDestination;
                        resumeTurnDestination = null;
                        m_21573_().m_26519_(destination.m_123341_() + 0.5, destination.m_123342_(),
                                destination.m_123343_() + 0.5, resumeTurnSpeed);
                    }
                    // The value is a squared length (matchStride takes its square root), so the
                    // thresholds 0.0025 and 0.0004 mean 0.05 and 0.02 blocks per tick.
                    double moved = m_20182_().m_82546_(previousPosition).m_165925_();
                    movingTicks = moved > 0.0025 ? movingTicks + 1 : 0;
                    stoppedTicks = moved < 0.0004 ? stoppedTicks + 1 : 0;
                    // Beyond 10 blocks a moving idle starts a run, possibly a combat run, instead
                    // of a walk.
                    boolean running = valid(m_5448_()) && m_20270_(m_5448_()) > 10F;
                    // A combat run drops to a plain run when the target is lost or terrain is
                    // detouring or escaping water, so it stops being an attack.
                    if (combatRun(action()) && (!valid(m_5448_()) || terrain.detouring() || terrain.escapingWater()))
                        change(Action.RUN);
                    // Three moving ticks start locomotion from IDLE; eight stopped ticks end a
                    // walk or run with its end clip.
                    if (movingTicks >= 3 && action() == Action.IDLE) {
                        change(running ? pursuitStart(m_5448_()) : Action.WALK_START);
                    } else if (stoppedTicks >= 8
                            && (action() == Action.WALK || action() == Action.RUN || action() == Action.COMBAT_RUN)) {
                        change(action() == Action.COMBAT_RUN ? Action.COMBAT_RUN_END
                                : action() == Action.RUN ? Action.RUN_END : Action.WALK_END);
                    } else if (actionTime(0) >= motionDuration()) {
                        // A finished start or end clip hands over to the loop or back to IDLE; a
                        // plain run upgrades to a combat run once pursuitStart would allow it.
                        if (action() == Action.WALK_START) change(Action.WALK);
                        else if (action() == Action.RUN_START) change(Action.RUN);
                        else if (action() == Action.COMBAT_RUN_START) change(Action.COMBAT_RUN);
                        else if (action() == Action.RUN && pursuitStart(m_5448_()) == Action.COMBAT_RUN_START)
                            change(Action.COMBAT_RUN);
                        else if (action() == Action.WALK_END || action() == Action.RUN_END
                                || action() == Action.COMBAT_RUN_END)
                            change(Action.IDLE);
                    }
                    // Loop playback rate follows actual speed so the stride matches the distance
                    // covered.
                    if (action() == Action.WALK || action() == Action.RUN || action() == Action.COMBAT_RUN)
                        matchStride(Math.sqrt(moved));
                    if (!m_21525_()) tickIdleVariation();
                    if (combatRun(action())) {
                        attackSweep(action());
                        if (straightRushHit && action() != Action.COMBAT_RUN_END) {
                            m_21573_().m_26573_();
                            change(Action.COMBAT_RUN_END);
                        }
                    }
                } else tickAction();
            }
        }
        // Corpse fade timing advances on the server every tick, including after death.
        if (!m_9236_().f_46443_) corpse.tick(life.captured(), rewards.allClaimed());
        placeParts();
        // Part placement and head contact separation run on both sides every tick.
        TigrexHeadContact.separate(this);
    }

    /**
     * Steps a committed action one tick. Order matters: a pending decision replaces everything,
     * PREPARE steering comes before root motion, and root motion may itself change the action,
     * after which nothing else runs this tick.
     */
    void tickAction() {
        if (waitingDecision) {
            continueCombatDecision();
            return;
        }
        Action a = action();
        float t = actionTime(0);
        double duration = motionDuration();
        double fraction = t / duration;
        // During the first 80% of a PREPARE other than RUSH_PREPARE the monster keeps tracking the
        // target at up to 8 degrees per tick.
        if (!m_21525_() && !riding.busy() && valid(m_5448_()) && a.name().endsWith("PREPARE")
                && a != Action.RUSH_PREPARE && fraction < 0.8) {
            // A bite or check wind-up with the target under the body is abandoned for a retreat
            // that sets up a bite; if the retreat cannot start, the flags are restored and the
            // wind-up carries on.
            if ((a == Action.BITE_PREPARE || a == Action.CHECK_PREPARE) && TigrexReach.underBody(this, m_5448_())
                    && f_19797_ >= retreatRetryAt) {
                positionedMove = TigrexAttackPlanner.Move.BITE;
                waitingDecision = true;
                if (beginRetreat(m_5448_())) return;
                waitingDecision = false;
                positionedMove = null;
            }
            float desired = TigrexReach.facing(this, m_5448_(), a);
            float turn = Mth.m_14036_(Mth.m_14177_(desired - m_146908_()), -8F, 8F);
            m_146922_(m_146908_() + turn);
            f_20883_ = f_20885_ = m_146908_();
            invalidatePose();
        }
        if (TigrexBehavior.movesRoot(a.clip)) {
            moveSource(t);
            // moveSource ends charges on unsupported ground or collision; if the action changed,
            // the rest of this tick belongs to the new one.
            if (action() != a) return;
        }
        // FLASH_ actions have their transitions handled in tickFlash.
        if (a.name().startsWith("FLASH_")) return;
        if (turning()) {
            // At the end of a turn the monster either decides its next combat step at once or
            // drops to IDLE; in the latter case a saved wander destination waits 20 ticks before
            // another turn.
            if (fraction >= 1) {
                if (!m_21525_() && valid(m_5448_()) && !riding.busy()) {
                    holdCombatRecovery(0);
                    continueCombatDecision();
                } else {
                    change(Action.IDLE);
                    if (resumeTurnDestination != null) turnRetryUntil = Math.max(turnRetryUntil, f_19797_ + 20);
                }
            }
            return;
        }
        // Rocks are thrown once, on the first tick past 30% of the clip.
        if (a == Action.ROCK && !rockReleased && fraction >= 0.3) {
            rockReleased = true;
            releaseRocks();
        }
        if (a == Action.RUSH_PREPARE) {
            attackSweep(a);
            // A player hit during RUSH_PREPARE ends the charge on the spot.
            if (straightRushHit) {
                change(Action.RUSH_STOP);
                return;
            }
        }
        if (a == Action.RUSH || a == Action.DRIFT_RUN) {
            attackSweep(a);
            // f_19862_ is also set by moveSource and m_6478_ when their safe fraction is below 1;
            // the charge then becomes a fang-stuck start if TigrexEnvironment finds a fang
            // obstacle, otherwise the matching stop.
            if (f_19862_) {
                change(TigrexEnvironment.fangObstacle(this) ? Action.FANG_START
                        : a == Action.DRIFT_RUN ? Action.DRIFT_STOP : Action.RUSH_STOP);
                return;
            }
            var forward = Vec3.m_82498_(0, m_146908_());
            // The rush has passed its target when the target lies more than 3 blocks behind along
            // the facing direction.
            boolean passed = rushTarget.m_82546_(m_20182_()).m_82526_(forward) < -3;
            // The charge ends on a player hit, on passing the target, after three clip lengths, or
            // when the target is more than 40 blocks away; riding gets the first chance to take
            // over the ending.
            if (straightRushHit || passed || t > duration * 3 || valid(m_5448_()) && m_20270_(m_5448_()) > 40F) {
                if (riding.stopAttackRush()) return;
                if (riding.finishingRush()) {
                    riding.finishRushWithSweep();
                    return;
                }
                // With 11 or more attacks since rest the rush ends in a tired drift, the straight
                // one if the target is within 60 degrees. Otherwise a drift follows while rushes
                // remain and the target is within 38.75077 blocks; rushes-- allows two drifts when
                // enraged and one otherwise, and is not decremented after a player hit.
                if (attacksSinceRest >= 11) {
                    attacksSinceRest = 0;
                    change(targetWithinDriftAngle() ? Action.DRIFT_TIRED_STRAIGHT : Action.DRIFT_TIRED);
                } else if (!straightRushHit && rushes-- > 0 && valid(m_5448_())
                        && m_20270_(m_5448_()) < 38.75077F) {
                    // From DRIFT_RUN a drift attack is inserted first and the drift itself
                    // deferred until followup sees it finish.
                    if (a == Action.DRIFT_RUN) {
                        deferredRushPhase = enraged() ? Action.DRIFT_ANGRY : Action.DRIFT;
                        change(Action.DRIFT_ATTACK);
                    } else change(enraged() ? Action.DRIFT_ANGRY : Action.DRIFT);
                } else {
                    chainFromRush = true;
                    change(straightRushHit ? Action.RUSH_STOP : rushFollowup());
                }
                return;
            }
        }
        // Drifts track the target at 6 degrees per tick when enraged, 4 otherwise.
        if ((a == Action.DRIFT || a == Action.DRIFT_ANGRY) && valid(m_5448_()))
            face(m_5448_().m_20182_(), enraged() ? 6F : 4F);
        // FANG_STUCK and TIRED end after 60 and 100 wall ticks rather than at clip length, so the
        // action rate does not shorten them.
        if (a == Action.FANG_STUCK) {
            if (actionAge(0) > 60) change(Action.FANG_END);
        } else if (a == Action.TIRED) {
            if (actionAge(0) > 100) change(Action.IDLE);
        } else if (leap.active() && leap.landed()) {
            attackSweep(a);
            change(Action.LEAP_LAND);
        } else {
            // Actions listed here sweep their attack windows every tick; attackSweep decides from
            // the windows themselves whether anything is live.
            if (a == Action.BITE || a == Action.HEAVY || a == Action.TAIL || a == Action.RUSH
                    || a == Action.LEAP_LAND || a == Action.CHECK || a == Action.RUSH_BITE
                    || a == Action.RUSH_TAIL || a == Action.BACK_TAIL)
                attackSweep(a);
            if (a == Action.DRIFT || a == Action.DRIFT_ANGRY || a == Action.DRIFT_TIRED
                    || a == Action.DRIFT_TIRED_STRAIGHT || a == Action.DRIFT_ATTACK || a == Action.DRIFT_BITE
                    || a == Action.DRIFT_TAIL || a == Action.SLAM || a == Action.SLAM_ANGRY
                    || a == Action.LEAP_AIR || a == Action.ROCK)
                attackSweep(a);
            // Roars also apply the roar pulse, which uses its own time window and victim set.
            if (a == Action.ROAR || a == Action.RUSH_ROAR) {
                attackSweep(a);
                roarPulse();
            }
            // TOPPLE lasts 55 ticks regardless of clip length.
            if (a == Action.TOPPLE) {
                if (actionAge(0) > 55) change(Action.TOPPLE_END);
            } else if (a != Action.RUSH && a != Action.DRIFT_RUN && a != Action.LEAP_AIR && fraction >= 1) {
                Action next = followup(a);
                if (next == Action.IDLE && !m_21525_() && valid(m_5448_()) && !riding.busy() && !life.busy()) {
                    holdCombatRecovery(0);
                    continueCombatDecision();
                    return;
                }
                change(next);
                // After a chain ends in IDLE the attack cooldown is 12 ticks when enraged, 24
                // otherwise.
                if (next == Action.IDLE) cooldown = angerTicks > 0 ? 12 : 24;
            }
        }
    }

    /**
     * Builds one part per rig part, then takes a block of eight values from the shared counter
     * f_19843_ and passes the first to m_20234_, which numbers the parts directly after it.
     */
    public TigrexEntity(EntityType<? extends TigrexEntity> type, Level level) {
        super(type, level);
        // m_274367_ is the setting moveSource saves through m_274421_ and raises to 3.05 during
        // charges; 1.2 is the value restored afterwards.
        m_274367_(1.2F);
        f_21364_ = 30;
        for (int i = 0; i < parts.length; i++) parts[i] = new CombatRigPart<>(
                this, combatRig().parts().get(i).index());
        m_20234_(f_19843_.getAndAdd(8) + 1);
        f_21342_ = new MoveControl(this) {
            @Override
            public void m_8126_() {
                // When navigation wants to move while idle, the monster turns in place first; the
                // yaw comes from atan2 of (x minus target x, target z minus z).
                if (f_24981_ == MoveControl.Operation.MOVE_TO
                        && action() == Action.IDLE && !terrain.detouring()) {
                    float desired = (float) Math.toDegrees(Math.atan2(
                            m_20185_() - f_24975_, f_24977_ - m_20189_()));
                    BlockPos destination = m_21573_().m_26567_();
                    boolean combat = valid(m_5448_());
                    // For a non-combat turn the navigation destination and speed are saved so the
                    // tick can reissue the path once the turn ends.
                    if (beginTurn(desired, combat)) {
                        if (!combat) {
                            resumeTurnDestination = destination;
                            resumeTurnSpeed = f_24978_;
                        }
                        return;
                    }
                }
                // During committed actions or riding the move control applies no inputs, leaving
                // motion to root motion.
                if (manualMotion()) {
                    m_7910_(0);
                    m_21564_(0);
                    m_21570_(0);
                    return;
                }
                super.m_8126_();
            }
            @Override
            protected float m_24991_(float from, float to, float amount) {
                // Turning toward the move target is capped at 9 degrees per tick in combat and 3
                // otherwise.
                return super.m_24991_(from, to, Math.min(amount,
                        valid(m_5448_()) ? 9F : 3F));
            }
        };
        f_21365_ = new LookControl(this) {
            @Override
            public void m_8128_() {
                // The head does not look around on its own during committed actions or while a
                // valid target exists; it stays on the entity yaw.
                if (manualMotion() || valid(m_5448_())) f_20885_ = m_146908_();
                else super.m_8128_();
            }
        };
    }

    private boolean manualMotion() {
        return !free(action()) || riding.busy();
    }

    @Override protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            // Body and head yaw are pinned to the entity yaw every tick, so only explicit yaw
            // changes turn the model.
            @Override public void m_8121_() {
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
            }
        };
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // parts is null while the superclass constructor runs, because field initializers run
        // after it; that call is skipped and the constructor renumbers the parts once they exist.
        if (parts == null) return;
        // Part i gets id + i + 1, inside the block of eight the constructor took from the counter.
        for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }

    @Override
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Territory bookkeeping sees the removal before the inherited m_142687_, and parts are
        // removed with the same reason afterwards.
        TigrexTerritories.removed(this, reason);
        super.m_142687_(reason);
        if (parts != null) for (var part : parts) part.m_142687_(reason);
        contactVolumes = null;
        restPose = null;
    }

    @Override
    public net.minecraft.world.entity.SpawnGroupData m_6518_(
            net.minecraft.world.level.ServerLevelAccessor world,
            net.minecraft.world.DifficultyInstance difficulty,
            MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData group,
            net.minecraft.nbt.CompoundTag tag) {
        // Natural and chunk-generation spawns are marked under MhrTigrexNaturalPending; every
        // other reason gets MhrTigrexManualSpawn.
        boolean natural = reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION;
        getPersistentData().m_128379_(natural
                ? "MhrTigrexNaturalPending" : "MhrTigrexManualSpawn", true);
        return super.m_6518_(world, difficulty, reason, group, tag);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return m_6084_() && !f_19794_; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}
    @Override public void m_5997_(double x, double y, double z) {}
    /**
     * The monster's own parts never collide with it; any other entity uses the inherited rule.
     */
    @Override public boolean m_7337_(Entity e) {
        return !(e instanceof CombatRigPart<?> part) || part.getParent() != this
                ? super.m_7337_(e) : false;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 800)
                .m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22277_, 128)
                .m_22268_(Attributes.f_22278_, 1)
                .m_22268_(Attributes.f_22281_, 10);
    }

    protected boolean m_8028_() { return true; }

    @Override
    protected void m_8099_() {
        // Player targeting is suspended while riding, life, source review or a paused preview owns
        // the monster.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this, Player.class, true) {
            @Override
            public boolean m_8036_() {
                return !riding.busy() && !life.busy()
                        && !sourceReviewing() && !previewPaused() && super.m_8036_();
            }
        });
        // The float goal is disabled in shallow water and during a water escape, where m_7023_
        // handles movement itself.
        f_21345_.m_25352_(0, new FloatGoal(this) {
            @Override public boolean m_8036_() {
                return !shallowWaterSteps() && !terrain.escapingWater() && super.m_8036_();
            }
        });
        // The natural AI goal receives the riding and life gate, a predicate true during non-free,
        // non-turning actions, target access and validity, a target clear, naturalCombatTick as
        // its combat step, a callback clearing enteredCombat and one reporting that life is not
        // retreating.
        f_21345_.m_25352_(1, new MonsterNaturalAiGoal(this,
                () -> !riding.busy() && !life.busy(),
                () -> !free(action()) && !turning(), this::m_5448_, this::valid,
                () -> m_6710_(null), this::naturalCombatTick, () -> enteredCombat = false,
                () -> !life.retreating()));
        // Wandering without a target: the goal runs while free or turning, but picks a new point
        // only when free, navigation is done, no resumed turn is pending and the decision timer
        // has passed.
        f_21345_.m_25352_(5, new net.minecraft.world.entity.ai.goal.Goal() {
            private int nextDecision;
            {
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return (free(action()) || action() == Action.TURN)
                        && !riding.busy() && !life.busy()
                        && m_5448_() == null;
            }

            @Override public boolean m_183429_() { return true; }

            @Override
            public void m_8037_() {
                if (!free(action()) || resumeTurnDestination != null
                        || !m_21573_().m_26571_()
                        || f_19797_ < nextDecision) return;
                // Next wander decision 80 to 140 ticks later.
                nextDecision = f_19797_ + 80 + f_19796_.m_188503_(61);
                net.minecraft.world.phys.Vec3 destination =
                        net.minecraft.world.entity.ai.util.LandRandomPos.m_148488_(
                            TigrexEntity.this, 10, 3);
                // A null result from LandRandomPos skips this decision until the timer passes
                // again.
                if (destination != null) m_21573_().m_26519_(
                        destination.f_82479_, destination.f_82480_,
                        destination.f_82481_, 0.75D);
            }

            @Override public void m_8041_() {
                m_21573_().m_26573_();
                // Stopping the goal also forgets any destination waiting behind a turn.
                resumeTurnDestination = null;
            }
        });
        f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                // Retaliation targeting is allowed only when the current target is invalid or the
                // monster is free, so an attack in progress keeps its target.
                return !riding.busy() && !life.busy()
                        && (!valid(m_5448_()) || free(action()))
                        && super.m_8036_();
            }
        });
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(FADE_START, -1L);
        super.m_8097_();
        f_19804_.m_135372_(ACTION, 0);
        f_19804_.m_135372_(REVIEW_CLIP, "");
        f_19804_.m_135372_(REVIEW_START, 0L);
        // -1 means review plays rather than freezes; rates default to 1, both sources to the idle
        // alias, and ride evades to 3.
        f_19804_.m_135372_(REVIEW_FRAME, -1F);
        f_19804_.m_135372_(PREVIOUS, 0);
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(PREVIOUS_TIME, 0F);
        f_19804_.m_135372_(OLD_RATE, 1F);
        f_19804_.m_135372_(OLD_TURN_ANGLE, 0F);
        f_19804_.m_135372_(TRANSITION_START, 0L);
        f_19804_.m_135372_(RATE, 1F);
        f_19804_.m_135372_(AGE_BASE, 0F);
        f_19804_.m_135372_(SOURCE, TigrexNativeRig.CONTRACT.aliases()
            .get("idle").source());
        f_19804_.m_135372_(OLD_SOURCE, TigrexNativeRig.CONTRACT.aliases()
            .get("idle").source());
        f_19804_.m_135372_(MIRRORED, false);
        f_19804_.m_135372_(OLD_MIRRORED, false);
        f_19804_.m_135372_(ENRAGED, false);
        f_19804_.m_135372_(TURN_ANGLE, 0F);
        f_19804_.m_135372_(RUSH_ANGLE, 0F);
        f_19804_.m_135372_(OLD_RUSH_ANGLE, 0F);
        f_19804_.m_135372_(GENERATION, 0);
        f_19804_.m_135372_(BROKEN, 0);
        f_19804_.m_135372_(HUNT_STATE, 0);
        f_19804_.m_135372_(RIDE_TIME, 0);
        f_19804_.m_135372_(RIDE_GAUGE, 0);
        f_19804_.m_135372_(RIDE_EVADES, 3);
        f_19804_.m_135372_(RIDE_GESTURE, 0);
        f_19804_.m_135372_(RIDE_GESTURE_START, 0L);
        f_19804_.m_135372_(RIDE_GESTURE_LENGTH, 1);
        f_19804_.m_135372_(MOUNT_START, 0L);
        f_19804_.m_135372_(MOUNT_ORIGIN, new org.joml.Vector3f());
        f_19804_.m_135372_(RIDE_WALL, 0);
        f_19804_.m_135372_(SEVERED, false);
    }

    /**
     * Clamped so any synched value maps to a constant.
     */
    public Action action() {
        return ACTION_VALUES[Mth.m_14045_(
            f_19804_.m_135370_(ACTION), 0, ACTION_VALUES.length - 1)];
    }

    /**
     * Ticks since START plus the partial tick, never negative even if START is ahead of the world
     * time.
     */
    public float actionAge(float partial) {
        return Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

    /**
     * Clip time in seconds at the current rate, continuous across rate changes because earlier
     * ticks live in AGE_BASE.
     */
    public float actionTime(float partial) {
        return (f_19804_.m_135370_(AGE_BASE) + actionAge(partial)
            * f_19804_.m_135370_(RATE)) / 20F;
    }
    public String nativeSource() { return f_19804_.m_135370_(SOURCE); }
    public boolean mirrored() { return f_19804_.m_135370_(MIRRORED); }
    public boolean enraged() { return f_19804_.m_135370_(ENRAGED); }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    public float rushTurnAngle() { return f_19804_.m_135370_(RUSH_ANGLE); }
    /**
     * Depends on both the clip and the selected source variant, so variants of one clip can differ
     * in length.
     */
    public double motionDuration() {
        return TigrexBehavior.duration(action().clip, nativeSource());
    }
    float motionRate() { return f_19804_.m_135370_(RATE); }
    private boolean turning() {
        return action() == Action.TURN || action() == Action.QUICK_TURN;
    }

    /**
     * Changes speed without a jump: elapsed clip ticks move into AGE_BASE and START restarts now.
     * From AGE_BASE 0 after 10 ticks at rate 1, AGE_BASE becomes 10; at rate 2, five more ticks
     * give (10 + 10) / 20 = 1 s. Zero, negative or non-finite rates throw.
     */
    public void rate(float value) {
        if (!Float.isFinite(value) || value <= 0)
            throw new IllegalArgumentException("Action rate");
        float age = actionTime(0) * 20F;
        f_19804_.m_135381_(AGE_BASE, age);
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        f_19804_.m_135381_(RATE, value);
    }

    /**
     * Free actions let navigation and the move control drive the monster; all others move by root
     * motion and make manualMotion true.
     */
    static boolean free(Action a) {
        return a == Action.IDLE || a == Action.WALK
                || a == Action.WALK_START || a == Action.WALK_END
                || a == Action.RUN || a == Action.RUN_START
                || a == Action.RUN_END || combatRun(a)
                || a == Action.RIDE_IDLE
                || a == Action.RIDE_RUN;
    }

    /**
     * After at least one full idle cycle with no target, no helper busy and navigation done, the
     * idle restarts with alternateIdle flipped, alternating between two idle sources.
     */
    void tickIdleVariation() {
        if (action() != Action.IDLE || valid(m_5448_()) || riding.busy() || life.busy()
                || !m_21573_().m_26571_()) return;
        int cycles = (int) (actionTime(0) / motionDuration());
        if (cycles < 1) return;
        alternateIdle = !alternateIdle;
        startAction(Action.IDLE, true);
    }

    void change(Action next) {
        // RIDE_WALL needs wall motion set up before the clip starts; change never restarts an
        // action that is already playing.
        if (next == Action.RIDE_WALL) wallMotion.begin(this);
        startAction(next, false);
    }

    /**
     * The single place actions change: it snapshots the outgoing action for blending and attack
     * bookkeeping, picks source and mirroring, resets timing, hit tracking and attack windows, and
     * stops navigation for committed actions.
     */
    private void startAction(Action next, boolean restart) {
        // Only run-family actions keep a review run alive.
        if (next != Action.RUN_START && next != Action.RUN && next != Action.RUN_END
                && !combatRun(next)) reviewRunUntil = 0;
        // Any action outside the terrain-jump set cancels a terrain traversal in progress.
        if (!next.name().startsWith("TERRAIN_JUMP_")) MonsterTerrainNavigation.cancel(this);
        if (restart || next != action()) {
            // Sampled before any synched field changes, so it is the pose the old action was
            // showing.
            var interrupted = localPose(actionAge(0));
            waitingDecision = false;
            Action oldAction = action();
            // Actions with attack windows report to the planner whether anything was hit;
            // emptyAttacks counts consecutive misses up to 3.
            if (!combatRig().windows(oldAction.clip).isEmpty()) {
                lastAttackDiagnosis = currentAttackDiagnosis();
                if (!m_21525_() && !riding.busy()) {
                    boolean hit = !victims.isEmpty() || !roarVictims.isEmpty();
                    attacks.completed(moveOf(oldAction), hit);
                    emptyAttacks = hit ? 0 : Math.min(3, emptyAttacks + 1);
                }
            }
            f_19804_.m_135381_(PREVIOUS, action().ordinal());
            f_19804_.m_135381_(PREVIOUS_TIME, actionTime(0));
            f_19804_.m_135381_(OLD_RATE, motionRate());
            f_19804_.m_135381_(OLD_TURN_ANGLE, f_19804_.m_135370_(TURN_ANGLE));
            f_19804_.m_135381_(TRANSITION_START, m_9236_().m_46467_());
            f_19804_.m_135381_(OLD_SOURCE, nativeSource());
            f_19804_.m_135381_(OLD_MIRRORED, mirrored());
            f_19804_.m_135381_(OLD_RUSH_ANGLE, rushTurnAngle());
            var phase = TigrexBehavior.phase(next.clip);
            boolean mirror = mirrored();
            // Mirroring is re-chosen from which side of the facing the target is on only when
            // leaving a free action, restarting, or starting a heavy bite; inside a chain the
            // previous side is kept.
            if (free(oldAction) || restart || next == Action.HEAVY_PREPARE
                    || next == Action.HEAVY) {
                var relative = valid(m_5448_())
                        ? m_5448_().m_20182_().m_82546_(m_20182_()).m_82524_(
                            (float) Math.toRadians(m_146908_()))
                        : net.minecraft.world.phys.Vec3.f_82478_;
                mirror = relative.f_82479_ > 0;
            }
            var variant = TigrexBehavior.choose(next.clip, mirror,
                    recentSources.get(next.clip), f_19796_);
            if (next == Action.RETREAT && retreatChoice != null) variant = retreatChoice;
            // RUSH_PREPARE always plays one fixed source, mirrored toward the target's side, and
            // stores the angle the procedural rush pose and yaw use.
            if (next == Action.RUSH_PREPARE) {
                net.minecraft.world.phys.Vec3 target = valid(m_5448_())
                        ? m_5448_().m_20182_().m_82546_(m_20182_())
                        : net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_());
                float angle = Mth.m_14177_((float) Math.toDegrees(
                    Math.atan2(-target.f_82479_, target.f_82481_)) - m_146908_());
                f_19804_.m_135381_(RUSH_ANGLE, angle);
                variant = new TigrexBehavior.Variant("em032_00_07053", angle > 0);
            }
            // Locomotion, turns, riding and terrain actions use the phase default source
            // unmirrored, overriding the variant chosen above.
            if (free(next) || next == Action.TURN || next == Action.QUICK_TURN
                    || next.name().startsWith("RIDE_")
                    || next.name().startsWith("TERRAIN_"))
                variant = new TigrexBehavior.Variant(phase.source(), false);
            // The alternate idle source applies only with no valid target.
            if (next == Action.IDLE && !valid(m_5448_()) && alternateIdle)
                variant = new TigrexBehavior.Variant("em042_00_00003_Loop", false);
            // Knockdown clips mirror by the side recorded for the part that caused them.
            if (next == Action.TOPPLE_START || next == Action.TOPPLE
                    || next == Action.TOPPLE_END)
                variant = new TigrexBehavior.Variant(phase.source(), reactionDownLeft);
            // Riding has the last word on the source.
            var mountedVariant = riding.sourceVariant(next);
            if (mountedVariant != null) variant = mountedVariant;
            f_19804_.m_135381_(SOURCE, variant.source());
            f_19804_.m_135381_(MIRRORED, variant.mirrored());
            recentSources.put(next.clip, variant.source());
            f_19804_.m_135381_(ACTION, next.ordinal());
            f_19804_.m_135381_(START, m_9236_().m_46467_());
            f_19804_.m_135381_(AGE_BASE, 0F);
            // Rate is the clip's base rate, 10% faster when enraged, times the status engine
            // factor; flinch and topple always play at 1.
            f_19804_.m_135381_(RATE, TigrexBehavior.rate(next.clip)
                    * (angerTicks > 0 ? 1.1F : 1F) * StatusEngine.actionRate(this));
            if (next == Action.FLINCH || next == Action.TOPPLE_START || next == Action.TOPPLE
                    || next == Action.TOPPLE_END)
                f_19804_.m_135381_(RATE, 1F);
            f_19804_.m_135381_(GENERATION, generation() + 1);
            previousMotionTime = 0;
            straightRushHit = false;
            // Rushes aim at the target's current position, or 18 blocks ahead with no target; a
            // RUSH straight after RUSH_PREPARE keeps the point chosen there.
            if (next == Action.RUSH_PREPARE) {
                rushes = enraged() ? 2 : 1;
                rushTarget = valid(m_5448_()) ? m_5448_().m_20182_()
                        : m_20182_().m_82549_(m_20154_().m_82490_(18));
            }
            if (next == Action.RUSH && oldAction != Action.RUSH_PREPARE)
                rushTarget = valid(m_5448_()) ? m_5448_().m_20182_()
                        : m_20182_().m_82549_(m_20154_().m_82490_(18));
            if (next == Action.DRIFT_RUN)
                rushTarget = valid(m_5448_()) ? m_5448_().m_20182_()
                        : m_20182_().m_82549_(m_20154_().m_82490_(18));
            // Charge contacts survive between charge-family actions, so one rush and its drifts
            // share a hit unless DRIFT_ATTACK opens a new group.
            if (!chargeFamily(next) || !chargeFamily(oldAction)) chargeContacts.clear();
            if (next == Action.RUSH_PREPARE) {
                chargeHitGroup = 0;
                deferredRushPhase = null;
            }
            if (next == Action.DRIFT_ATTACK) chargeHitGroup++;
            // A move is committed to the planner on its PREPARE or whenever it differs from the
            // outgoing action's move, so later phases of one move are not counted twice.
            var committedMove = moveOf(next);
            if (!m_21525_() && !riding.busy() && committedMove != null
                    && (next.name().endsWith("PREPARE") || committedMove != moveOf(oldAction)))
                attacks.commit(committedMove);
            victims.clear();
            roarVictims.clear();
            previousRoarAge = 0;
            rejectedReactions = 0;
            // Every action start opens a fresh attack generation, so windows never carry hits over
            // from the previous action.
            attackWindows.begin(
                    combatRig(), ++attackGeneration, combatAction(), 0, false);
            cacheTick = Long.MIN_VALUE;
            transitionPose = interrupted;
            invalidatePose();
            stoppedTicks = 0;
            movingTicks = 0;
            rockReleased = false;
            // Committed actions stop navigation and horizontal motion; LEAP_AIR keeps its full
            // velocity.
            if (!free(next)) {
                m_21573_().m_26573_();
                m_7910_(0);
                m_21564_(0);
                m_21570_(0);
                if (next != Action.LEAP_AIR)
                    m_20334_(0D, m_20184_().f_82480_, 0D);
            }
            // Only LEAP_TAKEOFF starts the leap, and anything other than LEAP_AIR stops it.
            if (next == Action.LEAP_TAKEOFF) leap.start();
            else if (next != Action.LEAP_AIR) leap.stop();
        }
    }

    static boolean chargeFamily(Action action) {
        return action == Action.RUSH_PREPARE || action == Action.RUSH
                || action == Action.DRIFT || action == Action.DRIFT_ANGRY
                || action == Action.DRIFT_ATTACK
                || action == Action.DRIFT_RUN || combatRun(action);
    }

    public static boolean combatRun(Action action) {
        return action == Action.COMBAT_RUN_START
                || action == Action.COMBAT_RUN
                || action == Action.COMBAT_RUN_END;
    }

    /**
     * A dot product of at least 0.5 between facing and target direction, 60 degrees when both are
     * unit vectors.
     */
    private boolean targetWithinDriftAngle() {
        if (!valid(m_5448_())) return false;
        var dir = m_5448_().m_20182_().m_82546_(m_20182_())
                .m_82542_(1, 0, 1).m_82541_();
        return net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_())
                .m_82526_(dir) >= 0.5;
    }

    /**
     * A combat run needs no cooldown, no detour or water escape, line of sight, facing within
     * about 32 degrees (dot over 0.85), less than 2.99 blocks of height difference and a clear
     * attack route; otherwise a plain run starts.
     */
    private Action pursuitStart(LivingEntity target) {
        if (!valid(target) || cooldown > 0 || terrain.detouring()
                || terrain.escapingWater() || !m_142582_(target)) return Action.RUN_START;
        var to = target.m_20182_().m_82546_(m_20182_());
        double facing = net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_())
                .m_82526_(to.m_82542_(1, 0, 1).m_82541_());
        return facing > 0.85 && Math.abs(to.f_82480_) < 2.99
                && TigrexEnvironment.attackRouteClear(this, target.m_20182_())
                ? Action.COMBAT_RUN_START : Action.RUN_START;
    }

    /**
     * Scales rate so one clip's root travel matches real speed. A 1 s clip covering 4 blocks with
     * 0.3 blocks moved per tick gives desired = 0.3 * 1 * 20 / 4 = 1.5, and from rate 1 one step
     * goes 25% of the way, to 1.125. Rates clamp to 0.65..2.5 and differences of 0.025 or less are
     * ignored.
     */
    public void matchStride(double distance) {
        double duration = motionDuration();
        double stride = RIG.rootDelta(nativeSource(), 0, duration, false, mirrored())
            .length() * SCALE;
        if (stride <= 0.01 || distance <= 0.001) return;
        float desired = (float) Mth.m_14008_(distance * duration * 20 / stride, 0.65, 2.5);
        float current = f_19804_.m_135370_(RATE);
        if (Math.abs(desired - current) > 0.025F) rate(Mth.m_14179_(0.25F, current, desired));
    }

    boolean turningForRide() { return turning(); }

    /**
     * During a riding finisher the rush keeps steering at 4 degrees per tick toward a target more
     * than 3 blocks away, and RUSH_PREPARE steers only during its first 80%.
     */
    void trackFinisherRush(net.minecraft.world.entity.LivingEntity target) {
        if (!valid(target)) return;
        rushTarget = target.m_20182_();
        if (action() == Action.RUSH && target.m_20182_().m_82546_(m_20182_())
                .m_165924_() > 3) {
            RideAim.turn(this, target, 4F);
            invalidatePose();
        }
        if (action() == Action.RUSH_PREPARE && actionTime(0) < motionDuration() * 0.8) {
            RideAim.turn(this, target, 4F);
            invalidatePose();
        }
    }

    /**
     * Turns the root motion between the last processed time and now into world movement. RIDE_WALL
     * hands root position to wall motion; other actions take yaw and travel from procedural turns,
     * the procedural rush wind-up or the source root, then support, leash and collision checks
     * decide how much is accepted.
     */
    private void moveSource(float now) {
        if (action() == Action.RIDE_WALL) {
            var root = RIG.rootPosition(nativeSource(), now).mul(SCALE);
            wallMotion.advance(this, new net.minecraft.world.phys.Vec3(root.x, 0, root.z),
                    RIG.rootTurn(nativeSource(), 0, now, mirrored()));
            invalidatePose();
            return;
        }
        // If time did not advance or went back, nothing moves; startAction resets
        // previousMotionTime to 0 so a new clip starts from its beginning.
        float before = Math.min(previousMotionTime, now);
        previousMotionTime = now;
        if (now <= before) return;
        float oldYaw = m_146908_();
        boolean loop = TigrexBehavior.phase(action().clip).loop();
        float yaw = turning()
                ? TigrexTurns.yaw(action() == Action.QUICK_TURN,
                    f_19804_.m_135370_(TURN_ANGLE), before / motionDuration(),
                    now / motionDuration())
                : action() == Action.RUSH_PREPARE
                ? TigrexRush.yaw(rushTurnAngle(), before, now)
                : RIG.rootTurn(nativeSource(), before, now, mirrored());
        org.joml.Vector3f delta = turning()
                ? TigrexTurns.travel(action() == Action.QUICK_TURN,
                    f_19804_.m_135370_(TURN_ANGLE), before / motionDuration(),
                    now / motionDuration())
                : action() == Action.RUSH_PREPARE
                ? TigrexRush.travel(rushTurnAngle(), before, now)
                : RIG.rootDelta(TigrexBehavior.travelSource(
                        action().clip, nativeSource()), before, now, loop, mirrored());
        // Rotates the model-space delta into world space for the current yaw and scales it to
        // blocks, in place.
        new org.joml.Matrix4f().rotateY((float) Math.toRadians(180 - oldYaw))
                .scale(SCALE).transformDirection(delta);
        float nextYaw = oldYaw + yaw;
        var travel = new net.minecraft.world.phys.Vec3(delta.x, 0, delta.z);
        // Retreat phases are scaled so they cover the distance beginRetreat chose.
        if (retreatingPose()) travel = travel.m_82490_(retreatTravelScale);
        // DRIFT_RUN keeps only the distance and travels straight along the old facing.
        if (action() == Action.DRIFT_RUN)
            travel = net.minecraft.world.phys.Vec3.m_82498_(0, oldYaw)
                    .m_82490_(travel.m_165924_());
        // Review runs stop 40 blocks from their origin: with 38 blocks done, a 3-block step is
        // shortened to 2.
        if (reviewRunUntil > 0 && m_20182_().m_82549_(travel)
                .m_82546_(reviewRunOrigin).m_165924_() > 40) {
            travel = travel.m_82490_(Math.max(0, 40 - m_20182_()
                    .m_82546_(reviewRunOrigin).m_165924_())
                    / Math.max(1.0e-4, travel.m_165924_()));
        }
        // A charge over ground that TigrexEnvironment reports as unsupported stops at once instead
        // of continuing.
        if (chargeFamily(action()) && !m_20068_()
                && !TigrexEnvironment.supportedCharge(this, travel)) {
            attackWindows.stop();
            change(action() == Action.DRIFT_RUN
                    ? Action.DRIFT_STOP : Action.RUSH_STOP);
            return;
        }
        // Stop and landing clips keep their animation but lose their travel over unsupported
        // ground.
        if ((action() == Action.RUSH_STOP || action() == Action.DRIFT_STOP
                || action() == Action.LEAP_LAND) && !m_20068_()
                && !TigrexEnvironment.supportedCharge(this, travel))
            travel = net.minecraft.world.phys.Vec3.f_82478_;
        // The same fraction limits both turn and travel, so a partly blocked step turns and moves
        // by the same share.
        float safe = TigrexEnvironment.safeFraction(
                this, travel, nextYaw, before, now);
        float acceptedYaw = oldYaw + yaw * safe;
        m_146922_(acceptedYaw);
        f_20883_ = acceptedYaw;
        f_20885_ = acceptedYaw;
        invalidatePose();
        sourceMovementChecked = true;
        float oldStep = m_274421_();
        try {
            // Charges use the raised 3.05 setting and press down by 0.08; the previous value is
            // restored in finally even if the move throws.
            if (chargeFamily(action())) m_274367_(3.05F);
            m_6478_(MoverType.SELF, travel.m_82490_(safe)
                .m_82520_(0, chargeFamily(action()) ? -0.08 : 0, 0));
        } finally {
            sourceMovementChecked = false;
            m_274367_(oldStep);
        }
        // Blocked movement sets the collision flag and clears horizontal and upward velocity.
        // Rushes, drift runs and RUSH_PREPARE past 30 reference ticks sweep once more and end as a
        // fang stick or stop; other charges stop; a blocked turn waits 40 ticks before another.
        if (safe < 1) {
            invalidatePose();
            f_19862_ = true;
            m_20334_(0, Math.min(0, m_20184_().f_82480_), 0);
            if (action() == Action.RUSH || action() == Action.DRIFT_RUN
                    || (action() == Action.RUSH_PREPARE && combatActionAge(0) >= 30)) {
                attackSweep(action());
                attackWindows.stop();
                change(TigrexEnvironment.fangObstacle(this)
                    ? Action.FANG_START : action() == Action.DRIFT_RUN
                    ? Action.DRIFT_STOP : Action.RUSH_STOP);
            }
            else if (chargeFamily(action())) {
                attackSweep(action());
                attackWindows.stop();
                change(Action.RUSH_STOP);
            }
            else if (turning()) turnRetryUntil = f_19797_ + 40;
        }
    }

    /**
     * Midpoint of the hands, placed 0.65 above the block surface found between 2 above and 4
     * below, or left at hand height if nothing is hit.
     */
    public net.minecraft.world.phys.Vec3 rockOrigin() {
        var left = bonePoint("L_hand", new org.joml.Vector3f(), 0);
        var right = bonePoint("R_hand", new org.joml.Vector3f(), 0);
        var center = left.m_82549_(right).m_82490_(0.5);
        var hit = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
            center.m_82520_(0, 2, 0), center.m_82520_(0, -4, 0),
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        return new net.minecraft.world.phys.Vec3(center.f_82479_,
            hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
            ? hit.m_82450_().f_82480_ + 0.65 : center.f_82480_, center.f_82481_);
    }

    public boolean beginTurn(float desiredYaw, boolean quick) {
        return beginTurn(desiredYaw, quick, false);
    }

    boolean beginFinisherTurn(float desiredYaw, boolean quick) {
        return beginTurn(desiredYaw, quick, true);
    }

    boolean beginRidingAttackTurn(float desiredYaw) {
        return riding.controlled() && beginTurn(desiredYaw, true, true);
    }

    /**
     * Refused during committed actions unless waiting to decide, while riding or life is busy
     * (finisher turns excepted when a rider controls), and before turnRetryUntil. With desired 350
     * and yaw 10 the request is 340 and the wrapped angle -20, a 20 degree turn the short way;
     * under 18 degrees no turn starts.
     */
    private boolean beginTurn(float desiredYaw, boolean quick, boolean finisher) {
        if ((!free(action()) && !waitingDecision && (!finisher || !riding.controlled()))
                || (riding.busy() && (!finisher || !riding.controlled()))
                || life.busy()
                || f_19797_ < turnRetryUntil) return false;
        float requested = desiredYaw - m_146908_();
        float angle = Mth.m_14177_(requested);
        // An exact -180 is flipped to 180 when the request was positive, so a half turn goes the
        // way it was asked.
        if (angle == -180F && requested > 0F) angle = 180F;
        if (Math.abs(angle) < 18F) return false;
        change(quick ? Action.QUICK_TURN : Action.TURN);
        // Set after change so startAction has already recorded the previous angle as
        // OLD_TURN_ANGLE.
        f_19804_.m_135381_(TURN_ANGLE, angle);
        invalidatePose();
        return true;
    }

    public boolean holdingCombatRecovery() { return waitingDecision; }

    /**
     * Stops motion and waits for continueCombatDecision; cooldown is cleared so that decision may
     * attack at once. Every call here passes 0, so the decision comes on the next tickAction.
     */
    private void holdCombatRecovery(int ticks) {
        attackWindows.stop();
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        waitingDecision = true;
        decisionAt = m_9236_().m_46467_() + ticks;
        cooldown = 0;
    }

    /**
     * Order: wait for decisionAt, give up on an invalid target, follow a detour, then finish any
     * positioned move (turn, attack when ready, or retreat again at most twice), then choose a
     * fresh move, and finally turn or close in.
     */
    private void continueCombatDecision() {
        if (m_9236_().m_46467_() < decisionAt) return;
        var target = m_5448_();
        if (!valid(target) || m_21525_() || riding.busy() || life.busy()) {
            change(Action.IDLE);
            return;
        }
        if (terrain.detouring()) {
            change(Action.RUN_START);
            terrain.pursue(target);
            return;
        }
        if (positionedMove != null) {
            var move = positionedMove;
            float desired = TigrexReach.facing(this, target, opening(move));
            if (beginTurn(desired, true)) return;
            // A heavy bite also counts as ready when the target is under the body.
            if (TigrexReach.ready(this, target, move)
                    || (move == TigrexAttackPlanner.Move.HEAVY
                        && TigrexReach.underBody(this, target))) {
                positionedMove = null;
                positionAttempts = 0;
                startCombatMove(move, true);
                return;
            }
            if (positionAttempts < 2 && beginRetreat(target)) return;
            positionedMove = null;
            positionAttempts = 0;
        }
        if (!terrain.detouring() && chooseCombatMove()) return;
        // With no move available the monster faces the terrain destination, then runs when the
        // target is beyond 10 blocks and walks otherwise.
        var to = terrain.destination(target).m_82546_(m_20182_());
        float desired = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        if (beginTurn(desired, true)) return;
        change(m_20270_(target) > 10F ? pursuitStart(target) : Action.WALK_START);
        terrain.pursue(target);
    }

    /**
     * Move families reported to the planner; BACKSTEP counts as CHECK here, and actions outside
     * the table give null.
     */
    private static TigrexAttackPlanner.Move moveOf(Action action) {
        return switch (action) {
            case BITE_PREPARE, BITE, RUSH_BITE, DRIFT_BITE -> TigrexAttackPlanner.Move.BITE;
            case HEAVY_PREPARE, HEAVY -> TigrexAttackPlanner.Move.HEAVY;
            case CHECK_PREPARE, CHECK, BACKSTEP -> TigrexAttackPlanner.Move.CHECK;
            case TAIL, BACK_TAIL, RUSH_TAIL, DRIFT_TAIL -> TigrexAttackPlanner.Move.TAIL;
            case ROAR_PREPARE, ROAR, RUSH_ROAR -> TigrexAttackPlanner.Move.ROAR;
            case ROCK_PREPARE, ROCK_MR_PREPARE, ROCK -> TigrexAttackPlanner.Move.ROCK;
            case LEAP_PREPARE, RUSH_LEAP_PREPARE, RUSH_DRIFT_LEAP_PREPARE, LEAP_TAKEOFF, LEAP_AIR, LEAP_LAND -> TigrexAttackPlanner.Move.LEAP;
            case SLAM_PREPARE, SLAM_LONG_PREPARE, SLAM, SLAM_ANGRY -> TigrexAttackPlanner.Move.SLAM;
            case RUSH_PREPARE, RUSH, DRIFT, DRIFT_ANGRY, DRIFT_RUN, DRIFT_ATTACK -> TigrexAttackPlanner.Move.RUSH;
            default -> null;
        };
    }

    /**
     * Opening action for a move: tail picks BACK_TAIL when the target is behind (dot below 0),
     * rock uses its enraged variant, and a slam against a target over 10 blocks away uses the long
     * wind-up.
     */
    private Action opening(TigrexAttackPlanner.Move move) {
        var target = m_5448_();
        double facing = valid(target) ? net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_())
                .m_82526_(target.m_20182_().m_82546_(m_20182_())
                    .m_82542_(1, 0, 1).m_82541_()) : 1;
        return switch (move) {
            case BITE -> Action.BITE_PREPARE;
            case HEAVY -> Action.HEAVY_PREPARE;
            case CHECK -> Action.CHECK_PREPARE;
            case RUSH -> Action.RUSH_PREPARE;
            case TAIL -> facing < 0 ? Action.BACK_TAIL : Action.TAIL;
            case ROAR -> Action.ROAR_PREPARE;
            case ROCK -> enraged() ? Action.ROCK_MR_PREPARE : Action.ROCK_PREPARE;
            case LEAP -> Action.LEAP_PREPARE;
            case SLAM -> valid(target) && m_20270_(target) > 10F
                    ? Action.SLAM_LONG_PREPARE : Action.SLAM_PREPARE;
            case BACKSTEP -> Action.BACKSTEP;
        };
    }

    private void startCombatMove(TigrexAttackPlanner.Move move, boolean newChain) {
        if (newChain) {
            chainedActions = 0;
            chainFromRush = false;
        }
        // An enraged leap queues 1 or 2 extra leaps.
        leapRemaining = move == TigrexAttackPlanner.Move.LEAP && enraged()
                ? 1 + f_19796_.m_188503_(2) : 0;
        startAction(opening(move), true);
    }

    /**
     * Returns true when it started something. Needs a valid, visible target within 2.05 blocks of
     * height, the monster on the ground and no cooldown. An underbody target or repeated close
     * misses lead to a retreat first; an eligible move must then be faced within 25 degrees, rush
     * and tail exempt, or a turn starts with the move saved.
     */
    private boolean chooseCombatMove() {
        var target = m_5448_();
        if (!valid(target) || terrain.escapingWater() || cooldown > 0 || !m_20096_()
                || !m_142582_(target) || Math.abs(target.m_20186_() - m_20186_()) > 2.05)
            return false;
        boolean underneath = TigrexReach.underBody(this, target);
        if ((underneath || (emptyAttacks >= 2 && m_20270_(target) < 12F))
                && positionAttempts < 2) {
            if (underneath)
                positionedMove = TigrexAttackPlanner.Move.BITE;
            if (beginRetreat(target)) return true;
        }
        var choice = attacks.selectEligible(
                move -> TigrexReach.ready(this, target, move)
                        && (!underneath || move != TigrexAttackPlanner.Move.BITE
                            && move != TigrexAttackPlanner.Move.CHECK),
                f_19796_::m_188500_);
        if (choice == null) {
            if (m_20270_(target) < 12F && positionAttempts < 2
                    && beginRetreat(target)) return true;
            return false;
        }
        // The twelfth chosen attack since rest becomes TIRED instead.
        if (++attacksSinceRest >= 12) {
            attacksSinceRest = 0;
            change(Action.TIRED);
            return true;
        }
        float desired = TigrexReach.facing(this, target, opening(choice));
        if (Math.abs(Mth.m_14177_(
                desired - m_146908_())) > 25F
                && choice != TigrexAttackPlanner.Move.RUSH
                && choice != TigrexAttackPlanner.Move.TAIL) {
            positionedMove = choice;
            if (beginTurn(desired, true)) return true;
            positionedMove = null;
        }
        positionAttempts = 0;
        startCombatMove(choice, true);
        return true;
    }

    public boolean beginRetreat(LivingEntity target) { return beginRetreat(target, false); }
    boolean beginFinisherRetreat(LivingEntity target) { return beginRetreat(target, true); }

    /**
     * Backs straight away from the target to set up a move, a bite by default. The target must be
     * roughly ahead or a turn starts first; then candidate distances are scored, the path checked
     * for support and collisions, and the retreat clip scaled to the chosen distance. A started
     * retreat blocks another for 240 ticks.
     */
    private boolean beginRetreat(LivingEntity target, boolean finisher) {
        if (!valid(target) || f_19797_ < retreatRetryAt
                || (riding.busy() && (!finisher || !riding.finishing()))
                || (!free(action()) && !waitingDecision) || !m_20096_()) return false;
        var move = positionedMove;
        if (!finisher && TigrexReach.underBody(this, target)) move = TigrexAttackPlanner.Move.BITE;
        if (move == null) move = TigrexAttackPlanner.Move.BITE;
        positionedMove = move;
        var to = target.m_20182_().m_82546_(m_20182_());
        float heading = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        if (Math.abs(Mth.m_14177_(
                heading - m_146908_())) > 25F && beginTurn(heading, true, finisher)) return true;
        // Native distance covered by the three retreat phases together, in blocks.
        double nativeDistance = 0;
        for (String phase : new String[]{ "retreat", "retreat_air", "retreat_land" }) {
            var variant = TigrexBehavior.choose(phase, false);
            nativeDistance += RIG.rootDelta(variant.source(), 0,
                    TigrexBehavior.duration(phase, variant.source()), false, false).length()
                    * SCALE;
        }
        double distance = to.m_165924_();
        // The default is 9 minus the current distance, clamped to 5..9, so 2 blocks away gives 7.
        // A candidate scores higher the closer its end point is to 9 blocks from the target, minus
        // 0.02 per degree the opening would still have to turn; candidates that cannot reach are
        // skipped.
        double wanted = Mth.m_14008_(9D - distance, 5D, 9D), best = Double.NEGATIVE_INFINITY;
        for (double candidate : new double[]{ 5D, 6.5D, 8D, 9D }) {
            var end = m_20182_().m_82549_(net.minecraft.world.phys.Vec3.m_82498_(
                    0, m_146908_()).m_82490_(-candidate));
            float aim = TigrexReach.facingAt(this, target, opening(move), end, m_146908_());
            if (!TigrexReach.reachesFrom(this, target, move, end, aim)) continue;
            double score = -Math.abs(end.m_82554_(target.m_20182_()) - 9D)
                    - Math.abs(Mth.m_14177_(aim - m_146908_())) * 0.02;
            if (score > best) {
                best = score;
                wanted = candidate;
            }
        }
        var travel = net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_()).m_82490_(-wanted);
        // Failure clears the positioned move so callers do not wait on a retreat that never
        // started.
        if (!TigrexEnvironment.supportedCharge(this, travel)) {
            positionedMove = null;
            return false;
        }
        // Eight evenly spaced offsets along the path must each pass m_45756_ for the moved box.
        for (int sample = 1; sample <= 8; sample++) {
            if (!m_9236_().m_45756_(this, m_20191_().m_82383_(
                    travel.m_82490_(sample / 8D)))) {
                positionedMove = null;
                return false;
            }
        }
        // Clip travel is scaled to the chosen distance: 8 blocks wanted from 6 native gives 1.333.
        retreatTravelScale = (float) (wanted / Math.max(0.01, nativeDistance));
        retreatChoice = TigrexBehavior.choose("retreat", false);
        retreatRetryAt = f_19797_ + 240;
        if (!finisher) {
            positionAttempts++;
            emptyAttacks = 0;
            chainedActions = 0;
            chainFromRush = false;
        }
        change(Action.RETREAT);
        return true;
    }

    /**
     * Movement from outside root motion is limited by safeFraction too, with the vertical part
     * passed through verticalTravel; retraction, root motion already checked, the client, missing
     * parts, death and tiny moves pass straight through.
     */
    @Override
    public void m_6478_(MoverType type, net.minecraft.world.phys.Vec3 travel) {
        if (RideCollision.retracting(this)) {
            super.m_6478_(type, travel);
            return;
        }
        if (sourceMovementChecked || m_9236_().f_46443_ || parts == null
                || !m_6084_() || travel.m_165925_() < 1.0e-7) {
            super.m_6478_(type, travel);
            return;
        }
        float now = actionTime(0);
        float safe = TigrexEnvironment.safeFraction(this, travel, m_146908_(), now, now);
        super.m_6478_(type, new net.minecraft.world.phys.Vec3(
            travel.f_82479_ * safe,
            TigrexEnvironment.verticalTravel(this, travel.f_82480_),
            travel.f_82481_ * safe));
        if (safe < 1) {
            f_19862_ = true;
            m_20334_(0, m_20184_().f_82480_, 0);
        }
    }

    private boolean retreatingPose() {
        return action() == Action.RETREAT
                || action() == Action.RETREAT_AIR
                || action() == Action.RETREAT_LAND;
    }

    /**
     * Fixed follow-ups come first (slam release, drift chain), then links from
     * TigrexBehavior.next, then riding, then target-dependent chains. chainedActions counts each
     * follow-up and ends the chain in IDLE after the third.
     */
    private Action followup(Action completed) {
        if (completed == Action.SLAM_PREPARE || completed == Action.SLAM_LONG_PREPARE)
            return enraged() ? Action.SLAM_ANGRY : Action.SLAM;
        if (completed == Action.DRIFT_ANGRY) return Action.DRIFT_RUN;
        if (completed == Action.DRIFT) {
            chainFromRush = true;
            return Action.DRIFT_ATTACK;
        }
        if (completed == Action.DRIFT_ATTACK) {
            if (deferredRushPhase != null) {
                var next = deferredRushPhase;
                deferredRushPhase = null;
                return next;
            }
            return rushFollowup();
        }
        String linked = TigrexBehavior.next(completed.clip);
        if (linked != null) {
            for (var action : ACTION_VALUES) {
                if (action.clip.equals(linked)) return action;
            }
        }
        if (riding.controlled()) return Action.RIDE_IDLE;
        if (!valid(m_5448_())) return Action.IDLE;
        double distance = m_20270_(m_5448_());
        // After a leap: queued enraged leaps first, then TIRED if the chain came from a rush or
        // already had a follow-up, otherwise one close follow-up (heavy bite under the body, bite
        // within 11) or a rush.
        if (completed == Action.LEAP_LAND) {
            if (leapRemaining > 0) {
                leapRemaining--;
                return Action.LEAP_PREPARE;
            }
            if (chainFromRush || chainedActions > 0) {
                chainFromRush = false;
                chainedActions = 0;
                return Action.TIRED;
            }
            chainedActions++;
            return distance < 11 ? TigrexReach.underBody(this, m_5448_())
                    ? Action.HEAVY_PREPARE : Action.BITE_PREPARE : Action.RUSH_PREPARE;
        }
        if (++chainedActions > 3) {
            chainedActions = 0;
            chainFromRush = false;
            return Action.IDLE;
        }
        return switch (completed) {
            case RUSH_STOP, DRIFT_STOP, ROAR, RUSH_ROAR, CHECK, TAIL,
                    BACK_TAIL, HEAVY, FLINCH, FANG_END -> Action.IDLE;
            case BITE -> distance < 11 ? Action.HEAVY_PREPARE : Action.IDLE;
            case RUSH_TAIL, DRIFT_TAIL -> enraged() ? Action.TAIL : Action.TIRED;
            case BACKSTEP -> afterBackstep();
            case SLAM, SLAM_ANGRY -> slamFollowup();
            case ROCK -> distance > 12 ? Action.LEAP_PREPARE : Action.IDLE;
            default -> Action.IDLE;
        };
    }
    /**
     * Picks a follow-up among bite, heavy, tail and rush that can continue from here; with none,
     * the monster idles with a heavy bite (target underneath) or a bite queued as positionedMove.
     */
    private Action slamFollowup() {
        var target = m_5448_();
        if (!valid(target)) return Action.IDLE;
        boolean underneath = TigrexReach.underBody(this, target);
        var choice = attacks.selectEligible(move ->
                (move == TigrexAttackPlanner.Move.BITE
                    || move == TigrexAttackPlanner.Move.HEAVY
                    || move == TigrexAttackPlanner.Move.TAIL
                    || move == TigrexAttackPlanner.Move.RUSH)
                    && (!underneath || move != TigrexAttackPlanner.Move.BITE)
                    && TigrexReach.continuation(this, target, move),
                f_19796_::m_188500_);
        if (choice != null) return opening(choice);
        positionedMove = underneath ? TigrexAttackPlanner.Move.HEAVY
                : TigrexAttackPlanner.Move.BITE;
        return Action.IDLE;
    }

    /**
     * Within 11 blocks heavy bite, roar or check are allowed, farther away rock, leap or rush;
     * with none possible the matching heavy bite or leap is queued.
     */
    private Action afterBackstep() {
        var target = m_5448_();
        if (!valid(target)) return Action.IDLE;
        double distance = m_20270_(target);
        var choice = attacks.selectEligible(move ->
                (distance < 11
                    ? move == TigrexAttackPlanner.Move.HEAVY
                        || move == TigrexAttackPlanner.Move.ROAR
                        || move == TigrexAttackPlanner.Move.CHECK
                    : move == TigrexAttackPlanner.Move.ROCK
                    || move == TigrexAttackPlanner.Move.LEAP
                    || move == TigrexAttackPlanner.Move.RUSH)
                    && TigrexReach.continuation(this, target, move),
                f_19796_::m_188500_);
        if (choice != null) return opening(choice);
        positionedMove = distance < 11 ? TigrexAttackPlanner.Move.HEAVY
                : TigrexAttackPlanner.Move.LEAP;
        return Action.IDLE;
    }

    /**
     * Distance is divided by 1.6146154 before these thresholds. In those units: under 2 and ahead
     * backsteps, up to 6.5 and ahead bites, up to 4.5 and behind swipes the tail, up to 5 roars,
     * 7..13 squarely ahead and grounded leaps, anything else stops. After a drift the drift
     * variants are used.
     */
    private Action rushFollowup() {
        boolean afterDrift = action() == Action.DRIFT
                || action() == Action.DRIFT_ANGRY
                || action() == Action.DRIFT_ATTACK
                || action() == Action.DRIFT_RUN;
        var target = m_5448_();
        if (!valid(target) || !m_142582_(target)) return afterDrift
                ? Action.DRIFT_STOP : Action.RUSH_STOP;
        double distance = m_20270_(target) / 1.6146154F;
        var to = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        double facing = net.minecraft.world.phys.Vec3
            .m_82498_(0, m_146908_()).m_82526_(to);
        if (distance < 2 && facing > 0.5) return Action.BACKSTEP;
        if (distance <= 6.5 && facing > 0.55)
            return afterDrift ? Action.DRIFT_BITE : Action.RUSH_BITE;
        if (distance <= 4.5 && facing < 0.25)
            return afterDrift ? Action.DRIFT_TAIL : Action.RUSH_TAIL;
        if (distance <= 5) return Action.RUSH_ROAR;
        if (distance >= 7 && distance <= 13 && facing > 0.85 && m_20096_())
            return afterDrift ? Action.RUSH_DRIFT_LEAP_PREPARE : Action.RUSH_LEAP_PREPARE;
        return afterDrift ? Action.DRIFT_STOP : Action.RUSH_STOP;
    }

    /**
     * Three rocks fan out at -18, 0 and 18 degrees from the facing, each carrying the planner
     * sequence; a null from the entity type skips that rock.
     */
    private void releaseRocks() {
        var from = rockOrigin();
        for (float offset : new float[]{ -18, 0, 18 }) {
            var rock = TigrexModule.ROCK.get().m_20615_(m_9236_());
            if (rock == null) continue;
            rock.m_5602_(this);
            rock.attackSequence(attacks.sequence());
            rock.m_146884_(from);
            rock.m_146922_(m_146908_() + offset);
            var velocity = net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_() + offset);
            rock.m_20256_(velocity.m_82490_(TigrexRock.SPEED)
                .m_82520_(0, TigrexRock.LIFT, 0));
            m_9236_().m_7967_(rock);
        }
    }

    @Override
    public void beginMonsterKnockdown() { beginPartKnockdown(-1); }

    /**
     * Part 2 or 4 knocks the monster down to the left; -1 from a general knockdown does not.
     * Chains are cancelled, a controlling rider is removed and at least 15 ticks of cooldown
     * follow.
     */
    private void beginPartKnockdown(int part) {
        reactionDownLeft = part == 2 || part == 4;
        cancelPartContinuation();
        if (riding.controlled()) riding.exit();
        change(Action.TOPPLE_START);
        m_20242_(false);
        m_20334_(0, Math.min(0, m_20184_().f_82480_), 0);
        cooldown = Math.max(cooldown, 15);
    }

    /**
     * Status damage skips part resolution and goes straight to the inherited m_6469_, but never
     * for dead or captured monsters.
     */
    @Override public boolean receiveStatusDamage(
            net.minecraft.world.damagesource.DamageSource source, float amount) {
        return m_6084_() && !life.captured() && super.m_6469_(source, amount);
    }

    @Override public boolean canStartAilment() { return m_6084_() && m_20096_() && !riding.busy() && !life.busy(); }

    /**
     * Returns true when the flash owns this tick. Interruption drops a FLASH_ action to IDLE.
     * Otherwise the first active tick starts a grounded or falling flash, and every owned tick
     * clears motion, targets and hits and keeps rate 1 before stepping the flash clips.
     */
    private boolean tickFlash(boolean interrupted) {
        boolean active = HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH;
        if (interrupted) {
            if (flashOwned && action().name().startsWith("FLASH_")) change(Action.IDLE);
            flashOwned = false;
            return false;
        }
        if (!active && !flashOwned) return false;
        if (!flashOwned) {
            flashOwned = true;
            change(m_20096_() ? Action.FLASH_START : Action.FLASH_FALL_START);
            m_20242_(false);
        }
        m_21573_().m_26573_();
        m_6710_(null);
        m_7910_(0);
        m_21564_(0);
        m_21570_(0);
        attackWindows.stop();
        chargeContacts.clear();
        victims.clear();
        roarVictims.clear();
        if (motionRate() != 1) rate(1);
        Action current = action();
        // If something else replaced the flash action, ownership ends.
        if (!current.name().startsWith("FLASH_")) {
            flashOwned = false;
            return false;
        }
        boolean falling = current == Action.FLASH_FALL_START
                || current == Action.FLASH_FALL_AIR || current == Action.FLASH_FALL_LOOP;
        // A falling flash lands once the ground is reached; otherwise clips advance when they
        // finish, and FLASH_HOLD restarts while the flash lasts.
        if (falling && m_20096_()) change(Action.FLASH_FALL_LAND);
        else if (actionTime(0) >= motionDuration()) {
            if (current == Action.FLASH_HOLD && active) startAction(Action.FLASH_HOLD, true);
            else change(switch (current) {
                case FLASH_START -> active ? Action.FLASH_HOLD : Action.FLASH_END;
                case FLASH_FALL_START -> Action.FLASH_FALL_AIR;
                case FLASH_FALL_AIR -> Action.FLASH_FALL_LOOP;
                case FLASH_FALL_LAND -> Action.FLASH_GETUP;
                case FLASH_GETUP -> active ? Action.FLASH_HOLD : Action.FLASH_END;
                case FLASH_END -> Action.IDLE;
                default -> current;
            });
        }
        if (action() == Action.FLASH_HOLD && !active) change(Action.FLASH_END);
        // Returning to IDLE releases ownership but still reports this tick as handled.
        if (action() == Action.IDLE) {
            flashOwned = false;
            return true;
        }
        // Runs the normal action step so any root motion in the flash clip applies; tickAction
        // returns right after it for FLASH_ actions.
        tickAction();
        return true;
    }

    public long combatSequence() { return attacks.sequence(); }
    @Override
    public int beginAilment(StatusType type) {
        m_21573_().m_26573_();
        m_20242_(false);
        change(switch (type) {
            case SLEEP -> Action.SLEEP_START;
            case PARALYSIS -> Action.TRAP_START;
            default -> Action.TOPPLE_START;
        });
        f_19804_.m_135381_(RATE, 1F);
        return type == StatusType.SLEEP ? (int) Math.ceil(motionDuration() * 20D) : 0;
    }
    @Override
    public void tickAilment(StatusType type, int age) {
        // Start clips move into their loop when finished; rate stays 1 for the whole ailment.
        if (actionTime(0) >= motionDuration()) {
            if (action() == Action.SLEEP_START) change(Action.SLEEP);
            else if (action() == Action.TRAP_START) change(Action.TRAP);
            else if (action() == Action.TOPPLE_START) change(Action.TOPPLE);
        }
        f_19804_.m_135381_(RATE, 1F);
    }
    @Override
    public int endAilment(StatusType type) {
        if (type == StatusType.PARALYSIS) {
            change(Action.IDLE);
            return 0;
        }
        change(type == StatusType.SLEEP ? Action.SLEEP_END : Action.TOPPLE_END);
        f_19804_.m_135381_(RATE, 1F);
        return (int) Math.ceil(motionDuration() * 20D);
    }
    @Override
    public void finishAilment() { if (m_6084_()) change(Action.IDLE); }
    @Override
    public void restoreAilment(StatusType type, int age, int recoveryRemaining) {
        if (recoveryRemaining > 0) {
            int duration = endAilment(type);
            f_19804_.m_135381_(START, f_19804_.m_135370_(START)
                    - Math.max(0, duration - recoveryRemaining));
        } else {
            beginAilment(type);
            f_19804_.m_135381_(START, m_9236_().m_46467_() - age);
            tickAilment(type, age);
        }
    }

    @Override public boolean nativeKnockdownPose() {
        return action() == Action.TOPPLE_START || action() == Action.TOPPLE
                || action() == Action.TOPPLE_END;
    }

    @Override
    public boolean tickMonsterKnockdown() {
        m_20242_(false);
        if (action() != Action.TOPPLE_START && action() != Action.TOPPLE
                && action() != Action.TOPPLE_END) return false;
        if (m_20096_() || m_20072_()) tickAction();
        return action() == Action.TOPPLE_START || action() == Action.TOPPLE
                || action() == Action.TOPPLE_END;
    }

    public void reviewEnraged(boolean angry) {
        // Review hook: 1200 ticks of rage starting with a roar, or none.
        angerTicks = angry ? 1200 : 0;
        f_19804_.m_135381_(ENRAGED, angry);
        if (angry) reviewAttack(Action.ROAR_PREPARE);
    }

    /**
     * Leaves review without starting an action; bumping GENERATION makes clients begin a new blend
     * from the pose they show.
     */
    public void cancelReview() {
        reviewRunUntil = 0;
        attackWindows.stop();
        chargeContacts.clear();
        victims.clear();
        roarVictims.clear();
        riding.exit();
        m_21573_().m_26573_();
        m_6710_(null);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        f_19804_.m_135381_(REVIEW_CLIP, "");
        f_19804_.m_135381_(GENERATION, generation() + 1);
    }

    /**
     * Applies a fixed test hit to one part, 280 * 0.18 = 50.4 for the head and 240 * 0.18 = 43.2
     * elsewhere, then reacts like real damage.
     */
    public void reviewPart(TigrexParts.Part part) {
        var result = anatomy.accepted(part, 0,
                (part == TigrexParts.Part.HEAD ? 280D : 240D) * 0.18, 0);
        f_19804_.m_135381_(BROKEN, anatomy.save().brokenMask());
        if (result.knockdown()) beginPartKnockdown(part.ordinal());
        else if (result.flinch()) flinchPart(part.ordinal(),
                result.high() || result.newlyBroken());
    }

    /**
     * The flinch source depends on the part and on whether the hit was large; parts 3 and 5 mirror
     * it.
     */
    private void flinchPart(int part, boolean large) {
        cancelPartContinuation();
        startAction(Action.FLINCH, true);
        f_19804_.m_135381_(SOURCE, large ? part == 0 ? "em042_00_03006"
                : part == 2 || part == 3 ? "em042_00_03008" : "em042_00_03010"
                : part == 4 || part == 5 || part == 6 ? "em042_00_03004"
                : part == 2 || part == 3 ? "em042_00_03002" : "em042_00_03001");
        f_19804_.m_135381_(MIRRORED, part == 3 || part == 5);
        invalidatePose();
    }

    public boolean tailSevered() { return f_19804_.m_135370_(SEVERED); }

    private void tailLossReaction() {
        cancelPartContinuation();
        startAction(Action.FLINCH, true);
        f_19804_.m_135381_(SOURCE, "em042_00_03035");
        f_19804_.m_135381_(MIRRORED, false);
        invalidatePose();
    }

    /**
     * Drops every pending chain and hit record and stops movement so the reaction starts clean.
     */
    private void cancelPartContinuation() {
        deferredRushPhase = null;
        positionedMove = null;
        chainFromRush = false;
        rushes = 0;
        leapRemaining = 0;
        chainedActions = 0;
        waitingDecision = false;
        attackWindows.stop();
        chargeContacts.clear();
        victims.clear();
        roarVictims.clear();
        m_21573_().m_26573_();
        m_7910_(0);
        m_21564_(0);
        m_21570_(0);
    }

    public int partStaggers(TigrexParts.Part part) {
        return anatomy.save().staggers()[part.ordinal()];
    }

    @Override public ResourceLocation combatRigId() { return new ResourceLocation("mhr", "tigrex"); }
    /**
     * Rebuilt only when poseMatrices hands out a new array or the origin moves.
     */
    @Override public CombatRigPose combatRigPose(float partial) {
        var matrices = poseMatrices(partial);
        var origin = poseOrigin(partial);
        if (configuredPose == null || configuredMatrices != matrices
                || !origin.equals(configuredOrigin)) {
            configuredPose = dev.mhr.creature.tigrex.TigrexCombatRig
                .pose(origin, matrices);
            configuredMatrices = matrices;
            configuredOrigin = origin;
        }
        return configuredPose;
    }
    /**
     * Attack windows are looked up by this name: the review clip, rush during a riding launch,
     * otherwise the Action clip.
     */
    @Override public String combatAction() {
        return sourceReviewing() ? f_19804_.m_135370_(REVIEW_CLIP)
                : riding.launching() ? "rush" : action().clip;
    }
    void beginRidingLaunch() { startAction(Action.RIDE_RUN, true); }
    boolean struckDuringAction(UUID target) { return victims.contains(target); }
    /**
     * Length of the clip the attack windows were authored against: the contract alias source when
     * the clip has one, otherwise the phase default.
     */
    private double attackReferenceDuration() {
        var alias = TigrexNativeRig.CONTRACT.aliases().get(action().clip);
        return RIG.duration(alias == null
                ? TigrexBehavior.phase(action().clip).source() : alias.source());
    }
    /**
     * Converts playback time to ticks of the reference clip so windows line up on any variant:
     * with a 1.5 s variant, a 1.2 s reference and 0.75 s played, age = 0.75 * 1.2 / 1.5 * 20 = 12.
     * Review uses the frozen frame or ticks since REVIEW_START.
     */
    @Override public float combatActionAge(float partial) {
        if (!sourceReviewing()) return (float) (actionTime(partial) * attackReferenceDuration()
                / motionDuration() * 20D);
        float frame = f_19804_.m_135370_(REVIEW_FRAME);
        return frame >= 0
                ? frame / TigrexNativeRig.CONTRACT.frames_per_second() * 20F
                : m_9236_().m_46467_() - f_19804_.m_135370_(REVIEW_START) + partial;
    }
    /**
     * Parts stop taking part in combat once the corpse fades.
     */
    @Override public boolean combatPartEnabled(String id) { return !corpse.fading(); }
    /**
     * Added to every hurt volume by poseVolumes.
     */
    @Override public double hurtPadding() { return 0.2; }
    /**
     * Shapes on hidden severed tail bones are left out of hurt, movement and attack volumes.
     */
    public boolean shapeEnabled(CombatRigProfile.Shape shape) {
        return visibleBone(TigrexCombatRig.SKELETON.index(shape.bone()));
    }
    private java.util.List<String> enabledShapes(java.util.List<String> ids) {
        return ids.stream()
                .filter(id -> shapeEnabled(combatRig().shape(id))).toList();
    }
    @Override public java.util.List<CombatVolume> precisePoseVolumes(float partial) {
        var profile = combatRig();
        var ids = profile.shapes().stream()
                .filter(shape -> shape.role() == CombatRigProfile.Role.HURT
                        && shapeEnabled(shape))
                .map(CombatRigProfile.Shape::id).toList();
        return combatRigPose(partial).selected(profile, ids, this::combatPartEnabled);
    }
    @Override public java.util.List<CombatVolume> movementVolumes(float partial) {
        var profile = combatRig();
        var ids = profile.shapes().stream()
                .filter(shape -> shape.role() == CombatRigProfile.Role.MOVEMENT
                        && shapeEnabled(shape))
                .map(CombatRigProfile.Shape::id).toList();
        return combatRigPose(partial).selected(profile, ids, this::combatPartEnabled);
    }
    /**
     * No volumes during review, after death, for actions without windows, for a combat run that
     * moved under 0.05 blocks this tick, or outside the span TigrexStrikes reports as active.
     */
    @Override public java.util.List<CombatVolume> activeAttackVolumes(float partial) {
        if (sourceReviewing() || !m_6084_() || combatRig().windows(combatAction()).isEmpty())
            return java.util.List.of();
        if (combatRun(action()) && m_20182_().m_82546_(previousPosition).m_165925_() < 0.0025)
            return java.util.List.of();
        if (!TigrexStrikes.active(combatAction(), combatActionAge(partial))) return java.util.List.of();
        var profile = combatRig();
        var pose = combatRigPose(partial);
        var volumes = new ArrayList<CombatVolume>();
        float age = combatActionAge(partial);
        for (var window : profile.windows(combatAction())) if (window.activeAt(age))
            volumes.addAll(pose.selected(profile, enabledShapes(window.shapes()), this::combatPartEnabled));
        return java.util.List.copyOf(volumes);
    }
    @Override public Set<String> previewActions() { return TigrexNativeRig.CONTRACT.motions().keySet(); }
    @Override public boolean previewPaused() { return sourceReviewing() && f_19804_.m_135370_(REVIEW_FRAME) >= 0F; }
    @Override
    public void previewAt(String action, float tick) {
        if (!previewActions().contains(action) || !Float.isFinite(tick)
                || tick < 0 || tick > RIG.duration(action) * 20D)
            throw new IllegalArgumentException("Invalid source preview tick");
        reviewSource(action, tick * TigrexNativeRig.CONTRACT.frames_per_second() / 20F);
    }
    @Override public void resumePreview() { reviewAttack(Action.IDLE); }
    /**
     * Roar origin is the centre of the first roar window's shapes, with the entity box as second
     * argument.
     */
    public net.minecraft.world.phys.Vec3 roarOrigin() {
        var profile = combatRig(); var shape = profile.windows("roar").get(0).shapes();
        var head = combatRigPose(0).selected(profile, enabledShapes(shape), this::combatPartEnabled);
        return ConfiguredCombatBody.bounds(head, m_20191_()).m_82399_();
    }

    /**
     * The roar lands between reference ages 10.333 and 13.333; starting from the previous age
     * means a tick that jumps across the window start still counts. Targets must be within 6
     * blocks of the origin (36 squared), not behind blocks, and are hit once per action.
     */
    private void roarPulse() {
        float age = combatActionAge(0), from = previousRoarAge;
        previousRoarAge = age;
        // The roar only lands during its sound-pressure window.
        if (age < 10.333333F || from >= 13.333333F) return;
        var origin = roarOrigin();
        for (var target : m_9236_().m_6443_(LivingEntity.class,
                net.minecraft.world.phys.AABB.m_165882_(origin, 12, 12, 12),
                this::valid)) {
            if (roarVictims.contains(target.m_20148_())
                    || target.m_20191_().m_82399_().m_82557_(origin) > 36) continue;
            var wall = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                origin, target.m_146892_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
            roarVictims.add(target.m_20148_());
            dev.mhr.armor.ArmorSkills.roar(this, target, 25,
                    dev.mhr.armor.ArmorSkills.Roar.STRONG);
        }
    }
    /**
     * Sweeps attack windows from last tick's reference age to this one, passing a sampler that
     * rebuilds the attack volumes at any reference age between the two.
     */
    void attackSweep(Action action) {
        if (sourceReviewing()) return;
        var profile = combatRig();
        // Reference ticks per wall tick: RATE times reference length over variant length, so RATE
        // 1.5 with a 1.2 s reference and a 1.5 s variant gives 1.2.
        float rate = f_19804_.m_135370_(RATE)
                * (float) (attackReferenceDuration() / motionDuration());
        float age = combatActionAge(0);
        float from = Math.max(0F, age - rate);
        // Charge-family actions hit a target again only in a new hit group; other actions hit each
        // target once per action.
        attackWindows.advance(this, profile, attackGeneration, combatAction(), age,
                (window, sampleAge) -> {
                    if (combatRun(action()) && m_20182_().m_82546_(previousPosition)
                            .m_165925_() < 0.0025) return java.util.List.of();
                    if (!TigrexStrikes.active(combatAction(), sampleAge)) return java.util.List.of();
                    // How far between last tick and now the sample lies, used to interpolate yaw
                    // and position.
                    float amount = Mth.m_14036_((sampleAge - from) / rate, 0F, 1F);
                    // Reverses combatActionAge and actionTime: reference ticks to variant seconds,
                    // then to ticks since START for localPose.
                    float sampleSeconds = sampleAge / 20F
                            * (float) (motionDuration() / attackReferenceDuration());
                    float sampleTicks = (sampleSeconds * 20F - f_19804_.m_135370_(AGE_BASE))
                            / f_19804_.m_135370_(RATE);
                    var matrices = RIG.entitySpace(RIG.matrices(localPose(sampleTicks)),
                            Mth.m_14189_(amount, f_19859_, m_146908_()), SCALE);
                    return TigrexCombatRig.pose(previousPosition.m_165921_(m_20182_(), amount), matrices)
                        .selected(profile, enabledShapes(window.shapes()), this::combatPartEnabled);
                },
                target -> valid(target) && (chargeFamily(action)
                        ? !chargeContacts.containsKey(target.m_20148_())
                        || chargeContacts.get(target.m_20148_()) != chargeHitGroup
                        : !victims.contains(target.m_20148_())),
            (window, target, contact) -> {
            // Damage is the window value passed through RiseDamage.monster, 10% more when enraged;
            // a refused hurt records nothing.
            float damage = RiseDamage.monster(Math.round(window.damage()))
                    * (angerTicks > 0 ? 1.1F : 1F) * 1.0F;
            if (!contact.hurt(target, m_269291_().m_269333_(this), damage)) return false;
            if (chargeFamily(action)) chargeContacts.put(target.m_20148_(), chargeHitGroup);
            victims.add(target.m_20148_());
            // Only players hit by the straight rush end it early.
            if ((action == Action.RUSH || action == Action.RUSH_PREPARE)
                    && target instanceof net.minecraft.world.entity.player.Player)
                straightRushHit = true;
            // Drift and combat-run hits borrow the reaction of the matching rush attack;
            // AttackReactions may refuse, which is counted for diagnostics.
            Action reaction = switch (action) {
                case DRIFT_BITE -> Action.RUSH_BITE;
                case DRIFT_RUN, COMBAT_RUN_START, COMBAT_RUN, COMBAT_RUN_END -> Action.RUSH;
                case DRIFT_TAIL -> Action.RUSH_TAIL;
                case DRIFT_TIRED_STRAIGHT -> Action.DRIFT_TIRED;
                default -> action;
            };
            if (!AttackReactions.applyTigrex(reaction, target, m_20182_(), this))
                rejectedReactions++;
            riding.landedHit();
            return true;
        }, true);
    }

    /**
     * Current diagnostics followed by those of the last finished attack action.
     */
    public String attackDiagnosis() {
        return currentAttackDiagnosis() + " 上一攻击段：" + lastAttackDiagnosis;
    }

    /**
     * Built as text from the window counters and hit sets; it evaluates activeAttackVolumes(0), so
     * it samples the pose.
     */
    private String currentAttackDiagnosis() {
        var counts = attackWindows.diagnostics();
        return "当前动作=" + combatAction()
                + "；移动意图=" + (combatRun(action())
                    ? "攻击性追跑" : chargeFamily(action()) ? "龙车攻击链"
                    : free(action()) ? "无害导航／待机" : "招式／状态")
                + "；有效攻击体积=" + activeAttackVolumes(0).size()
                + "；本段累计：采样接触=" + counts.contacts()
                + "，墙体遮挡=" + counts.blocked()
                + "，伤害拒绝（含防御／保护）=" + counts.rejected()
                + "，实际命中目标=" + victims.size()
                + "，受击反应拒绝（含保护／免疫）=" + rejectedReactions
                + "，声压已结算目标=" + roarVictims.size()
                + (chargeFamily(action())
                    ? "。突进与后续漂移共享一次命中；短突进衔接更新判定组，仍遵守受伤保护。"
                    : "。同段命中过的不重复扣血；无红框表示当前阶段无攻击。");
    }
    @Override public net.minecraft.world.phys.AABB combatBounds() {
        return ConfiguredCombatBody.bounds(poseVolumes(0), m_20191_());
    }
    /**
     * Hurt volumes grown by hurtPadding; used for part placement, combat bounds and contact
     * lookups.
     */
    @Override public java.util.List<CombatVolume> poseVolumes(float partial) {
        return precisePoseVolumes(partial).stream().map(volume -> volume.expanded(hurtPadding())).toList();
    }
    /**
     * Hurt volumes are cached until pose array, position, severing, broken mask or rig revision
     * change, then filtered to those touching the query box.
     */
    @Override public java.util.List<CombatVolume> combatVolumes(
            net.minecraft.world.phys.AABB query) {
        var pose = poseMatrices(0);
        boolean severed = f_19804_.m_135370_(SEVERED);
        if (contactVolumes == null || contactPose != pose
                || !m_20182_().equals(contactOrigin)
                || contactSevered != severed
                || contactBroken != brokenParts()
                || contactRevision != CombatRigs.revision()) {
            contactVolumes = poseVolumes(0);
            contactPose = pose;
            contactOrigin = m_20182_();
            contactSevered = severed;
            contactBroken = brokenParts();
            contactRevision = CombatRigs.revision();
        }
        return contactVolumes.stream().filter(volume -> volume.bounds().m_82381_(query)).toList();
    }

    @Override
    public boolean hurtContact(net.minecraft.world.damagesource.DamageSource source, float amount,
            int part, net.minecraft.world.phys.Vec3 point) {
        // Seven parts map to meat slots: 0 to 0, 1 to 1, 2 and 3 to 3, 4 and 5 to 4, 6 to 5; any
        // other part index is refused.
        if (part < 0 || part >= 7) return false;
        int meat = part == 0 ? 0 : part == 1 ? 1 : part == 2 || part == 3 ? 3
                : part == 4 || part == 5 ? 4 : 5;
        return damageContact(source, amount, part, meat);
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Damage is ignored on the client, when dead, captured, evading on a ride, or for
        // non-finite or non-positive amounts, and it must resolve to a rig contact to land.
        if (m_9236_().f_46443_ || !m_6084_() || life.captured()
                || riding.evading() || !Float.isFinite(amount)
                || amount <= 0) return false;
        var contact = dev.mhr.combat.rig.CombatRigContacts
                .incoming(this, this, source, 1);
        return contact.isPresent() && hurtContact(source, amount, contact.get().part(),
                contact.get().point());
    }

    /**
     * Resolves a part hit: damage kind from MonsterHitzones, sharpness check, meat scaling, then
     * the inherited hurt inside AttackContext. Anatomy is updated with the settlement whether or
     * not it was accepted, which drives breaks, severing and staggers.
     */
    private boolean damageContact(
            net.minecraft.world.damagesource.DamageSource source, float amount,
            int part, int meat) {
        if (m_9236_().f_46443_ || !m_6084_() || life.captured()
                || riding.evading() || !Float.isFinite(amount)
                || amount <= 0) return false;
        var direct = source.m_7640_();
        var kind = direct instanceof net.minecraft.world.entity.projectile.Projectile
                ? dev.mhr.creature.tigrex.TigrexParts.DamageKind.PROJECTILE
                : source.m_7639_() instanceof LivingEntity a
                && (a.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem
                    || a.m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem)
                ? dev.mhr.creature.tigrex.TigrexParts.DamageKind.SLASH
                : dev.mhr.creature.tigrex.TigrexParts.DamageKind.BLUNT;
        kind = dev.mhr.creature.tigrex.TigrexParts.DamageKind.values()[
                dev.mhr.combat.MonsterHitzones.kind(source).ordinal()];
        if (!dev.mhr.equipment.SharpnessCombat.contact(
                this, source, dev.mhr.creature.tigrex.TigrexParts.meat(meat, kind))) return false;
        // Meat value is a percentage, so a meat of 45 scales 100 damage to 45.
        amount *= dev.mhr.combat.Blights.physicalMeat(this,
                dev.mhr.creature.tigrex.TigrexParts.meat(meat, kind),
                dev.mhr.combat.MonsterHitzones.kind(source)) / 100F;
        float healthBefore = m_21223_();
        float physicalAmount = amount;
        var settlement = dev.mhr.combat.AttackContext.resolve(
                this, "tigrex", meat, 0, () -> super.m_6469_(source, physicalAmount));
        boolean accepted = settlement.accepted();
        // Stagger buildup counts only outside knockdown protection and the stagger cooldown.
        boolean mayStagger = !dev.mhr.combat.MonsterKnockdown.protectedFromBuildup(this)
                && staggerCooldown == 0;
        var damage = anatomy.accepted(
                dev.mhr.creature.tigrex.TigrexParts.Part.values()[part],
                settlement.health(), settlement.part(), settlement.sever(), mayStagger);
        if (accepted) {
            var credited = dev.mhr.hunting.HuntCredit.player(this, source);
            if (credited != null) participate(credited);
        }
        if (accepted && m_6084_()) {
            // Switches to the attacker when there is no valid target, or when free and m_20280_ to
            // the attacker is under half that to the current target.
            if (source.m_7639_() instanceof LivingEntity attacker
                    && (valid(attacker) && (!valid(m_5448_())
                    || (free(action()) && m_20280_(attacker) < m_20280_(m_5448_()) * 0.5)))) m_6710_(attacker);
            // MonsterRage.receive gets the health actually lost; when it returns true, 1200 ticks
            // of rage start.
            if (source.m_7639_() instanceof LivingEntity && dev.mhr.combat.MonsterRage.receive(this,
                    Math.max(0, healthBefore - m_21223_()),
                    angerTicks > 0, 0.06F)) {
                angerTicks = 1200;
                angerBuild = 0F;
            }
            life.hurt();
            if (!StatusEngine.controlled(this)) riding.damage(source, amount);
            // A stagger result reacts only outside protection, cooldown, riding and life holds.
            // Severing takes priority, then knockdown, also used for any stagger while m_20096_ is
            // false during leap takeoff, leap flight or backstep, then a flinch with 25 ticks of
            // attack cooldown.
            if ((damage.flinch() || damage.knockdown() || damage.newlyBroken()
                    || damage.newlySevered())
                    && !dev.mhr.combat.MonsterKnockdown.protectedFromBuildup(this)
                    && staggerCooldown == 0 && !riding.busy()
                    && !life.busy()) {
                staggerCooldown = 20;
                if (damage.newlySevered()) tailLossReaction();
                else if (damage.knockdown() || (!m_20096_() && (action() == Action.LEAP_AIR
                        || action() == Action.LEAP_TAKEOFF
                        || action() == Action.BACKSTEP))) beginPartKnockdown(part);
                else {
                    flinchPart(part, damage.high() || damage.newlyBroken());
                    cooldown = 25;
                }
            }
        }
        if (dev.mhr.combat.MonsterKnockdown.protectedFromBuildup(this) || staggerCooldown > 0)
            anatomy.resetStagger();
        // Newly broken parts update BROKEN and notify eligible hunters; severing hides the tail
        // bones, spawns the tail and notifies as well.
        if (accepted && damage.newlyBroken()) {
            f_19804_.m_135381_(BROKEN, anatomy.save().brokenMask());
            dev.mhr.equipment.PartBreakNotifications.send(this,
                dev.mhr.creature.tigrex.TigrexParts.Part.values()[part].name().toLowerCase(
                    java.util.Locale.ROOT), false, rewards::eligible);
        }
        if (accepted && damage.newlySevered()) {
            f_19804_.m_135381_(SEVERED, true);
            dev.mhr.creature.tigrex.TigrexTail.spawn(this, source);
            dev.mhr.equipment.PartBreakNotifications.send(this, "tail", true, rewards::eligible);
        }
        if (accepted && source.m_7639_() instanceof net.minecraft.server.level.ServerPlayer player)
            participate(player);
        return accepted;
    }
    /**
     * Riding ends and rewards are sealed before the inherited death handling; afterwards the death
     * clip plays.
     */
    @Override public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        riding.exit();
        if (!m_9236_().f_46443_) {
            if (source.m_7639_() instanceof net.minecraft.server.level.ServerPlayer p) participate(p);
            rewards.seal();
        }
        super.m_6667_(source);
        if (!m_9236_().f_46443_) {
            m_21573_().m_26573_();
            m_6710_(null);
            change(Action.DEATH);
        }
    }
    @Override protected void m_6153_() {
        f_20919_++;
        // Removal waits for the death clip to finish, and death rewards are paid first.
        if (!m_9236_().f_46443_ && actionTime(0) >= motionDuration()) {
            dropTerminalRewards();
            m_146870_();
        }
    }
    @Override protected void m_21226_() {
        // Experience is calculated here but stored, so it drops with the other rewards when the
        // death clip ends.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel &&
                !m_217046_() && (m_6124_() || f_20889_ > 0 && m_6149_()
                    && m_9236_().m_46469_().m_46207_(
                        net.minecraft.world.level.GameRules.f_46135_)))
            pendingDeathExperience = net.minecraftforge.event.ForgeEventFactory
                    .getExperienceDrop(this, f_20888_, m_213860_());
    }
    /**
     * Runs once per monster (deathDrops is saved) and never for captured ones. Loot tables run
     * once per carve plus once per broken part bit, skipped under CreatureOnlyRuntime, and loot
     * and experience both depend on the f_46135_ game rule; hunt completion goes to every eligible
     * online player either way.
     */
    private void dropTerminalRewards() {
        if (deathDrops || life.captured() || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel server)) return;
        deathDrops = true;
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, this)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, m_20182_())
                .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81416_);
        if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_)) {
            var events = new java.util.ArrayList<String>();
            for (int i = 0; i < TigrexHunt.REWARDS.carveCount(); i++) events.add("carve");
            for (int part = 0; part < 7; part++)
                if ((brokenParts() & 1 << part) != 0) events.add("part_" + part);
            if (!CreatureOnlyRuntime.ENABLED) for (var event : events)
                server.m_7654_().m_278653_()
                    .m_278676_(new ResourceLocation("mhr", "hunting/tigrex/" + event))
                    .m_287195_(params).forEach(this::m_19983_);
            if (!m_217046_())
                net.minecraft.world.entity.ExperienceOrb.m_147082_(
                        server, m_20182_(), pendingDeathExperience);
        }
        pendingDeathExperience = 0;
        for (var player : server.m_7654_().m_6846_().m_11314_()) {
            if (rewards.eligible(player.m_20148_()))
                CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "tigrex"), false);
        }
    }

    /**
     * Main hand only, and only when the corpse allows interaction; a captured monster gives
     * capture rewards and a living one may be mounted.
     */
    @Override
    protected net.minecraft.world.InteractionResult m_6071_(
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND || !corpse.canInteract())
            return net.minecraft.world.InteractionResult.PASS;
        if (player instanceof net.minecraft.server.level.ServerPlayer p) {
            if (life.captured())
                return rewards.claimCapture(p, brokenParts())
                    ? net.minecraft.world.InteractionResult.SUCCESS : net.minecraft.world.InteractionResult.PASS;
            if (!m_6084_()) return net.minecraft.world.InteractionResult.PASS;
            if (riding.interact(p)) return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public net.minecraft.world.entity.Entity entity() { return this; }
    @Override public RideController rideController() { return riding; }
    @Override public boolean trap(net.minecraft.server.level.ServerPlayer owner) { return life.trap(owner); }
    @Override public void tranq(net.minecraft.server.level.ServerPlayer owner) { life.tranq(owner); }
    public boolean hudCaptured() { return life.captured(); }
    @Override
    public boolean captureContact(net.minecraft.world.phys.Vec3 center, double radius) {
        for (var volume : poseVolumes(0)) {
            var hit = dev.mhr.combat.rig.CombatRigContacts.ray(this, center,
                volume.bounds().m_82399_());
            if (hit.isEmpty()) continue;
            var point = hit.get().point();
            if (point.m_82557_(center) <= radius * radius
                    && m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                        center, point, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                            == net.minecraft.world.phys.HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * Credits a hunter in three places: local participants, hunt rewards and CreatureOnlyRuntime.
     */
    void participate(net.minecraft.server.level.ServerPlayer player) {
        participants.add(player.m_20148_());
        rewards.participate(player);
        CreatureOnlyRuntime.recordHuntHit(this, player);
    }
    java.util.Set<UUID> participants() { return Set.copyOf(participants); }
    /**
     * Seals capture rewards, then claims them for every online player; claimCapture decides who is
     * eligible.
     */
    void captureRewards() {
        rewards.seal(true);
        for (var player : m_20194_().m_6846_().m_11314_())
            rewards.claimCapture(player, f_19804_.m_135370_(BROKEN));
    }
    /**
     * Linear search by bone name; an unknown name throws.
     */
    public Vec3 bonePoint(String name, org.joml.Vector3f local, float partial) {
        for (int i = 0; i < RIG.boneCount(); i++) {
            if (!RIG.boneName(i).equals(name)) continue;
            var p = poseMatrices(partial)[i].transformPosition(
                new org.joml.Vector3f(local));
            return poseOrigin(partial).m_82520_(p.x, p.y, p.z);
        }
        throw new IllegalArgumentException("Unknown Tigrex bone " + name);
    }

    @Override protected boolean m_7310_(Entity passenger) {
        // One passenger at a time, and only when riding reports ready.
        return m_20197_().isEmpty() && riding.ready();
    }

    @Override protected void m_19956_(
            Entity passenger, net.minecraft.world.entity.Entity.MoveFunction move) {
        // The passenger follows the rider position each tick with its fall distance cleared.
        if (m_20363_(passenger)) {
            var position = riding.riderPosition(0);
            move.m_20372_(passenger, position.f_82479_,
                position.f_82480_, position.f_82481_);
            passenger.f_19789_ = 0;
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier,
            net.minecraft.world.damagesource.DamageSource source) {
        // No fall damage while ridden, traversing terrain or leaping.
        if (riding.controlled() || riding.traversing()
                || MonsterTerrainNavigation.active(this)
                || action() == Action.LEAP_TAKEOFF || action() == Action.LEAP_AIR
                || action() == Action.LEAP_LAND) {
            f_19789_ = 0;
            return false;
        }
        return super.m_142535_(distance, multiplier, source);
    }
    @Override public net.minecraft.world.phys.Vec3 m_7688_(LivingEntity passenger) {
        // Dismount search: 24 points 15 degrees apart on an 8 block circle, raised 0 to 4 blocks;
        // the first point passing m_46805_, the m_60804_ test on the block below and m_45756_ for
        // the passenger's moved box wins, else 8 blocks straight up.
        for (int dy = 0; dy <= 4; dy++) for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            var p = m_20182_().m_82520_(Math.sin(a) * 8, dy, Math.cos(a) * 8);
            var pos = net.minecraft.core.BlockPos.m_274446_(p);
            if (m_9236_().m_46805_(pos) && m_9236_().m_8055_(pos.m_7495_())
                    .m_60804_(m_9236_(), pos.m_7495_())
                    && m_9236_().m_45756_(passenger, passenger.m_20191_()
                        .m_82383_(p.m_82546_(passenger.m_20182_())))) return p;
        }
        return m_20182_().m_82520_(0, 8, 0);
    }
    @Override public boolean canCarve(net.minecraft.server.level.ServerPlayer p) { return false; }
    @Override public int remainingCarves(net.minecraft.server.level.ServerPlayer p) { return 0; }
    @Override public boolean claimCarve(net.minecraft.server.level.ServerPlayer p) {
        return canCarve(p) && rewards.claimCarve(p, f_19804_.m_135370_(BROKEN));
    }
    /**
     * Finds the nearest carve point: for each part box, rays from 0.7 above the player's feet to
     * the box centre at three heights hit the combat volumes, and a hit counts unless a block lies
     * nearer than it by more than the 0.0025 squared tolerance.
     */
    @Override public net.minecraft.world.phys.Vec3 carveContact(
            net.minecraft.server.level.ServerPlayer player) {
        var from = player.m_20182_().m_82520_(0, 0.7, 0);
        net.minecraft.world.phys.Vec3 best = null;
        var distance = Double.POSITIVE_INFINITY;
        var volumes = combatVolumes(combatBounds());
        for (var part : parts) {
            var b = part.m_20191_();
            for (double h : new double[]{ 0.45, 0.7, 1 }) {
                var to = new net.minecraft.world.phys.Vec3(b.m_82399_().f_82479_,
                    Mth.m_14008_(player.m_20186_() + h, b.f_82289_,
                        b.f_82292_), b.m_82399_().f_82481_);
                net.minecraft.world.phys.Vec3 point = null;
                double near = Double.POSITIVE_INFINITY;
                for (var v : volumes) {
                    var hit = v.raycast(from, to);
                    if (hit != null && hit.m_82557_(from) < near) {
                        point = hit; near = hit.m_82557_(from);
                    }
                }
                if (point == null) continue;
                var wall = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                    from, point, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
                if (wall.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                        || wall.m_82450_().m_82557_(from) + 0.0025 >= point.m_82557_(from)) {
                    if (point.m_82557_(from) < distance) {
                        distance = point.m_82557_(from);
                        best = point;
                    }
                }
            }
        }
        return best;
    }
    @Override public net.minecraft.world.item.ItemStack m_142340_() {
        return new net.minecraft.world.item.ItemStack(TigrexModule.EGG.get());
    }
    @Override public boolean m_6785_(double distance) { return false; }

    /**
     * Saves helpers, rewards, anatomy JSON, broken mask, rage and the death counter; a flinch or
     * knockdown also saves its name, source, age and mirroring so it can resume after loading.
     */
    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        // During review the original NoAI is written, not the forced value.
        if (sourceReviewing()) tag.m_128379_("NoAI", reviewOriginalNoAi);
        MonsterTerrainNavigation.save(this, tag);
        corpse.save(tag);
        tag.m_128365_("TigrexRewards", rewards.save());
        tag.m_128379_("TigrexDeathDrops", deathDrops);
        tag.m_128405_("TigrexDeathExperience", pendingDeathExperience);
        tag.m_128365_("TigrexLife", life.save());
        tag.m_128365_("TigrexRiding", riding.save());
        tag.m_128359_("TigrexAnatomy",
            new com.google.gson.Gson().toJson(anatomy.save()));
        tag.m_128405_("TigrexBroken", f_19804_.m_135370_(BROKEN));
        tag.m_128405_("TigrexAnger", angerTicks);
        tag.m_128350_("TigrexAngerBuild", angerBuild);
        tag.m_128405_("TigrexDeath", f_20919_);
        if (action() == Action.FLINCH || nativeKnockdownPose()) {
            tag.m_128359_("TigrexReactionAction", action().name());
            tag.m_128359_("TigrexReactionSource", nativeSource());
            tag.m_128350_("TigrexReactionAge", actionAge(0));
            tag.m_128379_("TigrexReactionMirror", mirrored());
            tag.m_128379_("TigrexReactionDownLeft", reactionDownLeft);
        }
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        // Load order matters: corpse and rewards first, participants rebuilt from the reward
        // hunters list, anatomy restored with bad JSON ignored, then action state. A dead monster
        // resumes DEATH back-dated by its death counter; riding loads next, life only for a living
        // monster.
        super.m_7378_(tag);
        corpse.load(tag);
        rewards.load(tag.m_128469_("TigrexRewards"));
        deathDrops = tag.m_128471_("TigrexDeathDrops");
        pendingDeathExperience = Math.max(0, tag.m_128451_("TigrexDeathExperience"));
        participants.clear();
        // 10 is the NBT compound tag type, so each row is read as a hunter compound.
        for (var row : tag.m_128469_("TigrexRewards").m_128437_("Hunters", 10)) {
            var hunter = (net.minecraft.nbt.CompoundTag) row;
            if (hunter.m_128403_("Player")) participants.add(hunter.m_128342_("Player"));
        }
        if (tag.m_128441_("TigrexAnatomy")) {
            try {
                anatomy.load(new com.google.gson.Gson().fromJson(tag.m_128461_("TigrexAnatomy"),
                    TigrexParts.Saved.class));
                f_19804_.m_135381_(SEVERED, anatomy.severed());
            } catch (RuntimeException ignored) { }
        }
        f_19804_.m_135381_(BROKEN, tag.m_128451_("TigrexBroken") & 0xd);
        // Rage and its buildup are clamped to 0..1200 and 0..70.
        angerTicks = Mth.m_14045_(tag.m_128451_("TigrexAnger"), 0, 1200);
        angerBuild = Mth.m_14036_(tag.m_128457_("TigrexAngerBuild"), 0F, 70F);
        f_20919_ = tag.m_128451_("TigrexDeath");
        if (m_21223_() <= 0) corpse.beginFromElapsed(f_20919_);
        change(m_21223_() <= 0 ? Action.DEATH : Action.IDLE);
        // START moves back by the saved death ticks so the death clip resumes where it was.
        if (m_21223_() <= 0) f_19804_.m_135381_(START, m_9236_().m_46467_() - f_20919_);
        riding.load(tag.m_128469_("TigrexRiding"));
        if (m_21223_() > 0) life.load(tag.m_128469_("TigrexLife"));
        MonsterTerrainNavigation.load(this, tag);
        // A saved reaction resumes only for a living monster not held by riding or life; unknown
        // names or sources are ignored.
        if (!m_6084_() || riding.busy() || life.busy()
                || !tag.m_128441_("TigrexReactionAction")) return;
        try {
            var saved = Action.valueOf(tag.m_128461_("TigrexReactionAction"));
            var source = tag.m_128461_("TigrexReactionSource");
            if ((saved == Action.FLINCH || saved == Action.TOPPLE_START
                    || saved == Action.TOPPLE || saved == Action.TOPPLE_END)
                    && TigrexNativeRig.CONTRACT.motions().containsKey(source)) {
                reactionDownLeft = tag.m_128471_("TigrexReactionDownLeft");
                startAction(saved, true);
                f_19804_.m_135381_(SOURCE, source);
                f_19804_.m_135381_(MIRRORED, tag.m_128471_("TigrexReactionMirror"));
                // The reaction resumes at its saved age with rate 1; previousMotionTime is set to
                // that time so root motion already played is not repeated.
                f_19804_.m_135381_(AGE_BASE, Math.max(0, tag.m_128457_("TigrexReactionAge")));
                f_19804_.m_135381_(RATE, 1F);
                previousMotionTime = actionTime(0);
                attackWindows.stop();
                invalidatePose();
            }
        } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Each constant names the clip key used with TigrexBehavior and the combat rig. Ordinals are
     * only synched between sides, while saved reactions are stored by name, so renaming a reaction
     * constant drops that saved state.
     */
    public enum Action {
        IDLE("idle", 1), WALK("walk", 1.45F), BITE_PREPARE("bite_prepare", 1.25F),
        BITE("bite", 1.3F), HEAVY_PREPARE("heavy_bite_prepare", 1.25F),
        HEAVY("heavy_bite", 1.3F), RUSH_PREPARE("rush_prepare", 1.5F),
        RUSH("rush", 1.1F), RUSH_STOP("rush_stop", 1.5F), TAIL("tail_spin", 1.6F),
        ROCK_PREPARE("rock_prepare", 1.3F), ROCK("rock", 1.2F),
        ROAR_PREPARE("roar_prepare", 1.3F), ROAR("roar", 1.4F),
        LEAP_PREPARE("leap_prepare", 1), LEAP_TAKEOFF("leap_takeoff", 1),
        LEAP_AIR("leap_air", 1), LEAP_LAND("leap_land", 1.3F),
        TOPPLE_START("topple_start", 1.4F), TOPPLE("topple", 1),
        TOPPLE_END("topple_end", 1.4F), DEATH("death", 1.4F),
        BACK_TAIL("back_tail", 1.3F), CHECK_PREPARE("check_prepare", 1.2F),
        CHECK("check_bite", 1.3F), RUSH_BITE("rush_bite", 1.3F),
        RUSH_TAIL("rush_tail", 1.3F), RUSH_ROAR("rush_roar", 1.3F),
        BACKSTEP("backstep", 1.3F), DRIFT("drift", 1.4F),
        DRIFT_ANGRY("drift_angry", 1.4F), DRIFT_TIRED("drift_tired", 1.3F),
        FANG_START("fang_stuck_start", 1.2F), FANG_STUCK("fang_stuck", 1),
        FANG_END("fang_release", 1.2F), SLEEP_START("sleep_start", 1),
        SLEEP("sleep", 1), SLEEP_END("sleep_end", 1),
        TIRED("tired", 1), TRAP_START("trap_start", 1), TRAP("trap", 1),
        RIDE_READY_START("ride_ready_start", 1), RIDE_READY("ride_ready", 1),
        RIDE_START("ride_start", 1), RIDE_IDLE("ride_idle", 1),
        RIDE_RUN("ride_run", 1), RIDE_LAUNCH("ride_launch", 1),
        WALL_LAND("wall_land", 1.3F),
        TERRAIN_JUMP_START("terrain_jump_start", 1),
        TERRAIN_JUMP_RISE("terrain_jump_rise", 1),
        TERRAIN_JUMP_AIR("terrain_jump_air", 1),
        TERRAIN_JUMP_LAND("terrain_jump_land", 1),
        WALK_START("walk_start", 1), WALK_END("walk_end", 1),
        RUN_START("run_start", 1), RUN("run", 1), RUN_END("run_end", 1),
        TURN("turn", 1), QUICK_TURN("quick_turn", 1), FLINCH("flinch", 1),
        SLAM_PREPARE("slam_prepare", 1), SLAM("slam", 1),
        SLAM_ANGRY("slam_angry", 1), PREDATOR_PREPARE("predator_prepare", 1),
        PREDATOR_ATTACK("predator_attack", 1),
        PREDATOR_EAT_START("predator_eat_start", 1),
        PREDATOR_EAT("predator_eat", 1), RIDE_WALL("ride_wall", 1),
        RETREAT("retreat", 1), ROCK_MR_PREPARE("rock_mr_prepare", 1),
        SLAM_LONG_PREPARE("slam_long_prepare", 1),
        RUSH_LEAP_PREPARE("rush_leap_prepare", 1),
        RUSH_DRIFT_LEAP_PREPARE("rush_drift_leap_prepare", 1),
        DRIFT_ATTACK("drift_attack", 1),
        COMBAT_RUN_START("combat_run_start", 1),
        COMBAT_RUN("combat_run", 1), COMBAT_RUN_END("combat_run_end", 1),
        DRIFT_RUN("drift_run", 1), DRIFT_STOP("drift_stop", 1),
        DRIFT_BITE("drift_bite", 1), DRIFT_TAIL("drift_tail", 1),
        DRIFT_TIRED_STRAIGHT("drift_tired_straight", 1),
        RIDE_EVADE_FORWARD("ride_evade_forward", 1),
        RIDE_EVADE_BACK("ride_evade_back", 1), RIDE_EVADE_LEFT("ride_evade_left", 1),
        RIDE_EVADE_RIGHT("ride_evade_right", 1),
        TERRAIN_JUMP_UP_START("terrain_jump_up_start", 1),
        TERRAIN_JUMP_UP_RISE("terrain_jump_up_rise", 1),
        TERRAIN_JUMP_UP_AIR("terrain_jump_up_air", 1),
        TERRAIN_JUMP_UP_LAND("terrain_jump_up_land", 1),
        FLASH_START("flash_start", 1), FLASH_HOLD("flash_hold", 1),
        FLASH_END("flash_end", 1), FLASH_FALL_START("flash_fall_start", 1),
        FLASH_FALL_AIR("flash_fall_air", 1), FLASH_FALL_LOOP("flash_fall_loop", 1),
        FLASH_FALL_LAND("flash_fall_land", 1), FLASH_GETUP("flash_getup", 1),
        RETREAT_AIR("retreat_air", 1), RETREAT_LAND("retreat_land", 1);

        public final String clip;
        public final float rate;

        Action(String clip, float rate) { this.clip = clip; this.rate = rate; }
    }

    /**
     * Natural AI combat step for a free monster: an underbody retreat, an opening roar on first
     * close sighting (under 8 scaled units, dot over 0.8, visible), an attack within 18 units and
     * the height limit, a turn once navigation is done, otherwise pursuit. Distance is divided by
     * 1.6146154 as in rushFollowup.
     */
    private void naturalCombatTick() {
        if (terrain.escapingWater() || !free(action()) || riding.busy() || life.busy()) return;
        var target = m_5448_();
        if (!valid(target)) return;
        double distance = m_20270_(target) / 1.6146154F;
        var to = terrain.destination(target).m_82546_(m_20182_());
        float desired = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        var relative = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        double facing = net.minecraft.world.phys.Vec3.m_82498_(0, m_146908_()).m_82526_(relative);
        if (!terrain.detouring() && positionAttempts < 2
                && TigrexReach.underBody(this, target) && beginRetreat(target)) {
            enteredCombat = true;
            return;
        }
        if (!enteredCombat && distance < 8 && facing > 0.8 && m_142582_(target)) {
            enteredCombat = true;
            change(Action.ROAR_PREPARE);
            return;
        }
        if (!terrain.detouring() && cooldown <= 0 && distance < 18
                && Math.abs(target.m_20186_() - m_20186_()) < 4.843846321105957 && m_142582_(target)
                && chooseCombatMove()) return;
        if (!terrain.detouring() && m_21573_().m_26571_() && beginTurn(desired, enteredCombat)) return;
        terrain.pursue(target);
    }

    @Override
    protected void m_7625_(net.minecraft.world.damagesource.DamageSource source,
            boolean playerKill) {
        // With CreatureOnlyRuntime enabled the inherited m_7625_ and m_5907_ are skipped, and
        // dropTerminalRewards skips its loot tables as well.
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    @Override
    protected void m_5907_() {
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }
}
