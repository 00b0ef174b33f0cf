// Stand-in for the host's net.minecraft.client.renderer.chunk.RenderChunkRegion.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class RenderChunkRegion {
    protected final Level f_112908_;

    public RenderChunkRegion(Level level) {
        this.f_112908_ = level;
    }

    public BlockState m_8055_(BlockPos pos) {
        // Reads the live level, not the chunk copies Minecraft's region reads from.
        return f_112908_.m_8055_(pos);
    }
}
