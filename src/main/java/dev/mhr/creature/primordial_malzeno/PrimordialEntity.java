/*
 * Runs a large multipart monster on a Forge mob base. A synced string names the current animation
 * action, and each startAction bumps a generation counter. The server AI step and the tick hook
 * advance that action through MonsterActionRuntime: root motion, aiming, stance events,
 * projectiles and attack windows. When an action ends, they pick the next phase, a follow-up, a
 * step, a turn or an idle. Rig poses are sampled into two cached slots and blended over the first
 * four ticks of each action from the previous pose. Those poses feed rendering, hit volumes,
 * carving and the per-part bounds. Stage forms 0 to 3, riding, capture, ailments, knockdowns,
 * corpse fading and previews all cancel or replace the action through startAction, and the combat
 * and stage counters persist in the save tag.
 */
package dev.mhr.creature.primordial_malzeno;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.animation.PoseSampling;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.combat.MobReactions;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.RiseDamage;
import dev.mhr.combat.rig.AttackWindows;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Implements the rig preview, combatant, ride, ailment, carving, corpse, terrain and sound-bone
 * interfaces, all backed by the same synced action state.
 */
public final class PrimordialEntity extends PathfinderMob implements CombatRigPreview, MonsterCombatant, RideControllers.Provider,
        AilmentHost, CarveTarget, CorpseBody, MonsterTerrainNavigation.Host, CreatureSoundAttachment {

    /**
     * Key of the playing action; startAction writes it and every pose, window and AI check reads
     * it.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Key of the action that was replaced, so a pose can be rebuilt for blending when no rendered
     * one is cached.
     */
    private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135030_);
    /**
     * World game time at which the current action started; age() measures non-gait clips from it,
     * and restoreAilment backdates it to resume a clip part way.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Base age of the clip; gait and paused clips advance it directly, while timed clips add their
     * elapsed ticks on top of it.
     */
    private static final EntityDataAccessor<Float> AGE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Age the previous action had reached when it was replaced, used with PREVIOUS to rebuild the
     * blend source.
     */
    private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Playback multiplier for the current clip: the action speed times any form speed-up, or the
     * distance-driven rate set by gaitTick.
     */
    private static final EntityDataAccessor<Float> RATE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Signed turn in degrees for turn_ actions, passed to the rig so the pose rotates by that
     * amount; zero for all other keys.
     */
    private static final EntityDataAccessor<Float> TURN_ANGLE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_TURN_ANGLE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Incremented on every startAction, so a restart of the same key still counts as a new action
     * for caches, windows and runtime frames.
     */
    private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Stage form from 0 to 3; setters clamp it, and it changes the hitzones, rate, candidate moves
     * and damage.
     */
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ride state: 0 on foot, 1 after readyRide, 2 while mounted; several paths branch on state 2.
     */
    private static final EntityDataAccessor<Integer> RIDE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_TIME = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ride gauge from 0 to 100, filled by monster damage and by hits while ridden; reaching 100
     * calls readyRide.
     */
    private static final EntityDataAccessor<Integer> GAUGE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * When true the clip is frozen at AGE, so locomotion, AI counters, ailments and blending all
     * stand still.
     */
    private static final EntityDataAccessor<Boolean> PREVIEW = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Bitmask of broken parts; bit 4 marks the tail as cut.
     */
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /** Synced corpse fade state, handed to the corpse lifecycle. */
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Ride evade stock; it starts at 3 and is changed through rideStocks.
     */
    private static final EntityDataAccessor<Integer> EVADES = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ride recovery stock, set together with EVADES.
     */
    private static final EntityDataAccessor<Integer> RECOVERY = SynchedEntityData.m_135353_(PrimordialEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Holds the queued phases of the running chain, their origin and the per-tick frame
     * consumption that advanceAction drives.
     */
    public final MonsterActionRuntime actions = new MonsterActionRuntime();
    /**
     * Picks among weighted candidate moves in chooseMove; each move started is reported back
     * through commit.
     */
    private final CombatMoveSelector selector = new CombatMoveSelector(4, 7);
    /**
     * Tracks which attack windows of the current generation have opened, so advanceHits resolves
     * each window against victims as time passes.
     */
    private final AttackWindows windows = new AttackWindows();
    /**
     * Control-reaction state ticked first in the AI step; when it takes over, the cancel callback
     * clears every chain and idles.
     */
    private final MobReactions.State controls = new MobReactions.State();
    final PrimordialRiding riding = new PrimordialRiding(this);
    final PrimordialNativeCombo nativeCombo = new PrimordialNativeCombo(this);
    final PrimordialCapture capture = new PrimordialCapture(this);

    public final PrimordialHunt hunt = new PrimordialHunt(this);
    /**
     * Drives the corpse fade through the synced FADE value and decides whether the body can still
     * be interacted with.
     */
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE);
    /**
     * One part entity per rig profile part, created in the constructor and moved to its volumes'
     * bounds every tick.
     */
    private CombatRigPart<?>[] parts;
    private float observed;
    /**
     * Yaw at the start of the current action; turn actions rotate from it by turnAmount times the
     * clip's progress.
     */
    private float phaseYaw;
    /**
     * Signed turn angle from beginTurn or previewAt, clamped to plus or minus 180 and copied into
     * TURN_ANGLE when a turn starts.
     */
    private float turnAmount;
    /**
     * Body position at the last hit sample; hit and launch sweeps interpolate from it to the
     * current position, then store the current one.
     */
    private Vec3 attackOrigin = Vec3.f_82478_;
    /**
     * Position at the previous gait tick, so gaitTick can turn distance moved into clip progress.
     */
    private Vec3 lastPosition = Vec3.f_82478_;
    /**
     * Ticks to hold combat_idle before choosing another move; set to 15, 8 or 4 by form when a
     * chain ends.
     */
    private int cooldown;
    private int combatTicks;
    private int stageTicks;
    /**
     * Ticks during which no stage change other than to form 3 may start.
     */
    private int stageLock;
    /**
     * Ticks before stage pressure may again force the body back to form 0.
     */
    private int suppressionCooldown;
    private int ambientTicks;

    /**
     * Ticks left in the down action; while positive, the knockdown path owns the AI step.
     */
    private int downTicks;
    /**
     * Health lost since the current stage began; 18% of max health in forms 1 and 2 forces a
     * revert to form 0.
     */
    private float stagePressure;
    /**
     * Highest form reached, saved with the entity; form 0 escalates back to it, limited to forms 1
     * and 2.
     */
    private int reachedStage;
    private int bloodlustRemaining = -1;
    private int shieldCooldown;
    private int rearCooldown;
    /**
     * Number of follow-ups chained after a natural move; derive stops at 2 and resets when a chain
     * fully ends.
     */
    private int derivationDepth;
    /**
     * The natural move last started; follow-up choice and the miss repositioning depend on it, and
     * null means neither applies.
     */
    private String naturalMove;
    private boolean revertAfterBurst;
    private boolean alerted;
    private boolean roared;
    private boolean teleported;
    private boolean ailmentOwned;
    private boolean scripted;
    /**
     * Phases to run once the current step or turn finishes; non-null makes step and turn endings
     * call attackAfterStep.
     */
    private List<String> afterStep;
    /**
     * World offset the step action covers over its whole clip, applied piece by piece along a
     * smoothed curve.
     */
    private Vec3 stepDisplacement = Vec3.f_82478_;
    /**
     * Move that a prepared step is meant to enable; attackAfterStep reuses it when it still
     * reaches.
     */
    private String pendingMove;
    private int emittedShots;
    private int nativeMoveCooldown;
    private boolean awakeningOpenerClose;
    private boolean shellFired;
    /**
     * Yaw that natural attacks turn toward before their first window; NaN means aim at the target
     * directly instead.
     */
    private float attackAimYaw = Float.NaN;
    /**
     * Hits landed by the current natural chain; zero at the chain's end triggers a repositioning
     * step.
     */
    private int chainHits;
    private int nativeStance;
    private boolean novaFired;
    private Vec3 destination;
    /**
     * Pose matrices blended from at the start of the current action.
     */
    private Matrix4f[] transition;
    /**
     * Last pose sampled on the client, kept so the next action can blend from exactly what was on
     * screen.
     */
    private Matrix4f[] lastRendered;
    /**
     * Generation the transition pose belongs to; prepareTransition rebuilds it only when this lags
     * behind.
     */
    private int transitionGeneration = -1;
    private int renderGeneration = -1;
    /**
     * Cache for whole-tick samples (partial 0); framePose caches the latest fractional render
     * sample separately.
     */
    private final PoseSlot tickPose = new PoseSlot();
    private final PoseSlot framePose = new PoseSlot();
    /**
     * Set only around the airborne tail-reaction movement call in tickNativeRidingPose.
     */
    private boolean reactionPhysics;

    int nativeStance() {
        return nativeStance;
    }

    /**
     * Builds one part entity per rig profile part and installs a move control that only walks
     * during gait actions.
     */
    public PrimordialEntity(EntityType<? extends PrimordialEntity> type, Level level) {
        super(type, level);
        f_21364_ = 5;
        m_274367_(1.2F);
        m_21530_();
        List<CombatRigProfile.Part> p = combatRig().parts();
        parts = new CombatRigPart<?>[p.size()];
        for (int i = 0; i < parts.length; i++) parts[i] = new CombatRigPart<>(this, p.get(i).index());
        lastPosition = m_20182_();
        // Outside gait actions, riding or with a paused preview, the move control waits and zeroes
        // forward and strafe input, so navigation alone cannot slide the body.
        f_21342_ = new MoveControl(this) {
            @Override public void m_8126_() {
                // Locomotion only runs during gait actions outside riding and preview.
                if (gait() && rideState() == 0 && !previewPaused()) super.m_8126_();
                else { f_24981_ = MoveControl.Operation.WAIT; PrimordialEntity.this.m_21564_(0.0F); PrimordialEntity.this.m_21570_(0.0F); }
            }

            @Override protected float m_24991_(float current, float target, float max) {
                // Body turning is capped at 2 degrees per tick.
                return super.m_24991_(current, target, 2.0F);
            }
        };
    }

    /**
     * Attribute defaults on top of the base monster set; the follow-range attribute read here also
     * bounds target distance in the AI step.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1200.0D).m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 128.0D).m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22284_, 8.0D).m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Registers every synced value with its starting default; the accessors above cannot be read
     * before this runs.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION, "idle"); f_19804_.m_135372_(PREVIOUS, "idle"); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(AGE, 0F); f_19804_.m_135372_(PREVIOUS_AGE, 0F); f_19804_.m_135372_(RATE, 1F);
        f_19804_.m_135372_(TURN_ANGLE, 0F); f_19804_.m_135372_(PREVIOUS_TURN_ANGLE, 0F); f_19804_.m_135372_(GENERATION, 0);
        f_19804_.m_135372_(FORM, 0); f_19804_.m_135372_(RIDE, 0); f_19804_.m_135372_(RIDE_TIME, 0);
        f_19804_.m_135372_(GAUGE, 0); f_19804_.m_135372_(PREVIEW, false); f_19804_.m_135372_(EVADES, 3);
        f_19804_.m_135372_(RECOVERY, 0); f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(FADE, -1L);
    }

    protected void m_8099_() {
        // No goals; the combat AI runs in the server AI step.
    }

    public String action() { return f_19804_.m_135370_(ACTION); }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    public int form() { return f_19804_.m_135370_(FORM); }
    /**
     * Example for a timed clip: START 100, game time 110, partial 0.5, RATE 1.2 and AGE 0 give (10
     * + 0.5) × 1.2 = 12.6 ticks. The result is clamped at zero.
     */
    public float age(float partial) {
        // Gait and paused clips advance through AGE directly; other clips run from START at RATE.
        if (previewPaused() || gait()) return f_19804_.m_135370_(AGE) + (previewPaused() ? 0F : partial * f_19804_.m_135370_(RATE));
        return Math.max(0F, f_19804_.m_135370_(AGE) + (m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial) * f_19804_.m_135370_(RATE));
    }
    public float duration() { return PrimordialRig.action(action()).ticks(); }
    /** True within three ticks after the current action started. */
    public boolean freshEffectPhase() {
        return !previewPaused() && m_9236_().m_46467_() - f_19804_.m_135370_(START) <= 3L;
    }
    /**
     * A new Set is built on each call; the membership decides whether distance (gaitTick) or time
     * drives the clip.
     */
    public boolean gait() { return Set.of("walk", "run", "ride_run").contains(action()); }
    public boolean idle() { return Set.of("idle", "combat_idle", "ride_idle").contains(action()); }
    /**
     * Only idle and gait actions count as available, so the AI picks new moves only from them.
     */
    public boolean available() { return idle() || gait(); }

    /**
     * Counts as attacking when the rig lists hit windows for the action, or for the nova actions
     * and qurio_shots, which hit through spawned projectiles.
     */
    public boolean attacking() {
        return !combatRig().windows(action()).isEmpty() || action().startsWith("nova") || action().equals("qurio_shots");
    }

    public void face(float yaw) { RideAim.face(this, yaw); }

    /**
     * Body and head rotation are pinned to the entity yaw, so only face() and the turn actions
     * turn the monster.
     */
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            public void m_8121_() { f_20883_ = m_146908_(); f_20885_ = m_146908_(); }
        };
    }

    /**
     * Same pinning during the body-rotation step; the animation step passes through unchanged.
     */
    protected float m_5632_(float bodyRotation, float animStep) { f_20883_ = m_146908_(); f_20885_ = m_146908_(); return animStep; }

    /**
     * Server only. Returns false for unknown keys, and while dead accepts only "death". On success
     * every per-action flag is reset, the clip restarts at age 0, and navigation and horizontal
     * velocity are cleared.
     */
    public boolean startAction(String key) {
        if (m_9236_().f_46443_ || !PrimordialRig.ACTIONS.containsKey(key) || !m_6084_() && !key.equals("death")) return false;
        // Capture phases keep the hold; any other action releases it.
        if (capture.holding() && !PrimordialCapture.phase(key)) capture.release();
        // The outgoing pose is sampled before any synced value changes, so it is the blend source;
        // setting transitionGeneration below stops prepareTransition from replacing it.
        Matrix4f[] old = renderMatrices(0F);
        String previous = action(); float previousAge = age(0F); transition = old;
        f_19804_.m_135381_(PREVIOUS_TURN_ANGLE, f_19804_.m_135370_(TURN_ANGLE));
        // Only turn_ keys carry a turn angle; the previous angle is kept first so the old pose can
        // be rebuilt.
        f_19804_.m_135381_(TURN_ANGLE, key.startsWith("turn_") ? turnAmount : 0F);
        f_19804_.m_135381_(PREVIOUS, previous); f_19804_.m_135381_(PREVIOUS_AGE, previousAge);
        f_19804_.m_135381_(ACTION, key); f_19804_.m_135381_(START, m_9236_().m_46467_()); f_19804_.m_135381_(AGE, 0F);
        // Form speed-up: ×1.05 in form 1 and ×1.2 in forms 2 and 3. Native, flinch, tail, down and
        // release clips and riding state 2 keep the base speed; e.g. a speed-1 bite in form 2
        // plays at 1.2.
        float rate = PrimordialRig.action(key).speed() * (key.startsWith("native_") || key.startsWith("flinch_")
                || key.startsWith("tail_air_") || key.equals("tail_break") || key.startsWith("down") || key.equals("release")
                || rideState() == 2 ? 1F : form() == 1 ? 1.05F : form() > 1 ? 1.2F : 1F);
        f_19804_.m_135381_(RATE, rate);
        f_19804_.m_135381_(GENERATION, generation() + 1); transitionGeneration = generation();
        // An action with a stance start sets the native stance at once; timed stance events are
        // applied later in advanceAction.
        if (PrimordialRig.action(key).stanceStart() != null) nativeStance = PrimordialRig.action(key).stanceStart();
        observed = 0F; shellFired = false; roared = false; teleported = false; emittedShots = 0; novaFired = false;
        phaseYaw = m_146908_(); attackOrigin = m_20182_(); lastPosition = m_20182_();
        // The runtime and attack windows restart keyed to the new generation, so frames and
        // windows from the old action are ignored.
        actions.enter(key, generation()); windows.begin(combatRig(), generation(), key, 0F, false); f_21344_.m_26573_();
        m_21564_(0.0F); m_21570_(0.0F); m_7910_(0.0F);
        // Horizontal velocity is dropped and vertical kept, so gravity and falling continue
        // through the action change.
        m_20256_(m_20184_().m_82542_(0, 1, 0));
        return true;
    }

    /**
     * Starts the first phase of a chain; the runtime keeps the rest and advanceAction pulls them
     * one by one as each clip ends.
     */
    public void sequence(List<String> phases, MonsterActionRuntime.Origin owner) {
        // Natural native chains lock their aim yaw before the first phase starts.
        if (owner == MonsterActionRuntime.Origin.NATURAL && !phases.isEmpty() && phases.get(0).startsWith("native_")) {
            naturalMove = null; chainHits = 0; attackAimYaw = Float.NaN;
            if (validTarget(m_5448_())) {
                // The chain aim takes every phase into account; a non-finite result falls back to
                // the plain yaw toward the target.
                attackAimYaw = PrimordialContactReach.chainAimYaw(this, m_5448_(), phases);
                if (!Float.isFinite(attackAimYaw)) attackAimYaw = RideAim.yaw(this, m_5448_());
            }
        }
        startAction(actions.begin(phases, owner));
    }

    /**
     * The client interpolates body yaw by partial tick and the server uses the current yaw; the
     * 180 minus yaw rotation plus scale maps model space into entity space.
     */
    public Matrix4f modelToEntity(float partial) {
        float yaw = m_9236_().f_46443_ ? Mth.m_14189_(partial, f_20884_, f_20883_) : m_146908_();
        return new Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).scale(PrimordialScale.MODEL_TO_WORLD);
    }

    /**
     * Builds the blend source once per generation: the client's last rendered pose if it is from
     * the generation just before, otherwise the previous action recomputed at its saved age and
     * turn.
     */
    private void prepareTransition() {
        if (transitionGeneration == generation()) return;
        // Reuse the last rendered pose when it belongs to the directly preceding action.
        transition = lastRendered != null && renderGeneration == generation() - 1
                ? copy(lastRendered)
                : PrimordialRig.INSTANCE.matrices(f_19804_.m_135370_(PREVIOUS), f_19804_.m_135370_(PREVIOUS_AGE), form(), f_19804_.m_135370_(PREVIOUS_TURN_ANGLE));
        transitionGeneration = generation();
    }

    /**
     * Partial 0 uses tickPose and any other partial uses framePose. A slot is reused only when
     * tick, generation, form, age and elapsed all match, so repeated calls within one tick share a
     * single sample.
     */
    private PoseSlot sampledPose(float partial) {
        PoseSlot slot = partial == 0F ? tickPose : framePose;
        float at = age(partial);
        // Paused previews report 4 elapsed ticks, which is past the blend span, so a frozen pose
        // is never mixed with the old action.
        float elapsed = previewPaused() ? 4.0F : Math.max(0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
        if (slot.tick == m_9236_().m_46467_() && slot.generation == generation() && slot.form == form()
                && slot.age == at && slot.elapsed == elapsed) return slot;
        prepareTransition();
        Matrix4f[] now = PrimordialRig.INSTANCE.matrices(action(), at, form(), f_19804_.m_135370_(TURN_ANGLE));
        // Linear blend over the first four ticks; e.g. 1 tick after the start the new pose has
        // weight 0.25.
        if (transition != null && elapsed < 4.0F)
            PrimordialRig.blend(transition, now, elapsed / 4.0F);
        // Grounding is applied after blending, so the blended pose is also kept on the ground.
        PrimordialGrounding.constrain(now, form());
        slot.tick = m_9236_().m_46467_(); slot.generation = generation(); slot.form = form(); slot.age = at;
        slot.elapsed = elapsed; slot.matrices = now; slot.world = null;
        // Only the client remembers its sample as lastRendered; the server always rebuilds the
        // blend source from PREVIOUS.
        if (m_9236_().f_46443_) { lastRendered = now; renderGeneration = generation(); }
        return slot;
    }

    public Matrix4f[] renderMatrices(float partial) { return sampledPose(partial).matrices; }
    /**
     * World-space bones are computed lazily and stored in the slot, so several volume queries in
     * one tick share them.
     */
    private SkeletonPose.WorldPose sampledWorld(float partial) {
        PoseSlot slot = sampledPose(partial);
        if (slot.world == null) slot.world = PrimordialRig.world(slot.matrices);
        return slot.world;
    }
    private static Matrix4f[] copy(Matrix4f[] m) { return Arrays.stream(m).map(Matrix4f::new).toArray(Matrix4f[]::new); }

    /**
     * Pose at an arbitrary clip age, used for hit sweeps between ticks. It reuses the tick or
     * frame cache when the age matches, and otherwise computes an uncached pose.
     */
    public SkeletonPose.WorldPose contactPose(float at) {
        if (at == age(0F)) return sampledWorld(0F);
        if (framePose.tick == m_9236_().m_46467_() && framePose.generation == generation()
                && framePose.form == form() && framePose.age == at) {
            if (framePose.world == null) framePose.world = PrimordialRig.world(framePose.matrices);
            return framePose.world;
        }
        prepareTransition(); Matrix4f[] now = PrimordialRig.INSTANCE.matrices(action(), at, form(), f_19804_.m_135370_(TURN_ANGLE));
        // Elapsed ticks are estimated as age divided by rate; e.g. age 6 at rate 1.5 is 4 ticks,
        // which is past the blend span, so no blend is applied.
        float elapsed = at / Math.max(0.001F, f_19804_.m_135370_(RATE));
        if (!previewPaused() && transition != null && elapsed < 4.0F)
            PrimordialRig.blend(transition, now, elapsed / 4.0F);
        PrimordialGrounding.constrain(now, form());
        return PrimordialRig.world(now);
    }

    public SkeletonPose.WorldPose effectPose(float at) {
        return PrimordialRig.INSTANCE.effectWorld(contactPose(at), action());
    }

    /**
     * Takes the bone's translation from the sampled pose, maps it through modelToEntity and adds
     * the entity position (interpolated on the client).
     */
    public Vec3 bonePoint(String name, float partial) {
        Vector3f p = renderMatrices(partial)[PrimordialRig.SKELETON.index(name)].getTranslation(new Vector3f());
        modelToEntity(partial).transformPosition(p);
        return (m_9236_().f_46443_ ? m_20318_(partial) : m_20182_()).m_82520_(p.x, p.y, p.z);
    }

    @Override
    public Vec3 soundBonePosition(String name) { return bonePoint(name, 0F); }

    @Override public ResourceLocation combatRigId() { return new ResourceLocation("mhr", "primordial_malzeno"); }

    @Override public CombatRigPose combatRigPose(float partial) {
        return new CombatRigPose(m_9236_().f_46443_ ? m_20318_(partial) : m_20182_(),
                modelToEntity(partial), sampledWorld(partial));
    }

    @Override public String combatAction() { return action(); }
    @Override public float combatActionAge(float partial) { return age(partial); }

    /**
     * While the ride launch runs, only the launch volumes strike instead of the action's normal
     * attack windows.
     */
    @Override public List<CombatVolume> activeAttackVolumes(float partial) {
        if (!riding.launching()) return CombatRigPreview.super.activeAttackVolumes(partial);
        // During the ride launch only the head, neck and body volumes strike.
        return launchVolumes(combatRigPose(partial));
    }

    /**
     * Uses the HURT-role volumes as the striking body, keeping ids that contain head or neck or
     * that equal body.
     */
    private List<CombatVolume> launchVolumes(CombatRigPose pose) {
        return pose.volumes(combatRig(), CombatRigProfile.Role.HURT,
                id -> id.contains("head") || id.contains("neck") || id.equals("body"));
    }

    public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    /**
     * Part entities take the ids directly after this entity's id, in part order.
     */
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        // parts stays null until the constructor body fills it, so an id set before then skips the
        // parts.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }

    /** Only the corpse is interactable, and only until its fade ends. */
    public boolean m_6087_() { return !m_6084_() && corpse.canInteract(); }
    public int brokenMask() { return f_19804_.m_135370_(BROKEN); }
    void brokenMask(int mask) { f_19804_.m_135381_(BROKEN, mask); }
    /**
     * Bit 4 of the broken mask is the tail.
     */
    public boolean tailCut() { return (brokenMask() & (1 << 4)) != 0; }
    /** A cut tail no longer takes part in combat. */
    @Override public boolean combatPartEnabled(String part) { return !(tailCut() && part.equals("tail")); }
    @Override public CorpseLifecycle corpseLifecycle() { return corpse; }
    @Override public Entity entity() { return this; }
    /**
     * Carving needs the body dead, the death clip finished, carving permitted for the player, the
     * same level and carves left for that player.
     */
    @Override public boolean canCarve(ServerPlayer p) {
        return !m_6084_() && age(0F) >= duration() && Carving.permitted(p, this)
                && p.m_9236_() == m_9236_() && hunt.rewards.remaining(p.m_20148_()) > 0;
    }
    @Override public int remainingCarves(ServerPlayer p) { return hunt.rewards.remaining(p.m_20148_()); }

    @Override public boolean claimCarve(ServerPlayer p) {
        return canCarve(p) && hunt.rewards.claimCarve(p, hunt.rewardMask());
    }

    /**
     * The contact is the nearest surface point of any precise pose volume to the player's position
     * 0.7 blocks up, or null when there are no volumes.
     */
    @Override public Vec3 carveContact(ServerPlayer p) {
        Vec3 from = p.m_20182_().m_82520_(0, 0.7, 0);
        return precisePoseVolumes(0F).stream().map(v -> v.surfaceNear(from)).min(Comparator.comparingDouble(from::m_82557_)).orElse(null);
    }

    /**
     * Every target check in the AI, hits, roar and nova goes through here, and a target that fails
     * it is dropped in the AI step. Other PrimordialEntity instances are always excluded.
     */
    public boolean validTarget(LivingEntity target) {
        return target != null && target != this && target.m_6084_() && !target.m_5833_()
                && !m_7307_(target) && !m_20363_(target) && !(target instanceof PrimordialEntity)
                && (!(target instanceof Player p) || !p.m_7500_() && !p.m_5833_());
    }

    /**
     * Damage without a rig contact is rejected, so every accepted hit has a part and a point.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || !m_6084_()) return false;
        // Generic damage is routed through the rig contact solver to find the struck part.
        Optional<CombatRigContacts.Hit> contact = CombatRigContacts.incoming(this, this, source, 1);
        return contact.isPresent() && hurtContact(source, amount, contact.get().part(), contact.get().point());
    }

    /**
     * Rejects the client, a dead body, part indices outside 0 to 9 and non-finite or non-positive
     * amounts. The hitzone value for the part, form and damage kind is then adjusted by blights
     * and gates the hit through sharpness.
     */
    @Override public boolean hurtContact(DamageSource source, float amount, int part, Vec3 point) {
        if (m_9236_().f_46443_ || !m_6084_() || part < 0 || part >= 10 || !Float.isFinite(amount) || amount <= 0) return false;
        MonsterHitzones.Kind kind = MonsterHitzones.kind(source);
        float meat = Blights.physicalMeat(this, MonsterHitzones.value("primordial_malzeno", part, form(), kind), kind);
        if (!SharpnessCombat.contact(this, source, meat)) return false;
        if (source.m_7639_() instanceof ServerPlayer player) hunt.participate(player);
        float before = m_21223_();
        // The base damage call receives amount × meat / 100; e.g. 100 damage on a 45 hitzone
        // applies 45.
        var settlement = AttackContext.resolve(this, "primordial_malzeno", part, form(),
                () -> super.m_6469_(source, amount * meat / 100F));
        boolean hit = settlement.accepted();
        if (hit) hunt.damaged(source, part, settlement);
        if (hit) {
            // Health lost is measured around the settlement and floored at zero, so stage pressure
            // and the gauge only count real loss.
            float lost = Math.max(0F, before - m_21223_());
            // An on-foot monster switches its target to whoever hit it, if that attacker is a
            // valid target.
            if (source.m_7639_() instanceof LivingEntity attacker && validTarget(attacker) && rideState() == 0)
                m_6710_(attacker);
            stagePressure += lost;
            // Damage from other monsters fills the ride gauge.
            if (rideState() == 0 && source.m_7639_() instanceof MonsterCombatant
                    && !RideRules.suppressesReadyBuildup(source)) {
                // The lost health is truncated to an int and the gauge is capped at 100; e.g.
                // gauge 90 plus 15.7 lost gives 100 and readies the ride.
                f_19804_.m_135381_(GAUGE, Math.min(100, rideGauge() + (int) lost));
                if (rideGauge() >= 100) readyRide();
            }
        }
        return hit;
    }

    /**
     * Order of one AI step: cooldown counters, ailment ownership, knockdown, control reactions,
     * riding, scripted demos, target checks, stage change, first roar, native combo, running
     * action, idle behaviour and finally move choice. Each earlier stage can end the step.
     */
    @Override protected void m_8024_() {
        super.m_8024_();
        if (!m_6084_() || previewPaused()) return;
        if (nativeMoveCooldown > 0) nativeMoveCooldown--;
        if (shieldCooldown > 0) shieldCooldown--;
        if (rearCooldown > 0) rearCooldown--;
        if (cooldown > 0) cooldown--;
        if (stageLock > 0) stageLock--;
        if (suppressionCooldown > 0) suppressionCooldown--;
        // Counters still run while an ailment owns the body; only the decision-making stops.
        if (ailmentOwned) return;
        if (nativeKnockdownPose()) { advanceNativeKnockdown(); return; }
        // When control reactions take over, every chain, hold, window and pending step is dropped
        // and the body returns to combat_idle.
        if (controls.tick(this, () -> { nativeCombo.cancel(); capture.release(); actions.cancel(); afterStep = null; windows.stop(); startAction("combat_idle"); })) return;
        if (rideState() != 0) { riding.tick(); if (rideState() == 2 && !available() && !riding.traversing()) advanceAction(); return; }
        if (scripted) { advanceAction(); return; }

        LivingEntity target = m_5448_();
        // Targets farther than the follow-range attribute (compared squared) are dropped together
        // with the native combo and any hold.
        if (!validTarget(target) || m_20280_(target) > m_21133_(Attributes.f_22277_)
                * m_21133_(Attributes.f_22277_)) {
            nativeCombo.cancel(); capture.release(); m_6710_(null); alerted = false; target = null;
        }
        if (target != null) {
            combatTicks++;
            stageTicks++;
            boolean newlyAlerted = !alerted;
            alerted = true;
            // Stage changes take priority over attacks and approach.
            if (available() && changeStage()) return;
            // The first tick with a target roars once, unless a native combo is already running.
            if (newlyAlerted && available() && !nativeCombo.active()) { startAction("roar"); return; }
        }
        if (nativeCombo.active() && available()) { nativeCombo.tick(); if (!available()) return; }
        if (!available()) { advanceAction(); return; }
        if (target == null) { bloodlustRemaining = -1; ambient(); return; }
        // While the cooldown runs, the monster only holds combat_idle.
        if (cooldown > 0) { if (!action().equals("combat_idle")) startAction("combat_idle"); return; }

        // Signed angle from facing to the target, wrapped to -180..180; positive means the target
        // lies to the left.
        float angle = Mth.m_14177_(RideAim.yaw(this, target) - m_146908_());
        double d = m_20270_(target);
        // A target more than 120 degrees behind and within 8 scaled units gets a rear tail swing,
        // limited by rearCooldown.
        if (Math.abs(angle) > 120F && d < PrimordialScale.distance(8F) && rearCooldown == 0) { startNatural("back_tail", angle > 0F ? "left" : "right", false); return; }
        // Past 85 degrees off-axis the monster turns before attacking.
        if (Math.abs(angle) > 85F) { beginTurn(angle); return; }
        // Chases when the target is beyond 22 scaled units in forms 1 to 3 or 9 in form 0, or is
        // out of sight. The path is requested again after startAction because starting an action
        // stops navigation.
        if (d > PrimordialScale.distance(form() > 0 ? 22F : 9F) || !m_142582_(target)) {
            f_21344_.m_5624_(target, 1.1D);
            if (!action().equals("run")) startAction("run");
            f_21344_.m_5624_(target, 1.1D);
            gaitTick(); return;
        }
        // Within range and facing the target: pick an attack or a step.
        chooseMove(target, d, angle);
    }

    /**
     * Roams without a target. It idles for 100 ticks, then either sniffs (18% chance) or picks a
     * random spot within 12 horizontal and 3 vertical blocks and walks there.
     */
    private void ambient() {
        if (++ambientTicks < 100) { if (!action().equals("idle")) startAction("idle"); return; }
        if (destination == null) {
            if (f_19796_.m_188501_() < 0.18F) { ambientTicks = 0; startAction("sniff"); return; }
            // A null position means no spot was found; the counter resets and the roam starts over
            // after the idle.
            destination = DefaultRandomPos.m_148403_(this, 12, 3);
            if (destination == null) { ambientTicks = 0; return; }
        }
        // Arrival means within about 1.4 blocks (squared distance 2); 240 ticks also ends the
        // walk.
        if (destination.m_82557_(m_20182_()) < 2D || ambientTicks > 240) {
            destination = null; ambientTicks = 0; startAction("walk_stop"); return;
        }
        // Yaw toward the destination in the entity yaw convention, where 0 faces +Z; then wrapped
        // against the current yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(m_20182_().f_82479_ - destination.f_82479_, destination.f_82481_ - m_20182_().f_82481_));
        float angle = Mth.m_14177_(yaw - m_146908_());
        // Beyond 18 degrees a walking body first stops, and the turn starts on a later tick from
        // an idle clip.
        if (Math.abs(angle) > 18F) {
            if (action().equals("walk")) startAction("walk_stop"); else beginTurn(angle);
            return;
        }
        if (!action().equals("walk")) startAction("walk");
        f_21344_.m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.65D); gaitTick();
    }

    /**
     * Positive angles turn left; more than 90 degrees uses the _180 clip. E.g. -120 gives
     * turn_right_180 with turnAmount -120.
     */
    void beginTurn(float angle) {
        turnAmount = Mth.m_14036_(Mth.m_14177_(angle), -180F, 180F);
        startAction((turnAmount >= 0 ? "turn_left" : "turn_right") + (Math.abs(turnAmount) > 90F ? "_180" : ""));
    }

    /** Advances gait clips by distance travelled instead of by time. */
    void gaitTick() {
        // Advances the clip by distance moved instead of time, so the feet follow ground speed.
        float distance = (float) m_20182_().m_82554_(lastPosition); lastPosition = m_20182_();
        Vector3f root = PrimordialRig.INSTANCE.root(action(), duration());
        // Stride is the clip's total root travel in world units, floored at 0.25 so a clip with no
        // root motion cannot divide by zero.
        float stride = Math.max(0.25F, root.length() * PrimordialScale.MODEL_TO_WORLD);
        // Clip ticks = distance / stride × duration, clamped to 0..4; e.g. stride 3, duration 30,
        // moved 0.2 gives 2 ticks.
        float rate = Mth.m_14036_(distance / stride * duration(), 0F, 4F);
        f_19804_.m_135381_(AGE, f_19804_.m_135370_(AGE) + rate); f_19804_.m_135381_(RATE, rate);
    }

    private void chooseMove(LivingEntity target, double distance, float angle) {
        chooseMove(target, distance, angle, true);
    }

    /**
     * allowStep false stops a step from being prepared again, which keeps attackAfterStep from
     * looping into endless steps.
     */
    private void chooseMove(LivingEntity target, double distance, float angle, boolean allowStep) {
        // Range thresholds below are in unscaled units, so the distance is divided back by the
        // scale ratio first.
        distance /= PrimordialScale.RELATIVE;
        ArrayList<CombatMoveSelector.Move> candidates = new ArrayList<>();
        if (distance < 9) candidates.add(new CombatMoveSelector.Move(form() > 0 ? "wing_double" : "wing", "wing", 3));
        if (distance < 6) {
            if (shieldCooldown == 0) candidates.add(new CombatMoveSelector.Move("shield", "shield", 2));
            candidates.add(new CombatMoveSelector.Move("bite", "bite", 1));
            if (form() == 0) candidates.add(new CombatMoveSelector.Move("claw", "claw", 1));
        }
        // The tail sweep is weighted up when the target is off to the side.
        if (distance < 7) candidates.add(new CombatMoveSelector.Move("tail", "tail", Math.abs(angle) > 45F ? 3 : 1));
        if (form() > 0) {
            if (distance > 5) candidates.add(new CombatMoveSelector.Move("qurio", "qurio", 3));
            if (distance > 7) candidates.add(new CombatMoveSelector.Move("air_tail", "tail", 2));
            if (distance > 9) candidates.add(new CombatMoveSelector.Move("flying_rush", "air", 2));
        }
        if (form() > 1 && distance > 8) candidates.add(new CombatMoveSelector.Move("shadow", "shadow", 3));
        if (form() > 0 && distance > 12) candidates.add(new CombatMoveSelector.Move("air", "air", 2));
        // Form 3 may hand the whole decision to a native combo routine based on the raw distance.
        if (form() == 3 && nativeCombo.tryRoutine(m_20270_(target))) return;

        // Occasionally start a native attack chain picked by range and side.
        if (nativeMoveCooldown == 0 && m_142582_(target) && f_19796_.m_188501_() < 0.24F) {
            String side = angle > 0 ? "left" : "right";
            int no = distance < 5 ? (side.equals("left") ? 24 : 28) : distance < 10 ? 10093
                    : form() > 0 && distance > 14 ? 10032 : 10058;
            if (form() == 0 && no == 10032) no = 10093;
            ArrayList<String> phases = new ArrayList<>(PrimordialNativeCombo.chain("Attack", no, side));
            if (no == 10058) phases.addAll(PrimordialNativeCombo.chain("Attack",
                    side.equals("left") ? 10060 : 10061, side));
            // The chain is only started when some heading reaches, except for the two shell
            // chains, which fall back to facing the target.
            float heading = PrimordialContactReach.chainAimYaw(this, target, phases);
            // Shell attacks go ahead even without a reachable heading.
            boolean shellAttack = no == 10032 || no == 10058;
            if (shellAttack || Float.isFinite(heading)) {
                naturalMove = null; chainHits = 0; attackAimYaw = Float.isFinite(heading) ? heading : RideAim.yaw(this, target);
                // Native chains then wait 180 ticks before another can start.
                nativeMoveCooldown = 180; selector.commit("native_" + no, "native_" + no); sequence(phases, MonsterActionRuntime.Origin.NATURAL); return;
            }
        }

        // With no candidates, which in form 0 means 9 or more units away, the monster runs at the
        // target.
        if (candidates.isEmpty()) {
            f_21344_.m_5624_(target, 1.0D);
            if (!action().equals("run")) startAction("run");
            f_21344_.m_5624_(target, 1.0D);
            gaitTick();
            return;
        }

        String side = angle > 0 ? "left" : "right";
        // Only candidates that can reach the target from the current position for this side are
        // considered.
        String move = selector.choose(candidates, key -> PrimordialContactReach.canReach(this, target, key, side), key -> 1D, f_19796_::m_188500_);
        // No move reaches: try stepping into reach with the closing wing, otherwise approach.
        if (move == null) {
            String close = form() > 0 ? "wing_double" : "wing";
            if (allowStep && prepareReachableStep(target, close, angle)) return;
            f_21344_.m_5624_(target, 1.1D);
            if (!action().equals("run")) startAction("run");
            f_21344_.m_5624_(target, 1.1D);
            gaitTick();
            return;
        }
        List<String> chain = PrimordialMoveLogic.chain(move, side, form());
        pendingMove = move;
        // A move is stepped into only when the target is very close (under 3) or more than 40
        // degrees off-axis within 8. Tail sweeps are never stepped.
        if (allowStep && (distance < 3.0D || Math.abs(angle) > 40F && distance < 8.0D)
                && !move.equals("tail") && prepareStep(target, chain, move, angle)) return;
        pendingMove = null;
        startNatural(move, side, true);
    }

    /**
     * Tries the preferred closer first, then shield (if not cooling), bite, claw (form 0 only) and
     * tail; the first move a step can enable wins.
     */
    private boolean prepareReachableStep(LivingEntity target, String preferred, float angle) {
        LinkedHashSet<String> options = new LinkedHashSet<>();
        options.add(preferred);
        if (shieldCooldown == 0) options.add("shield");
        options.add("bite");
        if (form() == 0) options.add("claw");
        options.add("tail");
        String side = angle > 0 ? "left" : "right";
        for (String move : options) if (prepareStep(target, PrimordialMoveLogic.chain(move, side, form()), move, angle)) return true;
        return false;
    }

    private boolean prepareStep(LivingEntity target, List<String> chain, String move, float angle) {
        // Try stepping back, left or right at growing lengths; the shortest clear, supported step that
        // restores reach wins, with sideways steps slightly penalised.
        Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // When the target stands on the same spot, the step direction falls back to backwards from
        // the facing.
        if (away.m_82556_() < 0.01D) away = Vec3.m_82498_(0F, m_146908_()).m_82490_(-1D);
        // Candidate directions: straight away from the target, then its two perpendiculars.
        Vec3[] directions = { away, new Vec3(away.f_82481_, 0, -away.f_82479_), new Vec3(-away.f_82481_, 0, away.f_82479_) };
        Vec3 best = null; int choice = 0; double score = Double.MAX_VALUE;
        for (int i = 0; i < directions.length; i++) for (float length : new float[] { 1.5F, 2.5F, 3.5F, 4.5F }) {
            Vec3 offset = directions[i].m_82490_(PrimordialScale.distance(length));
            Vec3 at = m_20182_().m_82549_(offset);
            // Each step must keep the shifted box inside the world border.
            if (!m_9236_().m_6857_().m_61935_(m_20191_().m_82383_(offset))) continue;
            boolean clear = true;
            // Eight probes along the step must each be collision-free and have something to stand
            // on within 0.15 blocks below.
            for (int j = 1; j <= 8; j++) {
                Vec3 probe = offset.m_82490_(j / 8.0D);
                if (!m_9236_().m_45756_(this, m_20191_().m_82383_(probe))
                        || !m_9236_().m_186434_(this, m_20191_().m_82383_(probe).m_82386_(0.0D, -0.15D, 0.0D)).iterator().hasNext()) { clear = false; break; }
            }
            if (!clear || !PrimordialContactReach.canReachAt(this, target, move, angle > 0 ? "left" : "right", at)) continue;
            // Score is step length plus 0.5 for sideways steps; e.g. back 3.5 scores 3.5 and left
            // 1.5 scores 2.0, so the side step wins.
            double value = offset.m_82553_() + (i == 0 ? 0D : 0.5D);
            if (value < score) { score = value; best = offset; choice = i; }
        }
        if (best == null) return false;
        // The chain and move are kept for after the step, and the running chain is cancelled so it
        // cannot continue.
        afterStep = chain; pendingMove = move; actions.cancel();
        startAction(choice == 0 ? "step_back" : choice == 1 ? "step_left" : "step_right");
        // The displacement is assigned after startAction; advanceAction reads it while the step
        // plays.
        stepDisplacement = best;
        return true;
    }

    /**
     * Runs after a prepared step or turn ends. The prepared state is cleared first, so a failed
     * path cannot repeat it.
     */
    private void attackAfterStep() {
        LivingEntity target = m_5448_(); List<String> prepared = afterStep; String move = pendingMove; afterStep = null; pendingMove = null; stepDisplacement = Vec3.f_82478_;
        if (!validTarget(target)) { startAction("idle"); return; }
        double distance = m_20270_(target); float angle = Mth.m_14177_(RideAim.yaw(this, target) - m_146908_());
        if (!m_142582_(target) || distance > PrimordialScale.distance(form() > 0 ? 22F : 9F)) {
            startAction("run"); f_21344_.m_5624_(target, 1.1D); return;
        }
        // A target that moved far off-axis triggers a turn and keeps the prepared move for when
        // the turn ends.
        if (Math.abs(angle) > 85F) { afterStep = prepared; pendingMove = move; beginTurn(angle); return; }
        // Use the prepared move if it still reaches, otherwise pick again without another step.
        String side = angle > 0 ? "left" : "right";
        if (move != null && (!move.equals("shield") || shieldCooldown == 0)
                && PrimordialContactReach.canReach(this, target, move, side)) startNatural(move,
                side, true);
        else { chooseMove(target, distance, angle, false); }
    }

    /**
     * Starts a natural move. When aim is set it stores an aim yaw and turns at most 3 degrees at
     * once; the rest is turned during the wind-up in advanceAction.
     */
    private void startNatural(String move, String side, boolean aim) {
        LivingEntity target = m_5448_();
        attackAimYaw = Float.NaN;
        chainHits = 0;
        if (aim && validTarget(target)) {
            attackAimYaw = PrimordialContactReach.aimYaw(this, target, move, side, m_20182_());
            if (!Float.isFinite(attackAimYaw)) attackAimYaw = RideAim.yaw(this, target);
            face(Mth.m_14148_(m_146908_(), attackAimYaw, 3.0F));
        }
        nativeCombo.adaptedMove(); naturalMove = move;
        // Shield locks itself out for 180 ticks and the rear tail for 100.
        if (move.equals("shield")) shieldCooldown = 180;
        if (move.equals("back_tail")) rearCooldown = 100;
        selector.commit(move, move); sequence(PrimordialMoveLogic.chain(move, side, form()), MonsterActionRuntime.Origin.NATURAL);
    }

    /**
     * Chains at most two follow-ups onto a natural move, and only when the target is visible and
     * the follow-up reaches.
     */
    private boolean derive() {
        LivingEntity target = m_5448_();
        if (!validTarget(target) || !m_142582_(target) || derivationDepth >= 2) return false;
        String next = PrimordialMoveLogic.followup(naturalMove, form(), m_20270_(target) / PrimordialScale.RELATIVE, shieldCooldown == 0);
        float angle = Mth.m_14177_(RideAim.yaw(this, target) - m_146908_());
        if (next != null && PrimordialContactReach.canReach(this, target, next, angle > 0 ? "left" : "right")) {
            derivationDepth++;
            // Rear tail follow-ups skip aiming, because their clip swings behind the body.
            startNatural(next, angle > 0 ? "left" : "right", !next.equals("back_tail")); return true;
        }
        return false;
    }

    /**
     * Decides form changes in priority order: forced burst, stage suppression, then health or time
     * thresholds. A started change owns the tick and returns true.
     */
    private boolean changeStage() {
        int next = form();
        float hp = m_21223_() / m_21233_();
        // At or below 18% health the target form is 3; at or below 50%, or after 1500 stage ticks
        // in form 1, it is 2. Form 0 escalates after 400 combat ticks to reachedStage clamped to
        // 1..2.
        if (hp <= 0.18F) next = 3;
        else if (hp <= 0.5F || form() == 1 && stageTicks > 1500) next = 2;
        else if (form() == 0 && combatTicks > 400 && stageLock == 0) next = Math.max(1, Math.min(2, reachedStage));

        // After 1500 ticks in form 2 a nova chain plays, and revertAfterBurst drops the form to 1
        // when its exhaust clip ends.
        if (form() == 2 && stageTicks >= 1500 && next < 3) {
            revertAfterBurst = true; naturalMove = null;
            sequence(PrimordialMoveLogic.chain("nova", "left", form()), MonsterActionRuntime.Origin.NATURAL);
            return true;
        }
        // Enough damage within a stage forces it back to the base form.
        if (form() > 0 && form() < 3 && stagePressure >= m_21233_() * 0.18F && suppressionCooldown == 0
                && (form() != 2 || stageTicks >= 600)) {
            f_19804_.m_135381_(FORM, 0); stagePressure = 0; stageTicks = 0; stageLock = 600; suppressionCooldown = 600;
            sequence(List.of("release", "down", "down_end"), MonsterActionRuntime.Origin.NATURAL); downTicks = 100;
            return true;
        }
        // Stage lock blocks every change except the one to form 3.
        if (next == form() || next != 3 && stageLock > 0) return false;
        // Remembered so that, after the form 1 transform, a close target gets a qurio opener.
        awakeningOpenerClose = next == 1 && validTarget(m_5448_())
                && m_20270_(m_5448_()) < PrimordialScale.distance(9.0F);
        nativeCombo.cancel();
        if (next == 3) nativeCombo.enteredFinalForm();
        naturalMove = null; derivationDepth = 0; bloodlustRemaining = -1; revertAfterBurst = false;
        f_19804_.m_135381_(FORM, next); reachedStage = Math.max(reachedStage, next); stageTicks = 0;
        stagePressure = 0; startAction("transform_" + next); return true;
    }

    /**
     * Clamps to 0..3, drops combo, hold and chain, and resets stage counters so the new form
     * starts fresh.
     */
    public void setForm(int value) {
        if (m_9236_().f_46443_) return; nativeCombo.cancel(); capture.release();
        f_19804_.m_135381_(FORM, Mth.m_14045_(value, 0, 3));
        if (form() == 3) nativeCombo.enteredFinalForm();
        reachedStage = Math.max(reachedStage, form()); stageTicks = 0; stagePressure = 0; bloodlustRemaining = -1;
        naturalMove = null; derivationDepth = 0; revertAfterBurst = false; actions.cancel(); startAction("combat_idle");
    }

    /**
     * Advances the running action by one step: runtime frame, stance events, root motion, aiming,
     * one-shot effects and hits. At clip end it chooses what comes next.
     */
    private void advanceAction() {
        String key = action(); final int actionGeneration = generation(); float now = Math.min(age(0F), duration());
        // The frame holds the age range (from → now) this step covers; effects and hits look only
        // at that span.
        MonsterActionRuntime.Frame frame = actions.consume(key, actionGeneration, now, duration());
        if (frame.advanced()) {
            JsonArray stances = PrimordialRig.action(key).stanceTimed();
            if (stances != null) for (JsonElement value : stances) { JsonObject event = value.getAsJsonObject();
                // Timed stance events fire when their tick lies in the covered span; e.g. an event
                // at 10 fires for a frame from 8 to 11.
                float tick = event.get("tick").getAsFloat(); if (frame.from() < tick && now >= tick) nativeStance = event.get("value").getAsInt(); }
            capture.tick();
            if (key.startsWith("turn_")) {
                // Turns set the yaw from the start yaw plus the clip's turn progress, and the root
                // motion is rotated with the start yaw so it does not follow the turning body.
                face(phaseYaw + turnAmount * PrimordialRig.INSTANCE.turnProgress(key, now, turnAmount));
                Vector3f root = PrimordialRig.INSTANCE.turnRoot(key, now, turnAmount).sub(PrimordialRig.INSTANCE.turnRoot(key, frame.from(), turnAmount));
                new Matrix4f().rotateY((float) Math.toRadians(180 - phaseYaw)).scale(PrimordialScale.MODEL_TO_WORLD).transformDirection(root);
                moveChecked(new Vec3(root.x, 0, root.z));
            } else if (key.startsWith("step_") && afterStep != null) {
                // Steps move along the prepared displacement with a smoothed progress curve.
                float a = PoseSampling.smooth(now / duration()); float b = PoseSampling.smooth(frame.from() / duration()); moveChecked(stepDisplacement.m_82490_(a - b));
            }
            else if (!key.equals("shadow_move") && !key.equals("down") && !key.equals("ride_crash") && !key.startsWith("transform")) {
                // Root motion delta in entity space, flattened and capped at 0.85 scaled units per
                // step.
                Vector3f root = PrimordialRig.INSTANCE.root(key, now).sub(PrimordialRig.INSTANCE.root(key, frame.from()));
                modelToEntity(0).transformDirection(root); Vec3 step = new Vec3(root.x, 0, root.z);
                if (step.m_82553_() > PrimordialScale.distance(0.85F)) step = step.m_82541_().m_82490_(PrimordialScale.distance(0.85F));
                moveChecked(step);
            }
            // Movement may have started another action; stop processing the old one.
            if (generation() != actionGeneration || !action().equals(key)) return;
            // The aim phase lasts until the earliest window, or 35% of the clip when it has none.
            float first = (float) combatRig().windows(key)
                    .stream().mapToDouble(CombatRigProfile.Window::start).min()
                    .orElse(duration() * 0.35D);
            // Keep aiming until the first attack window opens, except during turns, steps and rear tail swings.
            if (validTarget(m_5448_()) && now < first && !riding.ultimate() && !key.startsWith("turn_")
                    && !key.startsWith("step_") && !key.startsWith("back_tail_")) {
                if (actions.origin() == MonsterActionRuntime.Origin.NATURAL && Float.isFinite(attackAimYaw))
                    face(Mth.m_14148_(m_146908_(), attackAimYaw, 3.0F));
                else RideAim.turn(this, m_5448_(), riding.ultimate() ? 8F : 3F);
            }
            // One-shot flags reset in startAction ensure the roar, shadow teleport and nova fire
            // once per action at their share of the clip.
            if (key.equals("roar") && !roared && now >= duration() * 0.3) { roared = true; roar(); }
            if (key.equals("shadow_move") && !teleported && now >= duration() * 0.45) { teleported = true; shadowReposition(); }
            if (key.equals("qurio_shots")) {
                // Qurio fires 3 bolts, 4 in forms 2 and 3, at 20% of the clip plus 17% per shot;
                // e.g. 20, 37, 54 and 71% for four shots.
                int count = form() > 1 ? 4 : 3;
                for (int i = emittedShots; i < count; i++) {
                    float when = duration() * (0.20F + i * 0.17F); if (now < when) break;
                    emitBolt(i, count); emittedShots++;
                }
            }
            if (key.equals("nova_blast") && !novaFired && now >= duration() * 0.35) { novaFired = true; nova(); }
            advanceShells(key, now);
            // No hits are resolved while a knockdown pose plays.
            if (!nativeKnockdownPose()) {
                if (key.equals("ride_launch")) advanceLaunchContacts(now, frame.from());
                else advanceHits(now, frame.from());
            }
            // If a launch contact handed the victim over, or the capture branched, the old action
            // is no longer in charge.
            if (key.equals("ride_launch") && RideTransfer.afterContacts(this)) return;
            if (capture.advanceBranch()) return;
        }
        observed = now;
        // Looping clips never end here; other actions continue below only once their age reaches
        // the duration.
        if (now < duration() || PrimordialRig.action(key).loop()) return;
        if (PrimordialRig.action(key).stanceEnd() != null) nativeStance = PrimordialRig.action(key).stanceEnd();
        // A capture attack that caught nothing continues with its miss follow-up.
        if (PrimordialCapture.attackPhase(key) && key.endsWith("phase02") && !capture.holding()) {
            String side = key.contains("_left_") ? "left" : "right";
            sequence(PrimordialNativeCombo.chain("Attack", key.startsWith("native_attack_24_") ? 27 : 31, side), actions.origin()); return;
        }
        String next = actions.next();
        // Natural chains continue only while the target is valid; down, down_end and exhaust
        // phases continue regardless.
        if (next != null && (actions.origin() != MonsterActionRuntime.Origin.NATURAL || validTarget(m_5448_())
                || next.equals("down") || next.equals("down_end") || next.equals("exhaust"))) { startAction(next); return; }
        MonsterActionRuntime.Origin origin = actions.origin(); actions.cancel();
        if (nativeCombo.active() && origin == MonsterActionRuntime.Origin.NATURAL) {
            if (nativeCombo.completed()) return;
            naturalMove = null; cooldown = 0; startAction("combat_idle"); return;
        }
        // A turn that had no follow-up and has no target resumes roaming at once.
        if (key.startsWith("turn_") && afterStep == null && m_5448_() == null && !scripted) {
            cooldown = 0; startAction("idle"); ambient(); return;
        }
        if (key.equals("down_start")) { startAction("down"); return; }
        if (key.equals("sleep_start")) { startAction("sleep"); return; }
        if ((key.startsWith("step_") || key.startsWith("turn_")) && afterStep != null) { attackAfterStep(); return; }
        if (rideState() == 2) { riding.completed(); return; }
        if (scripted) { scripted = false; startAction("idle"); return; }
        if (key.startsWith("transform_") && validTarget(m_5448_())) {
            derivationDepth = 0; cooldown = 0;
            if (form() == 1 && awakeningOpenerClose) { awakeningOpenerClose = false; startNatural("qurio", "left", true); return; }
            if (form() == 2) { startNatural("shadow", "left", true); return; }
            if (form() == 3) { startNatural("wing_double", "left", true); return; }
        }
        // The burst ending of form 2 drops to form 1 and locks stage changes for 400 ticks.
        if (key.equals("exhaust") && revertAfterBurst) { f_19804_.m_135381_(FORM, 1); stageTicks = 0; stagePressure = 0; stageLock = 400; revertAfterBurst = false; naturalMove = null; }
        // A natural move that hit nothing and still sees its target steps once toward a reachable
        // attack.
        if (origin == MonsterActionRuntime.Origin.NATURAL && naturalMove != null && chainHits == 0
                && validTarget(m_5448_()) && m_142582_(m_5448_())) {
            // A natural attack that hit nothing repositions once before choosing again.
            String side = Mth.m_14177_(RideAim.yaw(this, m_5448_()) - m_146908_()) > 0F ? "left" : "right";
            String counter = form() > 0 ? "wing_double" : "wing";
            if (prepareReachableStep(m_5448_(), counter, Mth.m_14177_(RideAim.yaw(this, m_5448_()) - m_146908_()))) return;
        }
        if (origin == MonsterActionRuntime.Origin.NATURAL && derive()) return;
        derivationDepth = 0; if (key.equals("exhaust")) bloodlustRemaining = -1;
        // Cooldown before the next choice: 15 ticks in form 0, 8 in forms 1 and 2, 4 in form 3.
        cooldown = form() == 3 ? 4 : form() > 0 ? 8 : 15;
        startAction(m_5448_() == null ? "idle" : "combat_idle");
    }

    /**
     * Moves by the given step only into collision-free space. Wall hits during the ride launch are
     * reported to the riding controller.
     */
    public boolean moveChecked(Vec3 step) {
        // The ride environment may reshape the step first; a step that ends up near zero counts as
        // success.
        step = RideEnvironment.movement(this, step);
        if (step.m_82556_() < 1.0E-9D) return true;
        if (rideState() == 2 && action().equals("ride_launch")
                && RideCollision.headBlocked(this, step)) { riding.wallCollision(); return false; }
        // A blocked step leaves the body in place and returns false; during the mounted launch
        // this also reports a wall hit.
        if (!m_9236_().m_45756_(this, m_20191_().m_82383_(step))) {
            if (!m_9236_().f_46443_ && rideState() == 2
                    && action().equals("ride_launch")) riding.wallCollision();
            return false;
        }
        m_6478_(MoverType.SELF, step);
        // Horizontal motion comes from the action; only vertical velocity is kept.
        m_20334_(0, m_20184_().f_82480_, 0); return true;
    }

    /**
     * Teleports next to the target. In ridden state 2 it is skipped in deep water.
     */
    private void shadowReposition() {
        if (rideState() == 2 && RideEnvironment.deepWater(this)) return;
        LivingEntity target = m_5448_(); if (!validTarget(target)) return;
        // Try grounded spots beside and behind the target, one side first, then the other.
        Vec3 axis = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        for (double sign : new double[] { 1, -1 }) {
            // Each candidate lies 5 blocks from the target back along the line toward this body,
            // and 3 blocks to one side.
            Vec3 at = target.m_20182_().m_82546_(axis.m_82490_(5)).m_82520_(axis.f_82481_ * sign * 3, 0, -axis.f_82479_ * sign * 3);
            // A ray from 4 above to 5 below finds ground; spots without ground, with a blocked box
            // or outside world bounds are skipped.
            BlockHitResult ground = m_9236_().m_45547_(new ClipContext(at.m_82520_(0, 4, 0), at.m_82520_(0, -5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (ground.m_6662_() != HitResult.Type.BLOCK) continue;
            at = ground.m_82450_();
            Vec3 delta = at.m_82546_(m_20182_());
            if (!m_9236_().m_45756_(this, m_20191_().m_82383_(delta))
                    || !m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(at))) continue;
            m_146884_(at); face(RideAim.yaw(this, target));
            // Resetting attackOrigin keeps the hit sweep from stretching across the teleport.
            attackOrigin = m_20182_(); return;
        }
    }

    /** Spawns the projectiles and ground effects of native attack phases, chosen by their FSM path. */
    private void advanceShells(String key, float now) {
        // Effects are chosen by the action's FSM path string; each fires once per action, at its
        // own share of the clip.
        String fsm = PrimordialRig.action(key).fsm();
        if (key.startsWith("native_") && fsm.contains("ShadowMove") && key.endsWith("phase01")
                && !teleported && now >= duration() * 0.20F) {
            teleported = true; Vec3 old = m_20182_();
            // Combo teleports use the combo's chosen destination if ground is found and the box
            // there is clear and inside the border; otherwise the regular shadow reposition runs.
            if (nativeCombo.active()) PrimordialShell.ground(this, nativeCombo.destination()).ifPresent(at -> {
                if (m_9236_().m_6857_().m_61935_(m_20191_().m_82383_(at.m_82546_(m_20182_())))
                        && m_9236_().m_45756_(this, m_20191_().m_82383_(at.m_82546_(m_20182_())))) {
                    m_146884_(at); attackOrigin = m_20182_(); lastPosition = m_20182_();
                    if (validTarget(m_5448_())) face(RideAim.yaw(this, m_5448_()));
                }
            });
            else shadowReposition();
            // Later forms leave a mine where the teleport started.
            if (form() > 1 && old.m_82557_(m_20182_()) > 1) PrimordialShell.ground(this, old)
                    .ifPresent(at -> m_9236_().m_7967_(new PrimordialShell(this, "mine_sign", at, Vec3.f_82478_, 0)));
        }
        // Shells fire once, at 35% of a native phase01 clip or of flying_rush_1.
        if (shellFired || !(key.startsWith("native_") && key.endsWith("phase01") || key.equals("flying_rush_1"))
                || now < duration() * 0.35F) return;
        if (fsm.contains("LeechMultiLaser")) { shellFired = true; Vec3 origin = bonePoint("Head_00", 0);
            Vec3 direction = validTarget(m_5448_()) ? m_5448_().m_20191_().m_82399_().m_82546_(origin).m_82541_()
                    : Vec3.m_82498_(0, m_146908_());
            // Three lasers from the head spread 12 degrees apart around the vertical axis.
            for (int shot = -1; shot <= 1; shot++)
                m_9236_().m_7967_(new PrimordialShell(this, "laser", origin, direction.m_82524_((float) Math.toRadians(shot * 12)), 0)); }
        else if (fsm.matches("root\\.Attack\\.(GroundClaw|WingGroundClaw|WingGroundClaw2_[LR]_[12])\\.Phase01"))
        { shellFired = true; PrimordialShell.floor(this, m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_())
                .m_82490_(PrimordialScale.distance(4.0F)))); }
        else if (fsm.contains("LeechSlamming_")) { shellFired = true;
            PrimordialShell.satellite(this, validTarget(m_5448_()) ? m_5448_().m_20182_() : m_20182_()); }
        else if (fsm.contains("SomersaultWindPursuit_") && !fsm.contains("Start")) {
            shellFired = true; PrimordialShell.windPursuit(this); }
    }

    /** True when one of the window's tail tip shapes touches the victim. */
    private boolean tailTipContact(LivingEntity victim, CombatRigProfile.Window window) {
        // Tail tip shapes are those on the last tail bones or bones starting with C_, L_ or
        // R_Tail.
        List<String> tips = window.shapes().stream()
                .filter(id -> { String bone = combatRig().shape(id).bone();
                    return bone.equals("Tail_07") || bone.equals("Tail_08")
                            || bone.startsWith("C_Tail") || bone.startsWith("L_Tail") || bone.startsWith("R_Tail"); })
                .toList();
        if (tips.isEmpty()) return false;
        List<CombatVolume> attack = combatRigPose(0).selected(combatRig(), tips, this::combatPartEnabled);
        // Victims with a combat body are tested against their pose volumes, others against their
        // bounding box if it converts to a volume.
        List<CombatVolume> body = victim instanceof CombatBody combatant ? combatant.poseVolumes(0)
                : CombatVolume.optionalBox(victim.m_20191_()).map(List::of).orElseGet(List::of);
        return attack.stream().anyMatch(a -> body.stream().anyMatch(a::intersects));
    }

    /** Resolves attack windows, interpolating the body position between the previous and current tick. */
    private void advanceHits(float now, float previous) {
        // Windows are resolved against poses sampled at the window time, placed between the last
        // sampled origin and the current position.
        CombatRigProfile profile = combatRig(); Vec3 origin = attackOrigin, end = m_20182_();
        windows.advance(this, profile, generation(), action(), now,
                (window, time) -> {
                    // u is how far the window time lies between the previous and current age; e.g.
                    // previous 10, now 12, time 11 gives 0.5. With no progress the current
                    // position is used.
                    float u = now > previous ? Mth.m_14036_((time - previous) / (now - previous), 0.0F, 1.0F) : 1F;
                    SkeletonPose.WorldPose pose = contactPose(time);
                    return new CombatRigPose(origin.m_165921_(end, u), modelToEntity(0), pose)
                            .selected(profile, window.shapes(), this::combatPartEnabled);
                },
                victim -> validTarget(victim) && capture.prey() != victim,
                (window, victim, contact) -> {
                    // Window damage is raised 10% in forms 2 and 3.
                    boolean hit = contact.hurt(victim, m_269291_().m_269333_(this), window.damage() * (form() > 1 ? 1.1F : 1F));
                    if (hit) {
                        chainHits++;
                        boolean held = capture.catchContact(victim);
                        if (tailTipContact(victim, window)) PrimordialBloodblight.apply(victim, this);
                        // Knockback is skipped when the hit caught the victim.
                        if (!held) ImpactResponse.apply(HitReaction.KNOCKBACK, victim, victim.m_20182_().m_82546_(m_20182_()), this);
                        // Hits while ridden add 12 to the gauge, capped at 100.
                        if (rideState() == 2) rideGauge(Math.min(100, rideGauge() + 12));
                    }
                    return hit;
                }, true);
        attackOrigin = end;
    }

    /**
     * Stuns valid, visible targets within an 18-block box around the head, for the roar duration
     * that armor skills allow from a base of 60 ticks.
     */
    private void roar() {
        Vec3 origin = bonePoint("Head_00", 0);
        for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(18)))
            if (validTarget(target) && ControlEffects.canAffect(this, target) && !ControlEffects.immune(target)
                    && m_142582_(target)) {
                int ticks = ArmorSkills.roarTicks(target, ArmorSkills.Roar.STRONG, 60);
                if (ticks > 0) {
                    MobEffectInstance effect = new MobEffectInstance(Mhr.ROAR_STUN.get(), ticks, 0, false, false, true);
                    if (target.m_7301_(effect) && !target.m_147207_(effect, this)) target.m_147215_(effect, this);
                }
            }
    }

    private void emitBolt(int shot, int count) {
        Vec3 origin = bonePoint("Head_00", 0); LivingEntity target = m_5448_();
        // Aims at the target's box center, or 20 blocks ahead when there is no target.
        Vec3 at = validTarget(target) ? target.m_20191_().m_82399_()
                : origin.m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(20));
        Vec3 direction = at.m_82546_(origin).m_82541_();
        if (direction.m_82556_() < 0.01D) return;
        // Shots fan out sideways around the aim direction.
        Vec3 spread = new Vec3(direction.f_82481_, 0, -direction.f_82479_).m_82490_((shot - (count - 1) * 0.5) * 0.075);
        // The bolt's last constructor value is 18 in form 3 and 14 otherwise.
        PrimordialBolt bolt = new PrimordialBolt(this, origin, direction.m_82549_(spread).m_82541_()
                .m_82490_(PrimordialScale.distance(0.7F)), form() == 3 ? 18F : 14F);
        m_9236_().m_7967_(bolt);
    }

    /**
     * Spawns the nova visual and then directly damages every valid, visible target whose center
     * lies within 12 scaled units of a point 2 units up.
     */
    private void nova() {
        m_9236_().m_7967_(PrimordialBolt.nova(this, m_20182_().m_82520_(0, PrimordialScale.distance(1.4F), 0)));
        Vec3 center = m_20182_().m_82520_(0, PrimordialScale.distance(2.0F), 0);
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(PrimordialScale.distance(13.0F)), this::validTarget)) {
            if (target.m_20191_().m_82399_().m_82557_(center) > Math.pow(PrimordialScale.distance(12.0F), 2)
                    || !m_142582_(target)) continue;
            Vec3 point = target.m_20191_().m_82399_();
            DamageSource source = m_269291_().m_269333_(this);
            // Combat bodies take the hit on their first pose volume's part, or part 0 when they
            // have none.
            boolean hit = target instanceof CombatBody body ? body.hurtContact(source, 40F,
                    body.poseVolumes(0).stream().findFirst().map(CombatVolume::part).orElse(0), point)
                    : target.m_6469_(source, 40F);
            if (hit) { ImpactResponse.apply(HitReaction.KNOCKBACK, target, target.m_20182_().m_82546_(m_20182_()), this); riding.projectileHit(); }
        }
    }

    /**
     * Returns true while reactionPhysics is set, whatever the base result.
     */
    @Override public boolean m_21515_() { return reactionPhysics || super.m_21515_(); }

    /**
     * Part reactions are the flinch and tail-break clips; the tick hook advances them itself.
     */
    private boolean partReactionPose() {
        return action().startsWith("flinch_") || action().equals("tail_break") || action().startsWith("tail_air_");
    }

    /**
     * Tail falls run their own state machine; down counts downTicks to zero before down_end; other
     * knockdown clips advance normally.
     */
    private void advanceNativeKnockdown() {
        if (action().startsWith("tail_air_")) advanceTailFall();
        else if (action().equals("down")) { if (downTicks > 0) downTicks--; if (downTicks == 0) startAction("down_end"); }
        else advanceAction();
    }

    /** Sweeps the launch volumes along the movement since the last tick and hands struck victims over. */
    private void advanceLaunchContacts(float now, float previous) {
        // Sweeps launch volumes from the last origin to the current position, sampling one pose
        // per 0.125 blocks, clamped to 4..64 samples; e.g. 2 blocks gives 16.
        Vec3 origin = attackOrigin == null ? m_20182_() : attackOrigin, end = m_20182_();
        int samples = Math.max(4, Math.min(64, (int) Math.ceil(origin.m_82554_(end) / 0.125D)));
        List<List<CombatVolume>> poses = new ArrayList<>(); AABB bounds = null;
        for (int i = 0; i <= samples; i++) {
            float u = (float) i / samples;
            List<CombatVolume> volumes = launchVolumes(new CombatRigPose(origin.m_165921_(end, u), modelToEntity(0),
                    contactPose(Mth.m_14179_(u, previous, now))));
            poses.add(volumes);
            // The union of all sampled volumes bounds the victim query, so each victim is fetched
            // once.
            for (CombatVolume volume : volumes) bounds = bounds == null ? volume.bounds() : bounds.m_82367_(volume.bounds());
        }
        if (bounds != null) for (LivingEntity victim : CombatQueries.candidates(m_9236_(), bounds, this::validTarget))
            for (List<CombatVolume> pose : poses) {
                CombatQueries.Contact contact = CombatQueries.contact(pose, victim);
                // A victim is hit by at most one sample; after a hit it is handed to RideTransfer.
                if (contact != null && contact.hurt(victim, m_269291_().m_269333_(this), RiseDamage.monster(50))) {
                    RideTransfer.contact(this, victim); break;
                }
            }
        attackOrigin = end;
    }

    @Override public void m_8119_() {
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    /**
     * Lets the body fall during tail falls, runs the base tick, then advances riding, knockdown
     * and part reactions. Finally it moves each part entity to the bounds of its own volumes.
     */
    private void tickNativeRidingPose() {
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !previewPaused() && action().startsWith("tail_air_")) {
            // Let the body fall during the airborne tail reaction.
            reactionPhysics = true;
            try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
        }
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !previewPaused()) {
            if (rideState() != 0) {
                riding.tick();
                // Same mounted advance rule as in the AI step: advance only while not available
                // and not traversing.
                if (rideState() == 2 && !available() && !riding.traversing()) advanceAction();
            } else if (!ailmentOwned) {
                if (nativeKnockdownPose()) advanceNativeKnockdown();
                else if (partReactionPose()) advanceAction();
            }
        }
        if (!m_9236_().f_46443_ && !previewPaused()) MonsterKnockdown.afterNativeTick(this);
        if (parts == null) return;
        // The client uses partial 1 and the server partial 0 when placing parts.
        List<CombatVolume> volumes = poseVolumes(m_9236_().f_46443_ ? 1 : 0);
        // A part with no volumes collapses to a point box at the entity position.
        for (CombatRigPart<?> p : parts) p.place(ConfiguredCombatBody.bounds(volumes.stream()
                .filter(v -> v.part() == p.part).toList(), new AABB(m_20182_(), m_20182_())));
    }

    /** Movement input is only applied while idle or walking on foot outside preview. */
    @Override public void m_7023_(Vec3 input) {
        // Movement input passes only while available, on foot and not paused; otherwise travel
        // gets zero input.
        super.m_7023_(available() && rideState() == 0 && !previewPaused() ? input : Vec3.f_82478_);
    }

    /**
     * Fall damage is always declined.
     */
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    /**
     * On the server, removal releases hold, riders, ride state, chains and windows before the base
     * removal.
     */
    @Override public void m_142687_(RemovalReason reason) {
        if (!m_9236_().f_46443_) { nativeCombo.cancel(); capture.release(); RideAttachments.dismount(this);
            riding.reset(); actions.cancel(); windows.stop(); afterStep = null; }
        super.m_142687_(reason);
    }

    @Override public void m_6667_(DamageSource source) {
        // Clear combat and ride state before the base death handling.
        if (!m_9236_().f_46443_) {
            nativeCombo.cancel(); capture.release(); f_19804_.m_135381_(PREVIEW, false); actions.cancel(); windows.stop(); afterStep = null;
            RideAttachments.dismount(this); riding.reset(); rideState(0, 0); m_6710_(null);
            hunt.death(source); startAction("death"); m_21557_(true);
        }
        super.m_6667_(source);
    }

    /**
     * Base death loot is suppressed here; dropTerminalLoot calls it when the hunt decides.
     */
    @Override protected void m_6668_(DamageSource source) {}
    void dropTerminalLoot(DamageSource source) { super.m_6668_(source); }

    /**
     * Plays the death clip to its end, then drops hunt rewards, broadcasts event 60 and removes
     * the entity.
     */
    protected void m_6153_() {
        f_20919_++;
        if (m_9236_().f_46443_) return;
        if (!action().equals("death")) startAction("death");
        if (age(0F) >= duration()) {
            hunt.drop(); m_9236_().m_7605_(this, (byte) 60); m_142687_(RemovalReason.KILLED);
        }
    }

    /**
     * Ignored while dead or ridden. Down lasts 100 ticks and stage suppression is held off for
     * 120.
     */
    @Override public void beginMonsterKnockdown() {
        if (!m_6084_() || rideState() != 0) return;
        nativeCombo.cancel(); capture.release(); bloodlustRemaining = -1; actions.cancel(); afterStep = null;
        scripted = false; downTicks = 100; suppressionCooldown = 120; startAction("down_start");
    }

    void beginPartFlinch(DamageSource source) {
        beginPartReaction(source, false, false);
    }

    /**
     * Picks a flinch by the attacker's side: under 45 degrees is front, under 135 is left or
     * right, beyond that back_left or back_right. Airborne bodies use the air variants.
     */
    void beginPartReaction(DamageSource source, boolean large, boolean tail) {
        // No reaction while dead, ridden, knocked down, in form 3 or during native moves that
        // refuse reactions.
        if (!m_6084_() || rideState() != 0 || nativeKnockdownPose() || form() == 3 || nativeCombo.noReaction()) return;
        nativeCombo.cancel(); capture.release();
        Entity attacker = source.m_7639_();
        // The flinch direction follows where the attacker stands relative to the body.
        float angle = attacker == null ? 0 : Mth.m_14177_((float) Math.toDegrees(
                Math.atan2(m_20185_() - attacker.m_20185_(), attacker.m_20189_() - m_20189_())) - m_146908_());
        String direction = Math.abs(angle) < 45 ? "front"
                : Math.abs(angle) < 135 ? angle > 0 ? "left" : "right"
                : angle > 0 ? "back_left" : "back_right";
        bloodlustRemaining = -1; actions.cancel(); afterStep = null; scripted = false; windows.stop();
        boolean airborne = !m_20096_();
        String key = tail ? (airborne ? "tail_air_start" : "tail_break")
                : large ? (airborne ? "flinch_large_air" : "flinch_large_" + direction) : "flinch_" + direction;
        startAction(key);
    }

    private void advanceTailFall() {
        // Stops navigation and clears fall distance so the landing deals no fall damage.
        m_21573_().m_26573_(); f_19789_ = 0.0F;
        String key = action(); float at = age(0F);
        // tail_air_start leads to land or fall, fall to loop, and touching ground from fall or
        // loop to land; land then returns to combat_idle.
        if (key.equals("tail_air_start") && at >= duration()) startAction(m_20096_() ? "tail_air_land" : "tail_air_fall");
        else if ((key.equals("tail_air_fall") || key.equals("tail_air_loop")) && m_20096_()) startAction("tail_air_land");
        else if (key.equals("tail_air_fall") && at >= duration()) startAction("tail_air_loop");
        else if (key.equals("tail_air_land") && at >= duration()) startAction("combat_idle");
    }

    /**
     * Reports no terrain traversal of its own; the terrain hooks below only provide poses and
     * measurements.
     */
    @Override public boolean canTraverseTerrain() { return false; }
    @Override public boolean terrainJumpPose() { return action().startsWith("jump_"); }
    /**
     * Maps traversal phases to jump_ or jump_down_ clips; phases without a mapping give null.
     */
    private static String terrainAction(RideTraversal.Phase phase, boolean descending) {
        String suffix = switch (phase) {
            case START -> "start"; case AIR -> "rise"; case LOOP -> "air";
            case LAND -> "land"; default -> null;
        };
        return suffix == null ? null : (descending ? "jump_down_" : "jump_") + suffix;
    }
    /**
     * Phase length is the clip length rounded up, or the caller's fallback for unmapped phases.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int fallback) {
        String key = terrainAction(phase, descending); return key == null ? fallback : (int) Math.ceil(PrimordialRig.action(key).ticks());
    }
    @Override public void terrainPose(RideTraversal.Phase phase) { terrainPose(phase, false); }
    @Override public void terrainPose(RideTraversal.Phase phase, boolean descending) {
        String key = terrainAction(phase, descending); actions.cancel(); startAction(key == null ? "ride_idle" : key);
    }
    @Override public boolean terrainBodyClear(Vec3 offset) { return !RideCollision.headBlocked(this, offset); }
    /**
     * Farthest volume extent along the movement, plus half its larger horizontal size, then plus
     * width and 0.6, clamped to 2.5..16; e.g. extent 5 and width 3 give 8.6.
     */
    @Override public double terrainLandingDistance(Vec3 movement) {
        Vec3 direction = movement.m_82542_(1, 0, 1).m_82541_();
        double extent = poseVolumes(0).stream().mapToDouble(v -> v.bounds().m_82399_().m_82546_(m_20182_()).m_82526_(direction)
                + Math.max(v.bounds().m_82362_(), v.bounds().m_82385_()) * 0.5).max().orElse(m_20205_());
        return Mth.m_14008_(extent + m_20205_() + 0.6D, 2.5D, 16.0D);
    }

    /**
     * Ridden movement moves only inside the world border, but horizontal velocity is cleared
     * either way.
     */
    void moveRidden(Vec3 step) {
        if (m_9236_().m_6857_().m_61935_(m_20191_().m_82383_(step))) m_6478_(MoverType.SELF, step);
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    @Override public boolean tickMonsterKnockdown() {
        return nativeKnockdownPose();
    }

    @Override public boolean nativeKnockdownPose() {
        return downTicks > 0 || action().startsWith("down_") || action().equals("down")
                || action().startsWith("tail_air_");
    }

    @Override public Set<String> previewActions() { return PrimordialRig.ACTIONS.keySet(); }
    /**
     * Sets preview pause only after startAction, so the clip starts live; AGE is then pinned to
     * the clamped tick and the clip freezes there.
     */
    @Override public void previewAt(String key, float tick) {
        if (m_9236_().f_46443_) return; nativeCombo.cancel(); capture.release(); actions.cancel(); windows.stop();
        f_19804_.m_135381_(PREVIEW, false);
        // Preview turns use a fixed ±90 or ±180 based on the key.
        if (key.startsWith("turn_")) turnAmount = (key.contains("right") ? -1 : 1) * (key.endsWith("_180") ? 180 : 90);
        startAction(key); f_19804_.m_135381_(AGE, Mth.m_14036_(tick, 0, duration())); f_19804_.m_135381_(PREVIEW, true);
    }
    /**
     * Releasing a preview always returns to idle.
     */
    @Override public void resumePreview() { nativeCombo.cancel(); capture.release(); f_19804_.m_135381_(PREVIEW, false); actions.cancel(); startAction("idle"); }
    @Override public boolean previewPaused() { return f_19804_.m_135370_(PREVIEW); }

    /** Plays a scripted chain with live hits and effects until its animations finish. */
    public void demo(List<String> phases) {
        if (!m_6084_()) return; nativeCombo.cancel(); capture.release();
        f_19804_.m_135381_(PREVIEW, false); scripted = true; afterStep = null; sequence(phases, MonsterActionRuntime.Origin.SCRIPT);
    }

    public void endDemo() {
        nativeCombo.cancel(); capture.release(); scripted = false; afterStep = null; actions.cancel(); windows.stop();
        if (previewPaused()) resumePreview(); else if (m_6084_()) startAction("idle");
    }

    /**
     * Status damage skips rig contact routing and goes straight to the base damage call.
     */
    @Override public boolean receiveStatusDamage(DamageSource source, float amount) {
        return m_6084_() && super.m_6469_(source, amount);
    }
    @Override public boolean canStartAilment() { return m_6084_() && rideState() == 0 && !previewPaused() && !nativeKnockdownPose(); }
    /**
     * Takes over the AI for the ailment. Sleep returns its start clip length rounded up, other
     * types return 0.
     */
    @Override public int beginAilment(StatusType type) {
        nativeCombo.cancel(); capture.release(); bloodlustRemaining = -1; ailmentOwned = true; scripted = false;
        actions.cancel(); afterStep = null; windows.stop();
        startAction(type == StatusType.SLEEP ? "sleep_start" : type == StatusType.PARALYSIS ? "paralyze_start" : "down_start");
        return type == StatusType.SLEEP ? (int) Math.ceil(duration()) : 0;
    }
    @Override public void tickAilment(StatusType type, int age) {
        f_21344_.m_26573_();
        // Once a start clip ends, the ailment's loop clip takes over.
        if (age(0) >= duration() && action().endsWith("start")) startAction(type == StatusType.SLEEP ? "sleep" : type == StatusType.PARALYSIS ? "paralyze" : "down");
    }
    /**
     * Returns the ending clip's real length in ticks, duration divided by rate, rounded up.
     */
    @Override public int endAilment(StatusType type) { startAction(type == StatusType.SLEEP ? "sleep_end" : "down_end"); return (int) Math.ceil(duration() / f_19804_.m_135370_(RATE)); }
    @Override public void finishAilment() { ailmentOwned = false; downTicks = 0; if (m_6084_()) startAction("idle"); }
    /**
     * Resumes a saved ailment by backdating START; e.g. an end clip of 30 ticks with 10 remaining
     * moves START back 20 ticks.
     */
    @Override public void restoreAilment(StatusType type, int age, int remaining) {
        beginAilment(type);
        if (remaining > 0) { int n = endAilment(type); f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, n - remaining)); }
        else { f_19804_.m_135381_(START, m_9236_().m_46467_() - age); tickAilment(type, age); }
    }

    @Override public RideController rideController() { return riding; }
    public int rideState() { return f_19804_.m_135370_(RIDE); }
    public int rideTime() { return f_19804_.m_135370_(RIDE_TIME); }
    public int rideGauge() { return f_19804_.m_135370_(GAUGE); }

    @Override public AttachmentProfile attachmentProfile() { return capture.extend(RideAttachments.profile(riding)); }

    void rideGauge(int gauge) { f_19804_.m_135381_(GAUGE, gauge); }
    /**
     * Entering state 1 or 2 from another state empties the gauge.
     */
    void rideState(int state, int ticks) {
        // Entering ride state 1 or 2 empties the gauge.
        if (state != rideState() && (state == 1 || state == 2)) rideGauge(0);
        f_19804_.m_135381_(RIDE, state); f_19804_.m_135381_(RIDE_TIME, ticks);
    }
    void rideStocks(int evades, int recovery) { f_19804_.m_135381_(EVADES, evades); f_19804_.m_135381_(RECOVERY, recovery); }
    int evades() { return f_19804_.m_135370_(EVADES); }
    int recovery() { return f_19804_.m_135370_(RECOVERY); }

    /**
     * Prepares a ride: state 1 for 300 ticks with the ride_ready clip.
     */
    boolean readyRide() {
        if (!m_6084_() || rideState() != 0) return false;
        nativeCombo.cancel(); capture.release(); bloodlustRemaining = -1; actions.cancel();
        rideState(1, 300); startAction("ride_ready"); return true;
    }
    /**
     * Ends a ride into a 60-tick down.
     */
    void finishRide() { RideAttachments.dismount(this); riding.reset(); rideState(0, 0); rideGauge(0); actions.cancel(); m_21573_().m_26573_(); startAction("down_start"); downTicks = 60; }

    /**
     * Main-hand interaction by a server player: a living body offers riding, a dead one carving.
     */
    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer p)) return super.m_6071_(player, hand);
        if (m_6084_() ? riding.interact(p) : Carving.start(p, this)) return InteractionResult.SUCCESS;
        return super.m_6071_(player, hand);
    }

    /**
     * Only stage, cooldown and part-break state is saved with the hunt data; ride state and the
     * running action are not.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); hunt.save(tag);
        tag.m_128405_("PrimordialBroken", brokenMask()); tag.m_128405_("PrimordialForm", form());
        tag.m_128405_("ReachedStage", reachedStage); tag.m_128405_("CombatTicks", combatTicks); tag.m_128405_("StageTicks", stageTicks);
        tag.m_128405_("StageLock", stageLock); tag.m_128350_("StagePressure", stagePressure); tag.m_128405_("ShieldCooldown", shieldCooldown); tag.m_128405_("RearCooldown", rearCooldown);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); hunt.load(tag); brokenMask(tag.m_128451_("PrimordialBroken"));
        // Loaded values are clamped, and reachedStage is never below the loaded form.
        f_19804_.m_135381_(FORM, Mth.m_14045_(tag.m_128451_("PrimordialForm"), 0, 3)); reachedStage = Math.max(form(), tag.m_128451_("ReachedStage"));
        combatTicks = Math.max(0, tag.m_128451_("CombatTicks")); stageTicks = Math.max(0, tag.m_128451_("StageTicks"));
        stageLock = Math.max(0, tag.m_128451_("StageLock")); stagePressure = Math.max(0.0F, tag.m_128457_("StagePressure"));
        shieldCooldown = Math.max(0, tag.m_128451_("ShieldCooldown")); rearCooldown = Math.max(0, tag.m_128451_("RearCooldown"));
        // Transient chains, holds and ride state are cleared, and the body restarts in idle, or in
        // death if loaded dead.
        nativeCombo.cancel(); capture.release(); naturalMove = null; actions.cancel(); rideState(0, 0);
        startAction(m_6084_() ? "idle" : "death");
    }

    /**
     * The base drop runs only when CreatureOnlyRuntime.ENABLED is false; the hook below has the
     * same guard.
     */
    @Override protected void m_7625_(DamageSource source, boolean playerKill) {
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    @Override protected void m_5907_() { if (!CreatureOnlyRuntime.ENABLED) super.m_5907_(); }

    /**
     * Cache slot for one sampled pose, keyed by tick, generation, form, age and elapsed.
     */
    private static final class PoseSlot {
        /**
         * Starts at Long.MIN_VALUE so the first lookup always misses.
         */
        long tick = Long.MIN_VALUE;
        int generation = -1;
        int form = -1;
        float age;
        float elapsed;
        Matrix4f[] matrices;
        SkeletonPose.WorldPose world;
    }
}
