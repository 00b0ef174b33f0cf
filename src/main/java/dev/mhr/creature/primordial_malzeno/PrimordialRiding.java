/*
 * Controls a monster while a player rides it. interact attaches a player, sets ride state 2 with a
 * 2000-tick timer and starts idling. input turns rider commands into dodges, attacks, a launch and
 * a gauge finisher, mostly by starting tables in the ride graph. tick counts the timer down,
 * checks the rider, and moves the body by steering, terrain traversal, wall-crash recovery or
 * finisher aiming. completed is the hook for action ends: it hands control to the graph and falls
 * back to idle or ends the ride. Evade stock and recovery are pushed to the entity through
 * rideStocks, and the getters read them back from it.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.entity.ai.MonsterActionRuntime;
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

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PrimordialRiding implements RideController {
    private final RideSession session = new RideSession();
    private final PrimordialEntity e;
    private final RideAim aim = new RideAim();
    private final RideWallMotion wallMotion = new RideWallMotion();
    private final RideTraversal traversal = new RideTraversal();
    private final PrimordialRideDrive steering = new PrimordialRideDrive();
    private final PrimordialRideGraph graph;
    /**
     * True from the start of the finisher until a wall crash or reset; it blocks further commands
     * and keeps the ride going after the timer runs out.
     */
    private boolean ultimate;
    /**
     * Evade stock starts at 3; on mount it is replaced from RideResources, and it is recharged
     * each server tick.
     */
    private int evades = 3;
    /**
     * Ticks of wall-crash recovery left; while positive, input after the evade check is ignored,
     * and tick only plays the crash.
     */
    private int recovery;
    /**
     * Counts wall crashes in this ride; the session, wallFinished and the lock check read it.
     */
    private int wallHits;
    /**
     * Last steering value from the drive step, exposed through steering().
     */
    private float steer;

    public PrimordialRiding(PrimordialEntity entity) {
        e = entity;
        graph = new PrimordialRideGraph(e);
    }

    @Override
    public LivingEntity entity() {
        return e;
    }

    @Override
    public boolean controlled() {
        return e.rideState() == 2;
    }

    @Override
    public boolean ready() {
        return e.rideState() == 1;
    }

    @Override
    public boolean tryReadyFromSpider() {
        return e.readyRide();
    }

    @Override
    public boolean tryReadyFromLaunch(LivingEntity attacker) {
        return e.readyRide();
    }

    @Override
    public boolean launching() {
        return controlled() && e.action().equals("ride_launch");
    }

    public boolean ultimate() {
        return ultimate;
    }

    @Override
    public boolean punishing() {
        return ultimate;
    }

    /**
     * Mounting needs ready state, a living player in the same level who passes the m_20159_,
     * m_5833_ and CommonEvents checks, and an m_20280_ value of at most 144 unless RideTransfer
     * authorizes a longer reach.
     */
    @Override
    public boolean interact(ServerPlayer p) {
        if (!ready() || p.m_20159_() || p.m_5833_() || !p.m_6084_()
                || p.m_9236_() != e.m_9236_() || CommonEvents.disabled(p)
                || e.m_20280_(p) > 144.0 && !RideTransfer.authorized(e, p)) {
            return false;
        }
        if (Attachments.attach(e, "wyvern_rider", p) != Attachments.Result.ATTACHED) {
            return false;
        }
        // Reset runs only after the attachment succeeds, so a failed mount leaves the current
        // state alone.
        reset();
        e.rideState(2, 2000);
        evades = RideResources.stock(e);
        e.rideStocks(evades, recovery);
        e.startAction("ride_idle");
        return true;
    }

    @Override
    public void input(ServerPlayer p, int command, float forward,
            float sideways, float yaw, boolean running) {
        // The session can drop the input by returning null, or correct the stick, yaw and run
        // values used below.
        RideSession.Input accepted = session.accept(e, controlled(), p, command, forward,
                sideways, yaw, running, recoveryWindow(), wallRecoveryLocked(), wallHits,
                evadeStock());
        if (accepted == null) {
            return;
        }
        forward = accepted.forward();
        sideways = accepted.sideways();
        yaw = accepted.yaw();
        running = accepted.running();
        if (!steering.accept(forward, sideways, yaw, running)) {
            return;
        }
        // Dismount is checked before the finisher and traversal guards, so it works during both.
        if (command == 6) {
            e.finishRide();
            return;
        }
        if (ultimate || traversing()) {
            return;
        }
        // Evade is allowed during a recovery window or while the entity is busy, which spends
        // stock as a cancel. Forward -0.9 gives direction 2, so the graph runs "dodgeBack"; a
        // neutral stick gives plain "dodge".
        if (command == 3
                && RideResources.canEvade(e, recoveryWindow() > 0 || !e.available())
                && !evading() && !e.action().equals("ride_launch")) {
            boolean cancel = recoveryWindow() > 0 || !e.available();
            int dir = PrimordialRideGraph.direction(forward, sideways);
            graph.cancel();
            e.actions.cancel();
            aim.clear();
            e.m_6710_(null);
            graph.begin("dodge" + directionName(dir));
            evades = RideResources.spend(e, cancel);
            recovery = 0;
            e.rideStocks(evades, recovery);
            return;
        }
        // When combo does not match, command 2 falls through and, if the entity is available,
        // starts a fresh far attack.
        if (recovery > 0 || graph.combo(command, forward, sideways)) {
            return;
        }
        if (!e.available() || recovery > 0) {
            return;
        }
        // Any target is accepted by the aim search; begin replaces any graph that is still
        // running.
        if (command == 1 || command == 2) {
            LivingEntity target = aim.find(e, yaw, t -> true);
            aim.commit(e, target);
            graph.begin((command == 1 ? "nearAttack" : "farAttack")
                    + directionName(PrimordialRideGraph.direction(forward, sideways)));
        }
        if (command == 4) {
            aim.clear();
            e.m_6710_(null);
            e.face(yaw);
            // The launch is a plain sequence outside the graph, so completed ends the ride when it
            // finishes, unless RideTransfer keeps the ride going.
            e.sequence(List.of("ride_launch"), MonsterActionRuntime.Origin.RIDER);
        }
        // The finisher needs a full gauge of 100 and a target; without a target nothing is spent.
        if (command == 5 && gauge() >= 100) {
            LivingEntity target = aim.finisher(e, yaw,
                    t -> true);
            if (target == null) {
                return;
            }
            aim.commit(e, target);
            e.rideGauge(0);
            ultimate = true;
            graph.begin("megaCrash");
        }
    }

    /**
     * Maps direction codes to table suffixes; code 5 and any other value give an empty suffix.
     */
    private static String directionName(int direction) {
        switch (direction) {
            case 1:
                return "Front";
            case 2:
                return "Back";
            case 3:
                return "Left";
            case 4:
                return "Right";
            default:
                return "";
        }
    }

    String graphDiagnosis() {
        return graph.diagnosis();
    }

    public void tick() {
        // Server-side session upkeep happens first; a failed session tick ends the ride before the
        // timer is touched.
        if (!e.m_9236_().f_46443_ && controlled()) {
            if (!session.tick(e)) {
                e.finishRide();
                return;
            }
            evades = session.recharge(e, evades, 100);
            e.rideStocks(evades, recovery);
            steering.tick();
        }
        if (e.m_9236_().f_46443_ || e.rideState() == 0) {
            return;
        }
        // The timer counts down while ready as well as while ridden, and it stops at 0.
        e.rideState(e.rideState(), Math.max(0, e.rideTime() - 1));
        if (e.rideTime() <= 0 && !ultimate) {
            e.finishRide();
            return;
        }
        if (ready()) {
            return;
        }
        LivingEntity rider = RideAttachments.rider(e);
        // The ride ends if the rider is gone, is not a server player, or fails the m_6084_ or
        // m_5833_ checks.
        if (!(rider instanceof ServerPlayer p)
                || !p.m_6084_() || p.m_5833_()) {
            e.finishRide();
            return;
        }
        e.m_21573_().m_26573_();
        e.f_19789_ = 0f;
        p.f_19789_ = 0f;
        // Traversal takes over movement, with 16, 12 and 20 passed as the start, air and land tick
        // defaults to terrainPhaseTicks.
        if (traversing()) {
            traversal.tick(e,
                    e.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(),
                            16),
                    e.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(),
                            12),
                    e.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(),
                            20),
                    this::terrainPose);
            return;
        }
        if (recovery > 0) {
            if (e.action().equals("ride_crash")) {
                float age = e.age(0f);
                // Crash root motion from the rig is scaled to world units and applied horizontally
                // only, with the rig heading converted to degrees.
                Vector3f root = PrimordialRig.INSTANCE.root("ride_crash", age)
                        .mul(PrimordialScale.MODEL_TO_WORLD);
                wallMotion.advance(e, new Vec3(root.x, 0.0, root.z), (float) Math
                        .toDegrees(PrimordialRig.INSTANCE.heading("ride_crash", age)));
                e.face(e.m_146908_());
            }
            recovery--;
            e.rideStocks(evades, recovery);
            if (RideSession.wallFinished(recovery, wallRecoveryLocked(), wallHits)) {
                e.finishRide();
            }
            return;
        }
        // While the finisher runs, the ride ends on the first tick with no target, and the body
        // turns toward the target by up to 8 degrees per tick.
        if (ultimate) {
            LivingEntity target = aim.target(e);
            if (target == null) {
                e.finishRide();
                return;
            }
            e.m_6710_(target);
            RideAim.turn(e, target, 8f);
        }
        if (!e.available()) {
            return;
        }
        RideSteering.Step move = steering.step(e.m_146908_(), 0.90);
        steer = move.steering();
        e.face(move.yaw());
        Vec3 step = RideEnvironment.movement(e, move.movement());
        // Steps whose m_165925_ is at most 0.001 count as standing, so tiny drift stays on idle
        // instead of flickering to run.
        String key = step.m_165925_() > 0.001 ? "ride_run" : "ride_idle";
        if (!e.action().equals(key)) {
            e.startAction(key);
        }
        traversal.move(e, step, this::terrainPose, e::terrainBodyClear,
                e.terrainLandingDistance(step));
        if (e.gait()) {
            e.gaitTick();
        }
    }

    public boolean traversing() {
        return traversal.active();
    }

    /**
     * When the traversal returns to NONE, steering is re-based on the current yaw and stored input
     * is dropped, so held stick input does not carry over into the next move.
     */
    private void terrainPose(RideTraversal.Phase phase) {
        e.terrainPose(phase, traversal.descending());
        if (phase == RideTraversal.Phase.NONE) {
            steering.reset(e.m_146908_());
            session.clearInput();
        }
    }

    /**
     * Evading lasts while the current action is an evade motion and its age is below its duration.
     */
    @Override
    public boolean evading() {
        return controlled() && RideEvadeMotion.isAction(e.action())
                && e.age(0f) < e.duration();
    }

    /**
     * Each hit adds 15 to the gauge, capped at 100: 90 becomes 100.
     */
    void projectileHit() {
        if (controlled()) {
            e.rideGauge(Math.min(100, e.rideGauge() + 15));
        }
    }

    /**
     * The order matters: a launch that hands off through RideTransfer keeps the ride, a crash ends
     * it, and a graph that keeps running owns the next action. Otherwise the ride idles, or ends
     * after a launch or a finished finisher.
     */
    void completed() {
        if (e.action().equals("ride_launch") && RideTransfer.afterContacts(e)) {
            return;
        }
        if (e.action().equals("ride_crash")) {
            e.finishRide();
            return;
        }
        if (graph.completed()) {
            return;
        }
        if (!ultimate && !e.action().equals("ride_launch")) {
            e.startAction("ride_idle");
        } else {
            e.finishRide();
        }
    }

    /**
     * Only a launch can crash; the crash cancels the finisher and any graph, then plays
     * ride_crash.
     */
    void wallCollision() {
        if (!controlled() || !e.action().equals("ride_launch")) {
            return;
        }
        wallHits++;
        ultimate = false;
        graph.cancel();
        e.actions.cancel();
        wallMotion.begin(e);
        e.startAction("ride_crash");
        // Recovery lasts the crash action's duration rounded up, so a duration of 37.5 gives 38
        // ticks.
        recovery = (int) Math.ceil(e.duration());
        e.rideStocks(evades, recovery);
        Vec3 point = e.bonePoint("Head_00", 0f);
        e.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                SoundEvents.f_12442_, SoundSource.HOSTILE, 2.0f, 0.7f);
        // Self-damage is 2.5% of the m_21233_ value, so 4000 gives 100.
        e.receiveStatusDamage(e.m_269291_().m_269515_(), e.m_21233_() * 0.025F);
    }

    @Override
    public boolean wallRecoveryLocked() {
        return RideWallRecovery.locked("primordial_malzeno",
                e.action().equals("ride_crash"), e.age(0f));
    }

    @Override
    public int wallHits() {
        return wallHits;
    }

    public void reset() {
        session.reset(e);
        e.rideGauge(0);
        graph.cancel();
        aim.clear();
        traversal.reset(e);
        steering.reset(e.m_146908_());
        evades = 3;
        ultimate = false;
        wallHits = 0;
        recovery = 0;
        // Stocks are pushed to the entity only on the server side, because reset also runs on the
        // client.
        if (!e.m_9236_().f_46443_) {
            e.rideStocks(evades, recovery);
        }
    }

    @Override
    public int time() {
        return e.rideTime();
    }

    @Override
    public int gauge() {
        return e.rideGauge();
    }

    @Override
    public int evadeStock() {
        return e.evades();
    }

    @Override
    public int recoveryWindow() {
        return e.recovery();
    }

    /**
     * Attacking takes precedence, so an attack gives 2 even when an evade or launch name would
     * match.
     */
    @Override
    public int gesture() {
        return e.attacking() ? 2
                : e.action().startsWith("ride_evade_") ? 3
                        : e.action().equals("ride_launch") ? 8 : 0;
    }

    @Override
    public float gestureTime(float p) {
        return e.age(p);
    }

    @Override
    public int gestureLength() {
        return (int) Math.ceil(e.duration());
    }

    @Override
    public float mountProgress(float p) {
        return 1.0F;
    }

    @Override
    public boolean moving() {
        return e.gait() || e.action().startsWith("ride_evade_");
    }

    @Override
    public float steering() {
        return steer;
    }

    @Override
    public Vec3 riderPosition(float p) {
        return e.bonePoint("Spine_01", p).m_82520_(0.0, 0.75, 0.0);
    }

    /**
     * Branch 0 anchors at the neck; other branches use the left or right wing arm by hand.
     */
    @Override
    public Vec3 wireAnchor(int hand, int branch, float p) {
        return e.bonePoint(
                branch == 0 ? "Neck_00" : hand == 0 ? "L_WingArm_00" : "R_WingArm_00", p);
    }

    /**
     * Loops 0 and 1 wrap the spine and later loops wrap the Cog, on an ellipse with radii
     * distance(2.0F) and distance(1.5F) rotated by the body yaw; u of 0.25 gives the point (0,
     * distance(1.5F), 0) before rotation.
     */
    @Override
    public Vec3 bindingPoint(int loop, float u, float p) {
        return e.bonePoint(loop < 2 ? "Spine_01" : "Cog", p).m_82549_(new Vec3(
                Math.cos(u * Math.PI * 2.0) * PrimordialScale.distance(2.0F),
                Math.sin(u * Math.PI * 2.0) * PrimordialScale.distance(1.5F), 0.0)
                .m_82524_((float) Math.toRadians(-e.m_146908_())));
    }

    @Override
    public int cameraStance() {
        return e.nativeStance();
    }

    @Override
    public double cameraHeight() {
        return RideCameras.height(this);
    }

    @Override
    public double cameraDistance() {
        return RideCameras.distance(this);
    }

    @Override
    public Vec3 cameraOffset(float p) {
        // The offset is taken from the entity position, which is interpolated on the client and
        // raw on the server.
        return e.bonePoint("Spine_00", p)
                .m_82546_(e.m_9236_().f_46443_ ? e.m_20318_(p) : e.m_20182_());
    }

}
