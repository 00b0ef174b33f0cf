/*
 * Drives a large multipart monster entity through a string-keyed action state machine whose
 * current and previous clips, charge, rage, ride and look state live in synced entity data. Every
 * action change goes through startAction: it snapshots the outgoing clip for pose blending, bumps
 * GENERATION, resets per-action tick state and opens the combat rig's attack windows. Each tick,
 * tickNativeRidingPose runs the base tick and then serverTick, which hands control to one branch
 * in a fixed priority: hunt, knockdown, flash, riding, recovery, turn, locomotion, or timed attack
 * frames. finishPhase then chains the queued sequence phases. Incoming damage is routed through
 * rig parts for hitzones, part breaks, stagger and ride buildup.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.PartDamageSources;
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
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterControlArbiter;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CaptureTarget;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Implements the rig-preview, combatant, ailment, ride, capture, carve, corpse and terrain-host
 * callbacks, all served from the shared action state below.
 */
public final class ZinogreEntity extends PathfinderMob implements
        CombatRigPreview, MonsterCombatant, AilmentHost, RideControllers.Provider, CaptureTarget,
        CarveTarget, CorpseBody, MonsterTerrainNavigation.Host {
    /**
     * Installed by attributes() as the first attribute value and public so other code can read the
     * same base figure.
     */
    public static final double BASE_HEALTH = 800.0D;
    public static final float READY_RIDE_DAMAGE_MULTIPLIER = 0.05F;
    /**
     * Damage types carrying this tag are refused in rejectsPoweredProjectile while supercharged,
     * on top of any source whose direct entity is a Projectile.
     */
    private static final TagKey<DamageType> POWERED_PROJECTILES =
            TagKey.m_203882_(Registries.f_268580_,
                    new ResourceLocation("mhr", "zinogre_powered_projectiles"));
    /**
     * Key of the clip now playing; together with START it gives actionAge. Keys here must resolve
     * through ZinogreAssets.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135030_);
    /**
     * The PREVIOUS* entries are written only in startAction, as a snapshot of the outgoing action,
     * so poseAt can rebuild the old pose for the crossfade.
     */
    private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Game time at which the current action began; restoreAilment and the loader move it back to
     * resume part way through a clip.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Starts at -1 in the defaults and is handed to CorpseLifecycle, which owns it from then on.
     */
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Game time of the last charge change; chargeAge counts from here. It is reset only when the
     * level, count or points actually change.
     */
    private static final EntityDataAccessor<Long> CHARGE_START = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Motion age of the outgoing action at the moment of the switch, where the transition keeps
     * sampling the previous clip.
     */
    private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Age shown while a preview is paused; actionAge returns it instead of the live clock.
     */
    private static final EntityDataAccessor<Float> FROZEN_AGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Incremented by every startAction, so code that saved the value can detect that the action
     * changed under it.
     */
    private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Charge level 0 to 3, with 3 meaning supercharged; CHARGE_COUNT below is chargePoints divided
     * by ten.
     */
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CHARGE_COUNT = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Remaining rage as published by the hunt; any positive value counts as enraged.
     */
    private static final EntityDataAccessor<Integer> RAGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit mask of broken parts indexed by rig part, except that both tail parts share bit 5.
     */
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * 0 when not mounted; rideState(int, int) zeroes the gauge when it moves into 1 or 2 from
     * another value.
     */
    private static final EntityDataAccessor<Integer> RIDE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_TIME = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Kept in 0..100 by rideGauge(int); hurtContact calls readyRide once it reaches 70.
     */
    private static final EntityDataAccessor<Integer> RIDE_GAUGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FROZEN = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CAPTURED = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> RIDE_WALL = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_WALL_HITS = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Starts at 3, which is also the upper clamp in rideEvades(int).
     */
    private static final EntityDataAccessor<Integer> RIDE_EVADES = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Signed turn delta in degrees for turn and ride_battle_turn clips; the sign picks the
     * direction.
     */
    private static final EntityDataAccessor<Float> TURN_ANGLE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Clip age at which a sequence ended and recovery began; poseAt blends toward idle from this
     * age on.
     */
    private static final EntityDataAccessor<Float> HOLD_AGE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> TURN_QUICK = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RECOVERING = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PREVIOUS_TURN_ANGLE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Upper bound for effectAge. Float.MAX_VALUE means the clip's effects are unbounded, as for
     * free-running loops.
     */
    private static final EntityDataAccessor<Float> EFFECT_END = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PREVIOUS_TURN_QUICK = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> PREVIOUS_TURN_POWERED = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Signed blend for the current clip. For start clips it is the path bearing divided by 180, so
     * it lies in -1..1.
     */
    private static final EntityDataAccessor<Float> ACTION_BLEND = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_BLEND = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> SUPERCHARGED = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Eased look offsets applied to the neck and head bones in applyLook; updateLook limits them
     * to ±38 degrees of yaw and ±18 of pitch.
     */
    private static final EntityDataAccessor<Float> LOOK_YAW = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOOK_PITCH = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Gait playback is offset plus clock plus partial times rate. The clock advances by
     * distance-based rate each tick, so steps match ground speed.
     */
    private static final EntityDataAccessor<Float> GAIT_OFFSET = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> GAIT_CLOCK = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> GAIT_RATE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_RATE = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_YAW = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> ACTION_POWERED = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> PREVIOUS_RECOVERING = SynchedEntityData.m_135353_(ZinogreEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Clips that count as plain movement: turns may follow paths from these, and only these let
     * the look track an observer.
     */
    private static final Set<String> LOCOMOTION = Set.of("idle", "idle_powered", "walk", "run", "walk_start", "run_start",
            "walk_stop", "run_stop", "ride_idle", "ride_run");

    /**
     * Memo of one local skeleton pose keyed by everything that can change it, with the solved
     * world pose filled in lazily.
     */
    private static final class PoseCache {
        long tick; long revision; float age; float partial; float yaw;
        float oldLookYaw; float oldLookPitch;
        SkeletonPose local; SkeletonPose.WorldPose world;

        /**
         * Uses exact float equality on every key. A null local pose means the cache was never
         * filled and never matches.
         */
        boolean matches(long tick, long revision, float age, float partial, float yaw,
                float oldLookYaw, float oldLookPitch) {
            return local != null && this.tick == tick && this.revision == revision
                    && this.age == age && this.partial == partial && this.yaw == yaw
                    && this.oldLookYaw == oldLookYaw && this.oldLookPitch == oldLookPitch;
        }

        /**
         * Solves at most once per cached local pose; cachedPose drops the world pose whenever it
         * replaces the local one.
         */
        SkeletonPose.WorldPose solved() {
            if (world == null) world = local.solve();
            return world;
        }
    }

    /**
     * Tracks the combat rig hit windows for the current generation; opened in startAction and
     * stopped whenever a sequence ends or is cancelled.
     */
    private final AttackWindows windows = new AttackWindows();
    /**
     * One part entity per configured rig part, with the same index used for hitzones, part damage
     * and the broken mask.
     */
    private final CombatRigPart<?>[] parts;
    public final ZinogreHunt hunt = new ZinogreHunt(this);
    private final ZinogreRiding riding = new ZinogreRiding(this);
    private final AttachmentProfile attachments = RideAttachments.profile(riding);
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE);
    private final ZinogreWater water = new ZinogreWater(this);
    private final MonsterActionRuntime actions = new MonsterActionRuntime();
    private final ZinogreCombatBrain brain = new ZinogreCombatBrain(this);
    private final ZinogreBackSlam backSlam = new ZinogreBackSlam();
    private final ZinogreStates states = new ZinogreStates(this);
    /**
     * Ride evade motion reused for natural repositions; startAction clears it whenever the new key
     * is not the dodge it is driving.
     */
    private final RideEvadeMotion naturalDodge = new RideEvadeMotion();
    /**
     * Victims already hit during rush_start, rush and rush_end, so each takes at most one hit per
     * rush. Cleared by beginSequence and cancelMovement.
     */
    private final Set<UUID> rushVictims = new HashSet<>();
    /**
     * Per-part arrays follow rig part indices. sever collects cut damage on parts 5 and 6 only.
     * previousAge is the action age at the end of the last server tick.
     */
    private final float[] partDamage = new float[8]; private final float[] staggerStock = new float[8]; private float sever; private float previousAge;
    /**
     * turnOrigin and turnGoal are body yaws at turn start and target. powerDamage sums health
     * damage taken while supercharged and triggers discharge at 30 percent of m_21233_.
     */
    private float turnOrigin; private float turnGoal; private float chargeStagger; private float powerDamage;
    /**
     * downTicks counts down during down_idle; rideCooldown blocks readyRide; staggerCooldown
     * spaces out hurt reactions by 30 ticks.
     */
    private int downTicks; private int rideCooldown; private int staggerCooldown; private int pendingDeathExperience;
    /**
     * chargePoints runs 0..100; resumeTurnPath holds the path destination that finishTurn resumes
     * after a navigation turn.
     */
    private int chargePoints; private BlockPos resumeTurnPath; private double resumeTurnSpeed;
    /**
     * Starts at -1 so the first transition always seeds blendFrom.
     */
    private int blendGeneration = -1; private SkeletonPose blendFrom;
    /**
     * lastRenderedPose is the last pose sampled on the f_46443_ side, used to start a crossfade
     * from what was actually drawn. poseRevision is bumped on every synced change to invalidate
     * the caches.
     */
    private SkeletonPose lastRenderedPose; private long poseRevision;
    /**
     * Three caches keep different callers from evicting each other: whole-tick samples, fractional
     * render samples and event-age samples.
     */
    private final PoseCache tickPose = new PoseCache();
    private final PoseCache samplePose = new PoseCache();
    private final PoseCache eventPose = new PoseCache();
    /**
     * shot limits each thunder ball action to one launch. lootDropped makes loot a single event
     * across capture, death and reload.
     */
    private boolean scripted; private boolean shot; private boolean lootDropped; public boolean ailmentOwned; private boolean flashed;
    /**
     * Position and body yaw at the end of the previous server tick, used to place event points and
     * hit volumes inside a frame.
     */
    private Vec3 lastOrigin; private float lastYaw; private float lookYawOld; private float lookPitchOld;
    /**
     * While true, m_21515_ reports true so the forced travel call in tickNativeRidingPose runs.
     */
    private float lastPoseYaw; private float blendFromYaw; private boolean reactionPhysics;

    /**
     * Parts are built after super returns, so overridden methods that touch parts, such as
     * m_20234_, must allow for it still being null.
     */
    public ZinogreEntity(EntityType<? extends ZinogreEntity> type, Level level) {
        super(type, level);
        f_21342_ = new ZinogreMoveControl(this);
        f_21364_ = 35;
        m_274367_(2.05F);
        m_21530_();
        // The rig profile decides the part count; each CombatRigPart keeps only its index into
        // that list.
        List<CombatRigProfile.Part> configured = combatRig().parts();
        parts = new CombatRigPart[configured.size()];
        for (int index = 0; index < parts.length; index++) parts[index] = new CombatRigPart<>(this, index);
    }

    /**
     * Builds on the Monster defaults; the movement value is scaled by WORLD_RATIO like the other
     * world distances in this class.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, BASE_HEALTH).m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.28D * ZinogreAssets.WORLD_RATIO)
                .m_22268_(Attributes.f_22277_, 128.0D).m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        // Every accessor declared above gets its starting value here: action idle, RIDE_EVADES 3,
        // FADE -1, PREVIOUS_RATE 1 and an unbounded EFFECT_END.
        super.m_8097_();
        f_19804_.m_135372_(GAIT_CLOCK, 0.0F); f_19804_.m_135372_(GAIT_RATE, 0.0F);
        f_19804_.m_135372_(PREVIOUS_RATE, 1.0F); f_19804_.m_135372_(PREVIOUS_YAW, 0.0F);
        f_19804_.m_135372_(ACTION_POWERED, false); f_19804_.m_135372_(PREVIOUS_RECOVERING, false);
        f_19804_.m_135372_(ACTION_BLEND, 0.0F); f_19804_.m_135372_(PREVIOUS_BLEND, 0.0F); f_19804_.m_135372_(SUPERCHARGED, false);
        f_19804_.m_135372_(LOOK_YAW, 0.0F); f_19804_.m_135372_(LOOK_PITCH, 0.0F); f_19804_.m_135372_(GAIT_OFFSET, 0.0F);
        f_19804_.m_135372_(EFFECT_END, Float.MAX_VALUE);
        f_19804_.m_135372_(ACTION, "idle"); f_19804_.m_135372_(PREVIOUS, "idle"); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(FADE, -1L);
        f_19804_.m_135372_(CHARGE_START, 0L); f_19804_.m_135372_(PREVIOUS_AGE, 0.0F); f_19804_.m_135372_(FROZEN_AGE, 0.0F);
        f_19804_.m_135372_(GENERATION, 0); f_19804_.m_135372_(CHARGE, 0); f_19804_.m_135372_(CHARGE_COUNT, 0); f_19804_.m_135372_(RAGE, 0);
        f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(RIDE, 0); f_19804_.m_135372_(RIDE_TIME, 0); f_19804_.m_135372_(RIDE_GAUGE, 0);
        f_19804_.m_135372_(RIDE_WALL, 0); f_19804_.m_135372_(RIDE_WALL_HITS, 0); f_19804_.m_135372_(RIDE_EVADES, 3);
        f_19804_.m_135372_(FROZEN, false);
        f_19804_.m_135372_(CAPTURED, false);
        f_19804_.m_135372_(TURN_ANGLE, 0.0F);
        f_19804_.m_135372_(HOLD_AGE, 0.0F); f_19804_.m_135372_(TURN_QUICK, false); f_19804_.m_135372_(RECOVERING, false);
        f_19804_.m_135372_(PREVIOUS_TURN_ANGLE, 0.0F); f_19804_.m_135372_(PREVIOUS_TURN_QUICK, false); f_19804_.m_135372_(PREVIOUS_TURN_POWERED, false);
    }

    /**
     * The terrain navigation calls back into the Host methods below for water, clearance and
     * landing answers.
     */
    @Override protected PathNavigation m_6037_(Level level) { return new MonsterTerrainNavigation(this, level, 14, 8, 16); }

    /**
     * Only retaliation targeting is registered as a goal; movement and attacks come from the brain
     * through serverTick.
     */
    @Override protected void m_8099_() { f_21346_.m_25352_(1, new HurtByTargetGoal(this)); }

    /**
     * Body and head yaw are pinned to the entity yaw every tick, so only face() and the turn logic
     * rotate the body.
     */
    @Override protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override public void m_8121_() { f_20883_ = m_146908_(); f_20885_ = m_146908_(); }
        };
    }

    /**
     * Same pinning as the body rotation control: the angle passes through unchanged and both yaws
     * copy the entity yaw.
     */
    @Override protected float m_5632_(float delta, float angle) { this.f_20883_ = m_146908_(); this.f_20885_ = m_146908_(); return angle; }
    @Override protected void m_8024_() {}
    @Override protected SoundEvent m_7975_(DamageSource source) { return ZinogreSounds.hurtVoice(this); }
    @Override protected SoundEvent m_5592_() { return null; }

    public String action() { return f_19804_.m_135370_(ACTION); }
    public float actionBlend() { return f_19804_.m_135370_(ACTION_BLEND); }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    /** Elapsed action time, frozen while a preview is paused. */
    public float actionAge(float partial) {
        return previewPaused() ? f_19804_.m_135370_(FROZEN_AGE)
                : Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

    /**
     * Gait clips read the distance-driven clock instead of wall time. Offset 4, clock 20, rate 1.5
     * and partial 0.5 give 24.75; other clips and paused previews use actionAge.
     */
    private float motionAge(float partial) {
        return previewPaused() ? actionAge(partial)
                : ZinogreLocomotion.gait(action()) ? f_19804_.m_135370_(GAIT_OFFSET) + f_19804_.m_135370_(GAIT_CLOCK)
                + partial * f_19804_.m_135370_(GAIT_RATE) : actionAge(partial);
    }

    public boolean motionPowered() { return f_19804_.m_135370_(ACTION_POWERED); }
    public float animationAge(float partial) { return motionAge(partial); }

    /**
     * Start clips have effect variants named by power, side and quarter turns. Blend -0.6 rounds
     * 1.2 to 1, giving 90 and side l, for example walk_start_c_l_90; |blend| 1 gives 180.
     */
    public String effectMotion() {
        if (ZinogreLocomotion.start(action())) {
            int degrees = Math.min(180, Math.round(Math.abs(actionBlend()) * 2.0F) * 90);
            return action() + "_" + (motionPowered() ? "d" : "c") + "_"
                    + (actionBlend() < 0.0F ? "l" : "r") + "_" + degrees;
        }
        return ZinogrePoses.variant(action(), actionBlend(), motionPowered());
    }

    /**
     * For start clips the body plays over the locomotion duration while effects use their own
     * clip, so age is rescaled. Duration 20, effect clip 30 ticks, age 10 gives 15; ages past 20
     * clamp.
     */
    public float motionEffectAge(float partial) {
        if (ZinogreLocomotion.gait(action())) return motionAge(partial);
        if (ZinogreLocomotion.start(action())) return Math.min(actionAge(partial),
                ZinogreLocomotion.duration(action(), actionBlend(), motionPowered()))
                * ZinogreAssets.get(effectMotion()).ticks()
                / ZinogreLocomotion.duration(action(), actionBlend(), motionPowered());
        return effectAge(partial);
    }

    /** Action age clamped to the end of the current action's effects. */
    public float effectAge(float partial) { return Math.min(actionAge(partial), f_19804_.m_135370_(EFFECT_END)); }
    public boolean recovering() { return f_19804_.m_135370_(RECOVERING); }
    public float turnAngle() { return f_19804_.m_135370_(TURN_ANGLE); }
    public boolean quickTurn() { return f_19804_.m_135370_(TURN_QUICK); }

    /**
     * cancelMovement runs first, so callers that must keep a path destination read it beforehand.
     * A wrap can fold an exact half turn to either sign, so the raw difference's sign decides.
     * Origin 10 and yaw 190 keep +180 and choose turn_right.
     */
    public void turnTo(float yaw, boolean quick) {
        cancelMovement();
        turnOrigin = f_20883_;
        float raw = yaw - turnOrigin;
        float delta = Mth.m_14177_(raw);
        if (Math.abs(delta) == 180.0F) delta = Math.copySign(180.0F, raw);
        turnGoal = turnOrigin + delta;
        startAction(delta >= 0.0F ? "turn_right" : "turn_left");
        f_19804_.m_135381_(TURN_ANGLE, delta);
        f_19804_.m_135381_(TURN_QUICK, quick);
    }

    /** Scripted turn relative to the current body heading, clamped to half a turn. */
    public void manualTurn(float angle, boolean quick) { scripted = true; resumePreview(); turnTo(f_20883_ + Mth.m_14036_(angle, -180.0F, 180.0F), quick); }

    /**
     * Plays a turn before following the current path; the path destination is resumed
     * once the turn finishes.
     */
    boolean beginNavigationTurn(float yaw, double speed) {
        // Only plain movement on an unmounted, unlocked, unscripted actor may be interrupted by a
        // navigation turn; a current target makes it a quick turn.
        if (!locomotion() || rideState() != 0 || controlLocked() || scripted) return false;
        // The destination is read before turnTo, and resumeTurnPath is set after it, because
        // turnTo's cancelMovement stops navigation and clears resumeTurnPath.
        BlockPos destination = f_21344_.m_26567_();
        turnTo(yaw, m_5448_() != null);
        resumeTurnPath = destination;
        resumeTurnSpeed = speed;
        return true;
    }

    /**
     * Snaps exactly to turnGoal so progress rounding leaves no residual angle, then consumes the
     * saved path so it resumes at most once.
     */
    private void finishTurn() {
        face(turnGoal);
        BlockPos destination = resumeTurnPath;
        resumeTurnPath = null;
        // The brain may queue its own follow-up after the turn, in which case the resume and idle
        // logic are skipped.
        if (brain.afterTurn()) return;
        if (destination != null && controlOwner() == MonsterControlArbiter.Owner.NATURAL && !m_21525_()) {
            startAction(m_5448_() == null ? "walk" : "run");
            // Path blocks are resumed at their horizontal centres, with walk or run chosen by
            // whether a target exists.
            f_21344_.m_26519_(destination.m_123341_() + 0.5D, destination.m_123342_(), destination.m_123343_() + 0.5D, resumeTurnSpeed);
            return;
        }
        // Without a path, the actor settles into the idle that fits the ride state and lets a
        // natural owner with a valid target choose its next move at once.
        startAction(rideState() == 2 ? "ride_idle" : "idle");
        if (controlOwner() == MonsterControlArbiter.Owner.NATURAL && !m_21525_()
                && validTarget(m_5448_())) brain.tick();
    }
    public boolean locomotion() { return LOCOMOTION.contains(action()); }
    /**
     * ride_launch counts as an attack so it uses attack root motion, hit windows and the evade
     * rules.
     */
    public boolean attacking() { return ZinogreMoves.attacking(action()) || action().equals("ride_launch"); }
    public boolean powered() { return f_19804_.m_135370_(SUPERCHARGED); }
    public int chargeLevel() { return f_19804_.m_135370_(CHARGE); }
    public int chargeCount() { return f_19804_.m_135370_(CHARGE_COUNT); }
    public int chargePoints() { return chargePoints; }
    public boolean superEnraged() { return powered() && enraged(); }

    /**
     * Each unit is a separate collection so health and difficulty are read every time. Counts of
     * zero or less do nothing, and registerCharge ignores calls while supercharged.
     */
    public void addCharge(int count) {
        if (count <= 0) return;
        for (int index = 0; index < count; index++) registerCharge();
    }

    /**
     * Maps level to count 0→0, 1→1, 2→9, 3→10 and sets points to count times ten, so level 2 gives
     * 90 points. CHARGE_START moves only when level or count change.
     */
    public void setCharge(int count) {
        int next = Mth.m_14045_(count, 0, 3);
        int compatibilityCount = switch (next) {
            case 2 -> 9; case 3 -> 10; default -> next; };
        chargePoints = compatibilityCount * 10;
        if (next != chargeLevel() || compatibilityCount != chargeCount()) {
            f_19804_.m_135381_(CHARGE_START, m_9236_().m_46467_());
        }
        f_19804_.m_135381_(SUPERCHARGED, next == 3);
        f_19804_.m_135381_(CHARGE, next);
        f_19804_.m_135381_(CHARGE_COUNT, compatibilityCount);
        // Dropping to level 0 also ends powered rage and the discharge damage tally.
        if (next == 0) { hunt.clearPoweredRage(); powerDamage = 0.0F; }
        states.chargeChanged();
        // Restarting idle lets startAction swap between idle and idle_powered when the
        // supercharged flag changed.
        if (action().equals("idle") || action().equals("idle_powered")) startAction("idle");
    }

    /**
     * Adds one collection from ZinogreCharge, which takes the health fraction and whether
     * difficulty is hard. Points cap at 100, and the charge clock restarts only when points
     * change.
     */
    private void registerCharge() {
        if (powered()) return;
        int next = Math.min(100, chargePoints + ZinogreCharge.collection(
                m_21223_() / m_21233_(), m_9236_().m_46791_() == Difficulty.HARD));
        if (next != chargePoints) f_19804_.m_135381_(CHARGE_START, m_9236_().m_46467_());
        chargePoints = next;
        publishChargePoints();
        states.chargeChanged();
    }

    /**
     * Count is points over ten; the level is 3 when supercharged, 2 from 80 points, 1 above zero,
     * else 0. For example 85 points give count 8 and level 2.
     */
    private void publishChargePoints() {
        f_19804_.m_135381_(CHARGE_COUNT, chargePoints / 10);
        f_19804_.m_135381_(CHARGE, powered() ? 3 : chargePoints >= 80 ? 2 : chargePoints > 0 ? 1 : 0);
    }

    /**
     * Saved points win; older tags without them fall back to count times ten. Either way the
     * result is clamped to 0..100 and republished.
     */
    private void restoreChargePoints(CompoundTag tag) {
        chargePoints = Mth.m_14045_(tag.m_128441_("ZinogreChargePoints")
                ? tag.m_128451_("ZinogreChargePoints") : chargeCount() * 10, 0, 100);
        publishChargePoints();
    }

    public long chargeGeneration() { return f_19804_.m_135370_(CHARGE_START); }
    public float chargeAge(float partial) { return Math.max(0.0F, m_9236_().m_46467_() - chargeGeneration() + partial); }
    public void discharge() { states.discharge(); }
    public boolean enraged() { return f_19804_.m_135370_(RAGE) > 0; }

    /** Exhaust only applies outside the supercharged state. */
    public boolean fatigued() {
        return !powered() && StatusEngine.active(this, StatusType.EXHAUST);
    }

    public void publishRage(int remaining) { f_19804_.m_135381_(RAGE, remaining); }
    public void markCaptured() { f_19804_.m_135381_(CAPTURED, true); }
    public boolean hudCaptured() { return f_19804_.m_135370_(CAPTURED); }
    public int brokenMask() { return f_19804_.m_135370_(BROKEN); }
    public int rideState() { return f_19804_.m_135370_(RIDE); }
    public int rideTime() { return f_19804_.m_135370_(RIDE_TIME); }
    public int rideGauge() { return f_19804_.m_135370_(RIDE_GAUGE); }
    /**
     * Entering state 1 or 2 from a different state starts the gauge from zero. Setting the same
     * state again keeps it.
     */
    void rideState(int value, int time) {
        if (value != rideState() && (value == 1 || value == 2)) rideGauge(0);
        f_19804_.m_135381_(RIDE, value);
        rideTime(time);
    }
    void rideTime(int value) { f_19804_.m_135381_(RIDE_TIME, Math.max(0, value)); }
    void rideGauge(int value) { f_19804_.m_135381_(RIDE_GAUGE, Mth.m_14045_(value, 0, 100)); }
    int rideWall() { return f_19804_.m_135370_(RIDE_WALL); }
    void rideWall(int value) { f_19804_.m_135381_(RIDE_WALL, Math.max(0, value)); }
    int rideWallHits() { return f_19804_.m_135370_(RIDE_WALL_HITS); }
    void rideWallHits(int value) { f_19804_.m_135381_(RIDE_WALL_HITS, Mth.m_14045_(value, 0, 3)); }
    int rideEvades() { return f_19804_.m_135370_(RIDE_EVADES); }
    void rideEvades(int value) { f_19804_.m_135381_(RIDE_EVADES, Mth.m_14045_(value, 0, 3)); }

    /**
     * Keeps yaw continuous instead of wrapped. Current 350 and target 10 wrap the difference to
     * 20, giving 370. Entity, body and the third yaw all take the same value.
     */
    public void face(float yaw) {
        float unwrapped = m_146908_() + Mth.m_14177_(yaw - m_146908_());
        m_146922_(unwrapped); f_20883_ = unwrapped; m_5616_(unwrapped);
    }

    /**
     * Everything here takes control away from the normal lifecycle: death, capture,
     * ailment ownership, traps, knockdown poses, or a flash.
     */
    public boolean controlLocked() {
        return !m_6084_() || hudCaptured() || ailmentOwned || hunt.trapped()
                || nativeKnockdownPose() || flashed;
    }

    public boolean startAction(String key) {
        return startAction(key, false);
    }

    /**
     * Locomotion clips are rewritten only for natural, unscripted, unmounted first starts while
     * m_21525_ is false. Restarted phases skip this, so a start clip can hand over to its gait.
     */
    private boolean startAction(String key, boolean restartPhase) {
        if (!restartPhase && !scripted && !m_21525_()
                && actions.origin() != MonsterActionRuntime.Origin.SCRIPT && rideState() == 0) {
            // A second walk or run request while its start clip plays is refused, and idle is
            // refused while a stop clip plays, so the transition clip finishes.
            if ((key.equals("walk") || key.equals("run"))
                    && action().equals(key + "_start")) return false;
            if (key.equals("idle") && ZinogreLocomotion.stop(action())) return false;
            // From a non-gait action, walk or run becomes walk_start or run_start; idle from a
            // gait or start clip becomes run_stop if the action starts with run, else walk_stop.
            if ((key.equals("walk") || key.equals("run"))
                    ? !ZinogreLocomotion.gait(action()) && !ZinogreLocomotion.start(action())
                    : key.equals("idle") && (ZinogreLocomotion.gait(action())
                    || ZinogreLocomotion.start(action()))) {
                key = key.equals("walk") || key.equals("run")
                        ? key + "_start"
                        : action().startsWith("run") ? "run_stop" : "walk_stop";
            }
        }
        // Callers always ask for plain idle; the powered variant is chosen here from the
        // supercharged flag.
        if (key.equals("idle") && powered()) key = "idle_powered";
        ZinogreAssets.get(key);
        // Only the side where f_46443_ is false changes the action; the synced entries carry it
        // across.
        if (m_9236_().f_46443_) return false;
        if (!naturalDodge.matches(key)) naturalDodge.clear();
        // A restarted charge_loop that replaces itself counts as another charge collection,
        // registered further down.
        boolean repeatedCollection = restartPhase && key.equals("charge_loop") && key.equals(action());
        // A looping clip already playing is not restarted, which keeps its phase and generation;
        // restartPhase bypasses this for loops that must repeat.
        if (!restartPhase && key.equals(action()) && ZinogreAssets.get(key).loop()) return false;
        CreatureSoundNetwork.reset(this, false);
        // The old age and pose are captured before any action field is overwritten, so they
        // describe the outgoing clip.
        float oldAge = motionAge(0.0F);
        // Gait phase carries over between walk, run and ride_run. Old age 45 on a 30 tick clip is
        // 15, half a cycle, which starts a 20 tick clip at 10.
        float gaitOffset = Set.of("walk", "run", "ride_run").contains(action())
                && Set.of("walk", "run", "ride_run").contains(key)
                ? oldAge % ZinogreAssets.get(action()).ticks()
                / ZinogreAssets.get(action()).ticks() * ZinogreAssets.get(key).ticks() : 0.0F;
        // Seed pose for the crossfade, taken at partial 0 from the outgoing action.
        blendFrom = pose(0.0F).copy();
        f_19804_.m_135381_(PREVIOUS_BLEND, actionBlend());
        f_19804_.m_135381_(PREVIOUS, action());
        f_19804_.m_135381_(PREVIOUS_AGE, oldAge); f_19804_.m_135381_(PREVIOUS_RATE, ZinogreLocomotion.gait(action()) ? f_19804_.m_135370_(GAIT_RATE) : 1.0F);
        f_19804_.m_135381_(PREVIOUS_YAW, m_146908_()); blendFromYaw = m_146908_();
        f_19804_.m_135381_(PREVIOUS_RECOVERING, recovering()); f_19804_.m_135381_(PREVIOUS_TURN_ANGLE, turnAngle());
        f_19804_.m_135381_(PREVIOUS_TURN_QUICK, quickTurn()); f_19804_.m_135381_(PREVIOUS_TURN_POWERED, motionPowered());
        f_19804_.m_135381_(RECOVERING, false);
        // The angle blend depends on the running sequence's origin: natural and rider sequences
        // aim at the target, other origins play the neutral clip.
        f_19804_.m_135381_(ACTION_BLEND, actions.origin() == MonsterActionRuntime.Origin.NATURAL
                || actions.origin() == MonsterActionRuntime.Origin.RIDER
                ? ZinogreMoves.angleBlend(this, m_5448_(), key) : 0.0F);
        if (key.equals("ride_battle_turn")) f_19804_.m_135381_(TURN_ANGLE, m_5448_() == null ? 0.0F
                : Mth.m_14177_(RideAim.yaw(this, m_5448_()) - m_146908_()));
        // Start clips blend toward the next path node. A node one block east at yaw 0 gives
        // atan2(-1, 0) = -90 degrees, so the blend is -0.5.
        if (ZinogreLocomotion.start(key)) {
            BlockPos next = f_21344_.m_26567_();
            float bearing = next == null ? m_146908_() : (float) Math.toDegrees(Math.atan2(
                    -(next.m_123341_() + 0.5D - m_20185_()), next.m_123343_() + 0.5D - m_20189_()));
            f_19804_.m_135381_(ACTION_BLEND, Mth.m_14177_(bearing - m_146908_()) / 180.0F);
        }
        // The gait clock restarts at zero; continuity comes from GAIT_OFFSET computed above.
        f_19804_.m_135381_(ACTION_POWERED, powered()); f_19804_.m_135381_(GAIT_CLOCK, 0.0F); f_19804_.m_135381_(GAIT_RATE, 0.0F);
        f_19804_.m_135381_(ACTION, key); f_19804_.m_135381_(START, m_9236_().m_46467_()); f_19804_.m_135381_(GAIT_OFFSET, gaitOffset);
        // blendGeneration follows the new generation so poseAt keeps the blendFrom captured here
        // rather than rebuilding it.
        f_19804_.m_135381_(GENERATION, generation() + 1);
        blendGeneration = generation();
        // Navigation keeps running only for walk, run and start clips. Every other clip, idle
        // included, halts the path.
        if (!LOCOMOTION.contains(key) || key.equals("idle") || key.equals("idle_powered")
                || ZinogreLocomotion.stop(key)) f_21344_.m_26573_();
        previousAge = 0.0F;
        lastOrigin = m_20182_();
        lastYaw = f_20883_;
        shot = false;
        actions.enter(key, generation());
        // Entering charge_start, or repeating charge_loop, restarts the charge stagger tally and
        // collects charge.
        if (key.equals("charge_start") || repeatedCollection) { chargeStagger = 0.0F; registerCharge(); }
        // Non-looping clips are bounded by their natural duration, and so are rush and charge_loop
        // inside an active sequence. Bounded loops cap just below the duration; everything else is
        // unbounded.
        boolean bounded = !ZinogreAssets.get(key).loop() || actions.active()
                && (key.equals("rush") || key.equals("charge_loop"));
        float end = ZinogreMoves.naturalDuration(this, key, actions.peek());
        f_19804_.m_135381_(EFFECT_END, bounded ? ZinogreAssets.get(key).loop()
                ? Math.nextDown(end) : end : Float.MAX_VALUE);
        // back_slam_start prepares the slam. Only a natural back_slam launches it. Any key outside
        // the slam family clears it, so leftover slam motion cannot leak into other clips.
        if (key.equals("back_slam_start")) backSlam.prepare(this);
        else if (key.equals("back_slam") && actions.origin() == MonsterActionRuntime.Origin.NATURAL) backSlam.launch(this);
        else if (!key.equals("back_slam") && !key.equals("back_slam_hold")) backSlam.clear();
        // Windows open at age 0 for the new generation, which discards progress from the previous
        // action's windows.
        windows.begin(combatRig(), generation(), key, 0.0F, false);
        return true;
    }

    /** Resolves which system currently owns the actor's movement and actions. */
    public MonsterControlArbiter.Owner controlOwner() {
        // Flash counts when either the flashed flag or an active flash tool applies; terrain
        // ownership covers both terrain navigation and ride traversal.
        return MonsterControlArbiter.resolve(new MonsterControlArbiter.State(
                m_6084_(), hudCaptured(), previewPaused(), ailmentOwned, hunt.trapped(),
                nativeKnockdownPose(), flashed || HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH,
                rideState() != 0,
                MonsterTerrainNavigation.active(this) || riding.traversing(), scripted));
    }

    public MonsterActionRuntime.Origin actionOrigin() { return actions.origin(); }

    public boolean beginMove(String first) { return beginSequence(ZinogreMoves.sequence(this, first)); }

    boolean beginChargeSeries(int collections) {
        return beginSequence(ZinogreMoves.chargeSeries(collections));
    }

    /**
     * Mounted sequences start only while the rider owns control and the ride is actively
     * controlled.
     */
    boolean beginMountedSequence(List<String> sequence) {
        return controlOwner() == MonsterControlArbiter.Owner.RIDER
                && riding.controlled() && beginSequence(sequence);
    }

    /**
     * Each key is looked up before anything changes. A sequence whose first clip is the looping
     * clip already playing is refused, like in startAction.
     */
    private boolean beginSequence(List<String> sequence) {
        if (sequence.isEmpty()) return false;
        for (String action : sequence) ZinogreAssets.get(action);
        if (sequence.get(0).equals(action()) && ZinogreAssets.get(action()).loop()) return false;
        var owner = controlOwner();
        // Only natural, rider and script owners may start sequences; natural ones also wait while
        // m_21525_ is true or an attack is running outside recovery.
        if (owner != MonsterControlArbiter.Owner.NATURAL
                && owner != MonsterControlArbiter.Owner.RIDER
                && owner != MonsterControlArbiter.Owner.SCRIPT) return false;
        if ((owner == MonsterControlArbiter.Owner.RIDER && !riding.controlled())
                || (owner == MonsterControlArbiter.Owner.NATURAL
                && (m_21525_() || attacking() && !recovering()))) return false;
        // The actor is halted completely before the first phase so leftover path or input motion
        // does not add to the clip's root motion.
        f_21344_.m_26573_();
        m_21564_(0.0F);
        m_21570_(0.0F);
        m_7910_(0.0F);
        m_20256_(Vec3.f_82478_);
        rushVictims.clear();
        // The sequence origin mirrors the current owner, and actions.begin returns the first key
        // to start.
        MonsterActionRuntime.Origin origin = owner == MonsterControlArbiter.Owner.RIDER
                ? MonsterActionRuntime.Origin.RIDER
                : owner == MonsterControlArbiter.Owner.SCRIPT
                ? MonsterActionRuntime.Origin.SCRIPT : MonsterActionRuntime.Origin.NATURAL;
        return startAction(actions.begin(sequence, origin));
    }

    /**
     * Marks the actor scripted before starting, which suppresses locomotion rewriting and
     * navigation turns until natural() clears it.
     */
    public void manual(String first) { scripted = true; resumePreview(); cancelMovement(); beginMove(first); }

    /**
     * Requires natural control, a landing point for the planned distance and a successful move
     * start.
     */
    boolean beginReposition(ZinogreReposition.Plan plan) {
        RideEvadeMotion.Choice choice = plan.choice();
        if (controlOwner() != MonsterControlArbiter.Owner.NATURAL || m_21525_()
                || ZinogreReposition.landing(this, choice, plan.distance()) == null
                || !beginMove(choice.action())) return false;
        ZinogreAssets.Action clip = ZinogreAssets.get(choice.action());
        // The dodge is set up after beginMove because startAction clears naturalDodge whenever the
        // new key is not the one it is driving. Its per-tick motion comes from the clip's root
        // deltas.
        naturalDodge.begin(choice, clip.ticks(), plan.distance(), clip.clip()::rootDelta);
        face(choice.heading());
        return true;
    }
    /**
     * Returns control to the AI: clears the script flag and any paused preview, stops all motion,
     * resets the brain and idles.
     */
    public void natural() { scripted = false; resumePreview(); cancelMovement(); brain.reset(); startAction("idle"); }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        // Any synced change invalidates the cached poses.
        super.m_7350_(key);
        poseRevision++;
    }

    /**
     * The f_46443_ side keys by body yaw interpolated at the clamped partial; the other side uses
     * the entity yaw. Any differing key rebuilds the local pose and drops the solved one.
     */
    private PoseCache cachedPose(PoseCache cache, float age, float partial) {
        long tick = m_9236_().m_46467_();
        float yaw = m_9236_().f_46443_
                ? Mth.m_14189_(Mth.m_14036_(partial, 0.0F, 1.0F), f_20884_, f_20883_) : m_146908_();
        if (!cache.matches(tick, poseRevision, age, partial, yaw, lookYawOld, lookPitchOld)) {
            cache.local = poseAt(age, partial);
            cache.world = null;
            cache.tick = tick;
            cache.revision = poseRevision;
            cache.age = age;
            cache.partial = partial;
            cache.yaw = yaw;
            cache.oldLookYaw = lookYawOld;
            cache.oldLookPitch = lookPitchOld;
        }
        return cache;
    }

    /**
     * Whole-tick samples use tickPose and fractional samples use samplePose, so per-frame sampling
     * does not evict the tick pose. On the f_46443_ side the result is remembered as the drawn
     * pose.
     */
    private PoseCache currentPose(float partial) {
        PoseCache cache = cachedPose(partial == 0.0F ? tickPose : samplePose,
                motionAge(partial), partial);
        if (m_9236_().f_46443_) {
            lastRenderedPose = cache.local;
            lastPoseYaw = Mth.m_14189_(partial, f_20884_, f_20883_);
        }
        return cache;
    }

    /** Local skeleton pose at the given partial tick. */
    public SkeletonPose pose(float partial) { return currentPose(partial).local; }

    public SkeletonPose.WorldPose solvedPose(float partial) { return currentPose(partial).solved(); }

    /**
     * Uses the event cache with partial equal to the distance from the current tick's age, so a
     * transition is evaluated at that moment.
     */
    public SkeletonPose.WorldPose solvedEffectPose(float age) {
        return cachedPose(eventPose, age, age - actionAge(0.0F)).solved();
    }

    /**
     * Gait clips turn an event age back into a partial tick: age 26, current gait age 24 and rate
     * 2 give partial 1. With rate 0, partial is 0.
     */
    public SkeletonPose.WorldPose solvedMotionEffectPose(float age) {
        if (ZinogreLocomotion.gait(action())) {
            float rate = f_19804_.m_135370_(GAIT_RATE);
            float partial = rate > 0.0F ? (age - motionAge(0.0F)) / rate : 0.0F;
            return cachedPose(eventPose, age, partial).solved();
        }
        // Start clips map an effect-clip age back to body age, the inverse of motionEffectAge;
        // duration 20 and a 30 tick effect clip turn age 15 into 10.
        if (ZinogreLocomotion.start(action())) {
            float bodyAge = age * ZinogreLocomotion.duration(action(), actionBlend(), motionPowered())
                    / ZinogreAssets.get(effectMotion()).ticks();
            return solvedEffectPose(bodyAge);
        }
        return solvedEffectPose(age);
    }

    public SkeletonPose effectPose(float age) { return poseAt(age); }

    /**
     * Turn clips come from ZinogreTurns by angle; stop clips show idle. Punches in recovery use
     * their recovery variant.
     */
    private SkeletonPose actionPose(String key, float age, float blend, boolean powered,
            boolean recovering, float angle, boolean quick) {
        if (key.equals("ride_battle_turn")) return ZinogreTurns.frame(angle, false, powered, age);
        if (key.equals("turn_left") || key.equals("turn_right")) return ZinogreTurns.frame(angle, quick, powered, age);
        if (ZinogreLocomotion.start(key)) return ZinogreLocomotion.frame(key, blend, powered, age);
        if (ZinogreLocomotion.stop(key)) return ZinogrePoses.sample(powered ? "idle_powered" : "idle", age);
        return recovering && (key.equals("punch_left") || key.equals("punch_right"))
                ? ZinogrePoses.recovery(key, age, blend, powered)
                : ZinogrePoses.sample(key, age, blend, powered);
    }

    private SkeletonPose previousPose(float age) {
        return actionPose(f_19804_.m_135370_(PREVIOUS), age, f_19804_.m_135370_(PREVIOUS_BLEND),
                f_19804_.m_135370_(PREVIOUS_TURN_POWERED), f_19804_.m_135370_(PREVIOUS_RECOVERING),
                f_19804_.m_135370_(PREVIOUS_TURN_ANGLE), f_19804_.m_135370_(PREVIOUS_TURN_QUICK));
    }

    private SkeletonPose poseAt(float age) {
        return poseAt(age, age - actionAge(0.0F));
    }

    /**
     * The current clip pose is built first, then eased toward idle during recovery, turned by the
     * look offsets, crossfaded from the previous clip, aligned for rush and grounded for back
     * slams.
     */
    private SkeletonPose poseAt(float age, float partial) {
        SkeletonPose pose = actionPose(action(), age, actionBlend(), motionPowered(), recovering(),
                turnAngle(), quickTurn());
        if (recovering() && !action().equals("punch_left") && !action().equals("punch_right")) {
            // Idle fades in over six ticks from HOLD_AGE: with HOLD_AGE 40, age 43 gives recovery
            // age 3 and weight 0.5.
            float recoveryAge = Math.max(0.0F, age - f_19804_.m_135370_(HOLD_AGE));
            SkeletonPose resting = ZinogrePoses.sample(motionPowered() ? "idle_powered" : "idle", recoveryAge);
            pose = ZinogreTransitions.blend(pose, resting,
                    Mth.m_14036_(recoveryAge / 6.0F, 0.0F, 1.0F));
        }
        applyLook(pose, partial);
        float blendTicks = ZinogreTransitions.ticks(action(), combatRig());
        float transitionAge = Math.max(0.0F, actionAge(0.0F) + partial);
        // The crossfade is skipped while previewing and for generation 0, which has no previous
        // clip.
        if (!previewPaused() && generation() > 0 && transitionAge < blendTicks) {
            float time = f_19804_.m_135370_(PREVIOUS_AGE);
            if (blendGeneration != generation() || blendFrom == null) {
                blendGeneration = generation();
                // The fade starts from the pose last drawn on the f_46443_ side, if any, so a
                // switch never pops; otherwise the previous clip is rebuilt at its switch age.
                blendFrom = m_9236_().f_46443_ && lastRenderedPose != null
                        ? lastRenderedPose.copy() : previousPose(time);
                blendFromYaw = m_9236_().f_46443_ && lastRenderedPose != null
                        ? lastPoseYaw : f_19804_.m_135370_(PREVIOUS_YAW);
            }
            // The seed keeps moving along the previous clip at its old rate while it fades out,
            // and is turned by how far the body yaw has changed since the switch.
            SkeletonPose from = ZinogreTransitions.advance(blendFrom, previousPose(time),
                    previousPose(time + transitionAge * f_19804_.m_135370_(PREVIOUS_RATE)));
            float yaw = m_9236_().f_46443_
                    ? Mth.m_14189_(Mth.m_14036_(partial, 0.0F, 1.0F), f_20884_, f_20883_) : m_146908_();
            ZinogreTransitions.bearing(from, Mth.m_14177_(yaw - blendFromYaw));
            float progress = Mth.m_14036_(transitionAge / blendTicks, 0.0F, 1.0F);
            // Smoothstep easing: progress 0.25 becomes 0.15625 and 0.5 stays 0.5.
            progress = progress * progress * (3.0F - 2.0F * progress);
            pose = ZinogreTransitions.blend(from, pose, progress);
        }
        ZinogrePoses.alignRush(pose, ZinogrePoses.variant(action(), actionBlend(), motionPowered()), age, actionBlend());
        // Back slam clips, and the first six ticks after one, have their pose pressed to the
        // ground.
        if (action().startsWith("back_slam")
                || transitionAge < 6.0F && f_19804_.m_135370_(PREVIOUS).startsWith("back_slam")) ZinogrePoses.ground(pose);
        return pose;
    }

    /** Maps authored model units to world blocks, then to entity-local coordinates. */
    public Matrix4f modelToEntity(float partial) {
        // The rotation uses 180 minus yaw; on the f_46443_ side the body yaw is interpolated by
        // partial.
        float yaw = m_9236_().f_46443_ ? Mth.m_14189_(partial, f_20884_, f_20883_) : f_20883_;
        return new Matrix4f()
                .rotationY((float) Math.toRadians(180.0F - yaw))
                .scale(ZinogreAssets.MODEL_TO_BLOCKS);
    }

    /**
     * Bone position in model units is rotated and scaled into entity space, then added to the
     * entity position, which is interpolated on the f_46443_ side.
     */
    public Vec3 bonePoint(String name, float partial) {
        Vector3f value = solvedPose(partial).position(name);
        modelToEntity(partial).transformPosition(value);
        return (m_9236_().f_46443_ ? m_20318_(partial) : m_20182_())
                .m_82520_(value.x, value.y, value.z);
    }

    /**
     * World position of a bone at an event age, with origin and heading interpolated
     * between the previous and current tick within the frame.
     */
    public Vec3 eventPoint(String name, float age, MonsterActionRuntime.Frame frame) {
        // Frame 10 to 12 with age 11 gives fraction 0.5, placing the bone halfway between last
        // tick's origin and heading and the current ones. A frame that did not advance uses 1.
        float fraction = frame.advanced()
                ? Mth.m_14036_((age - frame.from()) / (frame.to() - frame.from()), 0.0F, 1.0F) : 1.0F;
        Vec3 origin = lastOrigin == null ? m_20182_() : lastOrigin.m_165921_(m_20182_(), fraction);
        Vector3f point = poseAt(age).solve().position(name);
        new Matrix4f().rotationY((float) Math.toRadians(180.0F - Mth.m_14189_(fraction, lastYaw, f_20883_)))
                .scale(ZinogreAssets.MODEL_TO_BLOCKS).transformPosition(point);
        return origin.m_82520_(point.x, point.y, point.z);
    }

    @Override public ResourceLocation combatRigId() { return new ResourceLocation("mhr", "zinogre"); }
    /**
     * Rig pose for hit tests: interpolated position on the f_46443_ side, the current model
     * transform and the solved skeleton.
     */
    @Override public CombatRigPose combatRigPose(float partial) {
        return new CombatRigPose(m_9236_().f_46443_ ? m_20318_(partial) : m_20182_(),
                modelToEntity(partial), solvedPose(partial));
    }
    @Override public String combatAction() { return action(); }
    @Override public float combatActionAge(float partial) { return actionAge(partial); }

    /** The tail tip stops taking hits once the tail is severed. */
    @Override public boolean combatPartEnabled(String id) {
        return !id.equals("tail_tip") || (brokenMask() & 1 << 5) == 0;
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    /**
     * Parts take the ids directly after the body: body id 40 gives parts 41, 42 and so on. The
     * null check covers calls made before the constructor built the array.
     */
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        if (parts != null) for (int index = 0; index < parts.length; index++) parts[index].m_20234_(id + index + 1);
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_6138_() {}

    /**
     * Lets the forced travel call in tickNativeRidingPose through even when the base check would
     * block it.
     */
    @Override public boolean m_21515_() { return reactionPhysics || super.m_21515_(); }

    /**
     * Ride collision runs after the whole native tick, once the pose and part boxes for this tick
     * are final.
     */
    @Override public void m_8119_() {
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    private void tickNativeRidingPose() {
        // With AI disabled, tail-air reactions still travel so the fall plays out.
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !previewPaused()
                && action().startsWith("tail_air_")) {
            reactionPhysics = true;
            try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
        }
        // The look angles are snapshotted before the tick so applyLook can interpolate from old to
        // new within the frame.
        lookYawOld = f_19804_.m_135370_(LOOK_YAW);
        lookPitchOld = f_19804_.m_135370_(LOOK_PITCH);
        // Position before the tick, compared afterwards to turn horizontal distance into gait
        // rate.
        Vec3 before = m_20182_();
        MonsterTerrainNavigation.beforeTick(this);
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            serverTick();
            if (!previewPaused()) MonsterKnockdown.afterNativeTick(this);
            if (ZinogreLocomotion.gait(action())) {
                // Rate comes from horizontal distance moved this tick, so the gait clock advances
                // with ground speed and stands still when blocked.
                float rate = ZinogreLocomotion.advance(action(), m_20182_().m_82546_(before).m_165924_());
                f_19804_.m_135381_(GAIT_RATE, rate);
                f_19804_.m_135381_(GAIT_CLOCK, f_19804_.m_135370_(GAIT_CLOCK) + rate);
            }
        }
        if (parts != null) {
            // Part boxes follow the posed volumes every tick: each part is bounded by its own
            // volumes, with a zero-size box at the entity position passed as the fallback.
            List<CombatVolume> volumes = poseVolumes(m_9236_().f_46443_ ? 1.0F : 0.0F);
            for (CombatRigPart<?> part : parts) part.place(ConfiguredCombatBody.bounds(
                    volumes.stream().filter(volume -> volume.part() == part.part).toList(), new AABB(m_20182_(), m_20182_())));
        }
    }

    /**
     * Other Zinogre are never valid targets, on top of the shared targeting rules.
     */
    boolean validTarget(LivingEntity target) {
        return MonsterDecisionRuntime.targetable(this, target) && !(target instanceof ZinogreEntity);
    }

    /**
     * A paused preview returns before the try, so the end-of-tick bookkeeping stays frozen with
     * it.
     */
    private void serverTick() {
        if (previewPaused()) return;
        updateLook();
        try {
        // Sounds are advanced before the m_6084_ check, so clip sounds still play on that path.
        // They cover the effect age range since the last tick.
        ZinogreSounds.advance(this, previousAge, motionEffectAge(0.0F));
        if (!m_6084_()) return;
        if (staggerCooldown > 0) staggerCooldown--;
        if (rideCooldown > 0) rideCooldown--;
        // A target that is no longer valid is dropped and the brain interrupted before any branch
        // can act on it.
        if (m_5448_() != null && !validTarget(m_5448_())) { m_6710_(null); brain.interrupt(); }
        states.tick();
        // Hunt and ailment handling own the tick when active, so no action logic runs alongside
        // them.
        boolean huntOwned = hunt.tick();
        if (huntOwned || ailmentOwned) return;
        float age = actionAge(0.0F);

        // Knockdown chain: down plays fully, down_idle counts downTicks (100 from
        // beginMonsterKnockdown), recover then returns to idle. Tail reactions use their own
        // chain.
        if (nativeKnockdownPose()) {
            if (action().startsWith("tail_")) { advanceTailReaction(age); return; }
            if (action().equals("down") && age >= ZinogreAssets.get("down").ticks()) {
                startAction("down_idle"); return;
            }
            if (action().equals("down_idle") && downTicks > 0) downTicks--;
            if (action().equals("down_idle") && downTicks <= 0) { startAction("recover"); return; }
            if (action().equals("recover") && age >= ZinogreAssets.get("recover").ticks()) startAction("idle");
            return;
        }
        // The first flashed tick enters hurt once; the actor then holds still until the flash
        // ends, when it returns to idle once.
        if (HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH) {
            if (!flashed) { flashed = true; cancelMovement(); startAction("hurt"); } return;
        } else if (flashed) { flashed = false; startAction("idle"); return; }
        // Riding runs its own tick. If the ride ended, or a recovery window is open, nothing else
        // runs. In state 1 ride_ready_start hands over to ride_ready once its clip has played.
        if (rideState() != 0) { riding.tick(); if (rideState() == 0 || riding.recoveryWindow() > 0) return;
            if (rideState() == 1) {
                if (action().equals("ride_ready_start")
                        && actionAge(0.0F) >= ZinogreAssets.get(action()).ticks()) startAction("ride_ready");
                return;
            }
        }
        // Evades, terrain navigation and traversal move the actor themselves, so action logic
        // stands aside.
        if (riding.evading() || controlOwner() == MonsterControlArbiter.Owner.TERRAIN
                || riding.traversing()) return;

        if (recovering()) {
            // Recovering punches keep the recovery variant's root motion until the full clip
            // length, and stop moving when the head would be blocked.
            if (action().equals("punch_left") || action().equals("punch_right")) {
                float to = Math.min(age, ZinogreAssets.fullTicks(
                        ZinogrePoses.variant(action(), actionBlend(), motionPowered())));
                float from = Math.min(previousAge, to);
                Vec3 step = ZinogreMoves.rootStep(action(), from, to, modelToEntity(0.0F),
                        actionBlend(), motionPowered(), true);
                if (!headBlocked(step)) {
                    m_6478_(MoverType.SELF, step);
                    face(m_146908_() + ZinogrePoses.turnDelta(action(), from, to, actionBlend(), motionPowered(), true));
                }
            }
            f_21344_.m_26573_(); m_21564_(0.0F); m_21570_(0.0F); m_7910_(0.0F);
            // A natural owner keeps turning toward a visible valid target during recovery, at up
            // to 6 degrees per tick.
            if (controlOwner() == MonsterControlArbiter.Owner.NATURAL
                    && !m_21525_() && validTarget(m_5448_())
                    && m_21574_().m_148306_(m_5448_()))
                face(Mth.m_14148_(m_146908_(), RideAim.yaw(this, m_5448_()), 6.0F));
            // When recovery ends, the sequence is cancelled and the brain either continues a chain
            // or chooses again; without natural control the actor idles.
            if (actions.recoveryReady(m_9236_().m_46467_())) {
                actions.cancel();
                if (controlOwner() == MonsterControlArbiter.Owner.NATURAL
                        && !m_21525_()) {
                    if (!brain.continueChain()) brain.tick();
                } else startAction(rideState() == 2 ? "ride_idle" : "idle");
            }
            return;
        }
        // Sniff and howl are idle behaviours; once a valid target exists the brain takes over
        // immediately.
        if ((action().equals("sniff") || action().equals("howl"))
                && controlOwner() == MonsterControlArbiter.Owner.NATURAL
                && validTarget(m_5448_())) {
            cancelMovement();
            brain.tick();
            return;
        }
        age = actionAge(0.0F);
        if (action().equals("turn_left") || action().equals("turn_right")) {
            // The brain may move the goal by up to 10 degrees per tick; the stored angle stays
            // within ±180. With origin 0, angle 90 and progress 0.5 the body faces 45.
            Float desired = brain.turnBearing();
            if (desired != null) {
                turnGoal = Mth.m_14148_(turnGoal, desired, 10.0F);
                f_19804_.m_135381_(TURN_ANGLE, Mth.m_14036_(
                        turnGoal - turnOrigin, -180.0F, 180.0F));
            }
            face(turnOrigin + turnAngle() * ZinogreTurns.progress(
                    turnAngle(), quickTurn(), powered(), age));
            if (age >= ZinogreTurns.duration(turnAngle(), quickTurn(), powered()))
                finishTurn();
            return;
        }
        if (locomotion()) {
            if (rideState() == 2) return;
            // Start and stop clips hand over with restartPhase true, because the rewriting in
            // startAction would refuse walk over walk_start and idle over a stop clip.
            if (ZinogreLocomotion.start(action())
                    && age >= ZinogreLocomotion.duration(action(), actionBlend(), motionPowered()))
                startAction(action().startsWith("run") ? "run" : "walk", true);
            else if (ZinogreLocomotion.stop(action()) && age >= 6.0F)
                startAction(powered() ? "idle_powered" : "idle", true);
            // Deep water or an active water behaviour moves the actor through ZinogreWater;
            // otherwise the brain steers.
            if (waterMovement() || water.active()) water.tick();
            else brain.tick();
            return;
        }

        // Saved so the tick can stop early if any call below replaces the action.
        int observedGeneration = generation();
        float duration = ZinogreMoves.naturalDuration(this, action(), actions.peek());
        // The brain gets twelve ticks of warning before a natural action ends, to plan its
        // follow-up.
        if (actions.origin() == MonsterActionRuntime.Origin.NATURAL && age >= duration - 12.0F) brain.prepare();
        boolean waitingForGround = action().equals("back_slam_hold")
                || action().equals("jump_attack_hold");
        // Held poses wait for landing instead of ending at their nominal duration.
        MonsterActionRuntime.Frame frame = actions.consume(action(), observedGeneration, age,
                waitingForGround ? Float.MAX_VALUE : duration);
        // Facing follows the target until two ticks before the first hit window, or at once for
        // airborne clips other than back_slam_start; after the lock the clip keeps its heading.
        if (attacking() && actions.initial() != null && !actions.headingLocked()) {
            float contact = combatRig().windows(action()).stream().map(window -> window.start())
                    .min(Float::compare).orElse(Float.MAX_VALUE);
            if (frame.to() >= contact - 2.0F
                    || ZinogrePoses.airborne(action()) && !action().equals("back_slam_start")) actions.lockHeading();
            LivingEntity target = m_5448_();
            // Heading is not tracked for scripted sequences, nor during back slams while a ride
            // finisher runs; the turn rate is limited to 12 degrees per tick.
            if (!actions.headingLocked() && (!riding.finishing() || !action().startsWith("back_slam")) && validTarget(target)
                    && m_21574_().m_148306_(target) && actions.origin() != MonsterActionRuntime.Origin.SCRIPT)
                face(Mth.m_14148_(m_146908_(),
                        ZinogreMoves.facing(this, target,
                                action().startsWith("punch_") ? action() : actions.initial(), actionBlend()), 12.0F));
        }
        // Once the frame reaches any window start, the sequence counts as having made contact;
        // canEvade depends on this.
        if (attacking() && combatRig().windows(action()).stream()
                .anyMatch(window -> frame.to() >= window.start())) actions.commitContact();
        // Repositions move by the clip's horizontal root delta with vertical motion zeroed, and
        // end early through finishPhase if the head would hit or the landing point is unsupported.
        if (naturalDodge.matches(action())) {
            Vector3f delta = naturalDodge.advance(action(), frame.to());
            Vec3 step = new Vec3(delta.x, 0.0, delta.z);
            if (headBlocked(step) || !ZinogreReposition.supported(this, m_20182_().m_82549_(step))) {
                naturalDodge.clear();
                finishPhase(frame.to());
                return;
            }
            m_6478_(MoverType.SELF, step); m_20256_(Vec3.f_82478_);
            if (supportedGround()) m_6853_(true);
            // In the last eight ticks the actor turns toward the brain's placement bearing, at up
            // to 8 degrees per tick.
            if (age >= duration - 8.0F) {
                Float bearing = brain.placementBearing();
                if (bearing != null) face(Mth.m_14148_(m_146908_(), bearing, 8.0F));
            }
        } else if (attacking() || action().equals("backstep")
                || ZinogreRideActions.rootMotion(action()))
            attackTick(frame);
        else if (frame.advanced() && !action().equals("ride_battle_turn"))
            face(m_146908_() + ZinogrePoses.turnDelta(action(), frame.from(), frame.to()));
        // The action was replaced during this tick, for example a hurt from a blocked attack, so
        // the old clip's events and finish must not run.
        if (generation() != observedGeneration) return;
        if (Set.of("roar", "roar_small", "roar_powered").contains(action())) {
            // The roar pulses once, at 35% of its clip.
            float pulse = ZinogreAssets.get(action()).ticks() * 0.35F;
            // The pulse fires only in the frame that crosses it. Targets are gathered in a cube of
            // 9 times WORLD_RATIO and kept if their box centre is within that radius, squared, and
            // in sight.
            if (frame.from() < pulse && frame.to() >= pulse) {
                Vec3 origin = bonePoint("Neck_00", 0.0F);
                for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                        new AABB(origin, origin).m_82400_(9.0F * ZinogreAssets.WORLD_RATIO),
                        this::validTarget)) {
                    if (target.m_20191_().m_82399_()
                            .m_82557_(origin) <= 81.0F * ZinogreAssets.WORLD_RATIO * ZinogreAssets.WORLD_RATIO
                            && m_21574_().m_148306_(target))
                        ArmorSkills.roar(this, target, 20, ArmorSkills.Roar.WEAK);
                }
            }
        }
        // Each thunder ball action fires once, at its release age, from the spine bone placed
        // inside the frame and toward the current target.
        if ((action().equals("thunder_ball") || action().equals("thunder_ball_second")) && !shot
                && ZinogreTiming.projectileDue(action(), frame)) {
            shot = true; actions.commitContact();
            ZinogreThunder.launch(this, m_5448_(),
                    eventPoint("Spine_01", ZinogreTiming.projectileRelease(action()), frame));
        }
        // jump_attack_hold ends on landing; back_slam_hold ends only through attackTick's landing
        // check. Other clips end at their duration if they do not loop or are one of the listed
        // bounded loops.
        if (action().equals("jump_attack_hold") && (m_20096_() || supportedGround())) finishPhase(frame.to());
        else if (!action().equals("back_slam_hold") && age >= duration
                && (!ZinogreAssets.get(action()).loop()
                || action().equals("rush") || action().equals("charge_loop")
                || action().equals("punch_heavy_hold") || action().equals("punch_heavy_right_hold")))
            finishPhase(frame.to());
        } finally {
            // Runs on every path after the try, so the next tick measures its frames, roots and
            // headings from where this one ended.
            previousAge = actionAge(0.0F);
            lastOrigin = m_20182_();
            lastYaw = f_20883_;
        }
    }

    /**
     * terminal is the age the last frame reached and becomes HOLD_AGE and EFFECT_END if recovery
     * follows.
     */
    private void finishPhase(float terminal) {
        if (action().equals("ride_launch") && RideTransfer.afterContacts(this)) return;
        // At charge_end a count of ten or more promotes to supercharged. Any remaining charge
        // phases are then dropped and transform is queued next.
        if (action().equals("charge_end")) {
            brain.chargeCompleted();
            if (!powered() && chargeCount() >= 10) {
                f_19804_.m_135381_(SUPERCHARGED, true);
                f_19804_.m_135381_(CHARGE, 3);
                f_19804_.m_135381_(CHARGE_START, m_9236_().m_46467_());
                powerDamage = 0.0F;
                states.chargeChanged();
            }
            if (powered()) {
                while (actions.peek() != null && actions.peek().startsWith("charge_")) actions.next();
                actions.prepend("transform");
            }
        }
        // The next queued phase is restarted with restartPhase true, which bypasses the loop check
        // so repeated keys play again.
        String next = actions.next();
        if ("charge_start".equals(next)
                && actions.origin() == MonsterActionRuntime.Origin.NATURAL
                && validTarget(m_5448_()) && m_20280_(m_5448_()) <= 144.0D) {
            // Within 12 blocks of the target, skip the charge phases.
            while (next != null && next.startsWith("charge_")) next = actions.next();
        }
        if (next != null) {
            startAction(next, true);
            // Rider phases, and natural punches and ride_heavy_right_pre, begin with a windup in
            // the action runtime.
            if (actions.origin() == MonsterActionRuntime.Origin.RIDER
                    || ((next.equals("punch_left") || next.equals("punch_right")
                    || next.equals("ride_heavy_right_pre"))
                    && actions.origin() == MonsterActionRuntime.Origin.NATURAL))
                actions.beginWindup();
            return;
        }
        LivingEntity target = m_5448_();
        // Natural sequences report the first action and whether the current target was hit, so the
        // brain can adapt.
        if (actions.origin() == MonsterActionRuntime.Origin.NATURAL)
            brain.completed(actions.initial(), target != null && actions.hitTarget(target.m_20148_()));
        windows.stop(); f_21344_.m_26573_(); m_21564_(0.0F); m_21570_(0.0F); m_7910_(0.0F);
        // With natural control and a valid target, the clip freezes at terminal while recovery
        // runs for the brain's chosen ticks; zero ticks hands straight back to the brain.
        // Otherwise the actor idles.
        if (controlOwner() == MonsterControlArbiter.Owner.NATURAL
                && !m_21525_() && validTarget(m_5448_())) {
            int recovery = brain.recoveryTicks();
            f_19804_.m_135381_(RECOVERING, true); f_19804_.m_135381_(HOLD_AGE, terminal); f_19804_.m_135381_(EFFECT_END, terminal);
            actions.recover(m_9236_().m_46467_(), recovery);
            brain.recoveryStarted(recovery);
            if (recovery == 0) { actions.cancel(); if (!brain.continueChain()) brain.tick(); }
        } else {
            actions.cancel();
            startAction(rideState() == 2 ? "ride_idle" : "idle");
        }
    }

    /**
     * Only advanced frames move the actor or test hits, so repeated ages do not double-step root
     * motion.
     */
    private void attackTick(MonsterActionRuntime.Frame frame) {
        if (!frame.advanced()) return;
        float age = frame.to();
        f_21344_.m_26573_(); m_21564_(0.0F); m_21570_(0.0F); m_7910_(0.0F);
        Vec3 origin = lastOrigin == null ? m_20182_() : lastOrigin;
        // Authored root motion moves the actor during the attack.
        Vec3 step = ZinogreMoves.rootStep(action(), frame.from(), age, modelToEntity(0.0F),
                actionBlend(), motionPowered(), false);
        // ride_launch ignores authored motion and charges forward 0.52 times WORLD_RATIO per tick
        // along the current yaw.
        if (action().equals("ride_launch")) {
            step = Vec3.m_82498_(0.0F, m_146908_()).m_82490_(0.52D * ZinogreAssets.WORLD_RATIO);
        }
        LivingEntity finisherTarget = riding.finishing() ? m_5448_() : null;
        // Finishers limit their forward advance so they stop 2.4 times WORLD_RATIO short of the
        // target. Distance 5, ratio 1 and advance 3 give limit 2.6, so the step loses 0.4 along
        // the target direction.
        if (finisherTarget != null && !action().startsWith("back_slam")) {
            Vec3 offset = finisherTarget.m_20182_().m_82546_(m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            double distance = offset.m_82553_();
            if (distance > 1.0E-4D) {
                Vec3 toward = offset.m_82490_(1.0D / distance);
                double advance = step.m_82526_(toward);
                double limit = Math.max(0.0D, distance - 2.4D * ZinogreAssets.WORLD_RATIO);
                if (advance > limit) step = step.m_82546_(toward.m_82490_(advance - limit));
            }
        }
        if (action().equals("back_slam") || action().equals("back_slam_hold")) {
            step = backSlam.step(step, frame.to() - frame.from());
        }
        step = riding.finisherStep(step);
        // A blocked advance hits the wall during a mounted launch and staggers otherwise.
        if (headBlocked(step)
                || (rideState() == 2 && action().equals("ride_launch")
                && RideCollision.headBlocked(this, step))) {
            // A mounted launch into a wall becomes a wall impact. Any other blocked advance tells
            // the brain (for natural sequences), cancels and plays hurt.
            if (action().equals("ride_launch") && rideState() == 2) {
                riding.wallImpact(step);
            } else {
                if (actions.origin() == MonsterActionRuntime.Origin.NATURAL)
                    brain.blocked(actions.initial());
                cancelMovement(); startAction("hurt");
            }
            return;
        }
        // Vertical motion comes from the clip's own vertical delta over the frame and is added to
        // the horizontal step.
        double vertical = ZinogrePoses.verticalDelta(
                ZinogrePoses.variant(action(), actionBlend(), motionPowered()), frame.from(), age);
        m_6478_(MoverType.SELF, step.m_82520_(0.0D, vertical, 0.0D));
        if (finisherTarget != null) {
            // Finishers track the target instead of the clip's own turn.
            if (!action().startsWith("back_slam"))
                face(Mth.m_14148_(m_146908_(), RideAim.yaw(this, finisherTarget), 24.0F));
        } else face(m_146908_() + ZinogrePoses.turnDelta(
                action(), frame.from(), age, actionBlend(), motionPowered(), false));
        // m_6853_(true) is called only when the clip adds no vertical motion and the ground probe
        // finds blocks under the feet.
        if (vertical == 0.0D && supportedGround()) m_6853_(true);
        // A descending back_slam_hold that sets f_19863_ has landed: velocity is cleared, any
        // queue other than back_slam_end is dropped, and back_slam_end starts.
        if (action().equals("back_slam_hold") && vertical < 0.0D && f_19863_) {
            m_20256_(Vec3.f_82478_);
            if (!"back_slam_end".equals(actions.next())) actions.cancel();
            startAction("back_slam_end");
            return;
        }
        // Captured before the window callback so each window sample interpolates between last
        // tick's origin and yaw and this tick's results.
        Vec3 terminal = m_20182_(); float observed = frame.from(); float oldYaw = lastYaw;
        windows.advance(this, combatRig(), generation(), action(), age,
                (window, time) -> {
                    // Window time 11 in a frame from 10 to 12 gives fraction 0.5, halfway on
                    // position and yaw; when the frame did not advance, fraction is 1.
                    float fraction = age > observed
                            ? Mth.m_14036_((time - observed) / (age - observed), 0.0F, 1.0F) : 1.0F;
                    Matrix4f matrix = new Matrix4f().rotationY((float) Math.toRadians(
                            180.0F - Mth.m_14189_(fraction, oldYaw, f_20883_)))
                            .scale(ZinogreAssets.MODEL_TO_BLOCKS);
                    return new CombatRigPose(origin.m_165921_(terminal, fraction), matrix, poseAt(time).solve())
                            .selected(combatRig(), window.shapes(), this::combatPartEnabled);
                },
                this::validTarget,
                (window, victim, contact) -> {
                    // A rush victim that was hit once is skipped for the rest of the rush; a
                    // refused hurt does not record the victim.
                    boolean rushing = Set.of("rush_start", "rush", "rush_end").contains(action());
                    if (rushing && rushVictims.contains(victim.m_20148_())) return false;
                    if (!contact.hurt(victim, m_269291_().m_269333_(this),
                            window.damage() * (powered() ? 1.15F : 1.0F))) return false;
                    actions.hit(victim.m_20148_());
                    if (rushing) rushVictims.add(victim.m_20148_());
                    // Knockback points horizontally from the body to the victim; if they overlap,
                    // the actor's facing is used.
                    Vec3 away = victim.m_20182_().m_82546_(m_20182_())
                            .m_82542_(1.0D, 0.0D, 1.0D);
                    if (away.m_82556_() < 1.0E-4D)
                        away = Vec3.m_82498_(0.0F, m_146908_());
                    boolean reacted = ZinogreImpacts.apply(action(), victim, away, this);
                    if (reacted && victim.m_21023_(Mhr.LAUNCHED.get())) brain.launched(victim);
                    // Push the new motion to clients.
                    victim.f_19812_ = true;
                    victim.f_19864_ = true;
                    if (victim instanceof ServerPlayer player)
                        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(victim));
                    // Mounted hits fill the ride gauge by 22 unless finishing, and a ride_launch
                    // hit lets the victim's ride controller try to enter ready.
                    if (rideState() == 2) {
                        if (!riding.finishing()) rideGauge(rideGauge() + 22);
                        if (action().equals("ride_launch")) {
                            RideController controller = RideControllers.of(victim);
                            if (controller != null) controller.tryReadyFromLaunch(this);
                        }
                    }
                    return true;
                }, true);
    }

    /**
     * Whether moving by the step would push the body into terrain it cannot step over,
     * or the head and neck volumes into blocks above the body clearance.
     */
    public boolean headBlocked(Vec3 step) {
        if (step.m_82556_() < 1.0E-5D) return false;
        // Sweeps in sub-steps of at most 0.15 blocks: a 0.4 step is tested at one third, two
        // thirds and the full step. Steps under about 0.003 are never blocked.
        int count = Math.max(1, (int) Math.ceil(step.m_82553_() / 0.15D));
        CombatRigProfile profile = combatRig();
        List<String> ids = profile.shapes().stream()
                .filter(shape -> shape.role() == CombatRigProfile.Role.HURT
                        && (shape.part().equals("head") || shape.part().equals("neck")))
                .map(CombatRigProfile.Shape::id).toList();
        SkeletonPose.WorldPose solved = solvedPose(0.0F);
        for (int index = 1; index <= count; index++) {
            Vec3 offset = step.m_82490_((double) index / count);
            // The body box, inflated by 0.04, counts as blocked only when it meets blocks and the
            // environment says that offset cannot be stepped.
            if (m_9236_().m_186434_(this, m_20191_().m_82383_(offset).m_82406_(0.04D)).iterator().hasNext()
                    && !MonsterEnvironment.canStep(this, offset)) return true;
            for (CombatVolume volume : new CombatRigPose(m_20182_().m_82549_(offset),
                    modelToEntity(0.0F), solved).selected(profile, ids, this::combatPartEnabled)) {
                AABB bounds = volume.bounds();
                // Head and neck volumes are tested only above the body clearance; the query box is
                // cut at that floor and inflated by 0.015 before exact volume tests.
                double floor = m_20186_() + offset.f_82480_ + MonsterEnvironment.bodyClearance(this, 0.7);
                if (bounds.f_82292_ <= floor) continue;
                AABB query = new AABB(bounds.f_82288_, Math.max(bounds.f_82289_, floor), bounds.f_82290_,
                        bounds.f_82291_, bounds.f_82292_, bounds.f_82293_).m_82406_(0.015D);
                for (VoxelShape obstacle : m_9236_().m_186434_(this, query))
                    if (volume.intersects(CombatVolume.box(obstacle.m_83215_()))) return true;
            }
        }
        return false;
    }

    private void updateLook() {
        LivingEntity target = m_5448_();
        float yaw = 0.0F; float pitch = 0.0F;
        boolean passiveObserver = false;
        // With no valid target, plain movement lets the head follow a visible player within 18
        // blocks who is alive and not in spectator mode.
        if (!validTarget(target) && locomotion() && rideState() == 0 && !scripted && !m_21525_()) {
            Player observer = m_9236_().m_45930_(this, 18.0D);
            if (observer != null && observer.m_6084_() && !observer.m_5833_()
                    && m_21574_().m_148306_(observer)) {
                target = observer;
                passiveObserver = true;
            }
        }
        // Looking applies only while unlocked and unmounted, and during movement, turns, recovery
        // or attacks whose heading is not yet locked; otherwise the look eases back to zero.
        boolean watching = m_6084_() && !controlLocked() && rideState() == 0
                && (passiveObserver || validTarget(target))
                && (locomotion() || action().startsWith("turn_") || recovering()
                || attacking() && !actions.headingLocked());
        if (watching) {
            // Yaw is the target's bearing relative to the body, limited to ±38; pitch is measured
            // from the head bone to the target's eyes, with horizontal distance floored at 1 so
            // close targets do not swing it.
            yaw = Mth.m_14036_(Mth.m_14177_(RideAim.yaw(this, target) - m_146908_()), -38.0F, 38.0F);
            Vec3 delta = target.m_146892_().m_82546_(bonePoint("Head_00", 0.0F));
            pitch = Mth.m_14036_((float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                    Math.max(1.0D, delta.m_165924_()))), -18.0F, 18.0F);
        }
        // The synced angles move toward their goal in limited steps each tick, 7 for yaw and 4 for
        // pitch.
        f_19804_.m_135381_(LOOK_YAW, Mth.m_14148_(f_19804_.m_135370_(LOOK_YAW), yaw, 7.0F));
        f_19804_.m_135381_(LOOK_PITCH, Mth.m_14121_(f_19804_.m_135370_(LOOK_PITCH), pitch, 4.0F));
    }

    private void applyLook(SkeletonPose pose, float partial) {
        // The f_46443_ side interpolates between the pre-tick snapshot and the current value; the
        // other side uses the current value.
        float yaw = m_9236_().f_46443_
                ? Mth.m_14189_(Mth.m_14036_(partial, 0.0F, 1.0F), lookYawOld, f_19804_.m_135370_(LOOK_YAW))
                : f_19804_.m_135370_(LOOK_YAW);
        float pitch = m_9236_().f_46443_
                ? Mth.m_14179_(Mth.m_14036_(partial, 0.0F, 1.0F), lookPitchOld, f_19804_.m_135370_(LOOK_PITCH))
                : f_19804_.m_135370_(LOOK_PITCH);
        String[] bones = {"Neck_00", "Neck_01", "Neck_02", "Head_00"};
        // Weights sum to 1, so the head ends up turned by the full look angle: a yaw of 20 spreads
        // as 4, 5, 5 and 6 degrees.
        float[] weights = {0.2F, 0.25F, 0.25F, 0.3F};
        for (int i = 0; i < bones.length; i++) {
            int bone = ZinogreAssets.SKELETON.index(bones[i]);
            Quaternionf offset = new Quaternionf()
                    .rotationY((float) Math.toRadians(-yaw * weights[i]))
                    .rotateX((float) Math.toRadians(pitch * weights[i]));
            // The offset is multiplied on the left of the existing bone rotation, so the clip's
            // motion is kept and the look is laid over it.
            pose.rotation(bone, new Quaternionf(offset).mul(pose.rotation(bone)));
        }
    }

    /**
     * Stops all motion, sequences, windows and pending turn resumes, but leaves the action itself
     * unchanged; callers start the next clip.
     */
    public void cancelMovement() {
        backSlam.clear(); naturalDodge.clear(); f_21344_.m_26573_(); MonsterTerrainNavigation.cancel(this); actions.cancel(); brain.interrupt();
        f_19804_.m_135381_(RECOVERING, false); rushVictims.clear();
        resumeTurnPath = null;
        windows.stop(); m_21564_(0.0F); m_21570_(0.0F); m_7910_(0.0F); m_20256_(Vec3.f_82478_);
    }

    /** While supercharged, tagged damage types and any projectile are rejected. */
    private boolean rejectsPoweredProjectile(DamageSource source) {
        return powered() && (source.m_269533_(POWERED_PROJECTILES) || source.m_7640_() instanceof Projectile);
    }

    @Override public boolean m_6673_(DamageSource source) {
        return rejectsPoweredProjectile(source) || super.m_6673_(source);
    }

    /**
     * Sources that hit no rig part deal no damage, so every accepted hit goes through hurtContact
     * with a part and a point.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !m_6084_() || hudCaptured() || !Float.isFinite(amount) || amount <= 0.0F
                || rejectsPoweredProjectile(source)) return false;
        Optional<CombatRigContacts.Hit> contact = CombatRigContacts.incoming(this, this, source, 1);
        return contact.isPresent() && hurtContact(source, amount, contact.get().part(), contact.get().point());
    }

    @Override public boolean hurtContact(DamageSource source, float amount, int part, Vec3 point) {
        // Part indices outside the rig are refused, as is a disabled part such as the severed tail
        // tip.
        if (m_9236_().f_46443_ || !m_6084_() || hudCaptured() || !Float.isFinite(amount) || amount <= 0.0F
                || part < 0 || part >= parts.length || rejectsPoweredProjectile(source)) return false;
        CombatRigProfile.Part logical = combatRig().part(part);
        if (!combatPartEnabled(logical.id())) return false;
        MonsterHitzones.Kind hit = MonsterHitzones.kind(source);
        int phase = powered() ? 1 : 0;
        // Hitzone values are looked up by part, phase (1 when supercharged) and damage kind, then
        // adjusted by blights; sharpness may reject the contact entirely.
        float meat = Blights.physicalMeat(this,
                MonsterHitzones.value("zinogre", part, phase, hit), hit);
        if (!SharpnessCombat.contact(this, source, meat)) return false;
        // Amount 50 on a 45 hitzone gives 22.5, reduced to 20.25 while super enraged.
        float effectiveAmount = amount * meat / 100.0F
                * (superEnraged() ? 0.9F : 1.0F);
        if (source.m_7639_() instanceof ServerPlayer attacker) hunt.participate(attacker);
        // The base damage path runs inside AttackContext, which reports health, part and sever
        // values; a refused settlement changes nothing here.
        AttackContext.Result contactSettlement =
                AttackContext.resolve(this, "zinogre", part,
                        phase, () -> super.m_6469_(source, effectiveAmount));
        if (!contactSettlement.accepted()) return false;
        if (source.m_7639_() instanceof LivingEntity attacker && validTarget(attacker)) m_6710_(attacker);
        // Mounted attacks add part damage but no stagger stock; sever only grows from cuts to the
        // two tail parts.
        hunt.damaged(contactSettlement.health()); partDamage[part] += contactSettlement.part();
        if (!RideRules.mountedAttack(source)) staggerStock[part] += contactSettlement.part();
        if ((part == 5 || part == 6) && hit == MonsterHitzones.Kind.CUT) sever += contactSettlement.sever();
        // Both tail parts share the tail break bit.
        int bit = part == 6 ? 5 : part;
        boolean breakable = part == 0 || part == 2 || part == 3 || part == 5 || part == 6;
        // Thresholds scale with m_21233_ divided by 380: a value of 760 gives strength 2, so
        // breaks at 180 part damage, the tail at 220 sever, stagger at 90 and charge stagger at
        // 70.
        float partStrength = m_21233_() / 380.0F;
        // Only parts 0, 2, 3, 5 and 6 can break, each bit once. A tail break also plays the tail
        // reaction.
        if (breakable && (brokenMask() & 1 << bit) == 0
                && (bit == 5 ? sever >= 110.0F * partStrength : partDamage[part] >= 90.0F * partStrength)) {
            f_19804_.m_135381_(BROKEN, brokenMask() | 1 << bit);
            PartBreakNotifications.send(this, logical.id(), bit == 5, hunt.rewards::eligible);
            if (bit == 5) beginTailReaction();
        }
        // Unmounted hits during an ordinary charge build a separate stagger.
        boolean charging = action().startsWith("charge_") && !powered();
        // An unmounted build-up during an ordinary charge interrupts it with hurt. The separate
        // per-part stagger uses a 30 tick cooldown, and on part 4 it becomes a knockdown.
        if (charging && !RideRules.mountedAttack(source)) chargeStagger += contactSettlement.part(); if (charging && chargeStagger >= 35.0F * partStrength && !controlLocked() && !RideRules.mountedAttack(source)) {
            chargeStagger = 0.0F; cancelMovement(); startAction("hurt"); staggerCooldown = 30;
        } else if (staggerStock[part] >= 45.0F * partStrength && staggerCooldown <= 0 && !controlLocked() && rideState() == 0
                && !RideRules.mountedAttack(source)) {
            staggerStock[part] = 0.0F; staggerCooldown = 30;
            if (part == 4) beginMonsterKnockdown(); else { cancelMovement(); startAction("hurt"); }
        }
        // While supercharged, counted health damage accumulates and discharges once it reaches 30
        // percent of m_21233_.
        if (powered() && PartDamageSources.allows(this, source) && (powerDamage += contactSettlement.health()) >= m_21233_() * 0.3F) discharge();
        if (source.m_7639_() instanceof LivingEntity attacker && RideControllers.of(attacker) != null && rideState() == 0
                && !recovering() && !RideRules.suppressesReadyBuildup(source)) {
            // The health figure is truncated before tripling: 12.7 adds 36. Reaching 70 offers a
            // ride, which readyRide still refuses during its cooldown or while locked.
            rideGauge(rideGauge() + (int) contactSettlement.health() * 3); if (rideGauge() >= 70) readyRide();
        }
        return true;
    }

    /** Native knockdown poses that own movement, targeting, and top-level action starts. */
    @Override public boolean nativeKnockdownPose() {
        return Set.of("down", "down_idle", "recover", "tail_break", "tail_air_start",
                "tail_air_fall", "tail_air_loop", "tail_air_land").contains(action());
    }

    /** Plays the tail-sever reaction, in the air or on the ground. */
    private void beginTailReaction() {
        if (!m_6084_() || controlLocked() || rideState() != 0) return;
        // Read before cancelMovement so the air or ground variant matches the moment of the sever;
        // downTicks is zeroed so no knockdown countdown carries over.
        boolean airborne = !m_20096_();
        cancelMovement();
        downTicks = 0;
        m_20242_(false);
        startAction(airborne ? "tail_air_start" : "tail_break");
    }

    private void advanceTailReaction(float age) {
        // Each tick clears navigation and f_19789_. The checks run in order, so landing beats the
        // fall-to-loop change when both hold.
        f_21344_.m_26573_(); f_19789_ = 0.0F;
        String key = action();
        if (key.equals("tail_break") && age >= ZinogreAssets.get(key).ticks()) {
            startAction("idle"); return;
        }
        if (key.equals("tail_air_start") && age >= ZinogreAssets.get(key).ticks()) {
            startAction(m_20096_() ? "tail_air_land" : "tail_air_fall"); return;
        }
        if ((key.equals("tail_air_fall") || key.equals("tail_air_loop")) && m_20096_()) {
            startAction("tail_air_land"); return;
        }
        if (key.equals("tail_air_fall") && age >= ZinogreAssets.get(key).ticks()) {
            startAction("tail_air_loop"); return;
        }
        if (key.equals("tail_air_land") && age >= ZinogreAssets.get(key).ticks()) {
            startAction("idle");
        }
    }

    /** Starts a timed knockdown unless another system already owns the actor. */
    @Override public void beginMonsterKnockdown() {
        if (!m_6084_() || hudCaptured() || ailmentOwned || hunt.trapped() || rideState() != 0) return;
        // 100 ticks is how long down_idle lasts before recover.
        cancelMovement(); downTicks = 100; startAction("down");
    }
    @Override public boolean tickMonsterKnockdown() {
        return nativeKnockdownPose();
    }
    /**
     * Status damage skips hitzones and rig routing and goes straight to the base damage path.
     */
    @Override public boolean receiveStatusDamage(DamageSource source, float amount) {
        return m_6084_() && !hudCaptured() && super.m_6469_(source, amount);
    }

    @Override public boolean canStartAilment() { return m_6084_() && !hudCaptured() && rideState() == 0 && !previewPaused(); }
    @Override public int beginAilment(StatusType type) {
        // The brain and movement stop for the ailment. Sleep reports its start clip length in
        // whole ticks; other types report 0.
        ailmentOwned = true; cancelMovement(); startAction(hunt.ailmentKey(type, true)); return type == StatusType.SLEEP
                ? (int) Math.ceil(ZinogreAssets.get(action()).ticks()) : 0;
    }
    @Override public void tickAilment(StatusType type, int age) {
        f_21344_.m_26573_();
        // A start clip hands over to the ailment's follow-up clip once it has played fully.
        if (action().endsWith("start") && actionAge(0.0F) >= ZinogreAssets.get(action()).ticks())
            startAction(hunt.ailmentKey(type, false));
    }
    @Override public int endAilment(StatusType type) {
        startAction(type == StatusType.SLEEP ? "wake" : "recover");
        // The ending clip's length, rounded up, tells the status engine how long the ailment still
        // holds.
        return (int) Math.ceil(ZinogreAssets.get(action()).ticks());
    }
    @Override public void finishAilment() {
        ailmentOwned = false;
        // A trap outlasting the ailment takes over again; otherwise the actor idles unless
        // captured or failing the m_6084_ check.
        if (hunt.trapped()) hunt.resumeAfterAilment();
        else if (m_6084_() && !hudCaptured()) startAction("idle");
    }
    @Override public void restoreAilment(StatusType type, int age, int remaining) {
        beginAilment(type);
        if (remaining > 0) {
            // With time remaining the ending clip is resumed: duration 40 and 15 remaining move
            // START back 25 ticks. Otherwise the start clip is aged and its hand-over check rerun.
            int duration = endAilment(type);
            f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, duration - remaining));
        } else {
            f_19804_.m_135381_(START, m_9236_().m_46467_() - age);
            tickAilment(type, age);
        }
    }

    public boolean readyRide() {
        if (m_9236_().f_46443_ || controlLocked() || rideState() != 0 || rideCooldown > 0) return false;
        // Mount-ready state lasts 400 ticks and starts from a halted actor.
        cancelMovement(); rideState(1, 400);
        return startAction("ride_ready_start");
    }

    public void finishRide(boolean success) {
        // Every ride end imposes a 2400 tick cooldown. A successful ride ends in a knockdown, a
        // failed one in idle.
        riding.reset(); RideAttachments.dismount(this); rideState(0, 0); rideGauge(0); rideCooldown = 2400;
        cancelMovement();
        if (m_6084_() && !hudCaptured()) {
            if (success) beginMonsterKnockdown(); else startAction("idle");
        }
    }

    public boolean canEvade() {
        // Plain movement can always be evaded out of. An attack only once contact has started, no
        // later phase has hit windows or a thunder ball, and every window of this clip is past its
        // end or the clip's end.
        if (controlLocked() || ZinogrePoses.airborne(action())) return false;
        if (locomotion()) return true;
        return attacking() && actions.contactStarted() && actions.remainingPhases().stream()
                .allMatch(phase -> combatRig().windows(phase).isEmpty()
                        && !phase.startsWith("thunder_ball"))
                && combatRig().windows(action()).stream()
                .allMatch(window -> actionAge(0.0F) >= (window.untilActionExit()
                        ? ZinogreAssets.get(action()).ticks() : window.end()));
    }

    @Override public RideController rideController() { return riding; }
    @Override public AttachmentProfile attachmentProfile() { return attachments; }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Riding gets first claim on a player interaction; unclaimed ones fall through to the base
        // handling.
        if (player instanceof ServerPlayer serverPlayer && riding.interact(serverPlayer)) return InteractionResult.CONSUME;
        return super.m_6071_(player, hand);
    }

    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // Riders are placed at the riding controller's full-tick rider point rather than the
        // default seat.
        Vec3 point = riding.riderPosition(1.0F);
        move.m_20372_(passenger, point.f_82479_, point.f_82480_, point.f_82481_);
    }

    @Override public LivingEntity m_6688_() { return null; }

    @Override public boolean trap(ServerPlayer player) {
        return trap(player, false);
    }

    @Override public boolean trap(ServerPlayer player, boolean pit) {
        // Trapping and tranquilising run only when f_46443_ is false and are decided by the hunt.
        return !m_9236_().f_46443_ && hunt.trap(player, pit);
    }
    @Override public void tranq(ServerPlayer player) { if (!m_9236_().f_46443_) hunt.tranq(player); }
    @Override public boolean captureContact(Vec3 center, double radius) {
        // Captures need ground contact outside deep water.
        return m_20096_() && !deepWater()
                && CombatQueries.sweep(this, center, center, radius).isPresent();
    }

    public static boolean shallow(BlockGetter world, BlockPos position) {
        return MonsterEnvironment.shallowWater(world, position);
    }
    /** Whether solid blocks lie directly under the bounding box. */
    public boolean supportedGround() {
        if (m_20072_()) return false;
        AABB bounds = m_20191_();
        // Thin probe just below the feet, inset slightly from the sides.
        AABB probe = new AABB(bounds.f_82288_ + 0.02, bounds.f_82289_ - 0.08, bounds.f_82290_ + 0.02,
                bounds.f_82291_ - 0.02, bounds.f_82289_ + 0.001, bounds.f_82293_ - 0.02);
        return m_9236_().m_186434_(this, probe).iterator().hasNext();
    }
    @Override public boolean terrainBodyClear(Vec3 offset) {
        // Same head and neck clearance test as headBlocked at a single offset, after the moved
        // body box, inflated by 0.02, passes the m_45756_ check.
        if (!m_9236_().m_45756_(this, m_20191_().m_82383_(offset).m_82406_(0.02D))) return false;
        CombatRigProfile profile = combatRig();
        List<String> ids = profile.shapes().stream()
                .filter(shape -> shape.role() == CombatRigProfile.Role.HURT
                        && (shape.part().equals("head") || shape.part().equals("neck")))
                .map(CombatRigProfile.Shape::id).toList();
        for (CombatVolume volume : new CombatRigPose(m_20182_().m_82549_(offset),
                modelToEntity(0.0F), solvedPose(0.0F)).selected(profile, ids, this::combatPartEnabled)) {
            AABB bounds = volume.bounds();
            double floor = m_20186_() + offset.f_82480_ + MonsterEnvironment.bodyClearance(this, 0.7);
            if (bounds.f_82292_ <= floor) continue;
            AABB query = new AABB(bounds.f_82288_, Math.max(bounds.f_82289_, floor), bounds.f_82290_,
                    bounds.f_82291_, bounds.f_82292_, bounds.f_82293_).m_82406_(0.015D);
            for (VoxelShape obstacle : m_9236_().m_186434_(this, query))
                if (volume.intersects(CombatVolume.box(obstacle.m_83215_()))) return false;
        }
        return true;
    }
    @Override public double terrainLandingDistance(Vec3 movement) {
        // Extent is the farthest posed volume edge along the horizontal direction, at least half
        // the width; 3.1 becomes 3.9 after adding 0.8, and results are clamped to 2..16.
        Vec3 direction = movement.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        double extent = m_20205_() * 0.5D;
        for (CombatVolume volume : poseVolumes(0.0F)) {
            AABB b = volume.bounds();
            double x = direction.f_82479_ >= 0.0D ? b.f_82291_ : b.f_82288_;
            double z = direction.f_82481_ >= 0.0D ? b.f_82293_ : b.f_82290_;
            extent = Math.max(extent, (x - m_20185_()) * direction.f_82479_ + (z - m_20189_()) * direction.f_82481_);
        }
        return Mth.m_14008_(extent + 0.8D, 2.0D, 16.0D);
    }
    public boolean deepWater() {
        // Water counts as deep unless the block under the entity passes the shallow-water test.
        return m_20069_() && !shallow(m_9236_(), m_20183_());
    }
    /** Shallow water keeps normal walking physics. */
    boolean waterMovement() { return deepWater() || m_20072_() && !shallow(m_9236_(), m_20183_()); }
    void swimStep(Vec3 step) { water.swimStep(step); }
    @Override public boolean shallowWaterSteps() { return m_20069_() && !deepWater(); }
    @Override public boolean avoidDeepWaterPaths() { return true; }
    @Override public boolean walkableWaterAt(BlockGetter world, BlockPos position) {
        return shallow(world, position);
    }

    @Override public boolean canTraverseTerrain() {
        // Terrain moves may start only from plain movement or a jump pose, while unlocked and
        // unmounted.
        return !controlLocked() && rideState() == 0
                && (locomotion() || terrainJumpPose());
    }

    @Override public boolean terrainJumpPose() {
        // Jump clips count as terrain jumps unless they are attacks such as jump_attack_hold.
        return action().startsWith("jump_") && !attacking();
    }

    @Override public boolean airborneMotion() {
        return terrainJumpPose() || ZinogrePoses.airborne(action());
    }

    @Override public int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int fallback) {
        String key = terrainAction(phase, descending);
        // Phases without a clip use the caller's fallback; the others report their clip length
        // rounded up.
        return key == null ? fallback : (int) Math.ceil(ZinogreAssets.get(key).ticks());
    }

    private static String terrainAction(RideTraversal.Phase phase, boolean descending) {
        // Descending LOOP maps to jump_air and ascending START to jump_up_start; other phases have
        // no clip.
        String suffix = switch (phase) {
            case START -> "start"; case AIR -> "rise"; case LOOP -> "air";
            case LAND -> "land"; default -> null;
        };
        return suffix == null ? null : (descending ? "jump_" : "jump_up_") + suffix;
    }

    @Override public void terrainPose(RideTraversal.Phase phase) { terrainPose(phase, false); }

    @Override public void terrainPose(RideTraversal.Phase phase, boolean descending) {
        String key = terrainAction(phase, descending);
        // Phases without a clip settle into the idle for the ride state, and an already playing
        // clip is not restarted.
        if (key == null) key = rideState() == 2 ? "ride_idle" : "idle";
        if (!action().equals(key)) startAction(key);
    }

    @Override public void m_7023_(Vec3 input) {
        // Mounted locomotion, evades and traversal move the actor directly, so base travel is
        // skipped and f_19789_ cleared.
        if (rideState() == 2 && (locomotion() || riding.evading() || riding.traversing())) {
            f_19789_ = 0.0F;
            return;
        }
        // Paused previews, airborne clips, traversal and unmounted water movement hold velocity at
        // zero instead of travelling.
        if (previewPaused() || ZinogrePoses.airborne(action()) || riding.traversing()
                || rideState() == 0 && locomotion() && (waterMovement() || water.active())) {
            m_20256_(Vec3.f_82478_); f_19789_ = 0.0F; return;
        }
        // Only ordinary unmounted movement keeps its input; everything else zeroes horizontal
        // velocity and inputs but keeps vertical velocity, so gravity still applies.
        boolean ordinary = locomotion() && !ZinogreLocomotion.stop(action())
                && rideState() == 0 && !controlLocked() && !recovering();
        if (!ordinary) {
            m_7910_(0.0F);
            m_21564_(0.0F);
            m_21570_(0.0F);
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        }
        Vec3 permitted = ordinary ? input : Vec3.f_82478_;
        MonsterTerrainNavigation.travel(this, () -> super.m_7023_(permitted));
    }

    // No fall damage while ridden, jumping, airborne, or falling after a tail sever.
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return rideState() != 0 || terrainJumpPose() || ZinogrePoses.airborne(action())
                || action().startsWith("tail_air_") ? false
                : super.m_142535_(distance, multiplier, source);
    }

    /**
     * Every registered clip can be previewed.
     */
    @Override public Set<String> previewActions() { return ZinogreAssets.ACTIONS.keySet(); }
    @Override public void previewAt(String key, float age) {
        CreatureSoundNetwork.reset(this, true);
        // An earlier paused preview's clip turn is undone first so repeated previews do not add up
        // their turns.
        if (previewPaused()) face(m_146908_() - ZinogrePoses.turn(action(), actionAge(0.0F)));
        cancelMovement(); startAction(key);
        // The frozen age stays within the clip, and the body is turned by the clip's authored turn
        // at that age.
        float frozen = Mth.m_14036_(age, 0.0F, ZinogreAssets.get(key).ticks());
        face(m_146908_() + ZinogrePoses.turn(key, frozen));
        f_19804_.m_135381_(FROZEN_AGE, frozen);
        f_19804_.m_135381_(FROZEN, true);
    }
    /**
     * Leaving a preview unfreezes and restarts idle; without a paused preview it does nothing.
     */
    @Override public void resumePreview() { if (previewPaused()) { f_19804_.m_135381_(FROZEN, false); startAction("idle"); } }
    @Override public boolean previewPaused() { return f_19804_.m_135370_(FROZEN); }
    @Override public Entity entity() { return this; }
    @Override public CorpseLifecycle corpseLifecycle() { return corpse; }
    /**
     * Carving is always refused; carveContact still answers with a point.
     */
    @Override public boolean canCarve(ServerPlayer player) { return false; }
    @Override public int remainingCarves(ServerPlayer player) { return 0; }
    @Override public boolean claimCarve(ServerPlayer player) { return false; }
    /**
     * Returns the point on any posed volume's box closest to the player's eye, or null when there
     * are no volumes.
     */
    @Override public Vec3 carveContact(ServerPlayer player) {
        Vec3 eye = player.m_146892_(); Vec3 best = null; double distance = Double.MAX_VALUE;
        for (CombatVolume volume : poseVolumes(0.0F)) {
            AABB bounds = volume.bounds();
            Vec3 point = new Vec3(Mth.m_14008_(eye.f_82479_, bounds.f_82288_, bounds.f_82291_),
                    Mth.m_14008_(eye.f_82480_, bounds.f_82289_, bounds.f_82292_),
                    Mth.m_14008_(eye.f_82481_, bounds.f_82290_, bounds.f_82293_));
            double squared = eye.m_82557_(point);
            if (squared < distance) { distance = squared; best = point; }
        }
        return best;
    }
    public void dropHuntLoot(boolean captured) {
        // Loot is a single event shared with dropAfterDeath through lootDropped, which is also
        // saved.
        if (lootDropped) return;
        lootDropped = true;
        if (captured && m_9236_() instanceof ServerLevel server) {
            // Each player in the server's list may claim capture rewards, passing the broken mask
            // for part rewards.
            for (ServerPlayer player : server.m_7654_().m_6846_().m_11314_()) hunt.rewards.claimCapture(player, brokenMask());
        }
    }

    @Override public void m_6667_(DamageSource source) {
        // Returns early only when m_6084_ holds on the f_46443_ side. Otherwise all combat,
        // charge, rage, ride and status state is cleared before the die clip and corpse start.
        if (m_6084_() && m_9236_().f_46443_) return;
        f_19804_.m_135381_(FROZEN, false); cancelMovement(); m_6710_(null); setCharge(0); publishRage(0);
        RideAttachments.dismount(this); riding.reset(); rideState(0, 0);
        StatusEngine.clear(this);
        hunt.rewards.seal(false);
        corpse.begin();
        startAction("die"); super.m_6667_(source);
    }

    @Override protected void m_21226_() {
        // Experience is computed now through the Forge event and stored, so dropAfterDeath can
        // spawn it once the die clip ends.
        if (m_9236_() instanceof ServerLevel && !m_217046_() && (m_6124_() || f_20889_ > 0
                && m_6149_() && m_9236_().m_46469_().m_46207_(GameRules.f_46135_)))
            pendingDeathExperience = ForgeEventFactory.getExperienceDrop(this, f_20888_, m_213860_());
    }

    @Override protected void m_6153_() {
        ++f_20919_;
        // The entity stays until the die clip finishes, then drops loot and is removed.
        if (!m_9236_().f_46443_ && actionAge(0.0F) >= ZinogreAssets.get("die").ticks()) {
            dropAfterDeath();
            m_146870_();
        }
    }

    private void dropAfterDeath() {
        // A captured monster gets no death loot, and loot already given is not given again.
        if (lootDropped || hudCaptured() || !(m_9236_() instanceof ServerLevel server)) return;
        lootDropped = true;
        if (server.m_46469_().m_46207_(GameRules.f_46135_)) {
            ExperienceOrb.m_147082_(server, m_20182_(), pendingDeathExperience);
            LootParams params = new LootParams.Builder(server)
                    .m_287286_(LootContextParams.f_81455_, this)
                    .m_287286_(LootContextParams.f_81460_, m_20182_())
                    .m_287235_(LootContextParamSets.f_81416_);
            // Three carve rolls plus one table per broken bit: with bits 0 and 5 set, part_0 and
            // part_5 are added.
            ArrayList<String> events = new ArrayList<>(List.of("carve", "carve", "carve"));
            for (int index = 0; index < 8; index++) if ((brokenMask() & 1 << index) != 0) events.add("part_" + index);
            if (!CreatureOnlyRuntime.ENABLED) for (String event : events) server.m_7654_().m_278653_()
                    .m_278676_(new ResourceLocation("mhr", "hunting/zinogre/" + event))
                    .m_287195_(params)
                    .forEach(this::m_19983_);
        }
        pendingDeathExperience = 0;
        // Hunt completion goes to every eligible player even when the f_46135_ game rule blocks
        // drops.
        for (ServerPlayer player : server.m_7654_().m_6846_().m_11314_()) {
            if (hunt.rewards.eligible(player.m_20148_()))
                CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "zinogre"), false);
        }
    }

    @Override public void m_142687_(Entity.RemovalReason reason) {
        // Killed removals release attachments as death, all others as unload; parts are removed
        // after the body.
        cancelMovement(); riding.reset(); Attachments.clear(this, reason == Entity.RemovalReason.KILLED
                ? Attachments.Release.DEATH : Attachments.Release.UNLOAD); windows.stop();
        super.m_142687_(reason);
        if (parts != null) for (CombatRigPart<?> part : parts) part.m_142687_(reason);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128405_("ZinogreDeathExperience", pendingDeathExperience);
        hunt.save(tag); corpse.save(tag);
        MonsterTerrainNavigation.save(this, tag);
        tag.m_128405_("ZinogreCharge", chargeLevel()); tag.m_128405_("ZinogreChargeCount", chargeCount());
        tag.m_128405_("ZinogreChargePoints", chargePoints);
        tag.m_128350_("ZinogrePowerDamage", powerDamage); tag.m_128379_("ZinogreSupercharged", powered());
        tag.m_128405_("ZinogrePower", states.remaining());
        tag.m_128379_("ZinogreDischargePending", states.pending());
        tag.m_128405_("ZinogreBroken", brokenMask());
        tag.m_128405_("ZinogreRideCooldown", rideCooldown); tag.m_128350_("ZinogreSever", sever);
        for (int index = 0; index < partDamage.length; index++) tag.m_128350_("ZinogrePart" + index, partDamage[index]);
        tag.m_128379_("ZinogreLoot", lootDropped);
        // The action and age are saved, but loading only uses the age to resume the die clip.
        tag.m_128359_("ZinogreAction", action()); tag.m_128350_("ZinogreAge", actionAge(0.0F));
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        pendingDeathExperience = Math.max(0, tag.m_128451_("ZinogreDeathExperience"));
        // Older tags only had a level or count, so these steps may overwrite each other; the final
        // level and count come from restoreChargePoints, after SUPERCHARGED has been set.
        setCharge(tag.m_128441_("ZinogreChargeCount")
                ? tag.m_128451_("ZinogreChargeCount") >= 10 ? 3
                : tag.m_128451_("ZinogreChargeCount") >= 9 ? 2 : tag.m_128451_("ZinogreChargeCount")
                : tag.m_128451_("ZinogreCharge"));
        if (tag.m_128441_("ZinogreChargeCount")) {
            f_19804_.m_135381_(CHARGE_COUNT, Mth.m_14045_(tag.m_128451_("ZinogreChargeCount"), 0, 10));
            f_19804_.m_135381_(CHARGE, f_19804_.m_135370_(CHARGE_COUNT) >= 10 ? 3
                    : f_19804_.m_135370_(CHARGE_COUNT) >= 5 ? 2
                    : f_19804_.m_135370_(CHARGE_COUNT) > 0 ? 1 : 0);
        }
        // A tag without the flag treats a count of ten or more as supercharged.
        f_19804_.m_135381_(SUPERCHARGED, tag.m_128441_("ZinogreSupercharged")
                ? tag.m_128471_("ZinogreSupercharged") : chargeCount() >= 10);
        restoreChargePoints(tag);
        powerDamage = Math.max(0.0F, tag.m_128457_("ZinogrePowerDamage"));
        states.chargeChanged(); states.restore(tag.m_128451_("ZinogrePower"), tag.m_128471_("ZinogreDischargePending"));
        f_19804_.m_135381_(BROKEN, tag.m_128451_("ZinogreBroken"));
        rideCooldown = Math.max(0, tag.m_128451_("ZinogreRideCooldown")); sever = Math.max(0.0F, tag.m_128457_("ZinogreSever"));
        for (int index = 0; index < partDamage.length; index++) partDamage[index] = Math.max(0.0F, tag.m_128457_("ZinogrePart" + index));
        lootDropped = tag.m_128471_("ZinogreLoot");
        // Live actors restart in idle with their ride, script and brain state cleared. Others
        // resume die at the saved age by moving START back, which must follow startAction since
        // that sets START to now.
        String key = m_6084_() ? "idle" : "die";
        cancelMovement(); riding.reset(); RideAttachments.dismount(this); brain.reset(); scripted = false;
        rideState(0, 0); startAction(key);
        MonsterTerrainNavigation.load(this, tag);
        f_19804_.m_135381_(START, m_6084_() ? m_9236_().m_46467_()
                : m_9236_().m_46467_() - (long) Math.max(0.0F, tag.m_128457_("ZinogreAge")));
        previousAge = actionAge(0.0F); hunt.load(tag); corpse.load(tag);
    }

    @Override protected void m_7625_(DamageSource source, boolean playerKill) {
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    @Override protected void m_5907_() {
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }

}
