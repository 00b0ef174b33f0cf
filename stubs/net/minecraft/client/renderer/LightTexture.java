// Stand-in for the host's net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
    public static int m_109885_(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int m_109883_(int packed) {
        return packed >> 4 & 0xffff;
    }

    public static int m_109894_(int packed) {
        return packed >> 20 & 0xffff;
    }
}
