package dev.mhr.creature.valstrax.assault;

import dev.mhr.CommonEvents;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.ValstraxDefaults;
import dev.mhr.creature.valstrax.combat.ValstraxAttackShapes;
import dev.mhr.creature.valstrax.combat.ValstraxHitReactions;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget,
		RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant, AilmentHost,
		MonsterTerrainNavigation.Host, CreatureSoundAttachment {
	public final ValstraxRide ride = new ValstraxRide(this);
	private String lastFailure = "";
	private boolean newArrival, impactDelivered;
	private Vec3 home = Vec3.f_82478_;
	private long nextAssault;
	private boolean halfHealthAssaultPending, halfHealthAssaultUsed;
	private int poweredTicks;
	private boolean slamHit;
	private boolean reactionPhysics;
	private final Deque<ContactPose> contactHistory = new ArrayDeque<>();
	private final ValstraxPoseController poses = new ValstraxPoseController(FEET);

	private record ContactPose(ValstraxSurface.Pose pose, Vec3 origin, long tick) {
	}
	private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_(
			"entity.mhr.valstrax"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	private final Set<UUID> hit = new HashSet<>();

	/**
	 * Skips non-positive damage. Each target is hit at most once while its UUID stays in the hit
	 * set.
	 */
	private void groundStrikeMask(int partMask, float amount, float first, float last,
			String attack) {
		if(amount <= 0) return;
		int mask = ValstraxMeleeWindows.withTorso(partMask);
		IntPredicate parts = index -> (mask & 1 << index) != 0;
		Vec3 origin = geometryOrigin(0F);
		Vec3 linear = m_20182_().m_82546_(new Vec3(f_19854_, f_19855_, f_19856_));
		AABB bounds = null;
		ValstraxSurface.Pose[] poses = new ValstraxSurface.Pose[5];
		List<List<CombatVolume>> nativePoses = new ArrayList<>();
		Vec3[] origins = new Vec3[5];
		float maxQuarterDrift = 0;
		// Builds five poses at the quarter boundaries; age runs from last at step 0 to first at
		// step 4, and the origin moves by the same fraction of this tick's movement.
		for(int step = 0; step < poses.length; step++) {
			float age = Mth.m_14179_(step / 4F, last, first);
			poses[step] = strikePose(age, parts);
			nativePoses.add(nativeStrikeVolumes(age, attack, mask));
			origins[step] = origin.m_82549_(linear.m_82490_(age));
			if(step > 0) {
				Vec3 drift = origins[step].m_82546_(origins[step - 1]);
				// Tracks the largest movement between neighbouring samples so the search box
				// covers what the strike sweeps through.
				maxQuarterDrift = Math.max(maxQuarterDrift, poses[step - 1].cornerTravel(poses[step],
						new Vector3f((float) drift.f_82479_, (float) drift.f_82480_,
								(float) drift.f_82481_), parts));
				maxQuarterDrift = Math.max(maxQuarterDrift, (float) ValstraxAttackShapes.travel(
						nativePoses.get(step - 1), nativePoses.get(step), drift));
			}
			for(CombatVolume volume : nativePoses.get(step)) {
				AABB box = volume.bounds().m_82383_(origins[step]);
				bounds = bounds == null ? box : bounds.m_82367_(box);
			}
			for(int part = 0; part < 9; part++) {
				if(parts.test(part)) {
					var poseBounds = poses[step].bounds(part);
					if(poseBounds.isEmpty()) continue;
					var local = poseBounds.get();
					Vec3 partOrigin = origins[step];
					AABB world = new AABB(partOrigin.f_82479_ + local.min().x, partOrigin.f_82480_ +
							local.min().y, partOrigin.f_82481_ + local.min().z, partOrigin.f_82479_ +
							local.max().x, partOrigin.f_82480_ + local.max().y, partOrigin.f_82481_ +
							local.max().z);
					bounds = bounds == null ? world : bounds.m_82367_(world);
				}
			}
		}
		if(bounds == null) return;
		// A 0.1 margin beyond the largest drift. The entity query adds 64 more, and the filter
		// then keeps only targets whose box, swept back over their own last move, touches the
		// search box.
		AABB search = bounds.m_82400_(maxQuarterDrift + .1);
		List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class,
				search.m_82400_(64.0), entity -> {
					if(!mayDamage(entity) || hit.contains(entity.m_20148_())) return false;
					AABB box = entity instanceof CombatBody carried ? carried
							.combatBounds() : entity.m_20191_();
					return box.m_82367_(box.m_82383_(contactTravel(entity).m_82490_(-1)))
							.m_82381_(search);
				});
		if(candidates.isEmpty()) return;
		double queryDrift = candidates.stream().mapToDouble(entity -> contactTravel(entity)
				.m_82553_()).max().orElse(0);
		for(int quarter = 0; quarter < 4; quarter++) {
			Vec3 drift = origins[quarter + 1].m_82546_(origins[quarter]);
			float boundaryDrift = poses[quarter].cornerTravel(poses[quarter + 1],
					new Vector3f((float) drift.f_82479_, (float) drift.f_82480_,
							(float) drift.f_82481_), parts);
			boundaryDrift = Math.max(boundaryDrift, (float) ValstraxAttackShapes.travel(
					nativePoses.get(quarter), nativePoses.get(quarter + 1), drift));
			// Sub-sample each quarter so no sample step moves more than 0.2 blocks.
			int segments = Mth.m_14045_((int) Math.ceil((boundaryDrift + queryDrift / 4)
					/ 0.2), 1, 32);
			for(int index = 0; index <= segments; index++) {
				// Age is negated here, so strikePose(-age) and poseOrigin give the same positions
				// as the first pass. Segment ends reuse the stored poses.
				float age = -Mth.m_14179_((quarter + (float) index / segments) / 4F, last, first);
				ValstraxSurface.Pose pose = index == 0 ? poses[quarter] : index == segments ?
						poses[quarter + 1] : strikePose(-age, parts);
				Vec3 poseOrigin = origin.m_82546_(linear.m_82490_(age));
				List<CombatVolume> poseNative = index == 0 ? nativePoses.get(quarter) :
						index == segments ? nativePoses.get(quarter + 1) :
						nativeStrikeVolumes(-age, attack, mask);
				for(LivingEntity entity : candidates) {
					if(hit.contains(entity.m_20148_()) || !mayDamage(entity)) continue;
					AABB box = entity instanceof CombatBody carried ? carried.combatBounds() : entity
							.m_20191_();
					// Moves the volumes along the target's travel for this sample. The contact
					// point has the shift taken back off below.
					Vec3 shift = contactTravel(entity).m_82490_(age);
					List<CombatVolume> volumes = combatVolumes(pose, poseOrigin, box.m_82383_(shift
							.m_82490_(-1)), parts);
					if(!poseNative.isEmpty()) {
						volumes = new ArrayList<>(volumes);
						for(CombatVolume volume : poseNative) volumes.add(ValstraxAttackShapes
								.translate(volume, poseOrigin));
					}
					if(shift.m_82556_() > 1e-12) {
						ArrayList<CombatVolume> moved = new ArrayList<>(volumes.size());
						for(CombatVolume volume : volumes) moved.add(ValstraxAttackShapes.translate(
								volume, shift));
						volumes = moved;
					}
					CombatQueries.Contact contact = CombatQueries.contact(volumes, entity);
					if(contact == null) continue;
					Vec3 actual = contact.point().m_82546_(shift);
					// For combat bodies the sight line ends just past the contact toward the pose
					// origin; otherwise it ends at the target's unshifted box centre.
					Vec3 side = entity instanceof CombatBody ? actual.m_165921_(poseOrigin,
							.01) : entity.m_20191_().m_82399_().m_82546_(shift);
					// A block between contact and target cancels this hit only; later samples may
					// still land.
					if(m_9236_().m_45547_(new ClipContext(actual.m_165921_(side, .001), side,
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
							.m_6662_() != HitResult.Type.MISS) continue;
					float before = entity.m_21223_();
					if(contact.hurt(entity, m_269291_().m_269333_(this), ValstraxDefaults.attack(
							amount))) {
						successfulAttack(entity, before);
						hit.add(entity.m_20148_());
						ValstraxHitReactions.melee(this).apply(entity, contact.point(), this);
						// Downward speed becomes at least 0.65. Setting the hurt-marked flag sends
						// the new velocity to clients.
						if(slamHit && !ControlEffects.immune(entity)) {
							Vec3 fall = entity.m_20184_();
							entity.m_20334_(fall.f_82479_, Math.min(fall.f_82480_, -.65), fall
									.f_82481_);
							entity.f_19864_ = true;
						}
						ride.dealtDamage();
					}
				}
				// Stops sampling once every candidate has been hit or can no longer be damaged.
				if(candidates.stream().allMatch(entity -> hit.contains(entity.m_20148_()) ||
						!mayDamage(entity))) return;
			}
		}
	}

	/** Movement since the last tick; zero on the first tick and for teleport-sized jumps. */
	private static Vec3 contactTravel(LivingEntity entity) {
		if(entity.f_19797_ == 0) return Vec3.f_82478_;
		Vec3 frame = entity.m_20182_().m_82546_(new Vec3(entity.f_19854_, entity.f_19855_,
				entity.f_19856_));
		// Squared length 256 is 16 blocks.
		return frame.m_82556_() > 256 ? Vec3.f_82478_ : frame;
	}

	private void face(Vec3 target) {
		Vec3 delta = target.m_82546_(m_20182_());
		if(delta.m_165925_() > .001) {
			float desired = (float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
			// Turn rate per call: 12 degrees flying, 5 while walking or running, 15 otherwise.
			// Body and head yaw follow so they don't lag.
			m_146922_(Mth.m_14148_(m_146908_(), desired, flying() ? 12F : stage() == Stage.WALK ||
					stage() == Stage.RUN ? 5F : 15F));
			f_20883_ = m_146908_(); f_20885_ = m_146908_();
		}
	}

	private boolean clear(Vec3 from, Vec3 to) {
		// Samples every 0.75 blocks, at least twice, so equal endpoints still check one spot.
		int steps = Math.max(1, (int)Math.ceil(from.m_82554_(to) / 0.75D));
		for(int i = 0; i <= steps; i++) {
			Vec3 point = from.m_165921_(to, (double)i / steps);
			// A 2.4-wide box from 0.08 to 4.5 blocks above each sample.
			AABB box = new AABB(point.f_82479_ - 1.2F, point.f_82480_ + .08, point.f_82481_ - 1.2F,
				point.f_82479_ + 1.2F, point.f_82480_ + 4.5F, point.f_82481_ + 1.2F);
			// Fails outside the world border or the build height. These failures leave lastFailure
			// unchanged.
			if(!m_9236_().m_6857_().m_61935_(box)
					|| point.f_82480_ < m_9236_().m_141937_()
					|| box.f_82292_ >= m_9236_().m_151558_()) return false;
			for(int chunkX = BlockPos.m_274561_(box.f_82288_, 0D, 0D).m_123341_() >> 4;
				chunkX <= BlockPos.m_274561_(box.f_82291_, 0D, 0D).m_123341_() >> 4; chunkX++)
					for(int chunkZ = BlockPos.m_274561_(0D, 0D, box.f_82290_).m_123343_() >> 4;
							chunkZ <= BlockPos.m_274561_(0D, 0D, box.f_82293_).m_123343_() >> 4;
							chunkZ++)
						if(!m_9236_().m_7232_(chunkX, chunkZ)) {
							lastFailure = "unloaded chunk " + chunkX + "," + chunkZ; return false;
						}
			if(m_9236_().m_186434_(this, box).iterator().hasNext()) {
				lastFailure = "blocked corridor at " + point; return false;
			}
		}
		return true;
	}

	public void abortAssault() {
		if(m_9236_().f_46443_ || available()) return;
		// A new arrival that never delivered its impact is removed rather than sent home.
		if(newArrival && !impactDelivered) { m_146870_(); return; }
		Vec3 onGround = home;
		if(clear(onGround, onGround)) m_146884_(onGround);
		// 100-tick cooldown before the next assault.
		nextAssault = m_9236_().m_46467_() + 100L;
		change(Stage.IDLE);
		m_20242_(false);
	}

	private void queueHalfHealthAssault() {
		if(m_9236_().f_46443_ || !m_6084_() || halfHealthAssaultUsed) return;
		// Stays pending until something sets halfHealthAssaultUsed.
		if(m_21223_() <= m_21233_() * .5F) halfHealthAssaultPending = true;
	}

	@Override public void m_8119_() {
		tickNativeRidingPose();
		RideCollision.afterNativeTick(this);
	}

	private void tickNativeRidingPose() {
		if(!m_9236_().f_46443_ && m_6084_() && !reviewFrozen() && m_21525_() &&
				partReaction() && partFall(stage())) {
			reactionPhysics = true;
			// The finally block clears reactionPhysics even if travel throws.
			try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
		}
		queueHalfHealthAssault();
		// While frozen, velocity is zeroed before and after the base tick and gravity is off, so
		// the entity stays in place.
		if(reviewFrozen()) {
			m_20256_(Vec3.f_82478_);
			m_20242_(true);
			super.m_8119_();
			m_20256_(Vec3.f_82478_);
			updateParts();
			return;
		}
		MonsterTerrainNavigation.beforeTick(this);
		if(!m_9236_().f_46443_ && flying() && m_20068_() && !CommonEvents.disabled(this))
			m_20256_(Vec3.f_82478_);
		super.m_8119_();
		tickBehavior();
		tickLocomotionClock();
		tickMoveVisuals();
		updateParts();
		if(!m_9236_().f_46443_) {
			if(powered()) {
				if(poweredTicks > 0) poweredTicks--;
				if(poweredTicks == 0) releaseDragonPower();
			}
			if(m_6084_() && !hiddenInSky()) {
				long tick = m_9236_().m_46467_();
				// Newest pose at the front. Entries over 2 ticks old are dropped from the back,
				// and at most one is added per tick.
				while(!contactHistory.isEmpty() && tick - contactHistory.peekLast().tick() > 2L)
					contactHistory.removeLast();
				if(contactHistory.isEmpty() || contactHistory.peekFirst().tick() != tick)
					contactHistory.addFirst(new ContactPose(surfacePose(0F), geometryOrigin(0F),
							tick));
			} else contactHistory.clear();
		}
		if(!m_9236_().f_46443_) {
			boss.m_6456_(combatName());
			// Clamped so the bar never goes below empty.
			boss.m_142711_(Math.max(0, m_21223_() / m_21233_()));
			boss.m_8321_(m_6084_());
		}
	}

	@Override public boolean m_6109_() {
		// && binds tighter than ||, so ACTION only counts without no-gravity; the four fall stages
		// count regardless.
		return !m_9236_().f_46443_ && m_21525_() && m_6688_() == null && (stage() == Stage.FALL_START
				|| stage() == Stage.FALL_TURN || stage() == Stage.FALL_LOOP || stage() == Stage
				.FALL_LAND || stage() == Stage.ACTION && !m_20068_()) || super.m_6109_();
	}

	public Component combatName() {
		MutableComponent name = Component.m_237115_("entity.mhr.valstrax");
		if(enraged()) name.m_7220_(Component.m_237115_("boss.mhr.valstrax.enraged"));
		if(powered()) name.m_7220_(Component.m_237115_("boss.mhr.valstrax.powered"));
		return name;
	}

	@Override public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Refreshes the name before the player joins so the bar shows the current suffixes.
		boss.m_6456_(combatName());
		boss.m_6543_(player);
	}

	@Override public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		boss.m_6539_(player);
	}
}
