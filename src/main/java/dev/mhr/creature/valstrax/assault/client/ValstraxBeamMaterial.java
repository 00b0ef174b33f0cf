/*
 * Provides the two render types the beam effects draw into. TYPE holds the body, tip and charge
 * meshes, and ARC holds the arc layers. Each type reads its shader through a supplier over a
 * static field. Those fields are filled only when the mod event bus delivers RegisterShadersEvent
 * to register(), so they stay null until then. Extending RenderType gives access to its protected
 * factory and state shards.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ValstraxBeamMaterial extends RenderType {
	private static ShaderInstance shader;
	private static ShaderInstance arcShader;

	private ValstraxBeamMaterial(String name, VertexFormat format,
			VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
			boolean sortOnUpload, Runnable setupState, Runnable clearState) {
		super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
				setupState, clearState);
	}

	/**
	 * Both shaders use the same vertex format as the render types; each callback stores the
	 * compiled instance for the matching supplier. An IOException while building a shader
	 * propagates to the caller.
	 */
	@SubscribeEvent
	public static void register(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				new ResourceLocation("mhr", "valstrax_beam"), DefaultVertexFormat.f_85812_),
				compiled -> shader = compiled);
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				new ResourceLocation("mhr", "valstrax_beam_arc"), DefaultVertexFormat.f_85812_),
				compiled -> arcShader = compiled);
	}

	/**
	 * Quads with a 4096 buffer and no upload sorting; the two false flags turn off blur and
	 * mipmaps on the texture. The vertices that ValstraxBeamEffects emits must follow this
	 * format's element order.
	 */
	public static final RenderType TYPE = RenderType.m_173215_(
			"mhr_valstrax_beam", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 4096, false, false,
			RenderType.CompositeState.m_110628_()
					.m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
					.m_173290_(new RenderStateShard.TextureStateShard(
							ValstraxPixelTextures.resolve(new ResourceLocation("mhr",
									"textures/effect/valstrax/beam/tex_0004_cm_05_0000_alba.png")),
							false, false))
					.m_110685_(f_110139_).m_110661_(f_110158_)
					.m_110687_(f_110115_).m_110671_(f_110153_).m_110691_(false));
	/**
	 * ARC differs from TYPE in its shader, its texture and the first two state shards; the
	 * layering, lightmap setting and outline flag are the same.
	 */
	public static final RenderType ARC = RenderType.m_173215_(
			"mhr_valstrax_beam_arc", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 4096, false, false,
			RenderType.CompositeState.m_110628_()
					.m_173292_(new RenderStateShard.ShaderStateShard(() -> arcShader))
					.m_173290_(new RenderStateShard.TextureStateShard(
							ValstraxPixelTextures.resolve(new ResourceLocation("mhr",
									"textures/effect/valstrax/beam/tex_0004_cm_05_0004_alba.png")),
							false, false))
					.m_110685_(f_110136_).m_110661_(f_110110_)
					.m_110687_(f_110115_).m_110671_(f_110153_).m_110691_(false));
}
