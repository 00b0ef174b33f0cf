/*
 * Computes the vertical offset that puts the bear's feet on the ground for a given action and
 * pose. soleHeight solves the pose, finds the lowest corner of the rear-foot quads and scales it
 * to blocks. offset uses a fixed standing value for locomotion, a fixed -0.09 for lying, jump,
 * down and death actions, and otherwise blends between the two by how far the feet leave the
 * ground.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 根据真实模型脚底高度统一离散动画与倒地 blend 的接地偏移。 */
public final class ArzurosGrounding {
    /**
     * Keeps only quads bound to L_Leg_03 or R_Leg_03; if none match, soleHeight returns positive
     * infinity scaled.
     */
    private static final ArzurosBodyBinding.Quad[] FEET = Arrays.stream(ArzurosBodyBinding.QUADS)
            .filter(quad -> Set.of("L_Leg_03", "R_Leg_03").contains(ArzurosAssets.SKELETON.bone(quad.bone()).name()))
            .toArray(ArzurosBodyBinding.Quad[]::new);
    private static final Set<String> LOCOMOTION = Set.of("idle", "upright_idle", "walk", "run", "ride_idle", "ride_run");
    /**
     * Computed once at class load from idle frame 0; it relies on FEET being declared above it,
     * since static fields initialise in order.
     */
    private static final float STANDING_OFFSET = -soleHeight(ArzurosAssets.sample("idle", 0));

    public static float soleHeight(SkeletonPose pose) {
        var world = pose.solve();
        Matrix4f[] matrices = new Matrix4f[ArzurosAssets.SKELETON.size()];
        for (int index = 0; index < matrices.length; index++) {
            matrices[index] = world.matrix(ArzurosAssets.SKELETON.bone(index).name());
        }
        float lowest = Float.POSITIVE_INFINITY;
        Vector3f vertex = new Vector3f();
        Vector3f scratch = new Vector3f();
        for (ArzurosBodyBinding.Quad quad : FEET) {
            for (int corner = 0; corner < 4; corner++) {
                lowest = Math.min(lowest, ArzurosBodyBinding.vertex(quad, corner, matrices, vertex, scratch).y);
            }
        }
        return lowest * ArzurosAssets.MODEL_TO_BLOCKS;
    }

    public static float offset(String action, SkeletonPose pose) {
        if (LOCOMOTION.contains(action)) return STANDING_OFFSET;
        if (action.startsWith("lying_") || Set.of("jump_start", "jump_rise", "jump_air", "jump_land",
                "down", "down_idle", "recover", "death").contains(action)) {
            return -0.09F;
        }
        float sole = soleHeight(pose);
        // The weight rises from 0 at a sole depth of 0.12 to 1 at 0.30 and is then smoothstepped;
        // a sole of -0.21 gives 0.5 both before and after smoothing, landing halfway between 0.21
        // and -0.09, at 0.06.
        float weight = Mth.m_14036_((Math.abs(sole) - 0.12F) / 0.18F, 0, 1);
        weight = weight * weight * (3.0F - 2.0F * weight);
        return Mth.m_14179_(weight, -sole, -0.09F);
    }

    private ArzurosGrounding() {}
}
