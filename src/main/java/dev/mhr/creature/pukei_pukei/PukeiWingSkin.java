/*
 * Loads a skinned wing mesh from wing-skin.json at class initialization and rejects it unless it
 * has schema 1, some vertices and faces, and valid bone weights. positions() skins every vertex
 * against a world pose, and volumes() reuses those points to build an oriented collision box for
 * each enabled, non-degenerate four-vertex cell. replacesElement and replacesShape answer
 * membership in the excluded element and shape-id lists.
 */
package dev.mhr.creature.pukei_pukei;

import com.google.gson.Gson;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigProfile;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PukeiWingSkin {
    private static final Data DATA;
    private static final Set<String> ELEMENTS;
    private static final Set<String> SHAPES;

    static {
        try (Reader reader = PukeiPukeiAssets.reader("/data/mhr/pukei_pukei/wing-skin.json")) {
            DATA = new Gson().fromJson(reader, Data.class);
            if (DATA.schema != 1 || DATA.vertices.length == 0 || DATA.faces.length == 0) throw new IllegalArgumentException("Invalid wing skin");
            for (Vertex v : DATA.vertices) {
                float sum = 0.0F;
                for (Influence i : v.influences) {
                    // Each influence needs a bone index inside the skeleton, a finite positive
                    // weight and a finite three-component local position.
                    if (i.bone < 0 || i.bone >= PukeiPukeiAssets.SKELETON.size() || !Float.isFinite(i.weight)
                            || i.weight <= 0.0F || i.local.length != 3 || !new Vector3f(i.local).isFinite()) throw new IllegalArgumentException("Invalid native wing influence");
                    sum += i.weight;
                }
                // Weights of 0.5 and 0.49995 pass the 0.0001 tolerance; 0.5 and 0.499 fail.
                if (Math.abs(sum - 1.0F) > 0.0001) throw new IllegalArgumentException("Wing weights must sum to one");
            }
            // Set.copyOf makes the lists immutable; a missing list or a null entry fails class
            // init.
            ELEMENTS = Set.copyOf(Arrays.asList(DATA.excluded_elements));
            SHAPES = Set.copyOf(Arrays.asList(DATA.excluded_shape_ids));
        } catch (Exception e) { throw new IllegalStateException("Pukei wing skin", e); }
    }
    private record Influence(int bone, float weight, float[] local) {}
    public record Face(int[] vertices, float[][] uv, String element) {}
    private record Cell(int[] vertices, String part, String element) {}
    private record Vertex(float[] rest, Influence[] influences) {}
    private record Data(int schema, String[] excluded_elements, String[] excluded_shape_ids,
            Vertex[] vertices, Face[] faces, Cell[] cells, float collision_thickness_model) {}

    public static boolean replacesElement(String name) { return ELEMENTS.contains(name); }
    public static boolean replacesShape(String id) { return SHAPES.contains(id); }
    public static Face[] faces() { return DATA.faces; }
    public static int cellCount() { return DATA.cells.length; }

    /**
     * Linear blend skinning: each vertex is the weighted sum of its local offsets transformed by
     * its bones' world matrices, so weight 0.75 landing at (4,0,0) plus 0.25 at (0,4,0) gives
     * (3,1,0). Output indices match DATA.vertices, which cell indices refer to.
     */
    public static Vector3f[] positions(SkeletonPose.WorldPose pose) {
        Matrix4f[] matrices = new Matrix4f[PukeiPukeiAssets.SKELETON.size()];
        Vector3f[] output = new Vector3f[DATA.vertices.length];
        Vector3f point = new Vector3f();
        for (int v = 0; v < output.length; v++) {
            Vector3f sum = new Vector3f();
            for (Influence influence : DATA.vertices[v].influences) {
                int bi = influence.bone;
                // Each bone matrix is fetched from the pose at most once per call and shared by
                // all vertices.
                if (matrices[bi] == null)
                    matrices[bi] = pose.matrix(PukeiPukeiAssets.SKELETON.bone(bi).name());
                // point is a scratch vector, overwritten and transformed in place for every
                // influence.
                matrices[bi].transformPosition(point.set(influence.local));
                sum.fma(influence.weight, point);
            }
            output[v] = sum;
        }
        return output;
    }

    /** Oriented boxes in model units, one per enabled wing cell. */
    public static List<CombatVolume> volumes(SkeletonPose.WorldPose pose, Matrix4f base, Vec3 origin,
            CombatRigProfile profile, Predicate<String> enabled) {
        Vector3f[] points = positions(pose);
        ArrayList<CombatVolume> result = new ArrayList<>(DATA.cells.length);
        for (Cell cell : DATA.cells) {
            if (!enabled.test(cell.part)) continue;
            // Cells are quads walked a, b, c, d; u averages edges a-to-b and d-to-c, v averages
            // a-to-d and b-to-c. The unit square a(0,0,0) b(1,0,0) c(1,1,0) d(0,1,0) gives u
            // (1,0,0), v (0,1,0) and normal (0,0,1).
            Vector3f a = points[cell.vertices[0]], b = points[cell.vertices[1]], c = points[cell.vertices[2]], d = points[cell.vertices[3]];
            Vector3f u = new Vector3f(b).sub(a).add(new Vector3f(c).sub(d)).mul(0.5F);
            Vector3f v = new Vector3f(d).sub(a).add(new Vector3f(c).sub(b)).mul(0.5F);
            Vector3f normal = u.cross(v, new Vector3f());
            if (normal.lengthSquared() < 1e-12F) continue;
            // Scaling the normal to collision_thickness_model makes one unit along the third axis
            // equal that thickness.
            normal.normalize(DATA.collision_thickness_model);
            Vector3f center = new Vector3f(a).add(b).add(c).add(d).mul(0.25F);
            Matrix4f basis = new Matrix4f().setColumn(0, new Vector4f(u, 0)).setColumn(1, new Vector4f(v, 0))
                    .setColumn(2, new Vector4f(normal, 0)).setColumn(3, new Vector4f(center, 1));
            if (Math.abs(basis.determinant()) < 1e-18F) continue;
            Matrix4f inv = new Matrix4f(basis).invert();
            // Corners are expressed in the cell's own basis to find its extent; the square example
            // yields -0.5 to 0.5 on the first two axes and 0 on the third.
            Vector3f lo = new Vector3f(Float.POSITIVE_INFINITY), hi = new Vector3f(Float.NEGATIVE_INFINITY);
            for (Vector3f p : new Vector3f[]{a, b, c, d}) {
                Vector3f q = inv.transformPosition(new Vector3f(p));
                lo.min(q); hi.max(q);
            }
            lo.z -= 0.5F; hi.z += 0.5F; // fixed internal zero-volume surface thickness
            // translate(lo).scale(hi - lo) maps 0 to 1 on each axis onto lo to hi, and base is
            // then applied on top of the cell frame.
            Matrix4f transform = new Matrix4f(base).mul(basis.translate(lo).scale(new Vector3f(hi).sub(lo)));
            if (transform.isFinite() && Math.abs(transform.determinant()) >= 1e-18F)
                result.add(new CombatVolume(profile.part(cell.part).index(), origin, transform));
        }
        return result;
    }

    private PukeiWingSkin() {}
}
