/*
 * Builds the bone matrices for a Valstrax assault entity each time it is sampled. It blends the
 * active clip with the clip it is leaving, then removes root travel, orients for flight, plants
 * the feet, aims the spear, blends from a captured snapshot and aligns to charge travel. matrices
 * is the entry point and keeps two caches, one for whole-tick calls (partial 0) and one for
 * in-between samples, so a repeat call with identical inputs returns the same array.
 * captureTransition, lastPose and the generation fields share one snapshot: when the entity's
 * action generation changes, the snapshot is blended into the new pose over blendTicks.
 */
package dev.mhr.creature.valstrax.assault;

import dev.mhr.creature.valstrax.combat.ValstraxFootPlacement;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxSpearAim;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxPoseController {
    /**
     * Inputs for one call. previous is an index into Stage values and is clamped when read,
     * previousAge sets the previous clip's time, and action is the tag read for the Previous* keys
     * and ReviewPose; start, elevation, previous and previousAge also form part of the cache key.
     */
    public record State(long start,
                        float elevation,
                        int previous,
                        int previousAge,
                        CompoundTag action) {}

    public ValstraxPoseController(ValstraxFootPlacement feet) {
        this.feet = feet;
    }

    /**
     * Stores a copy of the pose at partial 0 and tags it with the next generation. When matrices
     * later sees that generation, it finds the snapshot already tagged and does not replace it
     * with lastPose, so this must run before the entity's action generation advances.
     */
    public void captureTransition(ValstraxAssaultEntity entity) {
        transitionPose = copy(entity.poseMatrices(0.0F));
        transitionYaw = entity.m_146908_();
        transitionGeneration = entity.actionGeneration() + 1L;
    }

    /**
     * Picks a base blend length per stage. For ACTION it shortens the blend so it ends by the
     * first melee window: a window starting at 6 (sixtieths of a second) in a 1 s clip with
     * phaseDuration 20 gives 0.1 × 20 = 2 ticks, so min(3, 2) = 2.
     */
    public static float blendTicks(ValstraxAssaultEntity entity) {
        float ticks = switch (entity.stage()) {
            case FLINCH, FLINCH_WING, FALL_START -> 2.0F;
            case TURN, IDLE, WALK, RUN -> 6.0F;
            case MOVE_START -> 3.0F;
            case MOVE_STOP -> entity.walkStopping() ? 8.0F : 4.0F;
            case ACTION, COMBAT_RETREAT -> 3.0F;
            default -> 5.0F;
        };
        if (entity.stage() == ValstraxAssaultEntity.Stage.ACTION) {
            ValstraxMeleeWindows.Window[] windows =
                    ValstraxMeleeWindows.windows(entity.movePhase().source());
            if (windows.length > 0) {
                float ticksToContact = windows[0].start() / 60.0F
                        / ValstraxAssaultRig.INSTANCE.duration(entity.activeClip())
                        * entity.phaseDuration();
                // Shows how far stageAge advances in one tick. The 0.001 floor keeps the division
                // finite when the stage is not advancing.
                float tickSpeed = Math.max(0.001F, entity.stageAge(1.0F) - entity.stageAge(0.0F));
                ticks = Math.min(ticks, ticksToContact / tickSpeed);
            }
        }
        return ticks;
    }

    public Matrix4f[] matrices(ValstraxAssaultEntity entity,
                               float partial,
                               State state) {
        // A resting corpse always samples at partial 0 and uses Long.MAX_VALUE as its tick, so
        // world time never changes the cache key and the pose stays fixed.
        if (entity.corpseResting()) {
            partial = 0.0F;
        }
        CompoundTag action = state.action;
        long worldTick = entity.corpseResting() ? Long.MAX_VALUE : entity.m_9236_().m_46467_(),
                stateStart = state.start;
        float stateElevation = state.elevation,
                stateYaw = entity.m_9236_().f_46443_
                        ? Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())
                        : entity.m_146908_();
        long generation = entity.actionGeneration();
        // If the generation changed without captureTransition having tagged a snapshot for it, the
        // last pose produced becomes the snapshot instead.
        if (generation != lastGeneration && transitionGeneration != generation && lastPose != null) {
            transitionPose = copy(lastPose);
            transitionYaw = lastYaw;
            transitionGeneration = generation;
        }
        // Separate caches keep per-tick calls and in-between samples from evicting each other.
        PoseCache cache = partial == 0.0F ? tickPose : samplePose;
        int statePrevious = state.previous,
                statePreviousAge = state.previousAge;
        float stateSeconds = entity.activeSeconds(partial);
        // action is compared by reference, so a new tag with the same contents still misses the
        // cache.
        if (cache.pose != null
                && cache.tick == worldTick
                && cache.partial == partial
                && cache.stage == entity.stage()
                && cache.start == stateStart
                && cache.action == action
                && cache.elevation == stateElevation
                && cache.yaw == stateYaw
                && cache.previous == statePrevious
                && cache.seconds == stateSeconds
                && cache.previousAge == statePreviousAge) {
            lastPose = cache.pose;
            lastYaw = stateYaw;
            lastGeneration = generation;
            return cache.pose;
        }

        ValstraxAssaultEntity.Stage stage = entity.stage();
        ValstraxAssaultEntity.Stage previous = STAGES[
                Math.max(0, Math.min(STAGES.length - 1, state.previous))];
        // The previous clip keeps running for at most 5 ticks of stageAge past previousAge, after
        // which it holds still.
        float stageAge = entity.stageAge(partial),
                transitionAge = entity.transitionAge(partial),
                seconds = stateSeconds,
                previousSeconds = ValstraxAssaultEntity.clipSeconds(previous,
                        state.previousAge + Math.min(stageAge, 5.0F));
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        String previousClip = action.m_128441_("PreviousClip")
                ? action.m_128461_("PreviousClip") : previous.clip;
        // A stored PreviousSeconds overrides the stage-based time; see previousSeconds.
        if (action.m_128441_("PreviousSeconds")) {
            previousSeconds = previousSeconds(action, transitionAge);
        }
        // Root heading is taken from the clip only for ACTION, RIDE_WALL, native locomotion phases
        // and looping locomotion; every other stage uses 0.
        float rootHeading = stage == ValstraxAssaultEntity.Stage.ACTION
                || stage == ValstraxAssaultEntity.Stage.RIDE_WALL
                || entity.nativeLocomotionPhase()
                || ValstraxAssaultEntity.loopLocomotion(stage)
                ? rig.sourceHeading(entity.activeClip(), seconds, entity.mirrored())
                : 0.0F,
                previousRootHeading = action.m_128471_("PreviousRootHeading")
                        ? rig.sourceHeading(previousClip, previousSeconds,
                        action.m_128471_("PreviousMirror"))
                        : 0.0F;
        // The turn is read from the action tag only in TURN, and its heading replaces the clip
        // heading.
        ValstraxLocomotion.Turn turn = stage == ValstraxAssaultEntity.Stage.TURN
                ? ValstraxLocomotion.read(action) : null,
                previousTurn = action.m_128441_("PreviousTurn")
                        ? ValstraxLocomotion.read(action.m_128469_("PreviousTurn")) : null;
        if (turn != null) {
            rootHeading = turn.heading(seconds);
        }
        if (previousTurn != null) {
            previousRootHeading = previousTurn.heading(previousSeconds);
        }
        // Adds the change between the stored PreviousYaw and the current yaw, passed through
        // Mth.m_14177_, so the outgoing pose accounts for how far the entity has turned since.
        if (action.m_128441_("PreviousYaw")) {
            previousRootHeading += Mth.m_14177_(stateYaw - action.m_128457_("PreviousYaw"));
        }
        // A local distinct from the transitionTicks field. For example, with 6 blend ticks and
        // transitionAge 3, blend is smooth(0.5); a length of 0 or less jumps straight to 1.
        float transitionTicks = blendTicks(entity),
                blend = transitionTicks <= 0.0F
                        ? 1.0F
                        : ValstraxAssaultEntity.smooth(transitionAge / transitionTicks);
        // A snapshot counts only while it is tagged with the current generation.
        boolean hasTransitionPose = transitionPose != null && transitionGeneration == generation;
        if (action.m_128471_("ReviewPose")) {
            blend = 1.0F;
        }
        // With a snapshot available, the rig receives weight 1 so the previous clip is not mixed
        // in; the snapshot blend is applied near the end instead.
        Matrix4f[] pose = rig.nativeRig().pose(
                entity.activeClip(), seconds, previousClip, previousSeconds,
                hasTransitionPose ? 1.0F : blend,
                entity.mirrored(), action.m_128471_("PreviousMirror"),
                cache.pose, rootHeading, previousRootHeading,
                turn, previousTurn);
        float rootVertical = turn == null
                ? rig.verticalTravel(entity.activeClip(), seconds, false) : turn.vertical(seconds),
                previousRootVertical = previousTurn == null
                        ? rig.verticalTravel(previousClip, previousSeconds, false)
                        : previousTurn.vertical(previousSeconds);
        // A captured snapshot handles the blend itself, so only the current clip's travel is removed.
        if (!hasTransitionPose) {
            rootVertical = Mth.m_14179_(blend, previousRootVertical, rootVertical);
        }
        // Subtracts the blended vertical travel from each matrix's m31 translation component.
        for (Matrix4f matrix : pose) {
            matrix.m31(matrix.m31() - rootVertical);
        }

        // The defaults apply no flight orientation, with elevation 90.
        float flightBlend = 0.0F,
                targetElevation = 90.0F;
        switch (stage) {
            case ASCENT -> {
                flightBlend = 1.0F;
                // Moves elevation from 90 toward state.elevation over the first 5 stage ticks; at
                // stageAge 2.5 it is halfway.
                targetElevation = Mth.m_14179_(
                        Math.min(1.0F, stageAge / 5.0F), 90.0F, state.elevation);
            }
            case DIVE -> {
                flightBlend = 1.0F;
                targetElevation = state.elevation;
            }
            case RECOVER -> {
                if (previous == ValstraxAssaultEntity.Stage.DIVE) {
                    // Only a recovery that follows a dive fades flight out, over 4 ticks.
                    flightBlend = 1.0F - ValstraxAssaultEntity.smooth(stageAge / 4.0F);
                    targetElevation = state.elevation;
                }
            }
            // Flight stays at 0 until stageAge 40 and is full at 46; at 43 it is 0.5.
            case TAKEOFF -> flightBlend = Mth.m_14036_((stageAge - 40.0F) / 6.0F, 0.0F, 1.0F);
            case CLIMB -> flightBlend = 1.0F;
            default -> {
            }
        }
        rig.removeHorizontalRoot(pose);
        rig.orientFlight(pose, targetElevation, flightBlend);
        ValstraxMoves.Phase movePhase = entity.movePhase();
        // Foot placement runs only when the stage and move phase allow grounding and the entity
        // either reports m_20096_ or finds a collision in its bounding box shifted 0.08 down.
        boolean grounded = stage != ValstraxAssaultEntity.Stage.DEATH
                        && stage != ValstraxAssaultEntity.Stage.RECOVER
                        && !ValstraxAssaultEntity.groundedRecovery(stage)
                        && stage != ValstraxAssaultEntity.Stage.SLEEP
                        && stage != ValstraxAssaultEntity.Stage.SLEEP_START && !entity.flying()
                        && (movePhase == null || !movePhase.air()
                        || movePhase.groundExit()),
                supported = grounded && (entity.m_20096_()
                        || entity.m_9236_().m_186434_(
                                entity,
                                entity.m_20191_().m_82386_(0.0, -0.08, 0.0)).iterator().hasNext());
        if (supported) {
            feet.apply(pose);
            // Because && binds tighter than ||, turn support runs for any current turn, or for a
            // previous turn during the first 5 ticks of transition.
            if (turn != null || previousTurn != null && transitionAge < 5.0F) {
                feet.supportTurn(pose);
            }
        }
        // seconds × 60 converts to the same sixtieth-of-a-second frames used for the melee
        // windows.
        if (stage == ValstraxAssaultEntity.Stage.ACTION
                && ValstraxSpearAim.supports(entity.moveId())) {
            ValstraxSpearAim.apply(
                    rig, pose, action, movePhase.source(), seconds * 60.0F,
                    movePhase.mirror(),
                    entity.geometryOrigin(partial),
                    entity.m_9236_().f_46443_
                            ? Mth.m_14189_(partial,
                                    entity.f_19859_, entity.m_146908_())
                            : entity.m_146908_());
        }
        // The snapshot is blended last so the target already includes feet, flight and aim. The
        // yaw change since capture is passed in radians, and ReviewPose skips this step entirely.
        if (hasTransitionPose && blend < 1.0F && !action.m_128471_("ReviewPose")) {
            rig.nativeRig().blendSnapshot(transitionPose, pose, blend,
                    (float) Math.toRadians(Mth.m_14177_(stateYaw - transitionYaw)));
        }
        // Rotates the charge vector by yaw − 180° into the pose's frame before aligning; travel
        // below 1e-8 squared length is ignored.
        Vec3 charge = entity.chargeTravel();
        if (charge.m_82556_() > 1.0E-8) {
            Vector3f local = new Vector3f((float) charge.f_82479_, (float) charge.f_82480_, (float) charge.f_82481_);
            new Matrix4f().rotateY((float) Math.toRadians(stateYaw - 180.0F))
                    .transformDirection(local);
            rig.alignCharge(pose, local, stage == ValstraxAssaultEntity.Stage.DIVE
                    || movePhase != null && movePhase.air());
        }
        // The last pose, yaw and generation feed the fallback snapshot when the next generation
        // change comes without captureTransition.
        lastPose = pose;
        lastYaw = stateYaw;
        lastGeneration = generation;
        cache.pose = pose;
        cache.tick = worldTick;
        cache.partial = partial;
        cache.stage = stage;
        cache.start = stateStart;
        cache.action = action;
        cache.elevation = stateElevation;
        cache.yaw = stateYaw;
        cache.previous = statePrevious;
        cache.previousAge = statePreviousAge;
        cache.seconds = stateSeconds;
        return pose;
    }

    /**
     * Copies each matrix, so later changes to the source matrices do not alter the snapshot.
     */
    private static Matrix4f[] copy(Matrix4f[] source) {
        Matrix4f[] copy = new Matrix4f[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new Matrix4f(source[i]);
        }
        return copy;
    }

    /**
     * Advances the stored PreviousSeconds by the age clamped to the transitionTicks field, times
     * PreviousStep (default 1/20 s). For example, a stored 1.2 with age 8 is clamped to 5 ticks
     * and gives 1.2 + 0.25 = 1.45.
     */
    public static float previousSeconds(CompoundTag action, float age) {
        float step = action.m_128441_("PreviousStep")
                ? action.m_128457_("PreviousStep") : 1.0F / 20.0F;
        return action.m_128457_("PreviousSeconds")
                + Mth.m_14036_(age, 0.0F, (float) transitionTicks) * step;
    }

    private static final ValstraxAssaultEntity.Stage[] STAGES =
            ValstraxAssaultEntity.Stage.values();
    /**
     * Caps how many ticks a stored previous time keeps advancing.
     */
    private static final int transitionTicks = 5;
    private final ValstraxFootPlacement feet;
    private final PoseCache tickPose = new PoseCache(), samplePose = new PoseCache();
    private Matrix4f[] transitionPose, lastPose;
    private long transitionGeneration = Long.MIN_VALUE,
            lastGeneration = Long.MIN_VALUE;
    private float transitionYaw,
            lastYaw;

    /**
     * Stores the last result together with every input that decides whether it can be reused.
     */
    private static final class PoseCache {
        Matrix4f[] pose;
        CompoundTag action;
        long tick;
        long start;
        float partial,
                elevation,
                yaw,
                seconds;
        ValstraxAssaultEntity.Stage stage;
        int previous,
                previousAge;
    }
}
