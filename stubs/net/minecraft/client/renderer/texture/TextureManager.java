// Stand-in for the host's net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private int dynamicCount;

    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        // Shares one counter across names; Minecraft counts each name separately, from 1.
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + ++dynamicCount);
        textures.put(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        textures.remove(location);
    }
}
