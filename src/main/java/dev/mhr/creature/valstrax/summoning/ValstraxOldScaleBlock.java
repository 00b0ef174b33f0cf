/*
 * Defines a thin floor layer that needs support from the block beneath it. It stays only while the
 * block below offers a sturdy upward face, and it replaces itself once that support is gone.
 */
package dev.mhr.creature.valstrax.summoning;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ValstraxOldScaleBlock extends Block {
    /**
     * Covers the full block footprint but only 2 of 16 units in height, so it collides as a flat
     * slab one eighth of a block tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 2, 16);
    public ValstraxOldScaleBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60978_(0.6f).m_60918_(SoundType.f_154677_).m_60955_());
    }
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }
    /**
     * Checks the upward face of the block directly below this position.
     */
    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change coming from below re-runs the support check. If that check fails, the
        // default state of Blocks.f_50016_ is returned in place of this block. Changes from any
        // other side go to the parent behaviour.
        return direction == Direction.DOWN && !state.m_60710_(level, pos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
