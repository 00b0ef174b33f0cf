/*
 * Runs a large monster that is driven by named animation actions rather than by native AI
 * movement. startAction is the one entry point for changing what it does: it records the previous
 * clip for blending, bumps a generation counter, and restarts the clock, cue events and attack
 * windows that the client and server read through synced entity data. Each server tick, m_8107_
 * hands control to the hunt, ailment, knockdown, flash, riding, repositioning, water, turning or
 * gait handler, in that order. When none of them takes the tick, it moves the root along the
 * clip's root motion with posed-body collision checks, then sweeps attack windows against targets
 * and picks the next action. Incoming hits are resolved per rig part, which drives part breaks,
 * staggers and the ride gauge. Most of this state is written to and read back from the entity's
 * saved tag.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.LaunchedEffect;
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
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterControlArbiter;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CaptureTarget;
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
import dev.mhr.vfx.Effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * ACTION and MOTION pick the current clip and its variant. PREVIOUS, PREVIOUS_MOTION and
 * PREVIOUS_AGE keep the clip being left, so the pose can blend out of it. Timed clips run on
 * AGE_BASE plus (game time minus START) times RATE. Gait clips run instead on GAIT_AGE, GAIT_RATE
 * and GAIT_STAMP. GENERATION goes up on every startAction, and event, window and transition state
 * compares against it. boundMotions maps each phase of a planned move to its variant, and
 * boundTarget is the target's UUID captured when a natural move began.
 */
public final class ArzurosEntity extends PathfinderMob implements Enemy, CombatRigPreview, MonsterCombatant, AilmentHost, RideControllers.Provider, CaptureTarget, MonsterTerrainNavigation.Host { private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135030_); private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> PREVIOUS_MOTION = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private final Map<String, Integer> boundMotions = new HashMap<>(); private UUID boundTarget; private boolean naturalCommitted; private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135030_); private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_244073_); private static final EntityDataAccessor<Float> AGE_BASE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Float> TURN_ANGLE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Boolean> TURN_UPRIGHT = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); private static final EntityDataAccessor<Boolean> TURN_SECOND = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); private static final EntityDataAccessor<Boolean> GRIP_LEFT = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); private Float pendingTurnAngle; private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Boolean> PREVIEW = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); private static final EntityDataAccessor<Float> PREVIEW_AGE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Integer> LAST_PART = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private final EffectEventCursor events = new EffectEventCursor(); private final AttackWindows attackWindows = new AttackWindows(); final MonsterActionRuntime actions = new MonsterActionRuntime(); private CombatRigPart<?>[] collisionParts; private boolean previewNoAI; private Vec3 lastAttackOrigin; private float lastAttackYaw; private int cooldown = 40; private boolean alerted; private int staggerCooldown; private int hurtVoiceUntil; private float staggerDamage; private Vec3 lastGaitPosition; private static final EntityDataAccessor<Float> GAIT_AGE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Float> GAIT_RATE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_); private static final EntityDataAccessor<Long> GAIT_STAMP = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_244073_); private SkeletonPose transitionPose; private SkeletonPose lastRenderedPose; private long lastRenderedStamp = -1; private int lastRenderedGeneration = -1; private int transitionGeneration = -1; private int gaitStillTicks; private int clientGaitGeneration = -1; private float clientGaitPrevious; private float clientGaitCurrent; private long clientGaitStamp; private double clientTransitionStart; private boolean scriptedDemo; private boolean demoNoAI; private float previousAge; private double chargeTravel; private boolean chargeContact;
    /**
     * RIDE is 0 when not ridden; readyRide sets it to 1, and the code treats 2 as mounted.
     * RIDE_GAUGE is clamped to 0..100 by its setter. attachments layers the grab profile over the
     * riding profile. reviewRideCooldown holds the ride cooldown saved by readyReviewRide and is
     * -1 when no such ride is pending. REAR_DOWN_TICKS and HONEY_EAT_TICKS are the lengths of a
     * rear knockdown and of the honey meal.
     */
    private static final EntityDataAccessor<Integer> RIDE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> RIDE_TIME = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> RIDE_GAUGE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> PREY = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> RAGE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Boolean> CAPTURED = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); private static final EntityDataAccessor<Boolean> CONTINUOUS_TRANSITION = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135035_); static final EntityDataAccessor<Integer> RIDE_EVADES = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); static final EntityDataAccessor<Integer> RIDE_WALL = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); static final EntityDataAccessor<Integer> RIDE_WALL_HITS = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135028_); public final ArzurosGrab grab = new ArzurosGrab(this); public final ArzurosHunt hunt = new ArzurosHunt(this); private final ArzurosRiding riding = new ArzurosRiding(this); private final AttachmentProfile attachments = grab.extend(RideAttachments.profile(riding)); final ArzurosBehavior behavior = new ArzurosBehavior(this); final ArzurosReposition reposition = new ArzurosReposition(this); final ArzurosReviewState review = new ArzurosReviewState(this); private int reviewRideCooldown = -1; boolean ailmentOwned; boolean honeyMeal; private boolean flashOwned; private boolean lootDropped; private DamageSource deferredDeathSource; private int rideCooldown; private int downTicks; private int ecologyTicks; private int rearStaggers; public static final int REAR_DOWN_TICKS = 100; public static final int HONEY_EAT_TICKS = 400; private final ArzurosWater water = new ArzurosWater(this); private static final EntityDataAccessor<Float> RATE = SynchedEntityData.m_135353_(ArzurosEntity.class, EntityDataSerializers.f_135029_);
    /**
     * partStagger collects stagger damage per rig part index. Slot 7 is also saved under its own
     * rear-damage key. locomotion() and attacking() test the current action against LOCOMOTION and
     * OFFENSE, and many branches below depend on those two sets, so a new action key must be added
     * to the right set.
     */
    private float armDamage; String movementBlock = "none"; private final float[] partStagger = new float[8]; private static final Set<String> LOCOMOTION = Set.of("idle","upright_idle","walk","run","ride_idle","ride_run"); private static final Set<String> OFFENSE = Set.of("swipe_prepare","swipe","combo_prepare","combo_1","combo_2","combo_3","combo_4","charge_prepare","charge","charge_stop","slam_prepare","slam","hip_prepare","hip_attack","hip_long","turn_attack","hug_prepare","hug","grab_prepare","grab","grab_hold","grab_end","ride_launch");
    /**
     * START and GAIT_STAMP are set to the current game time so both clocks begin at zero age. One
     * collision part is built for each rig part. The shared id counter is advanced by
     * parts.size()+1, which reserves a block of ids so that the m_20234_ override can number part
     * i as id+i+1 without taking an id from another entity.
     */
    public ArzurosEntity(EntityType<? extends ArzurosEntity> type, Level level) { super(type, level); this.f_21364_ = 12; this.f_21342_ = new ArzurosMoveControl(this); m_21441_(BlockPathTypes.WATER, 0F); this.f_19804_.m_135381_(START, level.m_46467_()); this.f_19804_.m_135381_(GAIT_STAMP, level.m_46467_()); var parts = combatRig().parts(); collisionParts = new CombatRigPart<?>[parts.size()]; for (int i = 0; i < parts.size(); i++) collisionParts[i] = new CombatRigPart<>(this, parts.get(i).index()); m_20234_(f_19843_.getAndAdd(parts.size() + 1) + 1); }

    @Override protected boolean m_8028_() { return true; }
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 400D).m_22268_(Attributes.f_22281_, 8D).m_22268_(Attributes.f_22279_, 0.23D * ArzurosAssets.WORLD_SCALE).m_22268_(Attributes.f_22277_, 128D).m_22268_(Attributes.f_22278_, 0.85D); }
    /**
     * Every synced key declared above gets its starting value here. PREY starts at -1, so
     * grabbedId() reports no held entity. LAST_PART starts at -1 until the first accepted hit.
     * RIDE_EVADES starts at 3.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(ACTION, "idle"); f_19804_.m_135372_(MOTION, 0); f_19804_.m_135372_(PREVIOUS_MOTION, 0); f_19804_.m_135372_(TURN_SECOND, false); f_19804_.m_135372_(PREVIOUS, "idle"); f_19804_.m_135372_(PREVIOUS_AGE, 0F); f_19804_.m_135372_(START, 0L); f_19804_.m_135372_(AGE_BASE, 0F); f_19804_.m_135372_(TURN_ANGLE, 90F); f_19804_.m_135372_(TURN_UPRIGHT, false); f_19804_.m_135372_(GRIP_LEFT, true); f_19804_.m_135372_(GENERATION, 0); f_19804_.m_135372_(PREVIEW, false); f_19804_.m_135372_(PREVIEW_AGE, 0F); f_19804_.m_135372_(LAST_PART, -1); f_19804_.m_135372_(GAIT_AGE, 0F); f_19804_.m_135372_(GAIT_RATE, 1F); f_19804_.m_135372_(GAIT_STAMP, 0L); f_19804_.m_135372_(RIDE, 0); f_19804_.m_135372_(RIDE_TIME, 0); f_19804_.m_135372_(RIDE_GAUGE, 0); f_19804_.m_135372_(PREY, -1); f_19804_.m_135372_(RAGE, 0); f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(CAPTURED, false); f_19804_.m_135372_(CONTINUOUS_TRANSITION, false); f_19804_.m_135372_(RATE, 1F); f_19804_.m_135372_(RIDE_EVADES, 3); f_19804_.m_135372_(RIDE_WALL, 0); f_19804_.m_135372_(RIDE_WALL_HITS, 0); }
    /**
     * Only on the client: when PREVIEW changes and preview is no longer paused, the transition is
     * marked as already handled for this generation, and transitionPose is nulled so poseAt does
     * not blend out of the frozen preview pose. Setting clientGaitGeneration to -1 makes the next
     * client tick re-seed the gait clock from synced data.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (m_9236_().f_46443_ && key.equals(PREVIEW) && !previewPaused()) { transitionGeneration = generation(); transitionPose = null; clientGaitGeneration = -1; } }

    /**
     * The float goal runs only in deep water and when control is not locked. The natural goal may
     * run only outside demos and previews. Its second condition is true outside locomotion (unless
     * an ambient turn is running), while control is locked, or while any ride state is set. The
     * player-targeting goal is gated the same way, plus requiring no ride state.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this) { @Override public boolean m_8036_() { return super.m_8036_() && deepWater() && !controlLocked(); } }); f_21345_.m_25352_(1, new MonsterNaturalAiGoal(this, () -> !scriptedDemo && !previewPaused(), () -> (!locomotion() && !behavior.ambientTurning()) || controlLocked() || rideState() != 0, this::m_5448_, this::validAttackTarget, () -> { m_6710_(null); behavior.targetChanged(); }, () -> behavior.decide(), () -> {})); f_21345_.m_25352_(5, new ArzurosAmbientGoal(this)); f_21346_.m_25352_(1, new HurtByTargetGoal(this)); f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true) { @Override public boolean m_8036_() { return rideState() == 0 && !controlLocked() && !scriptedDemo && !previewPaused() && super.m_8036_(); } }); }
    /**
     * The terrain navigator is given the three jump clip lengths, rounded to whole ticks, so its
     * jump phases last as long as the clips.
     */
    @Override protected PathNavigation m_6037_(Level level) { return new MonsterTerrainNavigation(this, level, Math.round(ArzurosAssets.get("jump_start").ticks()), Math.round(ArzurosAssets.get("jump_air").ticks()), Math.round(ArzurosAssets.get("jump_land").ticks())); }
    /**
     * Both f_20883_ and f_20885_ are copied from m_146908_() on every update, so they never trail
     * it. Turning is then left entirely to face() and the action code.
     */
    @Override protected BodyRotationControl m_7560_() { return new BodyRotationControl(this) { @Override public void m_8121_() { f_20883_ = m_146908_(); f_20885_ = m_146908_(); } }; }
    /**
     * Applies the same yaw copy as the rotation control above and returns distance unchanged.
     */
    @Override protected float m_5632_(float yaw, float distance) { f_20883_ = m_146908_(); f_20885_ = m_146908_(); return distance; }
    /**
     * Adds the difference run through Mth.m_14177_ to the current m_146908_() value instead of
     * assigning yaw directly. The same value is then written to all three yaw fields so they stay
     * equal.
     */
    public void face(float yaw) { float value = m_146908_() + Mth.m_14177_(yaw - m_146908_()); m_146922_(value); f_20883_ = value; m_5616_(value); }
    public String action() { return f_19804_.m_135370_(ACTION); }
    private static boolean gaitAction(String key) { return key.equals("walk") || key.equals("run") || key.equals("ride_run"); }
    /** Gait clips play on a cumulative phase pointer advanced by distance travelled rather than by time. */
    private boolean gait() { return gaitAction(action()); }
    /**
     * Three clocks are used. A paused preview returns the frozen PREVIEW_AGE. A gait clip on a
     * client that has seeded this generation interpolates its smoothed pair, then adds whole ticks
     * since clientGaitStamp times the rate. Otherwise a gait clip returns GAIT_AGE plus (elapsed +
     * partial) times the rate, where elapsed is counted only on the client because the server
     * rewrites GAIT_AGE every tick. A timed clip returns AGE_BASE + (now - START + partial) *
     * RATE, floored at 0. For example, AGE_BASE 2, START 100, now 110 and RATE 1.12 give 13.2.
     */
    public float actionAge(float partial) { if (previewPaused()) return f_19804_.m_135370_(PREVIEW_AGE); if (gait()) { float rate = f_19804_.m_135370_(GAIT_RATE); if (m_9236_().f_46443_ && clientGaitGeneration == generation()) return Mth.m_14179_(partial, clientGaitPrevious, clientGaitCurrent) + Math.max(0L, m_9236_().m_46467_() - clientGaitStamp) * rate; float elapsed = m_9236_().f_46443_ ? Math.max(0L, m_9236_().m_46467_() - f_19804_.m_135370_(GAIT_STAMP)) : 0F; return f_19804_.m_135370_(GAIT_AGE) + (elapsed + partial) * rate; } return Math.max(0F, f_19804_.m_135370_(AGE_BASE) + (m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial) * f_19804_.m_135370_(RATE)); }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    public ArzurosAssets.Action motion() { return ArzurosAssets.get(action(), f_19804_.m_135370_(MOTION)); }
    public int motionVariant() { return f_19804_.m_135370_(MOTION); }
    /**
     * Turn actions get a length computed from the uprightness, second-turn flag and angle. Inside
     * a natural sequence the action ends at the phase end that ArzurosMoves computes from the next
     * queued phase. Every other action lasts its clip's ticks.
     */
    public float actionDuration() { return ArzurosTurns.active(action()) ? ArzurosTurns.duration(action(), f_19804_.m_135370_(TURN_UPRIGHT), f_19804_.m_135370_(TURN_SECOND), f_19804_.m_135370_(TURN_ANGLE)) : actions.origin() == MonsterActionRuntime.Origin.NATURAL ? ArzurosMoves.phaseEnd(this, motion(), actions.peek()) : motion().ticks(); }
    public boolean attacking() { return OFFENSE.contains(action()); }
    public boolean locomotion() { return LOCOMOTION.contains(action()); }
    /**
     * Any one of these conditions blocks rider, natural and target-picking control: not passing
     * m_6084_(), captured, owned by an ailment, trapped, in a knockdown pose, or flashed.
     */
    public boolean controlLocked() { return !m_6084_() || hudCaptured() || ailmentOwned || hunt.trapped() || nativeKnockdownPose() || flashOwned; }
    /**
     * Snapshots every competing claim into one State and lets the arbiter pick a single owner. A
     * flash counts both while flashOwned is set and while the hunter-tool flash effect is active.
     */
    public MonsterControlArbiter.Owner controlOwner() { return MonsterControlArbiter.resolve(new MonsterControlArbiter.State(m_6084_(), hudCaptured(), previewPaused(), ailmentOwned, hunt.trapped(), nativeKnockdownPose(), flashOwned || HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH, rideState() != 0, MonsterTerrainNavigation.active(this), scriptedDemo)); }
    boolean beginMove(String key, MonsterActionRuntime.Origin origin) { return beginMove(ArzurosMoves.bound(this, key), origin); }
    /**
     * Starts a multi-phase move only for the caller the arbiter currently names as owner. The
     * chosen variant of each phase is stored in boundMotions before the first phase starts. If
     * startAction refuses that first phase, the sequence is cancelled and the bindings are
     * cleared, so the failed move leaves nothing behind.
     */
    boolean beginMove(List<ArzurosMoves.Bound> sequence, MonsterActionRuntime.Origin origin) {
        var owner = controlOwner();
        // A rider-origin move needs the RIDER owner and a natural move needs the NATURAL owner.
        // Any other origin needs the SCRIPT owner.
        if (origin == MonsterActionRuntime.Origin.RIDER ? owner != MonsterControlArbiter.Owner.RIDER :
                origin == MonsterActionRuntime.Origin.NATURAL ? owner != MonsterControlArbiter.Owner.NATURAL :
                        owner != MonsterControlArbiter.Owner.SCRIPT) return false;
        boundMotions.clear();
        for (var phase : sequence) boundMotions.put(phase.key(), phase.variant());
        // Only natural moves record the target's UUID. startAction compares it before the first
        // attack phase, so a target swap between planning and striking aborts the move.
        boundTarget = origin == MonsterActionRuntime.Origin.NATURAL && validAttackTarget(m_5448_()) ? m_5448_().m_20148_() : null;
        naturalCommitted = false;
        String initial = actions.begin(sequence.stream().map(ArzurosMoves.Bound::key).toList(), origin);
        if (startAction(initial)) return true;
        actions.cancel(); boundMotions.clear(); return false;
    }
    /**
     * Rebuilds the sequence starting at key. key's variant is taken from boundMotions; failing
     * that, from the current variant if key is the running action; failing that, the default. Then
     * each remaining queued phase is appended with its bound or default variant. The list returned
     * is immutable.
     */
    List<ArzurosMoves.Bound> plannedMove(String key) {
        var planned = new ArrayList<ArzurosMoves.Bound>();
        planned.add(new ArzurosMoves.Bound(key, boundMotions.getOrDefault(key, key.equals(action()) ? motionVariant() : ArzurosAssets.defaultVariant(key))));
        if (actions.active()) for (String phase : actions.remainingPhases()) planned.add(new ArzurosMoves.Bound(phase, boundMotions.getOrDefault(phase, ArzurosAssets.defaultVariant(phase))));
        return List.copyOf(planned);
    }
    public boolean startAction(String key) { return startAction(key, -1); }
    /**
     * Refuses on the client, for unknown keys, and on a body that fails m_6084_() unless the key
     * is "death". When a natural move reaches its first attack entry uncommitted and the bound
     * target is gone, invalid or different, the whole sequence is dropped and the monster falls
     * back to upright_idle or idle according to its current pose.
     */
    private boolean startAction(String key, int reactionVariant) { if (m_9236_().f_46443_ || !ArzurosAssets.ACTIONS.containsKey(key) || (!m_6084_() && !key.equals("death"))) return false; if (actions.origin()==MonsterActionRuntime.Origin.NATURAL && !naturalCommitted && ArzurosMoves.attackEntry(key) && (boundTarget==null || !validAttackTarget(m_5448_()) || !boundTarget.equals(m_5448_().m_20148_()))){ actions.cancel(); boundMotions.clear(); behavior.clear(); return startAction(uprightPose()?"upright_idle":"idle"); } CreatureSoundNetwork.reset(this, false);
        // The outgoing pose, clock, clip and variant must be captured before any synced key
        // changes, because pose() and actionAge() read ACTION and MOTION. The next variant is
        // chosen in this order: the explicit reaction variant, then the sequence's bound variant,
        // then the default.
        SkeletonPose previousPose = pose(0F).copy(); String previousAction = action(); float previousClock = actionAge(0F); var previousMotion = motion(); int previousVariant = motionVariant(); int nextVariant = reactionVariant >= 0 ? reactionVariant : actions.active() ? boundMotions.getOrDefault(key, ArzurosAssets.defaultVariant(key)) : ArzurosAssets.defaultVariant(key); var nextMotion = ArzurosAssets.get(key, nextVariant);
        // A turn records whether the outgoing pose is upright: the head must be more than 20 model
        // units above the Cog bone. It takes the requested angle, or else +90 for keys ending in
        // "left" and -90 for the rest. pendingTurnAngle is cleared on every start so a stale angle
        // cannot leak into a later turn.
        if (ArzurosTurns.active(key)) { var world = previousPose.solve(); f_19804_.m_135381_(TURN_UPRIGHT, world.position("Head_00").y - world.position("Cog").y > 20); f_19804_.m_135381_(TURN_ANGLE, pendingTurnAngle != null ? pendingTurnAngle : key.endsWith("left") ? 90F : -90F); f_19804_.m_135381_(TURN_SECOND, ArzurosTurns.second(key, f_19804_.m_135370_(TURN_UPRIGHT), f_19804_.m_135370_(TURN_ANGLE), previousPose)); } pendingTurnAngle = null; f_19804_.m_135381_(AGE_BASE, nextMotion.sourceStart());
        // Going from one gait clip to another keeps the phase fraction: a clock of 30 on a 24-tick
        // walk gives 6/24 = 0.25, which maps to 8 on a 32-tick run. Gait to gait keeps GAIT_RATE.
        // A gait clip entered from a non-gait clip starts at rate 0, which advanceGait ramps up.
        // RATE is 2 for combat turns and for natural ride evades, 3 for backstep, and 1.12 for
        // enraged offense. GENERATION+1 invalidates the events, windows and transitions of the old
        // action. A non-locomotion action stops navigation and inputs and keeps only vertical
        // velocity.
        float gaitClock = gait() && gaitAction(key) ? previousClock % previousMotion.ticks() / previousMotion.ticks() * nextMotion.ticks() : nextMotion.sourceStart(); float gaitRate = gaitAction(key) ? gait() ? f_19804_.m_135370_(GAIT_RATE) : 0F : 1F; if (!ArzurosGrab.capturePhase(key) && grab.holding()) grab.release(); chargeTravel=0; chargeContact=false; if (honeyMeal && !Set.of("grab_end","eat_start","eat","eat_end").contains(key)) { honeyMeal = false; ecologyTicks = 0; } boolean continuousPhase = actions.continues(key) || previousAction.startsWith("jump_") && key.startsWith("jump_"); f_19804_.m_135381_(PREVIOUS, previousAction); f_19804_.m_135381_(PREVIOUS_MOTION, previousVariant); f_19804_.m_135381_(PREVIOUS_AGE, previousClock); f_19804_.m_135381_(ACTION, key); f_19804_.m_135381_(MOTION, nextVariant); f_19804_.m_135381_(CONTINUOUS_TRANSITION, continuousPhase); f_19804_.m_135381_(RATE, key.startsWith("combat_turn") ? 2.0F : key.startsWith("ride_evade_") && actions.origin()==MonsterActionRuntime.Origin.NATURAL ? 2.0F : key.equals("backstep") ? 3.0F : OFFENSE.contains(key)&&enraged() ? 1.12F : 1F); f_19804_.m_135381_(START, m_9236_().m_46467_()); f_19804_.m_135381_(GENERATION, generation()+1); previousAge = gaitClock; f_19804_.m_135381_(GAIT_AGE, gaitClock); f_19804_.m_135381_(GAIT_RATE, gaitRate); f_19804_.m_135381_(GAIT_STAMP, m_9236_().m_46467_()); lastGaitPosition = m_20182_(); gaitStillTicks = 0; transitionPose = previousPose; transitionGeneration = generation(); actions.enter(key, generation()); if(!actions.active()) boundMotions.clear(); if(actions.origin()==MonsterActionRuntime.Origin.NATURAL&&!naturalCommitted&&ArzurosMoves.attackEntry(key)){naturalCommitted=true;behavior.committed(key);} behavior.entered(key); events.begin(motion().clip(), generation(), gaitClock, true); attackWindows.begin(combatRig(), generation(), key, gaitClock, false); lastAttackOrigin = m_20182_(); lastAttackYaw = f_20883_; if (!locomotion()) { f_21344_.m_26573_(); m_7910_(0); m_21564_(0); m_21570_(0); m_20256_(m_20184_().m_82542_(0, 1, 0)); } return true; }

    /**
     * On the client the yaw is interpolated from f_20884_ to f_20883_ by partial. The server uses
     * f_20883_ directly.
     */
    public Matrix4f modelToEntity(float partial) { float yaw = m_9236_().f_46443_ ? Mth.m_14189_(partial, f_20884_, f_20883_) : f_20883_; return groundedTransform(pose(partial), yaw); }
    private Matrix4f groundedTransform(SkeletonPose pose, float yaw) {
        // JOML applies the scale first, then the rotation, then the translation, so the grounding
        // offset is in entity (block) units. The 180-yaw rotation turns model space to face the
        // entity's yaw.
        return new Matrix4f().translation(0, ArzurosGrounding.offset(action(), pose), 0).rotateY((float)Math.toRadians(180F-yaw)).scale(ArzurosAssets.MODEL_TO_BLOCKS);
    }
    public boolean fatigued() { return StatusEngine.active(this, StatusType.EXHAUST); }
    public boolean enraged() { return f_19804_.m_135370_(RAGE) > 0; }
    void publishRage(int ticks) { f_19804_.m_135381_(RAGE, ticks); }
    void markCaptured() { f_19804_.m_135381_(CAPTURED, true); }
    public boolean hudCaptured() { return f_19804_.m_135370_(CAPTURED); }
    public int brokenMask() { return f_19804_.m_135370_(BROKEN); }
    public int grabbedId() { return f_19804_.m_135370_(PREY); } boolean gripLeft() { return f_19804_.m_135370_(GRIP_LEFT); } void gripLeft(boolean left) { f_19804_.m_135381_(GRIP_LEFT, left); } void grabbedId(int id) { f_19804_.m_135381_(PREY, id); }
    /**
     * The gauge setter clamps to 0..100, so additions elsewhere can overshoot safely.
     */
    public int rideState() { return f_19804_.m_135370_(RIDE); } public int rideTime() { return f_19804_.m_135370_(RIDE_TIME); } public int rideGauge() { return f_19804_.m_135370_(RIDE_GAUGE); } void rideGauge(int value) { f_19804_.m_135381_(RIDE_GAUGE, Mth.m_14045_(value, 0, 100)); }
    void rideState(int value, int time) { f_19804_.m_135381_(RIDE, value); rideTime(time); }
    /**
     * A negative ride time is stored as 0.
     */
    void rideTime(int value) { f_19804_.m_135381_(RIDE_TIME, Math.max(0, value)); }
    /**
     * Server only. Refused while control is locked, while already in a ride state, or during
     * cooldown. It stops current movement, empties the gauge and enters ride state 1 for 400 ticks
     * before starting the ready clip.
     */
    public boolean readyRide() { if (m_9236_().f_46443_ || controlLocked() || rideState()!=0 || rideCooldown>0) return false; cancelMovement(); rideGauge(0); rideState(1, 400); return startAction("ride_ready_start"); }
    /**
     * Clears any review-owned action, then zeroes the cooldown just long enough for readyRide to
     * pass. If readyRide fails, the old cooldown is put back. On success the old cooldown is kept
     * in reviewRideCooldown so cancelReviewRide can restore it.
     */
    boolean readyReviewRide() { review.cancelOwned(); if (controlLocked() || rideState()!=0) return false; int previous = rideCooldown; rideCooldown = 0; if (!readyRide()) { rideCooldown = previous; return false; } reviewRideCooldown = previous; return true; }
    /**
     * Does nothing unless a review ride is pending (reviewRideCooldown is -1 otherwise). It
     * dismounts and resets any ride in progress, returns to idle if free to act, and restores the
     * saved cooldown.
     */
    void cancelReviewRide() { if (reviewRideCooldown < 0) return; if (rideState()!=0) { riding.reset(); RideAttachments.dismount(this); rideState(0,0); rideGauge(0); cancelMovement(); if (m_6084_() && !hudCaptured() && !controlLocked()) startAction("idle"); } rideCooldown = reviewRideCooldown; reviewRideCooldown = -1; }
    /**
     * Always sets a 2400-tick ride cooldown. A successful ride knocks the monster down with 90
     * down ticks; a failed one plays ride_failure. Nothing starts if the body fails m_6084_() or
     * is captured.
     */
    public void finishRide(boolean success) { riding.reset(); RideAttachments.dismount(this); rideState(0,0); rideGauge(0); rideCooldown = 2400; cancelMovement(); if (m_6084_() && !hudCaptured()) { downTicks = success ? 90 : 0; startAction(success ? "down" : "ride_failure"); } }
    public boolean canEvade() {
        // Evading is allowed during locomotion. During an attack it is allowed only when no later
        // phase is queued, the action has windows, and every window's end is already behind the
        // current age. An attack with no windows cannot be evaded.
        return locomotion() || attacking() && actions.peek()==null && !combatRig().windows(action()).isEmpty() && combatRig().windows(action()).stream().allMatch(w -> actionAge(0) >= w.end());
    }
    @Override public RideController rideController() { return riding; }
    @Override public AttachmentProfile attachmentProfile() { return attachments; }
    /**
     * Server players whose interaction the riding controller accepts consume the interaction. All
     * others fall through to the native handling.
     */
    @Override protected InteractionResult m_6071_(Player p, InteractionHand hand) { return p instanceof ServerPlayer sp && riding.interact(sp) ? InteractionResult.CONSUME : super.m_6071_(p, hand); }
    /**
     * Every passenger is placed at the riding controller's rider position for partial 1.
     */
    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction move) { var p = riding.riderPosition(1); move.m_20372_(passenger, p.f_82479_, p.f_82480_, p.f_82481_); }
    @Override public LivingEntity m_6688_() { return null; }
    /**
     * Trap and tranquilizer effects run only on the server. Capture contact needs m_20096_(), no
     * deep water, and a stationary sweep hit of the given radius.
     */
    @Override public boolean trap(ServerPlayer p) { return trap(p, false); } @Override public boolean trap(ServerPlayer p, boolean pit) { return !m_9236_().f_46443_ && hunt.trap(p, pit); } @Override public void tranq(ServerPlayer p) { if (!m_9236_().f_46443_) hunt.tranq(p); } @Override public boolean captureContact(Vec3 center, double radius) { return m_20096_() && !deepWater() && CombatQueries.sweep(this, center, center, radius).isPresent(); }

    /**
     * Resets everything a move can own: repositioning, sequence, bound variants and target, the
     * held grab, terrain navigation, path, attack windows, inputs and velocity, and behavior
     * state. It does not start a new action; callers do that afterwards.
     */
    public void cancelMovement() { reposition.clear(); actions.cancel(); boundMotions.clear(); boundTarget=null; naturalCommitted=false; grab.release(); MonsterTerrainNavigation.cancel(this); f_21344_.m_26573_(); attackWindows.stop(); m_7910_(0); m_21564_(0); m_21570_(0); m_20256_(Vec3.f_82478_); behavior.clear(); }
    public static boolean shallow(BlockGetter world, net.minecraft.core.BlockPos pos) { return MonsterEnvironment.shallowWater(world, pos); }
    public boolean deepWater() { return m_20069_() && !shallow(m_9236_(), m_20183_()); }
    /** Deep water, or a water block at the entity's position that is not shallow. */
    boolean waterMovement() { return deepWater() || m_9236_().m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_) && !shallow(m_9236_(), m_20183_()); }
    /** True when a collision box lies just below the entity's bounding box. */
    boolean supportedGround() { return m_9236_().m_186434_(this, m_20191_().m_82386_(0, -0.08, 0).m_82406_(0.02)).iterator().hasNext(); }
    /** Friction of the block supporting the entity. */
    float travelFriction() { net.minecraft.core.BlockPos below = m_20099_(); return m_9236_().m_8055_(below).getFriction(m_9236_(), below, this); }
    boolean seekingShore() { return waterMovement() || water.active(); } void swimStep(Vec3 step) { water.swimStep(step); }
    /** In water that is shallow enough to keep walking. */
    @Override public boolean shallowWaterSteps() { return m_20069_() && !deepWater(); }
    @Override public boolean avoidDeepWaterPaths() { return true; }
    @Override public boolean walkableWaterAt(BlockGetter w, net.minecraft.core.BlockPos p) { return shallow(w,p); }
    /**
     * Terrain traversal is offered only when free to act, not in a ride state, and in locomotion
     * or already in a jump clip.
     */
    @Override public boolean canTraverseTerrain() { return !controlLocked() && rideState()==0 && (locomotion() || terrainJumpPose()); }
    @Override public boolean terrainBodyClear(Vec3 offset) { return ridingBodyClear(offset); }
    @Override public double terrainLandingDistance(Vec3 direction) { return ridingLandingDistance(direction); }
    @Override public boolean terrainJumpPose() { return action().startsWith("jump_"); }
    /**
     * Returns the clip's length rounded up to whole ticks. fallback is used for phases that have
     * no clip.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int fallback) {
        String key = terrainAction(phase, descending);
        return key == null ? fallback : (int)Math.ceil(ArzurosAssets.get(key).ticks());
    }
    private static String terrainAction(RideTraversal.Phase phase, boolean descending) {
        // Descending jumps play their rise clip during AIR. LOOP always uses the air clip. Any
        // other phase has no clip.
        String suffix = switch (phase) {
            case START -> "start"; case AIR -> descending ? "rise" : "air"; case LOOP -> "air"; case LAND -> "land";
            default -> null;
        }; return suffix == null ? null : (descending ? "jump_down_" : "jump_") + suffix;
    }
    @Override public void terrainPose(RideTraversal.Phase phase) { terrainPose(phase, false); }
    /**
     * A phase with no clip falls back to ride_idle when mounted and idle otherwise. The action is
     * restarted only when it differs, so calling this every tick does not reset the clip clock.
     */
    @Override public void terrainPose(RideTraversal.Phase phase, boolean descending) { String key = terrainAction(phase, descending); if (key == null) key = rideState()==2 ? "ride_idle" : "idle"; if (!key.equals(action())) startAction(key); }

    /** Ridden locomotion and shore-seeking skip native travel. Otherwise travel runs through terrain
     * navigation, stops when the posed body is blocked ahead, and steps higher in shallow water or while ridden. */
    @Override public void m_7023_(Vec3 input) {
        // Mounted locomotion, evades and traversals move the body themselves. This branch zeroes
        // f_19789_ and skips native travel.
        if (rideState()==2 && (locomotion() || riding.evading() || riding.traversing())) { f_19789_ = 0; return; }
        // Shore seeking during locomotion is moved by the water handler in m_8107_, so native
        // travel is skipped here as well.
        if (rideState()==0 && locomotion() && seekingShore()) return;
        MonsterTerrainNavigation.travel(this, () -> {
            Vec3 motion = m_20184_();
            // The probe point is the horizontal velocity plus one m_6113_() step along the current
            // facing. It is tested against the posed body so that limbs reaching ahead can stop
            // the walk.
            boolean blocked = locomotion() && !seekingShore()
                    && headBlocked(motion.m_82542_(1, 0, 1).m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(m_6113_())));
            Vec3 travelInput = blocked ? Vec3.f_82478_ : input;
            // When blocked, both inputs and horizontal velocity are zeroed, and travel gets a zero
            // input so it does not push into the obstacle.
            if (blocked) { m_21564_(0); m_21570_(0); m_20256_(motion.m_82542_(0, 1, 0)); }
            if (shallowWaterSteps() || rideState()==2) {
                // The step height is raised to 3.05 only for this travel call. The finally block
                // restores the old value even if travel throws.
                float old = m_274421_();
                m_274367_(3.05F);
                try { super.m_7023_(travelInput); } finally { m_274367_(old); }
            } else super.m_7023_(travelInput);
        });
    }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false without calling super during jump clips and while mounted.
        return terrainJumpPose() || rideState()==2 ? false : super.m_142535_(distance, multiplier, source);
    }
    public boolean headBlocked(Vec3 delta) {
        // Locomotion checks only posed-body volumes that reach above 2.1 blocks (after
        // bodyClearance adjusts it), so low obstacles are left to step logic. Other actions use
        // 0.6.
        return bodyBlockedAt(m_20182_().m_82549_(delta), actionAge(0F), f_20883_, locomotion()?2.1:0.6);
    }
    boolean ridingBodyClear(Vec3 offset) { return !bodyBlockedAt(m_20182_().m_82549_(offset), actionAge(0F), f_20883_, 0.6); }
    /**
     * For each pose volume, the box corner farthest along the horizontal direction is projected
     * onto that direction from the entity centre. The result is at least half the width. 0.75 is
     * added and the total is clamped to 0.65..16. With width 3 and a box reaching 2.4 ahead, the
     * result is 3.15.
     */
    double ridingLandingDistance(Vec3 movement) {
        Vec3 direction = movement.m_82542_(1,0,1).m_82541_();
        double extent = m_20205_()/2;
        for (var volume : poseVolumes(0F)) { AABB box = volume.bounds();
            double x = direction.f_82479_>=0 ? box.f_82291_ : box.f_82288_;
            double z = direction.f_82481_>=0 ? box.f_82293_ : box.f_82290_;
            extent = Math.max(extent,(x-m_20185_())*direction.f_82479_+(z-m_20189_())*direction.f_82481_);
        }
        return Mth.m_14008_(extent+0.75,0.65,16);
    }
    boolean startTurn(String key, float angle) { pendingTurnAngle = angle; return startAction(key); }
    boolean uprightPose() { var world = pose(0F).solve(); return world.position("Head_00").y-world.position("Cog").y>20; }
    float turnYaw(float age) { return ArzurosTurns.yaw(action(), f_19804_.m_135370_(TURN_UPRIGHT), f_19804_.m_135370_(TURN_SECOND), f_19804_.m_135370_(TURN_ANGLE), age); }
    /**
     * The turn clip's root travel between previousAge and age is moved into world space and capped
     * at 0.65 blocks. If moveAction stops the move, previousAge is left unchanged and false is
     * returned; otherwise the clock and the attack origin and yaw advance.
     */
    boolean moveTurn(float age, float yaw) { var movement = ArzurosTurns.travel(action(), f_19804_.m_135370_(TURN_UPRIGHT), f_19804_.m_135370_(TURN_SECOND), f_19804_.m_135370_(TURN_ANGLE), previousAge, age); new Matrix4f().rotationY((float)Math.toRadians(180F-yaw)).scale(ArzurosAssets.MODEL_TO_BLOCKS).transformDirection(movement); var step=new Vec3(movement.x,0,movement.z); if(step.m_82553_()>0.65) step=step.m_82541_().m_82490_(0.65); if(!moveAction(step,previousAge,age,lastAttackYaw)) return false; previousAge=age; lastAttackOrigin=m_20182_(); lastAttackYaw=f_20883_; return true; }
    /**
     * Samples the pose at age and keeps only the hurt shapes of the head, body and rear parts that
     * are enabled. A volume whose top is at or below the floor (origin height plus clearance) is
     * skipped. The others are cut to start at the floor, grown by 0.02 and tested for block
     * collisions. The first obstacle found is written to movementBlock for diagnostics.
     */
    private boolean bodyBlockedAt(Vec3 origin,float age,float yaw,double clearance){
        clearance=MonsterEnvironment.bodyClearance(this,clearance);
        var profile=combatRig();
        var ids=profile.shapes().stream().filter(s->s.role()==CombatRigProfile.Role.HURT&&Set.of("head","body","rear").contains(s.part())).map(CombatRigProfile.Shape::id).toList();
        var sampled=poseAt(age);
        var transform=groundedTransform(sampled,yaw);
        for(var v:new CombatRigPose(origin,transform,sampled.solve()).selected(profile,ids,this::combatPartEnabled)){
            var b=v.bounds();
            double floor=origin.f_82480_+clearance;
            if(b.f_82292_<=floor) continue;
            Iterator<VoxelShape> collisions=m_9236_().m_186434_(this,new AABB(b.f_82288_,Math.max(floor,b.f_82289_),b.f_82290_,b.f_82291_,b.f_82292_,b.f_82293_).m_82406_(0.02)).iterator();
            if(collisions.hasNext()){ movementBlock="posed body="+b+" obstacle="+collisions.next().m_83215_(); return true; }
        }return false;}
    /** Height of the first collider below the point, or negative infinity when none is within reach. */
    private double supportHeightAt(Vec3 point){
        // The ray starts 1.5 blocks above the point, so a slightly raised step ahead still counts,
        // and it reaches 16 blocks down.
        var start=point.m_82520_(0,1.5,0);
        var end=point.m_82520_(0,-16,0);
        var hit=m_9236_().m_45547_(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
        return hit.m_6662_()==HitResult.Type.BLOCK?hit.m_82450_().f_82480_:Double.NEGATIVE_INFINITY;
    }
    /**
     * Only checked on ground and for horizontal movement whose squared length is at least 1e-4.
     * Three probes sit just past the front edge (half width + 0.08): one at the centre and two at
     * ±0.38 width to the side. A width of 4 places them 2.08 ahead and 1.52 to each side. A
     * missing floor, or a drop of more than 3.001 blocks below origin, blocks the move.
     */
    private boolean attackLedgeBlocked(Vec3 origin,Vec3 at,Vec3 movement){
        if(!m_20096_()||movement.m_165925_()<1.0E-4) return false;
        Vec3 direction=movement.m_82542_(1,0,1).m_82541_(),side=new Vec3(-direction.f_82481_,0,direction.f_82479_);
        double front=m_20205_()*0.5+0.08,lateral=m_20205_()*0.38;
        for(double offset:new double[]{-lateral,0,lateral}){
            Vec3 probe=at.m_82549_(direction.m_82490_(front)).m_82549_(side.m_82490_(offset));
            double support=supportHeightAt(probe);
            if(!Double.isFinite(support)||origin.f_82480_-support>3.001) return true;
        }
        return false;
    }
    List<ArzurosBodyObstacles.Obstacle> restraintObstacles(){ return restraintObstacles(pose(0F),m_20182_(),f_20883_); }
    List<ArzurosBodyObstacles.Obstacle> restraintObstacles(SkeletonPose sampled,Vec3 origin,float yaw){
        return ArzurosBodyObstacles.volumes(origin,groundedTransform(sampled,yaw),sampled);
    }
    /**
     * The movement is split into at least 4 sub-steps, one per 0.12 blocks; 0.65 blocks gives
     * ceil(5.42) = 6. At each fraction the clip age and yaw are interpolated. A step is safe when
     * it passes the ledge probe, the posed body is clear, and either the box is clear or a step-up
     * is allowed. safe keeps the last safe fraction.
     */
    boolean moveAction(Vec3 movement,float fromAge,float age,float fromYaw){movement=RideEnvironment.movement(this,movement);
        Vec3 origin=m_20182_();float endYaw=f_20883_;int steps=Math.max(4,(int)Math.ceil(movement.m_82553_()/0.12));double safe=0;boolean ledgeBlocked=false;
        for(int i=1;i<=steps;i++){double fraction=i/(double)steps;float frame=Mth.m_14179_((float)fraction,fromAge,age);float yaw=Mth.m_14189_((float)fraction,fromYaw,endYaw);
            Vec3 at=origin.m_82549_(movement.m_82490_(fraction));
            if(attackLedgeBlocked(origin,at,movement)){ledgeBlocked=true;break;}
            if(!bodyBlockedAt(at,frame,yaw,0.6)&&(!m_9236_().m_186434_(this,m_20191_().m_82383_(movement.m_82490_(fraction)).m_82406_(0.02)).iterator().hasNext()||MonsterEnvironment.canStep(this,movement.m_82490_(fraction)))){safe=fraction;continue;}
            // At the first unsafe fraction, the body moves only to the last safe fraction, and the
            // pose there is saved before any new action replaces it.
            moveRoot(movement.m_82490_(safe));float safeAge=Mth.m_14179_((float)safe,fromAge,age);var safePose=poseAt(safeAge).copy();face(Mth.m_14189_((float)safe,fromYaw,endYaw));
            // If a crash or recoil is already playing, the clock is not rewound and no new
            // reaction is started; the partial move still counts as done.
            if(action().equals("ride_crash")||action().equals("wall_recoil"))return true;
            // The clip clock is rewound to the safe age and restarted now, so the animation
            // matches where the body actually stopped.
            f_19804_.m_135381_(AGE_BASE,safeAge);
            f_19804_.m_135381_(START,m_9236_().m_46467_());behavior.wall();attackWindows.stop();m_20256_(Vec3.f_82478_);
            if(action().equals("ride_launch")&&rideState()==2)riding.wallCollision();else startAction("wall_recoil");
            // The blend starts from the pose at the safe age rather than the pose startAction
            // captured. The false return tells callers to skip contacts and advancing for this
            // tick.
            transitionPose=safePose;return false;}
        // A ledge only shortens the move and does not trigger a recoil, so true is returned and
        // the action continues.
        if(ledgeBlocked){moveRoot(movement.m_82490_(safe));movementBlock="attack ledge drop > 3";return true;}
        moveRoot(movement);return true;}
    /**
     * After a purely horizontal move that is not rising, m_6853_(true) is set when a collider lies
     * just below the box.
     */
    private void moveRoot(Vec3 movement){m_6478_(MoverType.SELF,movement);if(movement.f_82480_==0&&m_20184_().f_82480_<=0&&supportedGround())m_6853_(true);}
    public void launch(LivingEntity victim,double horizontal,double vertical) {
        // Rejects non-finite strengths and negative horizontal strength.
        if (!Double.isFinite(horizontal) || !Double.isFinite(vertical) || horizontal < 0) return;
        var direction = victim.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // When the victim stands almost exactly on the monster's position, it is pushed along the
        // monster's facing instead.
        if (direction.m_82556_() < 1.0E-3D) direction = Vec3.m_82498_(0.0F, m_146908_());
        boolean charge = action().equals("charge");
        // A charge scales horizontal strength by 0.85 up to 1.1 and allows vertical up to 0.8.
        // Other attacks use 0.35 up to 0.45, with vertical up to 0.35. Vertical is never below
        // -0.35. For example, horizontal 1.0 gives 0.85 on a charge and 0.35 otherwise.
        if (LaunchedEffect.launch(victim, direction, this,
                Mth.m_14008_(horizontal * (charge ? 0.85D : 0.35D), 0.0D, charge ? 1.1D : 0.45D),
                Mth.m_14008_(vertical, -0.35D, charge ? 0.8D : 0.35D))
                && victim.m_21023_(Mhr.LAUNCHED.get())) {
            victim.m_6853_(false);
            victim.f_19812_ = true;
            victim.f_19864_ = true;
            // players get their new velocity sent right away
            if (victim instanceof ServerPlayer player) player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(victim));
        }
    }

    @Override public boolean nativeKnockdownPose() { return Set.of("down","down_idle","recover","lying_start","lying_low_start","lying_loop","lying_end").contains(action()); }
    /**
     * Ignored while control is locked or during any ride state. Otherwise it drops into the down
     * clip with the rear knockdown duration.
     */
    @Override public void beginMonsterKnockdown(){ if(controlLocked()||rideState()!=0)return;cancelMovement();downTicks=REAR_DOWN_TICKS;startAction("down"); }
    @Override public boolean tickMonsterKnockdown(){return nativeKnockdownPose();}
    /** Status damage goes straight to native damage, without hit-zone resolution. */
    @Override public boolean receiveStatusDamage(DamageSource source, float amount) { return m_6084_() && !hudCaptured() && super.m_6469_(source, amount); }
    /**
     * Ailments may start only on a body that passes m_6084_() and is not captured, outside any
     * ride state and outside preview.
     */
    @Override public boolean canStartAilment() { return m_6084_() && !hudCaptured() && rideState()==0 && !previewPaused(); }
    /**
     * Movement is cleared before the start clip plays. Only sleep returns a length, which is that
     * start clip's duration rounded up; other ailments return 0.
     */
    @Override public int beginAilment(StatusType type) { ailmentOwned = true; cancelMovement(); startAction(hunt.ailmentKey(type, true)); return type == StatusType.SLEEP ? (int)Math.ceil(actionDuration()) : 0; }
    /**
     * Path following is stopped every tick. Once an ailment's start clip has played through, the
     * loop clip for that ailment replaces it.
     */
    @Override public void tickAilment(StatusType type, int age) { f_21344_.m_26573_(); if (actionAge(0) >= actionDuration() && action().endsWith("start")) startAction(hunt.ailmentKey(type, false)); }
    /**
     * A trapped monster hands control back to the hunt without an exit clip and returns 0.
     * Otherwise wake or recover plays, and its length is returned.
     */
    @Override public int endAilment(StatusType type) { if (hunt.trapped()) { ailmentOwned = false; hunt.resumeAfterAilment(); return 0; } startAction(type == StatusType.SLEEP ? "wake" : "recover"); return (int)Math.ceil(ArzurosAssets.get(action()).ticks()); }
    /**
     * The trap takes precedence over idle when the monster is free to act again.
     */
    @Override public void finishAilment() { ailmentOwned = false; if (m_6084_() && !hudCaptured()) { if (hunt.trapped()) hunt.resumeAfterAilment(); else startAction("idle"); } }
    /**
     * Rebuilds an ailment after loading by replaying begin, then backdating START. If remaining >
     * 0, the exit clip plays with START set so that only remaining ticks are left: a 30-tick exit
     * with 10 remaining sets START to now - 20. Otherwise the start clip is backdated by age and
     * ticked once, so it can switch to its loop.
     */
    @Override public void restoreAilment(StatusType type, int age, int remaining) { beginAilment(type); if (remaining > 0) { int n = endAilment(type); f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, n - remaining)); } else { f_19804_.m_135381_(START, m_9236_().m_46467_() - age); tickAilment(type, age); } }
    public SkeletonPose pose(float partial) { return poseAt(actionAge(partial), partial); }
    /**
     * Keeps a copy of the rendered pose with its game time and generation. poseAt can then blend
     * from exactly what was last drawn.
     */
    public SkeletonPose renderPose(float partial) { var pose = pose(partial); lastRenderedPose = pose.copy(); lastRenderedStamp = m_9236_().m_46467_(); lastRenderedGeneration = generation(); return pose; }
    /**
     * The blend lasts at most 5 ticks, or a quarter of the action's real length, and never longer
     * than the time until the earliest attack window opens. It is floored at 0.5. A 40-tick clip
     * at rate 1 gives 5, and a window starting at 3 shortens that to 3.
     */
    private float transitionTicks() { float ticks = Math.min(5F, actionDuration() / f_19804_.m_135370_(RATE) * 0.25F); for (var window : combatRig().windows(action())) ticks = Math.min(ticks, Math.max(0.5F, window.start()/f_19804_.m_135370_(RATE))); return Math.max(0.5F, ticks); }
    public float transitionProgress(float partial) { return Mth.m_14036_((float) ((m_9236_().m_46467_() - (m_9236_().f_46443_ ? clientTransitionStart : f_19804_.m_135370_(START))) + partial) / transitionTicks(), 0F, 1F); }

    public SkeletonPose effectPose(float age) { return poseAt(age); }
    /**
     * Sampling an age other than the current one also moves the blend time. The age offset divided
     * by the playback speed (at least 0.2) becomes the partial tick, so a pose sampled 5 ticks
     * ahead at rate 1 is 5 ticks further into the transition.
     */
    private SkeletonPose poseAt(float age) { float speed = gait() ? f_19804_.m_135370_(GAIT_RATE) : f_19804_.m_135370_(RATE); return poseAt(age, (age - actionAge(0)) / Math.max(0.2F, speed)); }
    private SkeletonPose poseAt(float age, float partial) {
        // The first sample in a new generation starts the transition. On the client, if the
        // previous generation's pose was rendered within the last tick, that exact pose is used so
        // there is no visible pop. Otherwise the previous clip is sampled at its recorded age.
        if (transitionGeneration != generation()) { transitionGeneration = generation(); clientTransitionStart = f_19804_.m_135370_(START); boolean freshRender = m_9236_().f_46443_ && lastRenderedPose != null && lastRenderedGeneration == generation() - 1 && m_9236_().m_46467_() - lastRenderedStamp <= 1L; transitionPose = freshRender ? lastRenderedPose.copy() : ArzurosAssets.sample(ArzurosAssets.get(f_19804_.m_135370_(PREVIOUS), f_19804_.m_135370_(PREVIOUS_MOTION)), f_19804_.m_135370_(PREVIOUS_AGE)); }
        SkeletonPose p = ArzurosTurns.active(action()) ? ArzurosTurns.pose(action(), f_19804_.m_135370_(TURN_UPRIGHT), f_19804_.m_135370_(TURN_SECOND), f_19804_.m_135370_(TURN_ANGLE), age) : ArzurosAssets.sample(motion(), age);
        float elapsed = (float) (m_9236_().m_46467_() - (m_9236_().f_46443_ ? clientTransitionStart : f_19804_.m_135370_(START))) + partial;
        // The linear progress is eased with 3b² − 2b³, so the blend starts and ends slowly.
        float blend = Mth.m_14036_(elapsed / transitionTicks(), 0F, 1F); blend = blend * blend * (3F - 2F * blend);
        // No blend while preview is paused, at generation 0, or when the transition pose has been
        // nulled. Positions are lerped and rotations slerped per bone toward the new clip's pose.
        if (!previewPaused() && blend < 1F && generation() > 0 && transitionPose != null) for (int i = 0; i < ArzurosAssets.SKELETON.size(); i++) { p.position(i, transitionPose.position(i).lerp(p.position(i), blend)); p.rotation(i, transitionPose.rotation(i).slerp(p.rotation(i), blend)); }
        return p;
    }
    /**
     * Solves the bone in model space, maps it through the grounded transform, and offsets it by
     * the entity position.
     */
    public Vec3 bonePoint(String name, float partial) { Vector3f p = pose(partial).solve().position(name); modelToEntity(partial).transformPosition(p); return m_20182_().m_82520_(p.x,p.y,p.z); }

    /**
     * vfx: cues emit at the Cog bone. The roar pulse fires only while the roar clip is still
     * running. Sound cues map to triggers, and an unknown trigger throws so that every cue must be
     * classified. One trigger is throttled to once per 12 ticks of f_19797_. Voice triggers play
     * from the head with a factor of 1.6; all others play from the Cog with 1.
     */
    private void playCue(String cue) { if (cue.startsWith("vfx:")) { var id=ResourceLocation.m_135820_(cue.substring(4)); if(id!=null)Effects.emit(m_9236_(),id,bonePoint("Cog",0)); return; } if (cue.equals("gameplay:arzuros_roar_pulse")) { if (action().equals("roar")) ArzurosRoar.pulse(this); return; } String trigger = cue.startsWith("native_sound:") ? cue.substring("native_sound:".length()) : cue.startsWith("sound:") ? ArzurosAudio.legacyTrigger(cue.substring("sound:".length())) : null; if (trigger == null) return; if (!ArzurosAudio.ROUTES.has(trigger)) throw new IllegalStateException("Unclassified Arzuros cue " + trigger); if (trigger.equals("739257051")) { if (f_19797_ < hurtVoiceUntil) return; hurtVoiceUntil=f_19797_+12; } boolean voice=ArzurosAudio.voice(trigger); Vec3 where=bonePoint(voice?"Head_00":"Cog",0F); CreatureSoundNetwork.play(this,"arzuros",trigger,where,voice?1.6F:1F,CreatureSoundContext.capture(this,enraged(),rideState()==2)); }
    @Override public ResourceLocation combatRigId() { return new ResourceLocation("mhr", "arzuros"); }
    /**
     * The client uses the interpolated position and the server the current one, so hit volumes
     * match the rendered pose.
     */
    @Override public CombatRigPose combatRigPose(float partial) { return new CombatRigPose(m_9236_().f_46443_ ? m_20318_(partial) : m_20182_(), modelToEntity(partial), pose(partial).solve()); }
    @Override public String combatAction() { return action(); }
    @Override public float combatActionAge(float partial) { return actionAge(partial); }
    public int lastCombatPart() { return f_19804_.m_135370_(LAST_PART); }
    public int rearStaggerCount() { return rearStaggers; }
    public int knockdownRemaining() { return downTicks; } public int honeyMealRemaining() { return honeyMeal ? Math.max(0, HONEY_EAT_TICKS-ecologyTicks) : 0; }
    public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return collisionParts; }
    /**
     * collisionParts is assigned only after super(...) returns, so a call made during superclass
     * construction sees null. After that, part i always gets id+i+1.
     */
    @Override public void m_20234_(int id) { super.m_20234_(id); if (collisionParts != null) for (int i=0;i<collisionParts.length;i++) collisionParts[i].m_20234_(id+i+1); }
    public boolean m_6087_() { return false; }
    @Override public void m_8119_() {
        tickNativeRidingPose();RideCollision.afterNativeTick(this);
    }
    private void tickNativeRidingPose(){
        // The native tick runs first, and the knockdown follow-up runs only on the server outside
        // preview. The null check covers ticks before the parts exist.
        MonsterTerrainNavigation.beforeTick(this); super.m_8119_();if(!m_9236_().f_46443_&&!previewPaused())MonsterKnockdown.afterNativeTick(this); if (collisionParts==null) return;
    // Client gait smoothing works as follows. The first tick of a generation snaps both values to
    // the synced target. On later ticks, previous is carried forward over any skipped ticks beyond
    // one, and current is pulled toward the target. That keeps the distance-driven clock smooth
    // between server updates.
    if(m_9236_().f_46443_&&gait()&&!previewPaused()){long now=m_9236_().m_46467_();float rate=f_19804_.m_135370_(GAIT_RATE);float target=f_19804_.m_135370_(GAIT_AGE)+Math.max(0L,now-f_19804_.m_135370_(GAIT_STAMP))*rate;if(clientGaitGeneration!=generation()){clientGaitGeneration=generation();clientGaitCurrent=target;clientGaitPrevious=target;}else{clientGaitPrevious=clientGaitCurrent+Math.max(0L,now-clientGaitStamp-1L)*rate;clientGaitCurrent=advanceClientGait(clientGaitPrevious,target,rate);}clientGaitStamp=now;}
    // Each collision part is fitted around the pose volumes of its own rig part. A part with no
    // volumes becomes a point box at the entity position. The client uses partial 1 and the server
    // 0.
    List<CombatVolume> volumes = poseVolumes(m_9236_().f_46443_ ? 1F : 0F); for (var part: collisionParts) part.place(ConfiguredCombatBody.bounds(volumes.stream().filter(v -> v.part()==part.part).toList(), new AABB(m_20182_(), m_20182_()))); }
    /**
     * Generic damage is routed through the rig contact query, which falls back to the body part.
     * Only a resolved part and point reach hurtContact.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { if (m_9236_().f_46443_ || !m_6084_() || !Float.isFinite(amount) || amount <= 0) return false; var hit = CombatRigContacts.incoming(this, this, source, combatRig().part("body").index()); return hit.isPresent() && hurtContact(source, amount, hit.get().part(), hit.get().point()); }
    @Override public boolean hurtContact(DamageSource source, float amount, int part, Vec3 point) {
        // Damage is refused from the entity currently held in the grab.
        if (m_9236_().f_46443_ || !m_6084_() || hudCaptured() || !Float.isFinite(amount) || amount <= 0 || grab.holding() && source.m_7639_() == grab.prey()) return false;
        // During ride state 1, a player's direct melee hit may start the ride instead. That hit
        // deals no damage.
        if (rideState()==1&&source.m_7639_() instanceof ServerPlayer player&&source.m_7640_()==player&&riding.interact(player)) return false;
        var logical=combatRig().part(part); if(!combatPartEnabled(logical.id()))return false;
        // Parts 3 and 4 switch to the broken hitzone table once mask bit 4 is set.
        int phase=(part==3||part==4)&&(brokenMask()&4)!=0?1:0; var kind=MonsterHitzones.kind(source);
        float meat = Blights.physicalMeat(this, MonsterHitzones.value("arzuros", part, phase, kind), kind);
        if (!SharpnessCombat.contact(this, source, meat)) return false;
        // Native damage is scaled by meat / 100, so 50 against a meat value of 45 becomes 22.5.
        // AttackContext decides whether the hit was accepted and reports the health and part
        // damage it caused.
        var settled = AttackContext.resolve(this, "arzuros", part, phase,
                () -> super.m_6469_(source, amount * meat / 100.0F)); boolean accepted = settled.accepted();
        if (accepted) {
            if (m_6084_()) playCue("sound:arzuros.vo.3187227653");
            float lost = settled.health(); f_19804_.m_135381_(LAST_PART, part); if (source.m_7639_() instanceof ServerPlayer attackingPlayer) hunt.participate(attackingPlayer); if(source.m_7639_() instanceof LivingEntity attacker&&validAttackTarget(attacker)) m_6710_(attacker);
            // Arm hits add part damage until they reach 65, which sets mask bit 4 and sends a
            // break notification once.
            boolean armBroken = false; if (logical.id().endsWith("arm") && (brokenMask()&4)==0) { armDamage += settled.part(); if (armDamage >= 65F) { armBroken = true; f_19804_.m_135381_(BROKEN, brokenMask()|4); PartBreakNotifications.send(this, "前肢", false, hunt.rewards::eligible); } } hunt.damaged(lost);
            // Staggers need the monster to be free to act, unmounted, off stagger cooldown, and
            // hit by a non-mounted attack. Both arms share slot 3. Rear hits that are not rump
            // impacts count toward the body. Reaching 35, or breaking an arm, resets the slot and
            // starts a 30-tick cooldown. A second rump stagger knocks the monster down for
            // REAR_DOWN_TICKS. Arm staggers pick variant 1 for part 4.
            if (m_6084_()&&!controlLocked()&&rideState()==0&&staggerCooldown<=0&&!RideRules.mountedAttack(source)) { boolean rump=logical.id().equals("rear")&&rearImpact(source,point); int staggerPart=logical.id().endsWith("arm")?3:(logical.id().equals("rear")&&!rump?combatRig().part("body").index():part); partStagger[staggerPart]+=settled.part(); if(armBroken||partStagger[staggerPart]>=35F){ partStagger[staggerPart]=0; staggerCooldown=30; boolean upright=uprightPose(); cancelMovement(); if(rump&&++rearStaggers>=2){ rearStaggers=0; downTicks=REAR_DOWN_TICKS; startAction(upright?"lying_start":"lying_low_start"); } else if(logical.id().endsWith("arm"))startAction(upright?"hurt_arm_upright":"hurt_arm_low",part==4?1:0); else startAction("hurt"); } }
            // Hits from other monster combatants fill the ride gauge by three times the whole
            // health lost, so 12.7 lost adds 36. At 60 or more, a ride becomes ready.
            if (source.m_7639_() instanceof MonsterCombatant&&rideState()==0&&!RideRules.suppressesReadyBuildup(source)) { rideGauge(rideGauge()+(int)lost*3); if(rideGauge()>=60)readyRide(); }
        }
        return accepted;
    }
    /**
     * Excludes the current rider and every other entity of this class.
     */
    public boolean validAttackTarget(LivingEntity e) { return MonsterDecisionRuntime.targetable(this, e) && e != RideAttachments.rider(this) && !(e instanceof ArzurosEntity); }

    /** Whether the hit came from behind, judged by projectile motion or attacker position; an unknown
     * direction counts as a rear hit. */
    private boolean rearImpact(DamageSource source, Vec3 point) {
        Vec3 incoming;
        // A moving projectile's reversed velocity gives the direction it came from. Without one,
        // the direction is from the monster toward the attacker.
        if (source.m_7640_() instanceof Projectile projectile && projectile.m_20184_().m_165925_() > 1.0E-4) incoming = projectile.m_20184_().m_82490_(-1D);
        else if (source.m_7639_() instanceof LivingEntity attacker) incoming = attacker.m_20182_().m_82546_(m_20182_());
        else return true;
        incoming = incoming.m_82542_(1, 0, 1);
        // If the horizontal direction is degenerate, the offset of the contact point from the
        // monster is used instead.
        if (incoming.m_82556_() < 1.0E-4) incoming = point.m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // A hit counts as from behind when the direction's dot product with the facing is below
        // -0.15. An attacker straight behind gives -1. A direction that is still degenerate also
        // counts.
        return incoming.m_82556_() < 1.0E-4 || incoming.m_82541_().m_82526_(Vec3.m_82498_(0, m_146908_())) < -0.15D;
    }

    public Map<String, Integer> aiChoices() { return behavior.choices(); }
    AttackWindows.Diagnostics attackDiagnostics() { return attackWindows.diagnostics(); }
    /**
     * upright_idle only records the position. Otherwise horizontal travel since the last tick is
     * measured; more than 0.015 resets the still counter. When allowed to choose, moving picks run
     * with a valid target and walk without one. Standing still for 3 ticks (with a target) or 8
     * (without) picks idle. For gait clips, source speed is the clip's root travel per tick in
     * blocks. The rate is eased toward the travel ratio and GAIT_AGE advances by it, with demos
     * fixed at rate 1.
     */
    private void advanceGait(boolean chooseAction){if(action().equals("upright_idle")){lastGaitPosition=m_20182_();return;}double distance=lastGaitPosition==null?0:m_20182_().m_82546_(lastGaitPosition).m_165924_();gaitStillTicks=distance>0.015?0:gaitStillTicks+1;if(chooseAction&&rideState()==0&&!m_21525_()&&!scriptedDemo){String next=distance>0.015?validAttackTarget(m_5448_())?"run":"walk":gaitStillTicks>=(validAttackTarget(m_5448_())?3:8)?"idle":action();if(!next.equals(action()))startAction(next);}if(gait()){var clip=motion();double speed=clip.clip().rootDelta(0,clip.ticks()).length()*ArzurosAssets.MODEL_TO_BLOCKS/clip.ticks();float desired=scriptedDemo?1F:gaitPlaybackRate(action(),distance,speed);float rate=scriptedDemo?1F:smoothGaitRate(f_19804_.m_135370_(GAIT_RATE),desired);f_19804_.m_135381_(GAIT_RATE,rate);f_19804_.m_135381_(GAIT_AGE,f_19804_.m_135370_(GAIT_AGE)+rate);f_19804_.m_135381_(GAIT_STAMP,m_9236_().m_46467_());}lastGaitPosition=m_20182_();}
    /**
     * Playback rate is the distance per tick divided by the clip's own speed (floored at 0.02),
     * clamped to 0..2.2. 0.3 blocks against a 0.2-block clip gives 1.5. A run that is moving never
     * plays slower than 1.
     */
    static float gaitPlaybackRate(String action,double distance,double sourceSpeed){float rate=(float)Mth.m_14008_(distance/Math.max(0.02,sourceSpeed),0,2.2);return action.equals("run")&&distance>0.015?Math.max(1F,rate):rate;}
    /**
     * The client advances by rate, then closes 35% of the gap to the synced target, limited to
     * half a rate. From 10 with rate 1 and target 12 it reaches 11.35.
     */
    static float advanceClientGait(float previous,float target,float rate){float next=previous+rate;return next+Mth.m_14036_((target-next)*0.35F,-rate*0.5F,rate*0.5F);}
    /** Moves the gait rate toward the desired rate by at most 0.2 per tick. */
    static float smoothGaitRate(float previous,float desired){return previous+Mth.m_14036_(desired-previous,-0.2F,0.2F);}
    /**
     * Only server ticks of a body that passes m_6084_() go further. A paused preview only holds
     * the body still.
     */
    @Override public void m_8107_() { super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_()) return;
        if (previewPaused()){f_21344_.m_26573_();m_20256_(Vec3.f_82478_);return;}
        // If a natural sequence's target changes to another valid target, the whole move is
        // abandoned and the monster returns to idle so behavior can plan again.
        if(actions.origin()==MonsterActionRuntime.Origin.NATURAL&&MonsterDecisionRuntime.targetChanged(boundTarget,m_5448_())&&validAttackTarget(m_5448_())){reposition.clear();actions.cancel();boundMotions.clear();behavior.targetChanged();attackWindows.stop();startAction(uprightPose()?"upright_idle":"idle");}
        // An invalid target is dropped. A natural sequence in progress is also cancelled.
        if (MonsterDecisionRuntime.targetInvalid(m_5448_(), this::validAttackTarget) && (m_5448_() != null || actions.origin()==MonsterActionRuntime.Origin.NATURAL)) { m_6710_(null); reposition.clear(); behavior.targetChanged(); f_21344_.m_26573_(); if(actions.origin()==MonsterActionRuntime.Origin.NATURAL){actions.cancel();attackWindows.stop();startAction(uprightPose()?"upright_idle":"idle");} }
        // The stagger cooldown does not count down during hurt clips or knockdowns.
        if (staggerCooldown > 0&&!action().startsWith("hurt")&&!nativeKnockdownPose()) staggerCooldown--; if (rideCooldown>0) rideCooldown--; behavior.clock();
        // Cue events are fired up to the age clamped to the action's length, so events at the very
        // end still fire.
        float age = gait() ? actionAge(0) : Math.min(actionAge(0), actionDuration()); for (var event : events.advance(generation(), age)) playCue(event.id());
        // The hunt and an owned ailment take the rest of the tick.
        if (hunt.tick() || ailmentOwned) return;
    // down goes to down_idle, the lying starts go to lying_loop, and recover and lying_end go to
    // idle when their clips finish. The two loop clips count downTicks and leave through recover
    // or lying_end once it reaches 0.
    if(nativeKnockdownPose()){if((action().equals("down_idle")||action().equals("lying_loop"))&&downTicks>0)downTicks--;if(age>=actionDuration()){if(action().equals("down"))startAction("down_idle");else if(action().equals("lying_start")||action().equals("lying_low_start"))startAction("lying_loop");else if(action().equals("recover")||action().equals("lying_end"))startAction("idle");}if(action().equals("down_idle")&&downTicks<=0)startAction("recover");else if(action().equals("lying_loop")&&downTicks<=0)startAction("lying_end");return;}
    // While flashed, the flash clip is restarted each time it ends; when the flash ends, the
    // monster returns to idle once. Ride state 1 moves from ready_start into the ready loop.
    // Evades only keep previousAge current. Traversals own the body.
    if(HunterToolEffects.activeKind(this)==HunterTools.Kind.FLASH){if(!flashOwned||age>=actionDuration()){flashOwned=true;cancelMovement();startAction("flash");}return;}if(flashOwned){flashOwned=false;startAction("idle");return;}if(rideState()!=0){riding.tick();if(rideState()==1){if(action().equals("ride_ready_start")&&age>=actionDuration())startAction("ride_ready");return;}}if(riding.evading()){previousAge=actionAge(0);return;}if(MonsterTerrainNavigation.active(this)||riding.traversing())return;
        if(reposition.active()){reposition.tick();return;}
    // Shore seeking moves through the water handler and updates the gait clock without choosing a
    // new action.
    if(rideState()==0&&locomotion()&&seekingShore()){water.tick();advanceGait(false);return;}
        if (behavior.turning()) { behavior.turned(age); return; }
        // Age is read again here because handlers above can start a new action. Locomotion hands
        // the rest of the tick to the gait code.
        age = gait() ? actionAge(0) : Math.min(actionAge(0), actionDuration()); if (locomotion()) { advanceGait(true); return; }
        // The action runtime returns the age range to process this tick. Clips that own their root
        // yaw turn the body by the clip's yaw change over that range, except a natural
        // hip_prepare.
        var frame=actions.consume(action(),generation(),age,actionDuration());previousAge=frame.from();age=frame.to();behavior.aim(previousAge,age);riding.aim(previousAge,age);f_21344_.m_26573_();if(ArzurosAssets.ownsRootYaw(action())&&(actions.origin()!=MonsterActionRuntime.Origin.NATURAL||!action().equals("hip_prepare")))face(m_146908_()-Mth.m_14177_(ArzurosAssets.rootYaw(motion(),age)-ArzurosAssets.rootYaw(motion(),previousAge)));
    // The grab tick can release the prey, and then grab_end follows. The action is checked again
    // because the tick may have started another one.
    if(action().equals("grab_hold")){grab.tick();previousAge=age;if(action().equals("grab_hold")&&!grab.holding())startAction("grab_end");return;}
    // The meal lasts HONEY_EAT_TICKS. When it finishes, exhaustion is cured and eat_end plays.
    if(action().equals("eat")){previousAge=age;if(++ecologyTicks>=HONEY_EAT_TICKS){honeyMeal=false;StatusEngine.cure(this,StatusType.EXHAUST);startAction("eat_end");}return;}
    float fromAge=previousAge;
        Vec3 from = lastAttackOrigin == null ? m_20182_() : lastAttackOrigin; float fromYaw = lastAttackYaw;
        if (attacking() || Set.of("backstep","wall_recoil","ride_crash","stand_up","stand_down").contains(action())) {
            // Root travel is rotated by the body yaw plus the clip's yaw turned since age 0, so
            // curved clips move along their own arc. The clip's root scale is applied as well.
            var delta = motion().clip().rootDelta(previousAge, age); float travelYaw=f_20883_+(ArzurosAssets.ownsRootYaw(action())&&(actions.origin()!=MonsterActionRuntime.Origin.NATURAL||!action().equals("hip_prepare"))?Mth.m_14177_(ArzurosAssets.rootYaw(motion(),age)-ArzurosAssets.rootYaw(motion(),0F)):0);
            new Matrix4f().rotationY((float)Math.toRadians(180F-travelYaw)).scale(ArzurosAssets.MODEL_TO_BLOCKS*ArzurosAttackPlan.rootScale(action())).transformDirection(delta);
            // Behavior and riding spacing are added to the root step. A backstep is cut to 30%,
            // any step is capped at 0.65 blocks, and a charge step is cut so the charge never
            // travels beyond 12 blocks: at 11.8 travelled, a 0.5 step becomes 0.2.
            Vec3 step = new Vec3(delta.x, 0, delta.z).m_82549_(behavior.spacing(previousAge,age)).m_82549_(riding.spacing(previousAge)); if(action().equals("backstep")) step=step.m_82490_(0.30); if(step.m_82553_()>0.65) step=step.m_82541_().m_82490_(0.65); if(action().equals("charge")&&step.m_82553_()>Math.max(0,12-chargeTravel)) step=step.m_82541_().m_82490_(Math.max(0,12-chargeTravel)); var beforeMove=m_20182_();
        // A blocked move has already started its recoil, so the tick ends there. Charge distance
        // counts only horizontal travel actually made.
        if(!moveAction(step,fromAge,age,fromYaw))return;if(action().equals("charge"))chargeTravel+=m_20182_().m_82546_(beforeMove).m_165924_();
        }
        if(action().equals("ride_crash")){float impactYaw=f_20883_+Mth.m_14177_(ArzurosAssets.rootYaw(motion(),age)-ArzurosAssets.rootYaw(motion(),0F));RideCollision.retractHead(this,Vec3.m_82498_(0,impactYaw).m_82490_(-1));}
    // The grab tick can start another action. The generation check stops window sweeps from
    // running against the new clip.
    int activeGeneration = generation(); grab.tick(); if (generation() != activeGeneration) return;
    // Each window is swept from fromAge to now. Origin and yaw are interpolated at the window's
    // sample time t, so a fast clip cannot skip past a target between ticks.
    float now=age;var profile=combatRig();Vec3 end=m_20182_();attackWindows.advance(this,profile,generation(),action(),age,(window,t)->{float alpha=now>fromAge?Mth.m_14036_((t-fromAge)/(now-fromAge),0F,1F):1F;var sampled=poseAt(t);var transform=groundedTransform(sampled,Mth.m_14189_(alpha,fromYaw,f_20883_));return new CombatRigPose(from.m_165921_(end,alpha),transform,sampled.solve()).selected(profile,window.shapes(),this::combatPartEnabled);},this::validAttackTarget,(window,victim,contact)->{
        // Victims that fail the m_21574_() check are skipped.
        if (!m_21574_().m_148306_(victim)) return false;
        // A grab strikes only its current prey once holding. The first hit that catches starts the
        // hold immediately.
        if(action().equals("grab")){if(grab.holding()&&grab.prey()!=victim)return false;boolean struck=contact.hurt(victim,m_269291_().m_269333_(this),window.damage());if(struck&&!grab.holding()&&grab.catchContact(victim))grab.tick();return struck;}
        // Damage is multiplied by 1.1 when enraged, and by 0.85 for swipe and hug once any part is
        // broken. A 20-damage window becomes 22 when enraged, or 18.7 with both.
        float damage=window.damage()*(enraged()?1.1F:1F)*(brokenMask()!=0&&Set.of("swipe","hug").contains(action())?0.85F:1F);
        boolean hit=contact.hurt(victim,m_269291_().m_269333_(this),damage);
        // Heavy attacks launch victims (charge with vertical 0.75, the others 0.45). Other hits
        // flinch the victim away from the monster. A mounted hit adds 20 to the gauge.
        if(hit){if(Set.of("charge","slam","hip_attack","hip_long","hug","ride_launch").contains(action()))launch(victim,window.knockback(),action().equals("charge")?0.75D:0.45D);else HitReaction.FLINCH.applyDirection(victim,victim.m_20182_().m_82546_(m_20182_()),this);behavior.hit(victim);if(action().equals("charge"))chargeContact=true;if(rideState()==2)rideGauge(rideGauge()+20);}
        return hit;
    });
    previousAge=age;lastAttackOrigin=m_20182_();lastAttackYaw=f_20883_;
    // The ride-launch transfer can end this tick.
    if(action().equals("ride_launch")&&RideTransfer.afterContacts(this))return;
    // A charge ends on its first contact or after 12 blocks; 11.999 allows for float error. Any
    // queued phase is skipped in favour of charge_stop.
    if(action().equals("charge")&&(chargeContact||chargeTravel>=11.999)){if(actions.active())actions.next();startAction("charge_stop");return;}
    // When the action's time is up, behavior and riding may claim the next step first. Grab
    // phases, the honey meal, a mounted crash, queued sequence phases and behavior preparations
    // follow in that order. After that, a hip_prepare picks hip_long when enraged. Anything left
    // goes through nextAction, using the health ratio (or 0 when enraged).
    if(age>=actionDuration()){String old=action();if(behavior.derive(old))return;if(riding.nextPhase())return;String next;
        if(old.equals("grab_prepare")){if(actions.active())actions.next();next="grab";}
        else if(old.equals("grab")){if(actions.active())actions.next();next=grab.holding()?"grab_hold":"grab_end";}
        else if(old.equals("grab_end")&&honeyMeal){next="eat_start";ecologyTicks=0;}
        else if(old.equals("ride_crash")&&rideState()==2){riding.crashEnded();return;}
        else if(actions.active()){next=actions.next();if(next==null)next="idle";}
        else if(behavior.prepared(old))return;
        else if(old.equals("hip_prepare"))next=enraged()?"hip_long":"hip_attack";
        else next=nextAction(old, rideState()==2 || validAttackTarget(m_5448_()), enraged() ? 0F : m_21223_()/m_21233_());
        // idle becomes ride_idle when mounted, and upright_idle when the pose is upright.
        if(next.equals("idle")){behavior.recovered();next=rideState()==2?"ride_idle":uprightPose()?"upright_idle":"idle";}
        // Starting an attack while not enraged costs 10 exhaustion.
        startAction(next);if (attacking()&&!enraged()) StatusEngine.exert(this, 10F);}}
    /**
     * The fallback chain picks follow-ups only while a target is valid; otherwise most prepares
     * stand down. combo_2 goes on to combo_3 only below 60% health. Enraged callers pass 0, so an
     * enraged combo always continues. At 0.5 health combo_2 goes to combo_3; at 0.7 it goes to
     * idle.
     */
    public static String nextAction(String action, boolean target, float health){ return switch(action){case "swipe_prepare"->target?"swipe":"stand_down";case "combo_prepare"->target?"combo_1":"stand_down";case "combo_1"->target?"combo_2":"stand_down";case "combo_2"->target&&health<0.6F?"combo_3":target?"idle":"stand_down";case "combo_3"->target?"combo_4":"stand_down";case "charge_prepare"->target?"charge":"idle";case "hip_prepare"->target?"hip_attack":"stand_down";case "hug_prepare"->target?"hug":"stand_down";case "grab_prepare"->target?"grab":"stand_down";case "eat_start"->"eat";case "charge"->"charge_stop";case "slam_prepare"->target?"slam":"stand_down";case "stand_up"->"upright_idle";case "upright_idle","roar","swipe","combo_4"->"idle";case "down"->"recover";default->"idle";}; }
    /**
     * On the server, death first clears preview, movement and riding, seals hunt rewards and
     * starts the death clip. Only then does the native handling run.
     */
    @Override public void m_6667_(DamageSource cause) { if (!m_9236_().f_46443_) { f_19804_.m_135381_(PREVIEW, false); cancelMovement(); riding.reset(); RideAttachments.dismount(this); rideState(0,0); m_6710_(null); hunt.rewards.seal(false); startAction("death"); attackWindows.stop(); m_21557_(true); } super.m_6667_(cause); }
    /**
     * The source is only recorded here; dropHuntLoot uses it when the death clip ends.
     */
    @Override protected void m_6668_(DamageSource source) { deferredDeathSource = source; }
    /**
     * Runs at most once per entity, and only on a server level. A capture hands part rewards to
     * each player. A kill runs the native drops with the recorded source, or a fallback source if
     * none was recorded, and completes the hunt for eligible players.
     */
    void dropHuntLoot(boolean captured) { if (lootDropped || !(m_9236_() instanceof ServerLevel server)) return; lootDropped = true; if (captured) { for (var player : server.m_6907_()) hunt.rewards.claimCapture(player, brokenMask()); } else { super.m_6668_(deferredDeathSource == null ? m_269291_().m_269264_() : deferredDeathSource); for (var player : server.m_6907_()) if (hunt.rewards.eligible(player.m_20148_())) CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr","arzuros"), false); } }
    /**
     * The death clip still fires its cues. After the clip's length, loot drops and the entity is
     * removed, instead of the native timing.
     */
    @Override protected void m_6153_() { f_20919_++; if (!m_9236_().f_46443_) { for (var event : events.advance(generation(), actionAge(0))) playCue(event.id()); if (actionAge(0) >= ArzurosAssets.get("death").ticks()) { dropHuntLoot(false); m_146870_(); } } }
    /**
     * Clears every runtime that holds references or cues, and releases attachments as death or
     * unload depending on the reason. The collision parts are removed as well.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) { actions.cancel(); behavior.clear(); events.stop(); attackWindows.stop(); Attachments.clear(this, reason == Entity.RemovalReason.KILLED ? Attachments.Release.DEATH : Attachments.Release.UNLOAD); super.m_142687_(reason); if (collisionParts != null) for (var part : collisionParts) part.m_142687_(reason); }
    /**
     * Saves the current action, its age and variant, and the damage, stagger and meal counters.
     * The NoAI flag is written from the value saved before the demo or preview, so a demo or
     * paused preview does not persist its forced NoAI.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); hunt.save(tag); tag.m_128405_("ArzurosBroken", brokenMask()); tag.m_128350_("ArzurosArmDamage", armDamage); tag.m_128405_("ArzurosRideCooldown", rideCooldown); tag.m_128379_("ArzurosLootDropped", lootDropped); MonsterTerrainNavigation.save(this, tag); tag.m_128359_("ArzurosAction", action()); tag.m_128350_("ArzurosAge", actionAge(0)); tag.m_128405_("ArzurosCooldown", cooldown); tag.m_128379_("ArzurosAlerted", alerted); tag.m_128405_("ArzurosStaggerCooldown", staggerCooldown); for(int i=0;i<partStagger.length;i++) tag.m_128350_("ArzurosPartStagger"+i,partStagger[i]); tag.m_128405_("ArzurosMotion", motionVariant()); tag.m_128405_("ArzurosRearStaggers", rearStaggers); tag.m_128350_("ArzurosRearDamage",partStagger[7]); tag.m_128405_("ArzurosDownTicks", downTicks); tag.m_128379_("ArzurosHoneyMeal", honeyMeal); tag.m_128405_("ArzurosEcologyTicks", ecologyTicks); if (scriptedDemo) tag.m_128379_("NoAI", demoNoAI); else if (previewPaused()) tag.m_128379_("NoAI", previewNoAI); }
    /**
     * Ride state is always cleared on load. Attacks, ride, turn and jump clips, backsteps, stand
     * changes and unknown keys restart as idle at age 0. Other actions resume at their saved age,
     * clamped to the clip. The variant and all counters are clamped to their valid ranges, and the
     * honey meal survives only if an eat clip was saved.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); actions.cancel(); behavior.targetChanged(); riding.reset(); RideAttachments.dismount(this); rideState(0,0); f_19804_.m_135381_(BROKEN, tag.m_128451_("ArzurosBroken")); armDamage = tag.m_128457_("ArzurosArmDamage"); rideCooldown = tag.m_128451_("ArzurosRideCooldown"); lootDropped = tag.m_128471_("ArzurosLootDropped"); String key = tag.m_128461_("ArzurosAction"); boolean resetClock = !ArzurosAssets.ACTIONS.containsKey(key) || OFFENSE.contains(key) || key.startsWith("ride_") || key.contains("turn_") || key.startsWith("jump_") || Set.of("backstep","stand_up","stand_down").contains(key); if (resetClock) key = "idle"; int variant = Mth.m_14045_(tag.m_128451_("ArzurosMotion"), 0, ArzurosAssets.VARIANTS.get(key).size()-1); startAction(key, variant); float age = resetClock ? 0 : Mth.m_14036_(tag.m_128457_("ArzurosAge"), 0, ArzurosAssets.get(key).ticks()); f_19804_.m_135381_(AGE_BASE, age); f_19804_.m_135381_(START, m_9236_().m_46467_()); previousAge=age; f_19804_.m_135381_(GAIT_AGE, age); actions.consume(key,generation(),age,actionDuration()); events.begin(motion().clip(), generation(), age, false); attackWindows.begin(combatRig(), generation(), key, age, true); cooldown = Math.max(0, tag.m_128451_("ArzurosCooldown")); alerted = tag.m_128471_("ArzurosAlerted"); staggerCooldown=tag.m_128451_("ArzurosStaggerCooldown");for(int i=0;i<partStagger.length;i++)if(tag.m_128441_("ArzurosPartStagger"+i))partStagger[i]=Mth.m_14036_(tag.m_128457_("ArzurosPartStagger"+i),0,35); rearStaggers=Mth.m_14045_(tag.m_128451_("ArzurosRearStaggers"),0,1);partStagger[7]=Mth.m_14036_(tag.m_128457_("ArzurosRearDamage"),0,35);downTicks=Mth.m_14045_(tag.m_128451_("ArzurosDownTicks"),0,REAR_DOWN_TICKS);honeyMeal=tag.m_128471_("ArzurosHoneyMeal")&&key.startsWith("eat");ecologyTicks=Mth.m_14045_(tag.m_128451_("ArzurosEcologyTicks"),0,HONEY_EAT_TICKS);hunt.load(tag); MonsterTerrainNavigation.load(this, tag); lastAttackOrigin = m_20182_(); lastAttackYaw = f_20883_; }
    @Override public Set<String> previewActions() { return ArzurosAssets.ACTIONS.keySet(); }
    @Override public boolean previewPaused() { return f_19804_.m_135370_(PREVIEW); }
    /**
     * Throws for the client, a body that fails m_6084_(), unknown keys, or ages outside the clip.
     * The NoAI value from before the preview is kept only on first entry. PREVIEW is cleared
     * before startAction so the outgoing clock is read normally rather than from the frozen
     * preview age.
     */
    @Override public void previewAt(String key, float age) { if (m_9236_().f_46443_ || !m_6084_() || !previewActions().contains(key) || !Float.isFinite(age) || age < 0 || age > ArzurosAssets.get(key).ticks()) throw new IllegalArgumentException("Invalid collision preview action/tick"); CreatureSoundNetwork.reset(this, true); if (!previewPaused()) previewNoAI = m_21525_(); grab.release(); behavior.clear(); f_19804_.m_135381_(PREVIEW,false); startAction(key); m_21557_(true); f_21344_.m_26573_(); m_20256_(Vec3.f_82478_); f_19804_.m_135381_(PREVIEW_AGE, age); f_19804_.m_135381_(PREVIEW, true); previousAge=age; events.stop(); attackWindows.stop(); }
    /**
     * Turns the frozen preview age into a running clock starting now, restores NoAI, and restarts
     * events, windows and the action runtime from that age. No blend is applied.
     */
    @Override public void resumePreview() { if (m_9236_().f_46443_ || !previewPaused()) return; float age = actionAge(0); f_19804_.m_135381_(PREVIEW, false); f_19804_.m_135381_(AGE_BASE, age); f_19804_.m_135381_(START, m_9236_().m_46467_()); m_21557_(previewNoAI); f_19804_.m_135381_(GAIT_AGE, age); lastGaitPosition=m_20182_(); transitionPose = null; transitionGeneration = generation(); f_19804_.m_135381_(GAIT_STAMP, m_9236_().m_46467_()); events.begin(motion().clip(), generation(), age, false); attackWindows.begin(combatRig(), generation(), action(), age, true); actions.enter(action(),generation());actions.consume(action(),generation(),age,actionDuration()); previousAge=age; lastAttackOrigin = m_20182_(); lastAttackYaw = f_20883_; }
    /**
     * Refused for unknown keys and when control is locked or a ride is active. The NoAI value from
     * before the demo is saved only once per demo. Turn demos go through behavior; prepare keys
     * are requested as behavior moves; anything else starts directly.
     */
    public boolean playDemo(String key) { if (!ArzurosAssets.ACTIONS.containsKey(key) || !m_6084_()) return false; review.cancelOwned(); if (controlLocked() || rideState()!=0) return false; if (previewPaused()) resumePreview(); if (!scriptedDemo) demoNoAI = m_21525_(); scriptedDemo = true; m_21557_(true); cancelMovement(); return behavior.demoTurn(key) || (key.endsWith("prepare") ? behavior.request(key, false) : startAction(key)); }
    /**
     * Does nothing unless a demo or preview is active. It resumes a paused preview, restores NoAI,
     * and returns to idle when free and unmounted.
     */
    public void endDemo() { if (!scriptedDemo && !previewPaused()) return; if (previewPaused()) resumePreview(); if (scriptedDemo) { scriptedDemo = false; m_21557_(demoNoAI); } behavior.clear(); if (!controlLocked()&&rideState()==0) startAction("idle"); }
    public boolean demoActive() { return scriptedDemo; }

    /**
     * When CreatureOnlyRuntime.ENABLED is set, the native handling is skipped; hunt loot comes
     * from dropHuntLoot instead.
     */
    @Override protected void m_7625_(net.minecraft.world.damagesource.DamageSource source, boolean playerKill) { if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill); }
    @Override protected void m_5907_() { if (!CreatureOnlyRuntime.ENABLED) super.m_5907_(); }
}
