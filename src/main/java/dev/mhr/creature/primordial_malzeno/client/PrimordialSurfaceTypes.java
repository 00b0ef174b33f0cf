/*
 * Picks the render type for a Primordial surface. Opaque requests go straight to a stock
 * RenderType, while translucent ones are built once per texture and kept in a static cache.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class PrimordialSurfaceTypes extends RenderType {
    /**
     * Keyed by texture; entries are added on first request and never removed.
     */
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT = new HashMap<>();

    private PrimordialSurfaceTypes() {
        super("mhr_primordial_surface", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    /** Translucent surface types are built once per texture and cached. */
    static RenderType surface(ResourceLocation texture, boolean translucent) {
        // The opaque path is not cached here, so each call asks RenderType again.
        if (!translucent) return RenderType.m_110452_(texture);
        // Runs only on the first request for a texture; the composite state binds that texture and
        // sets up blending for translucency, and later calls return the same instance.
        return TRANSLUCENT.computeIfAbsent(texture, key -> m_173215_("mhr_primordial_translucent",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                RenderType.CompositeState.m_110628_().m_173292_(f_173066_)
                        .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                        .m_110685_(f_110139_).m_110661_(f_110158_).m_110671_(f_110152_)
                        .m_110677_(f_110154_).m_110691_(true)));
    }
}
