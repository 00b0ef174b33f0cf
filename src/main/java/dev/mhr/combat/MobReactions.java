package dev.mhr.combat;

import dev.mhr.Mhr;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Shared reactions for controlled monsters. */
public final class MobReactions {
	/**
	 * Weak keys let mobs that are dropped elsewhere leave the map. Values are the tick until which
	 * physics keep running.
	 */
	private static final Map<Mob, Long> NO_AI_IMPULSES = new WeakHashMap<>();

	/** Keeps physics running for a no-AI mob for a while after an impulse. */
	public static void physicalImpulse(Mob mob) {
		if (!mob.m_9236_().f_46443_ && mob.m_21525_() && ControlEffects.eligible(mob)) {
			NO_AI_IMPULSES.put(mob, mob.m_9236_().m_46467_() + 80L);
		}
	}

	/** Runs travel for a no-AI mob under physical control or after a recent impulse. */
	public static void tickNoAiPhysics(Mob mob) {
		if (mob.m_9236_().f_46443_) return;
		long until = NO_AI_IMPULSES.getOrDefault(mob, 0L);
		// Expired or ineligible entries are dropped before deciding whether to run travel.
		if (!mob.m_21525_() || !ControlEffects.eligible(mob)
				|| mob.m_9236_().m_46467_() >= until) {
			NO_AI_IMPULSES.remove(mob);
		}
		boolean control = mob.m_21023_(Mhr.LAUNCHED.get()) || mob.m_21023_(Mhr.KNOCKDOWN.get());
		if (!mob.m_21525_() || !ControlEffects.eligible(mob)
				|| !control && !NO_AI_IMPULSES.containsKey(mob)) return;
		// Restored in finally, so an exception from travel never leaves this flag changed.
		mob.m_21557_(false);
		try {
			mob.m_7023_(Vec3.f_82478_);
		} finally {
			mob.m_21557_(true);
		}
		// Ends the window early once the mob rests on the ground with almost no horizontal speed.
		if (!control && mob.m_20096_() && mob.m_20184_().m_165925_() < 1.0E-6) NO_AI_IMPULSES.remove(mob);
	}

	public static boolean controlled(Mob mob) {
		return ControlEffects.controlled(mob);
	}

	public static void stopIntent(Mob mob) {
		mob.m_21573_().m_26573_();
		mob.m_7910_(0); mob.m_21570_(0); mob.m_21567_(0); mob.m_21564_(0);
		mob.m_6862_(false); mob.m_5810_();
		if (mob.m_20096_()
				&& (mob.m_21023_(Mhr.ROAR_STUN.get()) || mob.m_21023_(Mhr.PARALYSIS.get()))
				&& !mob.m_21023_(Mhr.KNOCKDOWN.get()) && !mob.m_21023_(Mhr.LAUNCHED.get())) {
			// Roar stun and paralysis hold a grounded mob still.
			var motion = mob.m_20184_();
			mob.m_20334_(0, motion.f_82480_, 0);
			mob.f_19864_ = true;
		}
	}

	/** Tracks control so the interrupt runs only when control begins. */
	public static final class State {
		private boolean active;

		/**
		 * The interrupt runs once when control begins. stopIntent runs on every controlled tick.
		 */
		public boolean tick(Mob mob, Runnable onInterrupt) {
			boolean now = MobReactions.controlled(mob);
			if (now) {
				if (!active) onInterrupt.run();
				MobReactions.stopIntent(mob);
			}
			active = now;
			return now;
		}
	}

	private MobReactions() {}
}
