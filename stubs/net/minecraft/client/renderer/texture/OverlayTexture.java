// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = 10 << 16;

    public static int m_118090_(float u, boolean hurt) {
        return (int) (u * 15.0F) | (hurt ? 3 : 10) << 16;
    }
}
