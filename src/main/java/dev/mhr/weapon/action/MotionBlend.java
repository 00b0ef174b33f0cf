/*
 * Builds single-pose action clips: freeze samples a clip at a fractional frame index, blend mixes
 * frame 0 of two clips, and reorient turns one clip about the vertical axis. Vectors and scalars
 * are mixed linearly. Rotations are stored as x, y, z, w float arrays and mixed with quaternion
 * slerp. Every result is packed as two identical frames by clip and socket. Because blend and
 * reorient read frame 0 only, they expect clips that freeze has already produced.
 */
package dev.mhr.weapon.action;

import dev.mhr.animation.PoseSampling;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MotionBlend {
    private static float[] array(Quaternionf q) {
        return new float[]{q.x, q.y, q.z, q.w};
    }

    private static Quaternionf q(float[] v) {
        return new Quaternionf(v[0], v[1], v[2], v[3]);
    }

    /**
     * Moves each component of a toward b by fraction t. a is cloned, so the input arrays are left
     * untouched, and b must be at least as long as a. Example: a {0, 2}, b {4, 2} and t 0.25 give
     * {1, 2}.
     */
    private static float[] lerp(float[] a, float[] b, float t) {
        float[] result = a.clone();
        for (int i = 0; i < result.length; i++) result[i] += (b[i] - result[i]) * t;
        return result;
    }

    private static float[] slerp(float[] a, float[] b, float t) {
        // The slerp result is normalized before it is copied back to an array, which keeps
        // interpolated rotations at unit length.
        return array(q(a).slerp(q(b), t).normalize());
    }

    /**
     * The integer part of tick picks the lower frame and the fraction weights the next frame,
     * whose index is clamped to the last frame. On four frames, tick 2.75 mixes frames 2 and 3 by
     * 0.75, and tick 3 returns frame 3. The integer part must itself be a valid frame index.
     */
    private static float[] vector(float[][] frames, float tick) {
        int lower = (int) tick;
        return lerp(frames[lower], frames[Math.min(frames.length - 1, lower + 1)], tick - lower);
    }

    /**
     * Uses the same floor, clamp and fraction sampling as vector, for one value per frame.
     */
    private static float scalar(float[] values, float tick) {
        int lower = (int) tick;
        return values[lower] + (values[Math.min(values.length - 1, lower + 1)] - values[lower])
                * (tick - lower);
    }

    private static float[] rotation(float[][] frames, float tick) {
        int lower = (int) tick;
        return slerp(frames[lower], frames[Math.min(frames.length - 1, lower + 1)], tick - lower);
    }

    /**
     * Tracks are indexed by frame, then by joint. Each joint is slerped between the same pair of
     * frames, and the joint count is taken from frame 0.
     */
    private static float[][] rotations(float[][][] tracks, float tick) {
        float[][] result = new float[tracks[0].length][];
        for (int i = 0; i < result.length; i++) {
            int lower = (int) tick;
            result[i] = slerp(tracks[lower][i],
                    tracks[Math.min(tracks.length - 1, lower + 1)][i], tick - lower);
        }
        return result;
    }

    /**
     * Repeats each value as two identical frames, so interpolating between them yields the same
     * socket at any fraction.
     */
    private static ActionMotion.Socket socket(float[] origin, float[] grip,
            float contact, float[] nativeHand) {
        return new ActionMotion.Socket(new float[][]{origin, origin}, new float[][]{grip, grip},
                new float[]{contact, contact}, nativeHand);
    }

    /**
     * Packs one pose into a clip the same way, with fixed constants in the remaining constructor
     * arguments, so every public method here returns a clip of two identical frames.
     */
    private static ActionMotion.Clip clip(String source, float[][] pose, float[][] spine,
            float[] right, float[] left, float[] root, float support, float[] offset,
            Map<String, ActionMotion.Socket> sockets, boolean sourceAttachment) {
        return new ActionMotion.Clip(source, 1, false,
                new float[][][]{pose, pose}, new float[][][]{spine, spine},
                new float[][]{right, right}, new float[][]{left, left},
                new float[][]{root, root}, new float[]{support, support},
                new float[][]{offset, offset}, sockets, 0, sourceAttachment);
    }

    private MotionBlend() {
    }

    public static ActionMotion.Clip freeze(ActionMotion.Clip clip, float tick) {
        // PoseSampling turns the tick into a fractional frame index from the clip's duration,
        // frame count and loop flag, and every track below is sampled at that index.
        float value = PoseSampling.frame(tick, clip.duration(), clip.frames().length, clip.loop());
        HashMap<String, ActionMotion.Socket> sockets = new HashMap<>();
        for (var entry : clip.sockets().entrySet()) {
            ActionMotion.Socket socket = entry.getValue();
            sockets.put(entry.getKey(), socket(vector(socket.origin(), value), vector(socket.grip(), value),
                    scalar(socket.contact(), value), socket.nativeHandLocal()));
        }
        // The root track is sampled at an index clamped to its own last frame, so a root track
        // shorter than the pose track holds its final value instead of reading past its end.
        return clip(clip.source(), rotations(clip.frames(), value), rotations(clip.spine(), value),
                rotation(clip.rightWeapon(), value), rotation(clip.leftWeapon(), value),
                vector(clip.root(), Math.min(value, clip.root().length - 1)),
                scalar(clip.support(), value), vector(clip.weaponOffset(), value),
                sockets, clip.sourceAttachment());
    }

    public static ActionMotion.Clip blend(ActionMotion.Clip from, ActionMotion.Clip to, float t) {
        // Only frame 0 of each clip is read, so both clips should come from freeze. The spine is
        // fixed at three joints.
        float[][] pose = new float[from.frames()[0].length][], spine = new float[3][];
        for (int i = 0; i < pose.length; i++) pose[i] = slerp(from.frames()[0][i], to.frames()[0][i], t);
        for (int i = 0; i < 3; i++) spine[i] = slerp(from.spine()[0][i], to.spine()[0][i], t);
        HashMap<String, ActionMotion.Socket> sockets = new HashMap<>();
        // Only the left and right sockets are carried over, and both clips must have them, or get
        // returns null and the access that follows throws. The native hand vector is taken from
        // the target clip without mixing.
        for (String hand : List.of("left", "right")) {
            ActionMotion.Socket a = from.sockets().get(hand), b = to.sockets().get(hand);
            sockets.put(hand, socket(lerp(a.origin()[0], b.origin()[0], t), lerp(a.grip()[0], b.grip()[0], t),
                    a.contact()[0] + (b.contact()[0] - a.contact()[0]) * t, b.nativeHandLocal()));
        }
        // t 0 reproduces from and t 1 reproduces to, and the source name and attachment flag
        // always come from to.
        return clip(to.source(), pose, spine, slerp(from.rightWeapon()[0], to.rightWeapon()[0], t),
                slerp(from.leftWeapon()[0], to.leftWeapon()[0], t),
                lerp(from.root()[0], to.root()[0], t),
                from.support()[0] + (to.support()[0] - from.support()[0]) * t,
                lerp(from.weaponOffset()[0], to.weaponOffset()[0], t),
                sockets, to.sourceAttachment());
    }

    public static ActionMotion.Clip reorient(ActionMotion.Clip clip, float yaw) {
        // turn is multiplied on the left of each rotation, so the yaw is applied after the stored
        // rotation, about the vertical axis.
        Quaternionf turn = new Quaternionf().rotationY(yaw);
        // clone copies only the outer array, so joints left unturned share their arrays with the
        // input clip.
        float[][] pose = clip.frames()[0].clone(), spine = new float[3][];
        for (int i = 0; i < pose.length; i++) {
            // Only joints 0 to 5 and joint 10 get the turn, and the rest keep their stored
            // rotation.
            if (i < 6 || i == 10) pose[i] = array(new Quaternionf(turn).mul(q(pose[i])).normalize());
        }
        for (int i = 0; i < 3; i++) spine[i] = array(new Quaternionf(turn).mul(q(clip.spine()[0][i])).normalize());
        HashMap<String, ActionMotion.Socket> sockets = new HashMap<>();
        for (var entry : clip.sockets().entrySet()) {
            ActionMotion.Socket socket = entry.getValue();
            sockets.put(entry.getKey(), socket(rotate(turn, socket.origin()[0]), rotate(turn, socket.grip()[0]),
                    socket.contact()[0], socket.nativeHandLocal()));
        }
        // The root is stored as x and z. It is lifted to a vector with y 0, turned, and split
        // back, so a yaw of π/2 turns root {1, 0} into {0, -1}.
        Vector3f root = turn.transform(new Vector3f(clip.root()[0][0], 0, clip.root()[0][1]));
        // Contact and support scalars pass through unchanged, and only rotations, positions and
        // offsets are turned.
        return clip(clip.source(), pose, spine, array(new Quaternionf(turn).mul(q(clip.rightWeapon()[0]))),
                array(new Quaternionf(turn).mul(q(clip.leftWeapon()[0]))), new float[]{root.x, root.z},
                clip.support()[0], rotate(turn, clip.weaponOffset()[0]), sockets, clip.sourceAttachment());
    }

    private static float[] rotate(Quaternionf q, float[] v) {
        // new Vector3f(float[]) reads the first three elements, so v needs at least three.
        Vector3f result = q.transform(new Vector3f(v));
        return new float[]{result.x, result.y, result.z};
    }
}
