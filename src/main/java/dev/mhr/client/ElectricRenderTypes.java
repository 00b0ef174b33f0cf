/*
 * Defines two client render types: the hunter wire, taken from EffectRenderTypes with the wire
 * material, and the electric ball, which draws quads with two mhr textures through a custom
 * shader. The class extends RenderType to use its protected factory and state shards. The ball's
 * shader state reads ballShader through a supplier, and the MOD-bus shader registration event sets
 * that field once the electric_ball shader is loaded, so the field is null before the event.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mhr.vfx.client.EffectRenderTypes;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Render types for the hunter wire and the shader-driven electric ball. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ElectricRenderTypes extends RenderType {
    private static ShaderInstance ballShader;
    public static final RenderType HUNTER_WIRE = EffectRenderTypes.get(new ResourceLocation("mhr",
            "textures/effect/hunter_wire.png"), EffectRenderTypes.Material.WIRE);
    /**
     * Quads in the format shared with the shader registration, a 4096 buffer size, no crumbling
     * and sorting on; both textures are bound with blur on and mipmaps off.
     */
    public static final RenderType BALL = m_173215_("mhr_electric_ball", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 4096, false, true, CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> ballShader))
                    .m_173290_(RenderStateShard.MultiTextureStateShard.m_173127_()
                            .m_173132_(new ResourceLocation("mhr", "textures/effect/ball_core.png"), true, false)
                            .m_173132_(new ResourceLocation("mhr", "textures/effect/ball_mask.png"), true, false)
                            .m_173131_())
                    .m_110685_(f_110136_).m_110661_(f_110110_).m_110687_(f_110115_).m_110671_(f_110153_)
                    .m_110691_(false));

    private ElectricRenderTypes(String n, VertexFormat f, VertexFormat.Mode m, int size,
            boolean crumbling, boolean sort, Runnable start, Runnable end) {
        super(n, f, m, size, crumbling, sort, start, end);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // The shader is built with the same vertex format as BALL, and the callback stores the
        // loaded instance, replacing the previous one if shaders are registered again.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "electric_ball"), DefaultVertexFormat.f_85812_),
                shader -> ballShader = shader);
    }
}
