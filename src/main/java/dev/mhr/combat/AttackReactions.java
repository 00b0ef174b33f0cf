/*
 * Picks a HitReaction for a monster attack from its name or action, and applies the reaction for
 * Tigrex hits. applyTigrex takes the base reaction from tigrex, then sends the target through
 * ImpactResponse or LaunchedEffect depending on immunity, the action and the reaction.
 */
package dev.mhr.combat;

import dev.mhr.Mhr;
import dev.mhr.creature.tigrex.TigrexEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class AttackReactions {
	public static HitReaction khezuR47(String action) {
		return switch (action) {
			// These are the same tables as khezu but without the leap group or suffix stripping,
			// so a leap name falls to FLIGHT here.
			case "stretch", "bite", "wall_flicker", "ground_flicker" -> HitReaction.TRIP;
			case "straight_bite", "tail_sweep", "walking_discharge", "tired_discharge", "electric_bite", "ceiling_bite", "ceiling_catch" -> HitReaction.QUICK_FLIGHT;
			default -> HitReaction.FLIGHT;
		};
	}

	public static HitReaction khezu(String action) {
		// Strips one trailing _air or _land, so leap_land resolves as leap and gets LAUNCH.
		var phase = action.endsWith("_air") ? action.substring(0, action.length() - 4) : action.endsWith("_land") ? action.substring(0, action.length() - 5) : action;
		return switch (phase) {
			case "leap", "electric_leap", "wall_leap", "ceiling_leap" -> HitReaction.LAUNCH;
			case "stretch", "bite", "wall_flicker", "ground_flicker" -> HitReaction.TRIP;
			case "straight_bite", "tail_sweep", "walking_discharge", "tired_discharge", "electric_bite", "ceiling_bite", "ceiling_catch" -> HitReaction.QUICK_FLIGHT;
			default -> HitReaction.FLIGHT;
		};
	}

	public static HitReaction tigrex(TigrexEntity.Action action) {
		return switch (action) {
			case BITE, CHECK, BACK_TAIL -> HitReaction.KNOCKBACK;
			case HEAVY, RUSH_PREPARE, RUSH, RUSH_BITE, RUSH_TAIL, TAIL, DRIFT, DRIFT_ANGRY, DRIFT_ATTACK,
				SLAM, SLAM_ANGRY, LEAP_TAKEOFF, LEAP_AIR, LEAP_LAND, ROAR, RUSH_ROAR -> HitReaction.FLIGHT;
			default -> HitReaction.QUICK_FLIGHT;
		};
	}

	public static HitReaction valstrax(int move, String source, boolean slam) {
		// Only moves 10 and 11 trip; every other move is FLIGHT.
		return move == 10 || move == 11 ? HitReaction.TRIP : HitReaction.FLIGHT;
	}

	public static boolean applyTigrex(TigrexEntity.Action action, LivingEntity target, Vec3 origin, TigrexEntity source) {
		var reaction = tigrex(action);
		var horizontal = target.m_20182_().m_82546_(origin);
		// Immune targets get the table reaction through ImpactResponse alone, skipping the rush
		// override and the LaunchedEffect path.
		if (ControlEffects.immune(target)) return ImpactResponse.apply(reaction, target, horizontal, source);
		// Rush and drift actions are forced to LAUNCH although the table gives FLIGHT; the
		// target's fields change only if the launch succeeded and LAUNCHED is present.
		if (action == TigrexEntity.Action.RUSH_PREPARE || action == TigrexEntity.Action.RUSH
			|| action == TigrexEntity.Action.DRIFT || action == TigrexEntity.Action.DRIFT_ANGRY
			|| action == TigrexEntity.Action.DRIFT_ATTACK) {
			boolean ok = ImpactResponse.apply(HitReaction.LAUNCH, target, horizontal, source);
			if (ok && target.m_21023_(Mhr.LAUNCHED.get())) {
				target.m_6853_(false);
				target.f_19812_ = true;
				target.f_19864_ = true;
			}
			return ok;
		}
		// tigrex yields only KNOCKBACK, FLIGHT or QUICK_FLIGHT, so only KNOCKBACK reaches the last
		// call.
		if (reaction == HitReaction.FLIGHT || reaction == HitReaction.QUICK_FLIGHT)
			return LaunchedEffect.launch(target, horizontal, source, reaction.horizontal, reaction.vertical);
		return ImpactResponse.apply(reaction, target, horizontal, source);
	}

	private AttackReactions() {
	}
}
