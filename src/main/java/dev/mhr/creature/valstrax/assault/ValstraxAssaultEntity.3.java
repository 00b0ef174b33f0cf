package dev.mhr.creature.valstrax.assault;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxImpactFootprint;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxRideActions;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.vfx.ground.GroundImpactEmitter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
        CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final Stage[] STAGES = Stage.values();
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> LOCO_CLOCK =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private final ValstraxLocomotionClock clientLocomotionClock = new ValstraxLocomotionClock();
    private static final EntityDataAccessor<Integer> BROKEN =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> TERRAIN =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> ACTION =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> POWERED =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAIL_LOST =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<CompoundTag> RIDE =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    public final ValstraxRide ride = new ValstraxRide(this);
    private UUID targetId;
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int intakeCooldown = 800;
    private int poweredTicks;
    private Vec3 attackAim = Vec3.f_82478_;
    private boolean decisionBoundary;
    private final Set<UUID> hit = new HashSet<>();
    private static final ValstraxSurface SURFACE = loadSurface();
    private AABB meleeImpactBounds;
    private final GroundImpactEmitter groundImpactEmitter = new GroundImpactEmitter();
    private long meleeImpactSequence = -1L;

    public boolean inhaling() {
        return stage() == Stage.INTAKE_START || stage() == Stage.INTAKE;
    }

    private void releaseDragonPower() {
        if (powered() && ValstraxCombatRules.canReleasePower(m_21223_(), m_21233_())) {
            f_19804_.m_135381_(POWERED, false);
            poweredTicks = 0;
            // Restarts the intake cooldown at the same 800 ticks a new entity starts with.
            intakeCooldown = 800;
        }
    }

    public boolean mirrored() {
        if (partReaction()) {
            return f_19804_.m_135370_(ACTION).m_128471_("NativeReactionMirror");
        }
        ValstraxMoves.Phase phase = movePhase();
        // TURN and RIDE_EVADE take mirroring from LocomotionMirror rather than from the move
        // phase.
        return stage() != Stage.TURN && stage() != Stage.RIDE_EVADE
                ? phase != null && phase.mirror()
                : f_19804_.m_135370_(ACTION).m_128471_("LocomotionMirror");
    }

    public String activeClip() {
        if (partReaction()) {
            return f_19804_.m_135370_(ACTION).m_128461_("NativeReactionClip");
        }
        if (stage() == Stage.RIDE_EVADE) {
            return f_19804_.m_135370_(ACTION).m_128461_("LocomotionClip");
        }
        if (nativeLocomotionPhase()) {
            // An empty LocomotionClip falls back to the stage's default clip.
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

    public float activeSeconds(float partial) {
        if (partReaction()) {
            // INTAKE_FAIL stretches its clip over the stage's own tick length. Other reactions
            // play at 20 ticks per second, looping or clamped to the clip length.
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
            // Turns clamp to the turn's own duration instead of the clip's.
            return Math.min(stageAge(partial) / 20.0F,
                    turn == null ? ValstraxAssaultRig.INSTANCE.duration(activeClip()) : turn.duration());
        }
        if (loopLocomotion(stage())) {
            // The client smooths with its own clock, keyed on the action generation. The server
            // extrapolates the synced clock by partial * rate.
            return m_9236_().f_46443_
                    ? clientLocomotionClock.seconds(actionGeneration(), f_19804_.m_135370_(LOCO_CLOCK), partial)
                    : f_19804_.m_135370_(LOCO_CLOCK)
                            + partial * f_19804_.m_135370_(LOCO_RATE);
        }
        ValstraxMoves.Phase phase = movePhase();
        // Non-looping phases map the phase length onto the clip. A 30-tick phase at rate 1.5 lasts
        // 20 ticks, so at age 10 it is halfway through the clip.
        return phase == null
                ? clipSeconds(stage(), stageAge(partial))
                : phase.loop()
                ? stageAge(partial) * phaseRate() / 20.0F
                : stageAge(partial) / phaseDuration() * ValstraxAssaultRig.INSTANCE.duration(phase.clip());
    }

    private float phaseRate() {
        float rate = f_19804_.m_135370_(ACTION).m_128457_("Rate");
        // A missing, zero or negative rate plays at normal speed.
        return rate > 0.0F ? rate : 1.0F;
    }

    /**
     * Requires a running move phase.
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

    public void groundImpact(Vec3 from, Vec3 to, float radius) {
        GroundImpactEmitter.blast(this, from, to, radius, 1.6F);
        // The blast is emitted on both sides before the early return; the client and zero or
        // negative radii stop after it and never publish a footprint.
        if (m_9236_().f_46443_ || radius <= 0.0F) {
            return;
        }
        AABB footprint = null;
        // Probes sit at most one radius apart (at least 0.5 apart), clamped to 1..32 intervals. A
        // 10-block sweep at radius 2 gives ceil(5) = 5 intervals and 6 probes; from == to gives
        // one interval, probed twice at the same point.
        int samples = Math.max(1, Math.min(32, (int) Math.ceil(from.m_82554_(to) / Math.max(0.5, radius))));
        for (int i = 0; i <= samples; i++) {
            Vec3 at = from.m_165921_(to, (double) i / (double) samples);
            // Casts straight down from one radius above the probe to one radius below it, ignoring
            // fluids.
            BlockHitResult hit = m_9236_().m_45547_(new ClipContext(at.m_82520_(0.0, radius, 0.0),
                    at.m_82520_(0.0, -radius, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Only tops of blocks count; side and underside hits would place the patch on a wall
            // or ceiling.
            if (hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP) {
                double dy = at.f_82480_ - hit.m_82450_().f_82480_;
                // Radius of the sphere's slice at the hit height. At radius 2 with the ground 1.2
                // below, r = sqrt(4 - 1.44) = 1.6.
                double r = Math.sqrt(Math.max(0.0, radius * radius - dy * dy));
                // Hits near the edge of the sphere leave a slice too thin to matter.
                if (r < 0.05) continue;
                Vec3 point = hit.m_82450_();
                // A flat box at ground height; footprint is the union of every patch along the
                // sweep.
                AABB patch = new AABB(point.f_82479_ - r, point.f_82480_, point.f_82481_ - r,
                        point.f_82479_ + r, point.f_82480_, point.f_82481_ + r);
                footprint = footprint == null ? patch : footprint.m_82367_(patch);
            }
        }
        if (footprint != null) {
            publishImpact(footprint, -1L);
        }
    }

    /** Merges the impact into the synced terrain tag under its sequence and returns that sequence. */
    private long publishImpact(AABB bounds, long sequence) {
        // Edits a copy and sets it back; the synced value is only flagged dirty when the new value
        // differs from the stored one.
        CompoundTag tag = f_19804_.m_135370_(TERRAIN).m_6426_();
        long now = m_9236_().m_46467_();
        long next = tag.m_128454_("Sequence");
        // A negative sequence allocates a new event. A caller-supplied sequence leaves the stored
        // counter unchanged.
        if (sequence < 0L) {
            sequence = ++next;
        }
        ListTag events = tag.m_128437_("Events", 10).m_6426_();
        // Drops events older than 100 ticks, checking only the head, so this relies on events
        // being appended in time order.
        while (!events.isEmpty()
                && now - events.m_128728_(0).m_128454_("Time") > 100L) {
            events.remove(0);
        }
        // An existing event with the same sequence is updated in place and keeps its first Time,
        // so a growing impact still ages out 100 ticks after it was first published.
        CompoundTag event = null;
        for (int i = 0; i < events.size(); i++) {
            if (events.m_128728_(i).m_128454_("Sequence") == sequence) {
                event = events.m_128728_(i);
                break;
            }
        }
        if (event == null) {
            event = new CompoundTag();
            event.m_128356_("Time", now);
            event.m_128356_("Sequence", sequence);
            events.add(event);
        }
        // Keeps at most the 8 newest events; the one just added is last and is never dropped here.
        while (events.size() > 8) {
            events.remove(0);
        }
        Vec3 center = bounds.m_82399_();
        // Half-extents are floored at 0.2, so a zero-width patch still publishes a small radius.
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
        // Revision bumps on every publish, so readers can tell an in-place update from no change.
        tag.m_128356_("Revision", tag.m_128454_("Revision") + 1L);
        // Mirrors the latest event at the top level for readers that only look at one impact.
        for (String key : new String[]{"Time", "X", "Y", "Z", "Radius", "RadiusX", "RadiusZ"}) {
            tag.m_128365_(key, event.m_128423_(key).m_6426_());
        }
        f_19804_.m_135381_(TERRAIN, tag);
        return sequence;
    }

    private void meleeGroundImpact(int mask, float first, float last) {
        // Bit n of the mask selects part n; parts run 0..8.
        IntPredicate accepts = part -> (mask & 1 << part) != 0;
        // Movement since the previous tick, scaled by each sample's partial below, so samples
        // follow the body between ticks.
        Vec3 travel = m_20182_().m_82546_(new Vec3(f_19854_, f_19855_, f_19856_));
        AABB contact = null;
        // Five evenly spaced samples from first to last partial, both ends included.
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
                        // Copied into an effectively final local so the lambda can capture it.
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
        // Flushed once after all samples, not per sample.
        groundImpactEmitter.flush(this);
        if (contact != null) {
            // Contact accumulates across calls. A publish happens only when the union grows, and
            // it reuses meleeImpactSequence so one swing updates a single event.
            AABB combined = meleeImpactBounds == null ? contact : meleeImpactBounds.m_82367_(contact);
            if (meleeImpactBounds == null || !combined.equals(meleeImpactBounds)) {
                meleeImpactBounds = combined;
                meleeImpactSequence = publishImpact(combined, meleeImpactSequence);
            }
        }
    }

    public int brokenParts() {
        return f_19804_.m_135370_(BROKEN);
    }

    public boolean isPartBroken(int part) {
        // Indices outside 0..8 are never broken.
        return part >= 0 && part < 9 && (brokenParts() & 1 << part) != 0;
    }

    public boolean visibleBone(int bone) {
        // Once the tail is lost, every tail bone is hidden.
        return !f_19804_.m_135370_(TAIL_LOST) || !ValstraxAssaultRig.INSTANCE.tailBone(bone);
    }
    public boolean brokenBone(int bone) {
        return isPartBroken(SURFACE.bone(bone).part());
    }

    public Stage stage() {
        // Clamps the synced index, so an out-of-range value shows as the first or last stage
        // instead of throwing.
        return STAGES[Math.max(0, Math.min(STAGES.length - 1, f_19804_.m_135370_(STAGE)))];
    }

    public float stageAge(float partial) {
        // A frozen review pose returns a fixed frame and ignores time and rate.
        if (reviewFrozen()) {
            return f_19804_.m_135370_(ACTION).m_128457_("ReviewFrame");
        }
        // A missing StageRate means 1. An explicit 0 is kept and freezes the age at 0.
        float rate = f_19804_.m_135370_(ACTION).m_128441_("StageRate")
                ? f_19804_.m_135370_(ACTION).m_128457_("StageRate") : 1.0F;
        return transitionAge(partial) * rate;
    }

    public float transitionAge(float partial) {
        // Clamped at 0 for the case where the synced start lies ahead of this side's game time.
        return Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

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

    public void stopForRide() {
        m_21573_().m_26573_();
        m_6710_(null);
        targetId = null;
        moveQueue.clear();
        change(Stage.IDLE);
    }

    public void finishRide() {
        moveQueue.clear();
        m_6710_(null);
        targetId = null;
        // A dead entity keeps its current stage instead of going DOWN.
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

    public void ridePose(boolean controlled, boolean moving) {
        Stage next = !controlled ? Stage.RIDE_READY
                : moving ? Stage.RIDE_WALK : Stage.RIDE_IDLE;
        // Skips change when the stage already matches, so repeated calls with the same flags don't
        // re-enter it.
        if (stage() != next) {
            change(next);
        }
    }

    /** Steps locomotion, or the current move when no locomotion is running. */
    public void tickRiddenAttack() {
        if (!tickLocomotion()) {
            tickMove();
        }
    }

    /** Starts a move or ordered move sequence on the server while the ride is controlled. */
    public boolean beginRiddenSequence(LivingEntity target, int... sequence) {
        // Server only. An empty sequence or suppressed tools reject before any state changes.
        if (m_9236_().f_46443_ || !ride.controlled() || sequence.length == 0
                || HunterToolEffects.suppressed(this)) {
            return false;
        }
        // activeSeconds * 60 turns seconds into 60-per-second frames.
        boolean branch = ValstraxRideActions.strongBranch(moveId(), sourceSoundMotion(),
                activeSeconds(0.0F) * 60.0F);
        if (!available() && !branch) {
            return false;
        }
        if (target != null && !groundTarget(target)) {
            return false;
        }
        // Every id is validated first, so a sequence with one unknown or excluded id changes
        // nothing.
        for (int id : sequence) {
            if (ValstraxMoves.get(id) == null || id >= 64 && id <= 67) {
                return false;
            }
        }
        m_6710_(target);
        targetId = target == null ? null : target.m_20148_();
        // With no target, aims 24 blocks ahead of the eyes.
        attackAim = target == null ? m_146892_().m_82549_(m_20154_().m_82490_(24.0D))
                : target.m_20191_().m_82399_();
        moveQueue.clear();
        // The first id starts at once; the rest are queued in order.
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
        return ride.controlled() && available() && target != null && groundTarget(target)
                && beginGroundTurn(target.m_20182_(), false, false, true, true);
    }

    /** Re-aims the running move at the target during a fall, certain moves, or a windup. */
    public void aimRiddenFinisher(LivingEntity target) {
        if (!ride.controlled() || target == null || !groundTarget(target) || movePhase() == null) {
            return;
        }
        m_6710_(target);
        attackAim = target.m_20191_().m_82399_();
        ValstraxMoves.Phase phase = movePhase();
        CompoundTag actionTag = f_19804_.m_135370_(ACTION).m_6426_();
        ValstraxMeleeWindows.Window[] windows = ValstraxMeleeWindows.windows(phase.source());
        boolean falling = phase.source().equalsIgnoreCase("em086_05_02277_Loop");
        if (falling) {
            vector(actionTag, "DiveGoal", target.m_20182_());
        }
        // Counts as a windup when the move has no windows or is still more than 3 frames before
        // the first window opens.
        boolean windup = windows.length == 0 || activeSeconds(0.0F) * 60.0F < windows[0].start() - 3.0F;
        if (falling || moveId() == 77
                || (windup && moveId() == 13)) {
            // Turns at most 6 degrees per call toward the target.
            float yaw = Mth.m_14148_(m_146908_(), RideAim.yaw(this, target), 6.0F);
            // Subtracts the clip's own heading so the root yaw isn't applied twice.
            actionTag.m_128350_("RootFrameYaw", yaw - ValstraxAssaultRig.INSTANCE.sourceHeading(
                    phase.clip(), activeSeconds(0.0F), phase.mirror()));
        }
        f_19804_.m_135381_(ACTION, actionTag);
    }

    /** Stops navigation and plays the given evasion clip in the ride evade stage. */
    public void rideEvadePose(String clip, boolean mirror) {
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
        m_21573_().m_26573_();
        moveQueue.clear();
        releaseDragonPower();
        change(Stage.RIDE_WALL);
    }

    public void rideCrashDamage(float amount) {
        super.m_6469_(m_269291_().m_269515_(), amount);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        // While retracting, movement is passed through untouched.
        if (RideCollision.retracting(this)) {
            super.m_6478_(type, movement);
            return;
        }
        // Clamping applies only on the server, to a live ridden body, with non-negligible
        // horizontal movement.
        if (m_9236_().f_46443_ || ride == null || !ride.controlled() || !m_6084_()
                || movement.m_165925_() < 1.0E-7D) {
            super.m_6478_(type, movement);
            return;
        }
        float safe = ride.safeMovement(movement);
        // Only horizontal movement is scaled; vertical movement passes through whole.
        super.m_6478_(type, new Vec3(movement.f_82479_ * safe, movement.f_82480_, movement.f_82481_ * safe));
        // When clamped, flags a horizontal collision and clears horizontal velocity so the next
        // tick doesn't push on into the obstacle.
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
        if (ride.controlled()) {
            // While controlled, the rider follows the ride's own seat position rather than the
            // default.
            Vec3 at = ride.riderPosition(0.0F);
            move.m_20372_(passenger, at.f_82479_, at.f_82480_, at.f_82481_);
        } else {
            super.m_19956_(passenger, move);
        }
    }
}
