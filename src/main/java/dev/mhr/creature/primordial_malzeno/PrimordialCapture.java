/*
 * Lets the entity grab a living target in its mouth during certain attack actions, hold it at a
 * point in front of its head each tick, then drain and throw it. extend adds a "mouth" binding to
 * an attachment profile. That binding's attach saves the prey's gravity, pose, swimming, forced
 * pose and mob AI state, and its detach writes them back. catchContact starts a hold and sets
 * pending. advanceBranch consumes pending to queue the align and finish chains. tick then drags
 * the prey toward anchor, or calls release, which passes the prey to Attachments.release with a
 * DISMOUNT reason.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.AttachmentSlot;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.SafeDismount;
import dev.mhr.entity.ai.MonsterActionRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class PrimordialCapture {
	private final PrimordialEntity e;
	private LivingEntity prey;
	private LivingEntity savedTarget;
	/**
	 * State copied from the prey in attach and written back in detach.
	 */
	private boolean gravity, noAi, swimming;
	private Pose pose, forcedPose;
	/**
	 * last is the prey position after the previous tick's move, so tick can tell if something else
	 * moved the prey away.
	 */
	private Vec3 departure, last;
	private int ticks;
	/**
	 * pending marks a hold not yet branched into follow-up chains; drained and thrown make the
	 * drain and the throw each fire once per hold.
	 */
	private boolean pending, drained, thrown;

	PrimordialCapture(PrimordialEntity entity) {
		e = entity;
	}

	boolean holding() { return prey != null; }
	LivingEntity prey() { return prey; }

	/**
	 * The hold stays active only while the current action key matches one of these six prefixes.
	 */
	static boolean phase(String key) {
		return key.startsWith("native_attack_24_") || key.startsWith("native_attack_28_")
				|| key.startsWith("native_attack_10028_") || key.startsWith("native_attack_10029_")
				|| key.startsWith("native_attack_10030_") || key.startsWith("native_attack_10031_");
	}

	/**
	 * Point 0.7 ahead along the entity's yaw from the Head_00 bone, then 0.7 lower; tick calls it
	 * with partial 0, while pose passes the render partial.
	 */
	Vec3 anchor(float partial) {
		Vec3 direction = Vec3.m_82498_(0, e.m_146908_());
		return e.bonePoint("Head_00", partial).m_82549_(direction.m_82490_(.7)).m_82520_(0, -.7, 0);
	}

	/**
	 * Copies each existing slot binding into a new map, then adds or replaces "mouth", so the base
	 * profile's other slots keep working.
	 */
	AttachmentProfile extend(AttachmentProfile base) {
		HashMap<String, AttachmentProfile.Binding> bindings = new HashMap<>();
		for (AttachmentSlot slot : base.slots()) base.binding(slot.id()).ifPresent(binding -> bindings.put(slot.id(), binding));
		bindings.put("mouth", new AttachmentProfile.Binding() {
			@Override
			public boolean canAttach(LivingEntity host, LivingEntity subject) {
				// Allows a grab only when nothing is held, rideState is 0, the subject is a valid
				// target, the action is a capture phase and the m_142582_ check on the subject
				// passes.
				return !holding() && e.rideState() == 0 && e.validTarget(subject) && phase(e.action()) && e.m_142582_(subject);
			}

			@Override
			public Optional<AttachmentProfile.Pose> pose(LivingEntity host, float partial) {
				// Faces the held subject opposite to the entity's yaw.
				return Optional.of(new AttachmentProfile.Pose(anchor(partial), e.m_146908_() + 180, 0));
			}

			@Override
			public boolean attach(LivingEntity host, LivingEntity subject) {
				// Snapshot everything before changing it, so detach can restore the exact prior
				// state.
				prey = subject;
				gravity = subject.m_20068_();
				pose = subject.m_20089_();
				swimming = subject.m_6069_();
				departure = last = subject.m_20182_();
				ticks = 0;
				if (subject instanceof Player player) forcedPose = player.getForcedPose();
				if (subject instanceof Mob mob) {
					noAi = mob.m_21525_();
					savedTarget = mob.m_5448_();
					// Stops navigation, clears the mob's target and sets the no-AI flag so it
					// cannot act while held; the old values are kept for detach.
					mob.m_21573_().m_26573_();
					mob.m_6710_(null);
					mob.m_21557_(true);
				}
				subject.m_5810_();
				return true;
			}

			@Override
			public boolean attached(LivingEntity host, LivingEntity subject) {
				return prey == subject;
			}

			@Override
			public boolean active(LivingEntity host, LivingEntity subject) {
				return attached(host, subject) && phase(e.action()) && e.rideState() == 0;
			}

			@Override
			public void detach(LivingEntity host, LivingEntity subject, Attachments.Release reason) {
				// Ignores detach calls for any other subject; clearing prey first makes holding()
				// false before restoration runs.
				if (prey != subject) return;
				prey = null;
				subject.m_20242_(gravity);
				subject.m_20124_(pose);
				subject.m_20282_(swimming);
				if (subject instanceof Player player) player.setForcedPose(forcedPose);
				if (subject instanceof Mob mob) {
					mob.m_21557_(noAi);
					// The saved target is restored only if it is still alive and in the same level
					// as the mob.
					mob.m_6710_(savedTarget != null && savedTarget.m_6084_() && savedTarget.m_9236_() == mob.m_9236_() ? savedTarget : null);
				}
				savedTarget = null;
				// Only DISMOUNT and INVALIDATED releases move the subject to a drop point; any
				// other reason leaves it where it is.
				if (subject.m_6084_() && subject.m_9236_() == e.m_9236_()
						&& (reason == Attachments.Release.DISMOUNT || reason == Attachments.Release.INVALIDATED)) {
					dropPoint(subject).ifPresent(position -> subject.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_));
				}
				subject.f_19789_ = 0;
			}
		});
		return new AttachmentProfile(base.slots(), bindings);
	}

	/**
	 * Tries points 0, 1, 2 and 3 blocks ahead along the entity's yaw, each ray cast 20 blocks down
	 * from 0.05 above the subject. The first block hit that SafeDismount accepts wins, placed 0.03
	 * above the surface. Otherwise falls back to SafeDismount.find around the subject's current
	 * position.
	 */
	private Optional<Vec3> dropPoint(LivingEntity subject) {
		Vec3 forward = Vec3.m_82498_(0, e.m_146908_());
		for (double distance : new double[]{0, 1, 2, 3}) {
			Vec3 start = subject.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0, .05, 0);
			BlockHitResult hit = e.m_9236_().m_45547_(new ClipContext(start, start.m_82520_(0, -20, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, subject));
			Optional<Vec3> at = hit.m_6662_() == HitResult.Type.BLOCK ? Optional.of(hit.m_82450_().m_82520_(0, .03, 0)) : Optional.empty();
			if (at.isPresent() && SafeDismount.safe(subject, at.get())) return at;
		}
		return SafeDismount.find(e, subject, subject.m_20182_());
	}

	/**
	 * Only succeeds during the phase01 part of attack 24 or 28, with nothing held and Attachments
	 * reporting ATTACHED; it then resets the drain and throw flags for the new hold.
	 */
	boolean catchContact(LivingEntity target) {
		if (!e.action().endsWith("phase01") || !attackPhase(e.action()) || holding()) return false;
		if (Attachments.attach(e, "mouth", target) != Attachments.Result.ATTACHED) return false;
		pending = true;
		thrown = drained = false;
		PrimordialBloodblight.apply(target, e);
		return true;
	}

	static boolean attackPhase(String key) {
		return key.startsWith("native_attack_24_") || key.startsWith("native_attack_28_");
	}

	/**
	 * Consumes pending once per hold. The side comes from "_left_" in the current action,
	 * defaulting to right. Left queues chains 10028 then 10030, right queues 10029 then 10031. The
	 * current origin is kept, or NATURAL if there is none.
	 */
	boolean advanceBranch() {
		if (!pending || !holding()) return false;
		pending = false;
		String side = e.action().contains("_left_") ? "left" : "right";
		int align = side.equals("left") ? 10028 : 10029;
		int finish = side.equals("left") ? 10030 : 10031;
		var chain = new ArrayList<>(PrimordialNativeCombo.chain("Attack", align, side));
		chain.addAll(PrimordialNativeCombo.chain("Attack", finish, side));
		e.sequence(chain, e.actions.origin() == null ? MonsterActionRuntime.Origin.NATURAL : e.actions.origin());
		return true;
	}

	/**
	 * Clears pending even when nothing is held, so a later advanceBranch does nothing.
	 */
	void release() {
		pending = false;
		if (prey != null) Attachments.release(prey, Attachments.Release.DISMOUNT);
	}

	void tick() {
		if (prey == null) return;
		// Releases on death, removal, level change, leaving a capture phase or a nonzero
		// rideState. It also releases on the 221st held tick, or when the prey sits more than 6
		// blocks (squared distance over 36) from where the last tick put it.
		if (!e.m_6084_() || !prey.m_6084_() || prey.m_213877_() || prey.m_9236_() != e.m_9236_()
				|| !phase(e.action()) || e.rideState() != 0 || ++ticks > 220
				|| last.m_82557_(prey.m_20182_()) > 36) {
			release();
			return;
		}
		if (e.action().startsWith("native_attack_10030_") || e.action().startsWith("native_attack_10031_")) {
			// At 20% of the action's duration, deals 8 damage once and heals by the health
			// actually lost, clamped to 0..30; for example, 20 health falling to 12 heals 8.
			// Damage can end the hold through detach, hence the prey check afterwards.
			if (!drained && e.age(0) >= e.duration() * .2f) {
				drained = true;
				LivingEntity victim = prey;
				float before = victim.m_21223_();
				boolean accepted = victim.m_6469_(e.m_269291_().m_269333_(e), 8);
				if (accepted) {
					e.m_5634_(Math.min(30, Math.max(0, before - victim.m_21223_())));
					if (victim.m_6084_()) PrimordialBloodblight.apply(victim, e);
				}
				if (prey != victim || !victim.m_6084_()) { release(); return; }
			}
			// At 73% of the duration: releases first so detach restores gravity, then sets
			// velocity 0.7 forward and 0.25 up, and flags the velocity change.
			if (!thrown && e.age(0) >= e.duration() * .73f) {
				thrown = true;
				LivingEntity target = prey;
				release();
				Vec3 forward = Vec3.m_82498_(0, e.m_146908_());
				target.m_20256_(forward.m_82490_(.7).m_82520_(0, .25, 0));
				target.f_19812_ = true;
				return;
			}
		}
		Vec3 desired = anchor(0);
		Vec3 delta = desired.m_82546_(prey.m_20182_());
		// Limit how far the held target moves toward the jaw in one tick.
		if (delta.m_82553_() > 1.2) delta = delta.m_82541_().m_82490_(1.2);
		// For example, a 3-block delta is shortened to 1.2 in the same direction before the next
		// position is formed.
		Vec3 next = prey.m_20182_().m_82549_(delta);
		AABB box = prey.m_20191_().m_82383_(delta);
		// Releases instead of moving if the moved box leaves the world border or overlaps a
		// collision shape.
		if (!e.m_9236_().m_6857_().m_61935_(box) || e.m_9236_().m_186434_(prey, box).iterator().hasNext()) {
			release();
			return;
		}
		// Also tests eight evenly spaced points along the step, so a thin obstacle between start
		// and end cannot be skipped.
		for (int i = 1; i <= 8; i++) {
			if (e.m_9236_().m_186434_(prey, prey.m_20191_().m_82383_(delta.m_82490_(i / 8.0))).iterator().hasNext()) {
				release();
				return;
			}
		}
		// Each tick re-applies no gravity, zero velocity and zero fall distance before
		// teleporting, so the prey cannot drift or build up fall damage while held.
		prey.m_5810_();
		prey.m_20242_(true);
		prey.m_20256_(Vec3.f_82478_);
		prey.f_19789_ = 0;
		prey.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
		last = next;
	}
}
