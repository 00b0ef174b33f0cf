/*
 * Cuts a mesh of faces along the horizontal plane y = hinge into a proximal part below and a
 * distal part above, so the upper part can be rotated rigidly about that plane. bind clips each
 * face against each half-space, drops degenerate pieces, and closes the cut with caps made by
 * flattening horizontal faces onto the plane. transform then moves points of the distal side about
 * the hinge with a rotation.
 */
package dev.mhr.animation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Splits a cube mesh at a hinge plane into two parent-rigid segments.
 */
public final class RigidJointMesh {
    /**
     * Tolerance for the plane test, for merging near-equal vertices and for discarding faces with
     * near-zero area.
     */
    private static final float EPS = 1.0e-5f;
    public record Vertex(Vector3f position, float u, float v, Vector3f normal) {}
    /**
     * distal marks the side above the plane and cap marks flattened closing faces; the vertex list
     * is copied into an unmodifiable list.
     */
    public record Face(List<Vertex> vertices, boolean distal, boolean cap) {
        public Face { vertices = List.copyOf(vertices); }
    }

    /** Splits faces into proximal/distal polygons at y=hinge; a mesh entirely on one side is kept whole. */
    public static List<Face> bind(List<List<Vertex>> quadFaces, float hinge) {
        if (!Float.isFinite(hinge)) throw new IllegalArgumentException("Invalid joint plane");
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (List<Vertex> face : quadFaces) for (Vertex vertex : face) {
            min = Math.min(min, vertex.position.y); max = Math.max(max, vertex.position.y);
        }
        var result = new ArrayList<Face>();
        // When every vertex lies within EPS of one side, faces are kept whole and are all marked
        // distal only if the mesh is above the plane; an empty face list also takes this branch
        // and returns empty.
        if (min >= hinge - EPS || max <= hinge + EPS) {
            for (List<Vertex> face : quadFaces) result.add(new Face(face, min >= hinge - EPS, false));
            return List.copyOf(result);
        }
        for (List<Vertex> face : quadFaces) {
            // Every face is clipped against both halves; a face lying wholly on one side gives an
            // empty polygon for the other, which add drops.
            add(result, clip(face, hinge, false), false, false);
            add(result, clip(face, hinge, true), true, false);
            // Horizontal faces are projected onto the hinge plane to close each segment.
            if (face.stream().allMatch(v -> v.normal.y > 0.99f)) add(result, cap(face, hinge), false, true);
            if (face.stream().allMatch(v -> v.normal.y < -0.99f)) add(result, cap(face, hinge), true, true);
        }
        return List.copyOf(result);
    }

    private static List<Vertex> cap(List<Vertex> source, float y) {
        return source.stream().map(v -> new Vertex(new Vector3f(v.position.x, y, v.position.z), v.u, v.v, new Vector3f(v.normal))).toList();
    }

    private static void add(List<Face> out, List<Vertex> polygon, boolean distal, boolean cap) {
        // Fans triangles from the first vertex and sums their cross products, which gives twice
        // the area vector. For a unit square this length is 2, so the face is kept; collinear
        // points sum to about zero and are dropped.
        if (polygon.size() < 3) return;
        Vector3f area = new Vector3f(); Vector3f first = polygon.get(0).position;
        for (int i = 1; i + 1 < polygon.size(); i++) area.add(new Vector3f(polygon.get(i).position).sub(first).cross(new Vector3f(polygon.get(i + 1).position).sub(first)));
        if (area.lengthSquared() > EPS * EPS) out.add(new Face(polygon, distal, cap));
    }

    /**
     * A vertex exactly on the plane counts as inside for both halves, so it appears in both
     * clipped polygons.
     */
    private static List<Vertex> clip(List<Vertex> input, float y, boolean distal) {
        var out = new ArrayList<Vertex>(); if (input.isEmpty()) return out;
        Vertex prev = input.get(input.size() - 1); boolean prevInside = distal ? prev.position.y >= y : prev.position.y <= y;
        for (Vertex cur : input) {
            boolean inside = distal ? cur.position.y >= y : cur.position.y <= y;
            if (inside != prevInside) {
                // inside differs only when the two y values lie on opposite sides, so the
                // denominator is nonzero; position and UV are interpolated at the crossing, and
                // the normal is copied from prev.
                float t = (y - prev.position.y) / (cur.position.y - prev.position.y);
                append(out, new Vertex(new Vector3f(prev.position).lerp(cur.position, t), prev.u + (cur.u - prev.u) * t,
                        prev.v + (cur.v - prev.v) * t, new Vector3f(prev.normal)));
            }
            if (inside) append(out, cur); prev = cur; prevInside = inside;
        }
        // Removes a closing vertex that repeats the first, since the ring wraps around.
        if (out.size() > 1 && out.get(0).position.distanceSquared(out.get(out.size() - 1).position) < EPS * EPS) out.remove(out.size() - 1);
        return out;
    }

    private static void append(List<Vertex> list, Vertex vertex) {
        if (list.isEmpty() || list.get(list.size() - 1).position.distanceSquared(vertex.position) > EPS * EPS) list.add(vertex);
    }

    /** Rotates distal points about the hinge plane; proximal points are returned unchanged. */
    public static Vector3f transform(Vector3f upright, float hinge, Quaternionf distalRotation, boolean distal) {
        // JOML sub, rotate and add change the passed vector in place and return that same
        // instance.
        return distal ? upright.sub(0, hinge, 0).rotate(distalRotation).add(0, hinge, 0) : upright;
    }
    private RigidJointMesh() {}
}
