/*
 * Supplies screen-space distortion RenderTypes that sample a copy of the main color buffer.
 * capture() must have run before any such material draws, because the shader callback binds the
 * scene texture it creates. material caches one RenderType per mask and settings pair and pushes
 * those settings into shader uniforms whenever the shader state applies. Reloading the shader
 * replaces the instance and empties the cache.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mhr.vfx.NodeEffectProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Screen-space Source distortion, sampling the scene texture filled by {@link #capture()}. */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SourceDistortion extends RenderType {
    /**
     * Reuse depends on Key equality, so Distortion settings that aren't equal get separate
     * RenderTypes.
     */
    private record Key(ResourceLocation mask, NodeEffectProfile.Distortion distortion) { }
    private static final Map<Key, RenderType> MATERIALS = new HashMap<>();
    private static TextureTarget scene;
    private static ShaderInstance shader;

    /**
     * Never called; extending RenderType gives the static methods access to its protected factory
     * and state constants.
     */
    private SourceDistortion() {
        super("source_distortion", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, false, false, () -> { }, () -> { });
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "source_distortion"),
            DefaultVertexFormat.f_85812_), instance -> {
            shader = instance;
            // Cached types are dropped so later lookups rebuild against the newly loaded shader.
            MATERIALS.clear();
        });
    }

    /**
     * Keeps the scene texture sized like the main target, copies the main color buffer into it,
     * and puts back both framebuffer bindings read at entry.
     */
    public static void capture() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        if (scene == null) {
            scene = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        } else if (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_) {
            scene.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        // Copy the main color buffer into the scene texture, then restore the previous bindings.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        RenderSystem.bindTexture(scene.m_83975_());
        // Copies the full width by height from the origin into mip level 0.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
            main.f_83915_, main.f_83916_);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
    }

    public static RenderType material(String texturePath, NodeEffectProfile.Distortion settings) {
        // Created on first use for a key; later calls return the cached RenderType.
        return MATERIALS.computeIfAbsent(new Key(new ResourceLocation(texturePath), settings), key ->
            m_173215_("source_distortion", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                    // Texture unit 1 gets the scene copy, while the mask occupies the unit set by
                    // the TextureStateShard below.
                    RenderSystem.setShaderTexture(1, scene.m_83975_());
                    shader.m_173356_("DistortionType").m_5985_(key.distortion.type());
                    shader.m_173356_("Influence").m_5985_(key.distortion.influence());
                    shader.m_173356_("SpecularPower").m_5985_(key.distortion.specular_power());
                    shader.m_173356_("SpecularIntensity").m_5985_(key.distortion.specular_intensity());
                    float[] color = key.distortion.specular_color();
                    // SpecularColor takes only the first three components of the color array.
                    shader.m_173356_("SpecularColor").m_5889_(color[0], color[1], color[2]);
                    return shader;
                }))
                .m_173290_(new RenderStateShard.TextureStateShard(key.mask, false, false))
                .m_110685_(f_110139_)
                .m_110663_(f_110113_)
                .m_110661_(f_110110_)
                .m_110687_(f_110115_)
                .m_110691_(false)));
    }
}
