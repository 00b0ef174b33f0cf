// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements BufferVertexConsumer {
    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
    }

    public void putBulkData(ByteBuffer data) {
    }

    public RenderedBuffer m_231175_() {
        return new RenderedBuffer();
    }

    /**
     * Every vertex call drops its data in this stub, whereas the host's builder writes it into its
     * buffer.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() {}
    @Override public void m_7404_(int r, int g, int b, int a) {}
    @Override public void m_141991_() {}

    public class RenderedBuffer {
    }
}
