/*
 * Renders Barroth as a skinned quad mesh and registers its client renderers. The mesh JSON is
 * loaded once, validated and split into one quad list per texture page. Each frame, the solved
 * pose gives one world matrix and one normal matrix per bone, and every quad is transformed by its
 * bone's matrices and written through the shared vertex batch, with one render type per page.
 * Registration on the mod bus installs this renderer, the mud renderer and the node effects.
 */
package dev.mhr.creature.barroth.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.barroth.BarrothAssets;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.barroth.BarrothModule;

import java.io.Reader;
import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BarrothRenderer extends EntityRenderer<BarrothEntity> {
    /**
     * A four-corner face bound to one bone: vertices and uv hold one entry per corner, normal is
     * in model space, and texture indexes a page.
     */
    private record Quad(int bone, float[][] vertices, float[][] uv, float[] normal,
                        String element, int texture) {}
    private record Mesh(String[] textures, Quad[] quads) {}

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhr", "textures/entity/barroth/barroth.png");
    private static final Mesh MESH;
    private static final ResourceLocation[] PAGES;
    private static final Quad[][] PAGE_QUADS;
    /**
     * Reused across frames; begin and end bracket each page.
     */
    private final EntityVertexBatch batch = new EntityVertexBatch();

    static {
        try (Reader reader = BarrothAssets.reader("/assets/mhr/geo/barroth/mesh.json")) {
            MESH = new Gson().fromJson(reader, Mesh.class);
            // When the mesh has no textures list, it falls back to a single page that uses
            // TEXTURE.
            String[] textures = MESH.textures == null ? new String[] {TEXTURE.toString()} : MESH.textures;
            if (textures.length == 0 || textures.length > 64) {
                throw new IllegalStateException("Barroth texture page count");
            }
            PAGES = new ResourceLocation[textures.length];
            PAGE_QUADS = new Quad[textures.length][];
            // Every quad is checked before grouping, so a bad page or bone index fails loading
            // instead of indexing out of bounds during rendering.
            for (Quad quad : MESH.quads) {
                if (quad.texture < 0 || quad.texture >= textures.length ||
                        quad.bone < 0 || quad.bone >= BarrothAssets.SKELETON.size()) {
                    throw new IllegalStateException("Barroth mesh owner/page");
                }
            }
            for (int page = 0; page < textures.length; page++) {
                PAGES[page] = new ResourceLocation(textures[page]);
                // Copied to an effectively final local so the filter lambda can use it.
                int index = page;
                PAGE_QUADS[page] = Arrays.stream(MESH.quads)
                        .filter(quad -> quad.texture == index).toArray(Quad[]::new);
            }
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public BarrothRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 2.0f;
    }

    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) BarrothModule.ENTITY.get(), BarrothRenderer::new);
        event.registerEntityRenderer((EntityType) BarrothModule.MUD.get(), BarrothMudRenderer::new);
        BarrothNodeEffects.register();
    }

    @Override public ResourceLocation m_5478_(BarrothEntity entity) { return TEXTURE; }

    @Override public boolean m_5523_(BarrothEntity entity, Frustum frustum,
                                     double x, double y, double z) {
        // Inflated box so posed limbs reaching past the hitbox are not culled.
        return frustum.m_113029_(entity.m_20191_().m_82400_(18.0));
    }

    @Override public void m_7392_(BarrothEntity entity, float yaw, float partial, PoseStack stack,
                                   MultiBufferSource buffers, int light) {
        SkeletonPose.WorldPose pose = entity.pose(partial).solve();
        Skeleton skeleton = BarrothAssets.SKELETON;
        // Combines the current pose stack matrix with the entity's model-to-entity transform;
        // every bone matrix builds on this.
        Matrix4f base = new Matrix4f(stack.m_85850_().m_252922_()).mul(entity.modelToEntity(partial));
        Matrix4f[] world = new Matrix4f[skeleton.size()];
        Matrix3f[] normal = new Matrix3f[skeleton.size()];
        for (int bone = 0; bone < skeleton.size(); bone++) {
            world[bone] = new Matrix4f(base).mul(pose.matrix(skeleton.bone(bone).name()));
            // Normal matrices are derived once per bone and reused for all of that bone's quads.
            normal[bone] = world[bone].normal(new Matrix3f());
        }

        // The corpse fade alpha is applied to every vertex and also chooses the render type for
        // each page.
        float alpha = entity.corpseLifecycle().alpha(partial);
        Vector3f position = new Vector3f();
        Vector3f worldNormal = new Vector3f();
        // The overlay flag is set while f_20916_ is positive.
        int overlay = OverlayTexture.m_118090_(0f, entity.f_20916_ > 0);
        for (int pageIndex = 0; pageIndex < PAGES.length; pageIndex++) {
            Quad[] quads = PAGE_QUADS[pageIndex];
            if (quads.length == 0) continue;
            RenderType type = alpha < 1f ? RenderType.m_110473_(PAGES[pageIndex])
                    : RenderType.m_110458_(PAGES[pageIndex]);
            // Reserves four vertices per quad, so a 100-quad page reserves 400; quads skipped by
            // renderBone write fewer.
            batch.begin(buffers.m_6299_(type), type, quads.length * 4);
            for (Quad quad : quads) {
                if (!entity.renderBone(quad.bone)) continue;
                // Renormalized after the transform, so a bone matrix with scale does not change
                // the normal's length.
                normal[quad.bone].transform(worldNormal.set(quad.normal)).normalize();
                for (int vertex = 0; vertex < 4; vertex++) {
                    // position and worldNormal are scratch vectors, overwritten with set before
                    // each use.
                    world[quad.bone].transformPosition(position.set(quad.vertices[vertex]));
                    batch.vertex(position.x, position.y, position.z, 1f, 1f, 1f, alpha,
                            quad.uv[vertex][0], quad.uv[vertex][1], overlay, light,
                            worldNormal.x, worldNormal.y, worldNormal.z);
                }
            }
            batch.end();
        }
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }
}
