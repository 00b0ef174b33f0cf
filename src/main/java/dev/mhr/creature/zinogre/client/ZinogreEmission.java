/*
 * Builds and caches one emissive render type per pair of emission and surface textures, all drawn
 * with the mod's zinogre_emission shader. The client mod bus calls shaders on
 * RegisterShadersEvent, and its callback stores the loaded shader in a static field. Each
 * material's shader state reads that field through a supplier, so the types made by material pick
 * up whatever shader is registered at draw time.
 */
package dev.mhr.creature.zinogre.client;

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
 * Render types that draw Zinogre's emission mask over its surface texture
 * with a dedicated shader, one per texture pair.
 */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ZinogreEmission extends RenderType {
    private record Textures(ResourceLocation emission, ResourceLocation surface) {}

    /**
     * Keyed by the texture pair record, so equal locations reuse one render type.
     */
    private static final Map<Textures, RenderType> MATERIALS = new HashMap<>();
    private static ShaderInstance shader;

    private ZinogreEmission() {
        super("zinogre_emission", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
        // The shader is built for the same vertex format that the render types declare.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "zinogre_emission"), DefaultVertexFormat.f_85812_),
                value -> shader = value);
    }

    public static RenderType material(ResourceLocation emission, ResourceLocation surface) {
        // The emission texture is bound first and the surface second, without blur or mipmaps. The
        // remaining lightmap, transparency, depth test, cull and write mask states come from
        // RenderType's shared shards. The final false means the type takes no part in outline
        // rendering.
        return MATERIALS.computeIfAbsent(new Textures(emission, surface), key ->
                m_173215_("zinogre_emission", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 4096, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                                .m_173290_(RenderStateShard.MultiTextureStateShard.m_173127_()
                                        .m_173132_(key.emission(), false, false)
                                        .m_173132_(key.surface(), false, false).m_173131_())
                                .m_110671_(f_110152_)
                                .m_110685_(f_110134_)
                                .m_110663_(f_110113_)
                                .m_110661_(f_110158_)
                                .m_110687_(f_110114_)
                                .m_110691_(false)));
    }
}
