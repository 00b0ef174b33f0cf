/*
 * Loads foot-shell hinge anchors from a bundled JSON file during class initialization and uses
 * them to correct a posed bone matrix array. load checks the file's model hash against
 * TigrexNativeRig.CONTRACT and the shape of each anchor; the static block then builds a
 * bone-indexed anchor table and bind-pose rotations from the contract's reference inverses. attach
 * walks bones in index order. For each anchored bone it limits the rotation away from the rest
 * pose relative to its parent, then shifts it so the child's point sits on the parent's socket.
 * Bones without an anchor are carried along when their parent has been replaced.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Generated articular anchors for the Tigrex foot shells. */
public final class TigrexFootShells {
    /**
     * point is in the bone's own space and parentPoint in the parent's. load rejects arrays that
     * do not have exactly three entries.
     */
    public record Anchor(int bone, int parent, float[] point, float[] parentPoint) {}

    private record Data(String model_sha256, Anchor[] anchors) {}

    /**
     * Any load failure is wrapped in IllegalStateException, so the class fails to initialize.
     */
    private static final Data DATA = load();

    private static Data load() {
        try (var reader = new InputStreamReader(Objects.requireNonNull(
                TigrexFootShells.class.getResourceAsStream(
                        "/data/mhr/tigrex/foot-shell-anchors.json")),
                StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            if (!data.model_sha256().equals(TigrexNativeRig.CONTRACT.model_sha256()))
                throw new IllegalStateException("Foot shell/model mismatch");
            // Requiring parent < bone means attach has already finished the parent when it reaches
            // the child.
            for (Anchor anchor : data.anchors())
                if (anchor.parent() < 0 || anchor.parent() >= anchor.bone()
                        || anchor.point().length != 3 || anchor.parentPoint().length != 3)
                    throw new IllegalStateException("Invalid foot shell hinge");
            return data;
        } catch (Exception failure) {
            throw new IllegalStateException("Tigrex foot shell binding", failure);
        }
    }

    /**
     * The array is copied, but the Anchor records and their float arrays are shared.
     */
    public static Anchor[] anchors() { return DATA.anchors().clone(); }

    /**
     * The table has one slot per contract bone and is null where no anchor exists. Duplicate bone
     * entries keep the last one. It is declared after DATA because it is filled from DATA.
     */
    private static final Anchor[] BY_BONE =
            new Anchor[TigrexNativeRig.CONTRACT.names().length];
    private static final Quaternionf[] REFERENCE;
    static {
        for (Anchor anchor : DATA.anchors()) BY_BONE[anchor.bone()] = anchor;
        // Inverting each reference inverse recovers the bind matrix, whose rotation is kept as a
        // normalized quaternion.
        REFERENCE = Arrays.stream(TigrexNativeRig.CONTRACT.referenceInverse())
                .map(values -> new Matrix4f().set(values).invert()
                        .getUnnormalizedRotation(new Quaternionf()).normalize())
                .toArray(Quaternionf[]::new);
    }

    /** Largest rotation away from the bind pose allowed for a bone, in radians. */
    static float articulationLimit(int bone) {
        String name = TigrexNativeRig.CONTRACT.names()[bone];
        if (name.endsWith("_Finger_00")) return (float) Math.toRadians(95.0D);
        if (name.endsWith("_Foot_00")) return (float) Math.toRadians(80.0D);
        if (name.contains("_Foot_") && (name.endsWith("03") || name.endsWith("06")
                || name.endsWith("09"))) return (float) Math.toRadians(55.0D);
        // Angles produced by attach never exceed PI, so this value applies no limit.
        return (float) Math.PI;
    }

    /** Force the authored child point onto the solved parent socket. */
    public static Matrix4f[] attach(Matrix4f[] source) {
        // Only the array is copied. Changed bones get new matrices, and source matrices are left
        // unmodified.
        Matrix4f[] result = source.clone();
        Vector3f local = new Vector3f(), anchor = new Vector3f();
        for (int bone = 0; bone < result.length; ++bone) {
            Anchor data = BY_BONE[bone];
            if (data == null) {
                int parent = TigrexNativeRig.CONTRACT.nativeParents()[bone];
                // An unanchored bone whose parent was replaced earlier in this pass gets the same
                // correction: the new parent times the inverse of the old parent, times the bone.
                if (parent >= 0 && result[parent] != source[parent]) result[bone] =
                        new Matrix4f(result[parent]).mul(new Matrix4f(source[parent]).invert())
                        .mul(source[bone]);
                continue;
            }
            // rest is the child's bind rotation relative to its parent.
            Quaternionf rest = new Quaternionf(REFERENCE[data.parent()]).invert()
                    .mul(REFERENCE[data.bone()]);
            Quaternionf parentSolve = source[data.parent()].getUnnormalizedRotation(new Quaternionf()).normalize();
            Quaternionf childSolve = source[data.bone()].getUnnormalizedRotation(new Quaternionf()).normalize();
            // delta is how far the solved parent-relative rotation departs from rest.
            Quaternionf delta = new Quaternionf(rest).invert()
                    .mul(parentSolve.invert().mul(childSolve)).normalize();
            // Flipping to w >= 0 takes the shorter arc, so the angle stays within 0..PI.
            if (delta.w < 0) delta.mul(-1);
            // The clamp keeps acos inside its domain against float drift. Example: w = cos(50°)
            // gives 100°. For a _Foot_00 bone with an 80° limit, the slerp uses 0.8, giving 80°.
            float angle = 2 * (float) Math.acos(Math.min(1, Math.max(-1, delta.w)));
            float limit = articulationLimit(data.bone());
            if (angle > limit) delta = new Quaternionf().slerp(delta, limit / angle).normalize();
            // The world rotation is rebuilt from the already corrected parent, so corrections pass
            // down the chain.
            Quaternionf world = result[data.parent()].getUnnormalizedRotation(new Quaternionf()).normalize()
                    .mul(rest).mul(delta);
            // The source translation and scale are kept; only the rotation changes before the
            // position correction.
            Matrix4f transform = new Matrix4f().translationRotateScale(
                    source[data.bone()].getTranslation(new Vector3f()),
                    world, source[data.bone()].getScale(new Vector3f()));
            transform.transformPosition(local.set(data.point()));
            result[data.parent()].transformPosition(anchor.set(data.parentPoint()));
            // Adding the gap between the parent's socket and the child's point to the translation
            // makes the two coincide.
            Vector3f correction = anchor.sub(local);
            result[data.bone()] = transform.m30(transform.m30() + correction.x)
                    .m31(transform.m31() + correction.y)
                    .m32(transform.m32() + correction.z);
        }
        return result;
    }

    private TigrexFootShells() {}
}
