/*
 * Poses the four Valstrax wing membrane panels, two per side, from the live transforms of each
 * wing hand and its jet fans. The constructor resolves every hand, fan and strip bone by name,
 * checks each cube size, and stores each strip's bind transform relative to its hand. apply then
 * works on each panel in hand space: it builds an orthonormal frame from fan points, samples a
 * tapered seven-point outline, fits twelve surface strips across it column by column and lays six
 * edge strips along it. A panel whose frame collapses is reset to its bind pose instead.
 */
package dev.mhr.creature.valstrax;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Fits the Valstrax wing membrane strips between each wing hand and its jet fans. */
public final class ValstraxWingConstraints {
    /**
     * Filled in constructor order L slice 0, L slice 1, R slice 0, R slice 1; two sides times two
     * slices fills exactly four.
     */
    private final Panel[] panels = new Panel[4];
    /**
     * Kept so apply can reject a matrix array built for a different rig.
     */
    private final int boneCount;

    /** @param bindLocalInverse absolute bind transforms indexed like the live rig. */
    public ValstraxWingConstraints(String[] bones,
                                   Matrix4f[] bindLocalInverse,
                                   float[][] authoredCubeSize) {
        boneCount = bones.length;
        if (bindLocalInverse.length != boneCount || authoredCubeSize.length != boneCount) {
            throw new IllegalArgumentException("Valstrax rig arrays differ in length");
        }
        // Maps each bone name to its index; a repeated name is rejected so a lookup cannot
        // silently pick one of two bones.
        Map<String, Integer> bone = new HashMap<>();
        for (int i = 0; i < bones.length; i++) {
            if (bone.put(bones[i], i) != null) {
                throw new IllegalArgumentException("Duplicate bone: " + bones[i]);
            }
        }
        int out = 0;
        for (String side : new String[]{"L", "R"}) {
            int hand = required(bone, side + "_WingHand");
            // Inverse of the hand's entry, premultiplied into each strip's entry in strip() to
            // give that strip's bind transform relative to the hand.
            Matrix4f relative = new Matrix4f(bindLocalInverse[hand]).invert();
            // Slice 0 pairs JetFan_1 with JetFan_2 and slice 1 pairs it with JetFan_3; for example
            // R slice 1 reads strips such as membrane_R_wing_surface_1_07 and
            // membrane_R_web_trailing_edge_1_5.
            for (int slice = 0; slice < 2; slice++) {
                Strip[] surface = new Strip[12];
                Strip[] trailingEdge = new Strip[6];
                for (int i = 0; i < surface.length; i++) {
                    surface[i] = strip(bone,
                            "membrane_" + side + "_wing_surface_" + slice
                                    + "_" + String.format(Locale.ROOT, "%02d", i),
                            relative, bindLocalInverse, authoredCubeSize);
                }
                for (int i = 0; i < trailingEdge.length; i++) {
                    trailingEdge[i] = strip(bone,
                            "membrane_" + side + "_web_trailing_edge_" + slice + "_" + i,
                            relative, bindLocalInverse, authoredCubeSize);
                }
                panels[out++] = new Panel(hand,
                        required(bone, side + "_JetFan_1"),
                        required(bone, side + "_JetFan_" + (slice + 2)),
                        surface, trailingEdge);
            }
        }
    }

    /**
     * Throws naming the bone when it is absent, so a rig missing any piece fails at construction
     * rather than in apply.
     */
    private static int required(Map<String, Integer> bone, String name) {
        Integer index = bone.get(name);
        if (index == null) throw new IllegalArgumentException("Missing Valstrax bone: " + name);
        return index;
    }

    private static Strip strip(Map<String, Integer> bone,
                               String name,
                               Matrix4f relative,
                               Matrix4f[] inverse,
                               float[][] size) {
        int id = required(bone, name);
        // The size must have exactly three components, and the next check requires each to be
        // finite and positive, since put divides by all three.
        if (size[id] == null || size[id].length != 3) {
            throw new IllegalArgumentException("Missing cube size: " + name);
        }
        Vector3f dimensions = new Vector3f(size[id]);
        if (!dimensions.isFinite() || dimensions.x <= 0f || dimensions.y <= 0f || dimensions.z <= 0f) {
            throw new IllegalArgumentException("Invalid cube size: " + name);
        }
        return new Strip(id, dimensions, new Matrix4f(relative).mul(inverse[id]));
    }

    /** Reposes the four hand-local wing panels. Returns false if any panel fell back to its bind pose. */
    public boolean apply(Matrix4f[] matrices) {
        // Unlike a degenerate panel, a wrong array length or an unusable hand throws instead of
        // falling back, because the hand matrix is needed both to invert and to pose every strip.
        if (matrices.length != boneCount) throw new IllegalArgumentException("Wrong Valstrax rig");
        boolean valid = true;
        for (Panel panel : panels) {
            Matrix4f hand = matrices[panel.hand];
            if (!hand.isFinite() || Math.abs(hand.determinant3x3()) < 1.0E-8f) {
                throw new IllegalArgumentException("Non-invertible Valstrax wing hand");
            }
            Matrix4f r = new Matrix4f(hand).invert();
            // Fan transforms expressed in the hand's own space, so the panel is built hand-local
            // and reattached later by multiplying with hand.
            Matrix4f fanA = new Matrix4f(r).mul(matrices[panel.fanA]);
            Matrix4f fanB = new Matrix4f(r).mul(matrices[panel.fanB]);
            // Root is the midpoint of the two fans' points 5 units back along their local z; the
            // leading points sit 18 units forward.
            Vector3f root = at(fanA, -5f).add(at(fanB, -5f)).mul(0.5f);
            Vector3f leadingA = at(fanA, 18f);
            Vector3f leadingB = at(fanB, 18f);
            Vector3f span = new Vector3f(leadingB).sub(leadingA);
            Vector3f chord = new Vector3f(leadingA).add(leadingB).mul(0.5f).sub(root);
            // Coincident leading points give no span direction, so the panel is reset to bind pose
            // and the method reports false.
            if (!root.isFinite() || !span.isFinite() || span.lengthSquared() < 1.0E-10f) {
                fallback(matrices, hand, panel);
                valid = false;
                continue;
            }
            Vector3f x = span.normalize();
            // Removes chord's component along x (span, normalized in place), leaving y
            // perpendicular to the span; a chord parallel to the span leaves near-zero height and
            // falls back below.
            chord.sub(new Vector3f(x).mul(chord.dot(x)));
            float height = chord.length();
            if (!Float.isFinite(height) || height < 1.0E-5f) {
                fallback(matrices, hand, panel);
                valid = false;
                continue;
            }
            Vector3f y = chord.div(height);
            // x, y and z form a right-handed orthonormal frame with its origin at root.
            Vector3f z = new Vector3f(x).cross(y);
            // Positions of the two leading points along x measured from root, giving the span's
            // start and end.
            float begin = new Vector3f(leadingA).sub(root).dot(x);
            float end = new Vector3f(leadingB).sub(root).dot(x);
            float[] upper = new float[7];
            float[] lower = new float[7];
            // Starting at zero keeps the root, a corner of the outline, inside the u range.
            float minimum = 0f;
            float maximum = 0f;
            // Seven samples at s = 0, 1/6, ..., 1, with u interpolated from begin to end and both
            // coordinates scaled by the taper; with begin -2 and end 4, s = 0.5 gives u = 1 and
            // taper 0.7, so upper is 0.7 and lower is 0.7 times height.
            for (int i = 0; i < upper.length; i++) {
                float s = i / (float) (upper.length - 1);
                float taper = upper(1f, s);
                float u = begin + (end - begin) * s;
                upper[i] = u * taper;
                lower[i] = height * taper;
                minimum = Math.min(minimum, upper[i]);
                maximum = Math.max(maximum, upper[i]);
            }
            // Splits the u range into twelve equal columns with one strip centred on each; minimum
            // -2 and maximum 4 give columns 0.5 wide centred at -1.75, -1.25 and so on.
            for (int i = 0; i < panel.surface.length; i++) {
                float u = minimum + (maximum - minimum) * (i + 0.5f) / 12f;
                float bottom = Float.POSITIVE_INFINITY;
                float top = Float.NEGATIVE_INFINITY;
                // Walks the closed outline: edge 0 runs from root to sample 0, edges 1 to 6 join
                // neighbouring samples, edge 7 returns to root; the lowest and highest crossings
                // of this column bound the strip vertically.
                for (int edge = 0; edge < upper.length + 1; edge++) {
                    float ua = edge == 0 ? 0f : upper[edge - 1];
                    float va = edge == 0 ? 0f : lower[edge - 1];
                    float ub = edge == upper.length ? 0f : upper[edge];
                    float vb = edge == upper.length ? 0f : lower[edge];
                    // Skips edges that do not reach this column and near-vertical ones whose slope
                    // division would blow up.
                    if (u < Math.min(ua, ub) || u > Math.max(ua, ub) || Math.abs(ub - ua) <= 1.0E-8f) continue;
                    float v = va + (vb - va) * (u - ua) / (ub - ua);
                    bottom = Math.min(bottom, v);
                    top = Math.max(top, v);
                }
                Vector3f centre = new Vector3f(root).fma(u, x).fma((bottom + top) * 0.5f, y);
                // Width is one column and height the outline's extent there, with floors of 0.02
                // and 0.12 so a scale never reaches zero.
                put(matrices, hand, panel.surface[i], centre, x, y, z,
                        Math.max(0.02f, (maximum - minimum) / 12f),
                        Math.max(0.12f, top - bottom), 0.85f);
            }
            // Edge strip i spans samples i and i+1, so six strips use all seven samples.
            for (int i = 0; i < panel.edge.length; i++) {
                Vector3f a = new Vector3f(root).fma(upper[i], x).fma(lower[i], y);
                Vector3f b = new Vector3f(root).fma(upper[i + 1], x).fma(lower[i + 1], y);
                Vector3f tangent = new Vector3f(b).sub(a);
                float length = tangent.length();
                tangent.div(length);
                // z cross tangent keeps tangent, normal and z right-handed, with normal lying in
                // the panel plane.
                Vector3f normal = new Vector3f(z).cross(tangent);
                put(matrices, hand, panel.edge[i], a.add(b).mul(0.5f),
                        tangent, normal, z, length, 0.28f, 0.95f);
            }
        }
        return valid;
    }

    private static Vector3f at(Matrix4f matrix, float z) {
        return matrix.transformPosition(new Vector3f(0f, 0f, z));
    }

    /**
     * Gives base times 1 at both ends, 0.7 at s = 0.5 and 0.775 at s = 0.25.
     */
    private static float upper(float base, float s) {
        // Inset is deepest at midspan and vanishes at both ends.
        float x = 2f * s - 1f;
        return base * (1f - 0.30f * (1f - x * x));
    }

    /**
     * Resets every strip of the panel to hand times its stored bind transform, ignoring the fans.
     */
    private static void fallback(Matrix4f[] matrices, Matrix4f hand, Panel panel) {
        for (Strip strip : panel.surface) matrices[strip.bone].set(hand).mul(strip.bindLocal);
        for (Strip strip : panel.edge) matrices[strip.bone].set(hand).mul(strip.bindLocal);
    }

    /**
     * Writes x, y and z as the first three columns and centre as the translation, then scales each
     * local axis by target size over authored cube size, so target width 0.5 over authored 2 gives
     * 0.25; the result is attached to the live hand.
     */
    private static void put(Matrix4f[] matrices, Matrix4f hand, Strip strip,
                            Vector3f centre, Vector3f x, Vector3f y, Vector3f z,
                            float widthX, float heightY, float depthZ) {
        Matrix4f authored = new Matrix4f()
                .m00(x.x).m01(x.y).m02(x.z)
                .m10(y.x).m11(y.y).m12(y.z)
                .m20(z.x).m21(z.y).m22(z.z)
                .m30(centre.x).m31(centre.y).m32(centre.z)
                .scale(widthX / strip.size.x, heightY / strip.size.y, depthZ / strip.size.z);
        matrices[strip.bone].set(hand).mul(authored);
    }

    /**
     * bindLocal is the hand-relative bind transform used by fallback.
     */
    private record Strip(int bone, Vector3f size, Matrix4f bindLocal) {}

    private record Panel(int hand, int fanA, int fanB, Strip[] surface, Strip[] edge) {}
}
