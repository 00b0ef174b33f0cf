/*
 * AI goal that steers a KhezuEntity out of deep water toward a nearby standable spot. Starting
 * needs deepWater, but the goal keeps running while a shore target is set and m_20096_ is false.
 * Either check fails when the hunt blocks AI or a demo is active. Each tick it checks whether the
 * mob has stalled and re-runs findShore every 40 ticks or after 35 stalled ticks. It then sets a
 * velocity toward the target, keeping vertical speed near a point just under the water surface.
 */
package dev.mhr.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Swims Khezu back to land once it is in deep water. */
public final class FindShoreGoal extends Goal {
	private final KhezuEntity mob;
	private Vec3 shore;
	private int searchDelay;
	private int stuckTicks;
	/**
	 * Compared with the current position each tick to count stalled ticks.
	 */
	private Vec3 lastPosition = Vec3.f_82478_;

	public FindShoreGoal(KhezuEntity mob) { this.mob = mob;
		m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
	}

	@Override public boolean m_8036_() {
		return mob.m_6084_() && mob.deepWater() && !mob.hunt.blocksAi()
				&& !mob.demoActive();
	}

	@Override public boolean m_8045_() {
		return mob.m_6084_() && !mob.hunt.blocksAi() && !mob.demoActive()
				&& (mob.deepWater() || shore != null && !mob.m_20096_());
	}

	@Override public boolean m_183429_() { return true; }

	@Override public void m_8056_() {
		shore = null;
		searchDelay = 0;
		stuckTicks = 0;
		lastPosition = mob.m_20182_();
		mob.prepareSwim();
	}

	@Override public void m_8041_() {
		shore = null;
		mob.m_21573_().m_26573_();
	}

	@Override public void m_8037_() {
		// 0.0025 is 0.05 squared, so moving less than 0.05 blocks in a tick counts as stalled.
		if (mob.m_20182_().m_82557_(lastPosition) < 0.0025) ++stuckTicks;
		else stuckTicks = 0;
		lastPosition = mob.m_20182_();
		// searchDelay is reset to 0 on start, so the first tick always searches.
		if (--searchDelay <= 0 || stuckTicks > 35) {
			shore = findShore();
			searchDelay = 40;
			stuckTicks = 0;
		}
		var velocity = mob.m_20184_();
		boolean wet = mob.m_20069_();
		// Aims 0.25 below the water surface; one block under the surface gives 0.75, clamped to
		// 0.18 upward, while sitting above that point sinks at most 0.08 per tick.
		double up = Mth.m_14008_(mob.waterSurface() - .25 - mob.m_20186_(), -.08, .18);
		if (shore == null) { // keep refloating instead of stalling underwater
			mob.m_20334_(velocity.f_82479_ * .8, up, velocity.f_82481_ * .8);
			return;
		}
		var direction = shore.m_82546_(mob.m_20182_());
		double distance = direction.m_165924_();
		mob.m_21563_().m_24950_(shore.f_82479_, shore.f_82480_ + 1, shore.f_82481_, 10, 10);
		// Yaw toward the target from atan2(-dx, dz), converted to degrees for faceSafely.
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
		mob.faceSafely(Mth.m_14148_(mob.m_146908_(), yaw, 6));
		if (wet && mob.f_19862_ && shore.f_82480_ > mob.m_20186_() - .5) up = .30; // step up onto the bank
		// Speed peaks at 0.24 from 1.6 blocks out; at 0.5 blocks it is 0.075.
		double speed = Math.min(.24, distance * .15);
		if (distance > .05) { // speed proportional to distance so it slows near the shore
			mob.m_20334_(direction.f_82479_ / distance * speed, wet ? up : velocity.f_82480_,
					direction.f_82481_ / distance * speed);
		}
	}

	/**
	 * Scans rings of radius 3 to 48 in steps of 3, each with 24 spokes 15 degrees apart. Spokes
	 * are offset by the entity id mod 7 times 0.11 of a spoke, so mobs sample different points.
	 * Each spoke is scanned from 4 above to 2 below. The nearest spot from the first ring with any
	 * hit is returned, or null if no ring has one.
	 */
	private Vec3 findShore() {
		BlockPos base = mob.m_20183_();
		for (int radius = 3; radius <= 48; radius += 3) {
			Vec3 best = null;
			double bestDistance = Double.POSITIVE_INFINITY;
			for (int spoke = 0; spoke < 24; ++spoke) {
				double angle = (spoke + mob.m_19879_() % 7 * .11) * Math.PI / 12.0;
				int x = base.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
				int z = base.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
				for (int y = base.m_123342_() + 4; y >= base.m_123342_() - 2; --y) {
					BlockPos feet = new BlockPos(x, y, z);
					if (!mob.m_9236_().m_46805_(feet) || !mob.m_9236_().m_6425_(feet).m_76178_()) continue;
					BlockPos floor = feet.m_7495_();
					if (!mob.m_9236_().m_8055_(floor).m_60783_(mob.m_9236_(), floor, Direction.UP)) continue;
					Vec3 dest = Vec3.m_82539_(feet);
					// The destination counts only if the mob's box, moved there, passes the
					// level's space check.
					if (mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82383_(dest.m_82546_(mob.m_20182_())))) {
						double d = dest.m_82557_(mob.m_20182_());
						if (d < bestDistance) { bestDistance = d; best = dest; }
						// Stops at the first fitting height, so each spoke yields only its highest
						// candidate.
						break;
					}
				}
			}
			if (best != null) return best;
		}
		return null;
	}
}
