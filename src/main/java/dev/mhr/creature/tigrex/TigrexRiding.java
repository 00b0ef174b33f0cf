/*
 * Runs a Tigrex through a mounted-combat cycle. Mounting hits, or a launch or spider call, put it
 * in a ready state (HUNT_STATE 1). A player interaction then mounts it (HUNT_STATE 2), and tick
 * drives the controlled phase until ride time, punisher ticks, a wall stop, the finisher or an
 * exit command ends it. input stores the rider's clamped stick, yaw and run flag and starts
 * attacks, evades, launches or the multi-phase finisher; tick consumes those fields to steer, move
 * through RideTraversal, advance actions and step the finisher. State the client reads sits in the
 * tigrex's synced data keys, while combo branch, finisher phase and timers are plain fields here.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.tigrex.TigrexEntity.Action;
import dev.mhr.hunting.MountPath;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideMessages;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallRecovery;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Exclusive mounted combat controller for one Tigrex. */
public final class TigrexRiding implements RideController {
    /**
     * Accepts and ages rider input, runs per-tick session checks and recharges evades; exit resets
     * it.
     */
    private final RideSession session = new RideSession();
    /**
     * Holds the committed attack target; cleared on exit and on load.
     */
    private final RideAim aim = new RideAim();
    /**
     * Runs terrain steps. While active, input ignores every command except 6, and tick only drives
     * the step.
     */
    private final RideTraversal traversal = new RideTraversal(TigrexEntity.TERRAIN_POLICY);
    private final TigrexEntity tigrex;
    /**
     * buildup sums damage from mounting hits until it reaches 40. forward and sideways are stick
     * values clamped to [-1, 1]. inputYaw is the rider's wrapped yaw in degrees.
     */
    private float buildup, forward, sideways, inputYaw;
    /**
     * cooldown blocks readying and is set to 6000 on exit or ready timeout; readyTicks starts at
     * 300; evadeTicks starts at 8 and launchTicks at 40; walls counts wall impacts in this ride;
     * finisher is 0 when no finisher runs.
     */
    private int cooldown, evadeTicks, readyTicks, launchTicks, walls, finisher;
    /**
     * Finisher phases: TURN, RUSH, SWEEP, then RETREAT, or APPROACH_TURN into APPROACH, before AIM
     * and ROAR; ROAR ends the ride.
     */
    private static final int FINISH_TURN = 1, FINISH_RUSH = 2, FINISH_SWEEP = 3, FINISH_RETREAT = 4, FINISH_AIM = 5,
            FINISH_ROAR = 6, FINISH_APPROACH_TURN = 7, FINISH_APPROACH = 8;
    /**
     * Ticks spent in FINISH_APPROACH, capped at 120 by approachFinisherTarget.
     */
    private int approachTicks;
    /**
     * Target whose horizontal velocity is estimated by finite differences in finisherTarget.
     */
    private LivingEntity motionTarget;
    private Vec3 motionPosition = Vec3.f_82478_, targetVelocity = Vec3.f_82478_;
    /**
     * motionTick is the tigrex tick count when motionPosition was last sampled.
     */
    private int motionTick, finishWindow;
    /**
     * pendingRoar defers a roar attack until a ride turn has finished and the action is free
     * again.
     */
    private boolean running, pendingRoar;
    /**
     * Current combo branch; tick resets it to NONE whenever the action is free.
     */
    private TigrexRideMoves.Branch branch = TigrexRideMoves.Branch.NONE;
    /**
     * evade is the world-space evade direction. launch is the horizontal unit direction of the
     * last launch, also used to push evades away from a wall.
     */
    private Vec3 evade = Vec3.f_82478_, launch = Vec3.f_82478_;
    /**
     * Reference start of the wall window in the camera shake formula.
     */
    private static final int WALL_RECOVERY_TICKS = 60;

    /** Returns to idle when a terrain step ends, otherwise poses for the current step phase. */
    private void terrainPose(RideTraversal.Phase phase) {
        // Phase NONE means the terrain step finished; stick and run state are cleared so stale
        // input does not resume running.
        if (phase == RideTraversal.Phase.NONE) {
            sideways = 0; forward = 0; running = false; session.clearInput();
            tigrex.change(Action.RIDE_IDLE);
        } else tigrex.terrainPose(phase, traversal.descending());
    }

    TigrexRiding(TigrexEntity tigrex) { this.tigrex = tigrex; }
    @Override public LivingEntity entity() { return tigrex; }
    /**
     * HUNT_STATE 2 means controlled, 1 means ready, and 0 (set on exit, timeout and load) means
     * neither.
     */
    @Override public boolean controlled() { return tigrex.m_20088_().m_135370_(TigrexEntity.HUNT_STATE) == 2; }
    @Override public boolean ready() { return tigrex.m_20088_().m_135370_(TigrexEntity.HUNT_STATE) == 1; }
    boolean busy() { return controlled() || ready(); }
    @Override public int time() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_TIME); }
    @Override public int gauge() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_GAUGE); }
    /** Synced evade stock. */
    @Override public int evadeStock() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_EVADES); }
    @Override public int recoveryWindow() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_WALL); }
    /** Whether the wall-impact stagger still locks the recovery. */
    @Override public boolean wallRecoveryLocked() {
        // Locked only while the action is RIDE_WALL; the rest of the check depends on its action
        // time.
        return RideWallRecovery.locked("tigrex", tigrex.action() == TigrexEntity.Action.RIDE_WALL, tigrex.actionTime(0));
    }
    @Override public int wallHits() { return walls; }
    @Override public int gesture() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_GESTURE); }
    @Override public float gestureTime(float partial) {
        // Ticks since the gesture started plus the partial tick; start 1000, now 1010, partial .5
        // gives 10.5.
        return tigrex.m_9236_().m_46467_() - tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_GESTURE_START) + partial;
    }
    @Override public int gestureLength() { return tigrex.m_20088_().m_135370_(TigrexEntity.RIDE_GESTURE_LENGTH); }
    /** Signed turn toward the input yaw, at full deflection from 45 degrees. */
    @Override public float steering() {
        // Wrapped yaw difference divided by 45 and clamped: inputYaw 30 against body yaw 0 gives
        // .667; 90 gives 1.
        return controlled() ? Mth.m_14036_(Mth.m_14177_(inputYaw - tigrex.m_146908_()) / 45F, -1F, 1F) : 0F;
    }
    @Override public float mountProgress(float partial) {
        // Reaches 1 exactly 36 ticks after MOUNT_START, matching the 36-tick mount gesture set in
        // interact.
        return Mth.m_14036_((tigrex.m_9236_().m_46467_() - tigrex.m_20088_().m_135370_(TigrexEntity.MOUNT_START) + partial)
                / 36F, 0F, 1F);
    }
    @Override public boolean moving() { return tigrex.action() == TigrexEntity.Action.RIDE_RUN; }
    @Override public boolean starting() { return mounting() || tigrex.action() == TigrexEntity.Action.RIDE_START; }
    @Override public boolean punishing() { return finishing(); }
    @Override public boolean launching() { return controlled() && launchTicks > 0; }
    boolean finishing() { return controlled() && finisher > 0; }
    boolean finishingRush() { return finishing() && finisher == FINISH_RUSH; }
    /**
     * Matches by name prefix, so any action named RIDE_EVADE_ counts.
     */
    private boolean evadeAction() { return tigrex.action().name().startsWith("RIDE_EVADE_"); }
    public boolean traversing() { return traversal.active(); }
    /**
     * True only until the evade clip's action time reaches its motion duration.
     */
    @Override public boolean evading() { return controlled() && evadeAction() && tigrex.actionTime(0F) < tigrex.motionDuration(); }

    /** Records the rider gesture id with its start tick and length. */
    private void gesture(int id, int length) {
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GESTURE, id);
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GESTURE_START, tigrex.m_9236_().m_46467_());
        // Length is stored as at least 1 tick.
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GESTURE_LENGTH, Math.max(1, length));
    }

    /** While controlled, follows the mount path from the mount origin onto the back surface. */
    @Override public Vec3 riderPosition(float partial) {
        // Back-surface seat; it is returned directly when not controlled.
        Vec3 seat = tigrex.backSurface(partial);
        Vector3f origin = tigrex.m_20088_().m_135370_(TigrexEntity.MOUNT_ORIGIN);
        // MOUNT_ORIGIN is relative to the tigrex, so the path starts where the player stood and
        // ends on the seat once progress reaches 1.
        return controlled() ? MountPath.position(tigrex.m_20182_().m_82520_(origin.x, origin.y, origin.z), seat, mountProgress(partial)) : seat;
    }

    @Override public Vec3 wireAnchor(int hand, int branch, float partial) {
        // Branch 0 anchors to the neck; otherwise hand 0 uses the left upper arm and any other
        // hand the right, 2 units up in bone space.
        return tigrex.bonePoint(branch == 0 ? "neck_0" : hand == 0 ? "L_upper_arm" : "R_upper_arm",
                new Vector3f(0F, 2F, 0F), partial);
    }

    /** Points on binding rings of radius 5 around the body and neck. */
    @Override public Vec3 bindingPoint(int loop, float u, float partial) {
        // u from 0 to 1 sweeps a full circle; loop 0 sits at z -4 on the body, loop 1 at z 4 on
        // the body, and loops 2 and up at z 4 on the neck.
        double angle = u * Math.PI * 2;
        return tigrex.bonePoint(loop < 2 ? "body" : "neck_0", new Vector3f((float) Math.cos(angle) * 5F,
                (float) Math.sin(angle) * 5F, loop == 0 ? -4F : 4F), partial);
    }

    @Override public double cameraHeight() { return RideCameras.height(this); }
    @Override public double cameraDistance() { return RideCameras.distance(this); }
    /** Clamp only the authored Ride_Cam displacement, then add a decaying wall
        shake. */
    @Override public Vec3 cameraOffset(float partial) {
        if (!controlled()) return Vec3.f_82478_;
        Matrix4f[] pose = tigrex.poseMatrices(partial);
        int camera = TigrexCombatRig.SKELETON.index("Ride_Cam");
        int root = TigrexCombatRig.SKELETON.index("root");
        // The authored offset is the Ride_Cam bone translation minus the root translation in the
        // current pose.
        Vector3f source = pose[camera].getTranslation(new Vector3f())
                .sub(pose[root].getTranslation(new Vector3f()));
        double sourceLength = source.length();
        // Caps the offset length at .75; a length of 1.5 is scaled by .5.
        if (sourceLength > .75) source.mul((float) (.75 / sourceLength));
        // Time since the window would have started at WALL_RECOVERY_TICKS. With a window of 51 and
        // partial 0 this is 9, so the amplitude is .16 times e^-1, about .059.
        double shockwave = WALL_RECOVERY_TICKS - recoveryWindow() + partial;
        double shake = recoveryWindow() > 0 ? Math.sin(shockwave * 1.8) * Math.exp(-shockwave / 9) * .16 : 0;
        // Vertical shake is half the horizontal shake.
        return new Vec3(source.x + shake, source.y + shake * .5, source.z);
    }

    @Override public boolean tryReadyFromLaunch(LivingEntity attacker) {
        // Already ready counts as success, so repeat calls do not restart the window.
        if (ready()) return true;
        if (cooldown > 0 || busy() || tigrex.life.busy()
                || !tigrex.m_6084_() || !tigrex.m_20096_()) return false;
        // Same ready entry as a buildup in damage: reset buildup and gauge, open a 300-tick
        // window, set HUNT_STATE 1 and play RIDE_READY_START.
        buildup = 0;
        readyTicks = 300;
        tigrex.m_6710_(null);
        tigrex.m_21573_().m_26573_();
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE, 0);
        tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 1);
        tigrex.change(TigrexEntity.Action.RIDE_READY_START);
        return true;
    }

    /** Readies the mount on the server unless it is knocked down or protected from control. */
    @Override public boolean tryReadyFromSpider() {
        // Client-side calls and creatures already ready or controlled are refused before the
        // shared launch checks.
        if (tigrex.m_9236_().f_46443_ || ready() || controlled()
                || tigrex.nativeKnockdownPose() || StatusEngine.protectedFromControl(tigrex)) return false;
        // Passes the tigrex itself as attacker; the launch path does not read that argument.
        return tryReadyFromLaunch(tigrex);
    }

    /** Drains ride time while mounted; otherwise mounting hits build up toward the ready state. */
    void damage(DamageSource source, float amount) {
        if (controlled()) {
            // While mounted, damage drains ride time at 4 ticks per point, truncated: 7.6 damage
            // removes 30 ticks, floored at 0.
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_TIME, Math.max(0, time() - (int) (amount * 4)));
            return;
        }
        if (cooldown > 0 || busy() || tigrex.life.busy()
                || RideRules.suppressesReadyBuildup(source)) return;
        Entity attacker = source.m_7639_();
        // A mounting hit comes either from an entity with a ride controller or from a ServerPlayer
        // in the air with positive f_19789_.
        boolean mountingHit = RideControllers.of(attacker) != null ||
                attacker instanceof ServerPlayer player && !player.m_20096_() && player.f_19789_ > 0;
        if (!mountingHit) return;
        // Hits of 15, 15 and 12 reach 42 and ready the tigrex; if the ground check fails, the
        // buildup is kept and the next hit retries.
        buildup += amount;
        if (buildup >= 40 && tigrex.m_20096_()) {
            buildup = 0;
            readyTicks = 300;
            tigrex.m_6710_(null);
            tigrex.m_21573_().m_26573_();
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE, 0);
            tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 1);
            tigrex.change(TigrexEntity.Action.RIDE_READY_START);
        }
    }

    @Override public boolean interact(ServerPlayer player) {
        // Only a ready tigrex can be mounted, by a living, unmounted, non-spectator player in the
        // same level who is not disabled.
        if (!ready() || !player.m_6084_() || player.m_20159_() || player.m_5833_()
                || player.m_9236_() != tigrex.m_9236_() || CommonEvents.disabled(player)) return false;
        // Unauthorized players must also make capture contact within 5 of a point .7 above their
        // feet.
        if (!RideTransfer.authorized(tigrex, player)
                && !tigrex.captureContact(player.m_20182_().m_82520_(0, .7, 0), 5)) return false;
        // The player's offset is stored before mounting so riderPosition starts the mount path
        // from where the player stood.
        Vec3 seat = player.m_20182_().m_82546_(tigrex.m_20182_());
        tigrex.m_20088_().m_135381_(TigrexEntity.MOUNT_ORIGIN, new Vector3f((float) seat.f_82479_, (float) seat.f_82480_, (float) seat.f_82481_));
        tigrex.m_20088_().m_135381_(TigrexEntity.MOUNT_START, tigrex.m_9236_().m_46467_());
        // If mounting fails, the origin and start tick are already written, but HUNT_STATE stays 1
        // and the tigrex remains ready.
        if (!RideAttachments.mount(tigrex, player)) return false;
        tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 2);
        // A fresh ride gets 2000 ticks of time, an empty gauge, a full evade stock from
        // RideResources and no wall window.
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_TIME, 2000);
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE, 0);
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_EVADES, RideResources.stock(tigrex));
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_WALL, 0);
        tigrex.participate(player);
        // inputYaw starts at body yaw so the first controlled tick does not steer.
        inputYaw = tigrex.m_146908_(); session.clearInput(); walls = 0; finisher = 0;
        branch = TigrexRideMoves.Branch.NONE; finishWindow = 0;
        // Mount gesture 7 runs for the same 36 ticks as mountProgress.
        gesture(7, 36);
        return true;
    }

    @Override public void input(ServerPlayer player, int command, float forward, float sideways, float yaw, boolean running) {
        // During a terrain step only the exit command 6 gets through.
        if (traversal.active() && command != 6) return;
        // The session may reject the input (null) or rewrite its values; the parameters are
        // overwritten with the accepted ones.
        RideSession.Input accepted = session.accept(tigrex, controlled(), player, command, forward, sideways,
                yaw, running, recoveryWindow(), wallRecoveryLocked(), walls, evadeStock());
        if (accepted == null) return;
        forward = accepted.forward();
        sideways = accepted.sideways();
        yaw = accepted.yaw();
        running = accepted.running();
        // Stored values are clamped to [-1, 1] and the yaw is wrapped to degrees.
        this.forward = Mth.m_14036_(forward, -1, 1);
        this.sideways = Mth.m_14036_(sideways, -1, 1);
        inputYaw = Mth.m_14177_(yaw);
        this.running = running;
        // Command codes: 6 exits, 1 and 2 attack, 3 evades, 5 starts the finisher, 4 launches. The
        // others apply only outside the start phase, the finisher and a launch.
        if (command == 6) exit();
        else if (command != 0 && !starting() && finisher <= 0 && launchTicks <= 0) {
            // A running evade swallows further commands until it ends.
            if (evadeAction()) return;
            else if (command == 1 || command == 2) {
                acceptAttack(command, TigrexRideMoves.direction(this.forward, this.sideways));
            }
            else if (command == 3
                    && RideResources.canEvade(tigrex, recoveryWindow() > 0 || !TigrexEntity.free(tigrex.action()))
                    && evadeTicks == 0) {
                pendingRoar = false;
                branch = TigrexRideMoves.Branch.NONE;
                tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_EVADES, RideResources.spend(tigrex, recoveryWindow() > 0
                        || !TigrexEntity.free(tigrex.action())));
                evadeTicks = 8;
                // Rotates the stick into world space by inputYaw: forward 1 at yaw 90 gives (-1,
                // 0, 0).
                evade = new Vec3(this.sideways, 0, this.forward).m_82524_(-inputYaw * 0.017453292F);
                // With no stick input the evade goes backward, using the look direction with x and
                // z negated.
                if (evade.m_82556_() < .01) evade = tigrex.m_20154_().m_82542_(-1, 0, -1);
                evade = evade.m_82541_();
                // In a wall window, an evade pointing toward the wall (dot with launch above .1)
                // is replaced by straight back from the launch.
                if (recoveryWindow() > 0 && evade.m_82526_(launch) > .1) evade = launch.m_82490_(-1);
                // Evading cancels the wall window.
                tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_WALL, 0);
                // In the tigrex's local frame, the larger of x and z picks the action; positive x
                // is LEFT and positive z is FORWARD.
                Vec3 local = evade.m_82524_((float) Math.toRadians(tigrex.m_146908_()));
                Action action = Math.abs(local.f_82479_) > Math.abs(local.f_82481_)
                        ? (local.f_82479_ > 0 ? Action.RIDE_EVADE_LEFT : Action.RIDE_EVADE_RIGHT)
                        : (local.f_82481_ > 0 ? Action.RIDE_EVADE_FORWARD : Action.RIDE_EVADE_BACK);
                tigrex.change(action);
                // Clip length in ticks is motionDuration times 20 divided by motionRate: .9 s at
                // rate 1.5 gives 12 ticks.
                int duration = Math.max(1, (int) Math.ceil(tigrex.motionDuration() * 20 / tigrex.motionRate()));
                // Gesture ids: 4 right, 5 left, 3 forward, 6 back.
                gesture(action == Action.RIDE_EVADE_RIGHT ? 4
                        : action == Action.RIDE_EVADE_LEFT ? 5 : action == Action.RIDE_EVADE_FORWARD ? 3 : 6,
                        duration);
            }
            else if (command == 5 && gauge() >= 100) {
                LivingEntity target = finisherTarget();
                if (target == null) return;
                pendingRoar = false;
                finisher = FINISH_TURN; finishWindow = 0; tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE, 0);
                branch = TigrexRideMoves.Branch.NONE;
                tigrex.m_6710_(finisherTarget());
                tigrex.change(Action.RIDE_IDLE);
                LivingEntity commitTarget = aim.target(tigrex);
                // Turns toward the committed target first. If there is no target or no turn
                // begins, advanceFinisher moves straight to the rush.
                if (commitTarget == null || !tigrex.beginFinisherTurn(RideAim.yaw(tigrex, commitTarget), true)) {
                    advanceFinisher();
                }
                // The finisher gesture spans the whole estimated finisher.
                gesture(9, finisherDurationTicks());
            } else if (TigrexEntity.free(tigrex.action()) && recoveryWindow() <= 0
                    && command == 4) {
                pendingRoar = false; branch = TigrexRideMoves.Branch.NONE;
                // Launch direction is the horizontal unit vector of the current yaw, driven for 40
                // ticks.
                launchTicks = 40; launch = Vec3.m_82498_(0, tigrex.m_146908_());
                tigrex.beginRidingLaunch();
                gesture(8, 40);
            }
        }
    }

    /** Starts an attack, optionally acquiring a new aim target along the input yaw. */
    private void attack(Action action, boolean preserveTarget) {
        // With preserveTarget true, aim.begin is called along inputYaw; otherwise the existing aim
        // target is reused.
        LivingEntity target = preserveTarget ? aim.begin(tigrex, inputYaw) : aim.target(tigrex);
        tigrex.m_6710_(target);
        tigrex.change(action);
    }

    /** Starts or chains a mounted attack; returns whether it was accepted. */
    boolean acceptAttack(int command, TigrexRideMoves.Direction direction) {
        // Attacks are refused while starting, finishing, launching, in a wall window or evading.
        if (!controlled() || starting() || finishing() || launchTicks > 0
                || recoveryWindow() > 0 || evadeAction()) return false;
        if (command != 1 && command != 2) return false;
        boolean free = TigrexEntity.free(tigrex.action());
        // From a non-free action only command 2 can chain, and only while comboOpen accepts the
        // action time scaled by 60.
        if (!free && (command != 2
                || !TigrexRideMoves.comboOpen(branch, tigrex.action(), tigrex.actionTime(0) * 60))) return false;
        // A chain from RUSH or SPIN becomes the ROAR branch. If the roar facing is more than 30
        // degrees off and a turn begins, the roar waits in pendingRoar.
        if (!free && (branch == TigrexRideMoves.Branch.RUSH || branch == TigrexRideMoves.Branch.SPIN)) {
            branch = TigrexRideMoves.Branch.ROAR;
            LivingEntity target = aim.target(tigrex);
            float desired = target == null ? tigrex.m_146908_()
                    : TigrexReach.facing(tigrex, target, Action.ROAR_PREPARE);
            pendingRoar = Math.abs(Mth.m_14177_(desired - tigrex.m_146908_())) > 30
                    && tigrex.beginRidingAttackTurn(desired);
            if (!pendingRoar) attack(TigrexRideMoves.opening(branch), false);
        } else {
            pendingRoar = false;
            // Otherwise the branch comes from command and direction, and a new target is acquired
            // only from a free action.
            branch = TigrexRideMoves.branch(command, direction);
            attack(TigrexRideMoves.opening(branch), free);
        }
        // Gesture id equals the command, lasting one clip.
        gesture(command, Math.max(1, (int) Math.ceil(tigrex.motionDuration() * 20 / tigrex.motionRate())));
        return true;
    }

    /** Rock-branch ride attacks use the source variant of their clip. */
    TigrexBehavior.Variant sourceVariant(Action action) {
        // Returns null, meaning no variant, outside the controlled rock branch.
        if (!controlled() || branch != TigrexRideMoves.Branch.ROCK
                || action != Action.ROCK_PREPARE && action != Action.ROCK) return null;
        return new TigrexBehavior.Variant(TigrexBehavior.phase(action.clip).source(), true);
    }

    /** Stops a mounted rush attack outside the finisher. */
    boolean stopAttackRush() {
        if (!controlled() || finishing() || branch != TigrexRideMoves.Branch.RUSH) return false;
        tigrex.change(Action.RUSH_STOP);
        return true;
    }

    /** Resolves the finisher target and tracks its horizontal velocity. */
    private LivingEntity finisherTarget() {
        // Target fallback order: current aim target, then the tigrex's own target committed, then
        // the nearest candidate along inputYaw, then behind.
        LivingEntity target = aim.target(tigrex);
        if (target == null) {
            aim.commit(tigrex, tigrex.m_5448_());
            target = aim.target(tigrex);
        }
        if (target == null) {
            target = aim.find(tigrex, inputYaw, candidate -> true);
            if (target == null) target = aim.find(tigrex, inputYaw + 180F, candidate -> true);
            aim.commit(tigrex, target);
            target = aim.target(tigrex);
        }
        // A new target resets the velocity estimate and samples its position.
        if (target != motionTarget) {
            motionTarget = target; targetVelocity = Vec3.f_82478_;
            motionPosition = target == null ? Vec3.f_82478_ : target.m_20182_();
            motionTick = tigrex.f_19797_;
        } else if (target != null && tigrex.f_19797_ > motionTick) {
            // Velocity is displacement over elapsed ticks: (.6, .1, .3) over 2 ticks gives (.3,
            // .05, .15), kept as (.3, 0, .15). Squared speed above 4 is treated as a jump and
            // zeroed. Repeat calls in one tick change nothing.
            Vec3 measured = target.m_20182_().m_82546_(motionPosition).m_82490_(1D / (tigrex.f_19797_ - motionTick));
            targetVelocity = measured.m_82556_() > 4 ? Vec3.f_82478_ : measured.m_82542_(1, 0, 1);
            motionPosition = target.m_20182_(); motionTick = tigrex.f_19797_;
        }
        return target;
    }

    void trackAttack() {
        // Keeps the tigrex's target in step with the aim target, or with the finisher target
        // during a finisher.
        LivingEntity target = finishing() ? finisherTarget() : aim.target(tigrex);
        tigrex.m_6710_(target);
        // No facing correction while a ride turn is running.
        if (target == null || tigrex.turningForRide()) return;
        Action action = tigrex.action();
        // Wind-ups other than RUSH_PREPARE track the target only for the first 80% of their clip;
        // during a finisher tracking is continuous, at up to 8 degrees per tick.
        boolean windup = action.name().endsWith("PREPARE") && action != Action.RUSH_PREPARE;
        boolean controlledRoar = finishing()
                && (action == Action.ROAR_PREPARE || action == Action.ROAR);
        if (finishing() || controlledRoar || windup && tigrex.actionTime(0F) < tigrex.motionDuration() * .8) {
            float desired = TigrexReach.facing(tigrex, target, action);
            RideAim.face(tigrex, Mth.m_14148_(tigrex.m_146908_(), desired, 8));
            tigrex.invalidatePose();
        }
        // The finisher rush also steers its charge toward the target.
        if (finishingRush()) tigrex.trackFinisherRush(target);
    }

    /**
     * Acts only during the finisher rush, moving it to the tail sweep phase.
     */
    void finishRushWithSweep() {
        if (!finishingRush()) return;
        finisher = FINISH_SWEEP;
        tigrex.change(Action.RUSH_TAIL);
    }

    private void advanceFinisher() {
        // Called when the current phase's action becomes free, or at once when a turn cannot
        // begin.
        switch (finisher) {
            case FINISH_TURN -> { finisher = FINISH_RUSH; attack(Action.RUSH_PREPARE, false); }
            case FINISH_RUSH -> { finishRushWithSweep(); }
            case FINISH_SWEEP -> {
                LivingEntity target = aim.target(tigrex);
                // Spacing is 5.5 scaled by the rig source scale and the entity scale. A closer
                // target triggers a retreat if one can begin.
                double spacing = 5.5 * TigrexNativeRig.CONTRACT.sourceScale() * TigrexEntity.SCALE;
                if (target != null && target.m_20182_().m_82546_(tigrex.m_20182_()).m_165924_() < spacing
                        && tigrex.beginFinisherRetreat(target)) finisher = FINISH_RETREAT;
                else if (target != null && !TigrexReach.finisherRoarReady(tigrex, target, targetVelocity)) {
                    finisher = FINISH_APPROACH_TURN;
                    if (!tigrex.beginFinisherTurn(RideAim.yaw(tigrex, target), true)) advanceFinisher();
                }
                else aimFinisherRoar();
            }
            case FINISH_RETREAT -> { aimFinisherRoar(); }
            case FINISH_AIM -> { finisher = FINISH_ROAR; attack(Action.ROAR_PREPARE, false); }
            // The finished roar ends the ride whatever time is left.
            case FINISH_ROAR -> { exit(); }
            case FINISH_APPROACH_TURN -> { finisher = FINISH_APPROACH; approachTicks = 0; tigrex.change(Action.RIDE_RUN); }
            // Phase 0 or any unlisted value throws.
            default -> throw new IllegalStateException("Invalid mounted finisher phase " + finisher);
        }
    }

    private void approachFinisherTarget() {
        LivingEntity target = finisherTarget();
        // The approach ends after 120 ticks, on target loss or once roar reach is met, then aims
        // the roar.
        if (target == null || ++approachTicks > 120 || TigrexReach.finisherRoarReady(tigrex, target, targetVelocity)) {
            tigrex.change(Action.RIDE_IDLE);
            aimFinisherRoar();
            return;
        }
        // Turns up to 6 degrees per tick and runs .62 blocks per tick along the facing.
        RideAim.turn(tigrex, target, 6F);
        tigrex.invalidatePose();
        if (tigrex.action() != Action.RIDE_RUN) tigrex.change(Action.RIDE_RUN);
        Vec3 before = tigrex.m_20182_();
        Vec3 step = Vec3.m_82498_(0, tigrex.m_146908_()).m_82490_(.62);
        // The move may begin a terrain step; candidate movements are rejected when
        // TigrexEnvironment reports the destination blocked.
        traversal.move(tigrex, step, this::terrainPose, movement -> !TigrexEnvironment.blocked(
                        tigrex, tigrex.m_20182_().m_82549_(movement), tigrex.m_146908_()),
                TigrexEnvironment.landingDistance(tigrex, step));
        // Horizontal velocity is zeroed so only the explicit step moves the tigrex.
        tigrex.m_20334_(0, tigrex.m_20184_().f_82480_, 0);
        // Stride follows the horizontal distance actually moved.
        if (!traversal.active()) tigrex.matchStride(tigrex.m_20182_().m_82546_(before).m_165924_());
    }

    private void aimFinisherRoar() {
        // The phase is set to AIM before any turn, so when the turn's action frees,
        // advanceFinisher starts ROAR_PREPARE.
        finisher = FINISH_AIM;
        LivingEntity target = aim.target(tigrex);
        if (target != null) {
            float desired = TigrexReach.facing(tigrex, target, Action.ROAR_PREPARE);
            if (Math.abs(Mth.m_14177_(desired - tigrex.m_146908_())) > 30
                    && tigrex.beginFinisherTurn(desired, tigrex.enraged())) return;
        }
        advanceFinisher();
    }

    private int finisherDurationTicks() {
        // Sum of every finisher clip, the rush counted three times, plus an approach budget.
        double seconds = 0;
        // Clips summing to 8 s give 160 ticks plus the 120-tick approach cap, 280 in all.
        for (String clip : new String[]{"quick_turn", "rush_prepare", "rush", "rush_tail",
                "retreat", "turn", "roar_prepare", "roar"}) {
            double duration = TigrexBehavior.duration(clip, TigrexBehavior.phase(clip).source());
            seconds += duration * (clip.equals("rush") ? 3 : 1);
        }
        return Math.max(1, (int) Math.ceil(seconds * 20) + 120);
    }

    boolean tick() {
        // Server-side session checks; a failed check ends the ride.
        if (!tigrex.m_9236_().f_46443_ && controlled()) {
            if (!session.tick(tigrex)) { exit(); return true; }
            // Evade stock recharges through the session with 80 passed as its rate.
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_EVADES, session.recharge(tigrex, evadeStock(), 80));
            // Input older than 10 ticks stops steering and running.
            if (session.inputExpired(10)) { sideways = 0; forward = 0; running = false; }
        }
        // A terrain step owns the tick: each step tick costs one tick of ride time, with default
        // phase budgets 16, 15 and 50.
        if (traversal.active()) {
            if (tigrex.m_6084_() && controlled() && tigrex.m_20160_()
                    && !CommonEvents.disabled(tigrex) && time() > 0) {
                tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_TIME, Math.max(0, time() - 1));
                traversal.tick(tigrex, tigrex.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), 16),
                        tigrex.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 15),
                        tigrex.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 50),
                        this::terrainPose);
            } else {
                // If any condition for continuing the step fails, the step is reset and the ride
                // ends.
                traversal.reset(tigrex);
                exit();
            }
            return true;
        }
        // Cooldown counts down only outside terrain steps.
        if (cooldown > 0) cooldown--;
        // While ready the tigrex holds still. RIDE_READY_START becomes RIDE_READY when its clip
        // ends, and after 300 ticks it returns to state 0 with a 6000-tick cooldown.
        if (ready()) {
            tigrex.m_6710_(null);
            tigrex.m_21573_().m_26573_();
            if (tigrex.action() == Action.RIDE_READY_START && ended()) tigrex.change(Action.RIDE_READY);
            if (--readyTicks <= 0) { tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 0); cooldown = 6000; tigrex.change(Action.TOPPLE_END); }
            return true;
        }
        if (!controlled()) return false;
        // The rider must be a live, non-spectator ServerPlayer and the tigrex alive, or the ride
        // ends.
        if (!(RideAttachments.rider(tigrex) instanceof ServerPlayer player) || !player.m_6084_()
                || player.m_5833_() || !tigrex.m_6084_()) { exit(); return true; }
        tigrex.m_6710_(finishing() ? finisherTarget() : aim.target(tigrex));
        tigrex.m_21573_().m_26573_();
        // Gravity applies while the rider isn't steering.
        if (mounting() || starting() || recoveryWindow() > 0 || launchTicks > 0 || !TigrexEntity.free(tigrex.action())) fall();
        // During mounting, the ride ends if the player's box moved to the mount position would
        // collide.
        if (mounting()) {
            Vec3 target = riderPosition(0);
            if (!tigrex.m_9236_().m_45756_(player, player.m_20191_().m_82383_(target.m_82546_(player.m_20182_())))) { exit(); return true; }
            tigrex.m_20334_(0, tigrex.m_20184_().f_82480_, 0);
            return true;
        }
        // The first controlled tick after the ready state starts the RIDE_START clip.
        if (tigrex.action() == Action.RIDE_READY || tigrex.action() == Action.RIDE_READY_START) {
            tigrex.change(Action.RIDE_START);
            return true;
        }
        if (tigrex.action() == Action.RIDE_START) {
            if (ended()) tigrex.change(Action.RIDE_IDLE);
            return true;
        }
        // A deferred roar starts once the turn has freed the action.
        if (pendingRoar && TigrexEntity.free(tigrex.action())) {
            pendingRoar = false;
            attack(Action.ROAR_PREPARE, false);
        }
        // Ride time drains by 1 per tick, so 2000 lasts 100 seconds; a finisher continues at 0.
        tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_TIME, Math.max(0, time() - 1));
        if (time() == 0 && !finishing()) { exit(); return true; }
        // Outside a finisher, zero punisher ticks end the ride.
        if (!finishing() && RideRules.punisherTicks(tigrex) == 0) { exit(); return true; }
        // During the wall window the stagger clip advances and the window counts down until
        // wallFinished ends the ride.
        if (recoveryWindow() > 0) {
            if (!TigrexEntity.free(tigrex.action())) tigrex.tickAction();
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_WALL, recoveryWindow() - 1);
            if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), walls)) exit();
            return true;
        }
        if (launchTicks > 0) {
            Vec3 before = tigrex.m_20182_();
            // The launch moves 1.2 times its direction per tick unless the head is blocked.
            Vec3 movement = RideEnvironment.movement(tigrex, launch.m_82490_(1.2));
            boolean headBlocked = RideCollision.headBlocked(tigrex, movement);
            if (!headBlocked) tigrex.m_6478_(MoverType.SELF, movement);
            tigrex.attackSweep(Action.RUSH);
            // Striking a non-player living entity that has an uncontrolled ride controller
            // transfers the ride and ends this tick.
            for (LivingEntity target : tigrex.m_9236_().m_6443_(LivingEntity.class, tigrex.combatBounds(),
                    entity -> entity != tigrex && !(entity instanceof Player) && entity.m_6084_())) {
                RideController targetRide = RideControllers.of(target);
                if (targetRide != null && !targetRide.controlled() && tigrex.struckDuringAction(target.m_20148_())) {
                    RideTransfer.contact(tigrex, target);
                    RideTransfer.afterContacts(tigrex);
                    return true;
                }
            }
            if (RideTransfer.afterContacts(tigrex)) return true;
            // A wall hit stops the launch, counts the wall and deals .025 of the m_21233_ value as
            // damage to the tigrex; RIDE_WALL is set to the wall clip length.
            if (headBlocked || tigrex.f_19862_) {
                launchTicks = 0; walls++; wallFeedback(player);
                tigrex.m_6469_(tigrex.m_269291_().m_269515_(), tigrex.m_21233_() * .025F);
                tigrex.m_20256_(Vec3.f_82478_);
                tigrex.change(Action.RIDE_WALL);
                tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_WALL, Math.max(1, (int) Math.ceil(tigrex.motionDuration() * 20 / tigrex.motionRate())));
            } else if (--launchTicks == 0) exit();
            return true;
        }
        if (evadeAction()) {
            if (evadeTicks > 0) evadeTicks--;
            tigrex.tickAction();
            // Evade ticks are cleared as soon as the evade action ends.
            if (!evadeAction()) evadeTicks = 0;
            return true;
        }
        if (finishing()) {
            // The approach phase moves the tigrex itself instead of ticking a clip.
            if (finisher == FINISH_APPROACH) { approachFinisherTarget(); return true; }
            trackAttack();
            tigrex.tickAction();
            if (TigrexEntity.free(tigrex.action())) advanceFinisher();
            return true;
        }
        if (!TigrexEntity.free(tigrex.action())) {
            trackAttack();
            tigrex.tickAction();
            // A clip that falls back to IDLE is replaced by the ride idle.
            if (tigrex.action() == Action.IDLE) tigrex.change(Action.RIDE_IDLE);
            return true;
        }
        // A free action resets the branch, so the next command 2 starts a fresh combo.
        branch = TigrexRideMoves.Branch.NONE;
        float yaw = tigrex.m_146908_();
        // Moving needs fresh input, the run flag and a non-zero stick.
        boolean hasInput = !session.inputExpired(10) && running && Math.abs(forward) + Math.abs(sideways) > .01;
        if (hasInput) {
            Vec3 movement = new Vec3(sideways, 0, forward).m_82524_(-inputYaw * 0.017453292F);
            // Yaw from the movement vector: (-1, 0, 0) gives atan2(1, 0), which is 90 degrees.
            yaw = (float) (Math.atan2(-movement.f_82479_, movement.f_82481_) * 180 / (float) Math.PI);
        }
        // Turning is limited to 6 degrees per tick.
        yaw = Mth.m_14148_(tigrex.m_146908_(), yaw, 6);
        tigrex.m_146922_(yaw);
        tigrex.f_20883_ = tigrex.f_20885_ = yaw;
        Vec3 before = tigrex.m_20182_();
        Vec3 movement = Vec3.f_82478_;
        // Speed is .62 times the stick magnitude capped at 1: forward .5 and sideways .5 give
        // .707, about .438.
        if (hasInput) movement = Vec3.m_82498_(0, yaw).m_82490_(.62 * Math.min(1, Math.hypot(forward, sideways)));
        traversal.move(tigrex, movement, this::terrainPose,
                candidate -> !TigrexEnvironment.blocked(tigrex, tigrex.m_20182_().m_82549_(candidate), tigrex.m_146908_()),
                TigrexEnvironment.landingDistance(tigrex, movement));
        // Once a terrain step starts, it owns pose and motion.
        if (traversal.active()) return true;
        tigrex.m_20334_(0, tigrex.m_20184_().f_82480_, 0);
        Action target = movement.m_82556_() > .001 ? Action.RIDE_RUN : Action.RIDE_IDLE;
        if (tigrex.action() != target) tigrex.change(target);
        if (target == Action.RIDE_RUN) tigrex.matchStride(tigrex.m_20182_().m_82546_(before).m_165924_());
        return true;
    }

    private boolean ended() { return tigrex.actionTime(0) >= tigrex.motionDuration(); }

    /** Applies gravity, or continues an active leap. */
    private void fall() {
        if (tigrex.leap.active()) { tigrex.leap.travel(); return; }
        if (tigrex.m_20068_()) { return; }
        Vec3 velocity = tigrex.m_20184_();
        // On ground and not rising, a steady -.08 push; otherwise (vy - .08) * .98 with a floor of
        // -3.92, so vy 0 in the air gives -.0784.
        double gravity = tigrex.m_20096_() && velocity.f_82480_ <= 0 ? -.08 : Math.max(-3.92, (velocity.f_82480_ - .08) * .98);
        // Only the leap actions keep their horizontal velocity; everything else stops horizontally while falling.
        boolean travelling = tigrex.action() == TigrexEntity.Action.LEAP_TAKEOFF
                || tigrex.action() == TigrexEntity.Action.LEAP_AIR;
        Vec3 movement = new Vec3(travelling ? velocity.f_82479_ : 0, gravity, travelling ? velocity.f_82481_ : 0);
        tigrex.m_6478_(MoverType.SELF, movement);
        // Horizontal velocity decays by .91; vertical becomes 0 when f_19863_ is set.
        tigrex.m_20334_(movement.f_82479_ * .91, tigrex.f_19863_ ? 0 : gravity, movement.f_82481_ * .91);
    }


    private void wallFeedback(ServerPlayer rider) {
        // Casts along the launch direction; particles spawn .08 out from the hit face.
        BlockHitResult wallHit = TigrexEnvironment.wallContact(tigrex, launch);
        if (wallHit.m_6662_() == HitResult.Type.BLOCK && tigrex.m_9236_() instanceof ServerLevel level) {
            Vec3 point = wallHit.m_82450_().m_82549_(Vec3.m_82528_(wallHit.m_82434_().m_122436_()).m_82490_(.08));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(wallHit.m_82425_())),
                    point.f_82479_, point.f_82480_, point.f_82481_, 28, .6, .5, .3, .12);
            level.m_8767_(TigrexModule.GROUND_DUST.get(), point.f_82479_, point.f_82480_, point.f_82481_, 6, .5, .4, .2, .02);
        }
        // Without a block hit, sound plays at the head with a fixed sound event.
        Vec3 point = wallHit.m_6662_() == HitResult.Type.BLOCK ? wallHit.m_82450_() : tigrex.bonePoint("head", new Vector3f(), 0);
        SoundEvent structure = wallHit.m_6662_() == HitResult.Type.BLOCK
                ? tigrex.m_9236_().m_8055_(wallHit.m_82425_()).getSoundType(tigrex.m_9236_(), wallHit.m_82425_(), tigrex).m_56775_()
                : SoundEvents.f_12442_;
        tigrex.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, structure, SoundSource.HOSTILE, 2.5F, .7F);
        tigrex.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12316_, SoundSource.HOSTILE, 2.0F, .55F);
        // The rider is told the current wall count.
        RideMessages.wall(rider, walls);
    }

    void landedHit() {
        // Each landed hit adds 12 to the gauge outside a finisher, capped at 100, so nine hits
        // fill it.
        if (controlled() && finisher == 0) tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE,
                Math.min(100, gauge() + 12));
    }

    void exit() {
        // Input, aim and traversal are always reset; dismount, cooldown and topple happen only
        // while ready or controlled.
        session.reset(tigrex);
        forward = 0; sideways = 0; running = false; session.clearInput(); walls = 0; pendingRoar = false; branch = TigrexRideMoves.Branch.NONE; aim.clear();
        tigrex.m_6710_(null); motionTarget = null; targetVelocity = Vec3.f_82478_;
        traversal.reset(tigrex);
        if (busy()) {
            RideAttachments.dismount(tigrex);
            tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 0);
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_WALL, 0);
            tigrex.m_20088_().m_135381_(TigrexEntity.RIDE_GAUGE, 0);
            cooldown = 6000;
            finisher = 0;
            evadeTicks = 0;
            launchTicks = 0;
            if (tigrex.m_6084_()) tigrex.change(Action.TOPPLE_START);
        }
    }

    CompoundTag save() {
        CompoundTag data = new CompoundTag();
        // Saving mid-ride stores at least 6000, so a reload, which clears HUNT_STATE, still
        // carries a cooldown.
        data.m_128405_("Cooldown", Math.max(cooldown, busy() ? 6000 : 0));
        data.m_128350_("Buildup", buildup);
        return data;
    }

    void load(CompoundTag data) {
        aim.clear();
        cooldown = Math.max(0, data.m_128451_("Cooldown"));
        // Buildup is clamped to [0, 40].
        buildup = Math.max(0, Math.min(40, data.m_128457_("Buildup")));
        // A loaded tigrex is never ready or ridden.
        tigrex.m_20088_().m_135381_(TigrexEntity.HUNT_STATE, 0);
    }
}
