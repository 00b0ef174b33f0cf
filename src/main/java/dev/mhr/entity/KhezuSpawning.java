package dev.mhr.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KhezuSpawning {
	/** Lair check: deep below sea level, dark, dry sturdy floor, a roof overhead
	 * and free room around the spot. */
	public static boolean habitat(ServerLevelAccessor level, BlockPos pos) {
		// The cheap checks come first, so the roof scan and the box query only run for spots that
		// pass them.
		if (pos.m_123342_() > level.m_5736_() - 16 || level.m_45527_(pos)) return false;
		if (level.m_45524_(pos, 0) > 4 || !level.m_6425_(pos).m_76178_()) return false;
		if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) return false;
		boolean roof = false;
		// Only blocks 6 to 20 above count as a roof. Blocks within 5 are neither required nor
		// checked here.
		for (int y = 6; y <= 20; ++y)
			if (level.m_8055_(pos.m_6630_(y)).m_60804_(level, pos.m_6630_(y))) { roof = true; break; }
		if (!roof) return false;
		// Any result from the query over this box rejects the spot.
		var room = AABB.m_165882_(Vec3.m_82539_(pos).m_82520_(0, 3, 0), 8, 6, 10);
		return level.m_186434_(null, room).iterator().hasNext() == false;
	}

	/** Only spawn eggs and commands may spawn Khezu. */
	public static boolean allowed(ServerLevelAccessor level, MobSpawnType reason,
			BlockPos pos, RandomSource random) {
		// Level, position and random are ignored; the spawn reason alone decides.
		return reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND;
	}

	private KhezuSpawning() {}
}
