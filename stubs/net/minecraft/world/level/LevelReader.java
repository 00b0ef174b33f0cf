// Stand-in for the host's net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    RegistryAccess m_9598_();

    Iterable<VoxelShape> m_186434_(Entity entity, AABB box);

    boolean m_45527_(BlockPos pos);

    boolean m_46855_(AABB box);

    BlockPos m_5452_(Heightmap.Types type, BlockPos pos);

    default int m_6924_(Heightmap.Types type, int x, int z) {
        return m_5452_(type, new BlockPos(x, 0, z)).m_123342_();
    }

    /**
     * Every position, area and chunk counts as loaded here.
     */
    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    default boolean m_46832_(BlockPos from, BlockPos to) {
        return true;
    }

    default boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    default int m_141937_() {
        return -64;
    }

    default int m_151558_() {
        return 320;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    default int m_5736_() {
        return 63;
    }

    /**
     * No light spreads here, so a position gets full sky light minus the darkening only under open
     * sky and 0 otherwise. For example, a darkening of 4 gives 11.
     */
    default int m_45524_(BlockPos pos, int skyDarken) {
        return m_45527_(pos) ? Math.max(0, 15 - skyDarken) : 0;
    }

    default int m_46803_(BlockPos pos) {
        return m_45524_(pos, 0);
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    default boolean m_45756_(Entity entity, AABB box) {
        return !m_186434_(entity, box).iterator().hasNext();
    }

    default boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    default boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    default boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        return true;
    }
}
