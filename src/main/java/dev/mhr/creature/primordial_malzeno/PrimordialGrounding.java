/*
 * Measures how far a form's lowest ground-support point sinks below y = 0 and lifts the whole pose
 * by that much. minimum maps each point through its bone matrix and keeps the smallest world y,
 * skipping near-singular bones; constrain adds the lift to every matrix's y translation in place.
 */
package dev.mhr.creature.primordial_malzeno;

public final class PrimordialGrounding {
    private record Point(int bone, float[] point) {}
    private record Form(String modelHash, Point[] points) {}

    private static final Form[] FORMS = PrimordialRig.read(
            "/data/mhr/primordial_malzeno/ground-support.json", Form[].class);

    public static float minimum(org.joml.Matrix4f[] pose, int form) {
        float minimum = Float.POSITIVE_INFINITY;
        for (Point support : FORMS[form].points) {
            org.joml.Matrix4f matrix = pose[support.bone];
            if (Math.abs(matrix.determinant()) < 1.0e-10f) continue;
            float[] p = support.point;
            float y = matrix.m01() * p[0] + matrix.m11() * p[1]
                    + matrix.m21() * p[2] + matrix.m31();
            minimum = Math.min(minimum, y);
        }
        return minimum;
    }

    public static float constrain(org.joml.Matrix4f[] pose, int form) {
        float low = minimum(pose, form);
        // No usable points leaves infinity, which, like a low at or above 0, gives no lift; a low
        // of -0.4 lifts by 0.4.
        if (!Float.isFinite(low) || low >= 0.0f) return 0.0f;
        float lift = -low;
        for (org.joml.Matrix4f matrix : pose) matrix.m31(matrix.m31() + lift);
        return lift;
    }

    private PrimordialGrounding() {}
}
