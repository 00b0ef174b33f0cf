/*
 * Draws the Zinogre mesh by transforming each quad on the CPU with per-bone matrices and writing
 * it page by page into an EntityVertexBatch. The renderer is registered on the client mod bus, and
 * that registration also registers the node effects. Each frame solves the pose, builds
 * bone-to-view matrices and their normal matrices in reused scratch arrays, and draws 26 texture
 * pages. When the entity is charged, some elements are skipped and glowing charged surfaces are
 * drawn on top, lit by ZinogreBodyLight. That overlay is drawn immediately in the shadow pass,
 * otherwise handed to EffectShaderCompatibility.defer, or drawn at once when defer declines.
 */
package dev.mhr.creature.zinogre.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.zinogre.ZinogreAssets;
import dev.mhr.creature.zinogre.ZinogreEntity;
import dev.mhr.creature.zinogre.ZinogreMesh;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ZinogreRenderer extends EntityRenderer<ZinogreEntity> {
    /**
     * The render loop also indexes ZinogreMesh.PAGES by this count, so PAGES must hold at least 26
     * pages.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[26];
    /**
     * drawCharged indexes both arrays by CHARGED_SURFACES page, so these counts must cover every
     * charged surface page.
     */
    private static final ResourceLocation[] CHARGED_SURFACE = textures("charged_surface", ZinogreMesh.CHARGED.pages().length);
    private static final ResourceLocation[] CHARGED_EMISSION = textures("charged_emission", ZinogreMesh.CHARGED.emissive().length);

    static {
        for (int index = 0; index < TEXTURES.length; index++) {
            TEXTURES[index] = new ResourceLocation("mhr", "textures/entity/zinogre/page_" + index + ".png");
        }
    }

    private final EntityVertexBatch vertices = new EntityVertexBatch();
    private final ZinogreBodyLight bodyLight = new ZinogreBodyLight();
    private final org.joml.Matrix4f base = new org.joml.Matrix4f();
    private org.joml.Matrix4f[] matrices;
    private org.joml.Matrix3f[] normals;
    // Reuses the per-bone scratch arrays while the bone count stays the same.
    private void scratch(int count) {
        // Reallocates only when the bone count changes, so every later frame reuses the same
        // matrix objects.
        if (matrices != null && matrices.length == count) return;
        matrices = new org.joml.Matrix4f[count];
        normals = new org.joml.Matrix3f[count];
        for (int index = 0; index < count; index++) {
            matrices[index] = new org.joml.Matrix4f();
            normals[index] = new org.joml.Matrix3f();
        }
    }
    /**
     * Scratch vectors shared by both draw paths; each quad overwrites them, so they carry nothing
     * between quads.
     */
    private final org.joml.Vector3f point = new org.joml.Vector3f(), normal = new org.joml.Vector3f();

    private static ResourceLocation[] textures(String prefix, int count) {
        var result = new ResourceLocation[count];
        for (int index = 0; index < count; index++) {
            result[index] = new ResourceLocation("mhr", "textures/entity/zinogre/" + prefix + "_" + index + ".png");
        }
        return result;
    }

    public ZinogreRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 2.2F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ZinogreModule.ENTITY.get(), ZinogreRenderer::new);
        // Node effects are registered together with the renderer, so they are set up only on the
        // client.
        ZinogreNodeEffects.register();
    }

    @Override public ResourceLocation m_5478_(ZinogreEntity entity) { return TEXTURES[0]; }

    @Override public boolean m_5523_(ZinogreEntity entity, Frustum frustum, double x, double y, double z) {
        return entity.m_6783_(entity.m_20275_(x, y, z)) && frustum.m_113029_(entity.m_20191_().m_82400_(10));
    }

    @Override public void m_7392_(ZinogreEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        SkeletonPose.WorldPose pose = entity.solvedPose(partial);
        Skeleton skeleton = ZinogreAssets.SKELETON;
        // base maps model space into the current view, and mulLocal gives base × bone for each
        // bone, taking bone-local points straight to view space.
        base.set(stack.m_85850_().m_252922_()).mul(entity.modelToEntity(partial));
        scratch(skeleton.size());
        for (int index = 0; index < skeleton.size(); index++) {
            pose.matrix(skeleton.bone(index).name(), matrices[index]).mulLocal(base);
            // Normal matrices are taken after base is applied, so lighting normals are in the same
            // space as the positions.
            matrices[index].normal(normals[index]);
        }
        int overlay = OverlayTexture.m_118090_(0, entity.f_20916_ > 0);
        float alpha = entity.corpseLifecycle().alpha(partial);
        // Charged drawing uses the same powered, m_6084_ and not-hudCaptured conditions as the
        // "state.powered" effect.
        boolean charged = entity.powered() && entity.m_6084_() && !entity.hudCaptured();
        for (int page = 0; page < TEXTURES.length; page++) {
            ZinogreMesh.Quad[] quads = ZinogreMesh.PAGES[page];
            RenderType layer = RenderType.m_110458_(TEXTURES[page]);
            // Capacity is four vertices per quad (100 quads reserve 400), though omitted quads can
            // leave it partly unused.
            vertices.begin(buffers.m_6299_(layer), layer, quads.length << 2);
            for (ZinogreMesh.Quad quad : quads) {
                // While charged, the listed elements are skipped so that the charged surfaces
                // drawn afterwards replace them.
                if (charged && ZinogreMesh.CHARGED.omitted().contains(quad.element())) continue;
                // Renormalized because the normal matrix can scale the vector.
                normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
                vertices.face(1, 1, 1, alpha, overlay, light, normal.x, normal.y, normal.z);
                for (int corner = 0; corner < 4; corner++) {
                    matrices[quad.bone()].transformPosition(point.set(quad.vertices()[corner]));
                    vertices.point(point.x, point.y, point.z, quad.uv()[corner][0], quad.uv()[corner][1]);
                }
            }
            vertices.end();
        }
        if (charged) {
            // The glow fades in over six units of charge age: an age of 3 gives 0.5, and 6 or more
            // gives 1.
            bodyLight.update(matrices, Math.min(1, entity.chargeAge(partial) / 6F));
            float emissionAlpha = Math.min(1, entity.chargeAge(partial) / 6F);
            // The shadow pass draws plain surfaces at full alpha without the emission material.
            if (EffectShaderCompatibility.shadowPass()) {
                drawCharged(matrices, normals, buffers, light, overlay, 1, false);
            } else if (!EffectShaderCompatibility.defer(stack, matrices,
                    (poseStack, lateBuffers, rig) -> {
                // The deferred callback gets its own rig matrices, so it rebuilds normals and body
                // light from them rather than reusing this frame's scratch arrays; if defer
                // returns false the overlay is drawn immediately.
                var rigNormals = java.util.Arrays.stream(rig)
                    .map(matrix -> matrix.normal(new org.joml.Matrix3f()))
                    .toArray(org.joml.Matrix3f[]::new);
                bodyLight.update(rig, emissionAlpha); drawCharged(rig, rigNormals, lateBuffers, light, overlay, emissionAlpha);
            })) drawCharged(matrices, normals, buffers, light, overlay, emissionAlpha);
        }
        // The base renderer is called after the mesh is drawn.
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    private void drawCharged(org.joml.Matrix4f[] matrices, org.joml.Matrix3f[] normals, MultiBufferSource buffers, int light, int overlay, float alpha) {
        // Callers that omit the flag get the combined emission material.
        drawCharged(matrices, normals, buffers, light, overlay, alpha, true);
    }

    private void drawCharged(org.joml.Matrix4f[] matrices, org.joml.Matrix3f[] normals, MultiBufferSource buffers, int light, int overlay, float alpha, boolean combined) {
        var pages = ZinogreMesh.CHARGED_SURFACES;
        for (int page = 0; page < pages.length; page++) {
            // Combined pairs each page's emission texture with its surface texture through
            // ZinogreEmission; otherwise only the surface texture is used.
            RenderType layer = combined
                ? ZinogreEmission.material(CHARGED_EMISSION[page], CHARGED_SURFACE[page])
                : RenderType.m_110452_(CHARGED_SURFACE[page]);
            vertices.begin(buffers.m_6299_(layer), layer, pages[page].length << 2);
            for (ZinogreMesh.Quad quad : pages[page]) {
                normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
                float glow = bodyLight.strength(quad, matrices);
                // Glow lowers red by 0.18 × glow, so full glow gives 0.82 with green and blue at
                // 1, and also raises the packed light.
                vertices.face(1 - .18F * glow, 1, 1, alpha, overlay, ZinogreBodyLight.packedLight(light, glow), normal.x, normal.y, normal.z);
                for (int corner = 0; corner < 4; corner++) {
                    matrices[quad.bone()].transformPosition(point.set(quad.vertices()[corner]));
                    vertices.point(point.x, point.y, point.z, quad.uv()[corner][0], quad.uv()[corner][1]);
                }
            }
            vertices.end();
            // When buffers is a BufferSource, each page's layer is flushed right after it is
            // written, before the next page begins.
            if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(layer);
        }
    }
}
