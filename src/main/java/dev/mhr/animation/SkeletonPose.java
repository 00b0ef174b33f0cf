/*
 * Holds one pose of a skeleton as per-bone local translations and rotations, starting from rest
 * offsets and identity rotations. Setters check values and copy them into arrays the pose owns,
 * and getters return copies, so callers never share its vectors. solve composes the local
 * transforms in one forward pass into a WorldPose of world positions and rotations; a WorldPose
 * can also be built from given matrices, and matrix then returns those.
 */
package dev.mhr.animation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Mutable local transform state. Vectors/quaternions are parent-local; accessors return copies. */
public final class SkeletonPose {
    private final Skeleton skeleton;
    /**
     * Each entry is the full parent-local translation, rest offset included, not a delta from
     * rest.
     */
    private final Vector3f[] positions;
    private final Quaternionf[] rotations;

    public SkeletonPose(Skeleton skeleton) {
        this.skeleton = skeleton;
        positions = new Vector3f[skeleton.size()];
        rotations = new Quaternionf[skeleton.size()];
        for (int i = 0; i < skeleton.size(); i++) {
            positions[i] = skeleton.bone(i).offset();
            rotations[i] = new Quaternionf();
        }
    }

    public Skeleton skeleton() { return skeleton; }
    public Vector3f position(int index) { return new Vector3f(positions[index]); }
    public Quaternionf rotation(int index) { return new Quaternionf(rotations[index]); }

    public SkeletonPose position(String bone, Vector3f value) { return position(skeleton.index(bone), value); }
    public SkeletonPose position(int index, Vector3f value) {
        if (!value.isFinite()) throw new IllegalArgumentException("Non-finite translation");
        // set copies the components, so the caller's vector is never kept.
        positions[index].set(value); return this;
    }

    public SkeletonPose rotation(String bone, Quaternionf value) { return rotation(skeleton.index(bone), value); }
    public SkeletonPose rotation(int index, Quaternionf value) {
        if (!value.isFinite() || value.lengthSquared() < 1.0e-12f) throw new IllegalArgumentException("Invalid quaternion");
        // A quaternion with squared length under 1e-12 is rejected; accepted values are stored
        // normalized.
        rotations[index].set(value).normalize(); return this;
    }

    public SkeletonPose copy() {
        var result = new SkeletonPose(skeleton);
        // Going through the setters re-checks every value while copying.
        for (int i = 0; i < skeleton.size(); i++) { result.position(i, positions[i]); result.rotation(i, rotations[i]); }
        return result;
    }

    /** Copies this pose into an existing pose of the same skeleton. */
    public SkeletonPose copyTo(SkeletonPose destination) {
        // Poses must share the very same Skeleton instance.
        if (destination.skeleton != skeleton) throw new IllegalArgumentException("Incompatible pose snapshot");
        for (int i = 0; i < skeleton.size(); i++) { destination.position(i, positions[i]); destination.rotation(i, rotations[i]); }
        return destination;
    }

    /** Resolves world transforms in a single parent-first pass. */
    public WorldPose solve() {
        var p = new Vector3f[skeleton.size()];
        var q = new Quaternionf[skeleton.size()];
        for (int i = 0; i < skeleton.size(); i++) {
            int parent = skeleton.bone(i).parent();
            q[i] = new Quaternionf(rotations[i]); p[i] = new Vector3f(positions[i]);
            // The parent's world values are already computed: world position = parent rotation
            // applied to local position + parent position. For a parent at (0,1,0) rotated 90°
            // about Z, a child at local (1,0,0) lands at (0,2,0).
            if (parent >= 0) { q[parent].transform(p[i]).add(p[parent]); q[i].premul(q[parent]).normalize(); }
        }
        return new WorldPose(skeleton, p, q);
    }

    public static final class WorldPose {
        private final Skeleton skeleton;
        private final Vector3f[] p;
        private final Quaternionf[] q;
        /**
         * Null for solved poses; set only by fromMatrices.
         */
        private Matrix4f[] affine;
        private WorldPose(Skeleton skeleton, Vector3f[] p, Quaternionf[] q) { this.skeleton = skeleton; this.p = p; this.q = q; }

        /** Builds a world pose from per-bone affine matrices and orientations. */
        public static WorldPose fromMatrices(Skeleton skeleton, Matrix4f[] worldMatrices, Quaternionf[] worldRotations) {
            if (worldMatrices.length != skeleton.size() || worldRotations.length != skeleton.size())
                throw new IllegalArgumentException("Affine skeleton size");
            var p = new Vector3f[skeleton.size()];
            var q = new Quaternionf[skeleton.size()];
            var affine = new Matrix4f[skeleton.size()];
            for (int i = 0; i < affine.length; i++) {
                // Orientation comes from worldRotations, not from the matrix; position is read
                // from the matrix translation.
                if (!worldMatrices[i].isFinite() || !worldRotations[i].isFinite() || worldRotations[i].lengthSquared() < 1.0e-12)
                    throw new IllegalArgumentException("Invalid affine pose");
                affine[i] = new Matrix4f(worldMatrices[i]); p[i] = affine[i].getTranslation(new Vector3f());
                q[i] = new Quaternionf(worldRotations[i]).normalize();
            }
            WorldPose result = new WorldPose(skeleton, p, q); result.affine = affine; return result;
        }

        public Vector3f position(String bone) { return new Vector3f(p[skeleton.index(bone)]); }
        public Quaternionf rotation(String bone) { return new Quaternionf(q[skeleton.index(bone)]); }
        public Matrix4f matrix(String bone) {
            // Without stored matrices, one is built from the world translation and rotation;
            // stored matrices are returned as copies.
            return affine == null ? new Matrix4f().translationRotate(position(bone), rotation(bone))
                    : new Matrix4f(affine[skeleton.index(bone)]);
        }
        public Matrix4f matrix(String bone, Matrix4f destination) {
            // Writes into destination instead of allocating, and returns it.
            int index = skeleton.index(bone);
            return affine == null ? destination.translationRotate(p[index], q[index]) : destination.set(affine[index]);
        }
    }
}
