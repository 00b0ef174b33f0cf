/*
 * Converts a quaternion, once normalized, into x, y and z angles in radians for a Z-then-Y-then-X
 * rotation order. A zero, NaN or infinite length throws.
 */
package dev.mhr.animation;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Extracts Z-Y-X model angles, with a fallback near the poles. */
public final class ModelAngles {
    public static Vector3f zyx(Quaternionfc quaternion) {
        double x = quaternion.x(), y = quaternion.y(), z = quaternion.z(), w = quaternion.w();
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        if (!Double.isFinite(length) || length < 1.0e-10) {
            throw new IllegalArgumentException("Invalid model rotation");
        }
        x /= length; y /= length; z /= length; w /= length;
        double r00 = 1 - 2 * (y * y + z * z);
        double r10 = 2 * (x * y + w * z);
        double cosPitch = Math.hypot(r00, r10);
        double pitch = Math.atan2(2 * (w * y - x * z), cosPitch);
        // Pitch uses atan2 against the hypotenuse of two matrix entries instead of asin. Near that
        // cosine's zero, x is fixed at 0 and z absorbs the combined turn, so a 90 degree turn
        // about y gives (0, pi/2, 0).
        if (cosPitch > 1.0e-7) {
            return new Vector3f((float) Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)),
                (float) pitch, (float) Math.atan2(r10, r00));
        }
        return new Vector3f(0, (float) pitch,
            (float) Math.atan2(2 * (w * z - x * y), 1 - 2 * (x * x + z * z)));
    }

    private ModelAngles() {}
}
