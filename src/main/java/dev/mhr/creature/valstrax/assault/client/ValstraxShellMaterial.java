/*
 * Supplies one shared RenderType for the Valstrax shell effect, backed by a shader that is loaded
 * when shaders are registered on the client mod bus. The register handler stores the loaded
 * ShaderInstance in a static field. TYPE's shader state reads that field through a supplier, so
 * TYPE can be built when the class loads, before the shader exists. The texture goes through
 * ValstraxPixelTextures.resolve before it is bound.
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

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ValstraxShellMaterial extends RenderType {
    /**
     * Written only by the register callback, so it stays null until shader registration has
     * delivered the loaded instance.
     */
    private static ShaderInstance shader;

    /**
     * Private because the class is used only through the static TYPE. Extending RenderType is what
     * lets the unqualified inherited factory and state constants below resolve.
     */
    private ValstraxShellMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "valstrax_shell"), DefaultVertexFormat.f_85812_), loaded -> shader = loaded);
    }

    /**
     * Built in static initialisation as quads with a 4096 buffer size, with the crumbling and
     * sort-on-upload flags off.
     */
    public static final RenderType TYPE = m_173215_("mhr_valstrax_shell", DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
            .m_173290_(new RenderStateShard.TextureStateShard(
                ValstraxPixelTextures.resolve(
                    new ResourceLocation("mhr", "textures/effect/valstrax/beam/tex_0004_cm_05_0000_alba.png")),
                false, false))
            .m_110685_(f_110139_).m_110661_(f_110158_)
            .m_110687_(f_110115_).m_110671_(f_110153_).m_110691_(false));
}
