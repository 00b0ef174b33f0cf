/*
 * Airborne control effect whose launch cycle lives in the target's persistent data. launch checks
 * the target and its cooldown, stashes the caller's direction, source and profile in a
 * thread-local, then adds the effect. The first time the effect's attribute modifiers are applied,
 * it reads that stash and pushes through ImpactResponse.impulse. tick ages the launch and removes
 * the effect when an end condition holds. removed clears the age and air flags and sets the
 * recovery deadline that launch checks.
 */
package dev.mhr.combat;

import dev.mhr.Mhr;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.phys.Vec3;

/** Airborne control effect; a launch clears knockdown and cannot start during one. */
public final class LaunchedEffect extends MobEffect {
	private static final String AGE = "MhrLaunchAge";
	private static final String AIR = "MhrLaunchAir";
	private static final String UNTIL = "MhrLaunchRecoveryUntil";

	public LaunchedEffect() { super(MobEffectCategory.HARMFUL, 0xDAAE73); }

	@Override
	public void m_6385_(LivingEntity target, AttributeMap attributes, int amplifier) {
		super.m_6385_(target, attributes, amplifier);
		if (target.m_9236_().f_46443_ || !ControlEffects.eligible(target)
				|| ControlEffects.immune(target)) return;
		// A present AGE key means the launch has already started.
		if (target.getPersistentData().m_128441_(AGE)) {
			// Already launched: a renewal does not push again.
			return;
		}
		target.getPersistentData().m_128405_(AGE, 0);
		target.getPersistentData().m_128379_(AIR, false);
		Request request = REQUEST.get();
		// The stash counts only when it names this target. Otherwise the push follows the target's
		// own look, with no source and the default LAUNCH profile.
		boolean authored = request != null && request.target == target;
		ImpactResponse.impulse(target, authored ? request.direction : target.m_20154_(),
				authored ? request.source : null,
				authored ? request.profile : HitReaction.LAUNCH.profile);
	}

	public static void removed(LivingEntity target) {
		target.getPersistentData().m_128473_(AGE);
		target.getPersistentData().m_128473_(AIR);
		if (!target.m_9236_().f_46443_) {
			// Recovery always comes from the default LAUNCH profile, even when the launch used a
			// custom strength.
			target.getPersistentData().m_128356_(UNTIL,
					target.m_9236_().m_46467_() + HitReaction.LAUNCH.profile.recovery());
		}
	}

	/** Ends the launch on timeout, landing, water, lava or loss of eligibility. */
	public static void tick(LivingEntity target) {
		if (target.m_9236_().f_46443_ || !target.m_21023_(Mhr.LAUNCHED.get())) return;
		CompoundTag tag = target.getPersistentData();
		// A missing AGE reads as 0, so the first tick records age 1.
		int age = tag.m_128451_(AGE) + 1;
		tag.m_128405_(AGE, age);
		// AIR latches true once the target has left the ground at any tick.
		if (!target.m_20096_()) tag.m_128379_(AIR, true);
		if (!ControlEffects.eligible(target) || age >= HitReaction.LAUNCH.profile.duration()
				|| target.m_20072_()
				|| target.m_20077_()
				|| age >= 3 && target.m_20096_() && (tag.m_128471_(AIR) || age >= 6)) {
			target.m_21195_(Mhr.LAUNCHED.get());
		}
	}

	/** Server-only launch with a custom strength. */
	public static boolean launch(LivingEntity target, Vec3 direction, LivingEntity source,
			double horizontal, double vertical) {
		// strength re-validates, so values outside the profile ranges throw
		// IllegalArgumentException.
		return launch(target, direction, source, HitReaction.LAUNCH.profile
				.strength(horizontal, vertical));
	}

	static boolean launch(LivingEntity target, Vec3 direction, LivingEntity source,
			ImpactProfile profile) {
		if (ControlEffects.immune(target)) {
			// Immune targets go to MonsterKnockdown after only the direction check.
			return ImpactResponse.finite(direction) && MonsterKnockdown.receive(target, source, HitReaction.LAUNCH);
		}
		if (!ImpactResponse.finite(direction) || target.m_9236_().f_46443_
				|| !ControlEffects.canAffect(source, target)
				|| target.m_21023_(Mhr.LAUNCHED.get()) || target.m_21023_(Mhr.KNOCKDOWN.get())
				|| ImpactResponse.playerProtected(target)
				|| target.m_9236_().m_46467_() < target.getPersistentData().m_128454_(UNTIL)) {
			return false;
		}
		// The outer request is saved so that a nested launch restores it. The finally block then
		// either restores it or clears the slot, so no stale request stays on the thread.
		Request previous = REQUEST.get();
		REQUEST.set(new Request(target, direction, source, profile));
		try {
			boolean added = ControlEffects.addReaction(target, new MobEffectInstance(
					Mhr.LAUNCHED.get(), profile.duration(), 0, false, false, true), source);
			// A successful launch replaces any knockdown.
			if (added) target.m_21195_(Mhr.KNOCKDOWN.get());
			return added;
		} finally {
			if (previous == null) REQUEST.remove(); else REQUEST.set(previous);
		}
	}

	private record Request(LivingEntity target, Vec3 direction, LivingEntity source,
			ImpactProfile profile) {}

	private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
}
