/*
 * Maps a texture to a Felyne effect render type by passing it, with a lit smoke or lit glow
 * material, to the shared effect render type lookup.
 */
package dev.mhr.creature.felyne.client;

import dev.mhr.vfx.client.EffectRenderTypes;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types for Felyne effects. */
final class FelyneEffectRenderTypes {

    /** Lit smoke material. */
    static RenderType translucent(ResourceLocation t) {
        return EffectRenderTypes.get(t, EffectRenderTypes.Material.LIT_SMOKE);
    }

    /** Lit glow material. */
    static RenderType glow(ResourceLocation t) {
        return EffectRenderTypes.get(t, EffectRenderTypes.Material.LIT_GLOW);
    }

    private FelyneEffectRenderTypes() {}
}
