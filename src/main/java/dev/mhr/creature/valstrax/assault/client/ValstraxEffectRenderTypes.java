/*
 * Chooses an effect render type for a Valstrax texture by resolving it through
 * ValstraxPixelTextures and pairing it with a glow or smoke material. glow and smoke take the
 * PIXEL variant when the texture is flagged as pixel and the SOURCE variant otherwise. pixel uses
 * only PIXEL materials, picking smoke when translucent and glow when not.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.vfx.client.EffectRenderTypes;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class ValstraxEffectRenderTypes {
    static RenderType glow(ResourceLocation texture) {
        return EffectRenderTypes.get(
                ValstraxPixelTextures.resolve(texture),
                ValstraxPixelTextures.pixel(texture)
                        ? EffectRenderTypes.Material.PIXEL_GLOW
                        : EffectRenderTypes.Material.SOURCE_GLOW);
    }

    static RenderType smoke(ResourceLocation texture) {
        return EffectRenderTypes.get(
                ValstraxPixelTextures.resolve(texture),
                ValstraxPixelTextures.pixel(texture)
                        ? EffectRenderTypes.Material.PIXEL_SMOKE
                        : EffectRenderTypes.Material.SOURCE_SMOKE);
    }

    static RenderType pixel(ResourceLocation texture, boolean translucent) {
        return EffectRenderTypes.get(
                ValstraxPixelTextures.resolve(texture),
                translucent ? EffectRenderTypes.Material.PIXEL_SMOKE
                        : EffectRenderTypes.Material.PIXEL_GLOW);
    }

    private ValstraxEffectRenderTypes() {}
}
