/*
 * Runs a player's ride on the bear, where ride state 2 means controlled, 1 ready and 0 not ridden.
 * interact attaches the rider and enters state 2; input passes commands through the session and
 * steering filters and turns them into evades, attacks, a gauge-spending finisher or a launch.
 * tick runs every tick but does its work only on the server: it counts down ride time, then gives
 * movement to terrain traversal, the wall recovery window, evade motion or steering, in that
 * order. Follow-up attacks wait in branch, or in finishPhases during the finisher, until nextPhase
 * starts them. Evade stock and the wall window and hit count live in the bear's entity data, which
 * the RideController getters read.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterControlArbiter;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideSteering;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallRecovery;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

public final class ArzurosRiding implements RideController {
    private final RideSession session = new RideSession();
    private final ArzurosEntity bear;
    private final RideTraversal traversal = new RideTraversal();
    private final RideAim aim = new RideAim();
    private final RideEvadeMotion dodge = new RideEvadeMotion();
    private final RideSteering control = new RideSteering(5, 10.0F, 12.0F);
    private float steering;
    /**
     * Horizontal unit direction of the bear's facing at launch; it aims the wall crash probe and
     * steers evades away from the wall during recovery.
     */
    private Vec3 launch = Vec3.f_82478_;
    /**
     * Set by a launch or the finisher; when the bear is back in locomotion, tick ends the ride as
     * a success, and wallCollision clears it.
     */
    private boolean finishing;
    /**
     * True while the finisher runs: the ride outlives ride time 0, nextPhase draws from
     * finishPhases, aim turns up to 8 degrees per call and spacing is active.
     */
    private boolean ultimate;
    /**
     * At most one queued follow-up attack for nextPhase; null means none.
     */
    private String branch;
    private final ArrayDeque<String> finishPhases = new ArrayDeque<>();

    public ArzurosRiding(ArzurosEntity bear) { this.bear = bear; }
    private void terrainPose(RideTraversal.Phase phase) { bear.terrainPose(phase, traversal.descending()); }

    @Override
    public LivingEntity entity() { return bear; }
    @Override
    public boolean controlled() { return bear.rideState() == 2; }
    @Override
    public boolean ready() { return bear.rideState() == 1; }

    @Override
    public void endLaunchContact() { bear.finishRide(true); }

    @Override
    public boolean tryReadyFromSpider() { return bear.readyRide(); }

    @Override
    public boolean tryReadyFromLaunch(LivingEntity attacker) { return bear.readyRide(); }

    /** Requires a reachable, unobstructed body volume (or an authorized transfer) before attaching the rider. */
    @Override
    public boolean interact(ServerPlayer player) {
        // A spectator, dead, already riding, other-level or disabled player never mounts, and the
        // bear must be in the ready state.
        if (!ready() || player.m_5833_() || !player.m_6084_() || player.m_20159_()
                || bear.m_9236_() != player.m_9236_() || CommonEvents.disabled(player))
            return false;
        // Reach is the player's entity reach plus one block.
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) + 1.0D;
        boolean contact = false;
        for (CombatVolume volume : bear.poseVolumes(0.0F)) {
            AABB box = volume.bounds();
            Vec3 eye = player.m_146892_();
            // Clamping each eye coordinate into the box gives the nearest point of the box; for
            // example, eye x 5 against a box spanning x 1 to 3 gives x 3.
            Vec3 at = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                    Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_),
                    Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
            // A volume counts only if that point is within reach and a block ray from the eye
            // reaches it without hitting anything.
            if (eye.m_82557_(at) <= reach * reach
                    && bear.m_9236_().m_45547_(new ClipContext(eye, at,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) { contact = true; break; }
        }
        // Without contact, a rider transfer must be authorized, and in either case the attachment
        // must succeed before any ride state changes.
        if ((!contact && !RideTransfer.authorized(bear, player))
                || Attachments.attach(bear, "wyvern_rider", player) != Attachments.Result.ATTACHED)
            return false;
        // reset clears leftovers from any earlier ride before the new one starts.
        reset();
        bear.rideState(2, 2000);
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_EVADES, RideResources.stock(bear));
        bear.startAction("ride_idle");
        return true;
    }

    @Override
    public void input(ServerPlayer player, int command, float forward, float sideways,
            float yaw, boolean run) {
        // A null result means the session refused the input; otherwise its filtered values replace
        // the raw ones.
        RideSession.Input accepted = session.accept(bear, controlled(), player, command,
                forward, sideways, yaw, run, recoveryWindow(), wallRecoveryLocked(), wallHits(),
                evadeStock());
        if (accepted == null) return;
        forward = accepted.forward();
        sideways = accepted.sideways();
        yaw = accepted.yaw();
        run = accepted.running();
        if (!control.accept(forward, sideways, yaw, run)) return;
        // Command 6 ends the ride before the ownership and busy checks, so the rider can leave
        // during traversal, finishing or an evade.
        if (command == 6) { bear.finishRide(false); return; }
        // All other commands need the rider to own control and the bear to be free of traversal, a
        // launch or finisher, and an evade.
        if (bear.controlOwner() != MonsterControlArbiter.Owner.RIDER || traversal.active()
                || finishing || evading()) return;
        if (command == 3 && RideResources.canEvade(bear,
                recoveryWindow() > 0 || !bear.locomotion())
                && (bear.canEvade() || recoveryWindow() > 0)) {
            // The evade counts as a cancel when it interrupts wall recovery or a non-locomotion
            // action, which RideResources.spend is told.
            boolean cancel = recoveryWindow() > 0 || !bear.locomotion();
            RideEvadeMotion.Choice choice = RideEvadeMotion.choose(bear.m_146908_(),
                    control.yaw(), control.forward(), control.sideways());
            Vec3 wish = control.intent();
            // During wall recovery, no stick input (length squared below 0.001) or input pointing
            // along the launch sends the evade straight away from it. For example, a launch at yaw
            // 90 gives launch (-1, 0, 0), away (1, 0, 0), and atan2(-1, 0) gives a heading of -90.
            if (recoveryWindow() > 0 && (wish.m_82556_() < 0.001
                    || wish.m_82541_().m_82526_(launch) > 0.1)) {
                Vec3 away = launch.m_82490_(-1.0D);
                choice = RideEvadeMotion.choose(bear.m_146908_(),
                        (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)), 1.0F, 0.0F);
            }
            ArzurosAssets.Action clip = ArzurosAssets.get(choice.action());
            bear.actions.cancel();
            // The current action is cancelled first; if the evade clip then fails to start, no
            // stock is spent.
            if (!bear.startAction(choice.action())) return;
            // The evade's motion follows the clip's root deltas, scaled from model units to
            // blocks.
            dodge.beginNative(choice, clip.ticks(), ArzurosAssets.MODEL_TO_BLOCKS,
                    clip.clip()::rootDelta);
            bear.face(choice.heading());
            bear.m_20088_().m_135381_(ArzurosEntity.RIDE_EVADES, RideResources.spend(bear, cancel));
            // Spending an evade also zeroes the wall window, so evading out of a crash ends wall
            // recovery.
            bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL, 0);
        } else if (command == 5 && gauge() >= 100 && (bear.locomotion() || bear.canEvade())) {
            if (attack("charge_prepare", true)) {
                bear.rideGauge(0);
                // Ride time is raised to at least 1200 ticks, and the four phases are queued to
                // follow charge_prepare through nextPhase.
                bear.rideTime(Math.max(bear.rideTime(), 1_200));
                finishing = true;
                ultimate = true;
                branch = null;
                finishPhases.addAll(List.of("combo_prepare", "combo_2", "hug_prepare", "roar"));
            }
        } else if (!bear.locomotion()) {
            // Outside locomotion, command 2 can queue one follow-up for a rider attack once the
            // action age passes 26.67 for combo_1 or 16.67 otherwise.
            if (command == 2 && branch == null
                    && bear.actions.origin() == MonsterActionRuntime.Origin.RIDER) {
                float start = bear.action().equals("combo_1") ? 26.666666F : 16.666666F;
                if (bear.actionAge(0.0F) >= start) {
                    if (Set.of("swipe", "hug").contains(bear.action()))
                        branch = attackKey(2, forward, sideways);
                    else if (bear.action().equals("combo_1")) branch = "combo_2";
                    else if (bear.action().equals("combo_2")) branch = "combo_3";
                }
            }
        } else {
            if (command == 1 || command == 2) attack(attackKey(command, forward, sideways));
            if (command == 4 && bear.beginMove("ride_launch", MonsterActionRuntime.Origin.RIDER)) {
                finishing = true;
                launch = Vec3.m_82498_(0.0F, bear.m_146908_());
            }
        }
    }

    /**
     * other is true when pulling back past -0.2, or when sideways input exceeds both 0.2 and the
     * forward input. For example, forward 0.5 and sideways 0.6 picks hug_prepare for command 1,
     * while forward 0.8 and sideways 0.6 picks swipe_prepare.
     */
    static String attackKey(int command, float forward, float sideways) {
        boolean other = forward < -0.2F || Math.abs(sideways) > 0.2F
                && Math.abs(sideways) > forward;
        return command == 1 ? other ? "hug_prepare" : "swipe_prepare"
                : other ? "slam_prepare" : "combo_prepare";
    }

    private boolean attack(String action) { return attack(action, false); }

    private boolean attack(String action, boolean finalAttack) {
        // The finisher searches ahead and then behind and fails without a target; a normal attack
        // may proceed without one, facing the current yaw.
        LivingEntity target = finalAttack
                ? aim.finisher(bear, control.yaw(), candidate -> true)
                : aim.find(bear, control.yaw(), candidate -> true);
        if (finalAttack && target == null)
            target = aim.find(bear, control.yaw() + 180.0F, candidate -> true);
        if (finalAttack && target == null) return false;
        float facing = target == null ? bear.m_146908_() : RideAim.yaw(bear, target);
        if (!ArzurosMoves.routeClear(bear, action, facing)) return false;
        // Target and yaw are saved so a move that fails to start leaves the bear as it was.
        LivingEntity previous = bear.m_5448_();
        float previousYaw = bear.m_146908_();
        bear.m_6710_(target);
        bear.face(facing);
        if (!bear.beginMove(action, MonsterActionRuntime.Origin.RIDER)) {
            bear.m_6710_(previous);
            bear.face(previousYaw);
            return false;
        }
        aim.commit(bear, target);
        bear.face(facing);
        // A fresh attack drops any queued follow-up so it does not fire after this move.
        branch = null;
        return true;
    }

    boolean nextPhase() {
        // Phases only chain from a rider-origin action with nothing queued in the action runtime.
        if (bear.actions.origin() != MonsterActionRuntime.Origin.RIDER
                || bear.actions.peek() != null) return false;
        // The finisher takes its next queued phase, while other attacks use branch; branch is
        // cleared in both cases.
        String next = ultimate ? finishPhases.pollFirst() : branch;
        branch = null;
        if (next == null) return false;
        // Losing the target ends the finisher and drops all its remaining phases.
        if (ultimate && aim.target(bear) == null) {
            finishPhases.clear();
            return false;
        }
        return bear.beginMove(next, MonsterActionRuntime.Origin.RIDER);
    }

    void aim(float fromAge, float age) {
        if (!controlled() || bear.actions.origin() != MonsterActionRuntime.Origin.RIDER
                || !bear.attacking()) return;
        LivingEntity target = aim.target(bear);
        if (target == null) return;
        List<CombatRigProfile.Window> windows = bear.combatRig().windows(bear.action());
        // Normal attacks stop turning once the earliest hit window of the action has started; the
        // finisher keeps tracking throughout.
        if (!ultimate && !windows.isEmpty()
                && age >= windows.stream().mapToDouble(w -> w.start()).min().orElse(0.0D)) return;
        float facing = ArzurosAttackPlan.facing(bear, target, bear.plannedMove(bear.action()), fromAge);
        // When the attack plan gives no finite facing, the bear turns straight toward the target.
        if (!Float.isFinite(facing)) facing = RideAim.yaw(bear, target);
        // Yaw moves toward the facing by at most 6 degrees per call, or 8 during the finisher.
        bear.face(Mth.m_14148_(bear.m_146908_(), facing, ultimate ? 8.0F : 6.0F));
    }

    Vec3 spacing(float fromAge) {
        LivingEntity target = aim.target(bear);
        // Spacing applies only during the finisher while attacking a target on the ground, and is
        // zero otherwise.
        return ultimate && bear.attacking() && target != null && bear.m_20096_()
                ? ArzurosAttackPlan.spacing(bear, target,
                        bear.plannedMove(bear.action()), fromAge)
                : Vec3.f_82478_;
    }

    public void tick() {
        if (!bear.m_9236_().f_46443_ && controlled()) {
            // A failed session tick ends the ride; otherwise evade stock recharges and steering
            // advances each server tick.
            if (!session.tick(bear)) { bear.finishRide(false); return; }
            bear.m_20088_().m_135381_(ArzurosEntity.RIDE_EVADES,
                    session.recharge(bear, evadeStock(), 100));
            control.tick();
        }
        if (bear.m_9236_().f_46443_ || bear.rideState() == 0) return;
        // Running out of ride time ends the ride unless the finisher is underway.
        if (bear.rideTime() <= 0 && !ultimate) { bear.finishRide(false); return; }
        bear.rideTime(Math.max(0, bear.rideTime() - 1));
        // A ready bear only counts down its time; everything below needs an attached server
        // player.
        if (ready()) return;
        LivingEntity rider = RideAttachments.rider(bear);
        if (!(rider instanceof ServerPlayer)) { bear.finishRide(false); return; }
        // Fall distance is zeroed for bear and rider each tick so the ride never builds fall
        // damage.
        bear.f_19789_ = 0.0F;
        rider.f_19789_ = 0.0F;
        bear.m_6710_(aim.target(bear));
        bear.m_21573_().m_26573_();
        // Movement sources are exclusive and checked in order: traversal, wall recovery, evade,
        // then steering.
        if (traversal.active()) {
            dodge.clear();
            traversal.tick(bear,
                    bear.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), 12),
                    bear.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 8),
                    bear.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 14),
                    this::terrainPose);
            return;
        }
        if (recoveryWindow() > 0) {
            // The wall window drops by one each tick, and RideSession.wallFinished decides when
            // the crash ends the ride.
            bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL, recoveryWindow() - 1);
            if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), wallHits()))
                bear.finishRide(true);
            return;
        }
        if (evading()) { tickEvade(); return; }
        dodge.clear();
        // Outside locomotion, such as during an attack, the running action drives the bear.
        if (!bear.locomotion()) return;
        // A launch or finisher that has come back to locomotion ends the ride as a success.
        if (finishing) { bear.finishRide(true); return; }
        RideSteering.Step movement = control.step(bear.m_146908_(), 0.36D);
        steering = movement.steering();
        bear.face(movement.yaw());
        String key = control.moving() ? "ride_run" : "ride_idle";
        if (!key.equals(bear.action())) bear.startAction(key);
        Vec3 step = movement.movement();
        if (bear.waterMovement()) bear.swimStep(step.m_82490_(0.65D));
        else {
            double landing = bear.ridingLandingDistance(step);
            // With the head blocked, a traversal is tried; if it cannot start, the bear takes a
            // zero step in place.
            if (bear.headBlocked(step)) {
                if (!traversal.tryStart(bear, step, this::terrainPose, bear::ridingBodyClear, landing))
                    traversal.move(bear, Vec3.f_82478_, this::terrainPose, bear::ridingBodyClear, landing);
            } else traversal.move(bear, step, this::terrainPose,
                    bear::ridingBodyClear, landing);
        }
        // Steps move the bear directly, so horizontal velocity is cleared; vertical velocity stays
        // on land and is zeroed in water.
        bear.m_20334_(0.0D, bear.waterMovement() ? 0.0D : bear.m_20184_().f_82480_, 0.0D);
    }

    @Override
    public boolean evading() {
        // An evade lasts while its clip age is below the clip's tick length.
        return controlled() && RideEvadeMotion.isAction(bear.action())
                && bear.actionAge(0.0F) < ArzurosAssets.get(bear.action()).ticks();
    }

    private void tickEvade() {
        // If the action is no longer the evade the dodge began with, the dodge is dropped and the
        // bear idles.
        if (!dodge.matches(bear.action())) { dodge.clear(); bear.startAction("ride_idle"); return; }
        float age = bear.actionAge(0.0F);
        var delta = dodge.advance(bear.action(), age);
        bear.face(dodge.heading());
        // Only the horizontal root motion is applied, and a blocked head cancels the step.
        Vec3 step = new Vec3(delta.x, 0.0D, delta.z);
        if (bear.headBlocked(step)) step = Vec3.f_82478_;
        if (bear.waterMovement()) bear.swimStep(step.m_82490_(0.65D));
        else traversal.move(bear, step, this::terrainPose, bear::ridingBodyClear,
                bear.ridingLandingDistance(step));
        if (dodge.matches(bear.action()) && dodge.finished(age)) {
            dodge.clear();
            bear.startAction("ride_idle");
        }
    }

    void wallCollision() {
        // Only a ride launch can hit a wall.
        if (!controlled() || !bear.action().equals("ride_launch")) return;
        RideCollision.beginWall(bear);
        finishing = false;
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL_HITS, wallHits() + 1);
        // The recovery window lasts the crash clip's length rounded up to whole ticks.
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL,
                (int) Math.ceil(ArzurosAssets.get("ride_crash").ticks()));
        Vec3 origin = bear.bonePoint("Head_00", 0.0F);
        // A ray from the head along the launch, reaching the landing distance plus two blocks,
        // finds the struck block for the sound; with no block hit, the sound plays at the head.
        BlockHitResult contact = bear.m_9236_().m_45547_(new ClipContext(origin,
                origin.m_82549_(launch.m_82490_(bear.ridingLandingDistance(launch) + 2.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bear));
        SoundEvent sound = contact.m_6662_() == HitResult.Type.BLOCK
                ? bear.m_9236_().m_8055_(contact.m_82425_()).getSoundType(bear.m_9236_(),
                contact.m_82425_(), bear).m_56775_() : SoundEvents.f_12442_;
        Vec3 point = contact.m_6662_() == HitResult.Type.BLOCK ? contact.m_82450_() : origin;
        bear.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                sound, SoundSource.HOSTILE, 2.0F, 0.7F);
        // The crash costs 2.5 percent of max health; for example, 1000 max health loses 25.
        bear.receiveStatusDamage(
                bear.m_269291_().m_269515_(), bear.m_21233_() * 0.025F);
        // The crash animation only starts if the bear survived the damage.
        if (bear.m_6084_()) bear.startAction("ride_crash");
    }

    void crashEnded() { bear.finishRide(true); }

    @Override
    public int wallHits() { return bear.m_20088_().m_135370_(ArzurosEntity.RIDE_WALL_HITS); }
    @Override
    public boolean punishing() { return ultimate; }
    @Override
    public boolean wallRecoveryLocked() {
        return RideWallRecovery.locked("arzuros",
                bear.action().equals("ride_crash"), bear.actionAge(0.0F));
    }

    public void reset() {
        session.reset(bear);
        bear.rideGauge(0);
        if (bear.actions.origin() == MonsterActionRuntime.Origin.RIDER) bear.actions.cancel();
        aim.clear();
        dodge.clear();
        bear.m_6710_(null);
        traversal.reset(bear);
        control.reset(bear.m_146908_());
        steering = 0.0F;
        launch = Vec3.f_82478_;
        finishing = false;
        ultimate = false;
        branch = null;
        finishPhases.clear();
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_EVADES, 3);
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL, 0);
        bear.m_20088_().m_135381_(ArzurosEntity.RIDE_WALL_HITS, 0);
    }

    public boolean traversing() { return traversal.active(); }

    @Override
    public int time() { return bear.rideTime(); }
    @Override
    public int gauge() { return bear.rideGauge(); }
    @Override
    public int evadeStock() { return bear.m_20088_().m_135370_(ArzurosEntity.RIDE_EVADES); }
    @Override
    public int recoveryWindow() { return bear.m_20088_().m_135370_(ArzurosEntity.RIDE_WALL); }
    @Override
    public int gesture() {
        // Codes are checked in priority order: launch, then any attack, then evade, with 0
        // otherwise.
        return bear.action().equals("ride_launch") ? 8 : bear.attacking() ? 2
                : evading() ? 3 : 0;
    }
    @Override
    public float gestureTime(float partial) { return bear.actionAge(partial); }
    @Override
    public int gestureLength() { return (int) Math.ceil(bear.actionDuration()); }
    @Override
    public float steering() { return steering; }
    @Override
    public float mountProgress(float partial) { return 1.0F; }
    @Override
    public boolean moving() { return bear.action().equals("ride_run") || evading(); }
    @Override
    public Vec3 riderPosition(float partial) {
        // The rider sits 11 model units up in Spine_00 space, moved through the posed bone and
        // then into entity space; the client adds it to the interpolated position.
        Vector3f offset = new Vector3f(0.0F, 11.0F, 0.0F);
        bear.pose(partial).solve().matrix("Spine_00").transformPosition(offset);
        bear.modelToEntity(partial).transformPosition(offset);
        return (bear.m_9236_().f_46443_ ? bear.m_20318_(partial)
                : bear.m_20182_()).m_82520_(offset.x, offset.y, offset.z);
    }
    @Override
    public Vec3 wireAnchor(int hand, int branch, float partial) {
        // Branch 0 anchors the wire at the neck; other branches use the left or right arm by hand.
        return bear.bonePoint(branch == 0 ? "Neck_00"
                : hand == 0 ? "L_Arm_01" : "R_Arm_01", partial);
    }
    @Override
    public Vec3 bindingPoint(int loop, float u, float partial) {
        // Loops 0 and 1 circle Spine_01, the rest circle Cog, with radius 1.4 across the bear's
        // facing. u from 0 to 1 is one turn; for example, u 0.25 gives (0, 1.4, 0).
        return bear.bonePoint(loop < 2 ? "Spine_01" : "Cog", partial).m_82549_(new Vec3(
                Math.cos(u * Math.PI * 2.0D) * 1.4D,
                Math.sin(u * Math.PI * 2.0D) * 1.4D, 0.0D)
                .m_82524_((float) Math.toRadians(-bear.m_146908_())));
    }
    @Override
    public double cameraHeight() { return RideCameras.height(this); }
    @Override
    public double cameraDistance() { return RideCameras.distance(this); }
}
