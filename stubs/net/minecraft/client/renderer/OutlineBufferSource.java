// Stand-in for the host's net.minecraft.client.renderer.OutlineBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final BufferBuilder builder = new BufferBuilder(256);

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return builder;
    }

    /**
     * The colour is ignored in this stub; the host tints the outline vertices it hands out with
     * it.
     */
    public void m_109929_(int r, int g, int b, int a) {
    }
}
