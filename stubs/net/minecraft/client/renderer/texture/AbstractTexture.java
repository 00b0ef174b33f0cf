// Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void m_117960_(boolean blur, boolean mipmap) {
    }

    /**
     * Frees nothing; Minecraft's releases the GL texture.
     */
    @Override
    public void close() {
    }
}
