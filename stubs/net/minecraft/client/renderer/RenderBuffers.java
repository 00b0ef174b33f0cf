// Stand-in for the host's net.minecraft.client.renderer.RenderBuffers.
package net.minecraft.client.renderer;

import java.util.HashMap;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    /**
     * The fixed map is empty, so every render type shares one builder, unlike the host.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109900_(new HashMap<>(), new BufferBuilder(256));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    public OutlineBufferSource m_110109_() {
        return outlineBufferSource;
    }
}
