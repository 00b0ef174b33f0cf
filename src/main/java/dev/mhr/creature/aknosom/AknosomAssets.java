/*
 * Loads the Aknosom data once, in the static initializer, from classpath JSON: the hunt config and
 * its tuning section, the geometry stamp, the skeleton, and every action with its motion clip and
 * effect cues. This order is needed because packed clips are checked against the stamp's hashes
 * and decoded against the skeleton. A missing resource, read failure or hash mismatch throws
 * IllegalStateException, so the class fails to initialize. The static lookups read either the
 * built Action records or the raw per-action JSON kept in META and the config.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.UniformMotionCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AknosomAssets {
    /**
     * Paths are absolute on the classpath; a missing resource fails at once rather than yielding a
     * reader over null.
     */
    public static Reader reader(String path) {
        var stream = AknosomAssets.class.getResourceAsStream(path);
        if (stream == null) throw new IllegalStateException("Missing Aknosom resource: " + path);
        return new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    /** Timed effect cue parsed from an action's VFX keys. */
    public record Cue(String id, float start, float end) {}

    /**
     * source, ticks and loop come straight from the action's JSON entry; cues is an immutable list
     * built from its vfx keys.
     */
    public record Action(String key, String source, float ticks, boolean loop, MotionClip clip, List<Cue> cues) {}

    public static final Skeleton SKELETON;
    public static final String GEOMETRY_FINGERPRINT;
    public static final String MODEL_SHA256;
    public static final Map<String, Action> ACTIONS;
    public static final JsonObject CONFIG;
    public static final JsonObject TUNING;
    /**
     * Raw JSON entry per action key, read by the metadata lookups below; it is filled as each
     * entry is read, before that entry's clip is built.
     */
    private static final Map<String, JsonObject> META = new HashMap<>();

    static {
        try (var r = reader("/data/mhr/aknosom/hunt-config.json")) {
            CONFIG = JsonParser.parseReader(r).getAsJsonObject();
            TUNING = CONFIG.getAsJsonObject("tuning");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        try (var r = reader("/data/mhr/aknosom/geometry-stamp.json")) {
            var root = JsonParser.parseReader(r).getAsJsonObject();
            GEOMETRY_FINGERPRINT = root.get("geometry_fingerprint").getAsString();
            // A stamp without model_sha256 leaves this empty, and any packed clip recording
            // another hash is then rejected.
            MODEL_SHA256 = root.has("model_sha256") ? root.get("model_sha256").getAsString() : "";
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        try (var r = reader("/data/mhr/aknosom/skeleton.json")) {
            SKELETON = Skeleton.read(r);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        // Insertion order keeps the actions in the order of actions.json.
        var actions = new LinkedHashMap<String, Action>();
        try (var r = reader("/data/mhr/aknosom/actions.json")) {
            var root = JsonParser.parseReader(r).getAsJsonObject();
            for (var entry : root.entrySet()) {
                var value = entry.getValue().getAsJsonObject();
                META.put(entry.getKey(), value);
                var cues = new ArrayList<Cue>();
                // Every action entry needs a vfx array; ids other than 50-3 and 50-4 add no cue.
                for (var element : value.getAsJsonArray("vfx")) {
                    var vfx = element.getAsJsonObject();
                    // Key frames are divided by three to get the action's time base.
                    if (vfx.get("id").getAsString().equals("50-3")) {
                        for (var keyElement : vfx.getAsJsonArray("keys")) {
                            var key = keyElement.getAsJsonObject();
                            float start = key.get("frame").getAsFloat() / 3.0F;
                            boolean hold = key.get("interpolation").getAsInt() == 1;
                            // Held keys last until the effect's end; every charge cue runs ten more.
                            float end = (hold ? vfx.get("end").getAsFloat() / 3.0F : start) + 10.0f;
                            cues.add(new Cue("mouth_charge", start, end));
                        }
                    } else if (vfx.get("id").getAsString().equals("50-4")) {
                        for (var keyElement : vfx.getAsJsonArray("keys")) {
                            float start = keyElement.getAsJsonObject().get("frame").getAsFloat() / 3.0F;
                            // A flash at frame 15 runs from 5 to 14.
                            cues.add(new Cue("mouth_flash", start, start + 9.0f));
                        }
                    }
                }
                MotionClip clip;
                if (value.has("packed_clip")) {
                    var recordedModel = value.get("binding_model_sha256").getAsString();
                    // A packed clip is accepted only when its recorded model hash equals the
                    // stamp's.
                    if (!MODEL_SHA256.equals(recordedModel)) {
                        throw new IllegalStateException("Aknosom model/clip version mismatch");
                    }
                    // Actions without a geometry binding skip this check.
                    if (value.has("binding_geometry_fingerprint")
                            && !GEOMETRY_FINGERPRINT.equals(value.get("binding_geometry_fingerprint").getAsString())) {
                        throw new IllegalStateException("Aknosom terrain geometry/clip mismatch");
                    }
                    clip = AknosomPackedClips.read(SKELETON, value);
                } else {
                    // Entries without packed_clip load a separate clip file named after the action
                    // key.
                    clip = UniformMotionCodec.read(SKELETON, AknosomAssets.class,
                            "/data/mhr/aknosom/clips/" + entry.getKey() + ".json");
                }
                // source, ticks and loop must be present in every entry; a missing one fails with
                // a NullPointerException.
                actions.put(entry.getKey(), new Action(entry.getKey(), value.get("source").getAsString(),
                        value.get("ticks").getAsFloat(), value.get("loop").getAsBoolean(),
                        clip, List.copyOf(cues)));
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        // The map is wrapped read-only after loading, and each cue list is already an immutable
        // copy.
        ACTIONS = Collections.unmodifiableMap(actions);
    }

    /**
     * Unknown keys fail here with IllegalArgumentException, while the META lookups below fail with
     * a NullPointerException.
     */
    public static Action get(String key) {
        var action = ACTIONS.get(key);
        if (action == null) throw new IllegalArgumentException("Unknown Aknosom action: " + key);
        return action;
    }

    /**
     * role, next and family must exist as strings in the action's entry.
     */
    public static String role(String key) {
        return META.get(key).get("role").getAsString();
    }

    public static String next(String key) {
        return META.get(key).get("next").getAsString();
    }

    public static String family(String key) {
        return META.get(key).get("family").getAsString();
    }

    /**
     * Reads a number from the config's tuning section; an absent key fails with a
     * NullPointerException.
     */
    public static double tuning(String key) {
        return TUNING.get(key).getAsDouble();
    }

    /**
     * An absent windup flag counts as false.
     */
    public static boolean windup(String key) {
        return META.get(key).has("windup") && META.get(key).get("windup").getAsBoolean();
    }

    /** The action whose effects are used for this key; the key itself unless an alias is set. */
    public static String effectAction(String key) {
        return META.get(key).has("effect_alias") ? META.get(key).get("effect_alias").getAsString() : key;
    }

    /** Start offset into the source clip, converted from its start frame; zero when none is set. */
    public static float sourceStart(String key) {
        // For example, a source_start_frame of 45 gives 15.
        return META.get(key).has("source_start_frame")
                ? META.get(key).get("source_start_frame").getAsFloat() / 3.0F : 0.0F;
    }

    /**
     * Scans the config's melee list in order; the first entry whose key matches decides, and no
     * match gives false.
     */
    public static boolean launch(String key) {
        for (var entry : CONFIG.getAsJsonArray("melee")) {
            var value = entry.getAsJsonObject();
            if (value.get("key").getAsString().equals(key)) return value.get("launch").getAsBoolean();
        }
        return false;
    }
}
