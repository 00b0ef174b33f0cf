/*
 * Static helpers shared by clips and poses. They map a tick to a fractional sample index, validate
 * and normalize XYZW quaternions, interpolate rows of quaternions, ease a value, and blend chosen
 * bones of one pose into another.
 */
package dev.mhr.animation;

import java.util.Set;

import org.joml.Quaternionf;

/** Pure quaternion and time helpers. */
public final class PoseSampling {
    /**
     * Clamps to [0,1], then applies 3x² − 2x³: 0.25 gives 0.15625, 0.5 gives 0.5, and the ends
     * stay 0 and 1.
     */
    public static float smooth(float value) { float x = Math.max(0f, Math.min(1f, value)); return x * x * (3f - 2f * x); }

    /** Converts a clip time into an inclusive-sample coordinate; looping clips wrap the time first. */
    public static float frame(float tick, float duration, int samples, boolean loop) {
        if (!Float.isFinite(tick) || !Float.isFinite(duration) || duration <= 0f || samples < 2)
            throw new IllegalArgumentException("Invalid clip time");
        // Looping example: tick 45, duration 20, 5 samples wraps to local 5 and gives frame 1.0; a
        // non-looping tick past duration clamps to samples − 1.
        float local = loop ? tick - (float) Math.floor(tick / duration) * duration
                : Math.max(0f, Math.min(duration, tick));
        return local / duration * (samples - 1);
    }

    /** Interpolates each quaternion between the two frames around a clamped frame coordinate. */
    public static Quaternionf[] sample(float[][][] sequences, float frame) {
        // sequences is indexed [frame][quaternion][xyzw]; every frame row must have at least as
        // many quaternions as the frame chosen as first.
        float bounded = Math.max(0f, Math.min(sequences.length - 1, frame));
        int first = (int) bounded; int second = Math.min(first + 1, sequences.length - 1);
        var result = new Quaternionf[sequences[first].length];
        for (int index = 0; index < result.length; index++) {
            result[index] = quaternion(sequences[first][index])
                    .slerp(quaternion(sequences[second][index]), bounded - first).normalize();
        }
        return result;
    }

    public static Quaternionf quaternion(float[] value) {
        if (value.length != 4) throw new IllegalArgumentException("Expected XYZW quaternion");
        Quaternionf result = new Quaternionf(value[0], value[1], value[2], value[3]);
        // The squared length must reach 1e-12; the result is a new normalized quaternion.
        if (!result.isFinite() || result.lengthSquared() < 1.0e-12f) throw new IllegalArgumentException("Invalid quaternion");
        return result.normalize();
    }

    /** Blends the masked bones of target into a copy of source by the clamped progress. */
    public static SkeletonPose blend(SkeletonPose source, SkeletonPose target, Set<String> bones, float progress) {
        if (source.skeleton() != target.skeleton() || !Float.isFinite(progress))
            throw new IllegalArgumentException("Incompatible pose layer");
        // Bones outside the set stay as in source; the accessors return copies, so lerp and slerp
        // never modify either input pose.
        float weight = Math.max(0f, Math.min(1f, progress));
        SkeletonPose result = source.copy();
        for (String bone : bones) {
            int index = source.skeleton().index(bone);
            result.position(index, source.position(index).lerp(target.position(index), weight));
            result.rotation(index, source.rotation(index).slerp(target.rotation(index), weight));
        }
        return result;
    }

    private PoseSampling() {}
}
