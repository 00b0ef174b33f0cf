// Stand-in for the host's net.minecraft.client.resources.MobEffectTextureManager.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    /**
     * Each call gives a new blank sprite, not the effect's sprite from the host's atlas.
     */
    public TextureAtlasSprite m_118732_(MobEffect effect) {
        return new TextureAtlasSprite();
    }
}
