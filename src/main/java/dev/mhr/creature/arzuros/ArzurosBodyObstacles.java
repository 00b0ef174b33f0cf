/*
 * Builds collision volumes for the Arzuros body from the quads bound to nine core bones, grouped
 * by element. For each group, volumes() poses every corner in world space, splits each quad into
 * two triangles and records their bounding box. Obstacle.intersects uses the bounding box to
 * reject boxes quickly, then a separating-axis test for surface contact, then a ray-parity test
 * for boxes lying wholly inside. ELEMENTS is filled once, in the order elements are first met, so
 * the order of the returned volumes is stable.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ArzurosBodyObstacles {
    record Triangle(Vec3 first, Vec3 second, Vec3 third) {
        // Separating axis test: box axes, triangle normal, and edge-axis cross products.
        boolean intersects(AABB box) {
            // The corners are shifted so the box center sits at the origin, which lets separated()
            // compare projections against a symmetric radius.
            var center = box.m_82399_();
            var a = first.m_82546_(center);
            var b = second.m_82546_(center);
            var c = third.m_82546_(center);
            var extent = new Vec3(box.m_82362_() / 2, box.m_82376_() / 2, box.m_82385_() / 2);
            var edges = new Vec3[] {b.m_82546_(a), c.m_82546_(b), a.m_82546_(c)};
            var boxAxes = new Vec3[] {
                    new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)
            };
            // Thirteen axes are tested: three box axes, the triangle normal and nine edge-by-axis
            // cross products. A gap on any one of them proves there is no overlap.
            for (Vec3 axis : boxAxes) if (separated(a, b, c, extent, axis)) return false;
            if (separated(a, b, c, extent, edges[0].m_82537_(edges[1]))) return false;
            for (Vec3 edge : edges) for (Vec3 axis : boxAxes) {
                // An edge parallel to a box axis gives a zero cross product, so the radius and all
                // projections are 0 and that axis never separates.
                if (separated(a, b, c, extent, edge.m_82537_(axis))) return false;
            }
            return true;
        }
        private static boolean separated(Vec3 first, Vec3 second, Vec3 third, Vec3 half, Vec3 axis) {
            // Projected half-extent of the box, e.g. axis (1,1,0) with half (0.5,0.5,0.5) gives
            // 1.0; the 1e-8 margin treats touching as overlapping.
            double radius = Math.abs(axis.f_82479_) * half.f_82479_
                    + Math.abs(axis.f_82480_) * half.f_82480_
                    + Math.abs(axis.f_82481_) * half.f_82481_;
            double a = first.m_82526_(axis);
            double b = second.m_82526_(axis);
            double c = third.m_82526_(axis);
            return Math.min(a, Math.min(b, c)) > radius + 1.0E-8
                    || Math.max(a, Math.max(b, c)) < -radius - 1.0E-8;
        }

        // Ray-triangle intersection; returns the distance along the ray or -1 on a miss.
        double ray(Vec3 origin, Vec3 direction) {
            // Möller–Trumbore: u and v are barycentric coordinates, and a near-zero determinant
            // means the ray runs parallel to the triangle's plane.
            var edgeA = second.m_82546_(first);
            var edgeB = third.m_82546_(first);
            var p = direction.m_82537_(edgeB);
            double determinant = edgeA.m_82526_(p);
            if (Math.abs(determinant) < 1.0E-10) return -1;
            var t = origin.m_82546_(first);
            double u = t.m_82526_(p) / determinant;
            if (u < 0 || u > 1) return -1;
            var q = t.m_82537_(edgeA);
            double v = direction.m_82526_(q) / determinant;
            if (v < 0 || u + v > 1) return -1;
            double distance = edgeB.m_82526_(q) / determinant;
            // A hit at or behind the origin counts as a miss.
            return distance > 1.0E-8 ? distance : -1;
        }
    }

    record Obstacle(String element, String bone, AABB bounds, List<Triangle> triangles) {
        boolean intersects(AABB box) {
            // The cached bounds reject distant boxes before any triangle test.
            if (!bounds.m_82381_(box)) return false;
            if (triangles.stream().anyMatch(triangle -> triangle.intersects(box))) return true;
            // No surface contact: the box is inside when a ray from its center crosses the surface an odd number of times.
            var center = box.m_82399_();
            // A center outside the bounds cannot lie inside the surface.
            if (!bounds.m_82390_(center)) return false;
            // A fixed direction that is not parallel to any coordinate axis.
            Vec3 direction = new Vec3(1.0D, .371D, .127D);
            var distances = new ArrayList<Double>();
            for (Triangle triangle : triangles) {
                double distance = triangle.ray(center, direction);
                // Hits within 1e-7 of one already recorded count once, so a ray through an edge
                // shared by two triangles, such as a quad's diagonal, is not counted twice.
                if (distance > 0 && distances.stream().noneMatch(value ->
                        Math.abs(value - distance) < 1.0E-7)) distances.add(distance);
            }
            return distances.size() % 2 == 1;
        }
    }

    private static final Map<String, List<ArzurosBodyBinding.Quad>> ELEMENTS = new LinkedHashMap<>();

    static {
        for (ArzurosBodyBinding.Quad quad : ArzurosBodyBinding.QUADS) {
            String bone = ArzurosAssets.SKELETON.bone(quad.bone()).name();
            // Quads on any bone outside these nine are skipped and take no part in collision.
            if (!Set.of("Cog", "Spine_00", "Spine_01", "Spine_02", "Spine_03",
                    "Head_00", "Chin_00", "Tail_00", "Tail_01").contains(bone)) continue;
            ELEMENTS.computeIfAbsent(quad.element(), ignored -> new ArrayList<>()).add(quad);
        }
    }

    /**
     * The pose is solved once, and each corner goes through its bone matrices, then rootPose, then
     * the rootOrigin offset. The result is an unmodifiable list.
     */
    static List<Obstacle> volumes(Vec3 rootOrigin, Matrix4f rootPose, SkeletonPose pose) {
        var result = new ArrayList<Obstacle>();
        var world = pose.solve();
        var matrices = new Matrix4f[ArzurosAssets.SKELETON.size()];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = world.matrix(ArzurosAssets.SKELETON.bone(i).name());
        }
        var out = new Vector3f();
        // Both vectors are reused for every corner, which is safe because each result is copied
        // into a Vec3 right away.
        var scratch = new Vector3f();
        for (List<ArzurosBodyBinding.Quad> group : ELEMENTS.values()) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = minX;
            double minZ = minX;
            double maxX = -minX;
            double maxY = -minX;
            double maxZ = -minX;
            var triangles = new ArrayList<Triangle>();
            for (ArzurosBodyBinding.Quad quad : group) {
                Vec3[] corners = new Vec3[4];
                for (int vertex = 0; vertex < 4; vertex++) {
                    ArzurosBodyBinding.vertex(quad, vertex, matrices, out, scratch);
                    rootPose.transformPosition(out);
                    corners[vertex] = rootOrigin.m_82520_(out.x, out.y, out.z);
                    minX = Math.min(minX, corners[vertex].f_82479_);
                    minY = Math.min(minY, corners[vertex].f_82480_);
                    minZ = Math.min(minZ, corners[vertex].f_82481_);
                    maxX = Math.max(maxX, corners[vertex].f_82479_);
                    maxY = Math.max(maxY, corners[vertex].f_82480_);
                    maxZ = Math.max(maxZ, corners[vertex].f_82481_);
                }
                // Each quad is split along its corner 0 to corner 2 diagonal.
                triangles.add(new Triangle(corners[0], corners[1], corners[2]));
                triangles.add(new Triangle(corners[0], corners[2], corners[3]));
            }
            // Flat elements enclose no volume.
            if (maxX - minX < .001D || maxY - minY < .001D || maxZ - minZ < .001D) continue;
            // The element and bone name are taken from the group's first quad.
            result.add(new Obstacle(group.get(0).element(),
                    ArzurosAssets.SKELETON.bone(group.get(0).bone()).name(),
                    new AABB(minX, minY, minZ, maxX, maxY, maxZ),
                    List.copyOf(triangles)));
        }
        return List.copyOf(result);
    }

    private ArzurosBodyObstacles() {
    }
}
