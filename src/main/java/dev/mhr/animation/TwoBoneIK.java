/*
 * Solves a two-bone chain by placing the middle joint where a bone of the first length from the
 * root meets a bone of the second length reaching toward the target. The joint bends toward the
 * pole, in the plane that holds the root-to-target line. The reach is clamped to lengths the two
 * bones can form, so the returned end may stop short of the target. The result holds both
 * positions, the upper bone's orientation, the lower bone's rotation relative to the upper one,
 * and whether the target was within reach.
 */
package dev.mhr.animation;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TwoBoneIK {

    public static Result solve(
            Vector3f root,
            Vector3f target,
            Vector3f polePosition,
            float upperLength,
            float lowerLength
    ) {
        // Non-finite points and zero or negative lengths are rejected before any math, so every
        // later division and square root gets usable values.
        if (!root.isFinite()
                || !target.isFinite()
                || !polePosition.isFinite()
                || !Float.isFinite(upperLength)
                || !Float.isFinite(lowerLength)
                || upperLength <= 0.0F
                || lowerLength <= 0.0F
        ) {
            throw new IllegalArgumentException("Finite points and positive bone lengths required");
        }

        // The tolerance scales with chain length: bones of 3 and 2 give 5e-5.
        float epsilon = (upperLength + lowerLength) * 1.0e-5f;
        Vector3f direction = new Vector3f(target).sub(root);
        float distance = direction.length();
        if (distance > epsilon) {
            direction.div(distance);
        } else {
            // A target on top of the root has no direction, so +Y is used.
            direction.set(0.0F, 1.0F, 0.0F);
        }

        // Clamping keeps a real triangle. With lengths 3 and 2, a target 10 away is solved at
        // about 5 - 5e-5, and one 0.5 away at about 1 + 5e-5.
        float minimumDistance = Math.abs(upperLength - lowerLength) + epsilon;
        float maximumDistance = upperLength + lowerLength - epsilon;
        distance = Math.max(minimumDistance, Math.min(maximumDistance, distance));

        Vector3f bend = new Vector3f(polePosition).sub(root);
        // Removes the pole offset's component along the reach axis, leaving only the perpendicular
        // bend direction.
        bend.sub(new Vector3f(direction).mul(bend.dot(direction)));
        if (bend.lengthSquared() < epsilon * epsilon) {
            // If the pole lies on the axis, X or Y is projected instead. X is used unless the axis
            // is mostly along X (|x| >= 0.8), so the helper is never nearly parallel.
            Vector3f helper = Math.abs(direction.x) < 0.8f
                    ? new Vector3f(1.0F, 0.0F, 0.0F)
                    : new Vector3f(0.0F, 1.0F, 0.0F);
            bend.set(helper).sub(new Vector3f(direction).mul(helper.dot(direction)));
        }
        bend.normalize();

        // By the law of cosines this is the joint's distance along the axis. For lengths 3 and 2
        // at distance 4, it is (9 - 4 + 16) / 8 = 2.625, and the height is sqrt(9 - 6.890625),
        // about 1.452.
        float projection = (upperLength * upperLength - lowerLength * lowerLength + distance * distance)
                / (2.0F * distance);
        float height = (float) Math.sqrt(Math.max(
                0.0F,
                upperLength * upperLength - projection * projection
        ));
        // The joint is offset from the axis toward the pole side; the end sits on the axis at the
        // clamped distance.
        Vector3f joint = new Vector3f(root).fma(projection, direction).fma(height, bend);
        Vector3f end = new Vector3f(root).fma(distance, direction);

        // Both bones lie in the plane of direction and bend, so this hinge axis is perpendicular
        // to each bone.
        Vector3f right = new Vector3f(direction).cross(bend).normalize();
        Quaternionf upper = orientation(new Vector3f(joint).sub(root), right);
        Quaternionf lower = orientation(new Vector3f(end).sub(joint), right);
        // Expresses the lower bone in the upper bone's frame: conjugate(upper) * lower.
        Quaternionf localLower = new Quaternionf(upper).conjugate().mul(lower).normalize();
        // Reachability is tested on the unclamped distance, so false means end differs from
        // target.
        return new Result(joint, end, upper, localLower, target.distance(root) >= minimumDistance
                && target.distance(root) <= maximumDistance);
    }

    /**
     * Builds a rotation whose matrix columns are right, the normalized bone, and their cross
     * product, so local +Y runs along the bone. This argument is normalized in place, so callers
     * pass fresh copies; right must be perpendicular to the bone for the matrix to be orthonormal.
     */
    private static Quaternionf orientation(Vector3f direction, Vector3f right) {
        Vector3f normalizedDirection = direction.normalize();
        Vector3f normal = new Vector3f(right).cross(normalizedDirection).normalize();
        return new Quaternionf().setFromNormalized(
                new Matrix3f(right, normalizedDirection, normal)
        ).normalize();
    }

    public record Result(
            Vector3f joint,
            Vector3f end,
            Quaternionf upper,
            Quaternionf lower,
            boolean reachable
    ) {
    }

    private TwoBoneIK() {
    }
}
