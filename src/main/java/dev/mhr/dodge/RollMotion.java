/*
 * Loads the roll clips from bundled JSON once, at class initialisation, and answers timing
 * queries. Each clip has a tick duration, a total distance, and a progress curve with one sample
 * per frame. frame maps an age in ticks to a fractional frame index, and distance interpolates the
 * progress curve there and scales the result by distance_blocks. A missing or invalid resource
 * makes class loading fail with IllegalStateException.
 */
package dev.mhr.dodge;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

public final class RollMotion {
    public enum Variant { FIELD, ARMED, BACKWARD }
    /**
     * frames and progress are parallel arrays, and the loader requires them to be equal in length
     * with at least two entries.
     */
    public record Clip(String source, int duration_ticks, float distance_blocks,
                       float[][][] frames, float[] progress) {}

    public static final Clip CLIP;
    private static final Map<String, Clip> ARMED;

    static {
        try (var stream = RollMotion.class.getResourceAsStream("/assets/mhr/player/roll.json")) {
            CLIP = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Clip.class);
            // Two frames are needed for interpolation, and a non-positive duration would break the
            // age-to-frame division.
            if (CLIP.frames.length < 2 || CLIP.frames.length != CLIP.progress.length || CLIP.duration_ticks <= 0)
                throw new IllegalArgumentException("Invalid roll clip");
            try (var armedStream = RollMotion.class.getResourceAsStream("/assets/mhr/player/armed_roll.json")) {
                var root = JsonParser.parseReader(new InputStreamReader(armedStream, StandardCharsets.UTF_8)).getAsJsonObject();
                var clips = new HashMap<String, Clip>();
                // Both names must be present and valid. A missing entry yields a null clip whose
                // field access throws, which fails the whole class.
                for (var name : new String[]{"armed", "backward"}) {
                    var clip = new Gson().fromJson(root.get(name), Clip.class);
                    if (clip.frames.length < 2 || clip.frames.length != clip.progress.length || clip.duration_ticks <= 0)
                        throw new IllegalArgumentException("Invalid " + name + " roll");
                    clips.put(name, clip);
                }
                ARMED = Map.copyOf(clips);
            }
        } catch (Exception e) { throw new IllegalStateException("Missing Rise roll motion", e); }
    }

    /**
     * The FIELD clip length, which HunterRoll.age returns when there is no state.
     */
    public static int duration() { return CLIP.duration_ticks; }
    public static Clip clip(Variant variant) {
        return variant == Variant.FIELD ? CLIP : ARMED.get(variant == Variant.ARMED ? "armed" : "backward");
    }
    public static int duration(Variant variant) { return clip(variant).duration_ticks; }
    public static float frame(Variant variant, float age) {
        var clip = clip(variant);
        // For example, a 20-tick clip with 11 frames at age 5 gives 5/20 = 0.25 times 10, which is
        // frame 2.5.
        return Mth.m_14036_(age / clip.duration_ticks, 0, 1) * (clip.frames.length - 1);
    }
    public static float frame(float age) { return Mth.m_14036_(age / duration(), 0, 1) * (CLIP.frames.length - 1); }
    public static double distance(float age) { return distance(Variant.FIELD, age); }
    public static double distance(Variant variant, float age) {
        var clip = clip(variant);
        float raw = frame(variant, age);
        int index = (int) raw;
        // next is capped at the last index, so the final frame reuses that sample instead of
        // reading past the array.
        int next = Math.min(index + 1, clip.progress.length - 1);
        // The fractional part raw - index weights the two neighbouring progress samples, and the
        // result becomes blocks through distance_blocks.
        return Mth.m_14179_(raw - index, clip.progress[index], clip.progress[next]) * clip.distance_blocks;
    }

    private RollMotion() {}
}
