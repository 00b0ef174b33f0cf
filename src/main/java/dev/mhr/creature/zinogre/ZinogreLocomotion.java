/*
 * Helps animate Zinogre walking and running. It sorts action names into start, stop and gait sets.
 * For turning starts and stops, it blends clips recorded at 0, 90 and 180 degrees, whose names are
 * built by prefix(). advance() converts distance moved into clip ticks using each clip's own root
 * travel.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.animation.SkeletonPose;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ZinogreLocomotion {
    static boolean start(String action) { return action.equals("walk_start") || action.equals("run_start"); }
    static boolean stop(String action) { return action.equals("walk_stop") || action.equals("run_stop"); }
    static boolean gait(String action) { return action.equals("walk") || action.equals("run") || action.equals("ride_run"); }

    /**
     * For example, ("walk_start", -0.3, false) gives "walk_start_c_l_". A turn of exactly 0 counts
     * as right.
     */
    private static String prefix(String action, float turn, boolean charged) {
        return action + "_" + (charged ? "d" : "c") + "_" + (turn < 0 ? "l" : "r") + "_";
    }

    static float duration(String action, float turn, boolean charged) {
        String p = prefix(action, turn, charged);
        // Turn is a fraction of a half turn. A turn of 0.75 gives 135°, which lies between the 90
        // and 180 clips with alpha 0.5, so the duration is the midpoint of their lengths.
        float angle = Math.min(180, Math.abs(turn) * 180);
        float alpha = angle % 90 / 90;
        int lower = angle >= 90 ? 90 : 0;
        int upper = lower + 90;
        // At 180° or more the modulo gives alpha 0, so it is forced to 1 to use the 180 clip in
        // full.
        if (angle >= 180) alpha = 1;
        return Mth.m_14179_(alpha, ZinogreAssets.get(p + lower).ticks(), ZinogreAssets.get(p + upper).ticks());
    }

    /** Blends the two nearest turn clips for the angle, then cancels the yaw of the root bone. */
    static SkeletonPose frame(String action, float turn, boolean charged, float age) {
        String prefix = prefix(action, turn, charged);
        float angle = Math.min(180, Math.abs(turn) * 180);
        float alpha = angle % 90 / 90;
        int lower = angle >= 90 ? 90 : 0;
        int upper = lower + 90;
        if (angle >= 180) { lower = 90; alpha = 1; }
        float duration = duration(action, turn, charged);
        // Both clips are sampled at the same fraction of their own lengths, so clips of different
        // lengths stay in step.
        float fraction = Mth.m_14036_(age / duration, 0, 1);
        SkeletonPose a = ZinogreAssets.sample(prefix + lower, fraction * ZinogreAssets.get(prefix + lower).ticks());
        SkeletonPose b = ZinogreAssets.sample(prefix + upper, fraction * ZinogreAssets.get(prefix + upper).ticks());
        SkeletonPose pose = ZinogreTransitions.blend(a, b, alpha);
        int root = ZinogreAssets.SKELETON.index("Root");
        // The root's heading is its rotated -Z axis. The root's position is rotated by the same
        // counter-yaw, so its translation also stays in the unturned frame.
        Vector3f heading = pose.rotation(root).transform(new Vector3f(0, 0, -1));
        float yaw = (float) Math.atan2(-heading.x, -heading.z);
        Quaternionf world = new Quaternionf().rotationY(-yaw);
        pose.rotation(root, new Quaternionf(world).mul(pose.rotation(root)));
        pose.position(root, world.transform(pose.position(root)));
        return pose;
    }

    /** Clip ticks to advance for the distance moved, based on the clip's root travel; clamped to 0..3. */
    static float advance(String action, double speed) {
        ZinogreAssets.Action asset = ZinogreAssets.get(action);
        // Root travel over the whole clip is converted to blocks. Below 0.05 blocks, a flat 0.18
        // per tick for walk or 0.32 otherwise is used instead.
        double clipDistance = asset.clip().rootDelta(0, asset.ticks()).length() * ZinogreAssets.MODEL_TO_BLOCKS;
        if (clipDistance < 0.05) clipDistance = asset.ticks() * (action.equals("walk") ? 0.18 : 0.32);
        // For example, a 40-tick clip that travels 8 blocks, at speed 0.2, advances 0.2 / 8 × 40 =
        // 1 tick.
        return (float) Mth.m_14008_(speed / clipDistance * asset.ticks(), 0, 3);
    }

    private ZinogreLocomotion() {}
}
