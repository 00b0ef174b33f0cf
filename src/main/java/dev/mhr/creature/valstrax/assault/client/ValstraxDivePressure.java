/*
 * Draws a translucent sheet mesh at the head bone, but only while the assault entity is in its
 * DIVE stage. The sheet is turned so the mesh's +Z axis points opposite the travel toward the
 * impact position. The mesh is read once in the static initialiser. Each call fades the sheet in
 * by stage age, builds a head-anchored transform, and emits every triangle through the smoke
 * render type with a UV scroll driven by stage age.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.combat.ValstraxEffectMesh;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pressure sheet anchored at the head during the dive, facing away from the travel direction. */
final class ValstraxDivePressure {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhr",
                    "textures/effect/valstrax/motion/tex_0004_cm_05_0006_alba.png");
    /**
     * Loaded once; a missing or unreadable file fails class initialisation with an
     * IllegalStateException.
     */
    private static final ValstraxEffectMesh MESH;

    static {
        try (InputStream in = ValstraxDivePressure.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/motion/mesh_0004_cm_10_1205.json")) {
            MESH = ValstraxEffectMesh.read(new InputStreamReader(Objects.requireNonNull(in),
                    StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax0540 pressure mesh", ex);
        }
    }

    static void render(ValstraxAssaultEntity e, float partial, PoseStack stack,
                       MultiBufferSource buffers, Matrix4f[] bones) {
        if (e.stage() != ValstraxAssaultEntity.Stage.DIVE) return;
        float age = e.stageAge(partial);
        // Stage age × 3/8 is given bounds 0 and 1, then multiplied by body alpha and 0.65. At age
        // 1 with body alpha 1 this is 0.375 × 0.65 ≈ 0.24, and below 0.001 nothing is drawn.
        float alpha = Mth.m_14036_(age * 3f / 8f, 0f, 1f) * e.bodyAlpha(partial) * 0.65f;
        if (alpha < 0.001f) return;

        // bones must be indexed like the rig; only the translation of the Head matrix is used.
        Vector3f head = bones[ValstraxAssaultRig.INSTANCE.boneIndex("Head")]
                .getTranslation(new Vector3f());
        Vec3 travel = e.impactPosition().m_82546_(e.geometryOrigin(partial));
        // Returns before a direction is taken from a travel vector whose measure is under 1.0e-8.
        if (travel.m_82556_() < 1.0e-8) return;
        Vector3f rear = travel.m_82541_().m_82490_(-1.0).m_252839_();
        // Anchors the mesh at the head, turns its local +Z onto the rear direction, and scales it
        // by 15 source units converted to world size.
        Matrix4f transform = new Matrix4f()
                .translation(head)
                .rotate(new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f), rear))
                .scale(15f * ValstraxEffectScale.SOURCE_TO_WORLD);
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.smoke(TEXTURE));
        Vector3f point = new Vector3f();
        // A single normal matrix and a fixed up normal serve every vertex.
        Matrix3f normal = stack.m_85850_().m_252943_();
        // Indices are consumed in triples, one triangle each.
        for (int i = 0; i < MESH.indices().length; i += 3) {
            // Each triangle is emitted as a quad whose last corner repeats the third vertex.
            for (int corner = 0; corner < 4; corner++) {
                int v = MESH.indices()[i + Math.min(corner, 2)];
                transform.transformPosition(point.set(MESH.positions()[v]));
                float[] uv = MESH.uv()[v];
                out.m_252986_(stack.m_85850_().m_252922_(), point.x, point.y, point.z)
                        .m_85950_(0.502f, 0.051f, 0.051f, alpha)
                        .m_7421_(uv[0], uv[1] + age * 0.060f)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(normal, 0f, 1f, 0f)
                        .m_5752_();
            }
        }
    }
}
