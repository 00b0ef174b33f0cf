/*
 * Turns a turn or quick_turn action with a signed angle into animation data by blending two
 * neighbouring turn clips. clips picks the clip pair and weight from the angle, and time rescales
 * the action's age onto each clip's own length. duration, yaw, frame and travel all interpolate
 * the two clips with that same weight, so they agree for a given action and angle.
 */
package dev.mhr.creature.barroth;

import java.util.Locale;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BarrothTurns {
    public static boolean active(String action) {
        return action.equals("turn") || action.equals("quick_turn");
    }

    private record Blend(BarrothAssets.Clip a, BarrothAssets.Clip b, float weight) {}

    private static float time(String action, BarrothAssets.Clip clip, float age) {
        // Rescales action age to clip time: a 30-tick clip in a 40-tick action is at 15 when the
        // age is 20.
        return age * clip.durationTicks() / BarrothAssets.get(action).ticks();
    }

    // Each turn direction has three consecutive clips covering 0, 90 and 180
    // degrees; the two neighbouring clips are blended by the angle.
    private static Blend clips(String action, float signedDegrees) {
        // The sign of the angle picks the direction's starting clip number, and the action picks
        // between the quick and normal sets.
        int first = action.equals("quick_turn")
                ? signedDegrees >= 0 ? 233 : 242 : signedDegrees >= 0 ? 220 : 229;
        float ninety = Mth.m_14036_(Math.abs(signedDegrees) / 90f, 0f, 2f);
        // ninety is the angle in right angles, clamped to 0..2; lower caps at 1 so the pair never
        // runs past the third clip. For 135 degrees, ninety is 1.5, lower is 1 and the weight is
        // 0.5; for 200 degrees, ninety is 2 and the weight is 1, all on the last clip.
        int lower = Math.min(1, (int) ninety);
        return new Blend(BarrothAssets.get(String.format(Locale.ROOT, "em044_00_%05d",
                first + lower)).clip(), BarrothAssets.get(String.format(Locale.ROOT,
                "em044_00_%05d", first + lower + 1)).clip(), ninety - lower);
    }

    public static float duration(String action, float signedDegrees) {
        Blend clips = clips(action, signedDegrees);
        return Mth.m_14179_(clips.weight, clips.a.durationTicks(), clips.b.durationTicks());
    }

    public static float yaw(String action, float signedDegrees, float age) {
        Blend clips = clips(action, signedDegrees);
        // Both yaws are measured from their clip's first frame, so the result starts at zero.
        float a = clips.a.rootYaw(time(action, clips.a, age)) - clips.a.rootYaw(0f);
        float b = clips.b.rootYaw(time(action, clips.b, age)) - clips.b.rootYaw(0f);
        return Mth.m_14179_(clips.weight, a, b);
    }

    public static BarrothAssets.Frame frame(String action, float signedDegrees, float age) {
        Blend clips = clips(action, signedDegrees);
        float ta = time(action, clips.a, age);
        float tb = time(action, clips.b, age);
        BarrothAssets.Frame blend = clips.b.at(tb)
                .blend(clips.a.at(ta), clips.weight);
        // Root position of the blended first frame; only its x and z are removed below.
        Vector3f zero = clips.b.at(0).blend(clips.a.at(0), clips.weight)
                .positions[BarrothAssets.SKELETON.index("root")];
        // Cancel the clip's own root yaw and horizontal root offset so the
        // root stays in place while turning.
        float rawYaw = Mth.m_14179_(clips.weight, clips.a.rootYaw(ta), clips.b.rootYaw(tb));
        blend.positions[BarrothAssets.SKELETON.index("root")].sub(zero.x, 0f, zero.z)
                .rotateY((float) Math.toRadians(-rawYaw));
        blend.rotations[BarrothAssets.SKELETON.index("root")]
                .premul(new Quaternionf().rotationY((float) Math.toRadians(-rawYaw)));
        return blend;
    }

    public static Vector3f travel(String action, float signedDegrees, float oldAge, float age) {
        Blend clips = clips(action, signedDegrees);
        Vector3f a = clips.a.rootDelta(time(action, clips.a, oldAge), time(action, clips.a, age));
        return a.lerp(clips.b.rootDelta(time(action, clips.b, oldAge),
                time(action, clips.b, age)), clips.weight);
    }

    private BarrothTurns() {}
}
