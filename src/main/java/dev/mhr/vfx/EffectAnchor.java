package dev.mhr.vfx;

import dev.mhr.animation.SkeletonPose;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/** Pose-backed anchors for attaching effects to skeleton bones. */
public final class EffectAnchor {
    /**
     * Transforms a bone matrix into entity space and moves it by an offset
     * along the bone's local axes.
     */
    public static Matrix4f bone(SkeletonPose.WorldPose pose, String bone, Matrix4fc modelToEntity,
            Vector3fc localOffset) {
        // JOML multiplies on the right, so the offset is applied in the bone's local frame, then
        // the bone matrix, then modelToEntity. The copy leaves modelToEntity unchanged.
        return new Matrix4f(modelToEntity).mul(pose.matrix(bone)).translate(localOffset);
    }

    /**
     * Splits an entity-relative transform into an absolute position and a
     * translation-free basis.
     */
    public static Snapshot detach(Vec3 entityPosition, Matrix4fc entityRelative) {
        // m30, m31 and m32 are the translation column of a JOML matrix.
        Vec3 translation = new Vec3(entityRelative.m30(), entityRelative.m31(), entityRelative.m32());
        // The basis keeps rotation and scale but has zero translation, so it can be re-placed
        // against any origin.
        return new Snapshot(translation.m_82549_(entityPosition), new Matrix4f(entityRelative)
                .setTranslation(0f, 0f, 0f));
    }

    public static final class Snapshot {
        private final Vec3 position;
        private final Matrix4f basis;

        private Snapshot(Vec3 position, Matrix4f basis) {
            this.position = position;
            this.basis = basis;
        }

        public Vec3 position() {
            return position;
        }

        /**
         * Overwrites and returns destination. The offset is formed in double precision before
         * narrowing to float, which keeps precision when positions are far from the world origin.
         */
        public Matrix4f relativeTo(Vec3 renderOrigin, Matrix4f destination) {
            Vec3 offset = position.m_82546_(renderOrigin);
            return destination.set(basis).setTranslation((float) offset.f_82479_, (float) offset.f_82480_,
                    (float) offset.f_82481_);
        }
    }

    private EffectAnchor() {}
}
