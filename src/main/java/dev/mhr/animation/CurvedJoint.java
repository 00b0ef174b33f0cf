/*
 * Models a limb bend as a circular arc of length radius times angle, centered on the hinge height.
 * Points before the arc stay put, points inside follow it, and points past it are rigidly rotated
 * and shifted to continue from its end. The constructor derives axis, radius and clamped angle
 * from a rotation. point() deforms box points, and plant() can add a sole rotation that later
 * point() calls blend into the lower end.
 */
package dev.mhr.animation;

import java.util.function.UnaryOperator;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Curved forearm/calf bend with an optional planted sole rotation, used for deformation and IK. */
public final class CurvedJoint {
    public final UnaryOperator<Vector3f> deformer = this::point;
    public final Quaternionf rotation;
    public final Vector3f axis; public final Vector3f cross; public final Vector3f anchor;
    public final float angle; public final float radius; public final float hinge;
    public final float arc;
    private Quaternionf soleRotation;

    public CurvedJoint(Quaternionf input, float hinge, float minX, float maxX, float minY, float maxY) {
        Quaternionf clean = new Quaternionf(input).normalize();
        // Choosing the w >= 0 form keeps 2·acos(w) below at 180 degrees or less.
        if (clean.w < 0) clean.set(-clean.x, -clean.y, -clean.z, -clean.w);
        // Removes twist about the limb's y axis, so only the remaining swing decides the bend
        // axis, which lies in the x-z plane.
        Quaternionf twist = new Quaternionf(0, clean.y, 0, clean.w);
        if (twist.lengthSquared() < 1.0e-10f) twist.identity(); else twist.normalize();
        Quaternionf swing = new Quaternionf(clean).mul(twist.conjugate()).normalize();
        axis = new Vector3f(swing.x, 0, swing.z);
        if (axis.lengthSquared() < 1.0e-10f) axis.set(1, 0, 0); else axis.normalize();
        cross = new Vector3f(axis).cross(0, 1, 0).normalize();
        float maximumOffset = 0;
        for (float x : new float[] {minX, maxX})
            for (float z : new float[] {-2, 2})
                maximumOffset = Math.max(maximumOffset, Math.abs(cross.dot(x, 0, z)));
        // radius is the box's largest half-thickness toward the bend plus .35, so the inner side
        // of the arc keeps a positive radius.
        radius = maximumOffset + .35f;
        this.hinge = hinge;
        float crossingSafety = .4f;
        // Angle is capped at 140 degrees and so that half the arc fits in the shorter end minus
        // .4. An arm with hinge 4, y from -2 to 10 and radius 2.35 has 5.6 of room, allowing 4.77
        // rad, so 140 degrees governs.
        float tailSpace = Math.min(hinge - minY, maxY - hinge) - crossingSafety;
        angle = Math.min(2 * (float) Math.acos(Math.max(-1, Math.min(1, swing.w))),
                Math.min((float) Math.toRadians(140), 2 * tailSpace / radius));
        arc = radius * angle;
        rotation = new Quaternionf().rotationAxis(angle, axis);
        // anchor makes rotation times (y - hinge) plus anchor equal center(angle) at the arc's
        // end, so rawPoint is continuous there.
        anchor = center(angle).sub(rotation.transform(new Vector3f(0, arc / 2, 0)));
    }

    private Vector3f center(float theta) {
        return new Vector3f(0, hinge - arc / 2 + radius * (float) Math.sin(theta), 0)
            .fma(radius * (1 - (float) Math.cos(theta)), cross);
    }

    /**
     * Blends the bend toward a rotation whose world result is a pure yaw along the bend's forward
     * heading. A strength of 0 or less, or a near-vertical forward, returns without change.
     */
    public CurvedJoint plant(Quaternionf parent, float strength) {
        if (strength <= 0) return this;
        Quaternionf world = new Quaternionf(parent).mul(rotation);
        Vector3f forward = world.transform(new Vector3f(0, 0, 1));
        if (forward.x * forward.x + forward.z * forward.z < 1.0e-8f) return this;
        Quaternionf target = new Quaternionf()
            .rotationY((float) Math.atan2(forward.x, forward.z));
        soleRotation = new Quaternionf(rotation).slerp(new Quaternionf(parent).conjugate().mul(target),
            Math.min(1, strength));
        return this;
    }

    public Quaternionf soleRotation() {
        return soleRotation == null ? new Quaternionf(rotation) : new Quaternionf(soleRotation);
    }

    public Vector3f point(Vector3f input) {
        // Past y 6, a planted joint turns the cross-section from the bend toward the sole rotation
        // with an eased weight, around the unrotated centerline point.
        if (soleRotation != null && !(input.y <= 6)) {
            float heelBlend = PoseSampling.smooth((input.y - 6) / 6); heelBlend = 1 - (1 - heelBlend) * (1 - heelBlend);
            float theta = Math.min(angle, Math.max(0, (input.y - hinge + arc / 2) / radius));
            Quaternionf bend = new Quaternionf().rotationAxis(theta, axis)
                .slerp(soleRotation, heelBlend);
            return bend.transform(new Vector3f(input.x, 0, input.z))
                .add(rawPoint(new Vector3f(0, input.y, 0)));
        }
        return rawPoint(input);
    }

    private Vector3f rawPoint(Vector3f input) {
        Vector3f result = new Vector3f(input);
        if (result.y <= hinge - arc / 2 || angle < 1.0e-7f) return result;
        if (result.y >= hinge + arc / 2) return rotation.transform(result.sub(0, hinge, 0)).add(anchor);
        // theta grows with distance along the arc, from 0 at its start to angle at its end.
        float theta = (result.y - hinge + arc / 2) / radius;
        return new Quaternionf().rotationAxis(theta, axis).transform(result.set(result.x, 0, result.z))
            .add(center(theta));
    }

    /**
     * Box bounds per part: arms (2, 3) hinge at 4 over y -2 to 10, legs at 6 over y 0 to 12; the x
     * range depends on side and slimness.
     */
    public static CurvedJoint of(Quaternionf rotation, int part, boolean slim) {
        return new CurvedJoint(rotation, part < 4 ? 4 : 6, part == 2 ? -1 : part == 3 ? (slim ? -2 : -3) : -2,
            part == 2 ? (slim ? 2 : 3) : part == 3 ? 1 : 2, part < 4 ? -2 : 0, part < 4 ? 10 : 12);
    }
}
