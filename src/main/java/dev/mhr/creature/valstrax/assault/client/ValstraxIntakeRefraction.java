/*
 * Queues textured quads that face the camera during a frame, then draws them once the level is
 * done, with a shader that samples a copy of the finished frame. sprite() records each quad with
 * its pose and the model-view and projection matrices that are current at that call, up to 128
 * quads per frame, and skips shadow passes. At the AFTER_LEVEL stage, render() copies the main
 * target's color into a scene target and binds that copy as SceneColor. It then replays each quad
 * under its own saved matrices and restores the matrices afterwards. The queue is cleared at the
 * start of each render tick and again after drawing, so quads never carry over into the next
 * frame.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxIntakeRefraction extends RenderType {
    @Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Registration {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent e) throws IOException {
            // The callback keeps the compiled shader in a static field, and render types read it
            // through a supplier, so a type built before this runs still picks the shader up.
            e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("mhr", "valstrax_intake_refraction"), DefaultVertexFormat.f_85812_), s -> shader = s);
        }
    }

    /**
     * The uv array is read as u0, v0, u1, v1: index 0 gives the left edge, 2 the right edge, 1 the
     * top and 3 the bottom. sx and sy are half extents around the anchor.
     */
    private record Sprite(Matrix4f pose, Matrix4f view, Matrix4f projection, ResourceLocation texture, float[] uv,
            float sx, float sy, float alpha) {
    }

    private ValstraxIntakeRefraction(String name, VertexFormat format, VertexFormat.Mode mode, int size,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, size, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    private static final List<Sprite> QUEUE = new ArrayList<>();
    /**
     * Holds one render type per resolved texture, so sprites with the same texture share a single
     * type.
     */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static ShaderInstance shader;
    private static RenderTarget scene;
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4096));

    private static RenderType type(ResourceLocation texture) {
        // Blur is turned off for textures that ValstraxPixelTextures.pixel reports as pixel
        // textures.
        return TYPES.computeIfAbsent(texture, t -> m_173215_("mhr_intake_refraction", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(t, !ValstraxPixelTextures.pixel(t), false))
                        .m_110685_(f_110139_).m_110661_(f_110110_).m_110687_(f_110115_).m_110691_(false)));
    }

    static void sprite(PoseStack stack, ResourceLocation texture, float[] uv, Vector3f at, float sx, float sy,
            float alpha) {
        // Once the queue holds 128 quads, further calls are dropped without any signal.
        if (EffectShaderCompatibility.shadowPass() || QUEUE.size() >= 128) {
            return;
        }
        // The stack's matrix is copied before it is translated and rotated, so the caller's stack
        // is left unchanged.
        Matrix4f pose = new Matrix4f(stack.m_85850_().m_252922_()).translate(at)
                .rotate(Minecraft.m_91087_().m_91290_().m_253208_());
        // The global matrices are copied here, because render() runs later, when they may hold
        // other values.
        QUEUE.add(new Sprite(pose, new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(RenderSystem.getProjectionMatrix()), ValstraxPixelTextures.resolve(texture), uv, sx, sy,
                alpha));
    }

    @SubscribeEvent
    public static void start(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            QUEUE.clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || QUEUE.isEmpty() || shader == null
                || EffectShaderCompatibility.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // The scene target is created on first use and resized whenever the main target's size
        // changes, so the blit below copies one to one.
        if (scene == null) {
            scene = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        } else if (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_) {
            scene.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        // Copy the current frame into the scene target so the shader can sample it
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        org.lwjgl.opengl.GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, scene.f_83915_,
                scene.f_83916_, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT, org.lwjgl.opengl.GL11.GL_NEAREST);
        // The blit left the scene target bound for drawing, so the main target is bound again and
        // the quads draw onto it while the shader samples the copy.
        main.m_83947_(false);
        shader.m_173350_("SceneColor", scene.m_83975_());
        shader.m_173356_("ViewSize").m_7971_(main.f_83915_, main.f_83916_);
        // The model-view stack gains an entry before the loop, and the finally block removes it
        // again.
        PoseStack view = RenderSystem.getModelViewStack();
        view.m_85836_();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            for (Sprite s : QUEUE) {
                view.m_85850_().m_252922_().set(s.view);
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(s.projection, sorting);
                VertexConsumer out = BUFFERS.m_6299_(type(s.texture));
                // Vertex order: i=0 gives (-sx,-sy) with uv[0],uv[3]; i=1 gives (sx,-sy) with
                // uv[2],uv[3]; i=2 gives (sx,sy) with uv[2],uv[1]; i=3 gives (-sx,sy) with
                // uv[0],uv[1].
                for (int i = 0; i < 4; i++) {
                    boolean right = i == 1 || i == 2;
                    boolean top = i >= 2;
                    out.m_252986_(s.pose, right ? s.sx : -s.sx, top ? s.sy : -s.sy, 0).m_85950_(1, 1, 1, s.alpha)
                            .m_7421_(s.uv[right ? 2 : 0], s.uv[top ? 1 : 3]).m_86008_(0)
                            .m_85969_(0xF000F0).m_5601_(0, 1, 0).m_5752_();
                }
                // Flushing after each sprite makes the quad draw while that sprite's matrices are
                // still applied; batching the quads would draw them all under the last sprite's
                // matrices.
                BUFFERS.m_109911_();
            }
        } finally {
            // This cleanup runs even if drawing throws, so the queue is emptied and the saved
            // projection and model-view state are put back.
            QUEUE.clear();
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }
}
