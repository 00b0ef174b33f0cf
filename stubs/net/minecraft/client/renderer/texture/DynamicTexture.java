// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    /**
     * Pixels are only kept; Minecraft uploads them.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }
}
