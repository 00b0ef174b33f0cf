// Stand-in for the host's net.minecraft.client.renderer.texture.SimpleTexture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    /**
     * Loads no image, unlike Minecraft's.
     */
    public SimpleTexture(ResourceLocation location) {
    }
}
