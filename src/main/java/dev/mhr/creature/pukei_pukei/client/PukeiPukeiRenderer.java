/*
 * Renders the creature by skinning a bone-rigid mesh and a separately computed wing membrane into
 * a single vertex batch. Each frame solves the entity pose once, builds one world matrix and
 * normal matrix per skeleton bone, and emits mesh quads through them. The wing skin then adds
 * faces built from the same pose, replacing some mesh elements. The mesh is parsed once per class,
 * while the vertex batch is an instance field reused on every frame and must see begin, vertices
 * and end in that order.
 */
package dev.mhr.creature.pukei_pukei.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.pukei_pukei.PukeiPukeiAssets;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import dev.mhr.creature.pukei_pukei.PukeiScale;
import dev.mhr.creature.pukei_pukei.PukeiWingSkin;

import java.io.Reader;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Transforms world-space creature vertices from one calculated pose into one vertex batch. */
public final class PukeiPukeiRenderer extends EntityRenderer<PukeiPukeiEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhr", "textures/entity/pukei_pukei/pukei_pukei.png");
    private static final Mesh MESH;
    private final EntityVertexBatch vertices = new EntityVertexBatch();

    static {
        try (Reader r = PukeiPukeiAssets.reader("/assets/mhr/geo/pukei_pukei/mesh.json")) {
            MESH = new Gson().fromJson(r, Mesh.class);
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    public PukeiPukeiRenderer(EntityRendererProvider.Context context) {
        super(context); f_114477_ = 1.3f * PukeiScale.WORLD_SCALE;
    }

    /**
     * Node effects are registered before the renderers so both entity types have adapters when
     * rendering begins.
     */
    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) {
        PukeiPukeiNodeEffects.register();
        event.registerEntityRenderer(PukeiPukeiModule.ENTITY.get(), PukeiPukeiRenderer::new);
        event.registerEntityRenderer(PukeiPukeiModule.POISON.get(), PukeiPoisonRenderer::new);
    }

    @Override public ResourceLocation m_5478_(PukeiPukeiEntity entity) { return TEXTURE; }
    @Override public boolean m_5523_(PukeiPukeiEntity entity, Frustum frustum, double x, double y, double z) {
        // Both the distance check and the frustum test must pass. The frustum margin grows with
        // WORLD_SCALE.
        return entity.m_6783_(entity.m_20275_(x, y, z))
                && frustum.m_113029_(entity.m_20191_().m_82400_(5.0f * PukeiScale.WORLD_SCALE));
    }

    @Override public void m_7392_(PukeiPukeiEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        SkeletonPose.WorldPose pose = entity.pose(partial).solve();
        Skeleton skeleton = PukeiPukeiAssets.SKELETON;
        // Copying the stack's matrix keeps the multiplication from changing the PoseStack entry.
        Matrix4f base = new Matrix4f(stack.m_85850_().m_252922_()).mul(entity.modelToEntity(partial));
        Matrix4f[] positions = new Matrix4f[skeleton.size()];
        Matrix3f[] normals = new Matrix3f[skeleton.size()];
        for (int i = 0; i < skeleton.size(); i++) {
            // Array index i is the bone index that Quad.bone refers to.
            positions[i] = new Matrix4f(base).mul(pose.matrix(skeleton.bone(i).name()));
            // A singular matrix, for example a bone scaled to zero, has no usable normal matrix.
            // The null marks its quads to be skipped below.
            normals[i] = Math.abs(positions[i].determinant()) < 1e-18f
                    ? null : positions[i].normal(new Matrix3f());
        }
        RenderType type = RenderType.m_110458_(TEXTURE);
        // Four vertices per mesh quad and per wing face. This is an upper bound, since skipped
        // quads and faces emit nothing.
        vertices.begin(buffers.m_6299_(type), type,
                (MESH.quads.length + PukeiWingSkin.faces().length) * 4);
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f();
        int overlay = OverlayTexture.m_118090_(0.0f, entity.f_20916_ > 0);
        for (Quad q : MESH.quads) {
            // Skip quads on degenerate bones and elements the wing skin replaces.
            if (normals[q.bone] == null || PukeiWingSkin.replacesElement(q.element)) continue;
            // Normalized again because bone scaling changes the transformed normal's length.
            normals[q.bone].transform(normal.set(q.normal)).normalize();
            for (int i = 0; i < 4; i++) {
                positions[q.bone].transformPosition(point.set(q.vertices[i]));
                // Authored UVs are used as-is for each quad.
                vertices.vertex(point.x, point.y, point.z, 1, 1, 1, 1,
                        q.uv[i][0], q.uv[i][1], overlay, light, normal.x, normal.y, normal.z);
            }
        }
        // Wing positions are transformed in place by base alone, not by a bone matrix, so they
        // must already be in the pose's model space.
        Vector3f[] wing = PukeiWingSkin.positions(pose);
        for (Vector3f p : wing) base.transformPosition(p);
        for (PukeiWingSkin.Face face : PukeiWingSkin.faces()) {
            Vector3f a = wing[face.vertices()[0]];
            Vector3f b = wing[face.vertices()[1]];
            Vector3f d = wing[face.vertices()[3]];
            // Face normal is (b − a) × (d − a). For example, a = (0,0,0), b = (1,0,0) and d =
            // (0,1,0) give (0,0,1), so vertex winding decides which side faces out.
            new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a), normal);
            // A squared length below 1e-12 means an edge length product below about 1e-6, a
            // collapsed face, which is dropped rather than normalized to NaN.
            if (normal.lengthSquared() < 1e-12f) continue;
            normal.normalize();
            for (int i = 0; i < 4; i++) {
                Vector3f p = wing[face.vertices()[i]];
                vertices.vertex(p.x, p.y, p.z, 1, 1, 1, 1, face.uv()[i][0], face.uv()[i][1],
                        overlay, light, normal.x, normal.y, normal.z);
            }
        }
        // The batch is closed before the superclass render runs.
        vertices.end();
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    private record Mesh(Quad[] quads) {}
    /**
     * bone indexes the skeleton, vertices and uv hold four entries each in emission order, and
     * element is what the wing skin checks for replacement.
     */
    private record Quad(int bone, float[][] vertices, float[][] uv, float[] normal, String element) {}
}
