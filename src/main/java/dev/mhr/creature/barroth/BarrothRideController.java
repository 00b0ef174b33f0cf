/*
 * Drives a player-ridden Barroth on the server and positions its rider. `input()` filters each
 * command through a `RideSession`, stores the clamped stick and camera yaw, and starts a dodge,
 * attack, launch or the finisher. `tick()` runs once per tick; it uses that stored input to turn
 * and move the body, count down the ride, recovery and launch, and steer attacks and the finisher
 * toward the aimed target. `completedAction()` advances the finisher's chain of actions when
 * called. Most ride state lives on the entity (`rideState`, `rideTime`, recovery, evades,
 * gesture), while stick input, finisher stages, target tracking and wall hits stay in this
 * controller and are cleared by `reset()`.
 */
package dev.mhr.creature.barroth;

import com.google.gson.Gson;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.CombatVolume;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.hunting.MountPath;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideMessages;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallRecovery;
import dev.mhr.wirebug.Wirebugs;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

public final class BarrothRideController implements RideController {
	private final RideSession session = new RideSession();
	/**
	 * The seat anchor is read once, when the class initializes, from a JSON resource mapped onto
	 * the `Anchor` record; any read or parse failure becomes an `IllegalStateException`, so the
	 * class cannot load without it.
	 */
	private static final Anchor ANCHOR; static { try (var r = BarrothAssets.reader("/data/mhr/barroth/rider-anchor.json")) { ANCHOR = new Gson().fromJson(r, Anchor.class); } catch (Exception e) { throw new IllegalStateException("Barroth rider anchor", e); } }
	private final BarrothEntity entity;
	/**
	 * Stick axes are kept clamped to [-1, 1] and `yaw` is wrapped to degrees, both set only by
	 * `input()` and zeroed when input expires or a traversal ends.
	 */
	private float forward;
	private float sideways;
	private float yaw;
	/**
	 * Fraction of the 6-degree-per-tick turn limit used on the last tick, so it stays within [-1,
	 * 1].
	 */
	private float steering;
	/**
	 * While the launch clip runs this counts down but never below 1, so `launching()` stays true
	 * until the entity's family leaves `ride_launch`.
	 */
	private int launchTicks;
	private int wallHits;
	private LivingEntity launchVictim;
	private final RideTraversal traversal = new RideTraversal();
	private final RideAim aim = new RideAim();
	private final RideEvadeMotion dodge = new RideEvadeMotion();
	private boolean running;
	/**
	 * 0 means no finisher; 1 turning to face, 2 charge chain, 3 chase, 4 head slam, 5 refresh.
	 */
	private int finisherStage;
	private int finisherTicks;
	private int chaseTicks;
	/**
	 * Target position seen on the previous tick, its id and the horizontal per-tick displacement
	 * since then; `track()` uses the displacement to lead moving targets.
	 */
	private Vec3 observedTarget;
	private Vec3 observedVelocity = Vec3.f_82478_;
	private UUID observedId;
	private String mountResult = "not_attempted";

	public boolean finishing() {
		return finisherStage != 0;
	}

	@Override
	public boolean punishing() {
		return finishing();
	}

	/**
	 * Callback handed to the traversal; when a traversal ends (phase `NONE`) the stick and session
	 * input are cleared, so held input does not carry the body on after a climb or drop.
	 */
	private void terrainPose(RideTraversal.Phase phase) {
		if (phase == RideTraversal.Phase.NONE) {
			forward = sideways = 0.0F;
			running = false;
			session.clearInput();
		}
		entity.terrainPose(phase);
	}

	/**
	 * Opens once a light attack has run long enough to cancel into a heavy one, e.g. bite from
	 * about 23.3 ticks (70/3) and side tackle from about 46.7 (140/3); `input()` lets only command
	 * 2 through outside locomotion while this is true.
	 */
	public boolean lightToHeavyWindow() {
		if (!controlled() || finishing()) return false;
		float age = entity.actionAge(0.0F);
		return switch (entity.family()) {
			case "bite" -> age >= 70.0F / 3.0F;
			case "side_tackle" -> age >= 140.0F / 3.0F;
			default -> false;
		};
	}

	public String mountResult() { return mountResult; }

	BarrothRideController(BarrothEntity entity) { this.entity = entity; }

	@Override public LivingEntity entity() { return entity; }
	/**
	 * A ride state of 2 means ridden, 1 means ready to be mounted and 0 means no ride; `tick()`
	 * stops early on 0.
	 */
	@Override public boolean controlled() { return entity.rideState() == 2; }
	@Override public boolean ready() { return entity.rideState() == 1; }

	@Override
	public boolean interact(ServerPlayer player) {
		// Any failed precondition, including being out of reach, records `ineligible` and leaves
		// the Barroth untouched.
		if (!ready() || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_9236_() != entity.m_9236_() || CommonEvents.disabled(player) || HunterRoll.active(player) || Wirebugs.busy(player) || !mountContact(player)) {
			mountResult = "ineligible";
			return false;
		}
		// Captured before attaching so the mount path can start from where the player stood
		// relative to the body.
		Vec3 offset = player.m_20182_().m_82546_(entity.m_20182_());
		Attachments.Result attached = Attachments.attach(entity, "wyvern_rider", player);
		mountResult = attached.name();
		if (attached != Attachments.Result.ATTACHED) return false;
		// Clears the previous ride's state before the new ride state, evade stock and mount action
		// are set.
		reset();
		entity.rideOrigin(offset);
		entity.rideState(2, 2000);
		entity.rideEvades(RideResources.stock(entity));
		session.clearInput();
		entity.m_21573_().m_26573_();
		entity.startAction("ride_mount");
		return true;
	}

	/**
	 * A transfer authorization skips the reach test. Otherwise the eye is clamped into each pose
	 * box to get that box's nearest point; with a reach of 3 the limit is 4 blocks, compared
	 * squared as 16, and a block-collider ray from the eye must miss.
	 */
	private boolean mountContact(ServerPlayer player) {
		if (RideTransfer.authorized(entity, player)) return true;
		// Reachable when the nearest point of a pose volume is within reach and not behind terrain.
		Vec3 eye = player.m_146892_();
		double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) + 1.0D;
		for (CombatVolume target : entity.poseVolumes(0.0F)) {
			AABB box = target.bounds();
			Vec3 point = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_), Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_), Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
			if (eye.m_82557_(point) <= reach * reach && entity.m_9236_().m_45547_(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) return true;
		}
		return false;
	}
	@Override public boolean tryReadyFromSpider() { return entity.readyRide(); }
	@Override public boolean tryReadyFromLaunch(LivingEntity attacker) { return entity.readyRide(); }

	@Override
	public void input(ServerPlayer player, int command, float forward, float sideways, float yaw, boolean running) {
		// A null result means the session rejected the command; otherwise its values replace the
		// raw arguments before clamping.
		var accepted = session.accept(entity, controlled(), player, command, forward, sideways, yaw, running, recoveryWindow(), wallRecoveryLocked(), wallHits, evadeStock());
		if (accepted == null) return;
		forward = accepted.forward();
		sideways = accepted.sideways();
		yaw = accepted.yaw();
		running = accepted.running();
		this.forward = Mth.m_14036_(forward, -1.0F, 1.0F);
		this.sideways = Mth.m_14036_(sideways, -1.0F, 1.0F);
		this.yaw = Mth.m_14177_(yaw);
		this.running = running;
		// Dismount (command 6) is handled before the busy check, so it works even mid-action.
		if (command == 6) { entity.finishRide(false); return; }
		// While mounting, launching, traversing, dodging or in the finisher, every other command
		// is dropped.
		if (mounting() || launchTicks > 0 || traversing() || evading() || finishing()) return;
		// Command 3 dodges. Being in recovery or outside locomotion makes it a cancel dodge, which
		// both the availability check and the evade spend take into account.
		if (command == 3 && RideResources.canEvade(entity, recoveryWindow() > 0 || !entity.locomotion())
		    && entity.rideCanEvade()) {
			boolean cancel = recoveryWindow() > 0 || !entity.locomotion();
			var choice = RideEvadeMotion.choose(entity.m_146908_(), this.yaw, this.forward, this.sideways);
			BarrothAssets.Action clip = BarrothAssets.get(choice.action());
			if (!entity.startAction(choice.action())) return;
			// The dodge receives the clip length, the model-to-block scale and the clip's root
			// motion, which `tickEvade()` then samples by age.
			dodge.beginNative(choice, clip.ticks(), BarrothAssets.MODEL_TO_BLOCKS, clip.clip()::rootDelta);
			RideAim.face(entity, choice.heading());
			entity.rideRecovery(0);
			entity.rideEvades(RideResources.spend(entity, cancel));
			// Gesture id follows the clip name: left 5, right 4, front 3, anything else 6; the
			// length is the clip's ticks rounded up.
			gesture(choice.action().endsWith("left") ? 5 : choice.action().endsWith("right") ? 4 : choice.action().endsWith("front") ? 3 : 6, (int) Math.ceil(clip.ticks()));
			return;
		}
		if (command == 5 && gauge() >= 100) { beginFinisher(); return; }
		// Outside locomotion only a heavy attack inside the light-to-heavy window gets through.
		if (!entity.locomotion()) {
			if (command != 2 || !lightToHeavyWindow()) return;
		}
		// Frontal means a nearly neutral stick (both axes under 0.2) or forward dominant and
		// positive; e.g. forward 0.5, sideways 0.6 is not frontal and gives a side tackle, as does
		// any backward push.
		boolean frontal = Math.max(Math.abs(forward), Math.abs(sideways)) < 0.2F || Math.abs(forward) >= Math.abs(sideways) && forward > 0.0F;
		// The gesture length is read after `attack()` has started the action, so it uses the new
		// clip's ticks.
		if (command == 1) { attack(frontal ? "bite" : "side_tackle"); gesture(1, (int) BarrothAssets.get(entity.action()).ticks()); }
		else if (command == 2) { attack(frontal ? "charge_start" : "head_start"); gesture(2, (int) BarrothAssets.get(entity.action()).ticks()); }
		else if (command == 4) {
			if (!entity.startAction("ride_launch")) return;
			launchTicks = (int) Math.ceil(BarrothAssets.get("ride_launch").ticks());
			gesture(8, launchTicks);
		}
	}

	private void attack(String family) {
		// Candidates exclude other Barroths; the acquired target, possibly null, becomes the
		// entity's target before the attack starts.
		LivingEntity target = aim.acquire(entity, yaw, candidate -> !(candidate instanceof BarrothEntity));
		entity.m_6710_(target);
		entity.startAction(family);
	}

	void tick() {
		// Only the server side of a controlled ride checks the session, recharges evades every 80
		// ticks and zeroes the stick once input is 8 ticks stale.
		if (!entity.m_9236_().f_46443_ && controlled()) {
			if (!session.tick(entity)) { entity.finishRide(false); return; }
			entity.rideEvades(session.recharge(entity, evadeStock(), 80));
			if (session.inputExpired(8)) { forward = sideways = 0.0F; running = false; }
		}
		if (entity.m_9236_().f_46443_ || entity.rideState() == 0) return;
		// The ride ends when its time runs out, unless a finisher is running; the finisher has its
		// own 600-tick limit.
		if (entity.rideTime() <= 0 && !finishing()) { entity.finishRide(false); return; }
		entity.rideTime(Math.max(0, entity.rideTime() - 1));
		// A Barroth that is only ready to be mounted just counts down its time.
		if (ready()) return;
		LivingEntity rider = RideAttachments.rider(entity);
		if (rider == null || !rider.m_6084_()) { entity.finishRide(false); return; }
		entity.m_6710_(aim.target(entity));
		observeTarget();
		// Traversal takes priority over everything else. Default phase lengths are 46 ticks for
		// start, 10 for air and 42 for land when the entity supplies none.
		if (traversing()) {
			dodge.clear();
			traversal.tick(entity, entity.terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), 46), entity.terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), 10), entity.terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), 42), this::terrainPose);
			return;
		}
		if (finishing()) { tickFinisher(); return; }
		if (evading()) { tickEvade(); return; }
		dodge.clear();
		// The mount clip must play out before idle begins; nothing else runs meanwhile.
		if (entity.action().equals("ride_mount")) { if (entity.actionAge(0.0F) >= BarrothAssets.get("ride_mount").ticks()) entity.startAction("ride_idle"); return; }
		// During wall recovery the window counts down, and the ride ends as a success once the
		// session reports the wall recovery finished.
		if (recoveryWindow() > 0) { entity.rideRecovery(recoveryWindow() - 1); if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), wallHits)) entity.finishRide(true); return; }
		if (launchTicks > 0) {
			if (!entity.family().equals("ride_launch")) launchTicks = 0; else launchTicks = Math.max(1, launchTicks - 1);
			return;
		}
		// While an attack runs, heavy starts turn up to 8 degrees per tick for their first 80%,
		// and light attacks 4 degrees per tick for min(6, 10% of duration) ticks; e.g. a 40-tick
		// bite tracks only for its first 4 ticks.
		if (!entity.locomotion()) {
			float age = entity.actionAge(0.0F), duration = BarrothAssets.get(entity.action()).ticks();
			if ((entity.family().equals("charge_start") || entity.family().equals("head_start")) && age < duration * 0.80F) track(entity.action(), 8.0F);
			else if ((entity.family().equals("bite") || entity.family().equals("side_tackle")) && age < Math.min(6.0F, duration * 0.10F)) track(entity.action(), 4.0F);
			return;
		}
		// Movement needs fresh input, the run flag and a stick that is not neutral.
		boolean moving = !session.inputExpired(8) && running && Math.abs(forward) + Math.abs(sideways) > 0.01D;
		float heading = entity.m_146908_();
		if (moving) {
			// The stick is rotated by the camera yaw into world space, and atan2(-x, z) gives the
			// body yaw; e.g. camera yaw 0 with forward 1 gives heading 0.
			Vec3 local = new Vec3(sideways, 0.0D, forward).m_82524_((float) Math.toRadians(-yaw));
			heading = (float) Math.toDegrees(Math.atan2(-local.f_82479_, local.f_82481_));
		}
		float oldYaw = entity.m_146908_();
		// The body turns at most 6 degrees per tick, so a 3-degree turn gives a steering value of
		// 0.5.
		float turned = Mth.m_14148_(oldYaw, heading, 6.0F);
		steering = Mth.m_14177_(turned - oldYaw) / 6.0F;
		entity.rideSteering(steering);
		RideAim.face(entity, turned);
		String action = moving ? "ride_run" : "ride_idle";
		if (!action.equals(entity.action())) entity.startAction(action);
		// Speed is 0.62 blocks per tick scaled by stick magnitude capped at 1, so a full diagonal
		// (magnitude about 1.41) still moves 0.62.
		Vec3 motion = moving ? Vec3.m_82498_(0.0F, turned).m_82490_(0.62D * Math.min(1.0D, Math.hypot(forward, sideways))) : Vec3.f_82478_;
		Vec3 before = entity.m_20182_();
		// In deep water the move includes the surface velocity and the stored velocity is zeroed.
		if (entity.deepWater()) {
			entity.m_6478_(MoverType.SELF, motion.m_82520_(0.0D, BarrothNavigation.surfaceVelocity(entity), 0.0D));
			entity.m_20256_(Vec3.f_82478_);
		} else {
			double drop = entity.terrainLandingDistance(motion);
			// Probe ahead so a terrain face can start a traversal before the step itself is blocked.
			Vec3 probe = motion.m_165925_() < 1.0E-4D ? Vec3.f_82478_ : motion.m_82541_().m_82490_(1.2D);
			// A probe 1.2 blocks ahead lets a terrain face start a traversal; if one starts, this
			// tick ends there.
			if (entity.walkingHeadBlocked(probe) && traversal.tryStart(entity, probe, this::terrainPose, entity::terrainBodyClear, drop)) return;
			// When the step itself is blocked and no traversal starts, move is still called, with
			// zero motion.
			if (!entity.walkingHeadBlocked(motion)) traversal.move(entity, motion, this::terrainPose, entity::terrainBodyClear, drop);
			else if (!traversal.tryStart(entity, motion, this::terrainPose, entity::terrainBodyClear, drop)) traversal.move(entity, Vec3.f_82478_, this::terrainPose, entity::terrainBodyClear, drop);
		}
		// Horizontal velocity is zeroed, keeping only vertical, so the body moves only through the
		// explicit moves above.
		entity.m_20334_(0.0D, entity.m_20184_().f_82480_, 0.0D);
		// The run stride is matched to the horizontal distance actually covered, not the requested
		// one.
		if (moving && !traversing()) entity.matchRideStride(entity.m_20182_().m_82546_(before).m_165924_());
	}

	/**
	 * Returns false outside a controlled ride. Otherwise it cancels any launch and victim, counts
	 * the hit, messages a player rider and sets recovery to the crash clip's length rounded up.
	 */
	boolean crashIntoWall() {
		if (!controlled()) return false;
		launchTicks = 0;
		launchVictim = null;
		wallHits++;
		RideCollision.beginWall(entity);
		LivingEntity rider = RideAttachments.rider(entity);
		if (rider instanceof ServerPlayer player) RideMessages.wall(player, wallHits);
		entity.rideRecovery((int) Math.ceil(BarrothAssets.get("ride_crash").ticks()));
		return true;
	}

	/**
	 * A victim is recorded only while the controlled Barroth is in its launch family; a later
	 * contact overwrites an earlier one.
	 */
	void noteLaunchContact(LivingEntity target) { if (controlled() && entity.family().equals("ride_launch")) launchVictim = target; }

	void finishLaunchContact() { RideTransfer.contact(entity, launchVictim); }

	@Override public boolean launching() { return controlled() && launchTicks > 0; }

	@Override public void endLaunchContact() { entity.finishRide(true); }

	/**
	 * The velocity resets to zero when the target changes or has no prior sample. Jumps over 1
	 * block per tick are discarded, and height is ignored.
	 */
	private void observeTarget() {
		LivingEntity target = aim.target(entity);
		if (target == null) {
			observedTarget = null;
			observedId = null;
			observedVelocity = Vec3.f_82478_;
			return;
		}
		if (!target.m_20148_().equals(observedId) || observedTarget == null) observedVelocity = Vec3.f_82478_;
		else {
			Vec3 raw = target.m_20182_().m_82546_(observedTarget).m_82542_(1.0D, 0.0D, 1.0D);
			observedVelocity = raw.m_82553_() <= 1.0D ? raw : Vec3.f_82478_;
		}
		observedId = target.m_20148_();
		observedTarget = target.m_20182_();
	}

	/**
	 * Probes at four headings 90 degrees apart around the body yaw and keeps the nearest hit by
	 * squared distance. With no candidate nothing happens and the gauge is not consumed.
	 */
	private void beginFinisher() {
		LivingEntity best = null;
		for (int i = 0; i < 4; i++) {
			LivingEntity candidate = aim.find(entity, entity.m_146908_() + i * 90.0F, target -> !(target instanceof BarrothEntity));
			if (candidate != null && (best == null || entity.m_20280_(candidate) < entity.m_20280_(best))) best = candidate;
		}
		if (best == null) return;
		aim.commit(entity, best);
		entity.consumeFinisher();
		finisherStage = 1;
		chaseTicks = 0;
		finisherTicks = 0;
		observedTarget = best.m_20182_();
		observedId = best.m_20148_();
		observedVelocity = Vec3.f_82478_;
		float heading = BarrothAttackPlan.facing(entity, best, "charge_start");
		// If no turn can begin, the charge starts immediately and stage 1 is skipped.
		if (!entity.beginTurn(heading)) { entity.startAction("charge_start"); finisherStage = 2; }
		gesture(9, 600);
	}

	/**
	 * The lead is the ticks left until the family's reach tick, capped at 18, or 3 when the family
	 * has no reach. E.g. reach tick 20 at age 12 with velocity 0.25 aims 2 blocks ahead; the reach
	 * yaw offset is subtracted so the hitting side faces the target.
	 */
	private void track(String family, float rate) {
		LivingEntity target = aim.target(entity);
		if (target == null) return;
		BarrothAttackPlan.Reach reach = BarrothAttackPlan.reach(family);
		float lead = reach == null ? 3.0F : Math.max(0.0F, reach.tick() - entity.actionAge(0.0F));
		Vec3 predicted = target.m_20182_().m_82549_(observedVelocity.m_82490_(Math.min(18.0F, lead)));
		Vec3 delta = predicted.m_82546_(entity.m_20182_());
		float facing = reach == null ? 0.0F : reach.yaw();
		float desired = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)) - facing;
		entity.face(Mth.m_14148_(entity.m_146908_(), desired, rate));
	}

	private void tickFinisher() {
		LivingEntity target = aim.target(entity);
		// Losing the target or passing 600 finisher ticks ends the ride as a failure.
		if (target == null || ++finisherTicks > 600) { entity.finishRide(false); return; }
		// Stage 1 waits until the turn stops or its clip ends, then starts the charge.
		if (finisherStage == 1) { if (!entity.turning() || entity.actionAge(0.0F) >= BarrothAssets.get(entity.action()).ticks()) { entity.startAction("charge_start"); finisherStage = 2; } return; }
		if (finisherStage == 2) { track(entity.action(), 6.0F); return; }
		if (finisherStage == 3) {
			// The chase fails after 160 ticks. It starts the head slam once
			// `BarrothAttackPlan.ready` holds and the facing is within 12 degrees, and otherwise
			// runs along the body yaw at 0.42, backing off when closer than 5 blocks.
			if (++chaseTicks > 160) { entity.finishRide(false); return; }
			track("head_start", 8.0F);
			if (BarrothAttackPlan.ready(entity, target, "head_start") && Math.abs(Mth.m_14177_(BarrothAttackPlan.facing(entity, target, "head_start") - entity.m_146908_())) < 12.0F) { entity.startAction("head_start"); finisherStage = 4; return; }
			if (!entity.action().equals("ride_run")) entity.startAction("ride_run");
			double distance = entity.m_20182_().m_82546_(target.m_20182_()).m_165924_();
			Vec3 direction = Vec3.m_82498_(0.0F, entity.m_146908_()).m_82490_(distance < 5.0D ? -0.42D : 0.42D);
			if (!entity.walkingHeadBlocked(direction)) traversal.move(entity, direction, this::terrainPose, entity::terrainBodyClear, entity.terrainLandingDistance(direction));
			return;
		}
		if (finisherStage == 4) track("head_slam", 9.0F);
	}

	/**
	 * A crash clip outside a finisher ends the ride as a success. In a finisher the charge clips
	 * chain into the chase, and the head slam leads into refresh and a successful finish; any
	 * other family ends the ride as a failure. Returns false only when neither case applies.
	 */
	boolean completedAction() {
		if (!finishing() && controlled() && entity.action().equals("ride_crash")) { entity.finishRide(true); return true; }
		if (!finishing()) return false;
		switch (entity.family()) {
			case "charge_start" -> entity.startAction("charge_fast");
			case "charge_fast" -> entity.startAction("charge");
			case "charge" -> entity.startAction("charge_end");
			case "charge_end" -> { finisherStage = 3; chaseTicks = 0; entity.startAction("ride_run"); }
			case "head_start" -> entity.startAction("head_slam");
			case "head_slam" -> { finisherStage = 5; entity.startAction("refresh"); }
			case "refresh" -> entity.finishRide(true);
			default -> entity.finishRide(false);
		}
		return true;
	}

	private void gesture(int id, int ticks) { entity.rideGesture(id, ticks); }

	@Override public boolean evading() { return controlled() && RideEvadeMotion.isAction(entity.action()) && entity.actionAge(0.0F) < BarrothAssets.get(entity.action()).ticks(); }
	/**
	 * An action that does not match the dodge drops back to idle. Otherwise the body faces the
	 * dodge heading minus the clip's root yaw at this age; blocked motion becomes zero but still
	 * goes through the traversal move, and a finished dodge returns to idle and clears the
	 * gesture.
	 */
	private void tickEvade() {
		if (!dodge.matches(entity.action())) { dodge.clear(); entity.startAction("ride_idle"); return; }
		float age = entity.actionAge(0.0F);
		Vector3f motion = dodge.advance(entity.action(), age);
		// Face the dodge heading, offset by the clip's root yaw at this age.
		RideAim.face(entity, dodge.heading() - BarrothAssets.get(entity.action()).clip().rootYaw(age));
		Vec3 requested = new Vec3(motion.x, 0.0D, motion.z);
		if (entity.walkingHeadBlocked(requested)) requested = Vec3.f_82478_;
		traversal.move(entity, requested, this::terrainPose, entity::terrainBodyClear, entity.terrainLandingDistance(requested));
		if (dodge.matches(entity.action()) && dodge.finished(age)) { dodge.clear(); entity.startAction("ride_idle"); gesture(0, 0); }
	}

	public boolean traversing() { return traversal.active(); }

	/**
	 * Returns every controller field and the entity's recovery, gesture and steering to their
	 * neutral values, and takes `yaw` from the current body yaw so the next input starts from the
	 * current facing.
	 */
	public void reset() {
		session.reset(entity);
		finisherStage = chaseTicks = finisherTicks = 0;
		observedTarget = null; observedId = null; observedVelocity = Vec3.f_82478_; aim.clear(); dodge.clear(); entity.m_6710_(null);
		traversal.reset(entity);
		session.clearInput(); forward = sideways = 0.0F; yaw = entity.m_146908_(); running = false;
		wallHits = launchTicks = 0; launchVictim = null; entity.rideRecovery(0); entity.rideGesture(0, 0); entity.rideSteering(0.0F);
	}

	@Override public boolean wallRecoveryLocked() { return RideWallRecovery.locked("barroth", entity.action().equals("ride_crash"), entity.actionAge(0.0F)); }
	@Override public int time() { return entity.rideTime(); }
	@Override public int gauge() { return entity.rideGauge(); }
	@Override public int evadeStock() { return entity.rideEvades(); }
	@Override public int recoveryWindow() { return entity.rideRecovery(); }
	@Override public int wallHits() { return wallHits; }
	@Override public int gesture() { return entity.rideGesture(); }
	@Override public float gestureTime(float partialTick) { return entity.gestureAge(partialTick); }
	@Override public int gestureLength() { return entity.gestureLength(); }
	@Override public float steering() { return entity.rideSteering(); }
	/**
	 * True only while the mount clip's age is below its length; `mountProgress` gives the same
	 * span as a 0..1 fraction, e.g. age 10 of a 20-tick clip gives 0.5.
	 */
	@Override public boolean mounting() { return entity.action().equals("ride_mount") && entity.actionAge(0.0F) < BarrothAssets.get("ride_mount").ticks(); }

	@Override
	public float mountProgress(float partialTick) {
		return entity.action().equals("ride_mount") ? Mth.m_14036_(entity.actionAge(partialTick) / BarrothAssets.get("ride_mount").ticks(), 0.0F, 1.0F) : 1.0F;
	}

	@Override
	public Vec3 riderPosition(float partialTick) {
		// Carry the anchor from bone space through the pose and model transforms into entity space.
		Vector3f local = new Vector3f(ANCHOR.local[0], ANCHOR.local[1], ANCHOR.local[2]);
		entity.pose(partialTick).solve().matrix(ANCHOR.bone).transformPosition(local);
		entity.modelToEntity(partialTick).transformPosition(local);
		// The client uses the interpolated position; while ridden, the result is blended by mount
		// progress from the start point (base plus the stored origin) to the seat.
		Vec3 base = entity.m_9236_().f_46443_ ? entity.m_20318_(partialTick) : entity.m_20182_();
		Vec3 offset = base.m_82520_(local.x, local.y, local.z);
		return controlled() ? MountPath.position(base.m_82549_(entity.rideOrigin()), offset, mountProgress(partialTick)) : offset;
	}

	@Override public boolean moving() { return entity.action().equals("ride_run") || evading(); }
	/**
	 * Branch 0 hangs from the neck; other branches hang from the left or right arm by hand.
	 */
	@Override public Vec3 wireAnchor(int hand, int branch, float partialTick) { return entity.bonePoint(branch == 0 ? "Neck_04" : hand == 0 ? "L_Arm_00" : "R_Arm_00", partialTick); }
	/**
	 * Each loop is an ellipse of radius 1.5 across and 1.3 up, centred on the body for loops 0 and
	 * 1 and on the neck otherwise. Loop 0 sits 1 block behind the bone and every other loop 1
	 * block ahead, with the offset rotated by the body yaw.
	 */
	@Override public Vec3 bindingPoint(int loop, float u, float partialTick) { return entity.bonePoint(loop < 2 ? "body" : "neck", partialTick).m_82549_(new Vec3(Math.cos(u * Math.PI * 2.0D) * 1.5D, Math.sin(u * Math.PI * 2.0D) * 1.3D, loop == 0 ? -1.0D : 1.0D).m_82524_((float) Math.toRadians(-entity.m_146908_()))); }
	@Override public double cameraHeight() { return RideCameras.height(this); }
	@Override public double cameraDistance() { return RideCameras.distance(this); }

	/**
	 * Bone name and a three-component offset in that bone's space, as read from the anchor JSON.
	 */
	private record Anchor(String bone, float[] local) {}
}
