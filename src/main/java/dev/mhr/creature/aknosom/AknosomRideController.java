/*
 * Drives a ridden Aknosom: rider packets go through input, which lets the shared RideSession
 * accept or rewrite them, clamps the values, and then ends the ride or starts an evade, finisher,
 * attack, queued combo or launch. tick then advances whichever state is active, checking in order:
 * evade, wall-crash recovery, terrain traversal, mount clip, launch and finally steered
 * locomotion. Ride state lives on the entity (rideState, rideTime, gauge, evade stock, recovery
 * ticks). This controller keeps per-ride input, combo, launch and finisher fields, and reset
 * clears them all; interact calls reset before switching the entity to state 2. The remaining
 * getters expose that state, rider and wire points, and camera values to the shared riding code.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.Gson;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideSteering;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallMotion;
import dev.mhr.hunting.RideWallRecovery;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

public final class AknosomRideController implements RideController {
    private final RideSession session = new RideSession();
    /**
     * Bone name and local seat offset, read once from a bundled JSON resource; a missing or
     * unreadable file fails class initialization instead of leaving the anchor null.
     */
    private static final Anchor ANCHOR;
    static {
        try (var reader = AknosomAssets.reader("/data/mhr/aknosom/rider-anchor.json")) {
            ANCHOR = new Gson().fromJson(reader, Anchor.class);
        } catch (Exception exception) {
            throw new IllegalStateException("Aknosom rider anchor", exception);
        }
    }

    private final AknosomEntity entity;
    private final RideTraversal traversal = new RideTraversal();
    private final RideSteering controls = new RideSteering(8, 6, 5);
    private final RideAim aim = new RideAim();
    private final RideWallMotion wallMotion = new RideWallMotion();
    private final RideEvadeMotion dodge = new RideEvadeMotion();
    /**
     * Heading picked when an evade starts; tickEvade faces it again every tick.
     */
    private float evadeHeading;
    /**
     * Vertical speed for airborne evades; it is set to the same downward value at each evade start
     * and grows downward on each air tick.
     */
    private double evadeFall;
    private float forward, sideways, yaw, steering;
    private boolean running;
    /**
     * launchTicks is non-zero only while a launch runs; wallHits counts crashes since the last
     * reset and is passed to RideSession, which decides when wall recovery ends the ride.
     */
    private int launchTicks, wallHits;
    /**
     * Outcome of the latest interact call: "ineligible", or the name of the attachment result.
     */
    private String mountResult = "not_attempted";

    public String mountResult() {
        return mountResult;
    }

    /**
     * Attack queued while a non-locomotion action plays; tick tries it once locomotion returns.
     */
    private String combo;
    /**
     * Action generation last seen by trackFinisher; -1 makes the first finisher tick recompute
     * heading and scale.
     */
    private int finisherGeneration = -1;
    private float finisherHeading;
    /**
     * Multiplier that finisherTravel applies to root travel of the fire-again and end clips; 1
     * keeps the authored distance.
     */
    private float finisherMotionScale = 1.0F;
    /**
     * Once set, fire-again stops taking its extra 2-degree turn per tick toward the target.
     */
    private boolean finisherPassed;

    AknosomRideController(AknosomEntity entity) {
        this.entity = entity;
    }

    @Override
    public LivingEntity entity() {
        return entity;
    }

    @Override
    public boolean controlled() {
        // Ride state 2 is rider control and 1 is ready to mount; tick treats 0 as no ride at all.
        return entity.rideState() == 2;
    }

    @Override
    public boolean ready() {
        return entity.rideState() == 1;
    }

    @Override
    public boolean launching() {
        return controlled() && launchTicks > 0;
    }

    @Override
    public void endLaunchContact() {
        // Launch contact ends the ride through finishRide(true), the same call a crash makes when
        // its clip can't start or its recovery is finished.
        entity.finishRide(true);
    }

    @Override
    public boolean interact(ServerPlayer player) {
        // Each failed condition, including a failed mountContact, records the same "ineligible"
        // result.
        if (!ready() || !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_9236_() != entity.m_9236_() || CommonEvents.disabled(player)
                || HunterRoll.active(player) || Wirebugs.busy(player) || !mountContact(player)) {
            mountResult = "ineligible";
            return false;
        }
        // Attaching can fail even after eligibility passes; its result name becomes mountResult so
        // callers can tell why.
        var attached = Attachments.attach(entity, "wyvern_rider", player);
        mountResult = attached.name();
        if (attached != Attachments.Result.ATTACHED) return false;
        // reset runs before rideState(2, ...), so no input, combo or finisher state from an
        // earlier ride carries into this one; the evade stock is then refilled and navigation
        // stopped before the mount clip starts.
        reset();
        entity.rideState(2, 2000);
        entity.rideEvades(RideResources.stock(entity));
        session.clearInput();
        entity.m_21573_().m_26573_();
        entity.startAction("ride_mount");
        return true;
    }

    /**
     * Returns true at once if RideTransfer authorizes the player. Otherwise, for each pose volume,
     * it clamps each eye coordinate into the box to find the box point nearest the eye. Contact
     * needs that point within reach plus one block and a block-collider ray that misses. For
     * example, a reach of 3 gives a limit of 4, compared squared as 16 against the squared
     * distance.
     */
    private boolean mountContact(ServerPlayer player) {
        if (RideTransfer.authorized(entity, player)) return true;
        var eye = player.m_146892_();
        var reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) + 1.0D;
        for (var volume : entity.poseVolumes(0)) {
            var box = volume.bounds();
            var target = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_), Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_), Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
            if (eye.m_82557_(target) <= reach * reach && entity.m_9236_().m_45547_(new ClipContext(eye, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    @Override
    public boolean tryReadyFromSpider() {
        return entity.readyRide();
    }

    @Override
    public boolean tryReadyFromLaunch(LivingEntity attacker) {
        return entity.readyRide();
    }

    @Override
    public void input(ServerPlayer player, int action, float forward, float sideways, float yaw, boolean running) {
        // A null result means the packet is dropped; otherwise the session may have rewritten the
        // values, which are then clamped to [-1, 1], with yaw wrapped, before being stored and fed
        // to steering.
        var accepted = session.accept(entity, controlled(), player, action, forward, sideways, yaw, running,
                recoveryWindow(), wallRecoveryLocked(), wallHits, evadeStock());
        if (accepted == null) return;
        forward = accepted.forward();
        sideways = accepted.sideways();
        yaw = accepted.yaw();
        running = accepted.running();
        this.forward = Mth.m_14036_(forward, -1.0F, 1.0F);
        this.sideways = Mth.m_14036_(sideways, -1.0F, 1.0F);
        this.yaw = Mth.m_14177_(yaw);
        this.running = running;
        controls.accept(this.forward, this.sideways, this.yaw, running);
        // Action 6 dismounts. It is honoured even during mount, launch, traversal, finisher or
        // evade, because it is checked before the busy gate below.
        if (action == 6) {
            entity.finishRide(false);
            return;
        }
        // While any of these is in progress, every other action is ignored, so nothing cuts a clip
        // short.
        if (mounting() || launchTicks > 0 || traversing() || finishing() || evading()) return;
        // An evade (action 3) needs stock from RideResources and either the creature's own
        // allowance or an open recovery window. An open window or a non-locomotion action counts
        // as an opportunity both when checking and when spending.
        if (action == 3 && RideResources.canEvade(entity,
                recoveryWindow() > 0 || !entity.locomotion()) && !evading()
                && (entity.rideCanEvade() || recoveryWindow() > 0)) {
            boolean opportunity = recoveryWindow() > 0 || !entity.locomotion();
            var choice = RideEvadeMotion.choose(entity.m_146908_(), this.yaw, this.forward, this.sideways);
            // The text after ride_evade_ is the direction; it is reused to build the air variant's
            // _start clip when the creature is neither on the ground nor in deep water.
            var direction = choice.action().substring("ride_evade_".length());
            var airborne = !entity.m_20096_() && !entity.deepWater();
            var start = airborne ? "ride_evade_air_" + direction + "_start" : choice.action();
            entity.cancelMovement();
            // If the clip can't start, no stock is spent and no evade state changes; only the
            // cancelled movement remains.
            if (!entity.startAction(start)) return;
            evadeHeading = choice.heading();
            evadeFall = -0.8667541742324829;
            dodge.clear();
            aim.clear();
            entity.m_6710_(null);
            entity.face(evadeHeading);
            // Stock is spent and the recovery window closed only after the clip has started.
            entity.rideEvades(RideResources.spend(entity, opportunity));
            entity.rideRecovery(0);
            return;
        }
        // Action 5 fires the finisher when the gauge reaches 100, picking the ground or crest
        // variant by footing. attack refuses a finisher with no target, and in that case the gauge
        // is not consumed. On success, ride time is raised to at least 260 ticks.
        if (action == 5 && gauge() >= 100 && (entity.locomotion() || entity.rideCanEvade())) {
            if (attack(entity.m_20096_() ? "ride_finisher_start" : "ride_finisher_crest_start")) {
                combo = null;
                entity.consumeFinisher();
                entity.rideTime(Math.max(entity.rideTime(), 260));
            }
            return;
        }
        // During a non-locomotion action, light or strong attacks are only queued, and only inside
        // comboWindow. A near-neutral strong input after peck_end becomes a headbutt, and a later
        // input overwrites an earlier one.
        if (!entity.locomotion()) {
            if ((action == 1 || action == 2) && AknosomRideMoves.comboWindow(entity)) {
                combo = action == 2 && entity.action().equals("peck_end")
                        && Math.max(Math.abs(forward), Math.abs(sideways)) < 0.2F
                        ? "ride_headbutt" : AknosomRideMoves.attack(action, forward, sideways);
            }
            return;
        }
        if (action == 1 || action == 2) {
            attack(AknosomRideMoves.attack(action, forward, sideways));
        } else if (action == 4) {
            entity.m_6710_(null);
            entity.face(this.yaw);
            launchTicks = (int) Math.ceil(AknosomAssets.get("ride_launch").ticks());
            entity.startAction("ride_launch");
        }
    }

    /**
     * Finishers use aim.finisher and fail without a target; other attacks use aim.find and can go
     * ahead untargeted, facing the input yaw. A non-finite heading from the combat plan also falls
     * back to the input yaw. Returns whether the entity accepted the action.
     */
    private boolean attack(String action) {
        var target = action.startsWith("ride_finisher")
                ? aim.finisher(entity, yaw, candidate -> true)
                : aim.find(entity, yaw, candidate -> true);
        if (action.startsWith("ride_finisher") && target == null) return false;
        aim.commit(entity, target);
        float heading = target == null ? yaw
                : AknosomCombatPlan.facing(entity, target, action);
        entity.face(Float.isFinite(heading) ? heading : yaw);
        return entity.startAction(action);
    }

    @Override
    public boolean evading() {
        return controlled() && RideEvadeMotion.isAction(entity.action());
    }

    public boolean finishing() {
        // Matches by asset family rather than by exact action name.
        return AknosomAssets.family(entity.action()).equals("ride_finisher");
    }

    @Override
    public boolean punishing() {
        return finishing();
    }

    public LivingEntity lockedTarget() {
        return aim.target(entity);
    }

    /**
     * Tick work runs only when f_46443_ is false. While the entity is controlled, a failed session
     * tick ends the ride, evade stock recharges, and input older than 8 ticks is zeroed so the
     * creature stops without fresh packets. Then ride time counts down, and running out ends the
     * ride unless a finisher is playing.
     */
    void tick() {
        if (!entity.m_9236_().f_46443_ && controlled()) {
            if (!session.tick(entity)) {
                entity.finishRide(false);
                return;
            }
            entity.rideEvades(session.recharge(
                    entity, evadeStock(), 120));
            if (session.inputExpired(8)) {
                sideways = 0.0F;
                forward = 0.0F;
                running = false;
            }
            controls.tick();
        }
        if (entity.m_9236_().f_46443_ || entity.rideState() == 0) return;
        if (entity.rideTime() <= 0 && !finishing()) {
            entity.finishRide(false);
            return;
        }
        entity.rideTime(Math.max(0, entity.rideTime() - 1));
        if (ready()) {
            // In the ready state, the only work is moving from ride_ready_start to ride_ready once
            // the start clip has played.
            if (entity.action().equals("ride_ready_start") && entity.actionAge(0.0F) >= AknosomEntity.ticks("ride_ready_start")) entity.startAction("ride_ready");
            return;
        }
        var rider = RideAttachments.rider(entity);
        // A missing rider, or one failing this check, ends the ride.
        if (rider == null || !rider.m_6084_()) {
            entity.finishRide(false);
            return;
        }
        // During a finisher, the aim target becomes the entity's target and trackFinisher steers
        // toward it; the branches below still run.
        if (finishing()) {
            var finishTarget = aim.target(entity);
            entity.m_6710_(finishTarget);
            trackFinisher(finishTarget);
        }
        if (evading()) {
            tickEvade();
            return;
        }
        if (recoveryWindow() > 0) {
            // The crash clip's root delta from phase 0 to now is scaled into world units, and the
            // root bone's forward axis gives a heading, negated from atan2(x, z): a tip of (1, 0,
            // 0) gives -90 degrees. Both values go to wallMotion, which moves the entity.
            if (entity.action().equals("ride_crash")) {
                float phase = entity.actionAge(0.0F);
                var clip = AknosomAssets.get("ride_crash").clip();
                Vector3f authoredTravel = clip.rootDelta(0.0F, phase).mul(0.08667541F);
                Vector3f teleportTip = clip.rotation("Root", phase).transform(new Vector3f(0.0F, 0.0F, 1.0F));
                float teleportHeading = -(float) Math.toDegrees(Math.atan2(teleportTip.x, teleportTip.z));
                wallMotion.advance(entity, new Vec3(authoredTravel.x, 0.0, authoredTravel.z), teleportHeading);
                entity.face(entity.m_146908_());
            }
            // The window drops by one each tick, and RideSession.wallFinished then judges from the
            // window, the lock and the hit count whether the crash ends the ride.
            entity.rideRecovery(recoveryWindow() - 1);
            if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), wallHits)) entity.finishRide(true);
            return;
        }
        if (traversing()) {
            // Traversal gets start, air and land phase lengths looked up for the current
            // direction, plus terrainPose as its pose callback, and returns early so nothing else
            // moves the entity meanwhile.
            traversal.tick(entity, entity.terrainPhaseTicks(
                            RideTraversal.Phase.START, traversal.descending(), 4),
                    entity.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 10),
                    entity.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 9),
                    this::terrainPose);
            return;
        }
        if (entity.action().equals("ride_mount")) {
            if (entity.actionAge(0.0F) >= AknosomAssets.get("ride_mount").ticks()) entity.startAction("ride_idle");
            return;
        }
        if (launchTicks > 0) {
            if (!entity.action().equals("ride_launch")) {
                launchTicks = 0;
                return;
            }
            // Held at 1 or more while ride_launch plays, so launching() stays true until the
            // action changes; any other action clears it above.
            launchTicks = Math.max(1, launchTicks - 1);
            return;
        }
        if (!entity.locomotion()) return;

        // The queued combo is cleared before it is tried, so a rejected attack is dropped rather
        // than retried, and steering runs instead.
        if (combo != null) {
            var next = combo;
            combo = null;
            if (attack(next)) return;
        }
        // Steering turns the stored input into a heading and a movement at a speed of 0.42 when
        // running or 0.28 otherwise. The action switches between ride_run and ride_idle depending
        // on whether the adjusted movement's squared length exceeds 0.001.
        var step = controls.step(entity.m_146908_(),
                running ? 0.42 : 0.28);
        steering = step.steering();
        entity.face(step.yaw());
        var desired = RideEnvironment.movement(entity, step.movement());
        boolean moving = desired.m_82556_() > 0.001;
        var motion = moving ? "ride_run" : "ride_idle";
        if (!motion.equals(entity.action())) entity.startAction(motion);
        if (moving) {
            // When the head and body are clear, movement goes straight to traversal.move;
            // otherwise traversal is asked to start crossing the obstacle.
            Vec3 grounded = !entity.walkingHeadBlocked(desired) && entity.terrainBodyClear(desired)
                    ? desired : null;
            if (grounded != null) {
                traversal.move(entity, grounded, this::terrainPose, entity::terrainBodyClear,
                        entity.terrainLandingDistance(grounded));
            } else {
                traversal.tryStart(entity, desired, this::terrainPose, entity::terrainBodyClear,
                        entity.terrainLandingDistance(desired));
            }
        }
        // Horizontal velocity is zeroed because traversal moves the entity directly; vertical
        // velocity is kept, or replaced by a surfacing speed in deep water.
        entity.m_20334_(0.0, entity.deepWater() ? AknosomNavigation.surfaceVelocity(entity)
                : entity.m_20184_().f_82480_, 0.0);
    }

    public boolean traversing() {
        return traversal.active();
    }

    /**
     * Plays an evade from its clip's root motion, rebuilding the motion tracker whenever the
     * action changes. Airborne phases add a fall speed that grows faster during _start and move
     * with plain collision; grounded phases go through traversal. Velocity is cleared each tick,
     * and a finished non-looping clip hands over to the next asset action, or to ride_idle if none
     * is given.
     */
    private void tickEvade() {
        var action = entity.action();
        var clip = AknosomAssets.get(action);
        float phase = entity.actionAge(0.0F);
        if (action.startsWith("ride_evade_air_") && !action.endsWith("_end") && entity.m_20096_()) {
            // Swaps the last segment, so ride_evade_air_left_start becomes
            // ride_evade_air_left_end.
            action = action.substring(0, action.lastIndexOf('_')) + "_end";
            entity.startAction(action);
            dodge.clear();
            clip = AknosomAssets.get(action);
            phase = 0.0F;
        }
        if (!dodge.matches(action)) {
            dodge.beginNative(new RideEvadeMotion.Choice(action, evadeHeading), clip.ticks(),
                    0.08667541295289993, clip.clip()::rootDelta);
            dodge.looping(clip.loop());
        }
        var root = dodge.advance(action, phase);
        var desired = RideEnvironment.movement(entity, new Vec3(root.x, 0.0, root.z));
        if (action.startsWith("ride_evade_air_") && !action.endsWith("_end")) {
            evadeFall -= (action.endsWith("_start") ? 35.0 : 9.8)
                    * 0.6934033036231995 / 400.0;
            entity.m_6478_(MoverType.SELF, desired.m_82520_(0.0, evadeFall, 0.0));
        } else {
            traversal.move(entity, desired, this::terrainPose, entity::terrainBodyClear,
                    entity.terrainLandingDistance(desired));
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.face(evadeHeading);
        // Entering traversal, landing mid-air and finishing the clip each clear the tracker, so
        // the next clip starts fresh.
        if (traversing()) {
            dodge.clear();
        } else if (action.startsWith("ride_evade_air_") && !action.endsWith("_end")
                && entity.m_20096_()) {
            entity.startAction(action.substring(0, action.lastIndexOf('_')) + "_end");
            dodge.clear();
        } else if (!clip.loop() && phase >= clip.ticks()) {
            var next = AknosomAssets.next(action);
            entity.startAction(next.isEmpty() ? "ride_idle" : next);
            dodge.clear();
        }
    }

    private void terrainPose(RideTraversal.Phase phase) {
        entity.terrainPose(phase, traversal.descending());
    }

    /**
     * Starts a terrain traversal toward the given horizontal intent, using the same pose and
     * clearance callbacks as steering.
     */
    boolean terrainAttackJump(Vec3 horizontalIntent) {
        return traversal.tryStart(entity, horizontalIntent, this::terrainPose, entity::terrainBodyClear,
                entity.terrainLandingDistance(horizontalIntent));
    }

    /**
     * On each new action generation it picks a heading: from the combat plan for fire-again, the
     * direct yaw otherwise, or the entity's yaw without a target. For fire-again it also sets the
     * travel scale to (distance + 3) / authored travel, clamped to 0.2..1.5; a distance of 9 over
     * 8 gives 1.5. Fire-again then turns 8 degrees a tick, plus 2 more until passed. The end clip
     * turns 8. Other finisher clips face the target yaw plus the root bone's authored heading, at
     * 12 degrees a tick.
     */
    private void trackFinisher(LivingEntity target) {
        var action = entity.action();
        boolean rapidFire = action.equals("ride_finisher_fire_again");
        boolean end = action.equals("ride_finisher_end");
        if (finisherGeneration != entity.generation()) {
            finisherGeneration = entity.generation();
            if (!end) {
                finisherHeading = target == null ? entity.m_146908_()
                        : rapidFire ? AknosomCombatPlan.facing(entity, target, action)
                        : RideAim.yaw(entity, target);
                if (!Float.isFinite(finisherHeading)) {
                    finisherHeading = target == null ? entity.m_146908_()
                            : RideAim.yaw(entity, target);
                }
                finisherPassed = false;
                if (rapidFire) {
                    var total = AknosomAssets.get(action).clip().rootDelta(0.0F, AknosomAssets.get(action).ticks());
                    // Horizontal length of the whole clip's root travel, in world units.
                    double authoredTravel = Math.hypot(total.x, total.z) * 0.08667541295289993;
                    finisherMotionScale = target == null ? 1.0F : (float) Mth.m_14008_(
                            (entity.m_20270_(target) + 3.0F) / Math.max(0.1, authoredTravel), 0.2, 1.5);
                    entity.face(finisherHeading);
                }
            }
        }
        if (rapidFire) {
            if (target != null && !finisherPassed) {
                var toTarget = target.m_20182_().m_82546_(entity.m_20182_())
                        .m_82542_(1.0, 0.0, 1.0);
                var heading = Vec3.m_82498_(0.0F, finisherHeading);
                // The target counts as passed once it is at or behind the heading's perpendicular,
                // within 3 blocks, or has been hit.
                if (toTarget.m_82526_(heading) <= 0.0 || toTarget.m_165924_() < 3.0
                        || entity.meleeDiagnostics().hits() > 0) {
                    finisherPassed = true;
                } else finisherHeading = Mth.m_14148_(finisherHeading,
                        RideAim.yaw(entity, target), 2.0F);
            }
            if (target != null) finisherHeading = Mth.m_14148_(finisherHeading,
                    RideAim.yaw(entity, target), 8.0F);
            entity.face(finisherHeading);
        } else if (end) {
            if (target != null) finisherHeading = Mth.m_14148_(finisherHeading,
                    RideAim.yaw(entity, target), 8.0F);
            entity.face(finisherHeading);
        } else if (target != null) {
            var root = entity.worldPose(0.0F).matrix("Root");
            var authoredTip = root.transformDirection(new Vector3f(0f,0f,1f));
            float authoredHeading = (float) Math.toDegrees(Math.atan2(authoredTip.x, authoredTip.z));
            entity.face(Mth.m_14148_(entity.m_146908_(),
                    RideAim.yaw(entity, target) + authoredHeading, 12.0F));
        }
    }

    Vec3 finisherTravel(Vec3 authoredTravel) {
        // Only fire-again and end are scaled, so those clips cover the distance measured when
        // fire-again began.
        return entity.action().equals("ride_finisher_fire_again")
                || entity.action().equals("ride_finisher_end")
                ? authoredTravel.m_82490_(finisherMotionScale) : authoredTravel;
    }

    @Override
    public boolean wallRecoveryLocked() {
        return RideWallRecovery.locked("aknosom", entity.action().equals("ride_crash"),
                entity.actionAge(0.0F));
    }

    @Override
    public int wallHits() {
        return wallHits;
    }

    /**
     * Only a controlled launch without an open recovery window crashes. Launch, combo and aim are
     * dropped, the hit is counted and wall motion begins before ride_crash starts. If that clip
     * fails, the ride ends. Otherwise the recovery window is set to the clip length rounded up,
     * and the creature takes status damage of 0.025 times m_21233_.
     */
    void wallImpact() {
        if (!controlled() || !entity.action().equals("ride_launch") || recoveryWindow() > 0) return;
        launchTicks = 0;
        combo = null;
        aim.clear();
        entity.cancelMovement();
        ++wallHits;
        wallMotion.begin(entity);
        if (!entity.startAction("ride_crash")) {
            entity.finishRide(true);
            return;
        }
        entity.rideRecovery((int) Math.ceil(AknosomAssets.get("ride_crash").ticks()));
        entity.receiveStatusDamage(entity.m_269291_().m_269515_(), entity.m_21233_() * 0.025F);
    }

    /**
     * Clears the per-ride fields, the entity's target and its recovery window. It sets yaw and
     * steering from the entity's current heading, so the first steering step does not turn.
     */
    public void reset() {
        session.reset(entity);
        dodge.clear();
        evadeFall = 0.0;
        aim.clear();
        combo = null;
        finisherGeneration = -1;
        finisherMotionScale = 1.0F;
        finisherPassed = false;
        entity.m_6710_(null);
        traversal.reset(entity);
        controls.reset(entity.m_146908_());
        session.clearInput();
        sideways = 0;
        forward = 0;
        yaw = entity.m_146908_();
        running = false;
        wallHits = 0;
        launchTicks = 0;
        entity.rideRecovery(0);
    }

    @Override
    public int time() {
        return entity.rideTime();
    }

    @Override
    public int gauge() {
        return entity.rideGauge();
    }

    @Override
    public int evadeStock() {
        return entity.rideEvades();
    }

    @Override
    public int recoveryWindow() {
        return entity.rideRecovery();
    }

    @Override
    public int gesture() {
        // Codes by priority: 9 for a finisher, 8 for a launch, 2 for any other attack, 0
        // otherwise.
        return finishing() ? 9 : entity.action().equals("ride_launch") ? 8 : entity.attacking() ? 2 : 0;
    }

    @Override
    public float gestureTime(float partialTick) {
        return entity.actionAge(partialTick);
    }

    @Override
    public int gestureLength() {
        return AknosomEntity.ticks(entity.action());
    }

    @Override
    public float steering() {
        return steering;
    }

    @Override
    public boolean mounting() {
        // Mounting lasts until the mount clip's length has passed; mountProgress divides the same
        // age by that length, clamped to 0..1, and gives 1 for any other action.
        return entity.action().equals("ride_mount") && entity.actionAge(0.0F) < AknosomAssets.get("ride_mount").ticks();
    }

    @Override
    public float mountProgress(float partialTick) {
        return entity.action().equals("ride_mount") ? Mth.m_14036_(entity.actionAge(partialTick) / AknosomAssets.get("ride_mount").ticks(), 0.0F, 1.0F) : 1.0F;
    }

    @Override
    public Vec3 riderPosition(float partialTick) {
        // The anchor offset goes through the bone's pose, then the model-to-entity transform, and
        // is added to the entity origin; the partial-tick position is used only when f_46443_ is
        // set.
        Vector3f local = new Vector3f(ANCHOR.local[0], ANCHOR.local[1], ANCHOR.local[2]);
        entity.worldPose(partialTick).matrix(ANCHOR.bone).transformPosition(local);
        entity.modelToEntity(partialTick).transformPosition(local);
        Vec3 origin = entity.m_9236_().f_46443_ ? entity.m_20318_(partialTick) : entity.m_20182_();
        return origin.m_82520_(local.x, local.y, local.z);
    }

    @Override
    public boolean moving() {
        return entity.action().equals("ride_run");
    }

    @Override
    public Vec3 wireAnchor(int limb, int branchless, float partialTick) {
        // With branchless 0, every wire anchors to Neck_04; otherwise limb 0 uses L_Arm_00 and any
        // other limb R_Arm_00.
        return entity.bonePoint(branchless == 0 ? "Neck_04" : limb == 0 ? "L_Arm_00" : "R_Arm_00", partialTick);
    }

    @Override
    public Vec3 bindingPoint(int coil, float progress, float partialTick) {
        // Coils 0 and 1 circle the spine and the others circle the neck. Coil 0 sits on the
        // opposite side along its facing from the rest.
        return entity.bonePoint(coil < 2 ? "Spine_00" : "Neck_00", partialTick)
                .m_82549_(new Vec3(Math.cos(progress * Math.PI * 2.0) * 1.5 * 1.386806607246399,
                        Math.sin(progress * Math.PI * 2.0) * 1.3 * 1.386806607246399,
                        (coil == 0 ? -1 : 1) * 1.3868066F).m_82524_((float) Math.toRadians(-entity.m_146908_())));
    }

    @Override
    public double cameraHeight() {
        return RideCameras.height(this);
    }

    @Override
    public double cameraDistance() {
        return RideCameras.distance(this);
    }

    /**
     * JSON shape of the seat anchor; riderPosition reads the first three values of local.
     */
    private record Anchor(String bone, float[] local) {
    }
}
