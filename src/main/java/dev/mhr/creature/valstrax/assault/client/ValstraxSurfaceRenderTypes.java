/*
 * Hands out render types for textured Valstrax surfaces, one per texture and variant. Fading and
 * glowing types are built on first request and cached in separate static maps, so repeated calls
 * for the same texture return the same instance. Non-fading surfaces come from a stock RenderType
 * factory keyed by texture and are not cached here. The class extends RenderType only to reach the
 * inherited factory and state constants.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class ValstraxSurfaceRenderTypes extends RenderType {
    /**
     * Each texture maps to at most one fading type, because computeIfAbsent creates it only when
     * the key is absent.
     */
    private static final Map<ResourceLocation, RenderType> FADING = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> GLOWING = new HashMap<>();

    private ValstraxSurfaceRenderTypes() {
        super("mhr_valstrax_surface", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    /**
     * With fading false, the stock type for the texture is returned directly. With fading true, a
     * 256-size quad type is built once per texture, with the crumbling and sort-on-upload flags
     * on.
     */
    static RenderType surface(ResourceLocation texture, boolean fading) {
        if (!fading) return RenderType.m_110452_(texture);
        return FADING.computeIfAbsent(texture, key -> m_173215_("mhr_valstrax_surface_fading",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                RenderType.CompositeState.m_110628_().m_173292_(f_173066_)
                        .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                        .m_110685_(f_110139_).m_110661_(f_110158_).m_110671_(f_110152_)
                        .m_110677_(f_110154_).m_110691_(true)));
    }

    /**
     * Uses the same caching as the fading branch but its own map, a 4096 buffer and no sorting, so
     * one texture can have both a fading type and a glow type at the same time.
     */
    static RenderType glow(ResourceLocation texture) {
        return GLOWING.computeIfAbsent(texture, key -> m_173215_("mhr_valstrax_surface_glow",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                        .m_110685_(f_110136_).m_110663_(f_110113_)
                        .m_110661_(f_110158_).m_110687_(f_110115_).m_110691_(false)));
    }
}
