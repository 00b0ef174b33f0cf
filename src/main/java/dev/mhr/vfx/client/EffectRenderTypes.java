/*
 * Builds one render type per texture and material pair and caches it, so repeated requests return
 * the same instance. The material sets the shader, texture filtering, blending, buffer size and
 * sorting. The class extends RenderType, whose protected state fields it reads; its private
 * constructor is not called here.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class EffectRenderTypes extends RenderType {
    public enum Material { SOURCE_GLOW, SOURCE_SMOKE, PIXEL_GLOW, PIXEL_SMOKE, LIT_GLOW, LIT_SMOKE, WIRE }
    private record Key(ResourceLocation texture, Material material) {}
    private static final Map<Key, RenderType> CACHE = new HashMap<>();

    private EffectRenderTypes() {
        super("mhr_vfx_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    public static RenderType get(ResourceLocation texture, Material material) {
        // Key is a record, so an equal texture and material reuse the entry; the builder reads the
        // outer material, which equals key.material.
        return CACHE.computeIfAbsent(new Key(texture, material), key -> {
            boolean lit = material == Material.LIT_GLOW || material == Material.LIT_SMOKE;
            boolean wire = material == Material.WIRE;
            // GLOW materials blend additively and SMOKE materials do not; WIRE counts as
            // non-additive.
            boolean additive = material == Material.SOURCE_GLOW || material == Material.PIXEL_GLOW || material == Material.LIT_GLOW;
            // SOURCE materials and WIRE pass true as the texture's blur flag.
            boolean linear = material == Material.SOURCE_GLOW || material == Material.SOURCE_SMOKE || wire;
            var state = RenderType.CompositeState.m_110628_()
                    .m_173292_(lit ? f_173066_ : material == Material.SOURCE_GLOW ? f_173073_ : f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, linear, false))
                    .m_110685_(additive ? f_110136_ : f_110139_)
                    .m_110663_(f_110113_).m_110661_(f_110110_).m_110687_(f_110115_);
            // Only lit and wire materials add these two extra states.
            if (lit || wire) state.m_110671_(f_110152_).m_110677_(f_110154_);
            // Lit and non-additive materials are sorted on upload.
            return m_173215_("mhr_vfx_" + material.name().toLowerCase(Locale.ROOT), DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, lit ? 256 : 4096, false, lit || !additive,
                    state.m_110691_(false));
        });
    }
}
