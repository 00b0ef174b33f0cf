// Stand-in for the host's net.minecraft.world.level.pathfinder.WalkNodeEvaluator.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public int m_6065_(Node[] children, Node node) {
        // No neighbours are ever given, so no path can grow; the host's fills children with
        // reachable nodes.
        return 0;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.m_6425_(pos).m_76178_()) return BlockPathTypes.WATER;
        if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return BlockPathTypes.BLOCKED;
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60812_(level, below).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.WALKABLE;
    }
}
