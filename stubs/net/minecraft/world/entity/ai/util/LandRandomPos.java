// Stand-in for the host's net.minecraft.world.entity.ai.util.LandRandomPos.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    @Nullable
    public static Vec3 m_148488_(PathfinderMob mob, int radius, int vertical) {
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 pos = DefaultRandomPos.m_148403_(mob, radius, vertical);
            if (pos == null) continue;
            BlockPos block = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Only solid ground under open space is checked; the host's also weighs path cost.
            if (mob.m_9236_().m_8055_(block.m_7495_()).m_280296_() && !mob.m_9236_().m_8055_(block).m_280296_()) return pos;
        }
        return null;
    }
}
