/*
 * Draws the Khezu from a JSON quad mesh that is loaded once, when the class loads. Ordinary quads
 * follow their rig bone's matrix. Wing quads take their corners from control points sampled from
 * the current pose. Each render walks the texture pages, then an intact pass and, when any part is
 * broken, a second pass that uses the broken texture. The scratch vectors and the wing point
 * buffer are instance fields reused on every call, so render calls must not overlap.
 */
package dev.mhr.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.creature.khezu.KhezuWingBindings;
import dev.mhr.creature.khezu.client.KhezuNodeEffects;
import dev.mhr.entity.KhezuEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Renders each source quad once, driven by its rig bone or its wing control points. */
public final class KhezuRenderer extends EntityRenderer<KhezuEntity> {
    private final EntityVertexBatch vertices = new EntityVertexBatch();
    /**
     * Filled by KhezuWingBindings.sample each frame and indexed by the control indices of wing
     * quads.
     */
    private final Vector3f[] wingPoints = KhezuWingBindings.buffer();
    private final Vector4f weighted = new Vector4f();
    /**
     * Second edge of the wing triangle, used in the cross product that gives the wing normal.
     */
    private final Vector3f wingEdge = new Vector3f();
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhr", "textures/entity/khezu/khezu.png");
    private static final ResourceLocation MEMBRANE = new ResourceLocation("mhr", "textures/entity/khezu/membrane-00-128.png");
    private static final ResourceLocation BROKEN = new ResourceLocation("mhr", "textures/entity/khezu/broken.png");
    /**
     * Loading failure throws IllegalStateException, so a missing or malformed mesh resource makes
     * class initialisation fail.
     */
    private static final Mesh MESH = load();

    /**
     * The length of textures sets the page count; a null array counts as one page.
     */
    private record Mesh(Quad[] quads, String[] textures) {}
    /**
     * bone indexes the pose matrices; texture is the page this quad is drawn on.
     */
    private record Quad(int bone, float[][] vertices, float[][] uv, float[] normal, int texture) {}

    private static Mesh load() {
        try (InputStream in = KhezuRenderer.class.getResourceAsStream("/assets/mhr/geo/khezu/khezu_mesh.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Missing Khezu render mesh", ex);
        }
    }


    public KhezuRenderer(EntityRendererProvider.Context context) {
        super(context);
        KhezuNodeEffects.register();
        // The default value here is switched off to 0 whenever the entity is fading.
        this.f_114477_ = 2.625F;
    }

    @Override
    public ResourceLocation m_5478_(KhezuEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(KhezuEntity entity, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // An alpha of zero or below skips everything, including the super call.
        float alpha = entity.corpseLifecycle().alpha(partial);
        f_114477_ = alpha < 1f ? 0f : 2.625f;
        if (alpha <= 0f) return;
        Matrix4f[] bones = entity.poseMatrices(partial);
        Matrix4f transform = RigPoseLibrary.worldMatrix(Vec3.f_82478_, entity.poseYaw(partial), entity.surfaceAngle(partial));
        Matrix4f[] local = new Matrix4f[bones.length];
        Matrix3f[] preparedNormals = new Matrix3f[bones.length];
        // local becomes pose times transform times bone, because mulLocal premultiplies. The
        // normal matrix is captured before the pose is applied, and the pose normal matrix is
        // added per quad later.
        for (int b = 0; b < bones.length; b++) {
            local[b] = new Matrix4f(transform).mul(bones[b]);
            preparedNormals[b] = local[b].normal(new Matrix3f());
            local[b].mulLocal(pose.m_85850_().m_252922_());
        }
        int overlay = OverlayTexture.m_118090_(0f, entity.f_20916_ > 0);
        int brokenParts = entity.brokenParts();
        Vector3f normal = new Vector3f();
        Vector3f world = new Vector3f();
        // Wing points are sampled in rig space; wingTransform applies pose and transform to them,
        // matching the local matrices but without a bone factor.
        KhezuWingBindings.sample(bones, wingPoints, weighted);
        Matrix4f wingTransform = new Matrix4f(pose.m_85850_().m_252922_()).mul(transform);
        Matrix3f normalTransform = transform.normal(new Matrix3f());
        int pages = MESH.textures == null ? 1 : MESH.textures.length;
        for (int page = 0; page < pages; page++) {
            // One pass when no part is broken, otherwise two; pass 1 draws only broken quads with
            // BROKEN.
            for (int brokenPass = 0; brokenPass < (brokenParts == 0 ? 1 : 2); brokenPass++) {
                // Page 1 uses the membrane texture; any other page uses the main texture.
                ResourceLocation skin = page == 1 ? MEMBRANE : TEXTURE;
                RenderType type = alpha < 1f
                    ? RenderType.m_110473_(brokenPass == 1 ? BROKEN : skin)
                    : RenderType.m_110452_(brokenPass == 1 ? BROKEN : skin);
                VertexConsumer consumer = buffers.m_6299_(type);
                // Reserves room for every quad, although each pass draws only its matching subset.
                vertices.begin(consumer, type, MESH.quads.length * 4);
                for (int q = 0; q < MESH.quads.length; q++) {
                    Quad quad = MESH.quads[q];
                    if (quad.texture != page) continue;
                    int[] control = KhezuWingBindings.controls(q);
                    // Tests the bit of the bone's part; if partForBone returns 3, bit value 8 is
                    // checked.
                    boolean broken = (brokenParts & 1 << RigPoseLibrary.partForBone(quad.bone)) != 0;
                    if (broken != (brokenPass == 1)) continue;
                    Matrix4f model = local[quad.bone];
                    if (control == null) {
                        preparedNormals[quad.bone].transform(normal.set(quad.normal[0], quad.normal[1], quad.normal[2])).normalize();
                    } else {
                        // The normal is the cross product of the edges from control point 0 to
                        // points 1 and 2.
                        normal.set(wingPoints[control[1]]).sub(wingPoints[control[0]])
                            .cross(wingEdge.set(wingPoints[control[2]]).sub(wingPoints[control[0]]));
                        // A degenerate wing triangle, with squared length below 1e-12, falls back
                        // to the baked normal rotated by the bone.
                        if (normal.lengthSquared() < 1.0e-12F) {
                            preparedNormals[quad.bone].transform(normal.set(quad.normal[0], quad.normal[1], quad.normal[2])).normalize();
                        } else normalTransform.transform(normal.normalize()).normalize();
                    }
                    pose.m_85850_().m_252943_().transform(normal);
                    for (int v = 0; v < 4; v++) {
                        float[] vertex = quad.vertices[v];
                        if (control == null) model.transformPosition(world.set(vertex[0], vertex[1], vertex[2]));
                        else wingTransform.transformPosition(world.set(wingPoints[control[v]]));
                        vertices.vertex(world.x, world.y, world.z, 1f, 1f, 1f, alpha,
                            quad.uv[v][0], quad.uv[v][1], overlay, packedLight,
                            normal.x, normal.y, normal.z);
                    }
                }
                vertices.end();
            }
        }
        super.m_7392_(entity, yaw, partial, pose, buffers, packedLight);
    }
}
