/*
 * Loads per-clip root-motion keyframes from a bundled JSON resource once, during class
 * initialisation, and turns them into horizontal displacements. sample interpolates linearly
 * inside a clip's frame table at a fractional tick. delta takes the difference between two samples
 * and passes it to PoseLibrary.transform with a yaw.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class RootMotion {
    /**
     * Keyed by clip id, with one row per frame. Only components 0 and 2 of each row are read, so
     * every row needs at least three entries.
     */
    private static final Map<String, float[][]> CLIPS = new HashMap<>();

    static {
        try (InputStream in = RootMotion.class.getResourceAsStream("/data/mhr/khezu/root_motion.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            var gson = new Gson();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) CLIPS.put(e.getKey(), gson.fromJson(e.getValue(), float[][].class));
        } catch (Exception error) {
            // A failed load aborts class initialisation, so any later use of RootMotion fails
            // instead of yielding zero motion.
            throw new IllegalStateException("Missing source root motion", error);
        }
    }

    public static Vec3 sample(String id, double tick) {
        // An unknown id gives null here and fails on the next line. An empty clip also throws,
        // because index 0 is read.
        float[][] frames = CLIPS.get(id);
        // Ticks are clamped to the clip. For a 5-frame clip, tick 10 becomes 4 with i = j = 4, and
        // tick 2.25 gives i 2, j 3, a 0.25, which is 75% of frame 2 plus 25% of frame 3.
        double t = Math.max(0.0, Math.min(tick, frames.length - 1));
        int i = (int) t, j = Math.min(i + 1, frames.length - 1);
        double a = t - i;
        return new Vec3(frames[i][0] * (1.0 - a) + frames[j][0] * a, 0,
                frames[i][2] * (1.0 - a) + frames[j][2] * a);
    }

    public static Vec3 delta(String id, double from, double to, float yaw) {
        return PoseLibrary.transform(sample(id, to).m_82546_(sample(id, from)), yaw, 0);
    }
}
