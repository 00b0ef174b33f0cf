/*
 * Runs a Khezu's hunt on the server as a phase machine held in synchronized entity data: tick()
 * dispatches on the phase (normal ecology, retreat to a nest, sleep, trapped, ride-ready, ridden,
 * captured), while damaged, trap, tranq, tryReadyFromSpider and interact move it between phases
 * through the private state helper. Riding pairs input(), which records movement intent and starts
 * evades, attacks, dashes and finishers, with tickRide(), which each tick moves the body, plays
 * wall crashes, advances pending attacks and ends the ride through exitRide(). Timer, gauge,
 * gesture, steering and mount data are synced so readers such as gestureTime and mountProgress can
 * interpolate them with a partial tick. Counters live in plain fields, and save and load persist
 * part of them.
 */
package dev.mhr.hunting;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.RootMotion;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.creature.khezu.KhezuAttackPlan;
import dev.mhr.creature.khezu.KhezuLocomotion;
import dev.mhr.creature.khezu.KhezuTurning;
import dev.mhr.creature.khezu.KhezuWallMotion;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Bound to the one KhezuEntity given to the constructor; every accessor below is registered
 * against KhezuEntity, so define must run while that entity defines its data.
 */
public final class KhezuHunt {
	// Server lifecycle, reward accrual, capture and the riding phase machine.
	private final RideSession session = new RideSession();
	/**
	 * Holds the locked target for ridden attacks and finishers; exitRide and load clear it.
	 */
	private final RideAim rideAim = new RideAim();
	/**
	 * Attack started through beginRiddenAttack that waits for a turn or, in finisher phase 3, for
	 * the run-in to reach discharge range; advanceRiddenPosition starts it later.
	 */
	private String pendingRiddenAction;
	/**
	 * Ticks spent on the pending action; the phase-3 run-in gives up after 120 of them and strikes
	 * anyway.
	 */
	private int positioningTicks;
	/**
	 * Previous tick's target and its position, used by observeAimMotion to measure how far the
	 * target moved.
	 */
	private net.minecraft.world.entity.LivingEntity previousAimTarget;
	private net.minecraft.world.phys.Vec3 previousAimPoint;
	/**
	 * Smoothed horizontal per-tick target motion, passed to the finisher discharge check.
	 */
	private net.minecraft.world.phys.Vec3 aimMotion = net.minecraft.world.phys.Vec3.f_82478_;
	/**
	 * While a terrain traversal is active, input only accepts dismount and tickRide only advances
	 * the traversal.
	 */
	private final RideTraversal traversal = new RideTraversal();
	// Hunt phases, synchronized through STATE.
	public static final int NORMAL = 0, RETREAT = 1, SLEEP = 2, TRAPPED = 3, READY = 4, RIDDEN = 5, CAPTURED = 6;
	/**
	 * TIME counts down by one per tick in the retreat, sleep, trapped, ready and ridden phases;
	 * timer() keeps it at zero or above.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> STATE = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_), TIME = SynchedEntityData
					.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	// MHR ride gauge.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> GAUGE = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	// Gesture replicated to clients.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> GESTURE = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Game time at which the current gesture began; gestureTime measures from it.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Long> GESTURE_START = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * Kept at 1 or more by gesture() and defaulted to 1 in define.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> GESTURE_LENGTH = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	// Smoothed turn input replicated to clients.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Float> STEERING = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * Rider offset from the body at the moment of mounting, stored as floats; mountOrigin adds it
	 * back to the body position.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<org.joml.Vector3f> MOUNT_FROM = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_268676_);
	/**
	 * Game time when mounting began; mountProgress runs from it over 36 ticks.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Long> MOUNT_START = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * Mirrors the evades field so clients can show the remaining evade stock.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> EVADE_STOCK = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	// Remaining wall-crash recovery window.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> WALL_WINDOW = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
	// Whether the rider is currently steering the mount.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> MOVING = SynchedEntityData
			.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135035_);
	private final KhezuEntity khezu;
	/**
	 * Collects participating players; it is sealed on death, on capture and every corpse tick.
	 */
	public final HuntRewards rewards = new HuntRewards(new LootHuntProfile("mhr:khezu", 3, true));
	/**
	 * Chosen nest position, persisted as a packed long by save.
	 */
	private BlockPos nest;
	/**
	 * restCooldown delays the first nest search by 600 ticks; rideCooldown blocks Ready buildup
	 * and tryReadyFromSpider; trapUses shortens each later trap; tranqs stays within 0 to 2 and
	 * clears once tranqTime runs out.
	 */
	private int restCooldown = 600, idleTicks, trapUses, tranqs, tranqTime, rideCooldown, readyUses, corpseTicks,
			evadeCooldown, evadeTicks;
	/**
	 * Replays an evade action's root motion as per-tick horizontal steps.
	 */
	private final RideEvadeMotion dodge = new RideEvadeMotion();
	private final RideWallMotion wallMotion = new RideWallMotion();
	/**
	 * launchTicks is the remaining dash time, wallWindow the remaining crash recovery, walls the
	 * crash count, finisherPhase 0 for none or 1 to 3 for the finisher strike; evades is reset
	 * from RideResources on each mount.
	 */
	private int launchTicks, wallWindow, walls, finisherPhase, evades = 3;
	/**
	 * buildup is damage toward Ready; forward and strafe are rider input clamped to -1..1;
	 * inputYaw is the rider's wrapped yaw in degrees.
	 */
	private float buildup, forward, strafe, inputYaw;
	private boolean runHeld;
	/**
	 * Horizontal unit direction of the current dash, fixed when the dash begins and reused for
	 * wall dodges and the crash sound cast.
	 */
	private net.minecraft.world.phys.Vec3 launchDirection = net.minecraft.world.phys.Vec3.f_82478_;

	public KhezuHunt(KhezuEntity khezu) {
		this.khezu = khezu;
	}

	/**
	 * Registers defaults for every synced accessor; evade stock starts at 3 and gesture length at
	 * 1.
	 */
	public static void define(SynchedEntityData d) {
		d.m_135372_(STATE, 0);
		d.m_135372_(TIME, 0);
		d.m_135372_(GAUGE, 0);
		d.m_135372_(GESTURE, 0);
		d.m_135372_(GESTURE_START, 0L);
		d.m_135372_(GESTURE_LENGTH, 1);
		d.m_135372_(STEERING, 0F);
		d.m_135372_(MOUNT_FROM, new org.joml.Vector3f());
		d.m_135372_(MOUNT_START, 0L);
		d.m_135372_(EVADE_STOCK, 3);
		d.m_135372_(WALL_WINDOW, 0);
		d.m_135372_(MOVING, false);
	}

	public int evadeStock() {
		return khezu.m_20088_().m_135370_(EVADE_STOCK);
	}

	public int recoveryWindow() {
		return khezu.m_20088_().m_135370_(WALL_WINDOW);
	}

	public boolean wallRecoveryLocked() {
		// Passes whether the current action is ride_crash and how far it has played.
		return RideWallRecovery.locked("khezu", khezu.action().equals("ride_crash"), khezu.animationTicks());
	}

	public int wallHits() {
		return walls;
	}

	public boolean launching() {
		// True only while ridden with dash ticks left.
		return controlled() && launchTicks > 0;
	}

	public boolean moving() {
		return khezu.m_20088_().m_135370_(MOVING);
	}

	public int gesture() {
		return khezu.m_20088_().m_135370_(GESTURE);
	}

	public float gestureTime(float partial) {
		// Elapsed ticks since the gesture began plus the partial tick; for example start 1000,
		// game time 1010 and partial 0.5 give 10.5.
		return khezu.m_9236_().m_46467_() - khezu.m_20088_().m_135370_(GESTURE_START) + partial;
	}

	public int gestureLength() {
		return khezu.m_20088_().m_135370_(GESTURE_LENGTH);
	}

	public float steering() {
		return khezu.m_20088_().m_135370_(STEERING);
	}

	private void gesture(int id, int duration) {
		// Light, heavy and finisher gestures scale with the action speed.
		if (id == 1 || id == 2 || id == 9)
			duration = net.minecraft.util.Mth.m_14167_(duration / khezu.actionSpeed());
		// Example: a light gesture of 30 ticks at action speed 1.5 is stored as 20; ids other than
		// 1, 2 and 9 keep their duration.
		khezu.m_20088_().m_135381_(GESTURE, id);
		khezu.m_20088_().m_135381_(GESTURE_START, khezu.m_9236_().m_46467_());
		khezu.m_20088_().m_135381_(GESTURE_LENGTH, Math.max(1, duration));
	}

	public int state() {
		return khezu.m_20088_().m_135370_(STATE);
	}

	public int time() {
		return khezu.m_20088_().m_135370_(TIME);
	}

	public int gauge() {
		return khezu.m_20088_().m_135370_(GAUGE);
	}

	public boolean controlled() {
		return state() == RIDDEN;
	}

	public float mountProgress(float partial) {
		// Fraction of the 36-tick mount, clamped to 0..1; 18 ticks after MOUNT_START with no
		// partial gives 0.5.
		return Mth
				.m_14036_((khezu.m_9236_().m_46467_() - khezu.m_20088_().m_135370_(MOUNT_START) + partial)
						/ 36.0F, 0F, 1F);
	}

	public boolean mounting() {
		// Mounting lasts while the ride is active and the 36 ticks have not elapsed.
		return controlled() && mountProgress(0F) < 1F;
	}

	/** Rider offset from the body, captured when mounting began. */
	public net.minecraft.world.phys.Vec3 mountOrigin(float partial) {
		var from = khezu.m_20088_().m_135370_(MOUNT_FROM);
		// A partial of exactly 0 uses the current position; any other value uses the interpolated
		// position.
		return (partial == 0F ? khezu.m_20182_() : khezu.m_20318_(partial)).m_82520_(from.x, from.y, from.z);
	}

	/** Saddle point on top of the back part, blended along the mount path while mounting. */
	public net.minecraft.world.phys.Vec3 riderPosition(float partial) {
		// Part index 2 supplies the saddle box; the surface probe runs vertically through its
		// center from 1 block above its top to 1 block below its bottom.
		var bounds = khezu.partBounds(partial)[2];
		var saddle = bounds.m_82399_();
		var body = partial == 0F ? khezu.m_20182_() : khezu.m_20318_(partial);
		var ground = RigPoseLibrary.surfaceHit(khezu.poseMatrices(partial), body, khezu.f_20883_,
				khezu.surfaceAngle(partial), 2,
				new net.minecraft.world.phys.Vec3(saddle.f_82479_, bounds.f_82292_ + 1D, saddle.f_82481_),
				new net.minecraft.world.phys.Vec3(saddle.f_82479_, bounds.f_82289_ - 1D, saddle.f_82481_));
		// With no surface hit the box top is used; the 0.01 lift keeps the rider just above the
		// surface.
		var position = new net.minecraft.world.phys.Vec3(saddle.f_82479_,
				(ground == null ? bounds.f_82292_ : ground.f_82480_) + 0.01D, saddle.f_82481_);
		// While ridden the result moves along MountPath from the captured origin as progress goes
		// from 0 to 1.
		return controlled() ? MountPath.position(mountOrigin(partial), position, mountProgress(partial)) : position;
	}

	public boolean clearMountStep(net.minecraft.world.entity.Entity rider, net.minecraft.world.phys.Vec3 from,
			net.minecraft.world.phys.Vec3 to) {
		// Samples the straight path every 0.2 blocks or less; a 1.0-block path gives 5 samples at
		// fractions 0.2 through 1.0, and the start point itself is not sampled.
		int count = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 0.2D));
		for (int i = 1; i <= count; i++) {
			// Moves the rider's box to the sample point and grows it by 0.02 so touching blocks
			// also count; any collision fails the step.
			var box = rider.m_20191_().m_82383_(from.m_165921_(to, i / (double) count).m_82546_(rider.m_20182_()))
					.m_82406_(0.02D);
			if (khezu.m_9236_().m_186434_(rider, box).iterator().hasNext())
				return false;
		}
		return true;
	}

	public boolean blocksAi() {
		// Every phase except NORMAL blocks the normal AI.
		return state() != NORMAL;
	}

	public boolean captured() {
		return state() == CAPTURED;
	}

	/** True once the monster is captured or dead. */
	public boolean settled() {
		return captured() || !khezu.m_6084_();
	}

	private void timer(int ticks) {
		khezu.m_20088_().m_135381_(TIME, Math.max(0, ticks));
	}

	private void gauge(int value) {
		khezu.m_20088_().m_135381_(GAUGE, net.minecraft.util.Mth.m_14045_(value, 0, 100));
	}

	/**
	 * Callers rely on this to set the timer and start the action together with the phase.
	 */
	private void state(int next, int time, String action) {
		// Stop the current hunt movement before switching phase; entering Ready or
		// Ridden from another phase resets the gauge.
		khezu.stopForHunt();
		// The gauge is zeroed only on a real change into Ready or Ridden, so re-entering the same
		// phase keeps it.
		if (next != state() && (next == READY || next == RIDDEN))
			gauge(0);
		khezu.m_20088_().m_135381_(STATE, next);
		timer(time);
		khezu.begin(action);
	}

	private boolean ended() {
		// An action counts as ended once its animation ticks reach the duration from KhezuActions.
		return khezu.animationTicks() >= KhezuActions.get(khezu.action()).duration();
	}

	/**
	 * Cooldowns and the tranq expiry run before the alive and captured checks, so they keep
	 * counting for dead and captured monsters.
	 */
	public void tick() {
		if (khezu.m_9236_().f_46443_)
			return;
		if (restCooldown > 0)
			restCooldown--;
		if (rideCooldown > 0)
			rideCooldown--;
		// Any passenger outside the ridden phase is removed every tick.
		if (state() != RIDDEN && khezu.m_20160_())
			khezu.m_20153_();
		if (tranqTime > 0 && --tranqTime == 0)
			tranqs = 0;
		// Dead monsters only seal rewards and drop passengers; no phase logic runs.
		if (!khezu.m_6084_()) {
			rewards.seal();
			if (khezu.m_20160_())
				khezu.m_20153_();
			return;
		}
		if (captured()) {
			rewards.seal(true);
			khezu.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
			corpseTicks++;
			return;
		}
		// Deep water cancels retreat, sleep and trapped phases but leaves Ready and Ridden to
		// their own handling.
		if (khezu.deepWater() && blocksAi() && !controlled() && state() != KhezuHunt.READY) {
			exitRide();
			state(KhezuHunt.NORMAL, 0, "walk");
			restCooldown = 600;
			return;
		}
		switch (state()) {
		case RETREAT -> {
			// Retreat has 600 ticks to reach the nest; expiry or a lost or invalid nest drops back
			// to NORMAL with a 600-tick rest cooldown.
			timer(time() - 1);
			if (nest == null || !nestValid(nest) || time() == 0) {
				nest = null;
				restCooldown = 600;
				state(NORMAL, 0, "idle");
				return;
			}
			if (khezu.m_20238_(Vec3.m_82539_(nest)) < 5D && khezu.m_20096_()) {
				state(SLEEP, 400, "sleep_start");
				return;
			}
			// Every 20 ticks the path to the nest center is issued again; if pathing fails the
			// nest is dropped, and the next tick's null check returns the monster to NORMAL.
			if (khezu.f_19797_ % 20 == 0) {
				if (!khezu.m_21573_().m_26519_(nest.m_123341_() + .5D, nest.m_123342_(), nest.m_123343_() + .5D, .8D)) {
					nest = null;
					return;
				}
				if (!khezu.action().equals("walk"))
					khezu.begin("walk");
			}
		}
		case SLEEP -> {
			// sleep_start hands over to sleep_loop; sleep_end returns early until it finishes,
			// then sets a 2400-tick rest cooldown.
			if (khezu.action().equals("sleep_start") && ended())
				khezu.begin("sleep_loop");
			else if (khezu.action().equals("sleep_end")) {
				if (ended()) {
					restCooldown = 2400;
					state(NORMAL, 0, "idle");
				}
				return;
			}
			timer(time() - 1);
			// Heals 0.5% of max health every 40 ticks while asleep.
			if (khezu.f_19797_ % 40 == 0)
				khezu.m_5634_(khezu.m_21233_() * .005F);
			// Wakes on timer expiry or when a valid living target comes within 4 blocks.
			if (time() == 0 || khezu.m_9236_().m_5788_(khezu.m_20185_(), khezu.m_20186_(), khezu.m_20189_(), 4D,
					entity -> entity instanceof LivingEntity living && KhezuEntity.validTarget(living)) != null)
				khezu.begin("sleep_end");
		}
		case TRAPPED -> {
			// A trapped monster has its navigation stopped and horizontal velocity zeroed every
			// tick.
			khezu.m_21573_().m_26573_();
			khezu.m_20334_(0, khezu.m_20184_().f_82480_, 0);
			if (khezu.action().equals("trap_start") && ended())
				khezu.begin("trap_loop");
			// Capture is checked every trapped tick, so a later tranq or damage can finish the
			// capture before the trap expires.
			if (captureIfReady())
				return;
			timer(time() - 1);
			if (time() == 0)
				state(NORMAL, 0, "idle");
		}
		case READY -> {
			// Ready holds the monster in place; when its 300 ticks run out unmounted, a 1200-tick
			// ride cooldown starts.
			khezu.m_20334_(0, khezu.m_20184_().f_82480_, 0);
			if (khezu.action().equals("ride_ready_start") && ended())
				khezu.begin("ride_ready");
			timer(time() - 1);
			if (time() == 0) {
				rideCooldown = 1200;
				state(NORMAL, 0, "idle");
			}
		}
		case RIDDEN -> tickRide();
		default -> ecology();
		}
	}

	/**
	 * Nest seeking runs only on ground, out of water, unattached, free, once every 100 ticks, and
	 * when health is at or below 30% or after 1200 idle ticks subject to the level check.
	 */
	private void ecology() {
		if (khezu.m_21525_())
			return;
		idleTicks = khezu.m_5448_() == null ? idleTicks + 1 : 0;
		// Head for a nest when weakened, or after a long idle spell.
		if (restCooldown <= 0 && khezu.m_20096_() && !khezu.m_20069_() && khezu.attachment() == 0 && khezu.isFree() && khezu.f_19797_ % 100 == 0
				&& (!(khezu.m_21223_() > khezu.m_21233_() * .3F) || idleTicks >= 1200 && !khezu.m_9236_().m_46461_()))
			if (nest == null || !nestValid(nest)) {
				// A failed search sets the rest cooldown to 600 ticks so the search is not
				// repeated at once.
				nest = findNest();
				if (nest != null)
					state(RETREAT, 600, "walk");
				else
					restCooldown = 600;
			} else
				state(RETREAT, 600, "walk");
	}

	/**
	 * Prefers the remembered den home from persistent data, then 32 random offsets of -24..24
	 * horizontally and -6..6 vertically; both must be valid and reachable by a path.
	 */
	private BlockPos findNest() {
		var remembered = khezu.getPersistentData();
		if (remembered.m_128471_("MhrDenResident")) {
			var home = BlockPos.m_122022_(remembered.m_128454_("MhrDenHome"));
			if (nestValid(home)) {
				var path = khezu.m_21573_().m_7864_(home, 1);
				if (path != null && path.m_77403_())
					return home;
			}
		}
		for (int i = 0; i < 32; i++) {
			var pos = khezu.m_20183_().m_7918_(khezu.m_217043_().m_188503_(49) - 24,
					khezu.m_217043_().m_188503_(13) - 6, khezu.m_217043_().m_188503_(49) - 24);
			if (nestValid(pos)) {
				var path = khezu.m_21573_().m_7864_(pos, 1);
				if (path != null && path.m_77403_())
					return pos;
			}
		}
		// The current position is the last resort and is only checked for validity, not for a
		// path.
		return nestValid(khezu.m_20183_()) ? khezu.m_20183_() : null;
	}

	private boolean nestValid(BlockPos pos) {
		var level = khezu.m_9236_();
		// The position and the corners 4 blocks away on both diagonals must all be loaded.
		if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7918_(4, 0, 4)) || !level.m_46805_(pos.m_7918_(-4, 0, -4)))
			return false;
		// Rejects positions failing the sky check, a brightness value above 7, a non-empty fluid
		// or the floor test on the block below.
		if (level.m_45527_(pos) || level.m_46803_(pos) > 7
				|| !level.m_6425_(pos).m_76178_()
				|| !level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_()))
			return false;
		var center = Vec3.m_82539_(pos);
		// The body box, moved to the block center and widened by 0.5 on each horizontal side, must
		// be collision free.
		if (!level.m_45756_(khezu, khezu.m_20191_().m_82383_(center.m_82546_(khezu.m_20182_())).m_82377_(.5D, 0D, .5D)))
			return false;
		// Sample the sleep pose at several points of its loop.
		for (int frame : new int[] { 0, 90, 180 }) {
			var pose = RigPoseLibrary.ground(RigPoseLibrary.sample("sleep_loop", frame), false);
			for (var box : RigPoseLibrary.bounds(pose, center, khezu.f_20883_, 0))
				if (!level.m_45756_(khezu, box.m_82406_(.03D)))
					return false;
		}
		return true;
	}

	public void damaged(net.minecraft.world.damagesource.DamageSource source, float amount) {
		// Credit goes to the player HuntCredit finds, a direct player attacker, or the player
		// riding another Khezu that attacked.
		var parent = HuntCredit.player(khezu, source);
		if (parent != null)
			rewards.participate(parent);
		if (source.m_7639_() instanceof ServerPlayer player)
			rewards.participate(player);
		else if (source.m_7639_() instanceof KhezuEntity other
				&& RideAttachments.rider(other) instanceof ServerPlayer player)
			rewards.participate(player);
		// Hitting a sleeping or retreating monster wakes it through sleep_end and sets a 1200-tick
		// rest cooldown.
		if (state() == SLEEP || state() == RETREAT) {
			restCooldown = 1200;
			state(NORMAL, 0, "sleep_end");
		}
		// Ready buildup only accrues while the monster is free and off ride cooldown.
		if (!khezu.m_6084_() || StatusEngine.controlled(khezu) || blocksAi() || rideCooldown > 0 || RideRules.suppressesReadyBuildup(source))
			return;
		// Only mob attackers or qualifying aerial player hits add buildup; mobs add 1.5 times the
		// damage.
		boolean attacker = source.m_7639_() instanceof net.minecraft.world.entity.Mob;
		boolean aerial = source
				.m_7640_() instanceof ServerPlayer player && !player.m_20096_() && !player.m_20069_()
						&& !player.m_21255_() && player.f_19789_ > 0 && !player.m_150110_().f_35935_
						&& !player.getPersistentData().m_128471_("MhrAerialHit");
		if (!attacker && !aerial)
			return;
		// The MhrAerialHit flag marks the aerial hit on the attacker's persistent data; the aerial
		// check rejects a player already carrying it.
		if (aerial)
			source.m_7639_().getPersistentData().m_128379_("MhrAerialHit", true);
		// Each earlier Ready raises the threshold for the next one.
		buildup += amount * (attacker ? 1.5F : 1.0F);
		// The threshold grows with each Ready: 45, then 81, then 117; buildup also needs the
		// monster on the ground.
		if (buildup >= 45D * (1D + readyUses * .8D)
				&& khezu.m_20096_()) {
			buildup = 0;
			readyUses++;
			state(KhezuHunt.READY, 300, "ride_ready_start");
		}
	}

	/** Forces Ready at once when the monster is free and grounded. */
	public boolean tryReadyFromSpider() {
		if (khezu.m_9236_().f_46443_ || !khezu.m_6084_() || rideCooldown > 0 || blocksAi() || state() != NORMAL || !khezu.m_20096_()
				|| khezu.attachment() != 0 || khezu.m_20069_() || StatusEngine.protectedFromControl(khezu)
				|| khezu.nativeKnockdownPose())
			return false;
		buildup = 0;
		readyUses++;
		state(KhezuHunt.READY, 300, "ride_ready_start");
		return true;
	}

	public boolean trap(ServerPlayer player) {
		if (!khezu.m_6084_() || captured() || controlled() || state() == TRAPPED || !khezu.m_20096_()
				|| khezu.attachment() != 0 || khezu.m_20069_())
			return false;
		if (player != null) {
			rewards.participate(player);
			CreatureOnlyRuntime.recordHuntHit(khezu, player);
		}
		// Trap time shrinks 40 ticks per use with a floor of 60: 200, 160, 120, 80, then 60.
		state(TRAPPED, Math.max(60, 200 - trapUses++ * 40), "trap_start");
		captureIfReady();
		return true;
	}

	/**
	 * Each tranq refreshes a 200-tick window; stacks cap at 2 and clear when the window ends.
	 */
	public boolean tranq(ServerPlayer player) {
		if (!khezu.m_6084_() || captured() || controlled())
			return false;
		if (player != null) {
			rewards.participate(player);
			CreatureOnlyRuntime.recordHuntHit(khezu, player);
		}
		tranqs = Math.min(2, tranqs + 1);
		tranqTime = 200;
		captureIfReady();
		return true;
	}

	private boolean captureIfReady() {
		// Capture needs the trap, two tranqs and health at or below 20%.
		if (state() != TRAPPED || tranqs < 2 || khezu.m_21223_() > khezu.m_21233_() * .2D)
			return false;
		state(CAPTURED, 0, "captured");
		rewards.seal(true);
		corpseTicks = 0;
		// Every player in the server's player list is offered a capture claim with the broken
		// parts.
		for (var player : khezu.m_20194_().m_6846_().m_11314_())
			rewards.claimCapture(player, khezu.brokenParts());
		return true;
	}

	public boolean interact(ServerPlayer player) {
		// Checks run in order: corpse interaction allowed, proximity or transfer authorization,
		// then not a spectator; captured and dead monsters are handled before any mount.
		if (!khezu.corpseLifecycle().canInteract() || (!near(player) && !RideTransfer.authorized(khezu, player)) || player.m_5833_())
			return false;
		if (captured())
			return rewards.claimCapture(player, khezu.brokenParts());
		if (!khezu.m_6084_())
			return Carving.start(player, khezu);
		if (state() != KhezuHunt.READY || !player.m_6084_() || CommonEvents.disabled(player) || player.m_20159_())
			return false;
		rewards.participate(player);
		// The offset and start time are written before mounting so the first ridden tick already
		// interpolates from the rider's old spot; a failed mount leaves the phase unchanged.
		var from = player.m_20182_().m_82546_(khezu.m_20182_());
		khezu.m_20088_().m_135381_(MOUNT_FROM, new org.joml.Vector3f((float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_));
		khezu.m_20088_().m_135381_(MOUNT_START, khezu.m_9236_().m_46467_());
		if (!RideAttachments.mount(khezu, player))
			return false;
		// The ride lasts 2000 ticks unless extended by a finisher; gesture 7 lasts 36 ticks, the
		// same span as mountProgress.
		state(RIDDEN, 2000, "ride_ready");
		gesture(7, 36);
		gauge(0);
		evades = RideResources.stock(khezu);
		walls = 0;
		finisherPhase = 0;
		session.clearInput();
		inputYaw = khezu.m_146908_();
		runHeld = false;
		khezu.m_20088_().m_135381_(EVADE_STOCK, evades);
		khezu.m_20088_().m_135381_(WALL_WINDOW, 0);
		khezu.m_20088_().m_135381_(MOVING, false);
		return true;
	}

	/**
	 * Passes when any body part's nearest point is within 5 blocks of the player's eyes and a
	 * block ray to it is clear.
	 */
	public boolean near(Player player) {
		if (player.m_9236_() != khezu.m_9236_() || khezu.m_213877_())
			return false;
		var eye = player.m_146892_();
		for (var box : khezu.partBounds(0F)) {
			var point = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
					Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_),
					Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
			if (eye.m_82557_(point) <= 25D && khezu.m_9236_()
					.m_45547_(new net.minecraft.world.level.ClipContext(eye, point,
							net.minecraft.world.level.ClipContext.Block.COLLIDER,
							net.minecraft.world.level.ClipContext.Fluid.NONE, player))
					.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS)
				return true;
		}
		return false;
	}

	public boolean canCarve(ServerPlayer player) { return false; }

	public void tickCorpse() {
		rewards.seal();
		corpseTicks++;
	}

	/**
	 * Defaults run to true.
	 */
	public void input(ServerPlayer rider, int command, float forwardInput, float sidewaysInput, float yaw) {
		input(rider, command, forwardInput, sidewaysInput, yaw, true);
	}

	/**
	 * Command 0 only updates movement, 6 dismounts, 3 evades, 5 starts a finisher, 1 and 2 are
	 * light and heavy attacks, 4 is a dash.
	 */
	public void input(ServerPlayer rider, int command, float forwardInput, float sidewaysInput, float yaw, boolean run) {
		// Only dismounting is accepted during terrain traversal.
		if (traversal.active() && command != 6)
			return;
		// The session may reject or reshape the input; a null frame discards it entirely.
		var frame = session.accept(khezu, controlled(), rider, command, forwardInput, sidewaysInput, yaw, run,
				recoveryWindow(), wallRecoveryLocked(), walls, evadeStock());
		if (frame == null)
			return;
		forwardInput = frame.forward();
		sidewaysInput = frame.sideways();
		yaw = frame.yaw();
		run = frame.running();
		forward = Mth.m_14036_(forwardInput, -1F, 1F);
		strafe = Mth.m_14036_(sidewaysInput, -1F, 1F);
		inputYaw = Mth.m_14177_(yaw);
		runHeld = run;
		if (command == 0)
			return;
		if (command == 6) {
			exitRide();
			return;
		}
		// Commands other than dismount are ignored while mounting, during finishers, dashes,
		// ride_start and evades.
		if (mounting() || finisherPhase > 0 || launchTicks > 0 || khezu.action().equals("ride_start"))
			return;
		if (evadeTicks > 0)
			return;
		// Evading out of an action or a wall crash counts as a cancel.
		if (command == 3 && RideResources.canEvade(khezu, wallWindow > 0 || !rideFree()) && evadeCooldown == 0) {
			var cancel = wallWindow > 0 || !rideFree();
			pendingRiddenAction = null;
			positioningTicks = 0;
			var move = RideEvadeMotion.choose(khezu.m_146908_(), inputYaw, forward, strafe);
			if (wallWindow > 0) {
				// Neutral input dodges backwards; input toward the wall turns the dodge away from it.
				var wallInput = new net.minecraft.world.phys.Vec3(strafe, 0D, forward)
						.m_82524_(-inputYaw * 0.017453292F);
				if (wallInput.m_82556_() < 1.0E-3D)
					wallInput = khezu.m_20154_().m_82542_(-1D, 0D, -1D);
				if (wallInput.m_82526_(launchDirection) > .1D) {
					var away = launchDirection.m_82490_(-1D);
					move = RideEvadeMotion.choose(khezu.m_146908_(), (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)),
							1F, 0F);
				}
			}
			// If facing the dodge heading is unsafe or the action does not start, nothing is
			// spent.
			if (!khezu.faceSafely(move.heading()))
				return;
			var action = move.action();
			khezu.begin(action);
			if (!khezu.action().equals(action))
				return;
			var evadeDuration = KhezuActions.get(action).duration();
			// Each evade step is the horizontal difference of the action's root motion between two
			// sample times.
			dodge.beginNative(move, evadeDuration, KhezuScale.FACTOR, (from, to) -> {
				var delta = RootMotion.sample(action, to).m_82546_(RootMotion.sample(action, from));
				return new org.joml.Vector3f((float) delta.f_82479_, 0F, (float) delta.f_82481_);
			});
			evades = RideResources.spend(khezu, cancel);
			khezu.m_20088_().m_135381_(EVADE_STOCK, evades);
			evadeTicks = evadeDuration;
			evadeCooldown = 12;
			// Gesture ids: right 4, left 5, front 3, back or other 6.
			gesture(action.endsWith("right") ? 4
					: action.endsWith("left") ? 5
					: action.endsWith("front") ? 3 : 6,
					evadeDuration);
			if (wallWindow > 0) {
				wallWindow = 0;
				khezu.m_20088_().m_135381_(WALL_WINDOW, 0);
			}
		} else if (command == 5 && gauge() == 100 && wallWindow == 0) {
			// A finisher needs a full gauge, no crash window and a target; it extends the ride
			// timer to at least 500 ticks.
			if (finisherTarget() == null)
				return;
			finisherPhase = 1;
			var finisher = RidingMoves.finisher(1);
			beginRiddenAttack(finisher, true);
			gesture(9, KhezuActions.get(finisher).duration());
			gauge(0);
			timer(Math.max(time(), 500));
		} else if (wallWindow <= 0 && (rideFree()
				|| command == 2 && RidingMoves.acceptsHeavy(khezu.action(), khezu.animationTicks()))) {
			if (command == 1 || command == 2) {
				var attack = RidingMoves.attack(command == 2, forward, strafe);
				beginRiddenAttack(attack, true);
				gesture(command, KhezuActions.get(attack).duration());
			}
			if (command == 4) {
				pendingRiddenAction = null;
				positioningTicks = 0;
				// Dashes last 30 ticks along the current horizontal facing, normalized.
				launchTicks = 30;
				launchDirection = khezu.m_20154_().m_82542_(1D, 0D, 1D).m_82541_();
				khezu.begin("ride_run");
				gesture(8, 30);
			}
		}
	}

	private void beginRiddenAttack(String action, boolean acquire) {
		// Finishers pick their own target; other attacks acquire one from the input yaw or reuse
		// the locked one.
		var target = finisherPhase > 0 ? finisherTarget()
				: acquire ? rideAim.begin(khezu, inputYaw) : rideAim.target(khezu);
		khezu.m_6710_(target);
		pendingRiddenAction = null;
		positioningTicks = 0;
		// When a turn is needed first, the action is parked and started later by
		// advanceRiddenPosition.
		if (target != null && khezu.prepareFacing(action, KhezuAttackPlan.facingPoint(khezu, target, action))) {
			pendingRiddenAction = action;
			return;
		}
		// The last finisher strike first runs toward the target until it can discharge.
		if (finisherPhase == 3 && target != null && !finisherDischargeReady(target, action)) {
			pendingRiddenAction = action;
			khezu.begin("ride_run");
			return;
		}
		khezu.begin(action);
	}

	public boolean finishing() { return finisherPhase > 0; }

	/**
	 * The 1.5 value and the smoothed target motion feed the plan's discharge-range test.
	 */
	private boolean finisherDischargeReady(net.minecraft.world.entity.LivingEntity target, String action) {
		return KhezuAttackPlan.dischargeReady(khezu, target, action, 1.5D, aimMotion);
	}

	private void observeAimMotion() {
		var target = khezu.m_5448_();
		if (target == null) {
			previousAimTarget = null;
			previousAimPoint = null;
			aimMotion = net.minecraft.world.phys.Vec3.f_82478_;
			return;
		}
		if (previousAimTarget == target && previousAimPoint != null) {
			// Example: a target moving 0.6 blocks horizontally in a tick is capped to 0.35, and
			// from zero the smoothed motion becomes 0.175.
			var motion = target.m_20182_().m_82546_(previousAimPoint).m_82542_(1D, 0D, 1D);
			if (motion.m_82553_() > .35D)
				motion = motion.m_82541_().m_82490_(.35D);
			aimMotion = aimMotion.m_165921_(motion, .5D);
		} else
			aimMotion = net.minecraft.world.phys.Vec3.f_82478_;
		previousAimTarget = target;
		previousAimPoint = target.m_20182_();
	}

	private net.minecraft.world.entity.LivingEntity finisherTarget() {
		var target = rideAim.finisher(khezu, inputYaw, candidate -> true);
		// A different finisher target replaces the locked aim target.
		if (target != null && target != rideAim.target(khezu))
			rideAim.commit(khezu, target);
		return target;
	}

	/**
	 * Returns true when the pending attack consumed this tick, so tickRide skips free movement.
	 */
	private boolean advanceRiddenPosition() {
		if (pendingRiddenAction == null)
			return false;
		var pending = pendingRiddenAction;
		var target = khezu.m_5448_();
		positioningTicks++;
		// A turning action plays out fully before the parked attack starts.
		if (KhezuTurning.turning(khezu.action())) {
			khezu.executeControlledAction();
			if (!ended())
				return true;
		}
		if (finisherPhase == 3 && target != null && positioningTicks < 120
				&& !finisherDischargeReady(target, pending)) {
			if (!khezu.action().equals("ride_run"))
				khezu.begin("ride_run");
			// Run toward the target, for at most 120 ticks, until the strike can discharge.
			var desired = RideAim.yaw(khezu, target);
			// Turns at most 6 degrees per tick toward the target and steps 0.24 blocks forward
			// through the terrain traversal.
			float nextYaw = Mth.m_14148_(khezu.m_146908_(), desired, 6F);
			if (khezu.faceSafely(nextYaw)) {
				var step = Vec3.m_82498_(0F, nextYaw).m_82490_(.24D);
				traversal.move(khezu, step, this::terrainPose, khezu::terrainBodyClear,
						khezu.terrainLandingDistance(step));
			}
			khezu.m_20334_(0D, khezu.m_20184_().f_82480_, 0D);
			return true;
		}
		pendingRiddenAction = null;
		khezu.begin(pending);
		return true;
	}

	private boolean rideFree() {
		// Idle locomotion, ride_run and walk count as free, accepting movement and new attacks.
		return KhezuLocomotion.idle(khezu.action()) || khezu.action().equals("ride_run") || khezu.action().equals("walk");
	}

	private void tickRide() {
		if (!khezu.m_9236_().f_46443_ && controlled()) {
			// A failed session tick ends the ride at once.
			if (!session.tick(khezu)) {
				exitRide();
				return;
			}
			// Recharges evade stock on the session's 80-tick cadence and republishes it.
			evades = session.recharge(khezu, evades, 80);
			khezu.m_20088_().m_135381_(EVADE_STOCK, evades);
			// Stale input stops the mount's movement.
			if (session.inputExpired(10)) {
				strafe = 0;
				forward = 0;
				runHeld = false;
			}
		}
		khezu.m_6710_(finisherPhase > 0 ? finisherTarget() : rideAim.target(khezu));
		observeAimMotion();
		// Fall distance is reset for mount and rider every ridden tick.
		khezu.f_19789_ = 0F;
		var mountedRider = RideAttachments.rider(khezu);
		if (mountedRider != null)
			mountedRider.f_19789_ = 0F;
		if (traversal.active()) {
			// A traversal aborts and ends the ride on death, unmounting, disabled state or timer
			// expiry; it still consumes ride time.
			if (!khezu.m_6084_() || !controlled() || !khezu.m_20160_() || CommonEvents.disabled(khezu) || time() <= 0) {
				traversal.reset(khezu);
				exitRide();
				return;
			}
			timer(time() - 1);
			// Phase lengths come from the entity, with 4, 10 and 9 ticks passed as the defaults
			// for start, air and land.
			traversal.tick(khezu, khezu.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), 4),
					khezu.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 10),
					khezu.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 9),
					this::terrainPose);
			return;
		}
		var rider = RideAttachments.rider(khezu);
		// Without a live, non-spectating player rider the ride ends.
		if (!(rider instanceof ServerPlayer riderPlayer) || !riderPlayer.m_6084_() || riderPlayer.m_5833_()) {
			exitRide();
			return;
		}
		// While mounting, hold position and end the ride if the path to the saddle is blocked.
		if (mounting()) {
			fall();
			var saddle = riderPosition(0F);
			if (!clearMountStep(riderPlayer, riderPlayer.m_20182_(), saddle)) {
				exitRide();
				return;
			}
			khezu.m_20334_(0D, khezu.m_20184_().f_82480_, 0D);
			forward = 0;
			strafe = 0;
			return;
		}
		// Ready hands over to the ride start action once mounting completes.
		if (khezu.action().startsWith("ride_ready")) {
			khezu.begin("ride_start");
			return;
		}
		timer(time() - 1);
		// The ride ends when its timer runs out, unless a finisher is in progress.
		if (time() == 0 && !finishing()) {
			exitRide();
			return;
		}
		if (evadeCooldown > 0)
			evadeCooldown--;

		// Turning to the input only happens with run held and some input.
		var wishLook = runHeld && Math.abs(forward) + Math.abs(strafe) > .01F;
		var wish = new Vec3(strafe, 0D, forward).m_82524_(-inputYaw * 0.017453292F);
		// Example: forward 1, strafe 0 and inputYaw 90 rotate to (-1, 0, 0), and atan2 gives 90
		// degrees, so forward input follows the rider's view.
		float wishYaw = wishLook ? (float) (Math.atan2(-wish.f_82479_, wish.f_82481_) * 180D / (float) Math.PI) : khezu.m_146908_();
		khezu.m_20088_().m_135381_(MOVING, wishLook && rideFree());
		// Steering is the wrapped yaw gap over 45 degrees, clamped to -1..1; a 30-degree gap aims
		// for 0.667, and one lerp step from 0 gives 0.1667, rounded to 0.16 in fiftieths.
		float targetSteering = rideFree() ? Mth.m_14036_(Mth.m_14177_(wishYaw - khezu.m_146908_()) / 45F, -1F, 1F) : 0F;
		khezu.m_20088_().m_135381_(STEERING,
				Math.round(Mth.m_14179_(.25F, steering(), targetSteering) * 50F) / 50F);
		// Gravity applies outside free locomotion, during wall crashes and dashes.
		if (!rideFree() || wallWindow > 0 || launchTicks > 0)
			fall();
		// A wall crash plays out its recovery before anything else.
		if (wallWindow > 0) {
			// The crash replays root motion and yaw from the ride_crash animation time.
			if (khezu.action().equals("ride_crash")) {
				float elapsed = (float) khezu.animationTicks();
				wallMotion.advance(khezu, KhezuWallMotion.root(elapsed), KhezuWallMotion.yaw(elapsed));
			}
			wallWindow--;
			khezu.m_20088_().m_135381_(WALL_WINDOW, wallWindow);
			if (RideSession.wallFinished(wallWindow, wallRecoveryLocked(), walls))
				exitRide();
			return;
		}
		if (launchTicks > 0) {
			// The dash moves 1.1 blocks per tick with a slight downward bias so it stays on the
			// ground.
			var movement = RideEnvironment.movement(khezu, launchDirection.m_82490_(1.1D).m_82520_(0D, -0.01D, 0D));
			// Dash forward until the head or body hits a wall.
			boolean headWall = RideCollision.headBlocked(khezu, movement);
			if (!headWall)
				khezu.m_6478_(MoverType.SELF, movement);
			khezu.rideLaunchContacts();
			// A ride transfer after contacts ends this tick's handling.
			if (RideTransfer.afterContacts(khezu))
				return;
			// A wall hit ends the dash, costs 2.5% of max health and opens a recovery window as
			// long as ride_crash.
			if (headWall || khezu.f_19862_) {
				launchTicks = 0;
				walls++;
				wallSound();
				khezu.receiveStatusDamage(khezu.m_269291_().m_269515_(), khezu.m_21233_() * .025F);
				if (!khezu.m_6084_())
					return;
				wallWindow = KhezuActions.get("ride_crash").duration();
				khezu.m_20088_().m_135381_(WALL_WINDOW, wallWindow);
				wallMotion.begin(khezu);
				khezu.begin("ride_crash");
				return;
			}
			// A dash that runs out without hitting a wall ends the ride.
			if (--launchTicks == 0)
				exitRide();
			return;
		}
		// Evade motion is applied only while the playing action matches the one the dodge was
		// started with.
		if (RideEvadeMotion.isAction(khezu.action()) && dodge.matches(khezu.action())) {
			float elapsed = (float) khezu.animationTicks();
			var advance = dodge.advance(khezu.action(), elapsed);
			var step = new Vec3(advance.x, 0D, advance.z);
			if (khezu.deepWater())
				swim(step);
			else
				traversal.move(khezu, step, this::terrainPose, khezu::terrainBodyClear,
						khezu.terrainLandingDistance(step));
			khezu.m_20334_(0D, khezu.m_20184_().f_82480_, 0D);
			// If the step started a terrain traversal, the dodge is dropped and the traversal
			// takes over.
			if (traversal.active()) {
				dodge.clear();
				evadeTicks = 0;
				return;
			}
			if (dodge.finished(elapsed)) {
				dodge.clear();
				evadeTicks = 0;
				khezu.begin("idle");
			}
			return;
		}
		// A pending ridden attack turns or runs into position before it starts.
		if (advanceRiddenPosition())
			return;
		if (rideFree()) {
			dodge.clear();
			evadeTicks = 0;
			// Free movement turns at most 6 degrees per tick and moves 0.24 blocks forward only
			// while wishLook holds.
			float nextYaw = Mth.m_14148_(khezu.m_146908_(), wishYaw, 6F);
			if (!khezu.faceSafely(nextYaw))
				nextYaw = khezu.m_146908_();
			var move = wishLook ? new Vec3(0D, 0D, 1D).m_82524_(-nextYaw * 0.017453292F) : Vec3.f_82478_;
			move = move.m_82490_(.24D);
			if (khezu.deepWater())
				swim(move);
			else
				traversal.move(khezu, move, this::terrainPose, khezu::terrainBodyClear,
						khezu.terrainLandingDistance(move));
			if (traversal.active())
				return;
			khezu.m_20334_(0D, khezu.m_20184_().f_82480_, 0D);
			// Run while moving, idle otherwise.
			var wantedAction = move.m_165925_() > 1.0E-4D ? "ride_run" : "idle";
			if (!khezu.action().equals(wantedAction))
				khezu.begin(wantedAction);
		} else if (khezu.action().equals("ride_start")) {
			if (ended())
				khezu.begin("idle");
		} else {
			khezu.executeControlledAction();
			// Finished actions chain finisher phases 1 to 3 and then end the ride; leap_air
			// actions are excluded so a leap completes in the air first.
			if (ended() && !khezu.action().endsWith("leap_air")) {
				if (finishing() && finisherPhase < 3) {
					finisherPhase++;
					beginRiddenAttack(RidingMoves.finisher(finisherPhase), false);
					gesture(9, KhezuActions.get(RidingMoves.finisher(finisherPhase)).duration());
				} else if (finishing())
					exitRide();
				else
					khezu.begin("idle");
			}
		}
	}

	/**
	 * Each landed hit adds 12; eight hits give 96 and a ninth clamps to 100.
	 */
	public void landedHit() { if (controlled() && finisherPhase == 0) gauge(gauge() + 12); }

	public boolean riderSafe(net.minecraft.world.entity.Entity entity) {
		return entity == khezu.m_146895_() || entity.m_20202_() == khezu || controlled() && entity instanceof Player;
	}

	public boolean evading() {
		return controlled() && RideEvadeMotion.isAction(khezu.action())
				&& khezu.animationTicks() < KhezuActions.get(khezu.action()).duration();
	}

	/**
	 * First loaded, collision-free spot with a solid floor on a 5-block ring
	 * around the body, trying up to 3 blocks higher.
	 */
	public net.minecraft.world.phys.Vec3 dismountPosition(net.minecraft.world.entity.Entity rider) {
		for (int height = 0; height <= 3; height++)
			for (int step = 0; step < 16; step++) {
				// Sixteen angles 22.5 degrees apart; step 4 gives angle pi/2, a spot 5 blocks
				// along +x.
				double angle = step * Math.PI / 8D;
				var candidate = khezu.m_20182_().m_82520_(Math.sin(angle) * 5D, height, Math.cos(angle) * 5D);
				var pos = BlockPos.m_274446_(candidate);
				if (khezu.m_9236_().m_46805_(pos) && khezu.m_9236_().m_8055_(pos.m_7495_()).m_60804_(khezu.m_9236_(), pos.m_7495_())
						&& khezu.m_9236_().m_45756_(rider, rider.m_20191_().m_82383_(candidate.m_82546_(rider.m_20182_()))))
					return candidate;
			}
		// Fall back to just above the body.
		return new Vec3(khezu.m_20185_(), khezu.m_6921_().f_82292_ + 1D, khezu.m_20189_());
	}

	/**
	 * Input, aim, dodge and traversal are cleared on every call; dismount, the 6000-tick cooldown
	 * and the topple or fall action apply only while ridden.
	 */
	public void exitRide() {
		session.reset(khezu);
		forward = 0;
		strafe = 0;
		runHeld = false;
		session.clearInput();
		pendingRiddenAction = null;
		positioningTicks = 0;
		previousAimTarget = null;
		previousAimPoint = null;
		aimMotion = net.minecraft.world.phys.Vec3.f_82478_;
		rideAim.clear();
		khezu.m_6710_(null);
		dodge.clear();
		evadeTicks = 0;
		traversal.reset(khezu);
		if (state() != RIDDEN)
			return;
		RideAttachments.dismount(khezu);
		rideCooldown = 6000;
		launchTicks = 0;
		wallWindow = 0;
		evadeTicks = 0;
		finisherPhase = 0;
		runHeld = false;
		khezu.m_20088_().m_135381_(MOVING, false);
		khezu.m_20088_().m_135381_(WALL_WINDOW, 0);
		gauge(0);
		state(NORMAL, 0, khezu.m_20096_() ? "topple" : "fall");
	}

	public CompoundTag save() {
		var tag = new CompoundTag();
		tag.m_128365_("Rewards", rewards.save());
		tag.m_128379_("Captured", captured());
		tag.m_128405_("CorpseTicks", corpseTicks);
		tag.m_128405_("TrapUses", trapUses);
		// A ridden monster saves the 6000-tick cooldown that exitRide would have set.
		tag.m_128405_("RideCooldown", controlled() ? 6000 : rideCooldown);
		tag.m_128405_("ReadyUses", readyUses);
		tag.m_128350_("Buildup", buildup);
		tag.m_128405_("RestCooldown", restCooldown);
		if (nest != null)
			tag.m_128356_("Nest", nest.m_121878_());
		return tag;
	}

	public void load(CompoundTag tag) {
		// Transient ride state is cleared first, since none of it is persisted.
		pendingRiddenAction = null;
		positioningTicks = 0;
		rideAim.clear();
		dodge.clear();
		evadeTicks = 0;
		rewards.load(tag.m_128469_("Rewards"));
		corpseTicks = Math.max(0, tag.m_128451_("CorpseTicks"));
		if (!khezu.m_6084_() || tag.m_128471_("Captured"))
			khezu.corpseLifecycle().beginFromElapsed(corpseTicks);
		trapUses = Math.max(0, tag.m_128451_("TrapUses"));
		rideCooldown = Math.max(0, tag.m_128451_("RideCooldown"));
		readyUses = Math.max(0, tag.m_128451_("ReadyUses"));
		buildup = Math.max(0F, tag.m_128457_("Buildup"));
		// Rest cooldown loads as at least 200 ticks, so a loaded monster does not search for a
		// nest at once.
		restCooldown = Math.max(200, tag.m_128451_("RestCooldown"));
		nest = tag.m_128441_("Nest") ? BlockPos.m_122022_(tag.m_128454_("Nest")) : null;
		if (tag.m_128471_("Captured")) {
			// Restore the captured state.
			khezu.m_20088_().m_135381_(STATE, CAPTURED);
			khezu.begin("captured");
		}
	}

	private void terrainPose(RideTraversal.Phase phase) { khezu.terrainPose(phase, traversal.descending()); }

	/**
	 * The sound comes from the block hit by a 4-block cast along the dash, or a fixed sound at the
	 * head when nothing is hit.
	 */
	private void wallSound() {
		// Cast from the head part along the dash direction to find the wall's sound.
		var head = khezu.partBounds(0F)[0].m_82399_();
		var hit = khezu.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(head,
				head.m_82549_(launchDirection.m_82490_(4D)), net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, khezu));
		var sound = hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
				? khezu.m_9236_().m_8055_(hit.m_82425_()).getSoundType(khezu.m_9236_(), hit.m_82425_(), khezu).m_56775_()
				: net.minecraft.sounds.SoundEvents.f_12442_;
		var point = hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit.m_82450_() : head;
		khezu.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, sound, net.minecraft.sounds.SoundSource.HOSTILE, 2F,
				.8F);
	}

	private void swim(net.minecraft.world.phys.Vec3 movement) {
		// Hold just below the water surface, or on top of nearby collision within step reach.
		double desiredY = khezu.waterSurface() - .25D;
		for (var shape : khezu.m_9236_()
				.m_186434_(khezu, khezu.m_20191_().m_82383_(movement.m_82520_(0D, -.05D, 0D)))) {
			double top = shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
			if (top <= khezu.m_20186_() + 3.05F)
				desiredY = Math.max(desiredY, top + .02D);
		}
		// Vertical change is clamped to -0.08..0.16 per tick; a target 1 block above rises by
		// 0.16.
		double dy = Mth.m_14008_(desiredY - khezu.m_20186_(), -.08D, .16D);
		var actual = movement.m_82520_(0D, dy, 0D);
		// Never push a rider into blocks.
		for (var rider : khezu.m_20197_())
			if (khezu.m_9236_().m_186434_(rider, rider.m_20191_().m_82383_(actual).m_82406_(.01D)).iterator().hasNext())
				return;
		// Step height is raised to 3.05 for this move and restored in finally even if the move
		// throws.
		float original = khezu.m_274421_();
		khezu.m_274367_(3.05F);
		try {
			khezu.m_6478_(MoverType.SELF, actual);
		} finally {
			khezu.m_274367_(original);
		}
		khezu.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
	}

	private void fall() {
		if (khezu.jumpFlightActive())
			return;
		if (khezu.m_20068_())
			return;
		// In deep water the mount swims instead of sinking.
		if (khezu.deepWater()) {
			swim(net.minecraft.world.phys.Vec3.f_82478_);
			return;
		}
		var velocity = khezu.m_20184_();
		// Airborne fall uses 0.08 gravity with 0.98 drag, capped at -3.92; from rest one tick
		// gives -0.0784.
		double vertical = khezu.m_20096_() && velocity.f_82480_ <= 0 ? -0.08D : Math.max(-3.92D, (velocity.f_82480_ - 0.08D) * 0.98D);
		// Only leap actions keep their horizontal momentum while falling.
		boolean leaping = khezu.action().endsWith("leap_air") || khezu.action().equals("leap") || khezu.action().equals("electric_leap");
		var movement = new net.minecraft.world.phys.Vec3(leaping ? velocity.f_82479_ : 0D, vertical, leaping ? velocity.f_82481_ : 0D);
		khezu.m_6478_(MoverType.SELF, movement);
		// Horizontal velocity keeps 91% after the move; vertical is zeroed when the collision flag
		// is set.
		khezu.m_20334_(movement.f_82479_ * .91D, khezu.f_19863_ ? 0D : vertical, movement.f_82481_ * .91D);
	}
}
