/*
 * Loads turn animations from a JSON binding file into a static table when the class loads, and
 * answers duration, yaw, root travel and pose queries for a turn key, posture, variant flag and
 * signed angle. Each family holds three clips with nominal angles of 0, 90 and 180 degrees. Every
 * query goes through blend, which picks a family and two neighbouring clips with a weight, then
 * maps the caller's age onto each clip through one shared duration. The two clips are then mixed,
 * and pose finally rotates the Cog about Y by the negative of the heading rawYaw measures.
 */
package dev.mhr.creature.arzuros;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.SkeletonPose;

import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArzurosTurns {
    /**
     * motion is sampled for poses and root deltas, ticks is the clip length, angle is variant
     * index times 90, and yaws holds the Cog yaw turned since frame 0, so yaws[0] is always 0.
     */
    private record Clip(MotionClip motion, float ticks, float angle, float[] yaws) {}

    private record Blend(Clip before, Clip after, float weight) {}

    /**
     * Keyed by the JSON object keys in file order; blend builds keys such as "combat_up_b_left"
     * and expects every combination it can build to be present.
     */
    private static final Map<String, Clip[]> FAMILIES = new LinkedHashMap<>();

    static {
        try (Reader reader = ArzurosAssets.reader("/data/mhr/arzuros/turn-bindings.json")) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject()
                    .entrySet()) {
                JsonArray choices = entry.getValue().getAsJsonArray();
                Clip[] clips = new Clip[3];
                // Variant i becomes the clip with nominal angle i * 90, so the order of the three
                // bindings matters.
                if (choices.size() != 3) throw new IllegalArgumentException("Arzuros turn tree width");
                for (int variant = 0; variant < 3; variant++) {
                    JsonObject binding = choices.get(variant).getAsJsonObject();
                    float ticks = binding.get("ticks").getAsFloat();
                    JsonObject data = ArzurosPackedClips.data(binding.get("resource").getAsString(), ticks,
                            false, binding.getAsJsonArray("events"));
                    float[][] rotations = new Gson().fromJson(
                            data.getAsJsonObject("tracks").getAsJsonObject("Cog").get("rotations"),
                            float[][].class);
                    float[] yaws = new float[rotations.length];
                    // A Cog track with no frames fails here, and the catch below then aborts class
                    // loading.
                    float previous = quaternionYaw(rotations[0]);
                    // Each frame adds m_14177_ of the change since the previous frame to a running
                    // total rather than storing the raw yaw, so yaws tracks the turn made since
                    // the first frame.
                    for (int frame = 1; frame < rotations.length; frame++) {
                        float current = quaternionYaw(rotations[frame]);
                        yaws[frame] = yaws[frame - 1] + Mth.m_14177_(current - previous);
                        previous = current;
                    }
                    clips[variant] = new Clip(
                            new MotionClip(ArzurosAssets.SKELETON, new StringReader(data.toString())), ticks,
                            variant * 90, yaws);
                }
                FAMILIES.put(entry.getKey(), clips);
            }
        } catch (Exception error) {
            throw new IllegalStateException("Arzuros source turn bindings", error);
        }
    }

    private ArzurosTurns() {}

    /**
     * blend only looks for the "combat_" prefix, so turn_left and turn_right use the "normal_"
     * families.
     */
    public static boolean active(String key) {
        return Set.of("turn_left", "turn_right", "combat_turn_left", "combat_turn_right").contains(key);
    }

    /**
     * A negative angle selects the right family, zero or positive the left. Math.min keeps lower
     * at most 1 so lower + 1 indexes the 180 clip at most: when amount is 1.5, lower is 1 and
     * clips[1] and clips[2] blend with weight 0.5; when amount is 2, lower is 1 and weight is 1.
     */
    private static Blend blend(String key, boolean upright, boolean second, float angle) {
        Clip[] clips = FAMILIES.get((key.startsWith("combat_") ? "combat_" : "normal_")
                + (upright ? "up_" : "low_") + (second ? "b_" : "a_") + (angle < 0 ? "right" : "left"));
        float amount = Mth.m_14036_(Math.abs(angle) / 90.0F, 0.0F, 2.0F);
        int lower = Math.min(1, (int) amount);
        return new Blend(clips[lower], clips[lower + 1], amount - lower);
    }

    /**
     * Compares both variants' poses at age 0 against the incoming pose; the second variant wins
     * only when its cost is strictly lower, so ties keep the first.
     */
    public static boolean second(String key, boolean upright, float angle, SkeletonPose incoming) {
        return ArzurosMoves.poseCost(incoming, pose(key, upright, true, angle, 0.0F))
                < ArzurosMoves.poseCost(incoming, pose(key, upright, false, angle, 0.0F));
    }

    public static float duration(String key, boolean upright, float angle) {
        return duration(key, upright, false, angle);
    }

    /**
     * The two clip lengths are combined by m_14179_ with the blend weight, giving the one span
     * over which both clips are played.
     */
    public static float duration(String key, boolean upright, boolean second, float angle) {
        Blend clips = blend(key, upright, second, angle);
        return Mth.m_14179_(clips.weight, clips.before.ticks, clips.after.ticks);
    }

    /**
     * Scales the caller's age by clip.ticks / duration so the end of the shared span lands on each
     * clip's last tick; for a 40-tick clip in a 50 span, age 25 maps to 20.
     */
    private static float time(Clip clip, float age, float duration) {
        return Mth.m_14036_(age, 0.0F, duration) * clip.ticks / duration;
    }

    /**
     * Transforms the -Z axis by the Cog rotation and takes atan2(-x, -z); an identity rotation
     * gives (0, 0, -1) and so 0 degrees.
     */
    private static float rawYaw(SkeletonPose pose) {
        Vector3f forward = pose.rotation(ArzurosAssets.SKELETON.index("Cog"))
                .transform(new Vector3f(0.0F, 0.0F, -1.0F));
        return (float) Math.toDegrees(Math.atan2(-forward.x, -forward.z));
    }

    private static float quaternionYaw(float[] rotation) {
        return (float) Math.toDegrees(Math.atan2(
                2.0F * (rotation[0] * rotation[2] + rotation[1] * rotation[3]),
                1.0F - 2.0F * (rotation[0] * rotation[0] + rotation[1] * rotation[1])));
    }

    /**
     * Returns the fraction of a clip's own yaw done at age; the 0-degree clip adds none. With 5
     * frames, 20 ticks and age 10, frame is 2.0 and the result is yaws[2] / yaws[4]. When the
     * whole clip turns under 1 degree it uses the time fraction instead, avoiding division by a
     * near-zero total.
     */
    private static float progress(Clip clip, float age) {
        if (clip.angle == 0.0F) return 0.0F;
        float frame = Mth.m_14036_(age / clip.ticks, 0.0F, 1.0F) * (clip.yaws.length - 1);
        int before = (int) frame;
        int after = Math.min(before + 1, clip.yaws.length - 1);
        float end = clip.yaws[clip.yaws.length - 1];
        return Math.abs(end) < 1.0F ? Mth.m_14036_(age / clip.ticks, 0.0F, 1.0F)
                : Mth.m_14179_(frame - before, clip.yaws[before], clip.yaws[after]) / end;
    }

    public static float yaw(String key, boolean upright, float angle, float age) {
        return yaw(key, upright, false, angle, age);
    }

    /**
     * Each clip contributes its nominal angle times its progress, the two are mixed by the weight,
     * and Math.signum restores the caller's direction, since blend used only the absolute angle.
     */
    public static float yaw(String key, boolean upright, boolean second, float angle, float age) {
        Blend clips = blend(key, upright, second, angle);
        float duration = duration(key, upright, second, angle);
        float before = clips.before.angle * progress(clips.before, time(clips.before, age, duration));
        float after = clips.after.angle * progress(clips.after, time(clips.after, age, duration));
        return Math.signum(angle) * Mth.m_14179_(clips.weight, before, after);
    }

    public static Vector3f travel(String key, boolean upright, float angle, float from, float to) {
        return travel(key, upright, false, angle, from, to);
    }

    /**
     * Both clips' root deltas between from and to are taken in the shared time mapping, then
     * lerped by the blend weight.
     */
    public static Vector3f travel(
            String key, boolean upright, boolean second, float angle, float from, float to) {
        Blend clips = blend(key, upright, second, angle);
        float duration = duration(key, upright, second, angle);
        return clips.before.motion.rootDelta(
                        time(clips.before, from, duration), time(clips.before, to, duration))
                .lerp(
                        clips.after.motion.rootDelta(
                                time(clips.after, from, duration), time(clips.after, to, duration)),
                        clips.weight);
    }

    public static SkeletonPose pose(String key, boolean upright, float angle, float age) {
        return pose(key, upright, false, angle, age);
    }

    public static SkeletonPose pose(
            String key, boolean upright, boolean second, float angle, float age) {
        Blend clips = blend(key, upright, second, angle);
        float duration = duration(key, upright, second, angle);
        SkeletonPose before = clips.before.motion.sample(time(clips.before, age, duration));
        SkeletonPose after = clips.after.motion.sample(time(clips.after, age, duration));
        SkeletonPose result = new SkeletonPose(ArzurosAssets.SKELETON);
        // Positions are lerped and rotations slerped bone by bone with the same weight.
        for (int index = 0; index < ArzurosAssets.SKELETON.size(); index++) {
            result.position(index,
                    before.position(index).lerp(after.position(index), clips.weight));
            result.rotation(index,
                    before.rotation(index).slerp(after.rotation(index), clips.weight));
        }
        // Rotates both the Cog position and rotation about Y by the negative of the blended pose's
        // own heading, as rawYaw measures it.
        int cog = ArzurosAssets.SKELETON.index("Cog");
        float yaw = (float) Math.toRadians(-rawYaw(result));
        result.position(cog, result.position(cog).rotateY(yaw));
        result.rotation(cog, new Quaternionf().rotationY(yaw).mul(result.rotation(cog)));
        return result;
    }
}
