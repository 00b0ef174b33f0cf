// Stand-in for the host's net.minecraft.client.renderer.chunk.RenderChunkRegion.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

public class RenderChunkRegion {
    protected final Level f_112908_;

    public RenderChunkRegion(Level level) {
        this.f_112908_ = level;
    }
}
