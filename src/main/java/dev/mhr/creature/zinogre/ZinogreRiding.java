/*
 * Lets a player ride a Zinogre: it handles mounting, turns rider commands into attacks, launches,
 * evades and finishers, and moves the monster each server tick. Ride state, time, gauge, evade
 * stock and wall counters are stored on the host and read back through the accessor methods. The
 * session, aim, steering, traversal, wall and evade helpers hold per-ride motion state, which
 * reset() clears on every mount. input() filters a command through the session and steering, then
 * starts at most one action. tick() ends or counts down the ride, then handles wall recovery,
 * launch end, terrain traversal, evades and finally steered locomotion, in that order.
 * wallImpact() turns a running launch into a crash whose recovery window tick() counts down.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.CombatVolume;
import dev.mhr.entity.ai.MonsterControlArbiter;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideMessages;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideSteering;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallMotion;
import dev.mhr.hunting.RideWallRecovery;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

public final class ZinogreRiding implements RideController {
    private final RideSession session = new RideSession();
    private final ZinogreEntity host;
    private final RideTraversal traversal = new RideTraversal();
    private final RideAim aim = new RideAim();
    private final RideWallMotion wallMotion = new RideWallMotion();
    private final RideEvadeMotion dodge = new RideEvadeMotion();
    private final RideSteering control = new RideSteering(5, 10F, 12F);
    /**
     * Last steering value from the locomotion step, reported by steering() and zeroed by reset().
     */
    private float steering;
    /**
     * finishing is set when a finisher sequence starts and makes the ride end once locomotion
     * resumes; launching is set when ride_launch begins and cleared by an evade, a crash, reset or
     * the launch action ending.
     */
    private boolean finishing, launching;
    /**
     * Heading recorded when a launch starts; a wall-egress evade is steered away from it, and it
     * is zero until the first launch.
     */
    private Vec3 launchDirection = Vec3.f_82478_;
    private static final int WALL_RECOVERY_TICKS = 60;

    public ZinogreRiding(ZinogreEntity host) {
        this.host = host;
    }

    private void terrainPose(RideTraversal.Phase phase) {
        host.terrainPose(phase, traversal.descending());
    }

    @Override
    public LivingEntity entity() {
        return host;
    }

    @Override
    public boolean controlled() {
        // State 2 is what interact() sets on a successful mount; 1 is the ready state and 0 means
        // no ride, which tick() ignores.
        return host.rideState() == 2;
    }

    @Override
    public boolean ready() {
        return host.rideState() == 1;
    }

    @Override
    public boolean launching() {
        // The flag is only meaningful while mounted, so callers see false once the monster is no
        // longer controlled.
        return controlled() && launching;
    }

    @Override
    public void endLaunchContact() {
        host.finishRide(true);
    }

    @Override
    public boolean tryReadyFromSpider() {
        return host.readyRide();
    }

    @Override
    public boolean tryReadyFromLaunch(LivingEntity attacker) {
        // The attacker is not used; readying after a launch behaves the same as readying from a
        // spider.
        return host.readyRide();
    }

    // Mounting needs an unobstructed reach to any pose volume, unless a ride transfer authorizes the player.
    @Override
    public boolean interact(ServerPlayer player) {
        // Rejects the player unless the monster is ready, the listed player checks pass, both are
        // in the same level and CommonEvents does not disable the player.
        if (!ready() || player.m_5833_() || !player.m_6084_() || player.m_20159_()
                || host.m_9236_() != player.m_9236_() || CommonEvents.disabled(player)) return false;
        // Reach is the player's entity reach attribute plus one block, compared below as a squared
        // distance.
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) + 1D;
        boolean hit = false;
        for (CombatVolume volume : host.poseVolumes(0F)) {
            AABB bounds = volume.bounds();
            Vec3 eye = player.m_146892_();
            // Clamping the eye to the box gives the box point nearest the eye; if the eye is
            // inside the box, the target is the eye itself.
            Vec3 target = new Vec3(Mth.m_14008_(eye.f_82479_, bounds.f_82288_, bounds.f_82291_),
                    Mth.m_14008_(eye.f_82480_, bounds.f_82289_, bounds.f_82292_),
                    Mth.m_14008_(eye.f_82481_, bounds.f_82290_, bounds.f_82293_));
            // A volume counts only if that nearest point is in reach and a block-collider ray from
            // the eye reaches it unobstructed; the first such volume ends the search.
            if (eye.m_82557_(target) <= reach * reach && host.m_9236_()
                    .m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) {
                hit = true;
                break;
            }
        }
        if (!hit && !RideTransfer.authorized(host, player)) return false;
        // If attaching the rider fails, nothing has been reset and the monster stays in the ready
        // state.
        if (Attachments.attach(host, "wyvern_rider", player) != Attachments.Result.ATTACHED) return false;
        // Clears the previous ride's state before entering the controlled state, so no stale
        // launch, finisher or wall counters carry over.
        reset();
        host.rideState(2, 2_000);
        // Overwrites the default stock of 3 that reset() just set.
        host.rideEvades(RideResources.stock(host));
        host.startAction("ride_idle");
        return true;
    }

    @Override
    public void input(ServerPlayer player, int command, float forward, float sideways, float yaw, boolean run) {
        // A null result rejects the input outright; otherwise the filtered values replace the raw
        // arguments.
        RideSession.Input accepted = session.accept(host, controlled(), player, command, forward, sideways, yaw, run,
                recoveryWindow(), wallRecoveryLocked(), wallHits(), evadeStock());
        if (accepted == null) return;
        forward = accepted.forward();
        sideways = accepted.sideways();
        yaw = accepted.yaw();
        run = accepted.running();
        // Dismount is checked before the rider, traversal and evade guards, so it works even
        // mid-action.
        if (command == 6) {
            host.finishRide(false);
            return;
        }
        // The steering values used from here on come from control, not from the arguments.
        if (host.controlOwner() != MonsterControlArbiter.Owner.RIDER
                || !control.accept(forward, sideways, yaw, run)) return;
        // Terrain traversal, a running evade or a finisher blocks every further command.
        if (traversal.active() || evading() || finishing) return;
        // During a wall recovery window any command that gets this far becomes a wall-egress
        // evade, whatever it was.
        if (recoveryWindow() > 0) {
            evade(true);
            return;
        }
        if (command == 3) {
            // The flag passed is whether the evade would cancel an action, the same flag evade()
            // spends with.
            if (RideResources.canEvade(host, !host.locomotion()) && host.canEvade()) evade(false);
            return;
        }
        // While launching, only dismount, evades and wall egress get through.
        if (launching) return;
        ZinogreRideActions.Direction dir = ZinogreRideActions.direction(control.forward(), control.sideways());
        // While an action plays, commands only chain combos; left is true when the signed yaw
        // difference to the aim target is negative.
        if (!host.locomotion()) {
            if (ZinogreRideActions.combo(host.action(), host.actionAge(0F), command)) {
                LivingEntity target = aim.target(host);
                boolean left = target != null && Mth.m_14177_(RideAim.yaw(host, target) - host.m_146908_()) < 0F;
                attack(ZinogreRideActions.follow(host.action(), command, dir, left), target);
            }
            return;
        }
        // From locomotion, commands 1 and 2 branch into attacks, 4 launches and 5 tries a
        // finisher; others do nothing.
        switch (command) {
            case 1:
            case 2: {
                // Searches along the steering yaw and accepts any entity, unlike the finisher
                // search, which filters by validTarget.
                LivingEntity target = aim.find(host, control.yaw(), e -> true);
                boolean left = target != null && Mth.m_14177_(RideAim.yaw(host, target) - host.m_146908_()) < 0F;
                attack(ZinogreRideActions.branch(command, dir, left), target);
                break;
            }
            case 4:
                if (host.beginMove("ride_launch")) {
                    launching = true;
                    // Recorded only when the launch move actually starts, as the heading the
                    // launch began along.
                    launchDirection = Vec3.m_82498_(0, host.m_146908_());
                }
                break;
            case 5:
                // Needs a full gauge of 100; it is emptied only if a target exists and the
                // finisher sequence starts, otherwise it is kept.
                if (gauge() >= 100) {
                    LivingEntity target = finisherTarget();
                    if (target != null && attack(ZinogreRideActions.finisher(), target)) {
                        host.rideGauge(0);
                        finishing = true;
                    }
                }
                break;
        }
    }

    private boolean attack(List<String> sequence, LivingEntity target) {
        // Commits the new target before starting and restores the previous one if the host
        // refuses, so a failed attack leaves aim unchanged; an empty sequence changes nothing.
        if (sequence.isEmpty()) return false;
        LivingEntity previous = aim.target(host);
        aim.commit(host, target);
        if (!host.beginMountedSequence(sequence)) {
            aim.commit(host, previous);
            return false;
        }
        // On success it turns at most 18 degrees toward the target, except when the sequence opens
        // with ride_battle_turn.
        if (target != null && !sequence.get(0).equals("ride_battle_turn"))
            host.face(Mth.m_14148_(host.m_146908_(), RideAim.yaw(host, target), 18F));
        return true;
    }

    private LivingEntity finisherTarget() {
        // Prefer the current aim target; otherwise choose the nearest found along the four horizontal axes.
        LivingEntity current = aim.target(host);
        if (current != null) return current;
        LivingEntity best = null;
        for (float yaw : new float[]{0, 90, 180, 270}) {
            LivingEntity next = aim.find(host, yaw, host::validTarget);
            // Squared distances are compared with a strict less-than, so on a tie the earlier axis
            // wins.
            if (next != null && (best == null || host.m_20280_(next) < host.m_20280_(best))) best = next;
        }
        return best;
    }

    boolean finishing() {
        return finishing;
    }

    @Override
    public boolean punishing() {
        return finishing;
    }

    private void evade(boolean wallEgress) {
        // Both a wall egress and an evade out of a playing action count as cancels when the evade
        // is spent.
        boolean cancel = wallEgress || !host.locomotion();
        RideEvadeMotion.Choice choice = RideEvadeMotion.choose(host.m_146908_(), control.yaw(),
                control.forward(), control.sideways());
        Vec3 wish = control.intent();
        // A wall egress with almost no stick input (squared length under 0.001) or input leaning
        // along the launch (dot above 0.1) is redirected straight away from the launch; for
        // example, launching toward +Z with the stick forward gives a dot of 1, so the evade goes
        // toward -Z.
        if (wallEgress && (wish.m_82556_() < 1.0E-3D || wish.m_82541_().m_82526_(launchDirection) > 0.1D)) {
            Vec3 away = launchDirection.m_82490_(-1D);
            // The yaw comes from atan2(-x, z); for away = (0, 0, -1) this gives 180 degrees, used
            // with full forward input.
            choice = RideEvadeMotion.choose(host.m_146908_(),
                    (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)), 1F, 0F);
        }
        ZinogreAssets.Action clip = ZinogreAssets.get(choice.action());
        // If the host refuses the evade action, nothing is spent and no state changes.
        if (!host.startAction(choice.action())) return;
        aim.clear();
        host.m_6710_(null);
        // The evade is driven by the clip's own root motion over its tick length, scaled from
        // model units to blocks.
        dodge.beginNative(choice, clip.ticks(), ZinogreAssets.MODEL_TO_BLOCKS, clip.clip()::rootDelta);
        host.face(choice.heading());
        host.rideEvades(RideResources.spend(host, cancel));
        // Zeroing the window ends any wall recovery, so tick() stops the crash handling.
        host.rideWall(0);
        launching = false;
    }

    public void tick() {
        // Server-side and mounted only: a failed session tick ends the ride; otherwise the evade
        // stock recharges and the steering state advances.
        if (!host.m_9236_().f_46443_ && controlled()) {
            if (!session.tick(host)) { host.finishRide(false); return; }
            host.rideEvades(session.recharge(host, evadeStock(), 100));
            control.tick();
        }
        // From here on the code runs on the server for any nonzero state, ready included.
        if (host.m_9236_().f_46443_ || host.rideState() == 0) return;
        // An expired timer ends the ride only when no finisher is running, so a finisher can
        // outlast the timer.
        if (!host.m_6084_() || host.hudCaptured() || time() <= 0 && !finishing) { host.finishRide(false); return; }
        host.rideTime(Math.max(0, time() - 1));
        // A ready monster only counts down its timer.
        if (ready()) return;
        LivingEntity rider = RideAttachments.rider(host);
        if (rider == null || !rider.m_6084_() || rider.m_9236_() != host.m_9236_() || rider.m_5833_()) { host.finishRide(false); return; }
        // The host's target is re-synced from the aim every tick; a null aim clears it.
        host.m_6710_(aim.target(host));
        if (finishing && !host.locomotion()) trackFinisher();
        host.f_19789_ = 0F;
        for (Entity passenger : host.m_20197_()) passenger.f_19789_ = 0F;
        // While recovering from a crash, the crash's root motion and turn drive the monster,
        // velocity is zeroed and nothing later in the tick runs.
        if (recoveryWindow() > 0) {
            if (host.action().equals("ride_crash")) {
                float crashAge = host.actionAge(0F);
                // Root motion from the clip start to the current age, converted to blocks, with
                // its vertical part dropped below.
                Vector3f crashMove = ZinogreAssets.rootDelta("ride_crash", 0F, crashAge)
                        .mul(ZinogreAssets.MODEL_TO_BLOCKS);
                wallMotion.advance(host, new Vec3(crashMove.x, 0D, crashMove.z),
                        ZinogrePoses.turnDelta("ride_crash", 0F, crashAge));
                // Hold the current heading; the clip's turn is handed to the wall motion instead.
                host.face(host.m_146908_());
            }
            host.m_20256_(Vec3.f_82478_);
            // Counts down one per tick; a crash clip of 30.5 ticks starts the window at 31, so it
            // reaches zero 31 ticks after impact unless an evade clears it first.
            host.rideWall(recoveryWindow() - 1);
            // wallHits was already incremented by wallImpact.
            if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), wallHits()))
                host.finishRide(true);
            return;
        }
        // When the launch action has ended or been replaced without a crash, the flag is dropped
        // and idle resumes.
        if (launching && !host.action().equals("ride_launch")) {
            launching = false;
            host.startAction("ride_idle");
            return;
        }
        if (traversal.active()) {
            dodge.clear();
            // Traversal owns all movement while active; the start, air and landing phase lengths
            // come from the host, given 12, 8 and 14 as passed.
            traversal.tick(host, host.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), 12),
                    host.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 8),
                    host.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 14),
                    this::terrainPose);
            return;
        }
        if (evading()) {
            tickEvade();
            return;
        }
        dodge.clear();
        // While an action plays, its own motion runs and steering is skipped.
        if (!host.locomotion()) return;
        if (finishing) {
            // The finisher has finished once locomotion resumes, which ends the ride.
            host.finishRide(true);
            return;
        }
        RideSteering.Step steering = control.step(host.m_146908_(), 0.36);
        this.steering = steering.steering();
        host.face(steering.yaw());
        // Run or idle is chosen every tick from whether steering reports movement.
        host.startAction(control.moving() ? "ride_run" : "ride_idle");
        if (host.waterMovement()) {
            // In water the step is scaled to 65% and skipped entirely if the head is blocked.
            if (!host.headBlocked(steering.movement())) host.swimStep(steering.movement().m_82490_(0.65D));
        } else {
            Vec3 movement = steering.movement();
            double landing = host.terrainLandingDistance(movement);
            // leap is a 1.2-block probe along the movement direction, zero when movement is almost
            // nil.
            Vec3 leap = movement.m_165925_() < 1.0E-4D
                    ? Vec3.f_82478_ : movement.m_82541_().m_82490_(1.2D);
            // A blocked probe first tries to start a terrain traversal; if one starts, this tick
            // ends there.
            if (host.headBlocked(leap) && traversal.tryStart(host, leap, this::terrainPose,
                    host::terrainBodyClear, landing)) return;
            // A blocked real step still runs traversal, with zero movement.
            if (host.headBlocked(movement)) traversal.move(host, Vec3.f_82478_, this::terrainPose,
                    host::terrainBodyClear, landing);
            else traversal.move(host, movement, this::terrainPose, host::terrainBodyClear, landing);
        }
        // Horizontal velocity is cleared after walking; vertical velocity is kept on land and
        // zeroed in water. This is skipped when a traversal has just started.
        if (!traversal.active()) host.m_20334_(0D, host.waterMovement() ? 0D : host.m_20184_().f_82480_, 0D);
    }

    private void trackFinisher() {
        LivingEntity target = aim.target(host);
        if (target == null) return;
        float desired = RideAim.yaw(host, target);
        // Turns up to 24 degrees a tick toward the target, except during roar and any back_slam
        // action.
        if (!host.action().equals("roar") && !host.action().startsWith("back_slam"))
            host.face(Mth.m_14148_(host.m_146908_(), desired, 24F));
        // Closes in only on the ground, outside airborne actions and roar, and when farther than 8
        // blocks (64 squared).
        if (!host.m_20096_() || ZinogrePoses.airborne(host.action()) || host.action().equals("roar")
                || host.m_20280_(target) <= 64D) return;
        Vec3 step = target.m_20182_().m_82546_(host.m_20182_()).m_82542_(1D, 0D, 1D).m_82541_().m_82490_(0.18D);
        // Steps 0.18 blocks horizontally toward the target only if the head is clear and the
        // destination is supported.
        if (!host.headBlocked(step) && ZinogreReposition.supported(host, host.m_20182_().m_82549_(step)))
            host.m_6478_(MoverType.SELF, step);
    }

    Vec3 finisherStep(Vec3 nativeStep) {
        LivingEntity target = aim.target(host);
        // Outside a finisher's back_slam actions, or without a target, the clip's own step is used
        // unchanged.
        if (!finishing || target == null || !host.action().startsWith("back_slam")) return nativeStep;
        // From age 4 of back_slam_end onward the native motion takes over again.
        if (host.action().equals("back_slam_end") && host.actionAge(0F) >= 4F) return nativeStep;
        // Samples the contact point halfway through back_slam_end and converts it into an offset
        // relative to the entity.
        Vector3f contact = ZinogrePoses.sample("back_slam_end", 0.5F, host.actionBlend(), host.motionPowered())
                .solve().position("Spine_00");
        host.modelToEntity(0F).transformPosition(contact);
        // Steer so the slam's Spine_00 contact point lands on the target's center.
        Vec3 landing = target.m_20191_().m_82399_().m_82546_(
                new Vec3(contact.x, 0D, contact.z));
        Vec3 toLanding = landing.m_82546_(host.m_20182_()).m_82542_(1D, 0D, 1D);
        // The guided step is capped per tick: 0.28 blocks in back_slam_start and 0.48 otherwise;
        // for example, a 2-block gap during the start action yields 0.28, while a 0.2-block gap is
        // taken whole, so the step stops on the landing point.
        double speed = host.action().equals("back_slam_start") ? 0.28D : 0.48D;
        Vec3 guided = toLanding.m_82553_() > speed ? toLanding.m_82541_().m_82490_(speed) : toLanding;
        return host.headBlocked(guided) ? Vec3.f_82478_ : guided;
    }

    @Override
    public boolean evading() {
        // True only while the current action is an evade action younger than its clip's length.
        return controlled() && RideEvadeMotion.isAction(host.action())
                && host.actionAge(0F) < ZinogreAssets.get(host.action()).ticks();
    }

    private void tickEvade() {
        // If the action was replaced, the dodge is dropped and idle resumes.
        if (!dodge.matches(host.action())) {
            dodge.clear();
            host.startAction("ride_idle");
            return;
        }
        float age = host.actionAge(0F);
        Vector3f delta = dodge.advance(host.action(), age);
        host.face(dodge.heading());
        Vec3 step = new Vec3(delta.x, 0D, delta.z);
        // A blocked head cancels this tick's step but keeps the dodge running.
        if (host.headBlocked(step)) step = Vec3.f_82478_;
        if (host.waterMovement()) host.swimStep(step.m_82490_(0.65D));
        else traversal.move(host, step, this::terrainPose, host::terrainBodyClear, host.terrainLandingDistance(step));
        // Idle resumes once the dodge reports its clip finished.
        if (dodge.matches(host.action()) && dodge.finished(age)) {
            dodge.clear();
            host.startAction("ride_idle");
        }
    }

    /**
     * Handles a launch running into a wall: starts the crash stagger and its recovery window.
     */
    public void wallImpact(Vec3 command) {
        // Only a running, mounted launch outside a recovery window crashes, so one impact counts
        // once.
        if (!controlled() || !launching || recoveryWindow() > 0) return;
        launching = false;
        host.cancelMovement();
        // tick() relies on this increment having happened before it checks wallFinished.
        host.rideWallHits(wallHits() + 1);
        wallMotion.begin(host);
        host.startAction("ride_crash");
        // The window lasts the crash clip's length rounded up to whole ticks.
        host.rideWall((int) Math.ceil(ZinogreAssets.get("ride_crash").ticks()));
        LivingEntity rider = RideAttachments.rider(host);
        // Casts from the monster's mid-height along the command direction, out to its width plus 2
        // blocks; a block hit gets particles 0.06 off the hit face and a sound.
        Vec3 from = host.m_20182_().m_82520_(0D, host.m_20206_() * 0.5D, 0D);
        BlockHitResult surface = host.m_9236_().m_45547_(new ClipContext(from,
                from.m_82549_(command.m_82541_().m_82490_(host.m_20205_() + 2F)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
        if (surface.m_6662_() == HitResult.Type.BLOCK && host.m_9236_() instanceof ServerLevel level) {
            Vec3 spark = surface.m_82450_().m_82549_(Vec3.m_82528_(
                    surface.m_82434_().m_122436_()).m_82490_(0.06D));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    level.m_8055_(surface.m_82425_())), spark.f_82479_, spark.f_82480_, spark.f_82481_,
                    28, 0.6D, 0.45D, 0.25D, 0.12D);
            level.m_5594_(null, surface.m_82425_(), SoundEvents.f_12442_,
                    SoundSource.HOSTILE, 1.8F, 0.7F);
        }
        if (rider instanceof ServerPlayer player) {
            // Player riders join the hunt and are told the new hit count.
            host.hunt.participate(player);
            RideMessages.wall(player, wallHits());
        }
        // Apply this source even if ordinary invulnerability ticks remain.
        int immunity = host.f_19802_;
        host.f_19802_ = 0;
        try {
            // Damage is 2.5% of host.m_21233_().
            host.receiveStatusDamage(host.m_269291_().m_269515_(),
                    host.m_21233_() * 0.025F);
        } finally { host.f_19802_ = Math.max(immunity, host.f_19802_); }
    }

    public void reset() {
        session.reset(host);
        host.rideGauge(0);
        aim.clear();
        dodge.clear();
        host.m_6710_(null);
        traversal.reset(host);
        control.reset(host.m_146908_());
        steering = 0F;
        // Default stock; interact() replaces it right after with RideResources.stock.
        host.rideEvades(3);
        host.rideWall(0);
        host.rideWallHits(0);
        launching = false;
        finishing = false;
        launchDirection = Vec3.f_82478_;
    }
    public boolean traversing() {
        return traversal.active();
    }

    @Override public boolean wallRecoveryLocked() {
        return RideWallRecovery.locked("zinogre", host.action().equals("ride_crash"),
                host.actionAge(0F));
    }

    @Override
    public int time() {
        return host.rideTime();
    }

    @Override
    public int gauge() {
        return host.rideGauge();
    }

    @Override
    public int evadeStock() {
        return host.rideEvades();
    }

    @Override
    public int recoveryWindow() {
        return host.rideWall();
    }

    @Override
    public int wallHits() {
        return host.rideWallHits();
    }

    @Override
    public int gesture() {
        // Checked in order: launch gives 8, attacking 2, evading 3, and 0 otherwise.
        return host.action().equals("ride_launch") ? 8 : host.attacking() ? 2 : evading() ? 3 : 0;
    }

    @Override
    public float gestureTime(float pt) {
        return host.actionAge(pt);
    }

    @Override
    public int gestureLength() {
        return (int) Math.ceil(ZinogreAssets.get(host.action()).ticks());
    }

    @Override
    public float steering() {
        return steering;
    }

    @Override
    public float mountProgress(float pt) {
        // Always 1, so the mount is reported as already complete.
        return 1F;
    }

    @Override
    public boolean moving() {
        // Counts as moving while running or evading.
        return host.action().equals("ride_run") || evading();
    }

    // The seat sits 11 model units above the Spine_00 bone.
    @Override
    public Vec3 riderPosition(float pt) {
        Vector3f seat = new Vector3f(0F, 11F, 0F);
        // The seat offset goes through the Spine_00 bone matrix, then the model-to-entity
        // transform, and is finally added to the position: on the client the position at pt, on
        // the server the current one.
        host.solvedPose(pt).matrix("Spine_00").transformPosition(seat);
        host.modelToEntity(pt).transformPosition(seat);
        return (host.m_9236_().f_46443_ ? host.m_20318_(pt) : host.m_20182_()).m_82520_(seat.x, seat.y, seat.z);
    }

    @Override
    public Vec3 wireAnchor(int hand, int crossbow, float pt) {
        // With crossbow 0 the wire attaches to Neck_00; otherwise hand 0 uses the left arm and any
        // other hand the right.
        return host.bonePoint(crossbow == 0 ? "Neck_00" : hand == 0 ? "L_Arm_01" : "R_Arm_01", pt);
    }

    @Override
    public Vec3 bindingPoint(int handler, float angle, float pt) {
        // angle is in turns around a 1.4-block ring across the monster's facing. For example, 0.25
        // gives (0, 1.4, 0).
        return host.bonePoint(handler < 2 ? "Spine_01" : "Cog", pt).m_82549_(new Vec3(
                Math.cos(angle * Math.PI * 2.0D) * 1.4D, Math.sin(angle * Math.PI * 2.0D) * 1.4D, 0D)
                .m_82524_((float) Math.toRadians(-host.m_146908_())));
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
    public Vec3 cameraOffset(float pt) {
        double age = host.actionAge(pt);
        // Sideways shake during wall recovery: a sine of age times 1.8, damped by exp(-age / 9)
        // with 0.12-block amplitude, so by age 9 the envelope is about 0.044.
        return recoveryWindow() > 0 ? new Vec3(Math.sin(age * 1.8D) * Math.exp(-age / 9.0D) * 0.12D, 0D, 0D)
                : Vec3.f_82478_;
    }
}
