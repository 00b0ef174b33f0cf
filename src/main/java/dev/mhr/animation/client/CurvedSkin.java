/*
 * Draws model-part cubes bent by a point transform registered for each part. set, copy and clear
 * manage that transform. On render, each cube's quads are recorded once by rendering the cube into
 * a capturing consumer, then each quad is cut into a grid and cached per cube. Each frame the grid
 * points are pushed through the part's transform, normals are rebuilt from the posed grid, and
 * every cell is emitted as a quad. Both maps hold weak keys, so entries go when their part or cube
 * is no longer referenced.
 */
package dev.mhr.animation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.animation.RigidJointMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

public final class CurvedSkin {

    /**
     * Holds each part's pose transform; copy() makes two parts share one transform instance.
     */
    private static final Map<ModelPart, UnaryOperator<Vector3f>> POSES = new WeakHashMap<>();

    /**
     * Face grids are built on a cube's first render and reused afterward.
     */
    private static final Map<ModelPart.Cube, List<FaceMesh>> MESHES = new WeakHashMap<>();

    public static void set(ModelPart part, UnaryOperator<Vector3f> pose) {
        POSES.put(part, pose);
    }

    public static void clear(ModelPart part) {
        POSES.remove(part);
    }

    public static boolean has(ModelPart part) {
        return POSES.containsKey(part);
    }

    /**
     * The pose gets a copy, so the caller's vector is never modified; without a pose the copy is
     * returned unchanged.
     */
    public static Vector3f point(ModelPart part, Vector3f model) {
        UnaryOperator<Vector3f> pose = POSES.get(part);
        return pose == null ? new Vector3f(model) : pose.apply(new Vector3f(model));
    }

    public static void copy(ModelPart target, ModelPart source) {
        UnaryOperator<Vector3f> pose = POSES.get(source);
        if (pose == null) clear(target);
        else set(target, pose);
    }

    /**
     * Blends bilinearly over the quad corners: x runs 0 to 1 along the top and 3 to 2 along the
     * bottom, and y blends top to bottom. For example, x = 0.5, y = 0 gives the midpoint of
     * corners 0 and 1.
     */
    private static Vector3f lerp(List<RigidJointMesh.Vertex> v, float x, float y) {
        Vector3f upper = new Vector3f(v.get(0).position()).lerp(v.get(1).position(), x);
        Vector3f lower = new Vector3f(v.get(3).position()).lerp(v.get(2).position(), x);
        return upper.lerp(lower, y);
    }

    /**
     * Applies the same bilinear blend to one texture coordinate, v when axis is true. x = 0, y = 1
     * yields corner 3's value.
     */
    private static float uv(List<RigidJointMesh.Vertex> v, float x, float y, boolean axis) {
        float a = axis ? v.get(0).v() : v.get(0).u();
        float b = axis ? v.get(1).v() : v.get(1).u();
        float c = axis ? v.get(2).v() : v.get(2).u();
        float d = axis ? v.get(3).v() : v.get(3).u();
        return (a + (b - a) * x) * (1F - y) + (d + (c - d) * x) * y;
    }

    /**
     * Holds a grid of (nx + 1) * (ny + 1) points indexed y * (nx + 1) + x. It keeps rest positions
     * in sixteenth units from capture, posed copies, normals and UVs.
     */
    private static final class FaceMesh {
        final int nx;
        final int ny;
        final Vector3f[] rest;
        final Vector3f[] points;
        final Vector3f[] normals;
        final float[] us;
        final float[] vs;
        final Vector3f fallback;
        final float sign;
        UnaryOperator<Vector3f> sampled;

        FaceMesh(List<RigidJointMesh.Vertex> face) {
            Vector3f a = face.get(0).position();
            Vector3f b = face.get(1).position();
            Vector3f d = face.get(3).position();
            // When corners 0, 1 and 3 share a height the face is flat in y, and it keeps one cell
            // in both directions.
            boolean fixedAxis = Math.abs(a.y - b.y) < 1e-5F && Math.abs(a.y - d.y) < 1e-5F;
            this.nx = segments(a, b, fixedAxis);
            this.ny = segments(a, d, fixedAxis);
            int count = (nx + 1) * (ny + 1);
            this.rest = new Vector3f[count];
            this.points = new Vector3f[count];
            this.normals = new Vector3f[count];
            this.us = new float[count];
            this.vs = new float[count];
            this.fallback = new Vector3f(face.get(0).normal());
            Vector3f exterior = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
            // The sign makes edge cross products point the same way as the captured face normal;
            // sample() reuses it for every grid normal.
            this.sign = exterior.dot(fallback) < 0F ? -1F : 1F;

            for (int y = 0; y <= ny; y++) {
                for (int x = 0; x <= nx; x++) {
                    int i = y * (nx + 1) + x;
                    float u = x / (float) nx;
                    float v = y / (float) ny;
                    rest[i] = lerp(face, u, v);
                    points[i] = new Vector3f();
                    normals[i] = new Vector3f();
                    us[i] = uv(face, u, v, false);
                    vs[i] = uv(face, u, v, true);
                }
            }
        }

        /**
         * Edges that change in y get two cells per unit; others get one per two units. A 6-long
         * vertical edge gives 12 cells, a 6-long flat one 3, with at least 1.
         */
        private static int segments(Vector3f a, Vector3f b, boolean fixedAxis) {
            return fixedAxis ? 1 : Math.max(1, (int) Math.ceil(Math.abs(a.y - b.y) > 1e-5F
                    ? a.distance(b) * 2F : a.distance(b) / 2F));
        }

        void sample(UnaryOperator<Vector3f> pose) {
            // Reuse is keyed on the transform instance: the same object skips resampling, and a
            // new one recomputes everything.
            if (sampled == pose) return;
            // Each rest point is copied, so the pose may freely mutate its argument.
            for (int i = 0; i < rest.length; i++) points[i].set(pose.apply(new Vector3f(rest[i])));

            Vector3f dz = new Vector3f();
            for (int y = 0; y <= ny; y++) {
                for (int x = 0; x <= nx; x++) {
                    int i = y * (nx + 1) + x;
                    // dx aliases normals[i], so the cross product is written straight into the
                    // stored normal. The neighbour indices are clamped at borders, giving
                    // one-sided differences on the grid edges.
                    Vector3f dx = normals[i].set(points[y * (nx + 1) + Math.min(nx, x + 1)])
                            .sub(points[y * (nx + 1) + Math.max(0, x - 1)]);
                    dz.set(points[Math.min(ny, y + 1) * (nx + 1) + x])
                            .sub(points[Math.max(0, y - 1) * (nx + 1) + x]);
                    dx.cross(dz);
                    // A collapsed area has no usable cross product, so the captured face normal is
                    // used instead.
                    if (dx.lengthSquared() < 1e-12F) dx.set(fallback);
                    else dx.normalize().mul(sign);
                }
            }
            sampled = pose;
        }

        void vertex(int i, PoseStack.Pose pose, VertexConsumer out, int light, int overlay,
                float r, float g, float b, float a) {
            Vector3f p = points[i];
            Vector3f n = normals[i];
            // Positions are divided by 16, undoing the scaling in capture.
            out.m_252986_(pose.m_252922_(), p.x / 16F, p.y / 16F, p.z / 16F)
                    .m_85950_(r, g, b, a).m_7421_(us[i], vs[i]).m_86008_(overlay)
                    .m_85969_(light).m_252939_(pose.m_252943_(), n.x, n.y, n.z).m_5752_();
        }
    }

    public static void render(ModelPart part, List<ModelPart.Cube> cubes, PoseStack.Pose pose,
            VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        // Every cube of the part is bent by the same transform.
        UnaryOperator<Vector3f> pivot = POSES.get(part);
        for (ModelPart.Cube cube : cubes) {
            List<FaceMesh> faces = MESHES.computeIfAbsent(cube,
                    c -> capture(c).stream().map(FaceMesh::new).toList());
            for (FaceMesh face : faces) {
                face.sample(pivot);
                for (int y = 0; y < face.ny; y++) {
                    for (int x = 0; x < face.nx; x++) {
                        // Each cell emits corners (x,y), (x+1,y), (x+1,y+1), (x,y+1). With nx = 2,
                        // the first cell uses indices 0, 1, 4, 3.
                        int i = y * (face.nx + 1) + x;
                        face.vertex(i, pose, out, light, overlay, r, g, b, a);
                        face.vertex(i + 1, pose, out, light, overlay, r, g, b, a);
                        face.vertex(i + face.nx + 2, pose, out, light, overlay, r, g, b, a);
                        face.vertex(i + face.nx + 1, pose, out, light, overlay, r, g, b, a);
                    }
                }
            }
        }
    }

    /**
     * Records the cube's faces by rendering it with an identity pose into a consumer that stores
     * each position (scaled by 16), UV pair and normal. It closes a face after every fourth
     * finished vertex.
     */
    private static List<List<RigidJointMesh.Vertex>> capture(ModelPart.Cube cube) {
        ArrayList<List<RigidJointMesh.Vertex>> faces = new ArrayList<>();
        cube.m_171332_(new PoseStack().m_85850_(), new VertexConsumer() {
            Vector3f p;
            Vector3f n;
            float u;
            float v;
            final List<RigidJointMesh.Vertex> vertices = new ArrayList<>();

            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                p = new Vector3f((float) x * 16F, (float) y * 16F, (float) z * 16F);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float uu, float vv) {
                u = uu;
                v = vv;
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                n = new Vector3f(x, y, z);
                return this;
            }

            @Override
            public void m_5752_() {
                // The vertex list is copied before clearing, so each face keeps its own four
                // vertices.
                vertices.add(new RigidJointMesh.Vertex(p, u, v, n));
                if (vertices.size() == 4) {
                    faces.add(List.copyOf(vertices));
                    vertices.clear();
                }
            }

            @Override
            public void m_7404_(int r, int g, int b, int a) {
            }

            @Override
            public void m_141991_() {
            }
        }, 0, 0, 1F, 1F, 1F, 1F);
        return faces;
    }

    private CurvedSkin() {
    }
}
