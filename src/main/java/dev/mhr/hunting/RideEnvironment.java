package dev.mhr.hunting;

import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class RideEnvironment {
	/** In water that MonsterEnvironment does not count as shallow. */
	public static boolean deepWater(Mob entity) {
		return (entity.m_20072_() || entity.m_9236_().m_6425_(entity.m_20183_()).m_205070_(FluidTags.f_13131_)) && !MonsterEnvironment.shallowWater(entity.m_9236_(), entity.m_20183_());
	}

	/**
	 * Besides returning zero, this also clears the mob's current velocity.
	 */
	public static Vec3 movement(Mob entity, Vec3 movement) {
		var ride = RideControllers.of(entity);
		if (ride != null && ride.controlled() && deepWater(entity)) {
			//  A controlled mount in deep water is held still.
			entity.m_20256_(Vec3.f_82478_);
			return Vec3.f_82478_;
		}
		return movement;
	}

	private RideEnvironment() {}
}
