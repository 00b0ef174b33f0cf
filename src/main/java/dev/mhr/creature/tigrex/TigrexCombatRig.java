/*
 * Builds a static combat skeleton from the native rig contract's canonical bone names and parents.
 * It also turns per-bone entity matrices into a world pose whose rotations come from those
 * matrices.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.rig.CombatRigPose;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Combat skeleton built from the Tigrex native rig contract. */
public final class TigrexCombatRig {
    public static final Skeleton SKELETON = skeleton();

    private static Skeleton skeleton() {
        TigrexNativeRig.Contract contract = TigrexNativeRig.CONTRACT;
        var bones = new ArrayList<Skeleton.Bone>();
        for (int index = 0; index < contract.names().length; index++) {
            // Bone i takes canonical_names[i] and nativeParents[i], so both arrays need at least
            // names().length entries.
            bones.add(new Skeleton.Bone(contract.canonical_names()[index],
                    contract.nativeParents()[index], 0, 0, 0));
        }
        return new Skeleton("tigrex-native-v3", bones);
    }

    public static CombatRigPose pose(Vec3 origin, Matrix4f[] entityMatrices) {
        // The identity Matrix4f is passed alongside the origin and the computed pose.
        return new CombatRigPose(origin, new Matrix4f(), worldPose(entityMatrices));
    }

    public static SkeletonPose.WorldPose worldPose(Matrix4f[] entityMatrices) {
        Quaternionf[] rotations = new Quaternionf[entityMatrices.length];
        for (int index = 0; index < rotations.length; index++) {
            // A bone whose 3×3 determinant is below 1e-12 in magnitude gets an identity rotation
            // instead of normalizing a degenerate one; other bones are extracted as unnormalized
            // rotations and then normalized.
            rotations[index] = Math.abs(entityMatrices[index].determinant3x3()) < 1.0e-12f
                    ? new Quaternionf()
                    : entityMatrices[index].getUnnormalizedRotation(new Quaternionf()).normalize();
        }
        return SkeletonPose.WorldPose.fromMatrices(SKELETON, entityMatrices, rotations);
    }
    private TigrexCombatRig() {}
}
