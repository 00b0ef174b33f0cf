/*
 * Builds a weighted local transform that carries a grip point onto a world hand position and turns
 * it toward a desired world rotation beneath an inherited parent matrix; matrix() composes
 * translate, rotate and untranslate so the turn pivots about the grip.
 */
package dev.mhr.animation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Local transform that places the grip at a hand position under an inherited matrix. */
public record AttachmentTransform(Vector3f target, Quaternionf rotation, Vector3f grip) {
    public static AttachmentTransform solve(Matrix4f inherited, Vector3f hand, Quaternionf desired,
            Vector3f grip, float weight) {
        float w = Math.max(0, Math.min(1, weight));
        Vector3f target = new Matrix4f(inherited).invert().transformPosition(new Vector3f(hand));
        Quaternionf current = inherited.getNormalizedRotation(new Quaternionf());
        Quaternionf local = current.conjugate().mul(desired).normalize();
        // Weight 0 leaves target equal to grip and rotation at identity, so matrix() is then the
        // identity.
        return new AttachmentTransform(new Vector3f(grip).lerp(target, w),
                new Quaternionf().slerp(local, w), new Vector3f(grip));
    }

    public Matrix4f matrix() {
        return new Matrix4f().translation(target).rotate(rotation)
                .translate(-grip.x, -grip.y, -grip.z);
    }
}
