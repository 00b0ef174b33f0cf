/*
 * Stores, per gathering block, the game time at which a harvested node is ready again, and saves
 * it to NBT and loads it back under ReadyAt. exhaust sets that deadline, remaining reports the
 * ticks left, and onLoad hands any outstanding delay back to the level while the block is still
 * DEPLETED.
 */
package dev.mhr.gathering;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class GatheringNode extends BlockEntity {
  private long readyAt;

  public GatheringNode(BlockPos pos, BlockState state) {
    super(GatheringModule.NODE.get(), pos, state);
  }

  public long remaining(long now) {
    return Math.max(0, readyAt - now);
  }

  public void exhaust(long now, int delay) {
    // A delay below 1 is raised to 1, so a node is never ready in the tick it was exhausted.
    readyAt = now + Math.max(1, delay);
    m_6596_();
  }

  @Override
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    tag.m_128356_("ReadyAt", readyAt);
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    readyAt = Math.max(0, tag.m_128454_("ReadyAt"));
  }

  @Override
  public void onLoad() {
    super.onLoad();
    if (level != null && !level.f_46443_ && getBlockState().m_61143_(GatheringBlock.DEPLETED)) {
      // The delay is clamped to 1 to Integer.MAX_VALUE, so a deadline already passed still gets a
      // delay of 1.
      level.m_186460_(f_58858_, getBlockState().m_60734_(), (int) Math.min(Integer.MAX_VALUE, Math.max(1, remaining(level.m_46467_()))));
    }
  }
}
