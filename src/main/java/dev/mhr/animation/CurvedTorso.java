/*
 * Bends the torso along one curve, relative to the pelvis. Its orientation eases from identity to
 * the waist rotation over the first six units and from waist to chest over the next six. The
 * constructor integrates 25 centerline samples half a unit apart, and point() interpolates between
 * them to place each box point.
 */
package dev.mhr.animation;

import java.util.function.UnaryOperator;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One continuous spline-like torso spanning pelvis/waist/chest. */
public final class CurvedTorso {
    public final UnaryOperator<Vector3f> deformer = this::point;
    private final Quaternionf lower;
    private final Quaternionf upper;
    public final Vector3f[] centers = new Vector3f[25];
    public final Quaternionf[] rotations = new Quaternionf[25];

    public CurvedTorso(Quaternionf pelvis, Quaternionf waist, Quaternionf chest) {
        Quaternionf rootInverse = new Quaternionf(pelvis).conjugate();
        lower = new Quaternionf(rootInverse).mul(waist);
        upper = new Quaternionf(rootInverse).mul(chest);
        Vector3f position = new Vector3f();
        for (int i = 0; i <= 24; i++) {
            float y = i * .5f;
            // Each half-unit step heads along -y, turned by the orientation at the step's
            // midpoint.
            if (i > 0) position.add(orientation(y - .25f).transform(new Vector3f(0, -.5f, 0)));
            centers[i] = new Vector3f(position);
            rotations[i] = orientation(y);
        }
    }

    private Quaternionf orientation(float y) {
        return y <= 6 ? new Quaternionf().slerp(lower, y / 6)
            : new Quaternionf(lower).slerp(upper, (y - 6) / 6);
    }

    public Vector3f point(Vector3f input) {
        float unified = 12 - input.y, scaled = Math.max(0, Math.min(24, unified * 2));
        int lowerIndex = (int) scaled, upperIndex = Math.min(24, lowerIndex + 1);
        Quaternionf rotation = new Quaternionf(rotations[lowerIndex]).slerp(rotations[upperIndex],
            scaled - lowerIndex);
        Vector3f center = new Vector3f(centers[lowerIndex]).lerp(centers[upperIndex], scaled - lowerIndex);
        // unified counts up from y 12. Points past either end keep the end sample's frame and are
        // pushed along it, so y 14 gives vertical 2 at sample 0.
        float vertical = unified < 0 ? -unified : unified > 12 ? 12 - unified : 0;
        return rotation.transform(new Vector3f(input.x, vertical, input.z)).add(center);
    }
}
