/*
 * Draws Arzuros as textured quads skinned to its skeleton. Each frame it solves the entity's
 * render pose and builds one position matrix and one normal matrix per bone. It then streams two
 * quad lists from ArzurosBodyBinding through one reusable vertex batch. Registration, run on the
 * client mod bus, installs the node-effect adapter together with the renderer factory.
 */
package dev.mhr.creature.arzuros.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.arzuros.ArzurosAssets;
import dev.mhr.creature.arzuros.ArzurosBodyBinding;
import dev.mhr.creature.arzuros.ArzurosEntity;
import dev.mhr.creature.arzuros.ArzurosModule;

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

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders Arzuros body quads bound to its solved skeleton pose. */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArzurosRenderer extends EntityRenderer<ArzurosEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhr", "textures/entity/arzuros/arzuros.png");
    /**
     * One batch per renderer instance, begun and ended inside each renderQuads call, so the two
     * quad passes run one after the other and never overlap.
     */
    private final EntityVertexBatch vertices = new EntityVertexBatch();

    public ArzurosRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Scales the inherited f_114477_ with the model's world scale so it follows the size the
        // model is drawn at.
        this.f_114477_ = 1.3F * ArzurosAssets.WORLD_SCALE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Effect registration rides on renderer registration so both are set up in the same client
        // event.
        ArzurosNodeEffects.register();
        event.registerEntityRenderer(ArzurosModule.ENTITY.get(), ArzurosRenderer::new);
    }

    @Override
    public ResourceLocation m_5478_(ArzurosEntity monster) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(ArzurosEntity monster, Frustum frustum,
                           double camX, double camY, double camZ) {
        // Both tests must pass to draw: the entity's own distance check on the camera distance,
        // then the frustum test on the entity box passed through m_82400_ with five times
        // WORLD_SCALE.
        return monster.m_6783_(monster.m_20275_(camX, camY, camZ))
                && frustum.m_113029_(monster.m_20191_().m_82400_(5.0F * ArzurosAssets.WORLD_SCALE));
    }

    @Override
    public void m_7392_(ArzurosEntity monster, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Solved once per frame and shared by both quad passes.
        SkeletonPose.WorldPose world = monster.renderPose(partial).solve();
        Skeleton skeleton = ArzurosAssets.SKELETON;
        // Combines the current pose-stack matrix with the model-to-entity transform, so
        // multiplying by a bone's world matrix maps bone space straight into the pose-stack space.
        Matrix4f base = new Matrix4f(pose.m_85850_().m_252922_()).mul(monster.modelToEntity(partial));
        // Arrays are indexed like the skeleton's bones, which is how Quad.bone() and
        // ArzurosBodyBinding.vertex look up their matrices.
        Matrix4f[] positions = new Matrix4f[skeleton.size()];
        Matrix3f[] normals = new Matrix3f[skeleton.size()];
        for (int i = 0; i < skeleton.size(); i++) {
            positions[i] = new Matrix4f(base).mul(world.matrix(skeleton.bone(i).name()));
            // JOML's normal() writes the inverse-transpose of the upper 3x3, which keeps normals
            // perpendicular under non-uniform bone scales.
            normals[i] = positions[i].normal(new Matrix3f());
        }
        // Both quad lists use the same entity render type and texture.
        renderQuads(ArzurosBodyBinding.OPEN_QUADS, RenderType.m_110458_(TEXTURE), positions, normals, buffers, light, monster);
        renderQuads(ArzurosBodyBinding.DOUBLE_SIDED_QUADS, RenderType.m_110458_(TEXTURE), positions, normals, buffers, light, monster);
        // The base renderer runs after the body has been submitted.
        super.m_7392_(monster, yaw, partial, pose, buffers, light);
    }

    private void renderQuads(ArzurosBodyBinding.Quad[] bodyQuads, RenderType type, Matrix4f[] positions,
                             Matrix3f[] normals, MultiBufferSource buffers, int light, ArzurosEntity monster) {
        // Reserves four vertices per quad before any vertex is written.
        vertices.begin(buffers.m_6299_(type), type, bodyQuads.length * 4);
        Vector3f scratch = new Vector3f();
        Vector3f normal = new Vector3f();
        Vector3f edge = new Vector3f();
        // This local array shadows the batch field, which is why the batch is reached through
        // this.vertices below.
        Vector3f[] vertices = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        // One overlay value for the whole pass, picked by whether the entity's f_20916_ is
        // positive.
        int overlay = OverlayTexture.m_118090_(0.0F, monster.f_20916_ > 0);
        for (ArzurosBodyBinding.Quad quad : bodyQuads) {
            for (int i = 0; i < 4; i++) {
                // Fills vertices[i] from the quad and the bone matrices, with scratch as working
                // space, so the four positions are ready before the normal is worked out.
                ArzurosBodyBinding.vertex(quad, i, positions, vertices[i], scratch);
            }
            // Quads without skin use their stored normal, carried through the normal matrix of
            // their single bone. Skinned quads take the face normal from the cross product of
            // edges v1-v0 and v2-v0, so with v0=(0,0,0), v1=(1,0,0), v2=(0,1,0) the normal is
            // (0,0,1). The sub calls write into normal and edge and leave the vertices untouched.
            if (quad.skin() == null) {
                normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
            } else {
                vertices[1].sub(vertices[0], normal).cross(vertices[2].sub(vertices[0], edge)).normalize();
            }
            for (int i = 0; i < 4; i++) {
                Vector3f vertex = vertices[i];
                // Colour is white at full alpha, so the texture shows unchanged. All four corners
                // share the one normal and read their UVs from the quad's uv rows.
                this.vertices.vertex(vertex.x, vertex.y, vertex.z, 1.0F, 1.0F, 1.0F, 1.0F,
                        quad.uv()[i][0], quad.uv()[i][1], overlay, light, normal.x, normal.y, normal.z);
            }
        }
        // Closes the batch so the next pass can begin it again.
        this.vertices.end();
    }
}
