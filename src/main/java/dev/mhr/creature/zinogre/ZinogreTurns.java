/*
 * Blends Zinogre's turn clips for a requested yaw and measures how far the blended Root bone has
 * turned. clips picks a pair of neighbouring clips and a weight. duration and raw blend their
 * lengths and bone poses at a shared phase. progress compares the Root headings sampled at the
 * start, middle, end and now, and frame removes the Root heading.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.animation.SkeletonPose;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Blends Zinogre's turn clips and measures how far through the turn a pose is. */
public final class ZinogreTurns {
    private record Blend(ZinogreAssets.Action first, ZinogreAssets.Action second, float weight) {}

    private static Blend clips(float yaw, boolean quick, boolean charged) {
        // steps is the turn size in 90-degree units, clamped to 0..2, so the pair is 0/90 or
        // 90/180. For example, yaw -135 gives clips ..._l_90 and ..._l_180 at weight 0.5, and any
        // yaw past 180 plays the 180 clip at full weight.
        float steps = Mth.m_14036_(Math.abs(yaw) / 90.0F, 0.0F, 2.0F);
        int first = Math.min(1, (int) steps);
        String prefix = "turn_" + (quick ? "quick" : "normal") + "_" + (charged ? "d" : "c") + "_"
                + (yaw >= 0.0F ? "r" : "l") + "_";
        return new Blend(ZinogreAssets.get(prefix + first * 90), ZinogreAssets.get(prefix + (first + 1) * 90), steps - first);
    }

    public static float duration(float yaw, boolean quick, boolean charged) {
        Blend value = clips(yaw, quick, charged);
        return Mth.m_14179_(value.weight, value.first.ticks(), value.second.ticks());
    }

    private static SkeletonPose raw(float yaw, boolean quick, boolean charged, float age) {
        Blend spec = clips(yaw, quick, charged);
        // Both clips are sampled at one normalised phase so they stay in step. The blend is
        // written into the first sample, which is then returned.
        float phase = Mth.m_14036_(age / duration(yaw, quick, charged), 0.0F, 1.0F);
        SkeletonPose first = spec.first.clip().sample(phase * spec.first.ticks());
        SkeletonPose second = spec.second.clip().sample(phase * spec.second.ticks());
        for (int bone = 0; bone < ZinogreAssets.SKELETON.size(); bone++) {
            first.position(bone, first.position(bone).lerp(second.position(bone), spec.weight));
            first.rotation(bone, first.rotation(bone).slerp(second.rotation(bone), spec.weight));
        }
        return first;
    }

    private static float yaw(SkeletonPose pose) {
        Vector3f forward = pose.rotation(ZinogreAssets.SKELETON.index("Root")).transform(new Vector3f(0.0F, 0.0F, -1.0F));
        // Heading in radians of the Root's -Z axis; an identity rotation gives 0.
        return (float) Math.atan2(-forward.x, -forward.z);
    }

    public static float progress(float yaw, boolean quick, boolean charged, float age) {
        float total = duration(yaw, quick, charged);
        float start = yaw(raw(yaw, quick, charged, 0.0F));
        float end = Mth.m_14177_((float) Math.toDegrees(yaw(raw(yaw, quick, charged, total)) - start));
        float current = Mth.m_14177_((float) Math.toDegrees(yaw(raw(yaw, quick, charged, age)) - start));
        float middle = Mth.m_14177_((float) Math.toDegrees(yaw(raw(yaw, quick, charged, total * 0.5F)) - start));
        // Near 180 degrees the wrapped end may land on the wrong side, so the mid-turn sign picks
        // the direction. For example, with middle 90 and end -179, the end becomes 179 and a
        // current of -170 becomes 190, which clamps to 1.
        if (Math.abs(end) > 170.0F && Math.abs(middle) > 1.0F) {
            end = Math.copySign(Math.abs(end), middle);
            if (current * middle < 0.0F && Math.abs(current) > 90.0F) current += Math.copySign(360.0F, middle);
        }
        // If the heading changes by less than one degree in total, elapsed time over duration is
        // used instead.
        return Math.abs(end) > 1.0F ? Mth.m_14036_(current / end, 0.0F, 1.0F) : Mth.m_14036_(age / total, 0.0F, 1.0F);
    }

    public static SkeletonPose frame(float yaw, boolean quick, boolean charged, float age) {
        SkeletonPose pose = raw(yaw, quick, charged, age);
        int root = ZinogreAssets.SKELETON.index("Root");
        float forward = yaw(pose);
        // Cancels the Root heading in both rotation and position so the skeleton plays the turn in
        // place.
        pose.rotation(root, new Quaternionf().rotationY(-forward).mul(pose.rotation(root)));
        pose.position(root, pose.position(root).rotateY(-forward));
        return pose;
    }

    private ZinogreTurns() {}
}
