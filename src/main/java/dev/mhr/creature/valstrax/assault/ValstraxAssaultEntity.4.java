package dev.mhr.creature.valstrax.assault;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.RideControllers;
import dev.mhr.vfx.ground.GroundImpactEmitter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
        CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    /**
     * Stores Stage ordinals, so reordering the Stage enum changes what synced values mean.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> PREVIOUS = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> PREVIOUS_AGE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> LOCO_CLOCK = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private Vec3 locomotionPrevious;
    private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> IMPACT_TARGET = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> SOUND_EVENTS = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);

    public final ValstraxRide ride = new ValstraxRide(this);

    private UUID requestId;
    private UUID ownerId;
    private UUID targetId;
    private boolean summoned;
    private boolean newArrival;
    private boolean impactDelivered;
    private Vec3 home = Vec3.f_82478_;
    private Vec3 sky = Vec3.f_82478_;
    private Vec3 phaseFrom = Vec3.f_82478_;
    private Vec3 impact = Vec3.f_82478_;
    /**
     * Just below zero so a cue at exactly 0 seconds still counts as not yet played.
     */
    private float soundSeconds = -0.001F;
    private int repositionTicks;
    private Vec3 processedRoot = Vec3.f_82478_;
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private final ValstraxMoveSelector moveSelector = new ValstraxMoveSelector();
    private int successfulIntakes;
    private boolean rangedReleased;
    private boolean craterReleased;
    private boolean burstReleased;
    /**
     * -1 means no strike event yet this stage; reset on every stage change.
     */
    private int strikeEvent = -1;
    private boolean slamHit;
    private ValstraxDragonEnergy activeLaser;
    private Vec3 attackAim = Vec3.f_82478_;
    private int locomotionStoppedTicks;
    private boolean wingStance;
    private int recoveryRepeat;
    private final ValstraxPoseController poses = new ValstraxPoseController(FEET);
    /**
     * Emptied on every stage change.
     */
    private final Set<UUID> hit = new HashSet<>();
    private ValstraxSurface.Pose cachedSurface;
    private AABB meleeImpactBounds;
    private final GroundImpactEmitter groundImpactEmitter = new GroundImpactEmitter();
    private long meleeImpactSequence = -1L;

    /**
     * Tries eight points 45 degrees apart on a 5-block ring, one block up. Each is cast from 5
     * above to 10 below, and the first hit where the passenger's box fits is used. Otherwise the
     * spot is one block above the head.
     */
    public Vec3 m_7688_(LivingEntity passenger) {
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
    /**
     * Includes the dive, unlike hiddenInSky, because the body is visible again while diving.
     */
    public boolean skyFlare() { return stage() == Stage.CIRCLE || stage() == Stage.SKY_WAIT || stage() == Stage.DIVE; }
    public boolean hiddenInSky() { return stage() == Stage.CIRCLE || stage() == Stage.SKY_WAIT; }
    public Vec3 impactPosition() { return vector(f_19804_.m_135370_(IMPACT_TARGET), "Pos"); }

    private void syncImpact() {
        CompoundTag tag = new CompoundTag();
        vector(tag, "Pos", impact);
        f_19804_.m_135381_(IMPACT_TARGET, tag);
    }

    public float impactAge(float partial) {
        // Infinite outside RECOVER, so age-based impact effects read as long finished.
        return stage() == Stage.RECOVER ? stageAge(partial) : Float.POSITIVE_INFINITY;
    }

    public float diveProgress(float partial) {
        return stage() == Stage.DIVE ? Mth.m_14036_(stageAge(partial) / Stage.DIVE.ticks, 0.0F, 1.0F) : 0.0F;
    }

    /**
     * Smoothstep. For example, 0.25 maps to 0.15625 and 0.5 maps to 0.5; inputs outside 0 to 1 are
     * clamped.
     */
    static float smooth(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Eases in. Speed starts at 0.55 and ends at 1.45 of the average. Example: progress 0.5
     * travels 0.5 × 0.775 = 0.3875 of the way.
     */
    private static double diveTravel(double progress) { return progress * (0.55 + 0.45 * progress); }

    /**
     * Moves at constant speed, then brakes linearly over the last 8 ticks. Dividing by ticks minus
     * 4 makes the full stage come out at exactly 1.
     */
    private static double orbitTravel(float age) {
        double t = Mth.m_14036_(age, 0.0F, Stage.CIRCLE.ticks), brake = 8.0;
        double start = Stage.CIRCLE.ticks - brake;
        double tail = Math.max(0.0, t - start);
        return (t - tail * tail / (2.0 * brake)) / (Stage.CIRCLE.ticks - brake / 2.0);
    }

    public float cometTrailFade(float partial) {
        return switch (stage()) {
            case ASCENT, CIRCLE, DIVE -> 1.0F;
            // The trail fades over 6 ticks after reaching the sky and over 4 ticks after landing.
            case SKY_WAIT -> 1.0F - smooth(stageAge(partial) / 6.0F);
            case RECOVER -> 1.0F - smooth(stageAge(partial) / 4.0F);
            default -> 0.0F;
        };
    }

    public float bodyAlpha(float partial) {
        if (stage() == Stage.DEATH) return corpse.alpha(partial);
        return switch (stage()) {
            // Fully opaque for the first 5 ticks, then fades to invisible at tick 20.
            case ASCENT -> Mth.m_14036_(1.0F - (stageAge(partial) - 5.0F) / 15.0F, 0.0F, 1.0F);
            case CIRCLE, SKY_WAIT -> 0.0F;
            case DIVE -> smooth(stageAge(partial) / 4.0F);
            default -> 1.0F;
        };
    }

    public boolean flying() {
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
            float progress = age / phase.ticks();
            // A move phase overrides the stage values. A beam gives partial power only between 10%
            // and 70% of its phase.
            if (phase.air() || phase.effect().equals("rush")) return 0.75F;
            return phase.effect().equals("beam") && progress > 0.10 && progress < 0.70 ? 0.45F : 0.0F;
        }
        return switch (stage()) {
            case ASCENT, CIRCLE, DIVE, SKY_WAIT, CLIMB -> 1.0F;
            case RECOVER -> Mth.m_14036_(1.0F - age / 8.0F, 0.0F, 1.0F);
            // Zero before that fraction of the stage. After that it ramps linearly from age 6.76
            // and reaches full at 9.76.
            case TAKEOFF -> age < 0.14705883F * Stage.TAKEOFF.ticks ? 0.0F
                    : Mth.m_14036_((age - 6.76F) / 3.0F, 0.0F, 1.0F);
            case JET_START -> Mth.m_14036_((age - 10.0F) / 16.0F, 0.0F, 1.0F);
            case JET_HOLD -> 1.0F;
            case JET_END -> Mth.m_14036_(1.0F - age / 28.0F, 0.0F, 1.0F);
            default -> 0.0F;
        };
    }

    public boolean beginJetDemo() {
        // Refused on the client, when not available, off the ground, in either fluid, or without a
        // clear 5-block column overhead.
        if (m_9236_().f_46443_ || !available() || !m_20096_() || m_20072_() || m_20077_() || !clear(m_20182_(), m_20182_().m_82520_(0, 5, 0))) return false;
        home = m_20182_();
        // Clears the summon identity so the demo is never reported as a summoned assault.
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
        CreatureSoundNetwork.reset(this, false);
        poses.captureTransition(this);
        locomotionStoppedTicks = 0;
        // Kept only while chaining into another flinch, so repeated flinches can be counted.
        if (next != Stage.FLINCH && next != Stage.FLINCH_WING) recoveryRepeat = 0;
        // Terrain navigation survives only into stages whose names start with TERRAIN_JUMP_, so
        // renaming those stages cancels jumps.
        if (!next.name().startsWith("TERRAIN_JUMP_")) MonsterTerrainNavigation.cancel(this);
        repositionTicks = 0;
        boolean wasIntake = stage() == Stage.INTAKE_START || stage() == Stage.INTAKE || stage() == Stage.INTAKE_END;
        boolean nextIntake = next == Stage.INTAKE_START || next == Stage.INTAKE || next == Stage.INTAKE_END;
        // This runs before STAGE is written, so stage() still names the stage being left. Leaving
        // an intake stage for anything but INTAKE_FAIL while not powered counts one success,
        // capped at 2.
        if (wasIntake && !nextIntake && !powered() && next != Stage.INTAKE_FAIL) {
            successfulIntakes = Math.min(2, successfulIntakes + 1);
        }
        // Clip, seconds, step and mirror are read while the old stage and START are still current;
        // after the writes below they would describe the new stage.
        String oldClip = activeClip();
        float oldSeconds = activeSeconds(0.0F);
        float oldStep = Math.max(0.0F, activeSeconds(1.0F) - oldSeconds);
        boolean oldMirror = mirrored();
        // Copies the synced tag before editing, because setting the same instance back after
        // changing it in place would compare equal and never be sent to clients.
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128473_("NativePartReaction");
        action.m_128473_("NativeReactionClip");
        action.m_128473_("NativeReactionMirror");
        action.m_128473_("NativeReactionKind");
        action.m_128473_("PreviousTurn");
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
        // Generation rises on every stage change. AudioGeneration below rises only on interrupting
        // stages such as flinches, recoveries, death and sleep, which also hard-reset sound.
        action.m_128356_("Generation", action.m_128454_("Generation") + 1L);
        if (groundedRecovery(next)
                || next == Stage.FLINCH || next == Stage.FLINCH_WING || next == Stage.DEATH || next == Stage.INTAKE_FAIL
                || next == Stage.SLEEP_START || next == Stage.RIDE_START) {
            action.m_128356_("AudioGeneration", action.m_128454_("AudioGeneration") + 1L);
            CreatureSoundNetwork.reset(this, true);
        }
        action.m_128379_("PreviousRootHeading", stage() == Stage.ACTION || stage() == Stage.RIDE_WALL
                || nativeLocomotionPhase() || loopLocomotion(stage()));
        action.m_128359_("PreviousFxMotion", sourceSoundMotion());
        action.m_128379_("ContinuePreviousFx", false);
        if (next != Stage.FALL_START && next != Stage.FALL_TURN
                && next != Stage.FALL_LOOP && next != Stage.FALL_LAND) action.m_128473_("KnockdownFall");
        action.m_128359_("PreviousClip", oldClip);
        action.m_128350_("PreviousSeconds", oldSeconds);
        action.m_128350_("PreviousStep", oldStep);
        action.m_128350_("PreviousYaw", m_146908_());
        action.m_128379_("PreviousMirror", oldMirror);
        if (next == Stage.ROAR) action.m_128379_("RoarWing", wingStance);
        f_19804_.m_135381_(ACTION, action);
        if (next == Stage.DIVE) {
            action = action.m_6426_();
            vector(action, "AssaultDiveFrom", m_20182_());
            f_19804_.m_135381_(ACTION, action);
        }
        // PREVIOUS and PREVIOUS_AGE must be written before STAGE and START are replaced, since
        // stageAge reads the old start tick.
        f_19804_.m_135381_(PREVIOUS, stage().ordinal());
        f_19804_.m_135381_(PREVIOUS_AGE, (int) stageAge(0.0F));
        CompoundTag tag = (action = f_19804_.m_135370_(ACTION).m_6426_());
        tag.m_128350_("StageRate", switch (next) {
            case BITE_START, BITE, PUNCH_START, PUNCH, PUNCH_WING, ROAR -> StatusEngine.actionRate(this);
            default -> 1.0F;
        });
        f_19804_.m_135381_(ACTION, action);
        f_19804_.m_135381_(STAGE, next.ordinal());
        f_19804_.m_135381_(LOCO_CLOCK, 0.0F);
        f_19804_.m_135381_(LOCO_RATE, 0.0F);
        locomotionPrevious = m_20182_();
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        phaseFrom = m_20182_();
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
        cachedSurface = null;
        if (next == Stage.ASCENT || next == Stage.DIVE) {
            // A dive aims at the impact point; an ascent aims at a point 18 blocks along x from
            // the sky position.
            Vec3 direction = (next == Stage.DIVE ? impact : sky.m_82520_(18.0, 0.0, 0.0)).m_82546_(m_20182_());
            f_19804_.m_135381_(ELEVATION, (float) Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
            // Skipped when the horizontal distance is nearly zero, where atan2 gives an arbitrary
            // heading.
            if (direction.m_165925_() > 1.0E-8) {
                float heading = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
                // Every yaw field gets the same heading, and PreviousYaw is overwritten, so
                // nothing blends from the old facing.
                m_146922_(heading);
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
        m_20242_(flying());
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    private void changeContinuous(Stage next) {
        change(next);
        CompoundTag fx = f_19804_.m_135370_(ACTION).m_6426_();
        // Set after change(), which always writes ContinuePreviousFx as false.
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
        // Cues are recorded only on the server and reach clients through SOUND_EVENTS.
        if (m_9236_().f_46443_) return;
        CompoundTag data = f_19804_.m_135370_(SOUND_EVENTS).m_6426_();
        // The sequence keeps rising even though only the last 16 cues are kept, so a reader can
        // tell new cues from ones already handled. List type 10 is compound tags.
        long sequence = data.m_128454_("Sequence") + 1L;
        data.m_128356_("Sequence", sequence);
        ListTag events = data.m_128437_("Events", 10);
        CompoundTag cue = new CompoundTag();
        cue.m_128356_("Sequence", sequence);
        cue.m_128356_("Tick", m_9236_().m_46467_());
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

    public boolean reviewFrozen() { return f_19804_.m_135370_(ACTION).m_128441_("ReviewFrame"); }

    public void reviewPhase(LivingEntity target, int move, int phase, float frame) {
        ValstraxMoves.Move definition = ValstraxMoves.get(move);
        // Throws on the client, or on an unknown move, phase or frame. Frame may run from -1 to
        // the phase length.
        if (m_9236_().f_46443_ || definition == null || phase < 0 || phase >= definition.phases().length
                || !Float.isFinite(frame) || frame < -1.0F || frame > definition.phases()[phase].ticks()) {
            throw new IllegalArgumentException("Invalid review phase");
        }
        // Clears any previous review, queue, ride and laser before the new phase starts.
        cancelReview();
        m_21557_(true);
        m_6710_(target);
        targetId = target == null ? null : target.m_20148_();
        // Without a target, aims 8 blocks along +z from the body.
        attackAim = target == null ? m_20182_().m_82520_(0.0, 0.0, 8.0) : target.m_20191_().m_82399_();
        startMovePhase(move, phase);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128379_("NaturalCombo", false);
        action.m_128350_("Rate", 1.0F);
        // A negative frame plays the phase normally; a frame of zero or more freezes the pose at
        // that frame.
        if (frame >= 0.0F) {
            action.m_128350_("ReviewFrame", frame);
            action.m_128379_("ReviewPose", true);
            m_20242_(true);
        }
        f_19804_.m_135381_(ACTION, action);
        cachedSurface = null;
    }

    public void cancelReview() {
        resetAudio();
        moveQueue.clear();
        moveSelector.reset();
        // Discards the live laser and returns to IDLE, which also stops navigation.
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
        // Null on the client, with no target id, or when the id is not a living entity.
        return m_9236_() instanceof ServerLevel level && targetId != null
                && level.m_8791_(targetId) instanceof LivingEntity living ? living : null;
    }
}
