/*
 * Turns the shapes of a collision profile into CombatVolume instances placed in the world for one
 * skeleton pose. Each bone matrix is modelToEntity multiplied by the pose's matrix for that bone,
 * and each volume is offset by origin. volumes and selected both filter shapes with the caller's
 * part predicate and go through one cache keyed by shape. A shape requested twice from the same
 * instance is therefore evaluated once, and shapes whose transforms collapse are left out of the
 * returned lists.
 */
package dev.mhr.combat.rig;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.nativecollision.NativeCollisionGeometry;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Lazily evaluates combat volumes from one skeleton pose, caching bone matrices and results. */
public final class CombatRigPose {
    private final Vec3 origin; private final Matrix4f modelToEntity; private final SkeletonPose.WorldPose pose;
    private final Map<String, Matrix4f> bones = new HashMap<>();
    /**
     * Keyed by Shape identity rather than equality, so only the same Shape object hits the cache.
     */
    private final Map<CombatRigProfile.Shape, CombatVolume> volumes = new IdentityHashMap<>();

    public CombatRigPose(Vec3 origin, Matrix4f modelToEntity, SkeletonPose.WorldPose pose) {
        this.origin = origin;
        // Copied so later changes to the caller's matrix shift neither the volumes nor the cached
        // bones.
        this.modelToEntity = new Matrix4f(modelToEntity);
        this.pose = pose;
    }

    public Vec3 origin() { return origin; }
    public Vec3 bonePosition(String name) {
        // Applies the same modelToEntity-times-bone transform as evaluateVolume to the point
        // (0,0,0), giving the bone's origin in entity space, then offsets it by origin; this
        // result is not cached.
        Vector3f value = new Matrix4f(modelToEntity).mul(this.pose.matrix(name)).transformPosition(new Vector3f());
        return origin.m_82520_(value.x, value.y, value.z);
    }

    public List<CombatVolume> volumes(CombatRigProfile profile, CombatRigProfile.Role role,
            Predicate<String> partEnabled) {
        return profile.shapes().stream()
                .filter(shape -> shape.role() == role && partEnabled.test(shape.part()))
                .map(shape -> volume(profile, shape)).filter(Objects::nonNull).toList();
    }

    /**
     * Volumes come back in the order of ids. profile::shape throws for an unknown id, and a
     * repeated id yields the same cached volume twice.
     */
    public List<CombatVolume> selected(CombatRigProfile profile, List<String> ids, Predicate<String> partEnabled) {
        return ids.stream().map(profile::shape).filter(shape -> partEnabled.test(shape.part()))
                .map(shape -> volume(profile, shape)).filter(Objects::nonNull).toList();
    }

    private CombatVolume volume(CombatRigProfile profile, CombatRigProfile.Shape shape) {
        // Uses containsKey rather than a null check on get, because null is itself a cached result
        // meaning the shape's transform collapsed.
        if (volumes.containsKey(shape)) return volumes.get(shape);
        CombatVolume result = evaluateVolume(profile, shape);
        volumes.put(shape, result);
        return result;
    }

    private CombatVolume evaluateVolume(CombatRigProfile profile, CombatRigProfile.Shape shape) {
        // Bone matrices are shared by all shapes on the same bone and built once for each pose.
        Matrix4f bone = bones.computeIfAbsent(shape.bone(),
                name -> new Matrix4f(modelToEntity).mul(this.pose.matrix(name)));
        if (shape.rounded()) {
            Matrix4f endpoint = bones.computeIfAbsent(shape.endpointBone(),
                    name -> new Matrix4f(modelToEntity).mul(this.pose.matrix(name)));
            // A degenerate bone transform yields no volume.
            if (Math.abs(bone.determinant()) < 1.0e-18f || Math.abs(endpoint.determinant()) < 1.0e-18f) {
                return null;
            }
            Vector3f start = bone.transformPosition(shape.center());
            Vector3f end = endpoint.transformPosition(shape.endpoint());

            // Both endpoint bones must carry the same uniform scale.
            double[] coordinates = new double[16];
            new Matrix4d(bone).get(coordinates);
            double startScale = NativeCollisionGeometry.uniformScale(coordinates);
            new Matrix4d(endpoint).get(coordinates);
            double endScale = NativeCollisionGeometry.uniformScale(coordinates);
            // The tolerance is relative. With startScale 2, an endScale of 2.00001 differs by
            // 1e-5, which is under the limit of 2e-5, so it is accepted; an endScale of 2.001
            // throws. The shared scale also multiplies the capsule radius.
            if (Math.abs(startScale - endScale) > startScale * 1.0e-5) {
                throw new IllegalArgumentException("Capsule endpoints require matching uniform scales");
            }
            return CombatVolume.capsule(profile.part(shape.part()).index(),
                    origin.m_82520_(start.x, start.y, start.z),
                    origin.m_82520_(end.x, end.y, end.z), shape.radius() * startScale);
        }
        // localMatrix maps the unit cube onto the shape's box, so this matrix takes unit-cube
        // points through the box into entity space; origin is passed separately instead of being
        // folded into the matrix.
        Matrix4f matrix = new Matrix4f(bone).mul(shape.localMatrix());
        // Skip volumes whose transform has collapsed.
        if (Math.abs(matrix.determinant()) < 1.0e-18f) return null;
        return new CombatVolume(profile.part(shape.part()).index(), origin, matrix);
    }
}
