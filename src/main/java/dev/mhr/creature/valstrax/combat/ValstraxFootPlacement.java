/*
 * Keeps the creature's feet at or above a vertical floor of 0.02 in pose space. The constructor
 * records each bone's parent and a descendant table, then measures the reference pose to find how
 * far the whole pose must rise for its lowest foot vertex to sit at 0.02; apply adds that lift.
 * supportTurn handles each foot still below 0.02 with a two-bone solve on hip, knee and foot,
 * rotating whole branches so child bones follow. It then hands the pose to the native rig's
 * membranes step. Poses are matrix arrays indexed by bone and are changed in place.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.util.function.IntUnaryOperator;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ValstraxFootPlacement {
    private final ValstraxSurface surface;
    /**
     * children[a][b] is true when bone a is b itself or one of b's ancestors, so each row lists a
     * bone's whole branch.
     */
    private final boolean[][] children;
    private final int[] feet;
    private final int[] parents;

    public ValstraxFootPlacement(ValstraxSurface surface, IntUnaryOperator parent) {
        this.surface = surface;
        int count = surface.boneCount();
        children = new boolean[count][count];
        parents = new int[count];
        for (int index = 0; index < count; index++) parents[index] = parent.applyAsInt(index);
        for (int index = 0; index < count; index++) {
            // The parent chain must end in a negative index, which stops the walk at the root.
            for (int ancestor = index; ancestor >= 0; ancestor = parent.applyAsInt(ancestor)) {
                children[ancestor][index] = true;
            }
        }

        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        feet = new int[]{
                rig.boneIndex("L_Arm_03"), rig.boneIndex("R_Arm_03"),
                rig.boneIndex("L_Leg_03"), rig.boneIndex("R_Leg_03")
        };
        Matrix4f[] reference = new Matrix4f[count];
        for (int index = 0; index < count; index++) {
            // Bones past the native rig's count have no reference matrix and use identity.
            reference[index] = index < rig.nativeBoneCount()
                    ? new Matrix4f().set(rig.nativeRig().data.reference()[index]) : new Matrix4f();
        }
        float low = Float.POSITIVE_INFINITY;
        for (int foot : feet) low = Math.min(low, lowest(reference, foot));
        // If the lowest reference vertex is at -0.3, the lift is 0.32. Feet already at or above
        // 0.02 need no lift, and foot branches with no vertices leave the minimum infinite and the
        // lift at 0.
        referenceLift = Float.isFinite(low) ? Math.max(0.0f, 0.02f - low) : 0.0f;
    }

    /**
     * Returns the lowest vertical coordinate of all vertices in the foot's branch, using the
     * matrix entries that produce y from each vertex plus the translation. Returns positive
     * infinity when the branch has no vertices. pose must not be longer than the bone count.
     */
    public float lowest(Matrix4f[] pose, int foot) {
        float low = Float.POSITIVE_INFINITY;
        for (int index = 0; index < pose.length; index++) {
            if (!children[foot][index]) continue;
            Matrix4f m = pose[index];
            for (float[] v : surface.bone(index).vertices()) {
                low = Math.min(low, m.m01() * v[0] + m.m11() * v[1] + m.m21() * v[2] + m.m31());
            }
        }
        return low;
    }

    private final float referenceLift;

    public void apply(Matrix4f[] pose) {
        if (referenceLift <= 0.0f) return;
        // Adds the lift to every matrix's vertical translation, moving the whole pose rigidly.
        for (Matrix4f matrix : pose) matrix.m31(matrix.m31() + referenceLift);
    }

    public void supportTurn(Matrix4f[] pose) {
        for (int foot : feet) {
            // Only feet whose branch dips below 0.02 are corrected; the target is the foot raised
            // by that amount.
            float penetration = 0.02f - lowest(pose, foot);
            if (!Float.isFinite(penetration) || penetration <= 0.0f) continue;
            // The foot's parent acts as the knee and its grandparent as the hip.
            int knee = parents[foot];
            int hip = parents[knee];
            Vector3f origin = pose[hip].getTranslation(new Vector3f());
            Vector3f bend = pose[knee].getTranslation(new Vector3f());
            Vector3f endpoint = pose[foot].getTranslation(new Vector3f());
            // The foot's orientation is saved so it can be restored after both rotations.
            Quaternionf orientation = pose[foot].getUnnormalizedRotation(new Quaternionf());
            float upper = origin.distance(bend);
            float lower = bend.distance(endpoint);
            if (upper < 1.0e-5f || lower < 1.0e-5f) continue;
            Vector3f target = new Vector3f(endpoint).add(0.0f, penetration, 0.0f);
            Vector3f axis = new Vector3f(target).sub(origin);
            float reach = axis.length();
            if (reach < 1.0e-5f) continue;
            axis.div(reach);
            // Reach is clamped to what a triangle with sides upper and lower can span, which keeps
            // the solve defined when the target is too far or too close.
            reach = Math.max(Math.abs(upper - lower) + 1.0e-4f,
                    Math.min(upper + lower - 1.0e-4f, reach));
            target.set(origin).fma(reach, axis);

            // The bend direction is the knee's offset from the hip with the part along the
            // hip-to-target line removed. When the leg is straight, the hip's local z axis is used
            // instead, and then world x.
            Vector3f pole = new Vector3f(bend).sub(origin);
            pole.fma(-pole.dot(axis), axis);
            if (pole.lengthSquared() < 1.0e-8f) {
                pose[hip].transformDirection(pole.set(0.0f, 0.0f, 1.0f));
                pole.fma(-pole.dot(axis), axis);
                if (pole.lengthSquared() < 1.0e-8f) {
                    pole.set(1.0f, 0.0f, 0.0f);
                    pole.fma(-pole.dot(axis), axis);
                }
            }
            pole.normalize();
            // Law of cosines for where the knee lies along and off the hip-to-target line: upper
            // 1, lower 1 and reach 1.6 give along 0.8 and height 0.6.
            float along = (upper * upper - lower * lower + reach * reach) / (2.0f * reach);
            float height = (float) Math.sqrt(Math.max(0.0f, upper * upper - along * along));
            Vector3f corrected = new Vector3f(origin).fma(along, axis).fma(height, pole);

            rotateBranch(pose, hip, origin, new Quaternionf().rotationTo(
                    new Vector3f(bend).sub(origin), new Vector3f(corrected).sub(origin)));
            // Knee and foot positions are read again because the hip rotation moved them.
            bend = pose[knee].getTranslation(bend);
            endpoint = pose[foot].getTranslation(endpoint);
            rotateBranch(pose, knee, bend, new Quaternionf().rotationTo(
                    new Vector3f(endpoint).sub(bend), new Vector3f(target).sub(bend)));
            endpoint = pose[foot].getTranslation(endpoint);
            // orientation is overwritten here with the rotation that turns the foot's current
            // orientation back to the saved one.
            Quaternionf restore = orientation.mul(pose[foot]
                    .getUnnormalizedRotation(new Quaternionf()).invert());
            rotateBranch(pose, foot, endpoint, restore);
        }
        // Runs once after all feet, even when no foot needed correction.
        ValstraxAssaultRig.INSTANCE.nativeRig().membranes(pose);
    }

    /**
     * Builds a rotation about pivot and multiplies it onto the left of every matrix in root's
     * branch, root included, so the branch turns rigidly about that point.
     */
    private void rotateBranch(Matrix4f[] pose, int root, Vector3f pivot, Quaternionf rotation) {
        Matrix4f correction = new Matrix4f().translation(pivot).rotate(rotation)
                .translate(-pivot.x, -pivot.y, -pivot.z);
        for (int index = 0; index < pose.length; index++) {
            if (children[root][index]) correction.mul(pose[index], pose[index]);
        }
    }
}
