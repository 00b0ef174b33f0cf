/*
 * Runs a large multipart monster as a server-driven stage machine. The stage, its start tick, the
 * previous stage and a per-action CompoundTag are synced as entity data, so both sides derive clip
 * time, the posed hit surface and effects from the same values. Each server tick, tickBehavior
 * hands control in order to status and knockdown handling, part reactions, the ride, departure,
 * ground combat with clip root motion and melee windows, and last the sky assault flight. Damage
 * is raycast against the posed surface and turned into part breaks, severing and reaction stages.
 * Every stage switch goes through change(), which resets per-stage state.
 */
package dev.mhr.creature.valstrax.assault;
import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.MhrConfig;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.MonsterRage;
import dev.mhr.combat.PartDamageSources;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.valstrax.ValstraxDefaults;
import dev.mhr.creature.valstrax.audio.ValstraxSoundTimeline;
import dev.mhr.creature.valstrax.audio.ValstraxSounds;
import dev.mhr.creature.valstrax.combat.ValstraxAnatomy;
import dev.mhr.creature.valstrax.combat.ValstraxAttackDamage;
import dev.mhr.creature.valstrax.combat.ValstraxAttackShapes;
import dev.mhr.creature.valstrax.combat.ValstraxAttackTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEnergyCollision;
import dev.mhr.creature.valstrax.combat.ValstraxFootPlacement;
import dev.mhr.creature.valstrax.combat.ValstraxHitReactions;
import dev.mhr.creature.valstrax.combat.ValstraxImpactFootprint;
import dev.mhr.creature.valstrax.combat.ValstraxIntakeTiming;
import dev.mhr.creature.valstrax.combat.ValstraxLaserAnchor;
import dev.mhr.creature.valstrax.combat.ValstraxLaserTiming;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeAim;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxPart;
import dev.mhr.creature.valstrax.combat.ValstraxPartState;
import dev.mhr.creature.valstrax.combat.ValstraxProjectileAim;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRetreatPlan;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxRideActions;
import dev.mhr.creature.valstrax.combat.ValstraxShellTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxSpearAim;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.creature.valstrax.combat.ValstraxTail;
import dev.mhr.creature.valstrax.combat.ValstraxWingSlap;
import dev.mhr.creature.valstrax.summoning.ValstraxLureRequest;
import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntCredit;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.review.CreatureReview;
import dev.mhr.vfx.ground.GroundImpactEmitter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Single-entity cinematic sky assault. */
public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {

    /**
     * Snapshot of the posed surface, its world origin and the tick it was taken. contactHistory
     * keeps these so a player swing that misses the current pose can still land on the pose from
     * one or two ticks earlier.
     */
    private record ContactPose(ValstraxSurface.Pose pose, Vec3 origin, long tick) {}
    /**
     * Replaces the default navigation with MonsterTerrainNavigation bound to this entity and the
     * fixed arguments 11, 11 and 27. The Host overrides that follow answer that navigation's
     * queries about poses, clearance and landing.
     */
    protected PathNavigation m_6037_(Level level){return new MonsterTerrainNavigation(this,level,11,11,27);}
    /**
     * Movement input goes through MonsterTerrainNavigation.travel, which receives the parent
     * travel as a callback instead of the parent being called directly.
     */
    @Override public void m_7023_(Vec3 input){MonsterTerrainNavigation.travel(this,()->super.m_7023_(input));}
    /**
     * Terrain traversal is refused while a rider controls or readies the ride, during departure
     * and in any flying stage. Otherwise the entity must be free for a new decision, or already
     * inside a terrain jump so that an unfinished jump can continue.
     */
    @Override public boolean canTraverseTerrain(){return !ride.controlled()&&!ride.ready()&&!departing&&!flying()&&(available()||terrainJumpPose());}
    /**
     * This is a name-prefix test, so it covers both the upward TERRAIN_JUMP_ stages and the
     * TERRAIN_JUMP_DOWN_ stages, which share the prefix.
     */
    @Override public boolean terrainJumpPose(){return stage().name().startsWith("TERRAIN_JUMP_");}
    // Maps a traversal phase to the matching jump stage, with separate stages for descending jumps.
    private static Stage terrainStage(RideTraversal.Phase phase,boolean descending){if(descending){return switch(phase){case START->Stage.TERRAIN_JUMP_DOWN_START;case AIR->Stage.TERRAIN_JUMP_DOWN_RISE;case LOOP->Stage.TERRAIN_JUMP_DOWN_AIR;case LAND->Stage.TERRAIN_JUMP_DOWN_LAND;case NONE->Stage.IDLE;};}return switch(phase){case START->Stage.TERRAIN_JUMP_START;case AIR->Stage.TERRAIN_JUMP_RISE;case LOOP->Stage.TERRAIN_JUMP_AIR;case LAND->Stage.TERRAIN_JUMP_LAND;case NONE->Stage.IDLE;};}
    /**
     * NONE yields the caller's fallback. Other phases return the fixed tick length of the mapped
     * stage: LAND gives 27 ticks ascending and 26 descending, while the looping air stages report
     * 0 ticks.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase,boolean descending,int fallback){return phase==RideTraversal.Phase.NONE?fallback:terrainStage(phase,descending).ticks;}
    /**
     * The single-argument form always treats the jump as ascending.
     */
    @Override public void terrainPose(RideTraversal.Phase phase){terrainPose(phase,false);}
    /**
     * Goes through change(), so re-entering the same phase restarts its clip and clears per-stage
     * state such as the hit set and processed root travel.
     */
    @Override public void terrainPose(RideTraversal.Phase phase,boolean descending){change(terrainStage(phase,descending));}
    /**
     * Clearance and landing probes are delegated to the ride controller, which owns the body
     * collision checks used here.
     */
    @Override public boolean terrainBodyClear(Vec3 offset){return ride.bodyClear(offset);}
    @Override public double terrainLandingDistance(Vec3 direction){return ride.landingDistance(direction);}

    /**
     * Stages are synced as ordinal integers and looked up through this array. Reordering Stage
     * changes what existing saved or synced values mean.
     * Saves store the stage as an ordinal and load indexes this array with it, so reordering or
     * removing Stage constants changes what existing saves and synced values mean; append new
     * stages at the end.
     */
    private static final Stage[] STAGES=Stage.values();
    /**
     * Synced ordinal of the current stage. stage() clamps it into the STAGES range, so an
     * out-of-range value reads as the nearest valid stage instead of throwing.
     */
    private static final EntityDataAccessor<Integer> STAGE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    /**
     * Ordinal of the stage active before the last change(). The pose controller reads it, together
     * with PREVIOUS_AGE, when blending out of that stage.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    /**
     * World tick at which the current stage began. stageAge and transitionAge are the current
     * world tick minus this value; loading and restoreAilment shift it back so a stage resumes
     * partway.
     */
    private static final EntityDataAccessor<Long> START=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_244073_);
    /**
     * Age of the outgoing stage in whole ticks, written by change() just before the switch.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS_AGE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    /**
     * LOCO_CLOCK is the accumulated clip time in seconds of a looping walk or run. LOCO_RATE is
     * the last per-tick increment, which the server uses to extrapolate within a tick.
     */
    private static final EntityDataAccessor<Float> LOCO_CLOCK=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    /**
     * Position at the previous locomotion-clock tick. It is null after loading, so the first tick
     * after a load adds no distance.
     */
    private Vec3 locomotionPrevious;
    private final ValstraxLocomotionClock clientLocomotionClock=new ValstraxLocomotionClock();
    /**
     * Pitch in degrees toward the ascent or dive target. change() sets it as atan2 of the vertical
     * over the horizontal offset; the default is 90.
     */
    private static final EntityDataAccessor<Float> ELEVATION=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    /**
     * Holds the dive impact point under "Pos"; impactPosition() reads it so clients can place the
     * dive.
     */
    private static final EntityDataAccessor<CompoundTag> IMPACT_TARGET=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Bitmask with one bit per part, written from partState.brokenMask() after each damage
     * settlement and on load.
     */
    private static final EntityDataAccessor<Integer> BROKEN=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    /**
     * Recent ground impact events, pruned and revised by publishImpact, kept for footprint
     * effects.
     */
    private static final EntityDataAccessor<CompoundTag> TERRAIN=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Per-action data: move id and phase, rates, root-frame yaw, locomotion and reaction clips,
     * generation counters and pending follow-ups. Writers here edit the result of m_6426_() and
     * set it back, so the synced tag object is replaced; surfacePose relies on that replacement to
     * notice changes.
     */
    private static final EntityDataAccessor<CompoundTag> ACTION=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Rolling list of server-issued sound cues, at most 16, each with a sequence number and the
     * generations current when it was issued.
     */
    private static final EntityDataAccessor<CompoundTag> SOUND_EVENTS=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Written every server tick from rageTicks while alive; clients read only this flag.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    /**
     * Client mirror of enrage with an eased transition. Server logic keeps the
     * authoritative flag; this only interpolates so the recolour never pops.
     */
    private float rageVisual;
    /**
     * Value from the previous client tick, so rageVisual(partial) can interpolate between ticks.
     */
    private float previousRageVisual;
    /** Client mirror of {@link #powered()}. */
    private float powerVisual;
    /**
     * Previous-tick power value, used by powerVisual(partial) for interpolation.
     */
    private float previousPowerVisual;
    /**
     * Server-set powered flag. A completed intake raises it; releaseDragonPower, an intake failure
     * and a newly broken part 8 clear it.
     */
    private static final EntityDataAccessor<Boolean> POWERED=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    /**
     * Once set, visibleBone hides the rig's tail bones, so poses, hit surfaces and the rest box
     * leave them out. This class only sets it true, except that loading writes back the saved
     * value.
     */
    private static final EntityDataAccessor<Boolean> TAIL_LOST=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    /**
     * Ride state tag, exposed through the rideData() accessors.
     */
    private static final EntityDataAccessor<CompoundTag> RIDE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    public final ValstraxRide ride=new ValstraxRide(this);
    /**
     * Text of the last rejected assault or blocked corridor, returned by lastFailure(). prepare()
     * and clear() overwrite it on each failure.
     */
    private String lastFailure="";
    private UUID requestId;
    private UUID ownerId;
    private UUID targetId;
    /**
     * Set for lure-requested arrivals. While set, valid() and mayDamage() restrict targets to
     * those ValstraxSummoning.mayHit allows for the owner.
     */
    private boolean summoned;
    /**
     * True when the entity was placed straight into the sky for an arrival. abortAssault then
     * discards it outright if the impact has not landed.
     */
    private boolean newArrival;
    /**
     * Guards deliverImpact so the comet lands at most once per assault; prepare() clears it.
     */
    private boolean impactDelivered;
    /**
     * Marks a summoned monster that stays afterwards; only these can start the departure flight.
     */
    private boolean summonResident;
    private boolean departing;
    /**
     * Ticks since this monster last lowered a target's health. Departure starts at 3600; a blocked
     * attempt sets it to 3400, so the next try comes 200 ticks later.
     */
    private int noDamageTicks;
    private Vec3 departureEnd=Vec3.f_82478_;
    /**
     * Ground point the assault started from. abortAssault returns here if the spot is clear, and
     * the jet demo hovers above it.
     */
    private Vec3 home=Vec3.f_82478_;
    /**
     * Orbit centre 64 blocks above the impact point. The orbit starts 18 blocks along +X from it.
     */
    private Vec3 sky=Vec3.f_82478_;
    /**
     * Position when the current stage began. Flight stages compute their path from it instead of
     * from the live position, so collisions or rounding cannot make the path drift.
     */
    private Vec3 phaseFrom=Vec3.f_82478_;
    private Vec3 impact=Vec3.f_82478_;
    /**
     * World tick before which non-guaranteed combat assaults are refused. Recovery and engagement
     * push it 900 ticks ahead, and an abort pushes it 100 ticks ahead.
     */
    private long nextAssault;
    /**
     * Queued once health falls to half. The next grounded decision starts a guaranteed assault and
     * then sets the used flag, so this happens only once.
     */
    private boolean halfHealthAssaultPending;
    private boolean halfHealthAssaultUsed;
    /**
     * Just below zero so a cue at exactly 0 seconds still counts as not yet played.
     * Starts just below zero so that on the first tick a timed cue starting at 0.0 still satisfies
     * start > soundSeconds and fires.
     */
    private float soundSeconds=-0.001F;
    /**
     * Ticks left before the next ground attack decision. It counts down in tickGround and is reset
     * by finished actions, for example to 18 to 37 ticks after a bite or punch.
     */
    private int groundCooldown=20;
    private int repositionTicks;
    /**
     * Ticks before another evade or spacing retreat may start.
     */
    private int evadeCooldown;
    /**
     * Rises by one per tick while the target stands under the body and is not controlled, and
     * falls by two otherwise, within 0 to 100. At 12 an evade is tried.
     */
    private int crowdedTicks;
    /**
     * observedTarget, observedPosition and observedTick sample the target once per tick, so
     * targetMotion can be derived from two consecutive samples.
     */
    private UUID observedTarget;
    private Vec3 observedPosition=Vec3.f_82478_;
    private Vec3 targetMotion=Vec3.f_82478_;
    private long observedTick=Long.MIN_VALUE;
    /**
     * Clip root travel already applied in the current stage. Each tick moves by the difference
     * between the new root travel and this value, so the clip's total travel is applied exactly
     * once; change() resets it to zero.
     */
    private Vec3 processedRoot=Vec3.f_82478_;
    /**
     * Actual displacement of the last root-motion step after collision; damaging rush phases store
     * it as ChargeTravel.
     */
    private Vec3 groundStep=Vec3.f_82478_;
    private final HuntRewards rewards=new HuntRewards(ValstraxMaterials.rewards(false));
    private int corpseTicks;
    private boolean deathDrops;
    /**
     * Experience computed at death but dropped only when the corpse finishes.
     */
    private int pendingDeathExperience;
    /** World tick when death readiness started; negative while the creature is alive. */
    private static final EntityDataAccessor<Long> FADE_START=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse=new CorpseLifecycle(this,FADE_START);
    /**
     * Move ids to play after the current move finishes, front first. beginMove and planFollow fill
     * it, and most interruptions clear it.
     */
    private final Deque<Integer> moveQueue=new ArrayDeque<>();
    private int moveUses;
    /**
     * Ticks until the next intake. It counts down only while a ground target is engaged and the
     * monster is unpowered, not sleeping and not inhaling.
     */
    private int intakeCooldown=800;
    /**
     * Remaining rage ticks, 1200 when rage starts; any positive value means enraged on the server.
     */
    private int rageTicks;
    /**
     * Remaining powered ticks, 3600 after an intake; reaching zero calls releaseDragonPower.
     */
    private int poweredTicks;
    private int flinchCount;
    private final ValstraxMoveSelector moveSelector=new ValstraxMoveSelector();
    /**
     * Part damage taken while inhaling; 60 or more interrupts the intake into INTAKE_FAIL.
     */
    private float intakeDamage;
    /**
     * Count of completed intakes, capped at 2 and passed to ValstraxIntakeTiming to decide the
     * intake length.
     */
    private int successfulIntakes;
    /**
     * Per-stage latches for ranged and burst releases. change() clears them, so each fires at most
     * once per stage.
     */
    private boolean rangedReleased;
    private boolean craterReleased;
    private boolean burstReleased;
    /**
     * -1 means no strike event yet this stage; reset on every stage change.
     * -1 means no strike window has started yet.
     */
    private int strikeEvent=-1;
    /**
     * True during slot 1 of a double-punch clip. Hits then force the victim's vertical velocity
     * down to -0.65 or lower.
     */
    private boolean slamHit;
    /**
     * Beam entity spawned for laser moves; it is discarded whenever the move is interrupted.
     */
    private ValstraxDragonEnergy activeLaser;
    /**
     * World point used for beams, projectiles and spears when no live target is at hand.
     */
    private Vec3 attackAim=Vec3.f_82478_;
    /**
     * Ids of the last two committed moves, -1 for none. They are fed to the move selector.
     */
    private int lastMove=-1;
    private int previousMove=-1;
    /**
     * Ticks without a usable target; at 200 the monster drops combat engagement and any pending
     * roar.
     */
    private int ecologyIdle;
    /**
     * Countdown to the next idle wander pick, reset to 80 to 140 ticks after each pick.
     */
    private int ecologyMoveWait=80;
    /**
     * Consecutive ticks in which a walk or run counted as arrived; at 4 a stop clip starts.
     */
    private int locomotionStoppedTicks;
    private boolean retreating;
    /**
     * Current stance. True maps to Stance.JET in stance() and false to WING_TIP, and it picks clip
     * variants for turns, flinches, downs and lasers.
     */
    private boolean wingStance;
    private final ValstraxRest rest=new ValstraxRest(this);
    /**
     * Cached rest box in local space. It is rebuilt only when yaw or tail state differs from the
     * values stored beside it.
     */
    private AABB restSpace;
    private float restSpaceYaw;
    private boolean restSpaceTail;
    private static final EntityDataAccessor<CompoundTag> REST_TRAIL=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Ticks before another roar; set to 700 when a roar starts.
     */
    private int roarCooldown;
    /**
     * Moves started since the last stance change; at 3 a stance switch is considered.
     */
    private int stanceUses;
    /**
     * Ticks during which new part reactions are blocked and stagger buildup is reset; it is set to
     * the reaction length plus 40.
     */
    private int staggerGrace;
    /**
     * Per-part count of grounded staggers. Part 1 needs three and other parts two before a stagger
     * plays the high flinch variant, after which the count restarts.
     */
    private final int[] nativePartHigh=new int[9];
    /**
     * World tick of the last advancePartReaction run, so a reaction advances at most once per tick
     * even when both the knockdown and behaviour paths call it.
     */
    private long nativePartAdvance=Long.MIN_VALUE;
    /**
     * While true, m_21515_ reports true; tickNativeRidingPose sets it only around one m_7023_ call
     * for a falling part reaction.
     */
    private boolean reactionPhysics;
    /**
     * Hold length in ticks for DOWN_WAIT when it is part of a part reaction.
     */
    public static final int PART_DOWN_LOOP_TICKS=80;
    /**
     * Move id to retry after a flinch ends. change() clears it unless the next stage is a flinch,
     * and loading keeps only 74 or 75.
     */
    private int recoveryRepeat;
    // Set while a finished turn hands over to its follow-up action.
    private boolean decisionBoundary;
    /**
     * True while a flash effect has taken over. The first flash tick interrupts everything once;
     * clearing the flag reopens ground decisions immediately.
     */
    private boolean flashOwned;
    /**
     * Whether combat has begun. engageCombat sets it once, queues a roar and delays the first
     * assault by 900 ticks.
     */
    private boolean combatEngaged;
    private boolean roarPending;

    /**
     * The reaction flag lives in the ACTION tag. change() removes it, so a reaction ends with any
     * stage switch unless partStage writes it again.
     */
    public boolean partReaction(){return ((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("NativePartReaction");}
    public int partHighCount(int part){return nativePartHigh[part];}
    /**
     * Forced true while reactionPhysics is set; otherwise the parent answer.
     */
    @Override public boolean m_21515_(){return reactionPhysics||super.m_21515_();}
    /**
     * Airborne stages of a part reaction before landing; FALL_LAND is excluded.
     */
    private static boolean partFall(Stage stage){return stage==Stage.FALL_START||stage==Stage.FALL_TURN||stage==Stage.FALL_LOOP;}
    /**
     * Drops every pending intent before a reaction: queued moves, retry, decision boundary,
     * navigation, terrain jump and beam. Horizontal velocity is zeroed while downward vertical
     * velocity is kept, so a falling body keeps falling.
     */
    private void cancelPartIntent(){moveQueue.clear();recoveryRepeat=0;decisionBoundary=false;m_21573_().m_26573_();MonsterTerrainNavigation.cancel(this);if(activeLaser!=null){activeLaser.m_146870_();activeLaser=null;}m_7910_(0);m_21564_(0);m_21570_(0);m_20334_(0,Math.min(0,m_20184_().f_82480_),0);} 
    /**
     * change() runs first because it strips the reaction keys. The keys are then written into the
     * new ACTION tag with StageRate 1, so a reaction plays at normal speed whatever status rate
     * was set before.
     */
    private void partStage(Stage next,String clip,boolean mirror,String kind){change(next);CompoundTag tag=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();tag.m_128379_("NativePartReaction",true);tag.m_128359_("NativeReactionClip",clip);tag.m_128379_("NativeReactionMirror",mirror);tag.m_128359_("NativeReactionKind",kind);tag.m_128350_("StageRate",1);f_19804_.m_135381_(ACTION,tag);m_20242_(false);} 
    /**
     * Reaction length in ticks: 80 for DOWN_WAIT, the fixed 55 for INTAKE_FAIL, otherwise the
     * clip's duration in seconds times 20, so a 1.25 second clip lasts 25 ticks.
     */
    private float partStageTicks(){return stage()==Stage.DOWN_WAIT?PART_DOWN_LOOP_TICKS:stage()==Stage.INTAKE_FAIL?Stage.INTAKE_FAIL.ticks:ValstraxAssaultRig.INSTANCE.duration(activeClip())*20;} 
    /**
     * Chooses FALL_START when m_20096_() is false or a flying stage is active, otherwise a
     * grounded down clip chosen by stance. Part 5 plays it mirrored.
     */
    private void beginPartDown(int part){boolean air=!m_20096_()||flying();boolean right=part==5;cancelPartIntent();partStage(air?Stage.FALL_START:Stage.DOWN,air?Stage.FALL_START.clip:wingStance?"em086_05_03114":"em086_05_03015",right,"down");}
    /**
     * The hit point is rotated into the body frame by yaw in radians. Direction 0 is used when the
     * offset is tiny or mostly +Z, 2 when mostly -Z, and 1 when mostly sideways; sideways hits
     * with negative X mirror. The slot is 1, 2 or 4 for low hits and 6, 8 or 10 for high hits,
     * plus 100 in wing stance, added to 3000 as a five-digit clip number. A high side hit in wing
     * stance gives slot 108 and clip number 03108.
     */
    private void beginPartFlinch(int part,Vec3 point,boolean high,boolean tail){boolean air=!m_20096_()||flying();cancelPartIntent();if(air){partStage(Stage.FALL_START,Stage.FALL_START.clip,false,"fall");return;}if(tail){partStage(Stage.FLINCH,wingStance?"em086_05_03122":"em086_05_03033",false,"tail");return;}Vec3 offset=point.m_82546_(m_20182_()).m_82524_(m_146908_()*0.017453292F);int direction=offset.m_165925_()<1.0E-3?0:Math.abs(offset.f_82479_)<Math.abs(offset.f_82481_)?offset.f_82481_>=0?0:2:1;boolean mirror=direction!=0&&offset.f_82479_<0;int slot=(wingStance?100:0)+(high?(direction==0?6:direction==1?8:10):(direction==0?1:direction==1?2:4));partStage(wingStance?Stage.FLINCH_WING:Stage.FLINCH,String.format(Locale.ROOT,"em086_05_%05d",3000+slot),mirror,"flinch");}
    /**
     * Advances a reaction at most once per world tick. INTAKE_FAIL removes 3% of max health once
     * its clip reaches frame 50 at 60 frames per second, flagging IntakeOverloadApplied so the
     * cost is not repeated. FALL_LOOP waits for contact through m_20096_(), m_20072_() or
     * m_20077_(). Other stages wait for partStageTicks and then step through FALL_START,
     * FALL_TURN, FALL_LAND or FALL_LOOP, DOWN_WAIT, GET_UP and IDLE. Reactions that are not
     * flinches also reset the stance when they end.
     */
    private void advancePartReaction(){if(nativePartAdvance==m_9236_().m_46467_())return;nativePartAdvance=m_9236_().m_46467_();m_21573_().m_26573_();CompoundTag tag=(CompoundTag)f_19804_.m_135370_(ACTION);boolean mirror=tag.m_128471_("NativeReactionMirror");String kind=tag.m_128461_("NativeReactionKind");if(stage()==Stage.INTAKE_FAIL&&activeSeconds(0)*60>=50F&&!tag.m_128471_("IntakeOverloadApplied")){CompoundTag copy=tag.m_6426_();copy.m_128379_("IntakeOverloadApplied",true);f_19804_.m_135381_(ACTION,copy);m_21153_(Math.max(0,m_21223_()-m_21233_()*.03F));if(!m_6084_()){m_6667_(m_269291_().m_269264_());return;}}if(stage()==Stage.FALL_LOOP){if(m_20096_()||m_20072_()||m_20077_())partStage(Stage.FALL_LAND,Stage.FALL_LAND.clip,mirror,kind);return;}if(stageAge(0)<partStageTicks())return;switch(stage()){case FALL_START->partStage(Stage.FALL_TURN,Stage.FALL_TURN.clip,mirror,kind);case FALL_TURN->partStage(m_20096_()||m_20072_()||m_20077_()?Stage.FALL_LAND:Stage.FALL_LOOP,m_20096_()||m_20072_()||m_20077_()?Stage.FALL_LAND.clip:Stage.FALL_LOOP.clip,mirror,kind);case FALL_LAND->partStage(Stage.DOWN_WAIT,Stage.DOWN_WAIT.clip,true,"drop");case DOWN,INTAKE_FAIL->partStage(Stage.DOWN_WAIT,Stage.DOWN_WAIT.clip,mirror,kind);case DOWN_WAIT->partStage(Stage.GET_UP,Stage.GET_UP.clip,mirror,kind);default->{if(!kind.equals("flinch")){wingStance=false;stanceUses=0;}change(Stage.IDLE);groundCooldown=Math.max(15,groundCooldown);}}}

    /**
     * Newest first. Entries older than two ticks are dropped each server tick, and the deque is
     * emptied while dead or hidden in the sky.
     */
    private final Deque<ContactPose> contactHistory=new ArrayDeque<>();
    private BlockPos nest;
    /**
     * Builds blended pose matrices from the synced stage inputs and captures transitions in
     * change(); FEET supplies foot placement.
     */
    private final ValstraxPoseController poses=new ValstraxPoseController(FEET);
    public UUID hudBossId(){return boss.m_18860_();}
    /**
     * Boss bar whose name, progress and visibility are refreshed every server tick; players are
     * added and removed in m_6457_ and m_6452_.
     */
    private final ServerBossEvent boss=new ServerBossEvent(Component.m_237115_("entity.mhr.valstrax"),BossEvent.BossBarColor.RED,BossEvent.BossBarOverlay.PROGRESS);
    /**
     * UUIDs already hit by the current strike. change(), a new melee window slot and the damage
     * paths consult it, so each victim is hit once per window.
     */
    private final Set<UUID> hit=new HashSet<>();
    /**
     * Client-only comet trail points, newest first, at most 48.
     */
    private final Deque<Vec3> visualTrail=new ArrayDeque<>();
    private Stage trailStage=Stage.IDLE;
    /** One hit part entity per surface part. */
    private final ValstraxPart[] parts;
    /**
     * Accumulates per-part damage, stagger, break levels and the cut tail, and reports new breaks,
     * severs and staggers to hurtPartContact.
     */
    private final ValstraxPartState partState=new ValstraxPartState();
    /**
     * Surface definition loaded once from the bundled resource.
     * Loaded once and shared by every instance.
     */
    private static final ValstraxSurface SURFACE=loadSurface();
    /**
     * Static fields initialise in textual order, so SURFACE is loaded before FEET reads it.
     */
    private static final ValstraxFootPlacement FEET=new ValstraxFootPlacement(SURFACE,ValstraxAssaultRig.INSTANCE::boneParent);
    /**
     * cachedSurface is reused until one of the keys below differs from the current tick, partial,
     * yaw or synced pose inputs. change(), load, reviewPhase and severing also null it.
     */
    private ValstraxSurface.Pose cachedSurface;
    private long cachedSurfaceTick=Long.MIN_VALUE;
    private float cachedSurfacePartial;
    private float cachedSurfaceYaw;
    private int cachedSurfaceStage;
    private int cachedSurfacePrevious;
    private int cachedSurfacePreviousAge;
    private long cachedSurfaceStart;
    private CompoundTag cachedSurfaceAction;
    private boolean cachedSurfaceTail;
    private float cachedSurfaceElevation;
    /** Client frames reuse one scratch pose; the server keeps four pooled poses by tick. */
    private ValstraxSurface.Pose clientSurfaceScratch;
    /**
     * One pooled pose per tick modulo four, handed back to poseInto for reuse. A pose therefore
     * stays untouched for three more ticks, longer than contactHistory keeps any entry.
     */
    private final ValstraxSurface.Pose[] serverSurfacePool=new ValstraxSurface.Pose[4];
    /**
     * Union of ground contact during the current melee window, republished under one sequence as
     * it grows.
     */
    private AABB meleeImpactBounds;
    private final GroundImpactEmitter groundImpactEmitter=new GroundImpactEmitter();
    /**
     * Impact event sequence for the current window; -1 makes publishImpact allocate a new one.
     */
    private long meleeImpactSequence=-1L;
    public String lastFailure(){return lastFailure;}
    /**
     * Only a real health drop on another entity counts, resetting the departure timer.
     */
    public void successfulAttack(LivingEntity target,float before){if(target!=this&&target.m_21223_()<before)noDamageTicks=0;}
    /**
     * Runs only for a living summon resident that is not ridden and has no passengers. After 3600
     * idle ticks, while grounded and free, it plans a climb of 24 blocks, 64 blocks along the
     * facing and 24 more; a blocked plan retries 200 ticks later. TAKEOFF rises 0.5×lift² with
     * lift = (age-44)/2, only 0.5 blocks by age 46; CLIMB adds 8×(age/11)², reaching 8 blocks at
     * 11; ASCENT moves linearly to the end over 50 ticks and then removes the entity. A blocked
     * step abandons the departure.
     */
    private boolean tickDeparture(){if(!(summonResident&&m_6084_())||ride.controlled()||ride.ready()||m_20160_())return false;if(!departing){noDamageTicks++;if(noDamageTicks<3600||!available()||!m_20096_())return false;Vec3 away=m_20154_().m_82542_(1,0,1).m_82541_();Vec3 above=m_20182_().m_82520_(0,24,0);Vec3 end=above.m_82549_(away.m_82490_(64)).m_82520_(0,24,0);if(!clear(m_20182_(),above)||!clear(above,end)){noDamageTicks=3400;return false;}departureEnd=end;home=m_20182_();departing=true;m_6710_(null);targetId=null;moveQueue.clear();change(Stage.TAKEOFF);}float age=stageAge(0);Vec3 to=m_20182_();if(stage()==Stage.TAKEOFF){double lift=Math.max(0.0,(age-44.0F)/2.0);to=phaseFrom.m_82520_(0,.5*lift*lift,0);}else if(stage()==Stage.CLIMB)to=phaseFrom.m_82520_(0,8*Math.pow(Math.min(1,age/11F),2),0);else if(stage()==Stage.ASCENT)to=phaseFrom.m_165921_(departureEnd,Math.min(1,age/50F));else{departing=false;noDamageTicks=3400;return false;}if(!clear(m_20182_(),to)){departing=false;noDamageTicks=3400;change(Stage.IDLE);m_20242_(false);return false;}m_146884_(to);m_20256_(Vec3.f_82478_);if(stage()==Stage.TAKEOFF&&age>=46)change(Stage.CLIMB);else if(stage()==Stage.CLIMB&&age>=11){sky=departureEnd.m_82520_(-18,0,0);change(Stage.ASCENT);face(departureEnd);}else if(stage()==Stage.ASCENT&&age>=50)m_146870_();return true;}
    @Override public CorpseLifecycle corpseLifecycle(){return corpse;}
    /**
     * True once DEATH has run its full 201 ticks; surfacePose then freezes the pose.
     */
    public boolean corpseResting(){return stage()==Stage.DEATH&&stageAge(0)>=Stage.DEATH.ticks;}
    /**
     * Audio is reset before the stage change; entering SLEEP_START also forgets the target id.
     */
    public void restPose(Stage s){resetAudio();change(s);if(s==Stage.SLEEP_START)targetId=null;}

    /**
     * part is the surface part index, meat the meat zone used for damage multipliers and bone the
     * surface bone; point and normal are in world space.
     */
    public record SurfaceHit(int part, int meat, int bone, Vec3 point, Vec3 normal) {}

    /**
     * Whether the sleeping pose fits at the given position: inside the world border and
     * height limits, in loaded chunks and free of collisions.
     */
    public boolean clearRestSpace(Vec3 at) {
        // The rest box depends only on yaw and tail state, so it is rebuilt only when either
        // differs from the cached values.
        if (restSpace == null || restSpaceYaw != m_146908_()
                || restSpaceTail != f_19804_.m_135370_(TAIL_LOST)) {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            // Poses the SLEEP clip at time zero with no blend, then builds the surface at the
            // current yaw with tail visibility applied.
            Matrix4f[] pose = rig.matrices(Stage.SLEEP.clip, 0.0F, Stage.SLEEP.clip, 0.0F, 1.0F, false, false);
            ValstraxSurface.Pose surface = SURFACE.pose(pose, ValstraxAssaultRig.world(m_146908_()), this::visibleBone);
            // Seed box, so the result is at least 2.4 by 4.5 by 2.4 blocks even if no part yields
            // bounds.
            AABB box = new AABB(-1.2, 0.0, -1.2, 1.2, 4.5, 1.2);
            for (int part = 0; part < 9; part++) {
                Optional<ValstraxSurface.Bounds> bounds = surface.bounds(part);
                if (bounds.isPresent()) {
                    ValstraxSurface.Bounds found = bounds.get();
                    box = box.m_82367_(new AABB(found.min().x, found.min().y, found.min().z,
                            found.max().x, found.max().y, found.max().z));
                }
            }
            // Pads 0.25 on the sides and top. The floor is pinned at 0.08, as in clear(), so the
            // blocks the body would lie on fall outside the box.
            restSpace = new AABB(box.f_82288_ - 0.25, 0.08, box.f_82290_ - 0.25, box.f_82291_ + 0.25,
                    box.f_82292_ + 0.25, box.f_82293_ + 0.25);
            restSpaceYaw = m_146908_();
            restSpaceTail = f_19804_.m_135370_(TAIL_LOST);
        }
        // Moves the local box to the candidate position; the cached box itself stays
        // position-free.
        AABB box = restSpace.m_82383_(at);
        // Rejected outside the world border, below the minimum build height, or reaching the
        // maximum.
        if (m_9236_().m_6857_().m_61935_(box) && !(box.f_82289_ < m_9236_().m_141937_())
                && !(box.f_82292_ >= m_9236_().m_151558_())) {
            // Converts block bounds to chunk coordinates by shifting four bits. Every covered
            // chunk must be loaded before collisions are queried.
            for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
                for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                    if (!m_9236_().m_7232_(x, z)) {
                        return false;
                    }
                }
            }
            // Free only when the collision query yields no shape at all.
            return !m_9236_().m_186434_(this, box).iterator().hasNext();
        }
        return false;
    }

    public CompoundTag restTrail() {
        return f_19804_.m_135370_(REST_TRAIL);
    }

    /**
     * Every ten ticks records a trail point if it moved more than a block, dropping
     * points older than 200 ticks and keeping at most sixteen.
     */
    public void markRetreatTrail() {
        // Server only, on every tenth value of f_19797_.
        if (!m_9236_().f_46443_ && f_19797_ % 10 == 0) {
            CompoundTag tag = f_19804_.m_135370_(REST_TRAIL).m_6426_();
            ListTag list = tag.m_128437_("Points", 10);
            // Points are appended at the end, so the oldest sit at index 0 and are pruned from the
            // front.
            while (!list.isEmpty() && m_9236_().m_46467_() - list.m_128728_(0).m_128454_("Time") > 200L) {
                list.remove(0);
            }
            CompoundTag point = new CompoundTag();
            point.m_128347_("X", m_20185_());
            point.m_128347_("Y", m_20186_() + 0.12);
            point.m_128347_("Z", m_20189_());
            point.m_128356_("Time", m_9236_().m_46467_());
            if (list.isEmpty() || new Vec3(list.m_128728_(list.size() - 1).m_128459_("X"),
                    list.m_128728_(list.size() - 1).m_128459_("Y"), list.m_128728_(list.size() - 1).m_128459_("Z"))
                    .m_82557_(m_20182_()) > 1.0) {
                // When the cap is exceeded, the oldest points are removed first.
                list.add(point);
                while (list.size() > 16) {
                    list.remove(0);
                }
            }
            tag.m_128365_("Points", list);
            // Setting the tag back is what publishes the trail through the synced data.
            f_19804_.m_135381_(REST_TRAIL, tag);
        }
    }

    /**
     * Shared definition, so other classes read the same part and bone layout.
     */
    public static ValstraxSurface surfaceDefinition() {
        return SURFACE;
    }

    /**
     * Runs once during class initialisation. A missing resource fails requireNonNull and an
     * unreadable one becomes IllegalStateException; either way the class cannot initialise.
     */
    private static ValstraxSurface loadSurface() {
        try (InputStream in = ValstraxAssaultEntity.class
                .getResourceAsStream("/data/mhr/valstrax/native_surface.json")) {
            return ValstraxSurface.read(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Missing Valstrax surface", e);
        }
    }

    /** World origin of the surface geometry; on the client a dive interpolates along its path. */
    public Vec3 geometryOrigin(float partial) {
        // During a client dive the origin follows the server's dive path: AssaultDiveFrom eased
        // toward the impact by diveTravel. Geometry then matches the server even between position
        // updates.
        if (m_9236_().f_46443_ && stage() == Stage.DIVE
                && f_19804_.m_135370_(ACTION).m_128441_("AssaultDiveFrom")) {
            return vector(f_19804_.m_135370_(ACTION), "AssaultDiveFrom")
                    .m_165921_(impactPosition(), diveTravel(diveProgress(partial)));
        }
        // Otherwise clients use the partial-tick interpolated position and the server the current
        // one.
        return m_9236_().f_46443_ ? m_20318_(partial) : m_20182_();
    }

    /** Posed surface, rebuilt only when tick, partial or any synced pose input changed. */
    private ValstraxSurface.Pose surfacePose(float partial) {
        // A resting corpse uses partial 0 and tick Long.MAX_VALUE, so the cached pose stays valid
        // and never changes.
        if (corpseResting()) {
            partial = 0.0F;
        }
        // Clients interpolate yaw across the frame; the server uses the current yaw.
        float yaw = m_9236_().f_46443_ ? Mth.m_14189_(partial, f_19859_, m_146908_()) : m_146908_();
        long tick = corpseResting() ? Long.MAX_VALUE : m_9236_().m_46467_();
        long start = f_19804_.m_135370_(START);
        int stage = f_19804_.m_135370_(STAGE);
        int previous = f_19804_.m_135370_(PREVIOUS);
        int age = f_19804_.m_135370_(PREVIOUS_AGE);
        // ACTION is compared by identity, which works because every update replaces the synced tag
        // object.
        if (cachedSurface == null || cachedSurfaceTick != tick || cachedSurfacePartial != partial
                || cachedSurfaceYaw != yaw || cachedSurfaceStage != stage || cachedSurfaceStart != start
                || cachedSurfacePrevious != previous || cachedSurfacePreviousAge != age
                || cachedSurfaceAction != f_19804_.m_135370_(ACTION)
                || cachedSurfaceTail != f_19804_.m_135370_(TAIL_LOST)
                || cachedSurfaceElevation != f_19804_.m_135370_(ELEVATION)) {
            // floorMod keeps the slot in 0 to 3, even for the Long.MAX_VALUE corpse tick.
            int slot = Math.floorMod(tick, 4);
            ValstraxSurface.Pose reuse = m_9236_().f_46443_ ? clientSurfaceScratch : serverSurfacePool[slot];
            // The pooled or scratch pose is handed in for reuse, and the result is stored back in
            // case a different object was returned.
            cachedSurface = SURFACE.poseInto(poseMatrices(partial), ValstraxAssaultRig.world(yaw), this::visibleBone,
                    reuse);
            if (m_9236_().f_46443_) {
                clientSurfaceScratch = cachedSurface;
            } else {
                serverSurfacePool[slot] = cachedSurface;
            }
            cachedSurfaceTick = tick;
            cachedSurfacePartial = partial;
            cachedSurfaceYaw = yaw;
            cachedSurfaceStage = stage;
            cachedSurfaceStart = start;
            cachedSurfacePrevious = previous;
            cachedSurfacePreviousAge = age;
            cachedSurfaceAction = f_19804_.m_135370_(ACTION);
            cachedSurfaceTail = f_19804_.m_135370_(TAIL_LOST);
            cachedSurfaceElevation = f_19804_.m_135370_(ELEVATION);
        }
        return cachedSurface;
    }

    /**
     * Hidden or removed monsters return no hit. The segment is moved into surface-local space,
     * raycast against every part, and the hit point is moved back to world space.
     */
    public Optional<SurfaceHit> surfaceRaycast(Vec3 start, Vec3 end, float partial) {
        if (!hiddenInSky() && !m_213877_()) {
            Vec3 origin = geometryOrigin(partial);
            Vec3 localStart = start.m_82546_(origin);
            Vec3 localEnd = end.m_82546_(origin);
            return surfacePose(partial)
                    .raycast(new Vector3f((float) localStart.f_82479_, (float) localStart.f_82480_, (float) localStart.f_82481_),
                    new Vector3f((float) localEnd.f_82479_, (float) localEnd.f_82480_, (float) localEnd.f_82481_), part -> true)
                    .map(hit -> new SurfaceHit(hit.part(), hit.meat(), hit.bone(),
                    origin.m_82520_(hit.point().x, hit.point().y, hit.point().z),
                    new Vec3(hit.normal().x, hit.normal().y, hit.normal().z)));
        }
        return Optional.empty();
    }

    /**
     * World-space box of one part at the given partial. It is empty while hidden in the sky, after
     * removal, or when the part has no visible bones.
     */
    public Optional<AABB> partBounds(int part, float partial) {
        if (!hiddenInSky() && !m_213877_()) {
            Vec3 origin = geometryOrigin(partial);
            return surfacePose(partial).bounds(part)
                    .map(bounds -> new AABB(origin.f_82479_ + bounds.min().x, origin.f_82480_ + bounds.min().y,
                    origin.f_82481_ + bounds.min().z, origin.f_82479_ + bounds.max().x, origin.f_82480_ + bounds.max().y,
                    origin.f_82481_ + bounds.max().z));
        }
        return Optional.empty();
    }

    /**
     * Union of the entity box and all nine part boxes at partial 0, so attacks aimed at this body
     * see its full posed extent.
     */
    @Override
    public AABB combatBounds() {
        AABB result = m_20191_();
        for (int part = 0; part < 9; part++) {
            Optional<AABB> bounds = partBounds(part, 0.0F);
            if (bounds.isPresent()) {
                result = result.m_82367_(bounds.get());
            }
        }
        return result;
    }

    /**
     * A 128-block query around the origin takes in every cube of the pose.
     */
    @Override
    public List<CombatVolume> poseVolumes(float partial) {
        Vec3 at = geometryOrigin(partial);
        return combatVolumes(surfacePose(partial), at, new AABB(at, at).m_82400_(128.0), part -> true);
    }

    /**
     * No volumes while hidden in the sky or removed.
     */
    @Override
    public List<CombatVolume> combatVolumes(AABB query) {
        return !hiddenInSky() && !m_213877_() ? combatVolumes(surfacePose(0.0F), geometryOrigin(0.0F), query, part -> true)
                : List.of();
    }

    /**
     * Moves the query into local space and returns each posed cube that intersects it as a volume
     * anchored at origin; the predicate filters parts.
     */
    private static List<CombatVolume> combatVolumes(ValstraxSurface.Pose pose, Vec3 origin, AABB query,
            IntPredicate parts) {
        AABB local = query.m_82383_(origin.m_82490_(-1.0));
        ValstraxSurface.Bounds bounds = new ValstraxSurface.Bounds(new Vector3f((float) local.f_82288_, (float) local.f_82289_,
                (float) local.f_82290_), new Vector3f((float) local.f_82291_, (float) local.f_82292_, (float) local.f_82293_));
        ArrayList<CombatVolume> result = new ArrayList<>();
        for (ValstraxSurface.Cube cube : pose.cubes(bounds, parts)) {
            result.add(new CombatVolume(cube.part(), origin, cube.transform()));
        }
        return result;
    }

    /**
     * List.copyOf gives callers an unmodifiable list.
     */
    public List<Vec3> visualTrail() {
        return List.copyOf(visualTrail);
    }

    /**
     * Creates nine part entities, then claims ten consecutive ids from f_19843_. If the counter
     * returned 100, the root becomes 101 and parts 0 to 8 become 102 to 110 through the m_20234_
     * override.
     */
    public ValstraxAssaultEntity(EntityType<? extends ValstraxAssaultEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 0;
        this.parts = new ValstraxPart[9];
        for (int i = 0; i < parts.length; i++) parts[i] = new ValstraxPart(this, i);
        // Reserve consecutive ids for the root and its parts.
        m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
    }
    /**
     * Part ids follow the root id. Vanilla may call this during parent construction
     * before the part array exists.
     */
    @Override
    public void m_20234_(int id) {
        // Each part id is the root id plus its index plus one, so parts keep following the root
        // when its id is reassigned.
        super.m_20234_(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }
    /**
     * Reports this entity as multipart, with the array built in the constructor.
     */
    public boolean isMultipartEntity() { return true; }
    @Override public net.minecraftforge.entity.PartEntity<?>[] getParts() { return parts; }
    public ValstraxPart partEntity(int part) { return parts[part]; }
    public boolean m_6087_() { return false; }
    /**
     * Collidable only while alive and while f_19794_ is false.
     */
    public boolean m_5829_() { return m_6084_() && !f_19794_; }
    public boolean m_6094_() { return false; }
    public void m_7334_(Entity entity) {}
    public void m_5997_(double x, double y, double z) {}
    /**
     * Refuses this entity's own part entities, then defers to the parent check.
     */
    @Override public boolean m_7337_(Entity entity) { return (!(entity instanceof ValstraxPart part) || part.getParent() != this) && super.m_7337_(entity); }

    /**
     * Each part entity is placed on its posed bounds, or given no bounds while the corpse fades.
     */
    private void updateParts() {
        for (ValstraxPart part : parts) {
            part.place(corpse.fading() ? Optional.empty() : partBounds(part.part, 0.0F));
        }
    }

    /**
     * Removes every part with the same reason. parts can be null if removal happens during parent
     * construction.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (parts != null) {
            for (ValstraxPart part : parts) {
                part.m_142687_(reason);
            }
        }
    }

    /**
     * Base attribute values. m_6518_ later applies configured health and resets f_22284_ to 15.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22284_, 15.0D).m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22278_, 1D).m_22268_(Attributes.f_22277_, 128.0D);
    }

    /**
     * Configured health is applied after the parent's spawn setup, then health is filled to the
     * new maximum.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        MhrConfig.applyHealth(this);
        m_21051_(Attributes.f_22284_).m_22100_(15.0D);
        m_21153_(m_21233_());
        return result;
    }

    /**
     * Registers every synced field with its default: stage 0 is IDLE, elevation is 90, FADE_START
     * -1 marks a living creature, and tags start empty.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOCO_CLOCK, 0.0F); f_19804_.m_135372_(LOCO_RATE, 0.0F);
        f_19804_.m_135372_(STAGE, 0); f_19804_.m_135372_(PREVIOUS, 0); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(PREVIOUS_AGE, 0); f_19804_.m_135372_(ELEVATION, 90.0F);
        f_19804_.m_135372_(IMPACT_TARGET, new CompoundTag());
        f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(TERRAIN, new CompoundTag());
        f_19804_.m_135372_(ACTION, new CompoundTag()); f_19804_.m_135372_(SOUND_EVENTS, new CompoundTag());
        f_19804_.m_135372_(POWERED, false); f_19804_.m_135372_(ENRAGED, false);
        f_19804_.m_135372_(TAIL_LOST, false); f_19804_.m_135372_(RIDE, new CompoundTag());
        f_19804_.m_135372_(FADE_START, -1L);
        f_19804_.m_135372_(REST_TRAIL, new CompoundTag());
    }

    /**
     * Only ACTION stages carry a move phase; other stages return null, so callers must check for
     * null.
     */
    public ValstraxMoves.Phase movePhase() {
        CompoundTag data = f_19804_.m_135370_(ACTION);
        return stage() == Stage.ACTION ? ValstraxMoves.phase(data.m_128451_("Move"), data.m_128451_("Phase")) : null;
    }

    /**
     * Returns 0 outside ACTION.
     */
    public int moveId() { return stage() == Stage.ACTION ? f_19804_.m_135370_(ACTION).m_128451_("Move") : 0; }
    /**
     * Clients read the synced flag; the server reads rageTicks directly, which can be a tick ahead
     * of the sync.
     */
    public boolean enraged() { return m_9236_().f_46443_ ? f_19804_.m_135370_(ENRAGED) : rageTicks > 0; }
    /**
     * Clients blend between ticks; the server snaps to 0 or 1.
     */
    public float rageVisual(float partial) {
        return m_9236_().f_46443_ ? Mth.m_14179_(partial, previousRageVisual, rageVisual) : enraged() ? 1.0F : 0.0F;
    }
    public float powerVisual(float partial) {
        return m_9236_().f_46443_ ? Mth.m_14179_(partial, previousPowerVisual, powerVisual) : powered() ? 1.0F : 0.0F;
    }
    public ValstraxCombatRules.Stance stance() { return wingStance ? ValstraxCombatRules.Stance.JET : ValstraxCombatRules.Stance.WING_TIP; }

    /**
     * On clients both visuals are moved toward the living state through Mth.m_14121_ with step
     * 0.06, keeping the previous values for interpolation. On the server the ENRAGED flag is
     * refreshed every tick.
     */
    private void tickMoveVisuals() {
        if (m_9236_().f_46443_) {
            previousRageVisual = rageVisual;
            previousPowerVisual = powerVisual;
            rageVisual = Mth.m_14121_(rageVisual, m_6084_() && enraged() ? 1.0F : 0.0F, 0.06F);
            powerVisual = Mth.m_14121_(powerVisual, m_6084_() && powered() ? 1.0F : 0.0F, 0.06F);
        } else f_19804_.m_135381_(ENRAGED, m_6084_() && rageTicks > 0);
    }

    public boolean powered() { return f_19804_.m_135370_(POWERED); }

    public boolean inhaling() {
        return stage() == Stage.INTAKE_START || stage() == Stage.INTAKE;
    }

    /**
     * Acts only when ValstraxCombatRules allows release at the current health; the intake cooldown
     * then restarts at 800 ticks.
     */
    private void releaseDragonPower() {
        if (powered() && ValstraxCombatRules.canReleasePower(m_21223_(), m_21233_())) {
            f_19804_.m_135381_(POWERED, false);
            poweredTicks = 0;
            intakeCooldown = 800;
        }
    }

    /**
     * A part reaction's stored mirror wins; TURN and RIDE_EVADE use the locomotion flag; otherwise
     * the move phase decides, false when there is none.
     */
    public boolean mirrored() {
        if (partReaction()) {
            return f_19804_.m_135370_(ACTION).m_128471_("NativeReactionMirror");
        }
        ValstraxMoves.Phase phase = movePhase();
        return stage() != Stage.TURN && stage() != Stage.RIDE_EVADE
                ? phase != null && phase.mirror()
                : f_19804_.m_135370_(ACTION).m_128471_("LocomotionMirror");
    }

    /**
     * Clip precedence: part reaction clip, ride evade clip, locomotion clip falling back to the
     * stage clip, move phase clip, the wing-stance roar variant, then the stage's own clip.
     */
    public String activeClip() {
        if (partReaction()) {
            return f_19804_.m_135370_(ACTION).m_128461_("NativeReactionClip");
        }
        if (stage() == Stage.RIDE_EVADE) {
            return f_19804_.m_135370_(ACTION).m_128461_("LocomotionClip");
        }
        if (nativeLocomotionPhase()) {
            return f_19804_.m_135370_(ACTION).m_128461_("LocomotionClip").isEmpty()
                    ? stage().clip
                    : f_19804_.m_135370_(ACTION).m_128461_("LocomotionClip");
        }
        ValstraxMoves.Phase phase = movePhase();
        return phase == null
                ? (stage() == Stage.ROAR && f_19804_.m_135370_(ACTION).m_128471_("RoarWing")
                        ? "em086_05_04080"
                        : stage().clip)
                : phase.clip();
    }

    /**
     * Clip time in seconds, with the same precedence as activeClip. Non-looping clips clamp at
     * their duration. A non-looping move phase maps stage age onto clip length: a 40-tick phase at
     * Rate 1.1 lasts about 36.4 ticks, so at age 18.2 the clip is halfway through.
     */
    public float activeSeconds(float partial) {
        if (partReaction()) {
            // INTAKE_FAIL stretches its clip over the stage's 55 ticks instead of playing at 20
            // ticks per second.
            return stage() == Stage.INTAKE_FAIL
                    ? stageAge(partial) / Stage.INTAKE_FAIL.ticks
                        * ValstraxAssaultRig.INSTANCE.duration(activeClip())
                    : ValstraxAssaultRig.INSTANCE.nativeRig().clip(activeClip()).loop()
                    ? stageAge(partial) / 20.0F
                    : Math.min(stageAge(partial) / 20.0F,
                            ValstraxAssaultRig.INSTANCE.duration(activeClip()));
        }
        if (stage() == Stage.RIDE_EVADE) {
            return ValstraxAssaultRig.INSTANCE.nativeRig().clip(activeClip()).loop()
                    ? stageAge(partial) / 20.0F
                    : Math.min(stageAge(partial) / 20.0F,
                            ValstraxAssaultRig.INSTANCE.duration(activeClip()));
        }
        if (nativeLocomotionPhase()) {
            ValstraxLocomotion.Turn turn = stage() == Stage.TURN
                    ? ValstraxLocomotion.read(f_19804_.m_135370_(ACTION))
                    : null;
            return Math.min(stageAge(partial) / 20.0F,
                    turn == null ? ValstraxAssaultRig.INSTANCE.duration(activeClip()) : turn.duration());
        }
        // Walk and run read the locomotion clock: clients use the smoothed clock keyed by action
        // generation, and the server uses the synced clock plus the rate scaled by partial.
        if (loopLocomotion(stage())) {
            return m_9236_().f_46443_
                    ? clientLocomotionClock.seconds(actionGeneration(), f_19804_.m_135370_(LOCO_CLOCK), partial)
                    : f_19804_.m_135370_(LOCO_CLOCK)
                            + partial * f_19804_.m_135370_(LOCO_RATE);
        }
        ValstraxMoves.Phase phase = movePhase();
        return phase == null
                ? clipSeconds(stage(), stageAge(partial))
                : phase.loop()
                ? stageAge(partial) * phaseRate() / 20.0F
                : stageAge(partial) / phaseDuration() * ValstraxAssaultRig.INSTANCE.duration(phase.clip());
    }

    /**
     * A missing or non-positive Rate counts as 1.
     */
    private float phaseRate() {
        float rate = f_19804_.m_135370_(ACTION).m_128457_("Rate");
        return rate > 0.0F ? rate : 1.0F;
    }

    /**
     * Phase length in ticks after the rate; only valid while movePhase() is non-null.
     */
    float phaseDuration() {
        return movePhase().ticks() / phaseRate();
    }


    public CompoundTag terrainImpact() {
        return f_19804_.m_135370_(TERRAIN);
    }

    public void groundImpact(Vec3 at, float radius) {
        groundImpact(at, at, radius);
    }

    /**
     * The visual blast runs on both sides; only the server builds a footprint. The segment is
     * sampled ceil(length / max(0.5, radius)) times, clamped to 1 through 32, so 10 blocks at
     * radius 2 gives 5 samples and 6 points.
     */
    public void groundImpact(Vec3 from, Vec3 to, float radius) {
        GroundImpactEmitter.blast(this, from, to, radius, 1.6F);
        if (m_9236_().f_46443_ || radius <= 0.0F) {
            return;
        }
        AABB footprint = null;
        int samples = Math.max(1, Math.min(32, (int) Math.ceil(from.m_82554_(to) / Math.max(0.5, radius))));
        for (int i = 0; i <= samples; i++) {
            Vec3 at = from.m_165921_(to, (double) i / (double) samples);
            // A vertical ray from radius above to radius below the sample point finds the floor
            // under it.
            BlockHitResult hit = m_9236_().m_45547_(new ClipContext(at.m_82520_(0.0, radius, 0.0),
                    at.m_82520_(0.0, -radius, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Only upward-facing floor hits count. The patch radius is the sphere's cross-section
            // at that depth, sqrt(radius² − dy²): radius 3 with the floor 1.8 below gives 2.4.
            if (hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP) {
                double dy = at.f_82480_ - hit.m_82450_().f_82480_;
                double r = Math.sqrt(Math.max(0.0, radius * radius - dy * dy));
                // Cross-sections under 0.05 are skipped.
                if (r < 0.05) continue;
                Vec3 point = hit.m_82450_();
                AABB patch = new AABB(point.f_82479_ - r, point.f_82480_, point.f_82481_ - r,
                        point.f_82479_ + r, point.f_82480_, point.f_82481_ + r);
                footprint = footprint == null ? patch : footprint.m_82367_(patch);
            }
        }
        // Only a found floor publishes an event, and always under a fresh sequence.
        if (footprint != null) {
            publishImpact(footprint, -1L);
        }
    }

    /** Merges the impact into the synced terrain tag under its sequence and returns that sequence. */
    private long publishImpact(AABB bounds, long sequence) {
        CompoundTag tag = f_19804_.m_135370_(TERRAIN).m_6426_();
        long now = m_9236_().m_46467_();
        // Sequence holds the last allocated number. A negative sequence argument allocates the
        // next one, while a known sequence updates that event in place.
        long next = tag.m_128454_("Sequence");
        if (sequence < 0L) {
            sequence = ++next;
        }
        ListTag events = tag.m_128437_("Events", 10).m_6426_();
        // Events older than 100 ticks are dropped from the front, where the oldest sit.
        while (!events.isEmpty()
                && now - events.m_128728_(0).m_128454_("Time") > 100L) {
            events.remove(0);
        }
        CompoundTag event = null;
        for (int i = 0; i < events.size(); i++) {
            if (events.m_128728_(i).m_128454_("Sequence") == sequence) {
                event = events.m_128728_(i);
                break;
            }
        }
        // An unknown sequence is added as a new event stamped with the current time.
        if (event == null) {
            event = new CompoundTag();
            event.m_128356_("Time", now);
            event.m_128356_("Sequence", sequence);
            events.add(event);
        }
        // At most eight events are kept, the oldest removed first.
        while (events.size() > 8) {
            events.remove(0);
        }
        Vec3 center = bounds.m_82399_();
        // Half extents, never below 0.2, with Radius the larger of the two; Y is the top of the
        // box.
        float rx = (float) Math.max(0.2, bounds.m_82362_() / 2.0);
        float rz = (float) Math.max(0.2, bounds.m_82385_() / 2.0);
        event.m_128347_("X", center.f_82479_);
        event.m_128347_("Y", bounds.f_82292_);
        event.m_128347_("Z", center.f_82481_);
        event.m_128350_("RadiusX", rx);
        event.m_128350_("RadiusZ", rz);
        event.m_128350_("Radius", Math.max(rx, rz));
        tag.m_128365_("Events", events);
        tag.m_128356_("Sequence", next);
        // Revision grows on every publish, so an update under an existing sequence is still a
        // visible change.
        tag.m_128356_("Revision", tag.m_128454_("Revision") + 1L);
        // The latest event's fields are also mirrored at the top level of the tag.
        for (String key : new String[]{"Time", "X", "Y", "Z", "Radius", "RadiusX", "RadiusZ"}) {
            tag.m_128365_(key, event.m_128423_(key).m_6426_());
        }
        f_19804_.m_135381_(TERRAIN, tag);
        return sequence;
    }

    /**
     * Samples the strike pose five times between the partial fractions first and last, where
     * negative values lie earlier in the tick, shifting the origin by the same share of this
     * tick's movement. Each part in the mask feeds the impact emitter and contributes its contact
     * box.
     */
    private void meleeGroundImpact(int mask, float first, float last) {
        IntPredicate accepts = part -> (mask & 1 << part) != 0;
        Vec3 travel = m_20182_().m_82546_(new Vec3(f_19854_, f_19855_, f_19856_));
        AABB contact = null;
        for (int sample = 0; sample <= 4; sample++) {
            float partial = Mth.m_14179_(sample / 4.0F, first, last);
            ValstraxSurface.Pose pose = strikePose(partial, accepts);
            Vec3 origin = geometryOrigin(0.0F).m_82549_(travel.m_82490_(partial));
            for (int part = 0; part < 9; part++) {
                if (accepts.test(part)) {
                    Optional<ValstraxSurface.Bounds> bounds = pose.bounds(part);
                    if (!bounds.isEmpty()) {
                        ValstraxSurface.Bounds b = bounds.get();
                        AABB query = new AABB(origin.f_82479_ + b.min().x, origin.f_82480_ + b.min().y, origin.f_82481_ + b.min().z,
                                origin.f_82479_ + b.max().x, origin.f_82480_ + b.max().y, origin.f_82481_ + b.max().z);
                        int selectedPart = part;
                        List<CombatVolume> groundVolumes = combatVolumes(pose, origin, query, p -> p == selectedPart);
                        groundImpactEmitter.sample(this, groundVolumes, 1.5F);
                        AABB hit = ValstraxImpactFootprint.contact(this, groundVolumes);
                        if (hit != null) {
                            contact = contact == null ? hit : contact.m_82367_(hit);
                        }
                    }
                }
            }
        }
        groundImpactEmitter.flush(this);
        if (contact != null) {
            AABB combined = meleeImpactBounds == null ? contact : meleeImpactBounds.m_82367_(contact);
            // The union is republished under the window's sequence only when it grew, so one
            // window produces one event that widens over time.
            if (meleeImpactBounds == null || !combined.equals(meleeImpactBounds)) {
                meleeImpactBounds = combined;
                meleeImpactSequence = publishImpact(combined, meleeImpactSequence);
            }
        }
    }

    public int brokenParts() {
        return f_19804_.m_135370_(BROKEN);
    }

    /**
     * Indices outside 0 to 8 count as unbroken.
     */
    public boolean isPartBroken(int part) {
        return part >= 0 && part < 9 && (brokenParts() & 1 << part) != 0;
    }

    /**
     * Tail bones are hidden only once TAIL_LOST is set.
     */
    public boolean visibleBone(int bone) {
        return !f_19804_.m_135370_(TAIL_LOST) || !ValstraxAssaultRig.INSTANCE.tailBone(bone);
    }
    /**
     * A bone reports the break state of the part it belongs to.
     */
    public boolean brokenBone(int bone) {
        return isPartBroken(SURFACE.bone(bone).part());
    }

    public Stage stage() {
        return STAGES[Math.max(0, Math.min(STAGES.length - 1, f_19804_.m_135370_(STAGE)))];
    }

    /**
     * A frozen frame from reviewFrozen() returns its fixed value. Otherwise elapsed ticks are
     * scaled by StageRate, so rate 0.5 after 20 ticks gives age 10.
     */
    public float stageAge(float partial) {
        if (reviewFrozen()) {
            return f_19804_.m_135370_(ACTION).m_128457_("ReviewFrame");
        }
        float rate = f_19804_.m_135370_(ACTION).m_128441_("StageRate")
                ? f_19804_.m_135370_(ACTION).m_128457_("StageRate") : 1.0F;
        return transitionAge(partial) * rate;
    }

    /**
     * Unscaled ticks since START, never negative.
     */
    public float transitionAge(float partial) {
        return Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

    /**
     * Alive and either in an idle, walk, run or ride idle or walk stage, or inside a decision
     * boundary, which lets end-of-action code start the next action from any stage.
     */
    public boolean available() {
        return m_6084_() && (decisionBoundary || stage() == Stage.IDLE || stage() == Stage.WALK || stage() == Stage.RUN
                || stage() == Stage.RIDE_IDLE || stage() == Stage.RIDE_WALK);
    }

    public CompoundTag rideData() {
        return f_19804_.m_135370_(RIDE);
    }

    public void rideData(CompoundTag tag) {
        f_19804_.m_135381_(RIDE, tag);
    }

    @Override
    public RideController rideController() {
        return ride;
    }

    /**
     * Clears target and queue and idles, so the ride takes over from a neutral stage.
     */
    public void stopForRide() {
        m_21573_().m_26573_();
        m_6710_(null);
        targetId = null;
        moveQueue.clear();
        change(Stage.IDLE);
    }

    /**
     * A finished ride leaves the monster in DOWN if it is still alive.
     */
    public void finishRide() {
        moveQueue.clear();
        m_6710_(null);
        targetId = null;
        if (m_6084_()) {
            change(Stage.DOWN);
        }
    }

    public void startRideReady() {
        change(Stage.RIDE_START);
    }

    public void riseForRide() {
        change(Stage.RIDE_RISE);
    }

    /**
     * Changes only when the desired ride stage differs, so a held pose does not restart its clip.
     */
    public void ridePose(boolean controlled, boolean moving) {
        Stage next = !controlled ? Stage.RIDE_READY
                : moving ? Stage.RIDE_WALK : Stage.RIDE_IDLE;
        if (stage() != next) {
            change(next);
        }
    }

    /** Steps locomotion, or the current move when no locomotion is running. */
    public void tickRiddenAttack() {
        // Locomotion stages own the tick; otherwise the move machine advances.
        if (!tickLocomotion()) {
            tickMove();
        }
    }

    /** Starts a move or ordered move sequence on the server while the ride is controlled. */
    public boolean beginRiddenSequence(LivingEntity target, int... sequence) {
        // Client calls, uncontrolled rides, empty sequences and suppressed monsters are refused.
        if (m_9236_().f_46443_ || !ride.controlled() || sequence.length == 0
                || HunterToolEffects.suppressed(this)) {
            return false;
        }
        // A strong branch window of the running clip lets a new sequence cut in even when the
        // monster is not available.
        boolean branch = ValstraxRideActions.strongBranch(moveId(), sourceSoundMotion(),
                activeSeconds(0.0F) * 60.0F);
        if (!available() && !branch) {
            return false;
        }
        if (target != null && !groundTarget(target)) {
            return false;
        }
        for (int id : sequence) {
            // Every id must exist and none may be 64 to 67, the range that beginMove diverts to
            // beginCombatAssault.
            if (ValstraxMoves.get(id) == null || id >= 64 && id <= 67) {
                return false;
            }
        }
        m_6710_(target);
        targetId = target == null ? null : target.m_20148_();
        // Without a target the aim is 24 blocks from m_146892_() along m_20154_().
        attackAim = target == null ? m_146892_().m_82549_(m_20154_().m_82490_(24.0D))
                : target.m_20191_().m_82399_();
        moveQueue.clear();
        // The first id starts now; the rest play in order from the queue.
        for (int i = 1; i < sequence.length; i++) {
            moveQueue.addLast(sequence[i]);
        }
        CompoundTag actionTag = f_19804_.m_135370_(ACTION).m_6426_();
        actionTag.m_128379_("NaturalCombo", false);
        actionTag.m_128379_("ComboAngry", false);
        actionTag.m_128473_("EvadeDestination");
        f_19804_.m_135381_(ACTION, actionTag);
        startMovePhase(sequence[0], 0);
        return true;
    }

    /** Starts a mounted combat ground turn toward the target. */
    public boolean beginRiddenTurn(LivingEntity target) {
        // The mounted flag lets the turn start even though the ride is controlled.
        return ride.controlled() && available() && target != null && groundTarget(target)
                && beginGroundTurn(target.m_20182_(), false, false, true, true);
    }

    /** Re-aims the running move at the target during a fall, certain moves, or a windup. */
    public void aimRiddenFinisher(LivingEntity target) {
        // Acts only on a running move while the rider controls and the target is
        // ground-targetable.
        if (!ride.controlled() || target == null || !groundTarget(target) || movePhase() == null) {
            return;
        }
        m_6710_(target);
        attackAim = target.m_20191_().m_82399_();
        ValstraxMoves.Phase phase = movePhase();
        CompoundTag actionTag = f_19804_.m_135370_(ACTION).m_6426_();
        ValstraxMeleeWindows.Window[] windows = ValstraxMeleeWindows.windows(phase.source());
        // During the falling loop the dive goal follows the target's position.
        boolean falling = phase.source().equalsIgnoreCase("em086_05_02277_Loop");
        if (falling) {
            vector(actionTag, "DiveGoal", target.m_20182_());
        }
        // Windup means more than three frames before the first melee window, or a clip without
        // windows.
        boolean windup = windows.length == 0 || activeSeconds(0.0F) * 60.0F < windows[0].start() - 3.0F;
        if (falling || moveId() == 77
                || (windup && moveId() == 13)) {
            // Yaw turns at most 6 degrees per call toward the ride aim, and RootFrameYaw is
            // rebased on the clip's heading at the current time, so further root travel follows
            // the new yaw.
            float yaw = Mth.m_14148_(m_146908_(), RideAim.yaw(this, target), 6.0F);
            actionTag.m_128350_("RootFrameYaw", yaw - ValstraxAssaultRig.INSTANCE.sourceHeading(
                    phase.clip(), activeSeconds(0.0F), phase.mirror()));
        }
        f_19804_.m_135381_(ACTION, actionTag);
    }

    /** Stops navigation and plays the given evasion clip in the ride evade stage. */
    public void rideEvadePose(String clip, boolean mirror) {
        // activeClip() and mirrored() read LocomotionClip and LocomotionMirror in RIDE_EVADE, so
        // these keys define the pose.
        m_21573_().m_26573_();
        moveQueue.clear();
        change(Stage.RIDE_EVADE);
        CompoundTag animation = f_19804_.m_135370_(ACTION).m_6426_();
        animation.m_128359_("LocomotionClip", clip);
        animation.m_128379_("LocomotionMirror", mirror);
        f_19804_.m_135381_(ACTION, animation);
    }

    /** Stops navigation, releases dragon power if allowed and enters the ride wall stage. */
    public void rideWallPose() {
        // Power is released first, when allowed, before the wall stage starts.
        m_21573_().m_26573_();
        moveQueue.clear();
        releaseDragonPower();
        change(Stage.RIDE_WALL);
    }

    public void rideCrashDamage(float amount) {
        // Calls the parent damage method directly, skipping this class's override and its surface
        // test.
        super.m_6469_(m_269291_().m_269515_(), amount);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        // While RideCollision retracts, movement is applied unscaled.
        if (RideCollision.retracting(this)) {
            super.m_6478_(type, movement);
            return;
        }
        if (m_9236_().f_46443_ || ride == null || !ride.controlled() || !m_6084_()
                || movement.m_165925_() < 1.0E-7D) {
            super.m_6478_(type, movement);
            return;
        }
        // While a rider controls, horizontal motion is scaled by the ride's safe factor and
        // vertical motion kept: a factor of 0.4 moves 40% of the X and Z step.
        float safe = ride.safeMovement(movement);
        super.m_6478_(type, new Vec3(movement.f_82479_ * safe, movement.f_82480_, movement.f_82481_ * safe));
        // A shortened step sets f_19862_ and stops horizontal velocity.
        if (safe < 1.0F) {
            f_19862_ = true;
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        }
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // One passenger at most, and only a player.
        return m_20197_().isEmpty() && passenger instanceof Player;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // A controlled ride places the rider at the ride's own seat position.
        if (ride.controlled()) {
            Vec3 at = ride.riderPosition(0.0F);
            move.m_20372_(passenger, at.f_82479_, at.f_82480_, at.f_82481_);
        } else {
            super.m_19956_(passenger, move);
        }
    }

    public Vec3 m_7688_(LivingEntity passenger) {
        // Tries eight points 45 degrees apart on a 5-block circle, 1 block up, casting from 5
        // above to 10 below. The first floor hit where m_45756_ accepts the passenger's moved box
        // is used, otherwise m_20206_() plus 1 above the position.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Vec3 probe = m_20182_().m_82520_(Math.cos(angle) * 5.0, 1.0, Math.sin(angle) * 5.0);
            BlockHitResult hit = m_9236_().m_45547_(new ClipContext(
                    probe.m_82520_(0.0, 5.0, 0.0), probe.m_82520_(0.0, -10.0, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS && m_9236_().m_45756_(passenger,
                    passenger.m_20191_().m_82383_(hit.m_82450_().m_82546_(passenger.m_20182_())))) return hit.m_82450_();
        }
        return m_20182_().m_82520_(0, m_20206_() + 1, 0);
    }

    public UUID requestId() { return requestId; }
    public boolean impactCompleted() { return impactDelivered; }
    public boolean skyFlare() { return stage() == Stage.CIRCLE || stage() == Stage.SKY_WAIT || stage() == Stage.DIVE; }
    /**
     * Hidden stages are a subset of the skyFlare stages; during DIVE the flare shows while the
     * body fades back in.
     */
    public boolean hiddenInSky() { return stage() == Stage.CIRCLE || stage() == Stage.SKY_WAIT; }
    public Vec3 impactPosition() { return vector(f_19804_.m_135370_(IMPACT_TARGET), "Pos"); }

    private void syncImpact() {
        // The tag is rebuilt from impact on each call.
        CompoundTag tag = new CompoundTag();
        vector(tag, "Pos", impact);
        f_19804_.m_135381_(IMPACT_TARGET, tag);
    }

    public float impactAge(float partial) {
        // Infinite outside RECOVER, so effects keyed to impact age stay off.
        return stage() == Stage.RECOVER ? stageAge(partial) : Float.POSITIVE_INFINITY;
    }

    public float diveProgress(float partial) {
        // Dive progress from 0 to 1 over DIVE's 22 ticks.
        return stage() == Stage.DIVE ? Mth.m_14036_(stageAge(partial) / Stage.DIVE.ticks, 0.0F, 1.0F) : 0.0F;
    }

    static float smooth(float value) {
        // Smoothstep 3t² − 2t³ after clamping: 0.25 gives 0.15625 and 0.5 gives 0.5.
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Accelerating ease from 0 to 1, with slope 0.55 at the start and 1.45 at the end; progress
     * 0.5 gives 0.3875.
     */
    private static double diveTravel(double progress) { return progress * (0.55 + 0.45 * progress); }

    /**
     * Constant speed for 52 ticks, then linear braking over the last 8, normalised so age 60 gives
     * 1: at t=60 the tail is 8, 60 − 64/16 = 56, and 56/56 = 1; age 30 gives about 0.536. Callers
     * multiply by π, so the orbit covers the half circle that prepare() checks.
     */
    private static double orbitTravel(float age) {
        double t = Mth.m_14036_(age, 0.0F, Stage.CIRCLE.ticks), brake = 8.0;
        double start = Stage.CIRCLE.ticks - brake;
        double tail = Math.max(0.0, t - start);
        return (t - tail * tail / (2.0 * brake)) / (Stage.CIRCLE.ticks - brake / 2.0);
    }

    public float cometTrailFade(float partial) {
        // The trail is fully on during ASCENT, CIRCLE and DIVE, and fades over 6 ticks of SKY_WAIT
        // and 4 of RECOVER.
        return switch (stage()) {
            case ASCENT, CIRCLE, DIVE -> 1.0F;
            case SKY_WAIT -> 1.0F - smooth(stageAge(partial) / 6.0F);
            case RECOVER -> 1.0F - smooth(stageAge(partial) / 4.0F);
            default -> 0.0F;
        };
    }

    public float bodyAlpha(float partial) {
        // ASCENT stays opaque for 5 ticks and then fades over 15, so age 12.5 gives 0.5; the
        // hidden sky stages are invisible; DIVE fades in over 4 ticks.
        if (stage() == Stage.DEATH) return corpse.alpha(partial);
        return switch (stage()) {
            case ASCENT -> Mth.m_14036_(1.0F - (stageAge(partial) - 5.0F) / 15.0F, 0.0F, 1.0F);
            case CIRCLE, SKY_WAIT -> 0.0F;
            case DIVE -> smooth(stageAge(partial) / 4.0F);
            default -> 1.0F;
        };
    }

    public boolean flying() {
        // An air move phase counts, as do the assault, departure and jet stages; change() uses
        // this to set m_20242_.
        return (movePhase() != null && movePhase().air()) || switch (stage()) {
            case ASCENT, CIRCLE, DIVE, SKY_WAIT, TAKEOFF, CLIMB, JET_START, JET_HOLD, JET_END -> true;
            default -> false;
        };
    }

    static boolean groundAttack(Stage state) {
        return switch (state) { case BITE_START, BITE, PUNCH_START, PUNCH, PUNCH_WING -> true; default -> false; };
    }

    public boolean jetDemo() {
        return stage() == Stage.JET_START || stage() == Stage.JET_HOLD || stage() == Stage.JET_END;
    }

    public float jetPower(float partial) {
        float age = stageAge(partial);
        ValstraxMoves.Phase phase = movePhase();
        if (phase != null) {
            // Move phases: 0.75 for air or rush phases, 0.45 for beam phases between 10% and 70%
            // progress, otherwise 0.
            float progress = age / phase.ticks();
            if (phase.air() || phase.effect().equals("rush")) return 0.75F;
            return phase.effect().equals("beam") && progress > 0.10 && progress < 0.70 ? 0.45F : 0.0F;
        }
        return switch (stage()) {
            case ASCENT, CIRCLE, DIVE, SKY_WAIT, CLIMB -> 1.0F;
            case RECOVER -> Mth.m_14036_(1.0F - age / 8.0F, 0.0F, 1.0F);
            // TAKEOFF stays dark until 0.14705883 × 46 ≈ 6.76 ticks, then ramps over 3; JET_START
            // ramps between ticks 10 and 26; JET_END and RECOVER fall off over 28 and 8 ticks.
            case TAKEOFF -> age < 0.14705883F * Stage.TAKEOFF.ticks ? 0.0F
                    : Mth.m_14036_((age - 6.76F) / 3.0F, 0.0F, 1.0F);
            case JET_START -> Mth.m_14036_((age - 10.0F) / 16.0F, 0.0F, 1.0F);
            case JET_HOLD -> 1.0F;
            case JET_END -> Mth.m_14036_(1.0F - age / 28.0F, 0.0F, 1.0F);
            default -> 0.0F;
        };
    }

    public boolean beginJetDemo() {
        // Server only, while free, grounded, outside both fluid checks and with a clear 5-block
        // column above.
        if (m_9236_().f_46443_ || !available() || !m_20096_() || m_20072_() || m_20077_() || !clear(m_20182_(), m_20182_().m_82520_(0, 5, 0))) return false;
        // Clears summon bookkeeping so abort and recovery treat this as a plain flight anchored at
        // home.
        home = m_20182_();
        summoned = false;
        newArrival = false;
        requestId = null;
        ownerId = null;
        targetId = null;
        impactDelivered = false;
        change(Stage.JET_START);
        return true;
    }

    public boolean summonedAssault() { return summoned; }

    private void change(Stage next) {
        // Sound state resets softly on every change; a hard reset follows further down for
        // recovery and similar stages.
        CreatureSoundNetwork.reset(this, false);
        // The outgoing pose is captured before any synced value changes, so the blend starts from
        // the pose being shown.
        poses.captureTransition(this);
        locomotionStoppedTicks = 0;
        // A flinch keeps the pending retry; any other stage drops it.
        if (next != Stage.FLINCH && next != Stage.FLINCH_WING) recoveryRepeat = 0;
        // Entering any stage other than a terrain jump cancels terrain navigation.
        if (!next.name().startsWith("TERRAIN_JUMP_")) MonsterTerrainNavigation.cancel(this);
        repositionTicks = 0;
        // Leaving the intake stages while still unpowered, except into INTAKE_FAIL, counts as a
        // completed intake, capped at 2.
        boolean wasIntake = stage() == Stage.INTAKE_START || stage() == Stage.INTAKE || stage() == Stage.INTAKE_END;
        boolean nextIntake = next == Stage.INTAKE_START || next == Stage.INTAKE || next == Stage.INTAKE_END;
        if (wasIntake && !nextIntake && !powered() && next != Stage.INTAKE_FAIL) {
            successfulIntakes = Math.min(2, successfulIntakes + 1);
        }
        // Outgoing clip, time, one-tick step and mirror are read now, while stage and ACTION still
        // describe the old stage.
        String oldClip = activeClip();
        float oldSeconds = activeSeconds(0.0F);
        float oldStep = Math.max(0.0F, activeSeconds(1.0F) - oldSeconds);
        boolean oldMirror = mirrored();
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        // Reaction, spacing, frozen-frame and walk-stop keys never carry over into the next stage.
        action.m_128473_("NativePartReaction");
        action.m_128473_("NativeReactionClip");
        action.m_128473_("NativeReactionMirror");
        action.m_128473_("NativeReactionKind");
        action.m_128473_("PreviousTurn");
        // An outgoing turn's blend data is kept under PreviousTurn so the next clip can blend out
        // of it.
        if (stage() == Stage.TURN && action.m_128441_("TurnLower")) {
            CompoundTag previousTurn = new CompoundTag();
            for (String key : List.of("TurnLower", "TurnWeight", "TurnDelta", "LocomotionClip", "LocomotionMirror")) {
                if (action.m_128441_(key)) previousTurn.m_128365_(key, action.m_128423_(key).m_6426_());
            }
            action.m_128365_("PreviousTurn", previousTurn);
        }
        action.m_128473_("TurnLower");
        action.m_128473_("ReviewFrame");
        action.m_128473_("ReviewPose");
        // Retreat keys survive only into COMBAT_RETREAT, and turn-attack keys only into TURN.
        if (next != Stage.COMBAT_RETREAT) {
            action.m_128473_("RetreatAttack");
            action.m_128473_("RetreatTarget");
            action.m_128473_("RetreatScale");
        }
        action.m_128473_("SpacingEntry");
        if (next != Stage.TURN) {
            action.m_128473_("TurnAttack");
            action.m_128473_("TurnAttackTarget");
        }
        action.m_128473_("LocomotionWalkStop");
        action.m_128473_("LocomotionStopTicks");
        // Generation grows on every change; sound cues and the client locomotion clock are keyed
        // to it.
        action.m_128356_("Generation", action.m_128454_("Generation") + 1L);
        // Recovery stages, flinches, death, intake failure, sleep start and ride start also bump
        // AudioGeneration and hard-reset sound.
        if (groundedRecovery(next)
                || next == Stage.FLINCH || next == Stage.FLINCH_WING || next == Stage.DEATH || next == Stage.INTAKE_FAIL
                || next == Stage.SLEEP_START || next == Stage.RIDE_START) {
            action.m_128356_("AudioGeneration", action.m_128454_("AudioGeneration") + 1L);
            CreatureSoundNetwork.reset(this, true);
        }
        // Records whether the outgoing stage was driven by clip root heading, for the pose
        // controller's blend.
        action.m_128379_("PreviousRootHeading", stage() == Stage.ACTION || stage() == Stage.RIDE_WALL
                || nativeLocomotionPhase() || loopLocomotion(stage()));
        action.m_128359_("PreviousFxMotion", sourceSoundMotion());
        action.m_128379_("ContinuePreviousFx", false);
        // KnockdownFall survives only within the fall stages.
        if (next != Stage.FALL_START && next != Stage.FALL_TURN
                && next != Stage.FALL_LOOP && next != Stage.FALL_LAND) action.m_128473_("KnockdownFall");
        action.m_128359_("PreviousClip", oldClip);
        action.m_128350_("PreviousSeconds", oldSeconds);
        action.m_128350_("PreviousStep", oldStep);
        action.m_128350_("PreviousYaw", m_146908_());
        action.m_128379_("PreviousMirror", oldMirror);
        if (next == Stage.ROAR) action.m_128379_("RoarWing", wingStance);
        f_19804_.m_135381_(ACTION, action);
        // A dive records its start position, from which clients interpolate toward the impact.
        if (next == Stage.DIVE) {
            action = action.m_6426_();
            vector(action, "AssaultDiveFrom", m_20182_());
            f_19804_.m_135381_(ACTION, action);
        }
        // PREVIOUS and PREVIOUS_AGE are written while START still holds the old stage's start
        // tick, so stageAge measures the outgoing stage.
        f_19804_.m_135381_(PREVIOUS, stage().ordinal());
        f_19804_.m_135381_(PREVIOUS_AGE, (int) stageAge(0.0F));
        CompoundTag tag = (action = f_19804_.m_135370_(ACTION).m_6426_());
        // Ground attacks and the roar take StatusEngine's action rate as StageRate; every other
        // stage plays at 1.
        tag.m_128350_("StageRate", switch (next) {
            case BITE_START, BITE, PUNCH_START, PUNCH, PUNCH_WING, ROAR -> StatusEngine.actionRate(this);
            default -> 1.0F;
        });
        f_19804_.m_135381_(ACTION, action);
        // The stage switches only after all ACTION writes; START, the locomotion clock and
        // per-stage latches are reset after it.
        f_19804_.m_135381_(STAGE, next.ordinal());
        f_19804_.m_135381_(LOCO_CLOCK, 0.0F);
        f_19804_.m_135381_(LOCO_RATE, 0.0F);
        locomotionPrevious = m_20182_();
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        phaseFrom = m_20182_();
        // Starts below zero so cues at time 0 of the new clip fire.
        soundSeconds = -0.001F;
        processedRoot = Vec3.f_82478_;
        hit.clear();
        meleeImpactBounds = null;
        meleeImpactSequence = -1L;
        groundImpactEmitter.reset();
        rangedReleased = false;
        craterReleased = false;
        burstReleased = false;
        strikeEvent = -1;
        slamHit = false;
        // Forces surfacePose to rebuild for the new stage.
        cachedSurface = null;
        if (next == Stage.ASCENT || next == Stage.DIVE) {
            // Ascent aims 18 blocks along +X from the sky point, where the orbit begins; dive aims
            // at the impact. Elevation is atan2(dy, horizontal distance) and heading atan2(−dx,
            // dz), matching face(): a dive toward (0, −10, 10) gives −45 degrees and heading 0.
            Vec3 direction = (next == Stage.DIVE ? impact : sky.m_82520_(18.0, 0.0, 0.0)).m_82546_(m_20182_());
            f_19804_.m_135381_(ELEVATION, (float) Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
            if (direction.m_165925_() > 1.0E-8) {
                float heading = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
                m_146922_(heading);
                // Every yaw field listed gets the same heading, so no interpolation sweep shows.
                f_20886_ = heading;
                f_20885_ = heading;
                f_20884_ = heading;
                f_20883_ = heading;
                f_19859_ = heading;
                CompoundTag aligned = f_19804_.m_135370_(ACTION).m_6426_();
                aligned.m_128350_("PreviousYaw", heading);
                f_19804_.m_135381_(ACTION, aligned);
            }
        }
        // Gravity follows flying(), and navigation and velocity are cleared for every new stage.
        m_20242_(flying());
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    private void changeContinuous(Stage next) {
        // Same as change(), but flags ContinuePreviousFx so effects from the previous stage keep
        // running.
        change(next);
        CompoundTag fx = f_19804_.m_135370_(ACTION).m_6426_();
        fx.m_128379_("ContinuePreviousFx", true);
        f_19804_.m_135381_(ACTION, fx);
    }

    public String previousFxMotion() {
        return f_19804_.m_135370_(ACTION).m_128461_("PreviousFxMotion");
    }

    public float previousFxSeconds() {
        return f_19804_.m_135370_(ACTION).m_128457_("PreviousSeconds");
    }

    public boolean previousFxMirrored() {
        return f_19804_.m_135370_(ACTION).m_128471_("PreviousMirror");
    }

    public boolean continuePreviousFx() {
        return f_19804_.m_135370_(ACTION).m_128471_("ContinuePreviousFx");
    }

    // Appends a sound cue to the synced event list, keeping only the newest 16.
    private void sound(SoundEvent event, float volume, float pitch) {
        // Client calls do nothing; cues are issued only on the server.
        if (m_9236_().f_46443_) return;
        CompoundTag data = f_19804_.m_135370_(SOUND_EVENTS).m_6426_();
        // Sequence numbers only grow, so a cue can be told apart from one already seen.
        long sequence = data.m_128454_("Sequence") + 1L;
        data.m_128356_("Sequence", sequence);
        ListTag events = data.m_128437_("Events", 10);
        CompoundTag cue = new CompoundTag();
        cue.m_128356_("Sequence", sequence);
        cue.m_128356_("Tick", m_9236_().m_46467_());
        // Each cue records the action and audio generations current when it was issued.
        cue.m_128356_("Generation", actionGeneration());
        cue.m_128356_("AudioGeneration", audioGeneration());
        cue.m_128359_("Sound", event.m_11660_().toString());
        cue.m_128350_("Volume", volume);
        cue.m_128350_("Pitch", pitch);
        events.add(cue);
        while (events.size() > 16) events.remove(0);
        data.m_128365_("Events", events);
        f_19804_.m_135381_(SOUND_EVENTS, data);
    }

    public CompoundTag sourceSoundEvents() { return f_19804_.m_135370_(SOUND_EVENTS); }

    /**
     * A frozen frame is signalled by the presence of the ReviewFrame key alone.
     */
    public boolean reviewFrozen() { return f_19804_.m_135370_(ACTION).m_128441_("ReviewFrame"); }

    public void reviewPhase(LivingEntity target, int move, int phase, float frame) {
        ValstraxMoves.Move definition = ValstraxMoves.get(move);
        // Server only. Move and phase must exist, and the frame must be finite, from −1 up to the
        // phase length.
        if (m_9236_().f_46443_ || definition == null || phase < 0 || phase >= definition.phases().length
                || !Float.isFinite(frame) || frame < -1.0F || frame > definition.phases()[phase].ticks()) {
            throw new IllegalArgumentException("Invalid review phase");
        }
        // Clears any running state through cancelReview() first.
        cancelReview();
        m_21557_(true);
        m_6710_(target);
        targetId = target == null ? null : target.m_20148_();
        // Without a target the aim sits 8 blocks along +Z from the position.
        attackAim = target == null ? m_20182_().m_82520_(0.0, 0.0, 8.0) : target.m_20191_().m_82399_();
        startMovePhase(move, phase);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128379_("NaturalCombo", false);
        action.m_128350_("Rate", 1.0F);
        // A frame of 0 or more freezes the pose at that frame with gravity off; −1 lets the phase
        // play.
        if (frame >= 0.0F) {
            action.m_128350_("ReviewFrame", frame);
            action.m_128379_("ReviewPose", true);
            m_20242_(true);
        }
        f_19804_.m_135381_(ACTION, action);
        cachedSurface = null;
    }

    public void cancelReview() {
        // Resets audio, queue, selector, ride and beam, then idles.
        resetAudio();
        moveQueue.clear();
        moveSelector.reset();
        if (ride.controlled() || ride.ready()) ride.end();
        if (activeLaser != null) {
            activeLaser.m_146870_();
            activeLaser = null;
        }
        m_21573_().m_26573_();
        m_6710_(null);
        change(Stage.IDLE);
    }

    private LivingEntity victim() {
        // Resolves targetId on the server; null on clients or when the entity is gone or not
        // living.
        return m_9236_() instanceof ServerLevel level && targetId != null
                && level.m_8791_(targetId) instanceof LivingEntity living ? living : null;
    }

    private boolean valid(LivingEntity target) {
        // Rejects dead and m_5833_() entities, entities in other levels and players with
        // m_7500_(); summoned monsters also need the owner's permission.
        if (target == null || !target.m_6084_() || target.m_5833_()
                || target.m_9236_() != m_9236_()
                || target instanceof Player p && p.m_7500_()) return false;
        if (summoned && !ValstraxSummoning.mayHit((ServerLevel) m_9236_(), ownerId, target))
            return false;
        // Only in the dimension Level.f_46428_, with the target's block loaded, m_45527_ true at
        // the block of m_146892_(), and the target outside both fluid checks.
        return m_9236_().m_46472_() == Level.f_46428_
                && m_9236_().m_46805_(target.m_20183_())
                && m_9236_().m_45527_(BlockPos.m_274446_(target.m_146892_()))
                && !target.m_20072_() && !target.m_20077_();
    }

    private boolean prepare(LivingEntity target, boolean inSky) {
        // The failure text records stage, target and the sky check for diagnosis.
        if (!available() || !valid(target)) {
            lastFailure = "unavailable/invalid: stage=" + stage() + " target=" + target
                    + " sky=" + (target != null
                    && m_9236_().m_45527_(BlockPos.m_274446_(target.m_146892_())));
            return false;
        }
        // Arriving from the sky, home is the target's position; from the ground, it is the takeoff
        // point.
        home = inSky ? target.m_20182_() : m_20182_();
        impact = target.m_20182_();
        sky = impact.m_82520_(0, 64, 0);
        // The orbit altitude must stay more than 8 below the top of the level.
        if (sky.f_82480_ + 8 >= m_9236_().m_151558_()) {
            lastFailure = "height limit";
            return false;
        }
        // Checks the path to the orbit start, then 32 chords of the radius-18 half circle that
        // CIRCLE flies.
        var from = inSky ? sky.m_82520_(18, 0, 0) : home;
        if (!clear(from, sky.m_82520_(18, 0, 0))) return false;
        var last = sky.m_82520_(18, 0, 0);
        for (int i = 1; i <= 32; i++) {
            double angle = Math.PI * i / 32;
            var p = sky.m_82520_(18 * Math.cos(angle), 0, 18 * Math.sin(angle));
            if (!clear(last, p)) return false;
            last = p;
        }
        targetId = target.m_20148_(); hit.clear(); impactDelivered = false;
        newArrival = inSky;
        // A sky arrival teleports to the orbit start and begins circling; otherwise it takes off
        // from the ground.
        if (inSky) m_146884_(sky.m_82520_(18, 0, 0));
        face(target.m_20182_());
        change(inSky ? Stage.CIRCLE : Stage.TAKEOFF);
        return true;
    }

    public boolean beginArrival(ValstraxLureRequest request, LivingEntity target, boolean created) {
        // Summon fields are set before prepare() because valid() reads them, and reverted if
        // preparation fails.
        if (!available() || ride.controlled() || ride.ready()) return false;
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
        // A guaranteed assault ignores the powered state and the nextAssault delay; ride, client
        // and availability checks still apply.
        if (!available() || !guaranteed && powered() || ride.controlled() || ride.ready()
                || m_9236_().f_46443_ || !guaranteed && m_9236_().m_46467_() < nextAssault) return false;
        if (!prepare(target, false)) return false;
        summoned = false; ownerId = null; requestId = null;
        combatEngaged = true; roarPending = false;
        return true;
    }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage whose causing entity passes m_20363_ is refused outright.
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
        // Damage carrying the tag DamageTypeTags.f_268415_ skips the surface test.
        if (source.m_269533_(DamageTypeTags.f_268415_)) return applyDamage(source, amount);
        Entity direct = source.m_7640_();
        Optional<SurfaceHit> contact = Optional.empty();
        // Projectiles are traced one motion step to either side of their position.
        if (direct instanceof Projectile) {
            var delta = direct.m_20184_();
            var start = direct.m_20182_().m_82546_(delta);
            contact = surfaceRaycast(start, direct.m_20182_().m_82549_(delta), 0.0F);
        } else if (source.m_7639_() instanceof LivingEntity attacker) {
            // Reach is the player's entity reach, or else the hitting entity's width plus 2 and at
            // least 3; a block in the way shortens the ray.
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
                    // Poses older than two ticks, or whose origin is more than 16 blocks (256
                    // squared) from the current one, are skipped; part 6 is ignored once TAIL_LOST
                    // is set.
                    if (age < 0 || age > 2 || frame.origin().m_82557_(geometryOrigin(0)) > 256)
                        continue;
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
        // No surface contact means no damage at all.
        if (contact.isEmpty()) return false;
        var hit = contact.get();
        return hurtPartContact(source, amount, hit.part(), hit.meat(), hit.point());
    }
    /** Damages a part using the meat zone of its first surface bone, or zone 6 if none. */
    @Override
    public boolean hurtContact(DamageSource source, float amount, int part, Vec3 point) {
        // Part indices outside 0 to 8 are refused; the bone scan stops at the first bone of the
        // part.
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
        // Server only, alive, visible and with a finite positive amount.
        if (m_9236_().f_46443_ || !m_6084_() || hiddenInSky()
                || !Float.isFinite(amount) || amount <= 0) return false;
        // The meat phase depends on rage and power.
        int meatPhase = MonsterHitzones.valstraxPhase(enraged(), powered());
        // The meat multiplier is passed on as a percentage: 0.45 becomes 45, and the
        // blight-adjusted value divided by 100 scales the amount.
        float adjusted = amount * Blights.physicalMeat(this,
                ValstraxAnatomy.multiplier(meat, meatPhase, source) * 100,
                MonsterHitzones.kind(source)) / 100F;
        // SharpnessCombat can veto the hit outright, based on the same meat value.
        if (!SharpnessCombat.contact(this, source,
                ValstraxAnatomy.multiplier(meat, meatPhase, source) * 100)) return false;
        m_21223_();
        // AttackContext.resolve wraps applyDamage with the adjusted amount and reports acceptance
        // along with part damage and sever values.
        var settlement = AttackContext.resolve(this, "valstrax", meat, meatPhase,
                () -> applyDamage(source, adjusted));
        boolean accepted = settlement.accepted();
        if (accepted) {
            settlement.health();
            // Part damage feeds breaks, severing and stagger. One threshold is 1.5% of max health
            // but never below 60: 60 at 1200 health, 120 at 8000. Buildup is allowed only outside
            // stagger grace and knockdown protection.
            var result = partState.damage(part, settlement.part(), settlement.sever(),
                    120, Math.max(60F, m_21233_() * 0.015F), 180,
                    staggerGrace == 0 && !MonsterKnockdown.protectedFromBuildup(this), inhaling());
            // A break notification goes out only when this part's bit turns on in this hit.
            int previousBroken = f_19804_.m_135370_(BROKEN);
            f_19804_.m_135381_(BROKEN, partState.brokenMask());
            if ((previousBroken & (1 << part)) == 0
                    && (partState.brokenMask() & (1 << part)) != 0)
                PartBreakNotifications.send(this, ValstraxPartState.NAMES[part],
                                false, rewards::eligible);
            // A newly severed part spawns a detached tail entity posed at the current matrices and
            // carrying the reward state, then hides the tail bones and drops the cached pose.
            if (result.newlySevered()) {
                var tail = new ValstraxTail(ValstraxAssault.TAIL.get(), m_9236_());
                tail.detach(this, poseMatrices(0), rewards.save());
                CreatureReview.inheritOwnership(this, tail);
                m_9236_().m_7967_(tail);
                f_19804_.m_135381_(TAIL_LOST, true); PartBreakNotifications.send(this, "tail",
                                                true, rewards::eligible);
                cachedSurface = null;
            }
            // A killing blow skips reactions.
            if (!m_6084_()) return accepted;
            // Part damage to intake parts while inhaling accumulates. Reaching 60 points, or newly
            // breaking part 8, ends power, resets intake progress and plays INTAKE_FAIL with 200
            // ticks of stagger grace.
            if (PartDamageSources.allows(this, source) && inhaling()
                    && ValstraxCombatRules.intakePart(part)) {
                intakeDamage = Math.min(Float.MAX_VALUE, intakeDamage + settlement.part());
                if ((intakeDamage >= 60 || part == 8 && result.newlyBroken())
                        && !ride.controlled() && !ride.ready()) {
                    f_19804_.m_135381_(POWERED, false); poweredTicks = 0; intakeCooldown = 800;
                    intakeDamage = 0; successfulIntakes = 0; moveQueue.clear(); staggerGrace = 200;
                    cancelPartIntent(); partStage(Stage.INTAKE_FAIL, Stage.INTAKE_FAIL.clip, false, "intake");
                    var tag = f_19804_.m_135370_(ACTION).m_6426_();
                    tag.m_128379_("IntakeOverloadApplied",
                            false);
                    f_19804_.m_135381_(ACTION, tag);
                    return accepted;
                }
            }
            // New breaks, severs or staggers start a reaction unless ridden, protected, in grace
            // or already reacting.
            if ((result.newlySevered() || result.newlyBroken() || result.staggered())
                    && PartDamageSources.allows(this, source) && !ride.controlled() && !ride.ready()
                    && !MonsterKnockdown.protectedFromBuildup(this)
                        && staggerGrace == 0 && !partReaction()) {
                boolean high = false;
                // Grounded staggers count toward a high flinch: part 1 needs three, others two.
                // The count restarts when it fires or when the part breaks.
                if (result.staggered() && m_20096_() && !flying()) {
                    int needed = part == 1 ? 3 : 2;
                    high = ++nativePartHigh[part] >= needed;
                    if (high) nativePartHigh[part] = 0;
                }
                if (result.newlyBroken()) nativePartHigh[part] = 0;
                // Reaction order: a sever plays the tail flinch, a break of part 4 or 5 goes down,
                // a break of part 8 fails the intake, and anything else flinches, high when broken
                // or when the count came due.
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
                // Grace lasts the reaction plus 40 ticks, so a 25-tick reaction gives 65.
                staggerGrace = (int) Math.ceil(partStageTicks()) + 40;
            }
        }
        return accepted;
    }

    private boolean applyDamage(DamageSource source, float amount) {
        // On the server, participation goes to a player source, or to the player riding a living
        // source.
        if (!m_9236_().f_46443_ && m_6084_()
                && source.m_7639_() instanceof ServerPlayer player)
            rewards.participate(player);
        else if (!m_9236_().f_46443_ && m_6084_()
                && source.m_7639_() instanceof LivingEntity attacker
                && RideAttachments.rider(attacker) instanceof ServerPlayer rider)
            rewards.participate(rider);
        float healthBefore = m_21223_();
        // The parent applies the damage; everything below acts only when it succeeded.
        boolean result = super.m_6469_(source, amount);
        if (result) queueHalfHealthAssault();
        if (result) {
            var credited = HuntCredit.player(this, source);
            if (credited != null) rewards.participate(credited);
        }
        // Ride and rest accounting is skipped while StatusEngine controls the monster.
        if (result && !m_9236_().f_46443_ && !StatusEngine.controlled(this)) {
            ride.receivedDamage(amount);
            ride.accumulate(source, amount);
            rest.hurt();
        }
        // Damage wakes a sleeping monster unless the sleep status is still active.
        if (result && !m_9236_().f_46443_ && m_6084_() && !StatusEngine.active(this, StatusType.SLEEP)
                && (stage() == Stage.SLEEP || stage() == Stage.SLEEP_START)) {
            change(Stage.WAKE); retreating = false;
        }
        // Hits from a ground-targetable living source, outside rides and rest retreats, engage
        // combat, may start rage and retarget to that source.
        if (result && !m_9236_().f_46443_ && m_6084_()
                && !ride.controlled() && !ride.ready()
                && !rest.retreating()
                && source.m_7639_() instanceof LivingEntity attacker && groundTarget(attacker)) {
            engageCombat();
            // Rage receives the health actually lost; when it triggers, rage lasts 1200 ticks and
            // a roar is queued with no cooldown.
            if (MonsterRage.receive(this, Math.max(0, healthBefore - m_21223_()), rageTicks > 0, 0.06F)) {
                rageTicks = 1200; MonsterRage.takeRoar(this); roarPending = true; roarCooldown = 0;
            }
            m_6710_(attacker); targetId = attacker.m_20148_();
        }
        return result;
    }


    private void engageCombat() {
        // Engaging happens once; it sets a roar and pushes nextAssault at least 900 ticks ahead.
        if (combatEngaged) return;
        combatEngaged = true; roarPending = true;
        nextAssault = Math.max(nextAssault, m_9236_().m_46467_() + 900L);
    }

    public boolean roaring() { return stage() == Stage.ROAR; }
    public float roarAge(float partial) {
        // Frames run at 60 per second and 1.6333333 seconds is frame 98, so roar age is 0 when the
        // roar effect in tickRoar begins, counted in ticks.
        return roaring() ? (activeSeconds(partial) - 1.6333333F) * 20F : Float.NEGATIVE_INFINITY;
    }
    public Vec3 roarOrigin() {
        // Part 0's centre, or m_146892_() when part 0 has no bounds.
        return partBounds(0, 0).map(AABB::m_82399_).orElse(m_146892_());
    }
    /**
     * Affects living entities from frame 98 up to 139 within 18 blocks (324 squared) of the roar
     * origin with no block between; the hit set limits each to once per stage.
     */
    private void tickRoar() {
        float frame = activeSeconds(0) * 60F;
        if (frame < 98F || frame >= 139F) return;
        burstReleased = true; var origin = roarOrigin();
        for (var player : m_9236_().m_45976_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(18))) {
            if (!mayDamage(player) || hit.contains(player.m_20148_())
                    || player.m_146892_().m_82557_(origin) > 324
                    || m_9236_().m_45547_(new ClipContext(origin, player.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .m_6662_() != HitResult.Type.MISS) continue;
            if (ArmorSkills.roar(this, player, 35, ArmorSkills.Roar.STRONG)) hit.add(player.m_20148_());
        }
    }

    public boolean groundTarget(LivingEntity target) {
        // Targeting rules come from MonsterDecisionRuntime.
        return MonsterDecisionRuntime.targetable(this, target);
    }

    @Override public void m_6667_(DamageSource source) {
        // Hunt credit is granted before the parent death handling runs.
        if (!m_9236_().f_46443_) {
            var credited = HuntCredit.player(this, source);
            if (credited != null) rewards.participate(credited);
        }
        // Only on the server and only when m_21224_() holds does the corpse begin: the ride ends,
        // rewards seal and the stage becomes DEATH.
        super.m_6667_(source); if (m_9236_().f_46443_ || !m_21224_()) return;
        ride.end(); rewards.seal(); m_6710_(null); change(Stage.DEATH);
        m_20242_(false); corpse.begin();
    }

    @Override protected void m_6153_() {
        // f_20919_ is capped at 300. The corpse is removed, after terminal rewards, once DEATH's
        // 201 ticks have elapsed.
        f_20919_ = Math.min(300, f_20919_ + 1);
        corpseTicks++;
        if (!m_9236_().f_46443_ && stageAge(0) >= Stage.DEATH.ticks)
        {
            dropTerminalRewards();
            m_146870_();
        }
    }
    @Override protected void m_21226_() {
        // Instead of dropping experience now, the amount is computed through ForgeEventFactory and
        // held for dropTerminalRewards.
        if (m_9236_() instanceof ServerLevel && !m_217046_() && (m_6124_()
                || f_20889_ > 0 && m_6149_() && m_9236_().m_46469_()
                .m_46207_(GameRules.f_46135_))) {
            pendingDeathExperience = ForgeEventFactory.getExperienceDrop(this,
                    f_20888_, m_213860_());
        }
    }

    private void dropTerminalRewards() {
        // deathDrops makes this run once.
        if (deathDrops || !(m_9236_() instanceof ServerLevel server)) return;
        deathDrops = true;
        if (server.m_46469_().m_46207_(GameRules.f_46135_)) {
            LootParams params = new LootParams.Builder(server).m_287286_(LootContextParams.f_81455_, this).m_287286_(LootContextParams.f_81460_, m_20182_()).m_287235_(LootContextParamSets.f_81416_);
            ArrayList<String> events = new ArrayList<>();
            // One loot roll per carve count plus one per broken part, each from its own
            // hunting/valstrax table; none when CreatureOnlyRuntime is enabled.
            for (int roll = 0; roll < ValstraxMaterials.rewards(false).carveCount(); roll++) events.add("carve");
            // one extra roll per broken part bit
            for (int part = 0; part < 9; part++) if ((brokenParts() & 1 << part) != 0) events.add("part_" + part);
            if (!CreatureOnlyRuntime.ENABLED) for (String event : events) {
                server.m_7654_().m_278653_().m_278676_(new ResourceLocation("mhr", "hunting/valstrax/" + event))
                        .m_287195_(params).forEach(stack -> m_19983_(stack));
            }
            // The held experience drops here, inside the same game-rule branch as the loot.
            if (!m_217046_()) ExperienceOrb.m_147082_(server, m_20182_(), pendingDeathExperience);
        }
        pendingDeathExperience = 0;
        // Every online player eligible for rewards completes the hunt.
        for (ServerPlayer player : server.m_7654_().m_6846_().m_11314_()) if (rewards.eligible(player.m_20148_()))
            CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "valstrax"), false);
    }

    @Override public Entity entity() { return this; }

    /**
     * canCarve is always false, so claimCarve never succeeds here.
     */
    @Override public boolean canCarve(ServerPlayer player) { return false; }
    @Override public int remainingCarves(ServerPlayer player) { return 0; }
    @Override public boolean claimCarve(ServerPlayer player) { return canCarve(player) && rewards.claimCarve(player, brokenParts()); }
    /**
     * Casts from 0.7 above the player's position toward three heights inside each of parts 0 to 7,
     * keeping the nearest surface hit; null if none.
     */
    @Override public Vec3 carveContact(ServerPlayer player) {
        Vec3 start = player.m_20182_().m_82520_(0, .70, 0), best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int part = 0; part < 8; part++) {
            Optional<AABB> bounds = partBounds(part, 0);
            if (bounds.isEmpty()) continue;
            AABB b = bounds.get();
            for (double height : new double[]{.45, .7, 1.0}) {
                Vec3 center = b.m_82399_(), end = new Vec3(center.f_82479_, Mth.m_14008_(player.m_20186_() + height, b.f_82289_, b.f_82292_), center.f_82481_);
                Optional<SurfaceHit> contact = surfaceRaycast(start, end, 0); if (contact.isPresent() && contact.get().point.m_82557_(start) < distance) { best = contact.get().point; distance = best.m_82557_(start); }
            }
        }
        return best;
    }

    public InteractionResult interactCorpse(Player player) {
        // A ride in ready state takes the interaction first; only a DEATH stage is carved.
        if (ride.ready()) { if (player instanceof ServerPlayer server) ride.interact(server); return InteractionResult.m_19078_(m_9236_().f_46443_); }
        if (stage() != Stage.DEATH) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) Carving.start(server, this);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) { return interactCorpse(player); }

    public boolean beginGroundAttack(LivingEntity target, boolean wingPunch) {
        // Server only; faces the target and starts the chosen opener.
        if (m_9236_().f_46443_ || !available() || !m_20096_() || !groundTarget(target)) return false;
        m_6710_(target); targetId = target.m_20148_(); face(target.m_20182_()); change(wingPunch ? Stage.PUNCH_START : Stage.BITE_START); return true;
    }

    public boolean beginMove(LivingEntity target, int id) {
        // The id is first swapped for its enraged variant; 64 to 67 start a combat assault
        // instead.
        if (HunterToolEffects.suppressed(this)) return false;
        id = ValstraxCombatRules.enragedVariant(id, rageTicks > 0);
        if (id >= 64 && id <= 67) return beginCombatAssault(target);
        ValstraxMoves.Move move = ValstraxMoves.get(id);
        // A controlled ride may start without a target; otherwise the target must be
        // ground-targetable.
        if (m_9236_().f_46443_ || !available() || move == null || !(ride.controlled() && target == null || groundTarget(target))) return false;
        m_6710_(target); targetId = target == null ? null : target.m_20148_(); attackAim = target == null ? m_146892_().m_82549_(m_20154_().m_82490_(24)) : target.m_20191_().m_82399_(); moveQueue.clear();
        // Natural combos are allowed only with a target and no rider; ComboAngry records rage at
        // the start.
        CompoundTag fresh = f_19804_.m_135370_(ACTION).m_6426_(); fresh.m_128473_("EvadeDestination"); fresh.m_128379_("NaturalCombo", target != null && !ride.controlled());
        fresh.m_128379_("ComboAngry", rageTicks > 0); fresh.m_128379_("WingContinuationUsed", false); f_19804_.m_135381_(ACTION, fresh);
        for (int queued : move.follow()) moveQueue.addLast(queued);
        // some moves are entered through a shared lead-in move and queued after it
        int entry = id;
        // Lead-ins: ids 17, 18, 50, 51, 57 and 58 start through 13, and ids 60, 61, 62, 69, 76 and
        // 77 through 59, with the requested id queued first. 61 is preceded by 69, giving the
        // queue 69, 61 and then follow-ups; 69 is followed by 61 after its follow-ups.
        if (id == 17 || id == 18 || id == 50 || id == 51 || id == 57 || id == 58) entry = 13;
        else if (id == 60 || id == 61 || id == 62 || id == 69 || id == 76 || id == 77) entry = 59;
        if (entry != id) { moveQueue.addFirst(id); if (id == 61) moveQueue.addFirst(69); if (id == 69) moveQueue.addLast(61); }
        // Directly entered moves plan their follow-ups. Moves 24, 72, 34, 35 and 4 to 7 face the
        // target only when ridden.
        if (target != null) { if (entry == id) planFollow(move, target); if (ride.controlled() || (id != 34 && id != 35 && id != 24 && id != 72 && (id < 4 || id > 7))) face(target.m_20182_()); }
        // Counts toward stance switching.
        moveUses++; stanceUses++; startMovePhase(entry, 0); return true;
    }

    private void planFollow(ValstraxMoves.Move move, LivingEntity target) {
        // Replaces or extends the queue from range and side. Move 13 unenraged queues 50 or 51
        // under 14 blocks, else 17 or 18; enraged it queues 57 or 58, 14 or 15, 17 or 18. A target
        // at angle −30 and range 10 gives 50, or 57, 14, 17 while enraged.
        double range = m_20270_(target); float angle = targetAngle(target);
        if (move.id() == 4 || move.id() == 6) { moveQueue.clear(); moveQueue.add(ValstraxCombatRules.enragedVariant(39, rageTicks > 0)); }
        if (move.id() == 13) { moveQueue.clear(); if (rageTicks > 0) { moveQueue.add(angle < 0 ? 57 : 58); moveQueue.add(angle < 0 ? 14 : 15); moveQueue.add(angle < 0 ? 17 : 18); } else moveQueue.add(range < 14 ? (angle < 0 ? 50 : 51) : (angle < 0 ? 17 : 18)); }
        if (move.id() == 35) moveQueue.add(37);
        if (move.id() == 43 && rageTicks > 0) { moveQueue.clear(); moveQueue.add(13); moveQueue.add(angle < 0 ? 50 : 51); }
        if (move.id() == 59) { moveQueue.clear(); moveQueue.add(77); if (ride.controlled()) moveQueue.add(62); }
    }

    private boolean continueNativeCombo(int completed) {
        // Natural combos continue only without a rider.
        if (!f_19804_.m_135370_(ACTION).m_128471_("NaturalCombo") || ride.controlled()) return false;
        LivingEntity target = comboTarget(); if (target != null) m_6710_(target);
        // After 77 the next is 62 by default, or when the target is more than 3 blocks higher,
        // nearer than 6 or beyond 32; 69 then 61 when beyond 100 degrees; 76 when powered within
        // 24; otherwise 60.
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
        // Moves 8 and 12 continue once into the opposite wing within 16 blocks when powered or
        // combo-angry.
        if ((completed == 8 || completed == 12) && !f_19804_.m_135370_(ACTION).m_128471_("WingContinuationUsed") && (powered() || comboAngry())) {
            int next = ValstraxCombatRules.oppositeWing(completed, powered());
            if (m_20270_(target) <= 16) {
                CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_();
                updated.m_128379_("WingContinuationUsed", true);
                f_19804_.m_135381_(ACTION, updated); startMovePhase(next, 0); return true;
            }
        }
        // Powered finishers 83, 84, 60, 61 and 76 chain into the stance's laser, or retreat with
        // it as continuation when the target is nearer than 12.
        if (!powered()) return false;
        if (completed != 83 && completed != 84 && completed != 60 && completed != 61 && completed != 76) return false;
        if (!canComboLaser(target)) {
            // decisionBoundary is raised only for the retreat call and restored afterwards.
            if (m_20096_() && m_20270_(target) < 12 && evadeCooldown == 0) { boolean prior = decisionBoundary; decisionBoundary = true; try { return beginCombatRetreat(target, wingStance ? 75 : 74); } finally { decisionBoundary = prior; } }
            return false;
        }
        face(target.m_20182_()); startMovePhase(wingStance ? 75 : 74, 0); return true;
    }

    private LivingEntity comboTarget() {
        // Falls back from the current target to victim(); null if neither is targetable.
        LivingEntity target = m_5448_(); if (!groundTarget(target)) target = victim(); return groundTarget(target) ? target : null;
    }

    private boolean canComboLaser(LivingEntity target) {
        // Needs power, ground contact, a range of 12 to 40 and m_142582_.
        return groundTarget(target) && powered() && m_20096_() && m_20270_(target) >= 12 && m_20270_(target) <= 40 && m_142582_(target);
    }

    private boolean comboAngry() { return f_19804_.m_135370_(ACTION).m_128471_("ComboAngry"); }

    private float targetAngle(LivingEntity target) {
        // Bearing uses atan2(−dx, dz), the same convention as face(), minus current yaw, passed
        // through Mth.m_14177_; callers read its sign as the side and compare its size with 20, 80
        // and 100.
        Vec3 d = target.m_20182_().m_82546_(m_20182_());
        return Mth.m_14177_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)) - m_146908_());
    }

    private boolean targetControlled(LivingEntity target) {
        // Controlled means knockdown or roar stun on the target.
        return target.m_21023_(Mhr.KNOCKDOWN.get()) || target.m_21023_(Mhr.ROAR_STUN.get());
    }

    private boolean underPressure(LivingEntity target) {
        // Pressure means the target is not controlled, m_21188_() is the target, and fewer than
        // 100 ticks separate f_19797_ from m_21213_().
        return !targetControlled(target) && m_21188_() == target && f_19797_ - m_21213_() < 100;
    }

    private boolean underBody(LivingEntity target) {
        // Under the body means m_165925_() of the offset below 30.25 (5.5 squared), the target
        // less than 4.5 above this position and its box top above 0.5 below it.
        return target.m_20182_().m_82546_(m_20182_()).m_165925_() < 30.25 && target.m_20186_() < m_20186_() + 4.5 && target.m_20191_().f_82292_ > m_20186_() - 0.5;
    }

    private void observeTarget() {
        LivingEntity target = m_5448_();
        // Losing the target resets motion and crowding.
        if (!groundTarget(target)) { observedTarget = null; targetMotion = Vec3.f_82478_; crowdedTicks = 0; return; }
        long now = m_9236_().m_46467_();
        // Motion is measured only between consecutive ticks; a jump of more than 1.5 blocks (2.25
        // squared) reads as zero.
        if (target.m_20148_().equals(observedTarget) && now - observedTick == 1) { Vec3 delta = target.m_20182_().m_82546_(observedPosition); targetMotion = delta.m_82556_() > 2.25 ? Vec3.f_82478_ : delta; }
        else targetMotion = Vec3.f_82478_;
        observedTarget = target.m_20148_(); observedPosition = target.m_20182_(); observedTick = now;
        // Crowding rises by 1 under the body and falls by 2 elsewhere, within 0 to 100.
        crowdedTicks = underBody(target) && !targetControlled(target) ? Math.min(100, crowdedTicks + 1) : Math.max(0, crowdedTicks - 2);
    }

    private Vec3 projectileAim(Vec3 muzzle, boolean lofted) {
        // Without a target the stored attackAim is used; sampled motion applies only when it
        // belongs to this target.
        LivingEntity target = m_5448_(); if (!groundTarget(target)) return attackAim;
        Vec3 velocity = target.m_20148_().equals(observedTarget) ? targetMotion : Vec3.f_82478_;
        return ValstraxProjectileAim.point(muzzle, target, velocity, lofted);
    }

    private Vec3 spacingPoint(LivingEntity target, boolean airborne) {
        // Looks away from the target, or backwards when standing on it, trying headings 0, ±45 and
        // ±90 at lengths 14 then 10.
        Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_(); if (away.m_82556_() < .01) away = m_20154_().m_82542_(1, 0, 1).m_82490_(-1);
        for (double turn : new double[]{0, 45, -45, 90, -90}) for (double length : new double[]{14, 10}) {
            Vec3 offset = away.m_82524_((float) Math.toRadians(turn)).m_82490_(length), probe = m_20182_().m_82549_(offset);
            BlockHitResult floor = m_9236_().m_45547_(new ClipContext(probe.m_82520_(0, 4, 0), probe.m_82520_(0, -6, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // A floor must be found between 4 above and 6 below, at least 10 blocks from the
            // target, and m_6425_ there must satisfy m_76178_().
            if (floor.m_6662_() == HitResult.Type.MISS) continue; Vec3 goal = floor.m_82450_().m_82520_(0, .05, 0);
            if (goal.m_82546_(target.m_20182_()).m_165925_() < 100 || !m_9236_().m_6425_(BlockPos.m_274446_(goal)).m_76178_()) continue;
            if (!clear(goal, goal)) continue;
            // Airborne escapes need a clear corridor 9 blocks up; ground ones need a clear
            // corridor and a path accepted by m_77403_().
            if (airborne ? !clear(m_20182_().m_82520_(0, 9, 0), goal.m_82520_(0, 9, 0)) : !clear(m_20182_(), goal)) continue;
            if (airborne) return goal;
            Path path = m_21573_().m_26524_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 0); if (path != null && path.m_77403_()) return goal;
        }
        return null;
    }

    private boolean openDistance(LivingEntity target) {
        // Tries a ground retreat first, then an airborne evade with move 59 toward a spacing
        // point, queuing 62 after it and setting 160 ticks of evade cooldown.
        if (beginCombatRetreat(target)) return true;
        if (clear(m_20182_(), m_20182_().m_82520_(0, 9, 0))) {
            Vec3 goal = spacingPoint(target, true);
            if (goal != null && beginMove(target, 59)) { moveQueue.clear(); moveQueue.add(62); CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_(); vector(updated, "EvadeDestination", goal); f_19804_.m_135381_(ACTION, updated); evadeCooldown = 160; previousMove = lastMove; lastMove = 59; return true; }
        }
        return false;
    }

    public boolean beginCombatRetreat(LivingEntity target) { return beginCombatRetreat(target, -1); }

    private boolean beginCombatRetreat(LivingEntity target, int continuation) {
        // Server only, free, grounded, not in m_20072_, not ridden and not suppressed.
        if (m_9236_().f_46443_ || !available() || !m_20096_() || ride.controlled() || ride.ready() || m_20072_() || !groundTarget(target) || HunterToolEffects.suppressed(this)) return false;
        Vec3 relative = target.m_20182_().m_82546_(m_20182_());
        ValstraxMoveSelector.Context context = new ValstraxMoveSelector.Context(targetAngle(target), relative.m_82553_(), lastMove, previousMove, 0, rageTicks, wingStance, powered(), relative, target.m_20206_(), m_146908_(), () -> clear(m_20182_(), m_20182_().m_82520_(0, 6, 0)), () -> m_142582_(target));
        // A continuation forces one candidate; otherwise the selector offers spacing candidates,
        // tried until ValstraxRetreatPlan finds a plan.
        ArrayList<Integer> candidates = new ArrayList<>(continuation < 0 ? moveSelector.spacingCandidates(context) : List.of(continuation));
        ValstraxRetreatPlan.Plan plan = null;
        while (!candidates.isEmpty()) {
            int attack = moveSelector.chooseSpacing(candidates, f_19796_); if (attack < 0) break; candidates.remove(Integer.valueOf(attack));
            plan = ValstraxRetreatPlan.choose(this, target, attack); if (plan != null) break;
        }
        if (plan == null) return false;
        // turn toward the target first and keep the planned retreat pending
        if (Math.abs(targetAngle(target)) >= 20) {
            // The turn stores SpacingEntry, the planned attack and the target; tickLocomotion
            // starts the retreat when the turn ends if the plan still holds.
            if (!beginGroundTurn(target.m_20182_(), false, false)) return false;
            m_6710_(target); targetId = target.m_20148_();
            CompoundTag pending = f_19804_.m_135370_(ACTION).m_6426_(); pending.m_128379_("SpacingEntry", true); pending.m_128405_("RetreatAttack", plan.attack()); pending.m_128362_("RetreatTarget", target.m_20148_()); f_19804_.m_135381_(ACTION, pending); evadeCooldown = 100; return true;
        }
        return startPlannedRetreat(target, plan);
    }

    private boolean startPlannedRetreat(LivingEntity target, ValstraxRetreatPlan.Plan plan) {
        // Yaw is set to the plan's heading and RootFrameYaw to the same, so root travel runs along
        // it, scaled by RetreatScale.
        m_6710_(target); targetId = target.m_20148_(); moveQueue.clear(); change(Stage.COMBAT_RETREAT); m_146922_(plan.yaw()); f_20883_ = m_146908_(); f_20885_ = m_146908_();
        CompoundTag updated = f_19804_.m_135370_(ACTION).m_6426_(); updated.m_128359_("LocomotionClip", plan.clip()); updated.m_128379_("LocomotionMirror", false); updated.m_128350_("RootFrameYaw", plan.yaw()); updated.m_128350_("RetreatScale", plan.scale()); updated.m_128405_("RetreatAttack", plan.attack()); updated.m_128362_("RetreatTarget", target.m_20148_());
        f_19804_.m_135381_(ACTION, updated); evadeCooldown = 100; groundCooldown = 0; return true;
    }

    /**
     * Advances the combat retreat along the clip's horizontal root travel,
     * scaled by the stored retreat scale. Falls back to idle when the step is
     * unsafe, and at the end of the clip tries the planned follow-up attack.
     */
    private boolean tickCombatRetreat() {
        // Acts only in COMBAT_RETREAT and always owns the tick there.
        if (stage() != Stage.COMBAT_RETREAT) return false;
        CompoundTag action = f_19804_.m_135370_(ACTION);
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        // Only the horizontal part of root travel is used; its difference from processedRoot is
        // this tick's step.
        Vector3f root = rig.rootTravel(activeClip(), activeSeconds(0.0f));
        Vec3 local = new Vec3(root.x, 0.0, root.z);
        Vec3 delta = local.m_82546_(processedRoot);
        processedRoot = local;
        ValstraxAssaultRig.world(action.m_128457_("RootFrameYaw"))
                .transformDirection(root.set((float) delta.f_82479_, 0.0f,
                        (float) delta.f_82481_));
        Vec3 step = new Vec3(root.x, 0.0, root.z)
                .m_82490_(action.m_128457_("RetreatScale"));
        // Abort the retreat before moving if the next step is not safe.
        if (!ValstraxRetreatPlan.safe(this, List.of(step))) {
            change(Stage.IDLE);
            groundCooldown = 10;
            return true;
        }
        m_6478_(MoverType.SELF, step);
        m_20256_(Vec3.f_82478_);
        // At the clip's end the planned attack starts only if the target is the same, visible,
        // within the move's range and, for spear moves, reachable; otherwise the monster idles.
        if (stageAge(0.0f) >= rig.duration(activeClip()) * 20.0f) {
            LivingEntity target = m_5448_();
            int next = action.m_128451_("RetreatAttack");
            ValstraxMoves.Move move = ValstraxMoves.get(next);
            if (groundTarget(target) && action.m_128403_("RetreatTarget")
                    && target.m_20148_().equals(action.m_128342_("RetreatTarget"))
                    && m_142582_(target) && move != null
                    && m_20270_(target) >= move.minRange()
                    && m_20270_(target) <= move.maxRange()
                    && (!ValstraxSpearAim.supports(next)
                            || ValstraxSpearAim.canReach(next,
                                    target.m_20182_().m_82546_(m_20182_()),
                                    target.m_20206_(), m_146908_()))) {
                boolean prior = decisionBoundary;
                decisionBoundary = true;
                try {
                    if (beginMove(target, next)) {
                        moveSelector.commit(
                                ValstraxCombatRules.enragedVariant(next, rageTicks > 0));
                        previousMove = lastMove;
                        lastMove = next;
                        return true;
                    }
                } finally {
                    decisionBoundary = prior;
                }
            }
            change(Stage.IDLE);
            groundCooldown = 0;
        }
        return true;
    }

    private int selectMove(LivingEntity target) {
        // Packs bearing, distance, history, cooldown, rage, stance, power, offset, target height,
        // yaw and lazy checks for 6 blocks of headroom and m_142582_ into the selector context.
        return moveSelector.select(new ValstraxMoveSelector.Context(
                targetAngle(target), m_20270_(target), lastMove, previousMove,
                groundCooldown, rageTicks, wingStance, powered(),
                target.m_20182_().m_82546_(m_20182_()), target.m_20206_(),
                m_146908_(), () -> clear(m_20182_(), m_20182_().m_82520_(0.0, 6.0, 0.0)),
                () -> m_142582_(target)), f_19796_);
    }

    private void startMovePhase(int id, int index) {
        // Within ACTION the switch keeps previous effects running.
        if (stage() == Stage.ACTION) changeContinuous(Stage.ACTION);
        else change(Stage.ACTION);
        // Moves 13 to 15 face the target at their first phase.
        if (index == 0 && (id == 13 || id == 14 || id == 15)
                && groundTarget(m_5448_()) && !ride.controlled())
            face(m_5448_().m_20182_());
        // Rate is 1.1 when enraged or combo-angry, clamped to the move's anger cap if set, then
        // scaled by the status rate: enraged with cap 1.05 and status 1 gives 1.05.
        float rate = rageTicks <= 0 && !comboAngry() ? 1.0f : 1.1f;
        float cap = ValstraxMoves.get(id).angerMotionUpper();
        if (cap > 0.0f) rate = Math.min(rate, cap);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128405_("Move", id);
        action.m_128405_("Phase", index);
        action.m_128350_("Rate", rate * StatusEngine.actionRate(this));
        f_19804_.m_135381_(ACTION, action);
        ValstraxMoves.Phase phase = movePhase();
        var rig = ValstraxAssaultRig.INSTANCE;
        action = f_19804_.m_135370_(ACTION).m_6426_();
        // Approach, dive goal and charge travel reset each phase, and shell events restart at
        // index 0.
        action.m_128473_("MeleeApproach");
        action.m_128473_("DiveGoal");
        action.m_128473_("ChargeTravel");
        action.m_128405_("ShellEventIndex", 0);
        // Aimable melee moves turn up to 5 degrees and store an approach offset when the first
        // window starts after frame 0.
        if (m_5448_() != null && ValstraxMeleeAim.supports(id)) {
            Vec3 offset = m_5448_().m_20182_().m_82546_(m_20182_());
            ValstraxMeleeAim.Aim aim =
                    ValstraxMeleeAim.aim(id, index, offset, m_5448_().m_20206_(), m_146908_());
            if (aim != null) {
                m_146922_(Mth.m_14148_(m_146908_(), aim.yaw(), 5.0f));
                this.f_20883_ = m_146908_();
                f_20885_ = m_146908_();
                ValstraxMeleeWindows.Window[] windows =
                        ValstraxMeleeWindows.windows(phase.source());
                if (windows.length == 0 || windows[0].start() > 0.0f)
                    vector(action, "MeleeApproach", aim.approach());
            }
        }
        // The falling loop dives toward the target's current position.
        if (phase.source().equalsIgnoreCase("em086_05_02277_Loop")
                && m_5448_() != null) {
            Vec3 goal = m_5448_().m_20182_();
            goal.m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            vector(action, "DiveGoal", goal);
            face(goal);
        }
        f_19804_.m_135381_(ACTION, action);
        action = f_19804_.m_135370_(ACTION).m_6426_();
        // Heading that maps the clip's source root travel into world space.
        action.m_128350_("RootFrameYaw",
                this.m_146908_() - rig.sourceHeading(phase.clip(), 0.0f, phase.mirror()));
        f_19804_.m_135381_(ACTION, action);
        // Spear captures from the previous move are cleared at a move's first phase.
        if (index == 0) {
            action = f_19804_.m_135370_(ACTION).m_6426_();
            for (String side : new String[]{"SpearL", "SpearR"})
                action.m_128473_(side + "Valid");
            f_19804_.m_135381_(ACTION, action);
        }
        updateSpearAim();
        // No gravity during air phases, falling-root clips, or clips that rise by more than 0.01
        // at time 0.
        m_20242_(phase.air() || rig.fallingRoot(phase.clip())
                || rig.verticalTravel(phase.clip(), 0.0f, false) > 0.01f);
    }

    private void updateSpearAim() {
        // Only spear moves capture, during windup or during the strike up to its commit frame.
        ValstraxMoves.Phase phase = movePhase();
        if (phase == null || !ValstraxSpearAim.supports(moveId())) return;
        float frame = activeSeconds(0.0f) * 60.0f;
        boolean capture =
                ValstraxSpearAim.windup(phase.source())
                        || ValstraxSpearAim.strike(phase.source())
                                && !(frame > ValstraxSpearAim.commit(phase.source()));
        LivingEntity target = m_5448_();
        if (!capture || target == null || !target.m_6084_()) return;
        // Spears aim at the centre of the target's bounding box.
        attackAim = target.m_20191_().m_82399_();
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        // Three clip sources are treated as the second spear.
        boolean second = phase.source().endsWith("02308")
                || phase.source().toLowerCase(Locale.ROOT).endsWith("02060_loop")
                || phase.source().endsWith("02312");
        ValstraxSpearAim.capture(action, phase.mirror(), second, attackAim);
        f_19804_.m_135381_(ACTION, action);
    }

    @Override
    public void beginMonsterKnockdown() {
        // Releases power when allowed, drops queue, ride and beam, then goes down on the ground or
        // starts falling with KnockdownFall set, so the landing leads to DOWN.
        releaseDragonPower();
        moveQueue.clear();
        if (ride.controlled()) ride.end();
        if (activeLaser != null) {
            activeLaser.m_146870_();
            activeLaser = null;
        }
        change(m_20096_() ? Stage.DOWN : Stage.FALL_START);
        m_20242_(false);
        if (stage() == Stage.FALL_START) {
            CompoundTag animation = f_19804_.m_135370_(ACTION).m_6426_();
            animation.m_128379_("KnockdownFall", true);
            f_19804_.m_135381_(ACTION, animation);
        }
        // Only downward vertical velocity is kept; ground decisions wait at least 15 ticks.
        m_20334_(0.0, Math.min(0.0, m_20184_().f_82480_), 0.0);
        groundCooldown = Math.max(groundCooldown, 15);
    }

    @Override
    public boolean receiveStatusDamage(DamageSource source,
            float amount) {
        // Status damage goes straight to the parent method, without surface tests or part damage.
        return m_6084_() && super.m_6469_(source, amount);
    }

    @Override
    public boolean canStartAilment() {
        // Ailments start only when alive, grounded, visible, unridden and not retreating to rest.
        return m_6084_() && m_20096_() && !hiddenInSky() && !ride.controlled()
                && !ride.ready() && !rest.retreating();
    }

    @Override
    public int beginAilment(StatusType type) {
        // Sleep and stun release power; every ailment drops queue, navigation and beam. The return
        // is the start length: 50 for sleep, 0 otherwise.
        if (type == StatusType.SLEEP || type == StatusType.STUN) releaseDragonPower();
        moveQueue.clear();
        m_21573_().m_26573_();
        m_20242_(false);
        if (activeLaser != null) {
            activeLaser.m_146870_();
            activeLaser = null;
        }
        change(type == StatusType.SLEEP ? Stage.SLEEP_START : Stage.DOWN);
        return type == StatusType.SLEEP ? Stage.SLEEP_START.ticks : 0;
    }

    @Override
    public void tickAilment(StatusType type, int age) {
        // Advances SLEEP_START to SLEEP and DOWN to DOWN_WAIT once their fixed lengths elapse.
        if (stage() == Stage.SLEEP_START && stageAge(0.0f) >= Stage.SLEEP_START.ticks)
            change(Stage.SLEEP);
        if (stage() == Stage.DOWN && stageAge(0.0f) >= Stage.DOWN.ticks)
            change(Stage.DOWN_WAIT);
    }

    @Override
    public int endAilment(StatusType type) {
        // Starts the recovery stage and returns its length: 50 ticks for WAKE or 45 for GET_UP.
        change(type == StatusType.SLEEP ? Stage.WAKE : Stage.GET_UP);
        return stage().ticks;
    }

    @Override
    public void finishAilment() {
        if (m_6084_()) change(Stage.IDLE);
    }

    @Override
    public void restoreAilment(StatusType type, int age, int recoveryRemaining) {
        // Resumes recovery partway by moving START back: GET_UP with 20 of its 45 ticks left moves
        // START 25 ticks earlier.
        if (recoveryRemaining > 0) {
            int duration = endAilment(type);
            f_19804_.m_135381_(START,
                    (Long) f_19804_.m_135370_(START) - Math.max(0, duration - recoveryRemaining));
            return;
        }
        // Otherwise restarts the ailment and backdates START by its age.
        beginAilment(type);
        f_19804_.m_135381_(START, m_9236_().m_46467_() - age);
        tickAilment(type, age);
    }

    @Override
    public boolean nativeKnockdownPose() {
        return groundedRecovery(stage());
    }

    @Override
    public boolean tickMonsterKnockdown() {
        // Part reactions advance on their own path; the return reports whether the pose is a
        // grounded recovery.
        if (partReaction()) {
            advancePartReaction();
            return nativeKnockdownPose();
        }
        m_20242_(false);
        // FALL_LAND leads to DOWN here; held stages keep ticking the move machine until it returns
        // to IDLE.
        if (stage() == Stage.FALL_LAND && stageAge(0.0f) >= stage().ticks) change(Stage.DOWN);
        boolean held = stage() == Stage.DOWN || stage() == Stage.DOWN_WAIT
                || stage() == Stage.GET_UP || stage() == Stage.FALL_START
                || stage() == Stage.FALL_TURN || stage() == Stage.FALL_LOOP
                || stage() == Stage.FALL_LAND;
        if (held) tickMove();
        return held && stage() != Stage.IDLE;
    }

    private boolean tickMove() {
        // Same once-only 3% overload as in advancePartReaction for this path; a kill from it goes
        // through m_6667_.
        if (stage()==Stage.INTAKE_FAIL) {
            if (activeSeconds(0) * 60 >= 50 && !((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("IntakeOverloadApplied")) {
                CompoundTag action = ((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();
                action.m_128379_("IntakeOverloadApplied", true);
                f_19804_.m_135381_(ACTION, action);
                m_21153_(Math.max(0, m_21223_()-m_21233_() * .03f));
                if (!m_6084_()) {
                    m_6667_(m_269291_().m_269264_());
                    return true;
                }
            }
            if (stageAge(0) >= stage().ticks) change(Stage.DOWN_WAIT);
            return true;
        }
        // A finished flinch retries the stored move against a visible target, or else waits 15
        // ticks.
        if (stage()==Stage.FLINCH || stage()==Stage.FLINCH_WING) {
            if (stageAge(0) >= stage().ticks) {
                int repeat = recoveryRepeat;
                LivingEntity previous = comboTarget();
                change(Stage.IDLE);
                if (repeat != 0 && previous != null && m_142582_(previous) && beginMove(previous, repeat)) return true;
                groundCooldown = 15;
            }
            return true;
        }
        // Sleep is driven by the rest controller.
        if (stage()==Stage.SLEEP) return rest.tick();
        // Falls land on ground or fluid contact. Only falls without KnockdownFall strike the
        // ground with mask 447 on landing, and a fall loop over 200 ticks gives up and idles.
        if (stage()==Stage.FALL_START||stage()==Stage.FALL_TURN||stage()==Stage.FALL_LOOP) {
            m_20242_(false);
            if (m_20096_()||m_20072_()||m_20077_()){
                if (!((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("KnockdownFall")) meleeGroundImpact(447, -1f, 0);
                change(Stage.FALL_LAND);
                return true;
            }
            if (stage()==Stage.FALL_START&&stageAge(0)>=stage().ticks) change(Stage.FALL_TURN);
            else if (stage()==Stage.FALL_TURN&&stageAge(0)>=stage().ticks) change(Stage.FALL_LOOP);
            if (stage()==Stage.FALL_LOOP&&stageAge(0)>200) {
                change(Stage.IDLE);
                groundCooldown=40;
            }
            return true;
        }
        // Landing ends in DOWN for knockdown falls and IDLE otherwise, with 30 ticks of ground
        // cooldown.
        if (stage()==Stage.FALL_LAND) {
            if (stageAge(0)>=stage().ticks) {
                change(((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("KnockdownFall")?Stage.DOWN:Stage.IDLE);
                groundCooldown=30;
            }
            return true;
        }
        // Stance-change stages set wingStance at their end and reset the stance counter.
        if (stage()==Stage.MODE_WI||stage()==Stage.MODE_RO) {
            if (stageAge(0)>=stage().ticks) {
                wingStance=stage()==Stage.MODE_WI; stanceUses=0; change(Stage.IDLE);
            }
            return true;
        }
        if (stage()==Stage.ROAR) {
            tickRoar();
            if (stageAge(0)>=stage().ticks) change(Stage.IDLE);
            return true;
        }
        // INTAKE ends when ValstraxIntakeTiming says so, the other timed stages after their fixed
        // length. A finished INTAKE powers up for 3600 ticks, sets an 800-tick intake cooldown and
        // clears intake damage.
        if (stage()==Stage.DOWN||stage()==Stage.DOWN_WAIT||stage()==Stage.GET_UP||stage()==Stage.INTAKE||stage()==Stage.INTAKE_START||stage()==Stage.INTAKE_END||stage()==Stage.SLEEP_START||stage()==Stage.WAKE) {
            boolean done = stage()==Stage.INTAKE
                    ? ValstraxIntakeTiming.complete(stageAge(0), successfulIntakes)
                    : stageAge(0)>=stage().ticks;
            if (done)
                switch(stage()){
                case DOWN->change(Stage.DOWN_WAIT);
                case DOWN_WAIT->change(Stage.GET_UP);
                case INTAKE_START->change(Stage.INTAKE);
                case INTAKE->{
                    if (!powered()) successfulIntakes=Math.min(2,successfulIntakes+1);
                    f_19804_.m_135381_(POWERED,true);poweredTicks=20*180;intakeCooldown=20*40;intakeDamage=0;change(Stage.INTAKE_END);
                    }
                case SLEEP_START->change(Stage.SLEEP);
                default->change(Stage.IDLE);
                }
            return true;
        }
        // Everything below drives a move phase.
        if (stage()!=Stage.ACTION) return false;
        ValstraxMoves.Phase phase=movePhase(); if (phase==null) { change(Stage.IDLE); return true; }
        // Move 41 skips to phase 2 when the target comes within 11 blocks during an earlier phase.
        if (moveId()==41&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")<2&&m_5448_()!=null&&m_20270_(m_5448_())<=11) { startMovePhase(41,2); return true; }
        // p is phase progress; age and len are in ticks.
        float age=stageAge(0),len=phaseDuration(),p=age/len;
        ValstraxAssaultRig rig=ValstraxAssaultRig.INSTANCE;
        ValstraxMeleeWindows.Window[] aimWindows = ValstraxMeleeWindows.windows(phase.source());
        // Melee aim keeps tracking until 9 frames before the first window: yaw turns up to 5
        // degrees, and RootFrameYaw is rebased on the clip heading.
        if (!m_21525_() && !ride.controlled() && m_5448_()!=null&&m_5448_().m_6084_()&&ValstraxMeleeAim.supports(moveId())
                && (aimWindows.length == 0 || activeSeconds(0) * 60 < aimWindows[0].start() - 9)) {
            ValstraxMeleeAim.Aim aim=ValstraxMeleeAim.aim(moveId(),((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase"),m_5448_().m_20182_().m_82546_(m_20182_()),m_5448_().m_20206_(),m_146908_(),processedRoot,activeSeconds(0));
            if (aim!=null) { CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_(); float y=Mth.m_14148_(m_146908_(),aim.yaw(),5);r.m_128350_("RootFrameYaw",y-rig.sourceHeading(phase.clip(),activeSeconds(0),phase.mirror()));vector(r,"MeleeApproach",aim.approach()); f_19804_.m_135381_(ACTION,r); }
        }
        // h is the clip's heading now and f the frame yaw; body yaw ends up as f + h.
        float h=rig.sourceHeading(phase.clip(),activeSeconds(0),phase.mirror()),f=((CompoundTag)f_19804_.m_135370_(ACTION)).m_128457_("RootFrameYaw");
        // Volley moves 1, 62 and 63 keep turning up to 6 degrees per tick until their last shell
        // event.
        boolean aimedVolley=moveId()==1||moveId()==63||moveId()==62; ValstraxShellTimeline.Event[] timed = ValstraxShellTimeline.events(phase.source());
        float volleyEnd = timed.length==0 ? Float.POSITIVE_INFINITY : timed[timed.length-1].frame();
        if (aimedVolley&&m_5448_()!=null&&!ride.controlled()&&activeSeconds(0) * 60 <= volleyEnd) {
            Vec3 t=m_5448_().m_20182_().m_82546_(m_20182_());
            float desired=(float)Math.toDegrees(Math.atan2(-t.f_82479_,t.f_82481_));
            f=Mth.m_14148_(m_146908_(),desired,6)-h; CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();r.m_128350_("RootFrameYaw",f);f_19804_.m_135381_(ACTION,r);
        }
        // A clip whose heading changes by more than a degree turns by itself and is not re-aimed.
        boolean authoredTurn = Math.abs(rig.sourceHeading(phase.clip(), rig.duration(phase.clip()), phase.mirror())
                - rig.sourceHeading(phase.clip(), 0, phase.mirror())) > 1;
        boolean rushFamily = moveId()==13||moveId()==14||moveId()==15||moveId()==17||moveId()==18
                || moveId()==50||moveId()==51||moveId()==57||moveId()==58;
        // Other moves without their own aiming snap toward the target during the first 8 ticks or
        // 16% of the phase, whichever is shorter.
        if (!aimedVolley&&moveId()!=34&&moveId()!=35&&!ValstraxMeleeAim.supports(moveId())&&!authoredTurn&&!rushFamily&&age<Math.min(8,len*.16f)
                && moveId()!=24 && moveId()!=72 && (moveId()<4||moveId()>7) && !"rush".equals(phase.effect()) && m_5448_()!=null&&!ride.controlled()) {
            face(m_5448_().m_20182_()); f=m_146908_()-h; CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();r.m_128350_("RootFrameYaw",f);f_19804_.m_135381_(ACTION,r);
        }
        m_146922_(f+h); f_20883_=m_146908_(); f_20885_=m_146908_();
        // Root travel since the last tick, mirrored on X for mirrored phases and rotated by the
        // frame yaw. Air phases multiply the vertical step by 1.8, and grounded rush moves keep
        // 65% of the horizontal.
        Vector3f node=rig.rootTravel(phase.clip(),activeSeconds(0)); if (phase.mirror()) node.x=-node.x;
        Vec3 rootFrame=new Vec3(node.x,node.y,node.z),local=rootFrame.m_82546_(processedRoot);processedRoot=rootFrame;
        ValstraxAssaultRig.world(f).transformDirection(node.set((float)local.f_82479_,(float)local.f_82480_,(float)local.f_82481_));
        Vec3 delta=new Vec3(node.x,node.y*(phase.air()?1.8:1.0),node.z);
        if (rushFamily&&!phase.air()) delta=delta.m_82542_(.65,1,.65);
        // Move 59 steers horizontally to its evade destination, at up to 0.65 blocks per tick,
        // once 2 blocks above its start.
        if (moveId()==59&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128441_("EvadeDestination")&&m_20186_()>phaseFrom.f_82480_+2.0) {
            Vec3 horizontal=vector((CompoundTag)f_19804_.m_135370_(ACTION),"EvadeDestination").m_82546_(m_20182_()).m_82542_(1,0,1);
            if (horizontal.m_82553_()>.65) horizontal=horizontal.m_82541_().m_82490_(.65);
            delta=new Vec3(horizontal.f_82479_,delta.f_82480_,horizontal.f_82481_);
        }
        // smoothstep lift for the first phase, matching drop until first contact in the second
        if (moveId()==43&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")==0) {
            // Adds the per-tick difference of 5×smoothstep, so the first phase lifts 5 blocks in
            // total.
            double u=Mth.m_14036_(p,0,1),v=Mth.m_14036_((age-1)/len,0,1);
            delta=delta.m_82520_(0,5*(u*u*(3-2*u)-v*v*(3-2*v)),0);
        }
        if (moveId()==43&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")==1) {
            ValstraxMeleeWindows.Window[] w=ValstraxMeleeWindows.windows(phase.source());
            // The second phase drops the same 5 blocks by the first window's start, converted from
            // frames to phase ticks, or by 16% of the phase.
            float dive=w.length==0?len*.16f:w[0].start()/60f*len/rig.duration(phase.clip());
            double u=Mth.m_14036_(age/Math.max(1,dive),0,1),v=Mth.m_14036_((age-1)/Math.max(1,dive),0,1);
            delta=delta.m_82520_(0,-5*(u*u*(3-2*u)-v*v*(3-2*v)),0);
        }
        CompoundTag action=(CompoundTag)f_19804_.m_135370_(ACTION);
        ValstraxMeleeWindows.Window[] approachWindows = ValstraxMeleeWindows.windows(phase.source());
        // The stored approach is consumed at up to 0.3 blocks per tick before the first window.
        if (action.m_128441_("MeleeApproach") && (approachWindows.length == 0
                || activeSeconds(0) * 60 < approachWindows[0].start())) {
            Vec3 left=vector(action,"MeleeApproach"),n=left.m_82553_()>.3?left.m_82541_().m_82490_(.3):left;delta=delta.m_82549_(n);CompoundTag r=action.m_6426_();vector(r,"MeleeApproach",left.m_82546_(n));f_19804_.m_135381_(ACTION,r);}
        // Dive goals force a descent of at least 1.6 per tick and scale the horizontal step so the
        // goal is reached as the height runs out.
        if (action.m_128441_("DiveGoal")) {
            Vec3 left=vector(action,"DiveGoal").m_82546_(m_20182_());double y=Math.min(delta.f_82480_,-1.6),s=Math.min(1.0,-y/Math.max(.1,-left.f_82480_));delta=new Vec3(left.f_82479_*s,y,left.f_82481_*s);
        }
        boolean fall=rig.fallingRoot(phase.clip()); ValstraxMoves.get(moveId());
        ((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase");boolean landing=phase.groundExit();
        // Gravity stays off for falling-root clips and for air phases that do not exit to the
        // ground.
        boolean velocityFall=fall||(!landing&&phase.air());m_20242_(velocityFall);
        // Steps longer than 4 blocks are shortened to 4.
        if (delta.m_82556_()>16) delta=delta.m_82541_().m_82490_(4);
        Vec3 before=m_20182_();m_6478_(MoverType.SELF,delta);groundStep=m_20182_().m_82546_(before);
        // Damaging rush phases publish the real step as ChargeTravel and drop the cached pose.
        if ("rush".equals(phase.effect())&&phase.damage()>0) { CompoundTag compounded=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();vector(compounded,"ChargeTravel",groundStep);f_19804_.m_135381_(ACTION,compounded);cachedSurface=null; }
        // A downward step with collision just below counts as landed.
        m_20334_(0,velocityFall?0:m_20184_().f_82480_,0);updateSpearAim();boolean landed=m_20096_()||(delta.f_82480_<=0&&m_9236_().m_186434_(this,m_20191_().m_82386_(0,-.06,0)).iterator().hasNext());
        if(landed&&delta.f_82480_<=0)m_6853_(true);
        // Fall and landing phases end on ground or fluid contact after age 0.
        boolean fallContact=(fall||landing)&&age>0&&(landed||m_20072_()||m_20077_());
        boolean breathRushes = "rush".equals(phase.effect());
        float contactFrame = activeSeconds(0) * 60;
        // Known melee windows strike by frame. Other phases strike between hitStart and hitEnd,
        // except bullet and beam effects; rush phases and move 43 use mask 447, others the phase's
        // part, swapped when mirrored.
        if (ValstraxMeleeWindows.known(phase.source())) tickMeleeWindows(phase.source(), phase.mirror(), phase.crater());
        else if ((breathRushes || p>=phase.hitStart()&&p<=phase.hitEnd())&&!"bullet".equals(phase.effect())&&!"beam".equals(phase.effect())) {
            int hit=breathRushes||moveId()==43?447:1<<(phase.mirror()?swapPart(phase.part()):phase.part());
            groundStrikeMask(hit,ValstraxAttackDamage.phase(phase)*(rageTicks>0?1.15f:1f));
        }
        // Shell events fire by frame; phases without a shell timeline use the secondary burst and
        // ranged release frames instead.
        releaseSourceShells(phase, contactFrame);
        if (!ValstraxShellTimeline.known(phase.source()) && powered()&&!burstReleased&&contactFrame>=ValstraxAttackTimeline.secondaryFrame(phase.source())) { burstReleased=true;releaseSecondary(phase); }
        // A laser move keeps one beam alive while its window is active, respawning it if it was
        // removed.
        if (laserActive() && (activeLaser==null||activeLaser.m_213877_())) { if (m_5448_()!=null&&m_5448_().m_6084_()) attackAim=m_5448_().m_20191_().m_82399_(); activeLaser=ValstraxDragonEnergy.followBeam(this,ValstraxAttackDamage.phase(phase)); }
        boolean nativeLaser = moveId()==74 || moveId()==75;
        if (!ValstraxShellTimeline.known(phase.source()) && !nativeLaser &&!rangedReleased&&(contactFrame>=ValstraxAttackTimeline.shotFrame(phase.source()) || moveId()>=10000 && p>=.32&&"beam".equals(phase.effect()))) { rangedReleased=true;releaseDragonEnergy(phase); }
        // Non-fall phases end by length, fall phases by contact, and move 70's clip ending in
        // 02121 at frame 100.
        if(!fall&&!landing||fallContact){
            if (fallContact || age>=len || moveId()==70&&phase.source().endsWith("02121") && contactFrame>=100) {
                // Landing from the falling loop releases a ground burst.
                if (fallContact&&phase.source().equalsIgnoreCase("em086_05_02277_Loop")) {
                    Vec3 leftGround=sourceFloor(m_20182_());
                    ValstraxDragonEnergy.burst(this,leftGround,m_20154_().m_82542_(1,0,1),5,0,1.25f,ValstraxAttackDamage.shell(15),0,false);
                }
                ValstraxMoves.Move move=ValstraxMoves.get(moveId());
                int next=((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")+1;
                // The last phase sets the stance from the combat rules. The next phase, the queue,
                // a natural combo, move 79's assault or finishGroundAction follows, in that order.
                if (next>=move.phases().length) wingStance=ValstraxCombatRules.end(move.id(), stance())==ValstraxCombatRules.Stance.JET;
                if (next<move.phases().length) startMovePhase(move.id(),next);
                else if(!moveQueue.isEmpty()) startMovePhase(moveQueue.removeFirst(),0);
                else if (continueNativeCombo(move.id())) return true;
                else if (move.id()==79&&m_5448_()!=null){ LivingEntity t=m_5448_();change(Stage.IDLE);beginCombatAssault(t); }
                else { if (move.name().contains("ToWi")) wingStance=true; else if (move.name().contains("ToRo")) wingStance=false; finishGroundAction(); }
            }
            return true;
        }
        // Fall phases without contact wait up to 100 ticks past their length, then drop into
        // FALL_LOOP.
        if (age<len+100) return true;
        change(Stage.FALL_LOOP);m_20242_(false);return true;
    }
    /**
     * Mirrored phases swap parts 2 and 3, and 4 and 5.
     */
    private static int swapPart(int part){ return part==2?3:part==3?2:part==4?5:part==5?4:part; }
    /**
     * Only moves 74 and 75 have laser windows, checked by clip frame.
     */
    public boolean laserActive(){ ValstraxMoves.Phase phase=movePhase(); if(!m_6084_()||phase==null||moveId()!=74&&moveId()!=75) return false; float frame=activeSeconds(0)*60; return ValstraxLaserTiming.active(phase.source(),frame); }
    public Vec3 laserOrigin() { return laserOrigin(0); }
    /**
     * Beam origin in world space: the laser bone frame rotated by yaw and offset from the geometry
     * origin.
     */
    public Vec3 laserOrigin(float p) { ValstraxLaserAnchor.Frame frame=laserFrame(p); Vector3f node=frame.origin(); ValstraxAssaultRig.world(laserYaw(p)).transformPosition(node); Vec3 root=geometryOrigin(p); return root.m_82520_(node.x,node.y,node.z); }

    public Vec3 laserDirection(float partialTick) {
        Vector3f local = laserFrame(partialTick).direction();
        // The bone's −Z axis in world space, normalised.
        ValstraxAssaultRig.world(laserYaw(partialTick)).transformDirection(local).normalize();
        return new Vec3(local.x, local.y, local.z);
    }

    private float laserYaw(float partialTick) {
        return m_9236_().f_46443_ ? Mth.m_14189_(partialTick, f_19859_, m_146908_()) : m_146908_();
    }

    /**
     * The origin is 8 units along the bone's −Z axis in pose space.
     */
    private ValstraxLaserAnchor.Frame laserFrame(float partialTick) {
        Matrix4f world = poseMatrices(partialTick)[ValstraxAssaultRig.INSTANCE.boneIndex("EM_Laser")];
        Vector3f origin = world.transformPosition(new Vector3f(0.0F, 0.0F, -8.0F));
        Vector3f direction = world.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        return new ValstraxLaserAnchor.Frame(origin, direction);
    }

    public Vec3 laserAim() {
        return attackAim;
    }

    public Vec3 energyNozzle(boolean left, int index) {
        // Names are L_Jet_ or R_Jet_ plus a two-digit index, such as R_Jet_04; an unknown name
        // throws.
        String name = (left ? "L_Jet_" : "R_Jet_") + String.format(Locale.ROOT, "%02d", index);
        for (ValstraxAssaultRig.Nozzle nozzle : ValstraxAssaultRig.INSTANCE.nozzles()) {
            if (nozzle.name().equals(name)) {
                Vector3f local = new Vector3f(nozzle.origin());
                poseMatrices(0.0F)[nozzle.bone()].transformPosition(local);
                ValstraxAssaultRig.world(m_146908_()).transformPosition(local);
                return geometryOrigin(0.0F).m_82520_(local.x, local.y, local.z);
            }
        }
        throw new IllegalStateException("Missing projectile nozzle " + name);
    }

    /**
     * Casts from 3 above to 9 below; a hit is lifted 0.08, while a miss returns the point
     * unchanged.
     */
    private Vec3 sourceFloor(Vec3 ahead) {
        BlockHitResult floor = m_9236_().m_45547_(new ClipContext(
                ahead.m_82520_(0.0, 3.0, 0.0), ahead.m_82520_(0.0, -9.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return floor.m_6662_() == HitResult.Type.MISS
                ? ahead : floor.m_82450_().m_82520_(0.0, 0.08, 0.0);
    }

    private void releaseSecondary(ValstraxMoves.Phase phase) {
        String source = phase.source().toLowerCase(Locale.ROOT);
        // Double punches fire one burst per wing slap ray; clips ending in 02278 or 02279 burst
        // from the body with radius 5, others from nozzle 4 with radius 2.5.
        boolean punch = ValstraxAttackTimeline.doublePunch(source);
        if (punch) {
            for (ValstraxWingSlap.Ray ray : ValstraxWingSlap.rays(this)) {
                ValstraxDragonEnergy.burst(this, sourceFloor(ray.origin()),
                        ray.direction().m_82542_(1.0, 0.0, 1.0).m_82541_(), 2.0, 15.0, 1.0F,
                        ValstraxAttackDamage.shell(9), 46, false, "0310");
            }
            return;
        }
        boolean strike = source.endsWith("02278") || source.endsWith("02279");
        Vec3 origin = sourceFloor(strike ? m_20182_() : energyNozzle(phase.mirror(), 4));
        Vec3 forward = m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        ValstraxDragonEnergy.burst(this, origin, forward, strike ? 5.0D : 2.5D, 0.0D,
                strike ? 1.35F : 0.7F, ValstraxAttackDamage.shell(strike ? 15 : 7),
                strike ? 20 : 40, false, "0100");
    }

    private void releaseSourceShells(ValstraxMoves.Phase phase, float frame) {
        ValstraxShellTimeline.Event[] events = ValstraxShellTimeline.events(phase.source());
        CompoundTag state = f_19804_.m_135370_(ACTION);
        // ShellEventIndex persists in ACTION, so each event fires once across ticks even when
        // several frames pass at once.
        int index = state.m_128451_("ShellEventIndex");
        int first = index;
        while (index < events.length && events[index].frame() <= frame) {
            ValstraxShellTimeline.Event event = events[index++];
            // Delayed events are consumed but skipped while unpowered.
            if (event.delay() > 0 && !powered()) {
                continue;
            }
            if (event.joint() != null) {
                // Mirroring flips the joint side through XOR; the number after the last underscore
                // picks the nozzle.
                boolean left = event.joint().startsWith("L_") ^ phase.mirror();
                int nozzle = Integer.parseInt(event.joint().substring(event.joint().lastIndexOf('_') + 1));
                Vec3 origin = energyNozzle(left, nozzle);
                boolean high = event.shell().endsWith("Up");
                Vec3 aim = projectileAim(origin, high);
                LivingEntity target = m_5448_();
                if (groundTarget(target)) {
                    aim = aim.m_82549_(ValstraxProjectileAim.spread(
                            event.tx(), event.ty(), event.tz(), m_146908_(), target));
                }
                // Shells whose name ends in Up use the lofted aim and fireUp.
                if (event.shell().endsWith("Up")) {
                    ValstraxDragonEnergy.fireUp(this, origin, aim, ValstraxAttackDamage.combat(event.attack()), powered());
                } else {
                    ValstraxDragonEnergy.fire(this, origin, aim, ValstraxAttackDamage.combat(event.attack()), powered());
                }
                continue;
            }
            // Ground bursts take the event X and Z, with X flipped when mirrored, rotate them by
            // yaw, scale them to world units and drop the result to the floor.
            double from = Math.toRadians(m_146908_());
            double scale = ValstraxScale.SOURCE_TO_WORLD;
            double side = phase.mirror() ? -event.x() : event.x();
            Vec3 origin = m_20182_().m_82520_(
                    (side * Math.cos(from) - event.z() * Math.sin(from)) * scale,
                    event.y() * scale,
                    (side * Math.sin(from) + event.z() * Math.cos(from)) * scale);
            origin = sourceFloor(origin);
            ValstraxDragonEnergy.burst(this, origin, m_20154_(), event.radius(), 0.0D,
                    (float) (event.radius() / 4.0D), ValstraxAttackDamage.combat(event.attack()),
                    event.delay(), event.launch());
        }
        if (index != first) {
            CompoundTag next = f_19804_.m_135370_(ACTION).m_6426_();
            next.m_128405_("ShellEventIndex", index);
            f_19804_.m_135381_(ACTION, next);
        }
    }

    private void releaseDragonEnergy(ValstraxMoves.Phase phase) {
        int attack = moveId();
        // Timeline clips release all remaining shell events at once, and beam phases fire one beam
        // from nozzle 4. Others fire three shells per side from nozzles 2, 4 and 6, spread 0.3
        // blocks apart across the aim and lofted for move 63.
        if (ValstraxShellTimeline.known(phase.source())) {
            releaseSourceShells(phase, Float.POSITIVE_INFINITY);
            return;
        }
        if ("beam".equals(phase.effect())) {
            ValstraxDragonEnergy.beam(this, energyNozzle(phase.mirror(), 4), attackAim, ValstraxAttackDamage.phase(phase));
            return;
        }
        for (boolean left : new boolean[]{false, true}) {
            Vec3 base = energyNozzle(left, 4);
            Vec3 aim = projectileAim(base, attack == 63);
            Vec3 across = aim.m_82546_(base).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            for (int row = -1; row <= 1; row++) {
                Vec3 origin = energyNozzle(left, 4 + row * 2);
                Vec3 shot = projectileAim(origin, attack == 63).m_82549_(across.m_82490_(row * 0.3));
                if (attack == 63) {
                    ValstraxDragonEnergy.fireUp(this, origin, shot, ValstraxAttackDamage.phase(phase), powered());
                } else {
                    ValstraxDragonEnergy.fire(this, origin, shot, ValstraxAttackDamage.phase(phase), powered());
                }
            }
        }
    }

    private boolean tickGround() {
        // Decision order: retreat, locomotion, arrival of a walk or run, move phases, m_21525_,
        // rest, grounded attacks, then target choice.
        if (tickCombatRetreat()) {
            return true;
        }
        if (tickLocomotion()) {
            return true;
        }
        // Walks and runs count arrival ticks; a run counts as arrived within 26 blocks (676
        // squared) of a visible target, and four ticks start a stop.
        if (!m_21525_() && !ride.controlled() && (stage() == Stage.WALK || stage() == Stage.RUN)) {
            LivingEntity chased = m_5448_();
            boolean arrived = m_21573_().m_26571_()
                    || stage() == Stage.RUN && chased != null && m_20280_(chased) <= 676.0D && m_142582_(chased);
            locomotionStoppedTicks = arrived ? locomotionStoppedTicks + 1 : 0;
            if (arrived) {
                if (locomotionStoppedTicks >= 4) {
                    beginGroundStop();
                }
                return true;
            }
        }
        if (tickMove()) {
            return true;
        }
        if (m_21525_() && available()) {
            m_21573_().m_26573_();
            return true;
        }
        if (!ride.controlled() && !ride.ready() && rest.tick()) {
            return true;
        }
        if (!available() && !groundAttack(stage())) {
            return false;
        }
        LivingEntity victim = m_5448_();
        if (!groundTarget(victim)) {
            victim = victim();
        }
        // Bite and punch stages move by the clip's root travel and strike inside their melee
        // windows, chaining BITE_START to BITE and PUNCH_START to PUNCH to PUNCH_WING.
        if (groundAttack(stage())) {
            Stage action = stage();
            float age = stageAge(0.0F);
            Vector3f sourceTravel = ValstraxAssaultRig.INSTANCE.rootTravel(
                    action.clip, clipSeconds(action, age));
            Vec3 source = new Vec3(sourceTravel.x, sourceTravel.y, sourceTravel.z);
            Vec3 sourceStep = source.m_82546_(processedRoot);
            processedRoot = source;
            ValstraxAssaultRig.world(m_146908_()).transformDirection(sourceTravel.set(
                    (float) sourceStep.f_82479_, (float) sourceStep.f_82480_, (float) sourceStep.f_82481_));
            Vec3 step = new Vec3(sourceTravel.x, sourceTravel.y, sourceTravel.z);
            Vec3 before = m_20182_();
            m_6478_(MoverType.SELF, step);
            groundStep = m_20182_().m_82546_(before);
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
            float progress = age / action.ticks;
            if (action == Stage.BITE || action == Stage.PUNCH || action == Stage.PUNCH_WING) {
                tickMeleeWindows(sourceSoundMotion(), false, action == Stage.PUNCH_WING);
            }
            if (age >= action.ticks) {
                switch (action) {
                    case BITE_START -> change(Stage.BITE);
                    case PUNCH_START -> change(Stage.PUNCH);
                    case PUNCH -> change(Stage.PUNCH_WING);
                    default -> {
                        change(Stage.IDLE);
                        // A finished bite or punch waits 18 to 37 ticks.
                        groundCooldown = 18 + f_19796_.m_188503_(20);
                    }
                }
            }
            return true;
        }
        if (groundCooldown > 0) {
            groundCooldown--;
        }
        // Without a target the monster wanders: after 200 idle ticks combat is dropped, deep water
        // sends it ashore, and idle stages pick a random point within 12 blocks every 80 to 140
        // ticks.
        if (!groundTarget(victim)) {
            m_6710_(null);
            targetId = null;
            ecologyIdle++;
            if (ecologyIdle >= 200) {
                combatEngaged = false;
                roarPending = false;
            }
            if (m_20072_() && !shallowWaterSteps()) {
                seekShore();
            } else if (stage() == Stage.IDLE && m_21573_().m_26571_()) {
                if (--ecologyMoveWait <= 0) {
                    ecologyMoveWait = 80 + f_19796_.m_188503_(61);
                    Vec3 pos = DefaultRandomPos.m_148403_(this, 12, 5);
                    if (pos != null) {
                        m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.75D);
                    }
                }
            }
            if (m_21573_().m_26571_()) {
                if ((stage() == Stage.WALK || stage() == Stage.RUN) && beginGroundStop()) {
                    return true;
                }
            } else if (stage() == Stage.IDLE) {
                changeWalk();
            }
            return true;
        }
        ecologyIdle = 0;
        m_6710_(victim);
        targetId = victim.m_20148_();
        double distSq = m_20280_(victim);
        engageCombat();
        // With a target the order is the half-health assault, roar, reposition, intake, evade,
        // stance switch, rage assault beyond 18 blocks, then the selected move.
        if (halfHealthAssaultPending && m_20096_() && beginCombatAssault(victim, true)) {
            halfHealthAssaultPending = false;
            halfHealthAssaultUsed = true;
            return true;
        }
        if (roarPending && roarCooldown == 0 && m_20096_()) {
            roarPending = false;
            roarCooldown = 700;
            face(victim.m_20182_());
            change(Stage.ROAR);
            return true;
        }
        if (repositionTicks > 0) {
            // Repositioning ends on timeout, at 14 blocks (196 squared), or on arrival.
            if (--repositionTicks <= 0 || distSq >= 196.0D || m_21573_().m_26571_()) {
                repositionTicks = 0;
                m_21573_().m_26573_();
                if (stage() == Stage.WALK || stage() == Stage.RUN) {
                    change(Stage.IDLE);
                }
            } else {
                return true;
            }
        }
        if (!powered() && intakeCooldown == 0 && m_20096_()) {
            moveUses = 0;
            intakeCooldown = 800;
            f_19804_.m_135381_(POWERED, false);
            change(Stage.INTAKE_START);
            return true;
        }
        if (groundCooldown == 0 && m_20096_()) {
            // Evades when crowded for 12 ticks or pressured within 7 blocks; wing stance dodges
            // with 2, otherwise 24 when the bearing exceeds 80 degrees, else 11.
            if (evadeCooldown == 0
                    && (crowdedTicks >= 12
                    || distSq < 49.0D && underPressure(victim))) {
                if (openDistance(victim)) {
                    return true;
                }
                int dodge = wingStance ? 2
                        : Math.abs(targetAngle(victim)) > 80.0F ? 24 : 11;
                if (beginMove(victim, dodge)) {
                    evadeCooldown = 60;
                    previousMove = lastMove;
                    lastMove = dodge;
                    return true;
                }
            }
            // After three moves the stance switches when the target is 8 or more blocks away or
            // controlled.
            if (stanceUses >= 3
                    && (distSq >= 64.0D || targetControlled(victim))) {
                change(wingStance ? Stage.MODE_RO : Stage.MODE_WI);
                return true;
            }
            if (m_9236_().m_46467_() >= nextAssault && rageTicks > 0
                    && distSq > 324.0D && beginCombatAssault(victim)) {
                return true;
            }
            int move = selectMove(victim);
            if (beginAttackTurn(victim, move)) {
                return true;
            }
            if (move >= 0 && beginMove(victim, move)) {
                moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                previousMove = lastMove;
                lastMove = move;
                return true;
            }
        }
        // Targets beyond the f_22277_ attribute value, 128 in attributes(), are dropped.
        if (distSq > m_21133_(Attributes.f_22277_) * m_21133_(Attributes.f_22277_)) {
            m_6710_(null);
            targetId = null;
            change(Stage.IDLE);
            return true;
        }
        if (m_20072_() && !shallowWaterSteps()) {
            seekShore();
            return true;
        }
        // Beyond 26 blocks, or beyond 10 without sight, it runs, repathing every 10 ticks at speed
        // 1.65 and facing its velocity.
        if (distSq > 676.0D || distSq > 100.0D && !m_142582_(victim)) {
            if (stage() != Stage.RUN) {
                beginLocomotion(victim.m_20182_(), true);
                return true;
            }
            if (f_19797_ % 10 == 0) {
                m_21573_().m_5624_(victim, 1.65);
            }
            Vec3 velocity = m_20184_();
            if (velocity.m_165925_() > 0.001D) {
                face(m_20182_().m_82549_(velocity));
            }
            return true;
        }
        m_21573_().m_26573_();
        // Near the target it stops, turns when 20 degrees off, and otherwise waits, opening
        // distance within 10 blocks.
        if ((stage() == Stage.WALK || stage() == Stage.RUN) && beginGroundStop()) {
            return true;
        }
        if (Math.abs(targetAngle(victim)) >= 20.0F
                && beginGroundTurn(victim.m_20182_(), false, false)) {
            return true;
        }
        if (groundCooldown != 0 || !m_20096_() || distSq >= 100.0D) {
            return true;
        }
        if (evadeCooldown == 0 && openDistance(victim)) {
            return true;
        }
        groundCooldown = 10;
        return true;
    }

    /**
     * Picks what follows a finished ground action: an evade, the intake, a roar,
     * a turned or direct attack, or moving toward the target. Without a usable
     * grounded target the entity returns to idle.
     */
    private void finishGroundAction() {
        LivingEntity victim = m_5448_();
        if (m_21525_() || ride.controlled() || ride.ready()
                || !groundTarget(victim) || !m_20096_()) {
            change(Stage.IDLE);
            return;
        }
        // decisionBoundary lets available() accept the next action even though the stage has not
        // returned to IDLE; the outer value is restored so nested calls do not leak it.
        boolean outerDecision = decisionBoundary;
        decisionBoundary = true;
        groundCooldown = 0;
        try {
            if (evadeCooldown == 0
                    && (crowdedTicks >= 12
                    || m_20280_(victim) < 49.0D && underPressure(victim))
                    && openDistance(victim)) {
                return;
            }
            if (!powered() && intakeCooldown == 0) {
                intakeCooldown = 800;
                moveUses = 0;
                change(Stage.INTAKE_START);
                return;
            }
            if (roarPending) {
                roarPending = false;
                change(Stage.ROAR);
                return;
            }
            int move = selectMove(victim);
            if (beginAttackTurn(victim, move)) {
                return;
            }
            if (move >= 0 && beginMove(victim, move)) {
                moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                previousMove = lastMove;
                lastMove = move;
                return;
            }
            // With no move, it heads for the target, running beyond 10 blocks.
            beginLocomotion(victim.m_20182_(), m_20280_(victim) > 100.0D);
        } finally {
            decisionBoundary = outerDecision;
        }
    }

    /**
     * Moves that start without the generic pre-attack turn.
     */
    private static boolean directionalEntry(int move) {
        // These moves face the target through their own entry or aim rules.
        return move == 24 || move == 72 || move == 34 || move == 35 || (move >= 4 && move <= 7);
    }

    /**
     * Turns toward the target before an ordinary attack and stores the pending
     * move and its target in the synced action data.
     */
    public boolean beginAttackTurn(LivingEntity victim, int move) {
        // Refused for unknown moves, directional entries, or bearings under 20 degrees, since the
        // move can then start directly.
        if (move < 0 || ValstraxMoves.get(move) == null || !groundTarget(victim)
                || directionalEntry(move) || Math.abs(targetAngle(victim)) < 20.0F
                || !beginGroundTurn(victim.m_20182_(), false, false)) {
            return false;
        }
        // TurnAttack survives into TURN and is read by tickLocomotion when the turn completes.
        CompoundTag state = f_19804_.m_135370_(ACTION).m_6426_();
        state.m_128405_("TurnAttack", move);
        state.m_128362_("TurnAttackTarget", victim.m_20148_());
        f_19804_.m_135381_(ACTION, state);
        return true;
    }

    private void changeWalk() {
        // With no path, or a finished one, the walk starts without a start clip; otherwise
        // locomotion heads for the next node's centre.
        Path path = m_21573_().m_26570_();
        if (path == null || path.m_77392_()) {
            change(Stage.WALK);
            return;
        }
        Node node = path.m_77395_();
        beginLocomotion(new Vec3(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5), false);
    }

    /**
     * @return whether a turn, move start, move stop or combat retreat stage is running
     */
    public boolean nativeLocomotionPhase() {
        return stage() == Stage.TURN || stage() == Stage.MOVE_START
                || stage() == Stage.MOVE_STOP || stage() == Stage.COMBAT_RETREAT;
    }

    /**
     * Stages whose clip time comes from the distance-driven locomotion clock.
     */
    static boolean loopLocomotion(Stage state) {
        return state == Stage.WALK || state == Stage.RUN || state == Stage.RIDE_WALK;
    }

    /**
     * Advances the looping locomotion clock. The server adds the horizontal
     * distance covered since the last tick, scaled by the active clip, and syncs
     * clock and rate; the client follows the synced values.
     */
    private void tickLocomotionClock() {
        // Clients update a smoothed clock from the synced values. The server adds min(2, distance)
        // × seconds per block: 0.5 blocks at 0.8 seconds per block adds 0.4 seconds.
        if (m_9236_().f_46443_) {
            if (loopLocomotion(stage())) {
                clientLocomotionClock.tick(actionGeneration(),
                        f_19804_.m_135370_(LOCO_CLOCK), f_19804_.m_135370_(LOCO_RATE));
            }
            return;
        }
        if (loopLocomotion(stage())) {
            double inputDistance = locomotionPrevious != null ? m_20182_().m_82546_(locomotionPrevious).m_165924_() : 0.0;
            float rate = (float) Math.min(2.0, inputDistance)
                    * ValstraxLocomotion.secondsPerBlock(activeClip());
            f_19804_.m_135381_(LOCO_CLOCK, f_19804_.m_135370_(LOCO_CLOCK) + rate);
            f_19804_.m_135381_(LOCO_RATE, rate);
        }
        locomotionPrevious = m_20182_();
    }

    /**
     * Starts a ground turn toward the goal, in combat mode when the current
     * target is a valid ground target.
     */
    public boolean beginGroundTurn(Vec3 goal, boolean resume, boolean run) {
        // Combat mode applies when the current target is a ground target.
        return beginGroundTurn(goal, resume, run, groundTarget(m_5448_()));
    }

    public void reviewTurn(float yawDelta, boolean combatTransition, boolean wingsOpen) {
        // Sets the stance and turns by yawDelta toward a point 12 blocks away; a refused turn
        // throws.
        wingStance = wingsOpen;
        if (!beginGroundTurn(m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_() + yawDelta).m_82490_(12)),
                false, false, combatTransition)) {
            throw new IllegalStateException("Turn preparation rejected");
        }
    }

    private boolean beginGroundTurn(Vec3 replacementGoal, boolean resumeLocomotion, boolean run,
            boolean combatTransition) {
        return beginGroundTurn(replacementGoal, resumeLocomotion, run, combatTransition, false);
    }

    private boolean beginGroundTurn(Vec3 replacementGoal, boolean resumeLocomotion, boolean run,
            boolean combatTransition, boolean mounted) {
        // Refused when not available, when flying, or for a ride without the mounted flag.
        if (!available() || flying()
                || !mounted && (ride.controlled() || ride.ready())) {
            return false;
        }
        Vec3 toward = replacementGoal.m_82546_(m_20182_());
        float desired = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float yawDelta = Mth.m_14177_(desired - m_146908_());
        // Under 19.9 degrees no turn is needed; callers test at 20, so a turn they request is not
        // refused as too small.
        if (Math.abs(yawDelta) < 19.9F) {
            return false;
        }
        // The turn clip and weights come from ValstraxLocomotion; start and delta drive the yaw in
        // tickLocomotion.
        ValstraxLocomotion.Turn turn = ValstraxLocomotion.turn(yawDelta, wingStance, combatTransition);
        float turnStart = m_146908_();
        change(Stage.TURN);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128359_("LocomotionClip", turn.clip());
        action.m_128379_("LocomotionMirror", turn.mirror());
        action.m_128359_("TurnLower", turn.lower());
        action.m_128350_("TurnWeight", turn.weight());
        action.m_128350_("TurnStart", turnStart);
        action.m_128350_("TurnDelta", yawDelta);
        action.m_128379_("TurnResume", resumeLocomotion);
        action.m_128379_("LocomotionRun", run);
        vector(action, "LocomotionGoal", replacementGoal);
        f_19804_.m_135381_(ACTION, action);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        return true;
    }

    private void beginLocomotion(Vec3 replacementGoal, boolean run) {
        // A needed turn comes first with resume set, so locomotion starts after it.
        if (beginGroundTurn(replacementGoal, true, run)) {
            return;
        }
        change(Stage.MOVE_START);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        // The start clip depends on run and stance.
        action.m_128359_("LocomotionClip",
                run ? wingStance ? "em086_05_00186" : "em086_05_00059" : "em086_05_00043");
        action.m_128379_("LocomotionRun", run);
        action.m_128379_("LocomotionMirror", false);
        vector(action, "LocomotionGoal", replacementGoal);
        action.m_128350_("RootFrameYaw", m_146908_());
        f_19804_.m_135381_(ACTION, action);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    public boolean beginGroundStop() {
        // Only walks and runs stop this way, and not while flying or ridden.
        if ((stage() != Stage.RUN && stage() != Stage.WALK) || flying()
                || ride.controlled() || ride.ready()) {
            return false;
        }
        boolean walk = stage() == Stage.WALK;
        float heading = m_146908_();
        change(Stage.MOVE_STOP);
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        // A walk stop holds 8 ticks without travel; a run stop plays its clip and takes the clip's
        // full root travel, rotated by heading, as its goal.
        String clip = walk ? "em086_05_00003_Loop" : "em086_05_00073";
        Vector3f source = walk ? new Vector3f() : rig.rootTravel(clip, rig.duration(clip));
        ValstraxAssaultRig.world(heading).transformDirection(source);
        CompoundTag state = f_19804_.m_135370_(ACTION).m_6426_();
        state.m_128359_("LocomotionClip", clip);
        state.m_128379_("LocomotionWalkStop", walk);
        state.m_128350_("LocomotionStopTicks", walk ? 8.0F : rig.duration(clip) * 20.0F);
        state.m_128379_("LocomotionMirror", false);
        state.m_128379_("TurnResume", false);
        state.m_128379_("LocomotionRun", false);
        state.m_128350_("RootFrameYaw", heading);
        vector(state, "LocomotionGoal", m_20182_().m_82520_(source.x, source.y, source.z));
        f_19804_.m_135381_(ACTION, state);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        return true;
    }

    public boolean walkStopping() {
        // Walk stops play no root travel.
        return stage() == Stage.MOVE_STOP
                && f_19804_.m_135370_(ACTION).m_128471_("LocomotionWalkStop");
    }

    private boolean tickLocomotion() {
        // Turn, start, stop and retreat stages own the tick.
        if (!nativeLocomotionPhase()) {
            return false;
        }
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        CompoundTag state = f_19804_.m_135370_(ACTION);
        float seconds = activeSeconds(0);
        if (stage() == Stage.TURN) {
            ValstraxLocomotion.Turn turn = ValstraxLocomotion.read(state);
            // Yaw follows the turn from TurnStart by TurnDelta times progress, clamped to 0
            // through 1: a 90-degree turn halfway along its heading curve adds 45.
            float t = turn == null ? ValstraxLocomotion.progress(activeClip(), seconds, mirrored())
                    : Math.max(0, Math.min(1, turn.heading(seconds) / turn.angle()));
            m_146922_(state.m_128457_("TurnStart") + state.m_128457_("TurnDelta") * t);
            f_20883_ = m_146908_();
            f_20885_ = m_146908_();
        } else if (!walkStopping()) {
            Vector3f source = rig.rootTravel(activeClip(), seconds);
            Vec3 locomotionOffset = new Vec3(source.x, source.y, source.z);
            Vec3 stepOffset = locomotionOffset.m_82546_(processedRoot);
            processedRoot = locomotionOffset;
            ValstraxAssaultRig.world(state.m_128457_("RootFrameYaw"))
                    .transformDirection(source.set((float) stepOffset.f_82479_,
                            (float) stepOffset.f_82480_, (float) stepOffset.f_82481_));
            Vec3 travel = new Vec3(source.x, source.y, source.z);
            double remaining = vector(state, "LocomotionGoal").m_82546_(m_20182_()).m_165924_();
            // Clamp the start step to the remaining horizontal distance so it does not pass the goal.
            if (stage() == Stage.MOVE_START && travel.m_165924_() > remaining) {
                travel = travel.m_82490_(remaining / Math.max(0.001, travel.m_165924_()));
            }
            m_6478_(MoverType.SELF, travel);
            m_20334_(0, m_20184_().f_82480_, 0);
        }
        ValstraxLocomotion.Turn turn = stage() == Stage.TURN
                ? ValstraxLocomotion.read(state) : null;
        // Stop stages use their stored length, turns their own duration, others the clip's
        // duration.
        float duration = stage() == Stage.MOVE_STOP && state.m_128441_("LocomotionStopTicks")
                ? state.m_128457_("LocomotionStopTicks")
                : (turn == null ? rig.duration(activeClip()) : turn.duration()) * 20.0F;
        if (stageAge(0) >= duration) {
            boolean resume = state.m_128471_("TurnResume");
            boolean run = state.m_128471_("LocomotionRun");
            Vec3 replacementGoal = vector(state, "LocomotionGoal");
            // A completed turn snaps to its final yaw and, inside a decision boundary, starts a
            // pending retreat, a turn attack, resumed locomotion or the next decision.
            if (stage() == Stage.TURN) {
                m_146922_(state.m_128457_("TurnStart") + state.m_128457_("TurnDelta"));
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
                decisionBoundary = true;
                try {
                    if (state.m_128471_("SpacingEntry")) {
                        LivingEntity target = m_5448_();
                        ValstraxRetreatPlan.Plan plan = groundTarget(target)
                                && state.m_128403_("RetreatTarget")
                                && target.m_20148_().equals(state.m_128342_("RetreatTarget"))
                                        ? ValstraxRetreatPlan.choose(this, target,
                                                state.m_128451_("RetreatAttack"))
                                        : null;
                        if (plan != null) {
                            startPlannedRetreat(target, plan);
                        } else {
                            change(Stage.IDLE);
                        }
                    } else if (state.m_128441_("TurnAttack")) {
                        LivingEntity target = m_5448_();
                        int move = state.m_128451_("TurnAttack");
                        if (groundTarget(target) && state.m_128403_("TurnAttackTarget")
                                && target.m_20148_().equals(state.m_128342_("TurnAttackTarget"))
                                && beginMove(target, move)) {
                            moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                            previousMove = lastMove;
                            lastMove = move;
                        } else {
                            change(Stage.IDLE);
                        }
                    } else if (resume) {
                        beginLocomotion(replacementGoal, run);
                    } else {
                        finishGroundAction();
                    }
                } finally {
                    decisionBoundary = false;
                }
            } else if (stage() == Stage.MOVE_START) {
                // Running resets the stance before the loop starts; navigation then takes over
                // toward the goal at 1.65 or 0.75.
                if (run) {
                    wingStance = false;
                }
                change(run ? Stage.RUN : Stage.WALK);
                m_21573_().m_26519_(replacementGoal.f_82479_,
                        replacementGoal.f_82480_, replacementGoal.f_82481_, run ? 1.65 : 0.75);
            } else {
                finishGroundAction();
            }
        }
        return true;
    }

    private void seekShore() {
        // Pushes upward by 0.09 each tick. Every 20 ticks it tries up to 20 random spots within 12
        // blocks horizontally and from 2 below to 4 above that pass the fluid, below-block and
        // two-block checks, pathing to the first.
        if (shallowWaterSteps()) {
            return;
        }
        m_20256_(m_20184_().m_82520_(0, 0.09, 0));
        if (f_19797_ % 20 != 0) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            BlockPos p = m_20183_().m_7918_(f_19796_.m_188503_(25) - 12,
                    f_19796_.m_188503_(7) - 2, f_19796_.m_188503_(25) - 12);
            if (m_9236_().m_46805_(p) && m_9236_().m_6425_(p).m_76178_()
                    && m_9236_().m_8055_(p.m_7495_()).m_60804_(m_9236_(), p.m_7495_())
                    && m_9236_().m_8055_(p).m_60795_()
                    && m_9236_().m_8055_(p.m_7494_()).m_60795_()
                    && m_21573_().m_26519_(p.m_123341_() + .5, p.m_123342_(),
                            p.m_123343_() + .5, 1.2)) {
                break;
            }
        }
    }

    private void tickMeleeWindows(String clip, boolean mirror, boolean ground) {
        // Strikes every window overlapped by the frames since the last tick. With previous frame
        // 30, frame 33 and a window from 31 to 40, first is (31−33)/3 ≈ −0.67 and last is 0, so
        // the sweep covers the later two thirds of the tick.
        float frame = activeSeconds(0) * 60.0F;
        float previous = activeSeconds(-1) * 60.0F;
        ValstraxMoves.Phase phase = movePhase();
        float duration = ValstraxAssaultRig.INSTANCE.duration(activeClip()) * 60.0F;
        float sampledFrames = Math.max(0.0001F, frame - previous);
        // Looping phases shift windows by whole clip lengths, so each cycle strikes again.
        boolean loop = phase != null && phase.loop() && duration > 0;
        int firstCycle = loop ? (int) Math.floor(previous / duration) : 0;
        int lastCycle = loop ? (int) Math.floor(frame / duration) : 0;
        for (int cycle = firstCycle; cycle <= lastCycle; cycle++) {
            for (ValstraxMeleeWindows.Window w : ValstraxMeleeWindows.windows(clip)) {
                float start = w.start() + (loop ? cycle * duration : 0);
                float end = w.end() + (loop ? cycle * duration : 0);
                if (frame < start || previous > end) {
                    continue;
                }
                // A new window slot clears hits and the impact footprint.
                if (strikeEvent != w.slot()) {
                    hit.clear();
                    strikeEvent = w.slot();
                    meleeImpactBounds = null;
                    meleeImpactSequence = -1L;
                    groundImpactEmitter.reset();
                }
                int mask = mirror ? ValstraxMeleeWindows.mirror(w.mask()) : w.mask();
                float first = Math.max(-1, (start - frame) / sampledFrames);
                float last = Math.min(0, (end - frame) / sampledFrames);
                slamHit = ValstraxAttackTimeline.doublePunch(clip) && w.slot() == 1;
                // Damage comes from the window, power and ride state, times 1.15 in rage.
                float amount = ValstraxAttackDamage.melee(w, powered(), ride.controlled())
                        * (rageTicks > 0 ? 1.15F : 1);
                groundStrikeMask(mask, amount, first, last, w.attack());
                if (ground) {
                    meleeGroundImpact(mask, first, last);
                }
            }
        }
    }

    private void groundStrike(int part, float amount) {
        groundStrikeMask(1 << part, amount);
    }

    private float strikeYaw(float partialTick) {
        // Move phases use RootFrameYaw plus the clip heading at that time; other stages
        // interpolate yaw with partialTick + 1, so −1 gives the previous yaw.
        float yaw = m_146908_();
        if (stage() == Stage.ACTION) {
            ValstraxMoves.Phase phase = movePhase();
            CompoundTag state = f_19804_.m_135370_(ACTION);
            yaw = state.m_128457_("RootFrameYaw") + ValstraxAssaultRig.INSTANCE.sourceHeading(
                    phase.clip(), activeSeconds(partialTick), phase.mirror());
        } else {
            yaw = Mth.m_14189_(partialTick + 1, f_19859_, m_146908_());
        }
        return yaw;
    }

    private ValstraxSurface.Pose strikePose(float partialTick, IntPredicate parts) {
        // Poses only visible bones whose part passes the filter.
        return SURFACE.pose(poseMatrices(partialTick), ValstraxAssaultRig.world(strikeYaw(partialTick)),
                bone -> visibleBone(bone) && parts.test(SURFACE.bone(bone).part()));
    }

    private List<CombatVolume> nativeStrikeVolumes(float partialTick, String attack, int mask) {
        // Extra attack-shape volumes at origin zero; callers translate them into place.
        return ValstraxAttackShapes.volumes(poseMatrices(partialTick),
                ValstraxAssaultRig.world(strikeYaw(partialTick)), Vec3.f_82478_, attack, mask, powered());
    }

    private void groundStrikeMask(int mask, float amount) {
        // The default range from −1 to 0 covers the whole last tick.
        groundStrikeMask(mask, amount, -1, 0);
    }

    private void groundStrikeMask(int mask, float amount, float first, float last) {
        groundStrikeMask(mask, amount, first, last, null);
    }

    private void groundStrikeMask(int partMask, float amount, float first, float last,
            String attack) {
        // Nothing happens for zero or negative damage.
        if(amount <= 0) return;
        // The torso parts are always added to the mask.
        int mask = ValstraxMeleeWindows.withTorso(partMask);
        IntPredicate parts = index -> (mask & 1 << index) != 0;
        Vec3 origin = geometryOrigin(0F);
        // linear is this tick's movement; negative ages place poses earlier along it.
        Vec3 linear = m_20182_().m_82546_(new Vec3(f_19854_, f_19855_, f_19856_));
        AABB bounds = null;
        ValstraxSurface.Pose[] poses = new ValstraxSurface.Pose[5];
        List<List<CombatVolume>> nativePoses = new ArrayList<>();
        Vec3[] origins = new Vec3[5];
        float maxQuarterDrift = 0;
        // Five poses at ages from last back to first, each with its origin and attack shapes; the
        // largest corner travel between neighbours widens the search box.
        for(int step = 0; step < poses.length; step++) {
            float age = Mth.m_14179_(step / 4F, last, first);
            poses[step] = strikePose(age, parts);
            nativePoses.add(nativeStrikeVolumes(age, attack, mask));
            origins[step] = origin.m_82549_(linear.m_82490_(age));
            if(step > 0) {
                Vec3 drift = origins[step].m_82546_(origins[step - 1]);
                maxQuarterDrift = Math.max(maxQuarterDrift, poses[step - 1].cornerTravel(poses[step],
                        new Vector3f((float) drift.f_82479_, (float) drift.f_82480_,
                                (float) drift.f_82481_), parts));
                maxQuarterDrift = Math.max(maxQuarterDrift, (float) ValstraxAttackShapes.travel(
                        nativePoses.get(step - 1), nativePoses.get(step), drift));
            }
            for(CombatVolume volume : nativePoses.get(step)) {
                AABB box = volume.bounds().m_82383_(origins[step]);
                bounds = bounds == null ? box : bounds.m_82367_(box);
            }
            for(int part = 0; part < 9; part++) {
                if(parts.test(part)) {
                    var poseBounds = poses[step].bounds(part);
                    if(poseBounds.isEmpty()) continue;
                    var local = poseBounds.get();
                    Vec3 partOrigin = origins[step];
                    AABB world = new AABB(partOrigin.f_82479_ + local.min().x, partOrigin.f_82480_ +
                            local.min().y, partOrigin.f_82481_ + local.min().z, partOrigin.f_82479_ +
                            local.max().x, partOrigin.f_82480_ + local.max().y, partOrigin.f_82481_ +
                            local.max().z);
                    bounds = bounds == null ? world : bounds.m_82367_(world);
                }
            }
        }
        if(bounds == null) return;
        AABB search = bounds.m_82400_(maxQuarterDrift + .1);
        // Candidates are searched 64 blocks beyond the swept box, then kept only if their box,
        // stretched back along their own last move, meets it.
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class,
                search.m_82400_(64.0), entity -> {
                    if(!mayDamage(entity) || hit.contains(entity.m_20148_())) return false;
                    AABB box = entity instanceof CombatBody carried ? carried
                            .combatBounds() : entity.m_20191_();
                    return box.m_82367_(box.m_82383_(contactTravel(entity).m_82490_(-1)))
                            .m_82381_(search);
                });
        if(candidates.isEmpty()) return;
        double queryDrift = candidates.stream().mapToDouble(entity -> contactTravel(entity)
                .m_82553_()).max().orElse(0);
        for(int quarter = 0; quarter < 4; quarter++) {
            Vec3 drift = origins[quarter + 1].m_82546_(origins[quarter]);
            float boundaryDrift = poses[quarter].cornerTravel(poses[quarter + 1],
                    new Vector3f((float) drift.f_82479_, (float) drift.f_82480_,
                            (float) drift.f_82481_), parts);
            boundaryDrift = Math.max(boundaryDrift, (float) ValstraxAttackShapes.travel(
                    nativePoses.get(quarter), nativePoses.get(quarter + 1), drift));
            // Sub-sample each quarter so no sample step moves more than 0.2 blocks.
            int segments = Mth.m_14045_((int) Math.ceil((boundaryDrift + queryDrift / 4)
                    / 0.2), 1, 32);
            // Segments per quarter come from pose travel plus a quarter of the fastest candidate's
            // movement in 0.2-block steps, 1 to 32: 0.9 blocks of travel gives 5.
            for(int index = 0; index <= segments; index++) {
                float age = -Mth.m_14179_((quarter + (float) index / segments) / 4F, last, first);
                ValstraxSurface.Pose pose = index == 0 ? poses[quarter] : index == segments ?
                        poses[quarter + 1] : strikePose(-age, parts);
                Vec3 poseOrigin = origin.m_82546_(linear.m_82490_(age));
                List<CombatVolume> poseNative = index == 0 ? nativePoses.get(quarter) :
                        index == segments ? nativePoses.get(quarter + 1) :
                        nativeStrikeVolumes(-age, attack, mask);
                for(LivingEntity entity : candidates) {
                    if(hit.contains(entity.m_20148_()) || !mayDamage(entity)) continue;
                    AABB box = entity instanceof CombatBody carried ? carried.combatBounds() : entity
                            .m_20191_();
                    // Each victim is moved back along its own motion by the same share of the
                    // tick, and the volumes are shifted to meet it there.
                    Vec3 shift = contactTravel(entity).m_82490_(age);
                    List<CombatVolume> volumes = combatVolumes(pose, poseOrigin, box.m_82383_(shift
                            .m_82490_(-1)), parts);
                    if(!poseNative.isEmpty()) {
                        volumes = new ArrayList<>(volumes);
                        for(CombatVolume volume : poseNative) volumes.add(ValstraxAttackShapes
                                .translate(volume, poseOrigin));
                    }
                    if(shift.m_82556_() > 1e-12) {
                        ArrayList<CombatVolume> moved = new ArrayList<>(volumes.size());
                        for(CombatVolume volume : volumes) moved.add(ValstraxAttackShapes.translate(
                                volume, shift));
                        volumes = moved;
                    }
                    CombatQueries.Contact contact = CombatQueries.contact(volumes, entity);
                    if(contact == null) continue;
                    // A block between the contact and the victim's side stops the hit.
                    Vec3 actual = contact.point().m_82546_(shift);
                    Vec3 side = entity instanceof CombatBody ? actual.m_165921_(poseOrigin,
                            .01) : entity.m_20191_().m_82399_().m_82546_(shift);
                    if(m_9236_().m_45547_(new ClipContext(actual.m_165921_(side, .001), side,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                            .m_6662_() != HitResult.Type.MISS) continue;
                    float before = entity.m_21223_();
                    // A landed hit records the victim, applies the melee reaction, the slam push
                    // when set, and ride credit.
                    if(contact.hurt(entity, m_269291_().m_269333_(this), ValstraxDefaults.attack(
                            amount))) {
                        successfulAttack(entity, before);
                        hit.add(entity.m_20148_());
                        ValstraxHitReactions.melee(this).apply(entity, contact.point(), this);
                        if(slamHit && !ControlEffects.immune(entity)) {
                            Vec3 fall = entity.m_20184_();
                            entity.m_20334_(fall.f_82479_, Math.min(fall.f_82480_, -.65), fall
                                    .f_82481_);
                            entity.f_19864_ = true;
                        }
                        ride.dealtDamage();
                    }
                }
                // Stops early once every candidate is hit or no longer valid.
                if(candidates.stream().allMatch(entity -> hit.contains(entity.m_20148_()) ||
                        !mayDamage(entity))) return;
            }
        }
    }

    /** Movement since the last tick; zero on the first tick and for teleport-sized jumps. */
    private static Vec3 contactTravel(LivingEntity entity) {
        // New entities report no movement; 256 is 16 blocks squared.
        if(entity.f_19797_ == 0) return Vec3.f_82478_;
        Vec3 frame = entity.m_20182_().m_82546_(new Vec3(entity.f_19854_, entity.f_19855_,
                entity.f_19856_));
        return frame.m_82556_() > 256 ? Vec3.f_82478_ : frame;
    }

    private void face(Vec3 target) {
        // Turns up to 12 degrees when flying, 5 when walking or running and 15 otherwise; tiny
        // offsets leave the yaw as is.
        Vec3 delta = target.m_82546_(m_20182_());
        if(delta.m_165925_() > .001) {
            float desired = (float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
            m_146922_(Mth.m_14148_(m_146908_(), desired, flying() ? 12F : stage() == Stage.WALK ||
                    stage() == Stage.RUN ? 5F : 15F));
            f_20883_ = m_146908_(); f_20885_ = m_146908_();
        }
    }

    private boolean clear(Vec3 from, Vec3 to) {
        // Samples every 0.75 blocks at most, so 3 blocks gives 4 steps and 5 boxes, each 2.4 wide
        // and spanning 0.08 to 4.5 above the point. Each must be inside the border and height
        // range, in loaded chunks and free of collisions; failures record lastFailure.
        int steps = Math.max(1, (int)Math.ceil(from.m_82554_(to) / 0.75D));
        for(int i = 0; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, (double)i / steps);
            AABB box = new AABB(point.f_82479_ - 1.2F, point.f_82480_ + .08, point.f_82481_ - 1.2F,
                point.f_82479_ + 1.2F, point.f_82480_ + 4.5F, point.f_82481_ + 1.2F);
            if(!m_9236_().m_6857_().m_61935_(box)
                    || point.f_82480_ < m_9236_().m_141937_()
                    || box.f_82292_ >= m_9236_().m_151558_()) return false;
            for(int chunkX = BlockPos.m_274561_(box.f_82288_, 0D, 0D).m_123341_() >> 4;
                chunkX <= BlockPos.m_274561_(box.f_82291_, 0D, 0D).m_123341_() >> 4; chunkX++)
                    for(int chunkZ = BlockPos.m_274561_(0D, 0D, box.f_82290_).m_123343_() >> 4;
                            chunkZ <= BlockPos.m_274561_(0D, 0D, box.f_82293_).m_123343_() >> 4;
                            chunkZ++)
                        if(!m_9236_().m_7232_(chunkX, chunkZ)) {
                            lastFailure = "unloaded chunk " + chunkX + "," + chunkZ; return false;
                        }
            if(m_9236_().m_186434_(this, box).iterator().hasNext()) {
                lastFailure = "blocked corridor at " + point; return false;
            }
        }
        return true;
    }

    public void abortAssault() {
        // Server only and only mid-assault. A sky arrival without its impact is removed; otherwise
        // it returns home if clear, may retry after 100 ticks and idles with gravity on.
        if(m_9236_().f_46443_ || available()) return;
        if(newArrival && !impactDelivered) { m_146870_(); return; }
        Vec3 onGround = home;
        if(clear(onGround, onGround)) m_146884_(onGround);
        nextAssault = m_9236_().m_46467_() + 100L;
        change(Stage.IDLE);
        m_20242_(false);
    }

    private void queueHalfHealthAssault() {
        // Flags the assault once health is at or below half, unless already used.
        if(m_9236_().f_46443_ || !m_6084_() || halfHealthAssaultUsed) return;
        if(m_21223_() <= m_21233_() * .5F) halfHealthAssaultPending = true;
    }

    @Override public void m_8119_() {
        // The parent tick is wrapped by tickNativeRidingPose, and ride collision runs after it.
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    private void tickNativeRidingPose() {
        // Falling part reactions under m_21525_() still get one m_7023_ physics step, with
        // reactionPhysics forcing m_21515_.
        if(!m_9236_().f_46443_ && m_6084_() && !reviewFrozen() && m_21525_() &&
                partReaction() && partFall(stage())) {
            reactionPhysics = true;
            try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
        }
        queueHalfHealthAssault();
        // A frozen frame holds position and pose: velocity is zeroed before and after the parent
        // tick and gravity is off.
        if(reviewFrozen()) {
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            super.m_8119_();
            m_20256_(Vec3.f_82478_);
            updateParts();
            return;
        }
        MonsterTerrainNavigation.beforeTick(this);
        // Flying server ticks clear velocity before the parent tick unless CommonEvents disables
        // this entity.
        if(!m_9236_().f_46443_ && flying() && m_20068_() && !CommonEvents.disabled(this))
            m_20256_(Vec3.f_82478_);
        super.m_8119_();
        tickBehavior();
        tickLocomotionClock();
        tickMoveVisuals();
        updateParts();
        if(!m_9236_().f_46443_) {
            // Power counts down and is released at zero.
            if(powered()) {
                if(poweredTicks > 0) poweredTicks--;
                if(poweredTicks == 0) releaseDragonPower();
            }
            // Contact history gains one pose per tick, newest first, and drops entries over 2
            // ticks old.
            if(m_6084_() && !hiddenInSky()) {
                long tick = m_9236_().m_46467_();
                while(!contactHistory.isEmpty() && tick - contactHistory.peekLast().tick() > 2L)
                    contactHistory.removeLast();
                if(contactHistory.isEmpty() || contactHistory.peekFirst().tick() != tick)
                    contactHistory.addFirst(new ContactPose(surfacePose(0F), geometryOrigin(0F),
                            tick));
            } else contactHistory.clear();
        }
        if(!m_9236_().f_46443_) {
            // The boss bar follows the name, health fraction and living state each tick.
            boss.m_6456_(combatName());
            boss.m_142711_(Math.max(0, m_21223_() / m_21233_()));
            boss.m_8321_(m_6084_());
        }
    }

    @Override public boolean m_6109_() {
        // Forced true on the server under m_21525_() with no controlling passenger, during fall
        // stages and during grounded action phases.
        return !m_9236_().f_46443_ && m_21525_() && m_6688_() == null && (stage() == Stage.FALL_START
                || stage() == Stage.FALL_TURN || stage() == Stage.FALL_LOOP || stage() == Stage
                .FALL_LAND || stage() == Stage.ACTION && !m_20068_()) || super.m_6109_();
    }

    public Component combatName() {
        // Appends the enraged and powered suffix keys.
        MutableComponent name = Component.m_237115_("entity.mhr.valstrax");
        if(enraged()) name.m_7220_(Component.m_237115_("boss.mhr.valstrax.enraged"));
        if(powered()) name.m_7220_(Component.m_237115_("boss.mhr.valstrax.powered"));
        return name;
    }

    @Override public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        boss.m_6456_(combatName());
        boss.m_6543_(player);
    }

    @Override public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        boss.m_6539_(player);
    }

    private void tickBehavior() {
        // Server sounds run while alive and through the death clip.
        if (!this.m_9236_().f_46443_ && (this.m_6084_() || this.stage() == Stage.DEATH
                && this.stageAge(0.0f) <= Stage.DEATH.ticks)) this.tickSourceSounds();
        if (this.m_9236_().f_46443_) {
            // A fresh dive owns its own vapor. Never stretch the previous ballistic sample into it.
            Stage current = this.stage();
            // Clients collect the comet trail during ascent, circle and dive; a new dive or a jump
            // over 32 blocks clears it, points closer than about 0.14 blocks (0.02 squared) are
            // skipped, and at most 48 remain.
            if (current == Stage.DIVE && this.trailStage != Stage.DIVE) this.visualTrail.clear();
            if (this.m_6084_() && (current == Stage.ASCENT || current == Stage.CIRCLE
                    || current == Stage.DIVE)) {
                Vec3 point = this.geometryOrigin(0.0f);
                if (!this.visualTrail.isEmpty()
                        && this.visualTrail.peekFirst().m_82557_(point) > 32.0 * 32.0)
                    this.visualTrail.clear();
                if (this.visualTrail.isEmpty()
                        || this.visualTrail.peekFirst().m_82557_(point) > 0.02)
                    this.visualTrail.addFirst(point);
                while (this.visualTrail.size() > 48)
                    this.visualTrail.removeLast();
            } else {
                if (!this.m_6084_() || this.cometTrailFade(0.0f) <= 0.0f) this.visualTrail.clear();
            }
            this.trailStage = current;
            return;
        }
        // Rage expiry notifies MonsterRage.
        if (this.rageTicks > 0 && --this.rageTicks == 0) MonsterRage.finished(this);
        MonsterKnockdown.observeNativeDown(this, this.nativeKnockdownPose());
        // Stagger buildup resets while protected or in grace.
        if (MonsterKnockdown.protectedFromBuildup(this) || this.staggerGrace > 0) partState.resetStagger();
        if (StatusEngine.controlled(this)) return;
        if (MonsterKnockdown.tick(this)) return;
        // A flash interrupts once, then holds the monster without a target; its end reopens ground
        // decisions.
        if (HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH) {
            if (!this.flashOwned) {
                this.flashOwned = true; this.moveQueue.clear(); this.m_6710_(null);
                this.targetId = null; this.m_21573_().m_26573_();
                if (this.activeLaser != null) { this.activeLaser.m_146870_(); this.activeLaser = null; }
                if (!this.flying() && this.m_20096_()) this.change(Stage.FLINCH);
                else this.beginMonsterKnockdown();
            }
            if (!this.available()) this.tickMove();
            this.m_6710_(null); this.targetId = null; this.m_21573_().m_26573_(); return;
        } else if (this.flashOwned) { this.flashOwned = false; this.groundCooldown = 0; }
        // Part reactions own the tick and count grace down.
        if (this.partReaction()) {
            if (this.staggerGrace > 0) this.staggerGrace--;
            this.advancePartReaction(); return;
        }
        if (MonsterTerrainNavigation.active(this)) return;
        this.observeTarget();
        // The intake cooldown only falls while engaging a target unpowered and not sleeping or
        // inhaling.
        if (this.groundTarget(this.m_5448_()) && !this.ride.controlled() && !this.ride.ready()
                && this.stage() != Stage.SLEEP && !this.powered() && this.stage() != Stage.INTAKE_START
                && this.stage() != Stage.INTAKE && this.stage() != Stage.INTAKE_END
                && this.intakeCooldown > 0) this.intakeCooldown--;
        if (this.roarCooldown > 0) this.roarCooldown--;
        if (this.staggerGrace > 0) this.staggerGrace--;
        if (this.evadeCooldown > 0) this.evadeCooldown--;
        // The ride, death, departure and ground logic can each claim the tick; the rest handles
        // flight.
        if (this.ride.tick() || !this.m_6084_() || this.tickDeparture() || this.tickGround()) return;
        // The jet demo rises 5 blocks with smoothstep, holds, then sinks over 28 ticks.
        if (this.jetDemo()) {
            int age = (int) this.stageAge(0.0f); Stage state = this.stage();
            double u = Math.min(1.0, age / (double) state.ticks);
            Vec3 desired = switch (state) {
                case JET_START -> this.home.m_82520_(0.0, 5.0 * u * u * (3.0 - 2.0 * u), 0.0);
                case JET_HOLD -> this.home.m_82520_(0.0, 5.0, 0.0);
                default -> this.home.m_82520_(0.0, 5.0 * (1.0 - Math.min(1.0, age / 28.0)), 0.0);
            };
            if (this.flightMove(desired) && age >= state.ticks) this.changeContinuous(state == Stage.JET_START
                    ? Stage.JET_HOLD : state == Stage.JET_HOLD ? Stage.JET_END : Stage.IDLE);
            return;
        }
        LivingEntity target = this.victim();
        // Before the impact, a lost or invalid target aborts unless already diving.
        if (!this.impactDelivered && this.stage() != Stage.DIVE && !this.valid(target)) { this.abortAssault(); return; }
        int age = (int) this.stageAge(0.0f); Stage state = this.stage();
        Vec3 desired = this.m_20182_();
        double u = Math.min(1.0, age / (double) Math.max(1, state.ticks));
        switch (state) {
            // Takeoff rises only after tick 44, by 0.5×lift²; at its end it moves once more before
            // continuing to CLIMB.
            case TAKEOFF -> {
                if (target != null) this.face(target.m_20182_());
                double lift = Math.max(0.0, (age - 44) / 2.0);
                desired = this.phaseFrom.m_82520_(0.0, 0.5 * lift * lift, 0.0);
                if (age >= state.ticks) {
                    if (!this.flightMove(desired)) return;
                    this.changeContinuous(Stage.CLIMB);
                    return;
                }
            }
            case CLIMB -> {
                if (target != null) this.face(target.m_20182_());
                // Climb rises 8×u² over 11 ticks; ascent moves linearly to the orbit start; circle
                // follows orbitTravel along the half circle; dive eases with diveTravel.
                desired = this.phaseFrom.m_82520_(0.0, 8.0 * u * u, 0.0);
            }
            case ASCENT -> desired = this.phaseFrom.m_165921_(this.sky.m_82520_(18.0, 0.0, 0.0), u);
            case CIRCLE -> {
                double a = this.orbitTravel(age) * Math.PI;
                desired = this.sky.m_82520_(18.0 * Math.cos(a), 0.0, 18.0 * Math.sin(a));
            }
            case DIVE -> desired = this.phaseFrom.m_165921_(this.impact, diveTravel(u));
            case SKY_WAIT -> { desired = this.phaseFrom; if (target != null) this.face(target.m_20182_()); }
            // Recovery moves by the clip's horizontal root travel; at its end the next assault
            // waits 900 ticks and summon state clears.
            case RECOVER -> {
                Vector3f recoveryTravel = ValstraxAssaultRig.INSTANCE.rootTravel(this.activeClip(),
                        this.activeSeconds(0.0f));
                Vec3 recoveryRoot = new Vec3(recoveryTravel.x, recoveryTravel.y, recoveryTravel.z);
                Vec3 recoveryDelta = recoveryRoot.m_82546_(this.processedRoot);
                this.processedRoot = recoveryRoot;
                ValstraxAssaultRig.world(this.m_146908_()).transformDirection(recoveryTravel.set(
                        (float) recoveryDelta.f_82479_, 0.0f, (float) recoveryDelta.f_82481_));
                this.m_6478_(MoverType.SELF, new Vec3(recoveryTravel.x, 0.0, recoveryTravel.z));
                if (age >= state.ticks) {
                    this.nextAssault = this.m_9236_().m_46467_() + 900L;
                    this.summoned = false; this.newArrival = false; this.ownerId = null;
                    this.m_6710_(this.victim()); this.change(Stage.IDLE);
                }
                return;
            }
            default -> { }
        }
        Vec3 before = this.m_20182_();
        // flightMove teleports to the path position after a corridor check; a failure aborts.
        if (this.flightMove(desired)) {
            // Dive ticks sweep body damage.
            if (state == Stage.DIVE) this.sweepDamage(before, desired);
            if (state != Stage.SKY_WAIT && state != Stage.TAKEOFF && state != Stage.CLIMB
                    && state != Stage.DIVE && state != Stage.ASCENT) this.face(desired.m_82549_(desired.m_82546_(before)));
            // Stage chain: climb, ascent, circle, sky wait, dive, recover. The dive target is
            // fixed at the end of sky wait, and the assault aborts if it lies over 96 blocks from
            // home or the way is blocked.
            if (age >= state.ticks) {
                switch (state) {
                    case TAKEOFF -> { }
                    case CLIMB -> this.changeContinuous(Stage.ASCENT);
                    case ASCENT -> this.changeContinuous(Stage.CIRCLE);
                    case CIRCLE -> this.changeContinuous(Stage.SKY_WAIT);
                    case SKY_WAIT -> {
                        this.impact = target.m_20182_();
                        if (this.impact.m_82557_(this.home) > 96.0 * 96.0
                                || !this.clear(this.m_20182_(), this.impact)) { this.abortAssault(); return; }
                        this.syncImpact();
                        this.face(this.impact); this.changeContinuous(Stage.DIVE);
                    }
                    case DIVE -> { this.deliverImpact(); this.changeContinuous(Stage.RECOVER); }
                    default -> { }
                }
            }
        }
    }

    /** Travel of the current dive, or of a damaging rush move; zero otherwise. */
    public Vec3 chargeTravel() {
        CompoundTag action = this.f_19804_.m_135370_(ACTION);
        if (this.stage() == Stage.DIVE && action.m_128441_("AssaultDiveFrom"))
            return this.impactPosition().m_82546_(vector(action, "AssaultDiveFrom"));
        ValstraxMoves.Phase phase = this.movePhase();
        return this.stage() == Stage.ACTION && phase != null && "rush".equals(phase.effect()) && phase.damage() > 0.0f
                ? vector(action, "ChargeTravel") : Vec3.f_82478_;
    }

    private boolean flightMove(Vec3 to) {
        // A blocked corridor aborts the assault.
        if (!this.clear(this.m_20182_(), to)) { this.abortAssault(); return false; }
        this.m_146884_(to); this.m_20256_(Vec3.f_82478_); return true;
    }

    public static double distanceToSegmentSquared(Vec3 p, Vec3 a, Vec3 b) {
        // Projects onto segment ab, clamped to its ends; a degenerate segment uses a. For
        // p=(1,1,0), a=(0,0,0), b=(2,0,0), t is 0.5, the nearest point (1,0,0) and the squared
        // distance 1.
        Vec3 ab = b.m_82546_(a); double axis = ab.m_82556_();
        double t = axis < 1.0e-10 ? 0.0
                : Math.max(0.0, Math.min(1.0, p.m_82546_(a).m_82526_(ab) / axis));
        return p.m_82557_(a.m_82549_(ab.m_82490_(t)));
    }

    private boolean mayDamage(LivingEntity e) {
        // Never itself, allies by m_20363_ or m_7307_, dead or m_5833_ entities, or m_7500_
        // players; summoned monsters follow owner rules.
        if (e == this || this.m_20363_(e) || this.m_7307_(e) || !e.m_6084_() || e.m_5833_()
                || e instanceof Player p && p.m_7500_()) return false;
        if (this.summoned && !ValstraxSummoning.mayHit((ServerLevel) this.m_9236_(), this.ownerId, e)) return false;
        // While a player rides, other players are hit only where the rider may hit them.
        return !(RideAttachments.rider(this) instanceof ServerPlayer rider)
                || !(e instanceof Player) || ValstraxSummoning.mayHit(
                (ServerLevel) this.m_9236_(), rider.m_20148_(), e);
    }

    /**
     * Public form of mayDamage for energy entities.
     */
    public boolean canDamageWithEnergy(LivingEntity e) { return this.mayDamage(e); }

    private void damage(LivingEntity e, float amount, Vec3 origin) { this.damage(e, amount, origin, null); }

    private void damage(LivingEntity e, float amount, Vec3 origin, CombatQueries.Contact contact) {
        // Each entity is damaged at most once per hit set; a contact routes the damage through its
        // part.
        if (!this.mayDamage(e) || this.hit.contains(e.m_20148_())) return;
        float before = e.m_21223_();
        DamageSource source = this.m_269291_().m_269333_(this);
        float scaled = ValstraxDefaults.attack(amount);
        if (contact == null ? e.m_6469_(source, scaled)
                : contact.hurt(e, source, scaled)) {
            this.successfulAttack(e, before);
            this.hit.add(e.m_20148_());
            ValstraxHitReactions.melee(this).apply(e, origin, this); this.ride.dealtDamage();
        }
    }

    private void sweepDamage(Vec3 from, Vec3 to) {
        // Body strike with the fixed mask 447 over the whole last tick.
        this.groundStrikeMask(447, ValstraxAttackDamage.body(16));
    }

    /** Lands the comet once: impact sound, ground impact and shell damage inside the impact radius. */
    private void deliverImpact() {
        // Only the first call acts. A short floor ray picks the impact sound variant; ground
        // impact and shell damage use COMET_IMPACT_RADIUS around a point 0.08 up.
        if (this.impactDelivered) return; this.impactDelivered = true;
        BlockHitResult floor = this.m_9236_().m_45547_(new ClipContext(
                this.m_20182_().m_82520_(0.0, 0.15, 0.0), this.m_20182_().m_82520_(0.0, -0.6, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        ValstraxSounds.assaultImpact(this, this.m_20182_(), floor.m_6662_() != HitResult.Type.MISS);
        this.groundImpact(this.m_20182_(), ValstraxScale.COMET_IMPACT_RADIUS);
        Vec3 center = this.m_20182_().m_82520_(0.0, 0.08, 0.0);
        double radius = ValstraxScale.COMET_IMPACT_RADIUS;
        for (LivingEntity e : CombatQueries.candidates(this.m_9236_(),
                new AABB(center, center).m_82400_(radius), this::mayDamage)) {
            Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(e, center, center, radius);
            // Only contacts visible from the impact center are hit.
            if (contact.isPresent() && ValstraxEnergyCollision.visible(this.m_9236_(), this, center,
                    contact.get().point())) {
                this.damage(e, ValstraxAttackDamage.shell(5), center, new CombatQueries.Contact(
                        contact.get().part(), contact.get().point()));
            }
        }
    }

    public Matrix4f[] poseMatrices(float partial) {
        // Pose matrices come from the synced stage inputs, so both sides build the same pose.
        return this.poses.matrices(this, partial, new ValstraxPoseController.State(
                this.f_19804_.m_135370_(START), this.f_19804_.m_135370_(ELEVATION), this.f_19804_.m_135370_(PREVIOUS),
                this.f_19804_.m_135370_(PREVIOUS_AGE), this.f_19804_.m_135370_(ACTION)));
    }

    @Override public Vec3 soundBonePosition(String bone) {
        // Bone translation rotated by yaw and offset from the geometry origin.
        int index = ValstraxAssaultRig.INSTANCE.boneIndex(bone);
        Vector3f point = this.poseMatrices(0.0f)[index].getTranslation(new Vector3f());
        float yaw = this.m_9236_().f_46443_ ? Mth.m_14189_(0.0f, this.f_19859_, this.m_146908_()) : this.m_146908_();
        ValstraxAssaultRig.world(yaw).transformPosition(point);
        return this.geometryOrigin(0.0f).m_82520_(point.x, point.y, point.z);
    }

    static boolean groundedRecovery(Stage s) {
        // Grounded recovery stages: intake failure, down, get-up and falls.
        return s == Stage.INTAKE_FAIL || s == Stage.DOWN || s == Stage.DOWN_WAIT || s == Stage.GET_UP
                || s == Stage.FALL_START || s == Stage.FALL_TURN || s == Stage.FALL_LOOP || s == Stage.FALL_LAND;
    }

    static float clipSeconds(Stage stage, float ticks) {
        // Stages declared from DOWN onward with positive length, except DOWN_WAIT and INTAKE, and
        // the ground attacks stretch their clip over the stage length, as do some flight stages;
        // everything else plays at 20 ticks per second. DOWN at 20 of 40 ticks sits at half its
        // clip. This depends on declaration order.
        return stage.ordinal() >= Stage.DOWN.ordinal() && stage.ticks > 0
                && stage != Stage.DOWN_WAIT && stage != Stage.INTAKE
                ? ticks / stage.ticks * ValstraxAssaultRig.INSTANCE.duration(stage.clip)
                : groundAttack(stage) ? ticks / Math.max(1, stage.ticks) * ValstraxAssaultRig.INSTANCE.duration(stage.clip)
                : switch (stage) {
                    case RECOVER, TAKEOFF, CLIMB, JET_START, JET_END ->
                            ticks / Math.max(1, stage.ticks) * ValstraxAssaultRig.INSTANCE.duration(stage.clip);
                    default -> ticks / 20.0f;
                };
    }

    public String sourceSoundMotion() { return ValstraxAssaultRig.INSTANCE.source(this.activeClip()); }
    public float sourceSoundSeconds(float partial) { return this.activeSeconds(partial); }
    public boolean sourceSoundLooping() {
        // Looping when either the rig clip or the move phase loops.
        return ValstraxAssaultRig.INSTANCE.nativeRig().clip(this.activeClip()).loop()
                || this.movePhase() != null && this.movePhase().loop();
    }

    /** Counter bumped by every audio reset. */
    public long audioGeneration() { return this.f_19804_.m_135370_(ACTION).m_128454_("AudioGeneration"); }

    private void resetAudio() {
        // Hard-resets sounds and bumps AudioGeneration.
        CreatureSoundNetwork.reset(this, true);
        CompoundTag animation = this.f_19804_.m_135370_(ACTION).m_6426_();
        animation.m_128356_("AudioGeneration", this.audioGeneration() + 1L);
        this.f_19804_.m_135381_(ACTION, animation);
    }

    public long actionGeneration() { return this.f_19804_.m_135370_(ACTION).m_128454_("Generation"); }

    private void tickSourceSounds() {
        if (this.reviewFrozen()) return;
        // Fires cues crossed between the last and current clip time, including loop wraps, plus
        // timed Spot cues whose start falls inside that window.
        String source = this.sourceSoundMotion(); float now = this.sourceSoundSeconds(0.0f);
        ValstraxSoundTimeline timeline = ValstraxSounds.TIMELINE;
        if (!source.isEmpty()) {
            float duration = ValstraxAssaultRig.INSTANCE.duration(this.activeClip());
            boolean loop = this.sourceSoundLooping();
            for (ValstraxSoundTimeline.Fired event : timeline.crossed(source, this.soundSeconds, now,
                    duration, loop)) this.playSourceCue(event.cue());
            // Timed spot cues fire when their start falls inside this tick's window.
            for (ValstraxSoundTimeline.Cue cue : timeline.cues(source)) {
                if (cue.kind() == ValstraxSoundTimeline.Kind.TIMED && "Spot".equals(cue.timedType())
                        && cue.start() > this.soundSeconds && cue.start() <= now) this.playSourceCue(cue);
            }
        }
        // The new time becomes the next window's start.
        this.soundSeconds = now;
    }

    private void playSourceCue(ValstraxSoundTimeline.Cue cue) {
        // One trigger value is never played; RECOVER passes 4 instead of 2.
        if (cue.trigger() != 2679301587L) ValstraxSounds.nativeCue(this, Long.toString(cue.trigger()),
                this.m_20182_(), this.stage() == Stage.RECOVER ? 4.0f : 2.0f);
    }

    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_6783_(double distance) { return distance < 256.0 * 256.0; }

    private static void vector(CompoundTag tag, String key, Vec3 v) {
        // Stores a vector as a nested compound with X, Y and Z.
        CompoundTag n = new CompoundTag(); n.m_128347_("X", v.f_82479_); n.m_128347_("Y", v.f_82480_); n.m_128347_("Z", v.f_82481_); tag.m_128365_(key, n);
    }

    private static Vec3 vector(CompoundTag tag, String key) {
        CompoundTag n = tag.m_128469_(key); return new Vec3(n.m_128459_("X"), n.m_128459_("Y"), n.m_128459_("Z"));
    }

    /**
     * Each stage pairs a clip name with a length in ticks; 0 marks stages timed another way, by
     * loops, clips or locomotion. Saves and sync use ordinals, so order matters, and clipSeconds
     * compares ordinals against DOWN.
     */
    public enum Stage {
        IDLE("idle", 0), TAKEOFF("takeoff", 46), CLIMB("climb", 11), CIRCLE("sky_wait", 60), SKY_WAIT("sky_wait", 25),
        DIVE("dive", 22), RECOVER("landing", 72),
        JET_START("takeoff", 46),
        JET_HOLD("sky_wait", 80),
        JET_END("landing", 72),
        ASCENT("ascent", 20), WALK("walk", 0), BITE_START("bite_start", 12), BITE("bite", 50),
        PUNCH_START("punch_start", 11), PUNCH("punch", 24), PUNCH_WING("punch_wing", 77),
        DEATH("death", 201),
        ACTION("idle", 0), DOWN("em086_05_03015", 40), DOWN_WAIT("em086_05_03016_loop", 80),
        GET_UP("em086_05_03017", 45), INTAKE("em086_05_04073_loop", 100),
        SLEEP_START("em086_05_04007", 50), SLEEP("em086_05_04008_loop", 0), WAKE("em086_05_04009", 50),
        RIDE_READY("em086_05_05019_loop", 0), RIDE_IDLE("em086_05_05009_loop", 0), RIDE_WALK("em086_05_05022_loop", 0),
        INTAKE_START("em086_05_04071", 40), INTAKE_END("em086_05_04074", 36),
        ROAR("em086_05_04013", 109),
        RIDE_START("em086_05_05018", 32),
        RIDE_RISE("em086_05_03017", 40),
        MODE_WI("em086_05_00146", 44),
        MODE_RO("em086_05_00147", 44),
        FALL_START("em086_05_03074", 6),
        FALL_TURN("em086_05_03075", 14),
        FALL_LOOP("em086_05_03076_loop", 0),
        FALL_LAND("em086_05_03077", 36),
        FLINCH("em086_05_03001", 25),
        FLINCH_WING("em086_05_03002", 18),
        INTAKE_FAIL("em086_05_03131", 55),

        TERRAIN_JUMP_START("em086_05_04056", 11),
        TERRAIN_JUMP_RISE("em086_05_04057", 11),
        TERRAIN_JUMP_AIR("em086_05_04058_loop", 0),
        TERRAIN_JUMP_LAND("em086_05_04059", 27),
        TURN("em086_05_00098", 0),
        MOVE_START("em086_05_00043", 0),
        RUN("em086_05_00071_loop", 0),
        MOVE_STOP("em086_05_00073", 0),
        RIDE_EVADE("em086_05_05029", 0),
        RIDE_WALL("em086_05_05026", 64),
        COMBAT_RETREAT("em086_05_05004", 0),
        TERRAIN_JUMP_DOWN_START("em086_05_04060", 11),
        TERRAIN_JUMP_DOWN_RISE("em086_05_04061", 10),
        TERRAIN_JUMP_DOWN_AIR("em086_05_04062_loop", 0),
        TERRAIN_JUMP_DOWN_LAND("em086_05_04063", 26);

        public final String clip;
        public final int ticks;
        Stage(String clip, int ticks) {
            this.clip = clip;
            this.ticks = ticks;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves stage by ordinal and age rather than START, so load can rebase it on the world
        // time then. RootSpaceVersion 2 marks the current root-travel space.
        super.m_7380_(tag);
        MonsterTerrainNavigation.save(this, tag);
        CompoundTag n = new CompoundTag();
        n.m_128405_("Stage", stage().ordinal());
        n.m_128405_("Age", (int) Math.max(0L,
                m_9236_().m_46467_() - f_19804_.m_135370_(START)));
        n.m_128350_("LocomotionClock",
                f_19804_.m_135370_(LOCO_CLOCK));
        n.m_128379_("Summoned", summoned);
        n.m_128379_("New", newArrival);
        n.m_128379_("Impact", impactDelivered);
        n.m_128356_("Next", nextAssault);
        n.m_128379_("HalfHealthAssaultPending",
                halfHealthAssaultPending);
        n.m_128379_("HalfHealthAssaultUsed",
                halfHealthAssaultUsed);
        n.m_128350_("Elevation", f_19804_.m_135370_(ELEVATION));
        vector(n, "ProcessedRoot", processedRoot);
        n.m_128405_("RootSpaceVersion", 2);
        n.m_128405_("GroundCooldown", groundCooldown);
        n.m_128379_("SummonResident", summonResident);
        n.m_128405_("NoDamageTicks", noDamageTicks);
        n.m_128379_("Departing", departing);
        vector(n, "DepartureEnd", departureEnd);
        rest.save(n);
        corpse.save(n);
        n.m_128365_("Rewards", rewards.save());
        n.m_128405_("CorpseTicks", corpseTicks);
        n.m_128379_("DeathDrops", deathDrops);
        n.m_128405_("PendingDeathExperience", pendingDeathExperience);
        n.m_128379_("TailLost", f_19804_.m_135370_(TAIL_LOST));
        n.m_128405_("PoweredTicks", poweredTicks);
        n.m_128405_("FlinchCount", flinchCount);
        n.m_128379_("WingStance", wingStance);
        n.m_128405_("StanceUses", stanceUses);
        n.m_128405_("RoarCooldown", roarCooldown);
        n.m_128405_("StaggerGrace", staggerGrace);
        n.m_128405_("NativePartsSchema", 1);
        for (int i = 0; i < nativePartHigh.length; i++) {
            n.m_128405_("NativePartHigh" + i, nativePartHigh[i]);
        }

        n.m_128379_("CombatEngaged", combatEngaged);
        n.m_128379_("RoarPending", roarPending);
        n.m_128365_("Ride", ride.save());
        n.m_128405_("EcologyIdle", ecologyIdle);
        n.m_128379_("Retreating", retreating);
        if (nest != null) n.m_128356_("Nest", nest.m_121878_());
        n.m_128405_("LastMove", lastMove);
        n.m_128405_("PreviousMove", previousMove);
        n.m_128405_("RecoveryRepeat", recoveryRepeat);
        n.m_128365_("Action", f_19804_.m_135370_(ACTION));
        n.m_128379_("Powered", powered());
        n.m_128405_("Rage", rageTicks);
        n.m_128405_("IntakeCooldown", intakeCooldown);
        n.m_128405_("MoveUses", moveUses);
        n.m_128350_("IntakeDamage", intakeDamage);
        n.m_128405_("SuccessfulIntakes", successfulIntakes);
        n.m_128379_("RangedReleased", rangedReleased);
        n.m_128379_("CraterReleased", craterReleased);
        n.m_128379_("BurstReleased", burstReleased);
        n.m_128405_("StrikeEvent", strikeEvent);
        n.m_128379_("SlamHit", slamHit);
        n.m_128385_("MoveQueue", moveQueue.stream().mapToInt(Integer::intValue).toArray());
        vector(n, "AttackAim", attackAim);
        ValstraxPartState.Snapshot state = partState.snapshot();
        CompoundTag anatomy = new CompoundTag();
        for (int i = 0; i < 9; i++) {
            anatomy.m_128350_("Total" + i, state.total()[i]);
            anatomy.m_128350_("Stagger" + i, state.stagger()[i]);
        }
        anatomy.m_128385_("Breaks", state.levels());
        anatomy.m_128350_("Cut", state.cutTail());
        anatomy.m_128379_("Severed", state.severed());
        n.m_128365_("Anatomy", anatomy);
        if (requestId != null) n.m_128362_("Request", requestId);
        if (ownerId != null) n.m_128362_("Owner", ownerId);
        if (targetId != null) n.m_128362_("Target", targetId);
        vector(n, "Home", home);
        vector(n, "Sky", sky);
        vector(n, "From", phaseFrom);
        vector(n, "ImpactPos", impact);
        ListTag hits = new ListTag();
        for (UUID id : hit) hits.add(StringTag.m_129297_(id.toString()));
        n.m_128365_("Hits", hits);
        tag.m_128365_("ValstraxAssault", n);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Clamps the stage and rebuilds START from the saved age; the locomotion rate restarts at
        // 0.
        super.m_7378_(tag);
        if (tag.m_128441_("ValstraxAssault")) {
            CompoundTag n = tag.m_128469_("ValstraxAssault");
            int state = Math.max(0, Math.min(STAGES.length - 1, n.m_128451_("Stage")));
            f_19804_.m_135381_(STAGE, state);
            f_19804_.m_135381_(PREVIOUS, state);
            f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, n.m_128451_("Age")));
            float clock = n.m_128457_("LocomotionClock");
            f_19804_.m_135381_(LOCO_CLOCK, Float.isFinite(clock) ? Math.max(0F, clock) : 0F);
            f_19804_.m_135381_(LOCO_RATE, 0F);
            locomotionPrevious = null;
            summonResident = n.m_128471_("SummonResident");
            noDamageTicks = Math.max(0, n.m_128451_("NoDamageTicks"));
            departing = n.m_128471_("Departing");
            departureEnd = vector(n, "DepartureEnd");
            summoned = n.m_128471_("Summoned");
            newArrival = n.m_128471_("New");
            impactDelivered = n.m_128471_("Impact");
            nextAssault = n.m_128454_("Next");
            halfHealthAssaultUsed = n.m_128471_("HalfHealthAssaultUsed");
            // A used half-health assault cannot stay pending.
            halfHealthAssaultPending = !halfHealthAssaultUsed
                    && n.m_128471_("HalfHealthAssaultPending");
            if (n.m_128441_("Anatomy")) {
                CompoundTag anatomy = n.m_128469_("Anatomy");
                float[] total = new float[9];
                float[] stagger = new float[9];
                for (int i = 0; i < 9; i++) {
                    total[i] = anatomy.m_128457_("Total" + i);
                    stagger[i] = anatomy.m_128457_("Stagger" + i);
                }
                int[] breaks = anatomy.m_128465_("Breaks");
                // Part state restores only with exactly nine break levels.
                if (breaks.length == 9) {
                    partState.restore(new ValstraxPartState.Snapshot(total, stagger, breaks,
                            anatomy.m_128457_("Cut"), anatomy.m_128471_("Severed")));
                }
                f_19804_.m_135381_(BROKEN, partState.brokenMask());
            }
            f_19804_.m_135381_(ELEVATION, n.m_128441_("Elevation") ? n.m_128457_("Elevation") : 90F);
            requestId = n.m_128403_("Request") ? n.m_128342_("Request") : null;
            ownerId = n.m_128403_("Owner") ? n.m_128342_("Owner") : null;
            targetId = n.m_128403_("Target") ? n.m_128342_("Target") : null;
            home = vector(n, "Home");
            sky = vector(n, "Sky");
            phaseFrom = vector(n, "From");
            impact = vector(n, "ImpactPos");
            syncImpact();
            hit.clear();
            processedRoot = vector(n, "ProcessedRoot");
            groundCooldown = Math.max(0, n.m_128451_("GroundCooldown"));
            if (n.m_128441_("Rewards")) rewards.load(n.m_128469_("Rewards"));
            corpseTicks = Math.max(0, n.m_128451_("CorpseTicks"));
            deathDrops = n.m_128471_("DeathDrops");
            pendingDeathExperience = Math.max(0, n.m_128451_("PendingDeathExperience"));
            corpse.load(n);
            if (stage() == Stage.DEATH) {
                corpse.beginFromElapsed(corpseTicks);
            }
            rest.load(n);
            // The tail counts as lost if saved so or implied by the severed part state.
            f_19804_.m_135381_(TAIL_LOST, n.m_128471_("TailLost")
                    || partState.snapshot().severed());
            // Saves without PoweredTicks get 2400 ticks when powered.
            poweredTicks = n.m_128441_("PoweredTicks") ? Math.max(0, n.m_128451_("PoweredTicks"))
                    : n.m_128471_("Powered") ? 2400 : 0;
            flinchCount = n.m_128451_("FlinchCount");
            wingStance = n.m_128471_("WingStance");
            stanceUses = n.m_128451_("StanceUses");
            roarCooldown = n.m_128451_("RoarCooldown");
            staggerGrace = n.m_128451_("StaggerGrace");
            for (int i = 0; i < nativePartHigh.length; i++) {
                // High counts clamp below their thresholds: 0 to 2 for part 1, 0 to 1 otherwise.
                nativePartHigh[i] = Math.max(0, Math.min(i == 1 ? 2 : 1,
                        n.m_128451_("NativePartHigh" + i)));
            }

            combatEngaged = n.m_128471_("CombatEngaged");
            roarPending = n.m_128471_("RoarPending");
            contactHistory.clear();
            cachedSurface = null;
            if (n.m_128441_("Ride")) ride.load(n.m_128469_("Ride"));
            // A ready ride forces RIDE_READY.
            if (ride.ready()) {
                f_19804_.m_135381_(STAGE, Stage.RIDE_READY.ordinal());
                f_19804_.m_135381_(PREVIOUS, Stage.RIDE_READY.ordinal());
            }
            ecologyIdle = n.m_128451_("EcologyIdle");
            retreating = n.m_128471_("Retreating");
            nest = n.m_128441_("Nest") ? BlockPos.m_122022_(n.m_128454_("Nest")) : null;
            lastMove = n.m_128451_("LastMove");
            previousMove = n.m_128451_("PreviousMove");
            int savedRepeat = n.m_128451_("RecoveryRepeat");
            // A pending recovery repeat only survives while a flinch is still playing
            recoveryRepeat = stage() == Stage.FLINCH || stage() == Stage.FLINCH_WING
                    ? (savedRepeat == 74
                    || savedRepeat == 75 ? savedRepeat : 0)
                    : 0;
            if (n.m_128441_("Action")) {
                f_19804_.m_135381_(ACTION, n.m_128469_("Action"));
            }
            f_19804_.m_135381_(POWERED, n.m_128471_("Powered"));
            rageTicks = n.m_128451_("Rage");
            intakeCooldown = n.m_128451_("IntakeCooldown");
            moveUses = n.m_128451_("MoveUses");
            intakeDamage = n.m_128457_("IntakeDamage");
            successfulIntakes = Math.max(0, Math.min(2, n.m_128451_("SuccessfulIntakes")));
            // ACTION data without RootFrameYaw is rebased on the current yaw and clip heading.
            if (stage() == Stage.ACTION && !f_19804_.m_135370_(ACTION)
                    .m_128441_("RootFrameYaw")) {
                CompoundTag a = f_19804_.m_135370_(ACTION).m_6426_();
                a.m_128350_("RootFrameYaw", m_146908_());
                f_19804_.m_135381_(ACTION, a);
                m_146922_(m_146908_() + ValstraxAssaultRig.INSTANCE.sourceHeading(
                        activeClip(), activeSeconds(0F), mirrored()));
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
            }
            // Older saves stored root motion in another space; rebuild it from the clip
            if ((stage() == Stage.ACTION || groundAttack(stage()))
                    && n.m_128451_("RootSpaceVersion") < 2) {
                Vector3f travel = ValstraxAssaultRig.INSTANCE.rootTravel(
                        activeClip(), activeSeconds(0F));
                if (mirrored()) travel.x = -travel.x;
                processedRoot = new Vec3(travel.x, travel.y, travel.z);
            }
            rangedReleased = n.m_128471_("RangedReleased");
            craterReleased = n.m_128471_("CraterReleased");
            burstReleased = n.m_128471_("BurstReleased");
            strikeEvent = n.m_128441_("StrikeEvent")
                    ? n.m_128451_("StrikeEvent") : -1;
            slamHit = n.m_128471_("SlamHit");
            moveQueue.clear();
            // Queued moves that no longer exist are dropped.
            for (int id : n.m_128465_("MoveQueue")) {
                if (ValstraxMoves.get(id) != null) moveQueue.add(id);
            }
            attackAim = vector(n, "AttackAim");
            // Invalid UUID strings are skipped.
            for (Tag value : n.m_128437_("Hits", 8)) {
                try {
                    hit.add(UUID.fromString(value.m_7916_()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            m_20242_(flying());
            // A summoned monster without an owner falls back to stage 0 with gravity on.
            if (summoned && ownerId == null) {
                f_19804_.m_135381_(STAGE, 0);
                m_20242_(false);
            }
            // Sound time resumes at the clip's current time, so cues already played do not replay.
            soundSeconds = sourceSoundSeconds(0F);
        }
        // Part reactions whose clip is missing from the rig aliases fall back to idle; others
        // resume with intent cleared.
        if (partReaction()) {
            CompoundTag data = f_19804_.m_135370_(ACTION);
            String clip = data.m_128461_("NativeReactionClip");
            if (!ValstraxAssaultRig.INSTANCE.nativeRig().data.aliases()
                    .containsKey(clip)) {
                change(Stage.IDLE);
            } else {
                cancelPartIntent();
                m_20242_(false);
            }
        }
        MonsterTerrainNavigation.load(this, tag);
    }

    @Override
    protected void m_5907_() {
        // When CreatureOnlyRuntime is enabled, the parent drop routine is skipped.
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }

    @Override
    protected void m_7625_(DamageSource source, boolean playerKill) {
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }
}
