/*
 * Renders the thunder ball entity either as a pulsing, spinning sphere mesh or, in mode 3, as a
 * squashed drool mesh. Both meshes are read from JSON resources once during class initialisation
 * and shared by every instance, so a failed read stops the class from loading. Each render first
 * offers itself to EffectShaderCompatibility for deferred drawing. It then picks between an
 * animated 64-frame texture path and a single-texture path according to
 * EntityVertexBatch.shaderVertexPipeline(), and both paths expand the mesh's triangles into
 * four-vertex groups.
 */
package dev.mhr.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.combat.KhezuScale;
import dev.mhr.entity.ThunderBallEntity;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class ThunderBallRenderer extends EntityRenderer<ThunderBallEntity> {
    private static final ResourceLocation CORE = new ResourceLocation("mhr", "textures/effect/ball_core.png");
    private static final ResourceLocation MASK = new ResourceLocation("mhr", "textures/effect/ball_mask.png");
    /**
     * Holds 64 frame textures, named frame_00 through frame_63 by the two-digit format below; the
     * frame index is wrapped by this array's length.
     */
    private static final ResourceLocation[] COMPATIBLE_CORE = new ResourceLocation[64];
    private static final Mesh MESH;
    private static final Mesh DROOL;
    private static final ResourceLocation SLIME;

    static {
        for (int i = 0; i < COMPATIBLE_CORE.length; i++) {
            COMPATIBLE_CORE[i] = new ResourceLocation("mhr",
                    String.format(Locale.ROOT, "textures/effect/ball_core_compatible/frame_%02d.png", i));
        }
        MESH = load("ball");
        DROOL = load("drool");
        SLIME = new ResourceLocation("mhr", "textures/effect/drool.png");
    }

    /**
     * Entries in positions and uv are selected by the values in indices, which are read three at a
     * time as triangles, so its length must be a multiple of three.
     */
    private record Mesh(float[][] positions, float[][] uv, int[] indices) {
    }

    /**
     * A missing resource makes getResourceAsStream return null, which then fails inside the
     * reader; every failure, parse errors included, is rethrown as IllegalStateException.
     */
    private static Mesh load(String name) {
        try (InputStream in = ThunderBallRenderer.class
                .getResourceAsStream("/assets/mhr/effects/" + name + "_mesh.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception e) {
            throw new IllegalStateException("Missing source electric ball mesh", e);
        }
    }

    public ThunderBallRenderer(EntityRendererProvider.Context c) {
        super(c);
    }

    @Override
    public ResourceLocation m_5478_(ThunderBallEntity e) {
        return CORE;
    }

    @Override
    public void m_7392_(ThunderBallEntity e, float yaw, float partial, PoseStack p,
                        MultiBufferSource buffers, int light) {
        // When defer returns true it has taken the callback, which later re-enters this method
        // with its own pose and buffer source, so the current call draws nothing.
        if (EffectShaderCompatibility.defer(p,
                (pose, late) -> m_7392_(e, yaw, partial, pose, late, light))) {
            return;
        }
        p.m_85836_();
        // The translate comes after the world-ratio scale, so the 0.2 lift is itself scaled by
        // WORLD_RATIO.
        float ratio = KhezuScale.WORLD_RATIO;
        p.m_85841_(ratio, ratio, ratio);
        p.m_85837_(0, 0.2, 0);
        float age = e.f_19797_ + partial;
        // Mode 3 skips rotation and pulse: armed spreads the drool wide and flat (7 by 0.35 by 7),
        // unarmed stretches it tall (2.3 by 4 by 2.3). On both paths the pose is popped before the
        // base class call.
        if (e.mode() == 3) {
            p.m_85841_(e.armed() ? 7f : 2.3f, e.armed() ? .35f : 4f, e.armed() ? 7f : 2.3f);
            drawMesh(p, buffers, DROOL, RenderType.m_110473_(SLIME), light, .72f, .8f, .68f, .7f);
            p.m_85849_();
            super.m_7392_(e, yaw, partial, p, buffers, light);
            return;
        }
        // Base size is 2 for mode 0 and 2.8 otherwise, times a sine pulse of plus or minus 2.5
        // percent, so for mode 0 the size swings between 1.95 and 2.05.
        float size = (e.mode() == 0 ? 2f : 2.8f) * (1f + .025f * (float) Math.sin(age * 1.7));
        p.m_252781_(Axis.f_252436_.m_252977_(age * 3f));
        p.m_85841_(size, size, size);
        if (EntityVertexBatch.shaderVertexPipeline()) {
            // Frames advance every two level ticks and wrap after 64: a counter of 131 gives 131 /
            // 2 = 65, and 65 % 64 is frame 1. This path uses a fixed light value instead of the
            // passed light.
            int frame = (int) (e.m_9236_().m_46467_() / 2L % COMPATIBLE_CORE.length);
            drawMesh(p, buffers, MESH, RenderType.m_234338_(COMPATIBLE_CORE[frame]),
                    15728880, 1, 1, 1, 1);
        } else {
            draw(p, buffers, CORE, 0f, 1f, 1f, 1f, 1f);
        }
        p.m_85849_();
        super.m_7392_(e, yaw, partial, p, buffers, light);
    }

    private static void drawMesh(PoseStack p, MultiBufferSource buffers, Mesh mesh, RenderType type,
                                 int light, float r, float g, float b, float a) {
        VertexConsumer v = buffers.m_6299_(type);
        PoseStack.Pose pose = p.m_85850_();
        // Each triangle is sent as four vertices, with the third index repeated by Math.min(j, 2):
        // indices 5, 6, 7 are emitted as 5, 6, 7, 7. Every vertex gets the same colour and a fixed
        // up normal.
        for (int i = 0; i < mesh.indices.length; i += 3) {
            for (int j = 0; j < 4; j++) {
                int n = mesh.indices[i + Math.min(j, 2)];
                float[] pos = mesh.positions[n];
                float[] uv = mesh.uv[n];
                v.m_252986_(pose.m_252922_(), pos[0], pos[1], pos[2])
                        .m_85950_(r, g, b, a).m_7421_(uv[0], uv[1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            }
        }
    }

    private static void draw(PoseStack p, MultiBufferSource buffers, ResourceLocation texture,
                             float scroll, float r, float g, float b, float a) {
        VertexConsumer v = buffers.m_6299_(ElectricRenderTypes.BALL);
        PoseStack.Pose pose = p.m_85850_();
        // Uses the same four-vertex expansion as drawMesh, but always over MESH, with scroll added
        // to u, a fixed light value, and the vertex position reused as its normal.
        for (int i = 0; i < MESH.indices.length; i += 3) {
            for (int j = 0; j < 4; j++) {
                int n = MESH.indices[i + Math.min(j, 2)];
                float[] pos = MESH.positions[n];
                float[] uv = MESH.uv[n];
                v.m_252986_(pose.m_252922_(), pos[0], pos[1], pos[2])
                        .m_85950_(r, g, b, a).m_7421_(uv[0] + scroll, uv[1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(pose.m_252943_(), pos[0], pos[1], pos[2]).m_5752_();
            }
        }
    }
}
