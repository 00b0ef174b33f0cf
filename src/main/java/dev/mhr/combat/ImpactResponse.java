/*
 * Server-side hit reactions. apply filters each hit and sends immune targets to MonsterKnockdown.
 * It swaps light reactions for plain knockback on players and hands airborne profiles to
 * LaunchedEffect.launch. For knockdown profiles it adds the effect and stores a recovery deadline
 * in the target's persistent data, then impulse sets the new velocity. playerProtected reads that
 * deadline and the get-up deadline written by removed, and LaunchedEffect also uses finite,
 * impulse and playerProtected.
 */
package dev.mhr.combat;

import dev.mhr.Mhr;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Applies hit impulses and knockdown control, with recovery windows stored on the target. */
public final class ImpactResponse {
	private ImpactResponse() {}

	private static final String RECOVERY = "MhrImpactRecoveryUntil";
	private static final String GET_UP = "MhrPlayerGetUpUntil";

	public static boolean apply(HitReaction reaction, LivingEntity target, Vec3 direction, LivingEntity damager) {
		// A hit is dropped on a non-finite or null direction, on a client-side level, or when
		// ControlEffects refuses this damager and target pair.
		if (!finite(direction) || target.m_9236_().f_46443_ || !ControlEffects.canAffect(damager, target)) {
			return false;
		}
		if (ControlEffects.immune(target)) {
			return MonsterKnockdown.receive(target, damager, reaction);
		}
		ImpactProfile profile = reaction.profile;
		if (target instanceof Player) {
			// A player who is knocked down, launched or inside either grace window ignores the hit
			// entirely, before any downgrade.
			if (playerProtected(target)) return false;
			// Players take plain knockback instead of these lighter reactions.
			if (reaction == HitReaction.FLINCH || reaction == HitReaction.TRIP
					|| reaction == HitReaction.QUICK_FLIGHT) {
				profile = HitReaction.KNOCKBACK.profile;
			}
		}
		if (profile.control() == ImpactProfile.Control.AIRBORNE) {
			return LaunchedEffect.launch(target, direction, damager, profile);
		}
		// A target that is already airborne gets no further reaction, not even a push.
		if (target.m_21023_(Mhr.LAUNCHED.get())) return false;
		long now = target.m_9236_().m_46467_();
		if (profile.control() == ImpactProfile.Control.KNOCKDOWN) {
			// getLong reads 0 for a missing key, so a target with no stored deadline passes the
			// recovery check.
			if (target.m_21023_(Mhr.KNOCKDOWN.get())
					|| now < target.getPersistentData().m_128454_(RECOVERY)) return false;
			if (!ControlEffects.addReaction(target, new MobEffectInstance(
					Mhr.KNOCKDOWN.get(), profile.duration(), profile.pose(), false, false, true), damager)) return false;
			// The deadline is now plus duration plus recovery: a 40-tick knockdown with 20
			// recovery at tick 1000 blocks new knockdowns until tick 1060. It is written only
			// after addReaction succeeded.
			target.getPersistentData().m_128356_(RECOVERY, now + profile.duration() + profile.recovery());
		}
		// NONE profiles reach here directly and get only the push.
		impulse(target, direction, damager, profile);
		return true;
	}

	public static boolean playerProtected(LivingEntity target) {
		return target instanceof Player && (target.m_21023_(Mhr.KNOCKDOWN.get())
				|| target.m_21023_(Mhr.LAUNCHED.get())
				|| target.m_9236_().m_46467_() < target.getPersistentData().m_128454_(RECOVERY)
				|| target.m_9236_().m_46467_() < target.getPersistentData().m_128454_(GET_UP));
	}

	/** Starts a short get-up grace period for players. */
	public static void removed(LivingEntity target) {
		// The 60-tick window is counted in game time and is checked by playerProtected.
		if (!target.m_9236_().f_46443_ && target instanceof Player) {
			target.getPersistentData().m_128356_(GET_UP, target.m_9236_().m_46467_() + 60L);
		}
	}

	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
	}

	/** Light push without any control effect. */
	public static void beamPush(LivingEntity target, Vec3 direction, LivingEntity damager) {
		// The same filters as apply, except that this push never adds an effect or a deadline.
		if (!finite(direction) || target.m_9236_().f_46443_ || !ControlEffects.canAffect(damager, target)) return;
		if (ControlEffects.immune(target)) {
			MonsterKnockdown.receive(target, damager, HitReaction.FLINCH);
			return;
		}
		// Fixed light push: 0.55 strength with a floor of 0.35, vertical motion left unchanged,
		// and 35% of the old horizontal velocity kept.
		impulse(target, direction, damager,
				new ImpactProfile(0.55, 0.0, 0.35, 0.35, ImpactProfile.Control.NONE, 0, 0, 0));
	}

	static void impulse(LivingEntity target, Vec3 direction, LivingEntity damager,
			ImpactProfile profile) {
		// The direction is flattened to the ground plane. If that leaves almost nothing, the
		// damager's look is used, and failing that +Z, so normalizing never divides by zero.
		Vec3 horizontal = direction.m_82542_(1.0, 0.0, 1.0);
		if (horizontal.m_82556_() < 1.0E-8 && damager != null) {
			horizontal = damager.m_20154_().m_82542_(1.0, 0.0, 1.0);
		}
		if (horizontal.m_82556_() < 1.0E-8) horizontal = new Vec3(0, 0, 1);
		horizontal = horizontal.m_82541_();

		// Resistance is clamped to 0 to 1. For example, horizontal 1.0 with resistance 0.8 and
		// minimumPush 0.35 gives 1.0 × max(0.35, 0.2) = 0.35.
		double knockbackResistance = Math.max(0.0, Math.min(1.0, target.m_21133_(Attributes.f_22278_)));
		double strength = profile.horizontal() * Math.max(profile.minimumPush(), 1.0 - knockbackResistance);
		Vec3 old = target.m_20184_();
		// Airborne profiles set y outright. A positive vertical raises y to at least that value
		// and keeps any faster upward motion, a negative one lowers y likewise, and zero keeps the
		// current y.
		double y = profile.control() == ImpactProfile.Control.AIRBORNE ? profile.vertical()
				: profile.vertical() > 0 ? Math.max(old.f_82480_, profile.vertical())
				: profile.vertical() < 0 ? Math.min(old.f_82480_, profile.vertical()) : old.f_82480_;
		target.m_20334_(old.f_82479_ * profile.retainedVelocity() + horizontal.f_82479_ * strength, y,
				old.f_82481_ * profile.retainedVelocity() + horizontal.f_82481_ * strength);
		// Flags the changed motion so it is sent to clients.
		target.f_19864_ = true;
		// Any control kind stops a mob's current navigation and movement.
		if (profile.control() != ImpactProfile.Control.NONE && target instanceof Mob mob) {
			MobReactions.stopIntent(mob);
		}
	}
}
