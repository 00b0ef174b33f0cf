// Stand-in for the host's com.mojang.blaze3d.vertex.BufferVertexConsumer.
package com.mojang.blaze3d.vertex;

public interface BufferVertexConsumer extends VertexConsumer {
    static byte m_85774_(float v) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, v)) * 127.0F) & 255);
    }
}
