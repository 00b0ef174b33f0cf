// Stand-in for the host's com.mojang.blaze3d.vertex.VertexBuffer.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Every method in this stub is empty, whereas the host's creates, fills and draws an OpenGL vertex
 * buffer.
 */
public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    public void m_85921_() {
    }

    public static void m_85931_() {
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage { STATIC, DYNAMIC }
}
