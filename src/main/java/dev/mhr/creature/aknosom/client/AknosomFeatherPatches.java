/*
 * Merges neighbouring wing quads into binary trees of larger quads, then each frame picks the
 * coarsest quads that still match the deformed surface. The constructor runs up to eight passes.
 * Each pass pairs quads of the same element that share an edge in opposite directions and whose
 * UVs line up, and the passes stop once one merges nothing. select walks each resulting root. It
 * emits a node whole when every control point beneath it lies close to the parallelogram spanned
 * by the node's corners; otherwise it descends into the node's two children.
 */
package dev.mhr.creature.aknosom.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

final class AknosomFeatherPatches {
    /**
     * Squared distance limit for fits; comparing squares avoids a square root per point.
     */
    private static final float ERROR_SQUARED = 0.0002608941F;

    private record Edge(String element, int from, int to) {}
    /**
     * Records which node and which of its four edges an unmatched edge came from.
     */
    private record Side(Node node, int edge) {}
    /**
     * A leaf has null children and no coefficients. A merged node lists each distinct control
     * point of its subtree, with that point's UV and its (u, v) position in the node's UV
     * parallelogram.
     */
    private record Node(AknosomWingSkin.Face face, Node left, Node right,
                        int[] controls, float[][] uv, float[][] coefficients) {}

    private final List<Node> roots;

    AknosomFeatherPatches(AknosomWingSkin.Face[] faces) {
        List<Node> nodes = new ArrayList<>();
        for (AknosomWingSkin.Face face : faces) {
            nodes.add(new Node(face, null, null, face.vertices(), face.uv(), null));
        }
        for (int level = 0; level < 8; level += 1) {
            HashMap<Edge, Side> edges = new HashMap<>();
            // Nodes already merged in this pass, so that no node is merged twice.
            Set<Node> used = Collections.newSetFromMap(new IdentityHashMap<>());
            List<Node> next = new ArrayList<>();
            for (Node node : nodes) {
                boolean joined = false;
                for (int edge = 0; edge < 4; edge += 1) {
                    Edge key = new Edge(node.face.element(),
                            node.face.vertices()[edge], node.face.vertices()[(edge + 1) % 4]);
                    // A neighbour walks the shared edge the other way, so the lookup swaps from
                    // and to. Edges of different elements never match.
                    Side other = edges.get(new Edge(key.element, key.to, key.from));
                    if (other != null && !used.contains(other.node)) {
                        Node parent = join(other.node, other.edge, node, edge);
                        if (parent != null) {
                            used.add(other.node);
                            used.add(node);
                            next.add(parent);
                            joined = true;
                            break;
                        }
                    }
                }
                // Only unmerged nodes publish their edges, so later nodes in the same pass can
                // pair with them.
                if (!joined) {
                    for (int edge = 0; edge < 4; edge += 1) {
                        edges.put(new Edge(node.face.element(),
                                node.face.vertices()[edge], node.face.vertices()[(edge + 1) % 4]),
                                new Side(node, edge));
                    }
                }
            }
            for (Node node : nodes) {
                if (!used.contains(node)) next.add(node);
            }
            // A pass that merged nothing ends the loop early.
            if (next.size() == nodes.size()) break;
            nodes = next;
        }
        roots = List.copyOf(nodes);
    }

    private static boolean same(float[] a, float[] b) {
        return Math.abs(a[0] - b[0]) < 1.0E-7F && Math.abs(a[1] - b[1]) < 1.0E-7F;
    }

    private static Node join(Node a, int edgeA, Node b, int edgeB) {
        // The shared edge must carry the same UV on both sides, corner for corner; otherwise the
        // quads are not adjacent in texture space.
        if (!same(a.face.uv()[edgeA], b.face.uv()[(edgeB + 1) % 4])
                || !same(a.face.uv()[(edgeA + 1) % 4], b.face.uv()[edgeB])) {
            return null;
        }
        // The merged quad's corners are the two far corners of a, followed by the two far corners
        // of b.
        int[] controls = {
                a.face.vertices()[(edgeA + 2) % 4], a.face.vertices()[(edgeA + 3) % 4],
                b.face.vertices()[(edgeB + 2) % 4], b.face.vertices()[(edgeB + 3) % 4]
        };
        float[][] uv = {
                a.face.uv()[(edgeA + 2) % 4], a.face.uv()[(edgeA + 3) % 4],
                b.face.uv()[(edgeB + 2) % 4], b.face.uv()[(edgeB + 3) % 4]
        };
        // The merged UVs must form a parallelogram, with uv[0] + uv[2] equal to uv[1] + uv[3], so
        // that one affine map covers the whole patch.
        for (int axis = 0; axis < 2; axis += 1) {
            if (Math.abs(uv[2][axis] - uv[1][axis] - uv[3][axis] + uv[0][axis])
                    > 1.0E-7F) {
                return null;
            }
        }
        float ux = uv[1][0] - uv[0][0];
        float uy = uv[1][1] - uv[0][1];
        float vx = uv[3][0] - uv[0][0];
        float vy = uv[3][1] - uv[0][1];
        float determinant = ux * vy - uy * vx;
        // A near-zero UV area cannot be inverted, so no merge.
        if (Math.abs(determinant) < 1.0E-12F) return null;
        LinkedHashMap<Integer, float[]> corners = new LinkedHashMap<>();
        for (Node child : new Node[] {a, b}) {
            for (int i = 0; i < child.controls.length; i += 1) {
                // Each distinct control point of both children is gathered once. A control that
                // appears with two different UVs blocks the merge.
                float[] old = corners.putIfAbsent(child.controls[i], child.uv[i]);
                if (old != null && !same(old, child.uv[i])) return null;
            }
        }
        int[] controlList = new int[corners.size()];
        float[][] uvList = new float[corners.size()][2];
        float[][] coefficients = new float[corners.size()][2];
        int index = 0;
        for (Map.Entry<Integer, float[]> corner : corners.entrySet()) {
            controlList[index] = corner.getKey();
            uvList[index] = corner.getValue();
            float x = uvList[index][0] - uv[0][0];
            float y = uvList[index][1] - uv[0][1];
            // Cramer's rule solves for u and v. With U = (1,0) and V = (0,1), a point at (0.5,
            // 0.25) relative to uv[0] gives u = 0.5 and v = 0.25.
            float u = (x * vy - y * vx) / determinant;
            float v = (ux * y - uy * x) / determinant;
            // Every point must lie inside the patch, allowing 1e-5 slack.
            if (u < -1.0E-5F || u > 1.00001F || v < -1.0E-5F || v > 1.00001F) {
                return null;
            }
            coefficients[index++] = new float[] {u, v};
        }
        return new Node(new AknosomWingSkin.Face(controls, uv, a.face.element()),
                a, b, controlList, uvList, coefficients);
    }

    /**
     * destination must have room for every leaf face, the worst case; the return value is the
     * number of faces written.
     */
    int select(Vector3f[] points, AknosomWingSkin.Face[] destination) {
        int count = 0;
        for (Node root : roots) count = select(root, points, destination, count);
        return count;
    }

    private static int select(Node node, Vector3f[] points,
            AknosomWingSkin.Face[] destination, int count) {
        // A leaf is always emitted, and a merged node splits into its children as soon as any of
        // its points strays too far.
        if (node.left != null && !fits(node, points)) {
            return select(node.right, points, destination,
                    select(node.left, points, destination, count));
        }
        destination[count++] = node.face;
        return count;
    }

    private static boolean fits(Node node, Vector3f[] points) {
        Vector3f a = points[node.face.vertices()[0]];
        Vector3f b = points[node.face.vertices()[1]];
        Vector3f d = points[node.face.vertices()[3]];
        for (int i = 0; i < node.controls.length; i += 1) {
            Vector3f p = points[node.controls[i]];
            float u = node.coefficients[i][0];
            float v = node.coefficients[i][1];
            // Position predicted from corners a, b and d, minus the actual point.
            float x = a.x + u * (b.x - a.x) + v * (d.x - a.x) - p.x;
            float y = a.y + u * (b.y - a.y) + v * (d.y - a.y) - p.y;
            float z = a.z + u * (b.z - a.z) + v * (d.z - a.z) - p.z;
            if (x * x + y * y + z * z > ERROR_SQUARED) return false;
        }
        return true;
    }
}
