/*
 * Builds and caches render types for four glow material names, all drawn with one custom shader
 * that is registered when client shaders load. `get` makes one render type per texture and mode
 * pair. Each type's shader state writes a mode number into the shared shader's "GlowMode" uniform
 * before handing it back. Reloading the shader empties the cache, so later calls build new types.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renderer for Zinogre glow, arc, point and discharge materials.
 */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ZinogreGlowMaterial extends RenderType {
    /**
     * Cache key; record equality makes two calls with the same texture and mode share one entry.
     */
    private record Key(ResourceLocation texture, String mode) {}
    private static final Map<Key, RenderType> CACHE = new HashMap<>();
    /**
     * Set only by the registration callback; the shader state in `get` dereferences it when the
     * type is applied, so it must be loaded by then.
     */
    private static ShaderInstance shader;

    /**
     * Subclassing gives this class access to RenderType's protected members used in `get`; the
     * private constructor means no instance is made.
     */
    private ZinogreGlowMaterial() {
        super("zinogre_vfx_glow", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback stores the new instance and drops every cached type, so the next `get`
        // rebuilds them.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("mhr", "zinogre_vfx_glow"), DefaultVertexFormat.f_85812_),
                value -> { shader = value; CACHE.clear(); });
    }

    /**
     * Accepts exactly these four names; a null material returns false because `equals` is called
     * on the literals.
     */
    public static boolean accepts(String material) {
        return "zinogre_glow".equals(material) || "zinogre_arc".equals(material)
                || "zinogre_point".equals(material) || "zinogre_discharge".equals(material);
    }

    public static RenderType get(String texture, String mode) {
        // The texture string is parsed on every call, even when the entry is cached.
        return CACHE.computeIfAbsent(new Key(new ResourceLocation(texture), mode), key -> m_173215_(
                "zinogre_vfx_glow", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, false,
                CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(() -> {
                            // Mode number: arc 1, point 2, discharge 3, and any other mode
                            // (zinogre_glow included) 0; it is rewritten on each apply because
                            // every cached type shares one shader instance.
                            shader.m_173356_("GlowMode").m_5985_("zinogre_arc".equals(key.mode) ? 1.0F : "zinogre_point".equals(key.mode) ? 2.0F : "zinogre_discharge".equals(key.mode) ? 3.0F : 0.0F);
                            return shader;
                        }))
                        .m_173290_(new TextureStateShard(key.texture, false, false))
                        .m_110685_(f_110136_).m_110663_(f_110113_).m_110661_(f_110110_)
                        .m_110687_(f_110115_).m_110691_(false)));
    }
}
