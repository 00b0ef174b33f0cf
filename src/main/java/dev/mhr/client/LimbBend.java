/*
 * Keeps a bend per model part: a hinge height in pixels and a rotation. The maps are weak, so
 * entries go once their parts or cubes are collected. render splits every cube of a bent part at
 * the hinge through RigidJointMesh.bind, caches the resulting faces per cube and hinge, and
 * rotates the faces that lie beyond the hinge. render reads the bend without a null check, so set
 * or copy must run for the part first. hand applies the same pivot rotation to a pose stack.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.animation.RigidJointMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LimbBend {
    public record Bend(float hinge, Quaternionf rotation) {
        /**
         * Rejects a non-finite hinge and a non-finite or near-zero rotation, then stores a
         * normalised copy.
         */
        public Bend {
            if (!Float.isFinite(hinge) || !rotation.isFinite() || rotation.lengthSquared() < 1.0e-12f)
                throw new IllegalArgumentException("Invalid limb joint");
            rotation = new Quaternionf(rotation).normalize();
        }
    }
    private static final Map<ModelPart, Bend> PARTS = new WeakHashMap<>();
    /**
     * Faces are cached per cube and then per hinge value, so every distinct hinge float adds a
     * cache entry.
     */
    private static final Map<ModelPart.Cube, Map<Float, List<RigidJointMesh.Face>>> MESH =
        new WeakHashMap<>();

    public static void set(ModelPart part, float hinge, Quaternionf rotation) {
        PARTS.put(part, new Bend(hinge, new Quaternionf(rotation)));
    }

    public static void clear(ModelPart part) {
        PARTS.remove(part);
    }

    /**
     * The target shares the source's Bend instance; a source with no bend clears the target.
     */
    public static void copy(ModelPart target, ModelPart source) {
        Bend bend = PARTS.get(source);
        if (bend == null) clear(target);
        else PARTS.put(target, bend);
    }

    public static Bend get(ModelPart part) {
        return PARTS.get(part);
    }

    public static Vector3f deform(Vector3f undeformedPixels, Bend bend) {
        // Points strictly above the hinge height are moved as the distal side.
        return RigidJointMesh.transform(undeformedPixels, bend.hinge, bend.rotation, undeformedPixels.y > bend.hinge);
    }

    /** Applies the part's bend rotation to the pose stack around the hinge. */
    public static void hand(ModelPart part, PoseStack pose) {
        Bend bend = get(part);
        if (bend == null) return;
        // Converts the hinge from pixels to model units so the rotation pivots at the hinge. A
        // hinge of 6 becomes 0.375.
        pose.m_252880_(0f, bend.hinge / 16f, 0f);
        pose.m_252781_(bend.rotation);
        pose.m_252880_(0f, -bend.hinge / 16f, 0f);
    }
    public static void render(ModelPart part, List<ModelPart.Cube> cubes, PoseStack.Pose pose,
                              VertexConsumer consumer, int light, int overlay,
                              float red, float green, float blue, float alpha) {
        Bend bend = get(part);
        // A |w| near 1 means the rotation is almost identity; cap faces at the seam are then
        // skipped.
        boolean straight = Math.abs(bend.rotation.w) > 1.0f - 1.0e-7f;
        for (ModelPart.Cube cube : cubes) {
            // The first call for a cube and hinge captures the cube's geometry and binds it at
            // that hinge.
            for (RigidJointMesh.Face face : MESH.computeIfAbsent(cube, c -> new HashMap<>())
                .computeIfAbsent(bend.hinge, h -> RigidJointMesh.bind(capture(cube), h))) {
                if (face.cap() && straight) continue;
                List<RigidJointMesh.Vertex> polygon = face.vertices();
                // Fans each polygon into quads whose last index repeats. A pentagon gives
                // (0,1,2,2), (0,2,3,3) and (0,3,4,4).
                for (int t = 1; t + 1 < polygon.size(); t++) {
                    for (int index : new int[]{0, t, t + 1, t + 1}) {
                        RigidJointMesh.Vertex source = polygon.get(index);
                        Vector3f position = RigidJointMesh.transform(
                            new Vector3f(source.position()), bend.hinge, bend.rotation, face.distal()).div(16f);
                        Vector3f normal = new Vector3f(source.normal());
                        // Only distal faces turn their normals, matching their rotated positions.
                        if (face.distal()) normal.rotate(bend.rotation);
                        consumer.m_252986_(pose.m_252922_(), position.x, position.y, position.z)
                            .m_85950_(red, green, blue, alpha).m_7421_(source.u(), source.v())
                            .m_86008_(overlay).m_85969_(light)
                            .m_252939_(pose.m_252943_(), normal.x, normal.y, normal.z).m_5752_();
                    }
                }
            }
        }
    }

    /**
     * Renders the cube with an identity pose into a recording consumer and groups every four
     * vertices into a face. Colour, overlay and light calls are ignored.
     */
    private static List<List<RigidJointMesh.Vertex>> capture(ModelPart.Cube cube) {
        ArrayList<List<RigidJointMesh.Vertex>> faces = new ArrayList<>();
        cube.m_171332_(new PoseStack().m_85850_(), new VertexConsumer() {
            Vector3f p; Vector3f n; float u, v;
            final List<RigidJointMesh.Vertex> vertices = new ArrayList<>();
            @Override public VertexConsumer m_5483_(double x, double y, double z) {
                // Scales positions back into pixels to match the hinge units.
                p = new Vector3f((float) x * 16f, (float) y * 16f, (float) z * 16f); return this;
            }
            @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer m_7421_(float texU, float texV) { u = texU; v = texV; return this; }
            @Override public VertexConsumer m_7122_(int sheetU, int sheetV) { return this; }
            @Override public VertexConsumer m_7120_(int lightU, int lightV) { return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { n = new Vector3f(x, y, z); return this; }
            @Override public void m_5752_() {
                vertices.add(new RigidJointMesh.Vertex(p, u, v, n));
                if (vertices.size() == 4) { faces.add(List.copyOf(vertices)); vertices.clear(); }
            }
            @Override public void m_141991_() {}
            @Override public void m_7404_(int x, int y, int z, int w) {}
        }, 0, 0, 1f, 1f, 1f, 1f);
        return faces;
    }

    private LimbBend() {}
}
