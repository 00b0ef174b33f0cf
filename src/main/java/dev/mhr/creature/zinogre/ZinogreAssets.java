/*
 * Loads the Zinogre skeleton, scale values and action table from bundled resources during class
 * initialization, and serves animation clips keyed by action name. Static initializers run in
 * textual order: the skeleton block runs first, then the scale and fingerprint fields, then the
 * action table. CACHE and CLIP_ALIASES are declared before the action block that fills the alias
 * map. Clips are resolved through aliases, loaded lazily and cached. Native clips are rebuilt into
 * clip JSON after their key times are checked for uniform spacing. The sampling helpers clamp the
 * playback age for actions that do not loop.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.animation.UniformMotionCodec;
import dev.mhr.resource.NativeMotionCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ZinogreAssets {
    public static final Skeleton SKELETON;
    static { try (Reader in = reader("/data/mhr/zinogre/skeleton.json")) { SKELETON = Skeleton.read(in); } catch (IOException e) { throw new IllegalStateException(e); } }

    /**
     * Opens a classpath resource as UTF-8 text and inflates it with GZIP when the name ends in
     * .gz. A missing resource or a bad GZIP header becomes an IllegalStateException. The caller
     * owns the returned reader and must close it.
     */
    public static Reader reader(String name) {
        InputStream input = ZinogreAssets.class.getResourceAsStream(name);
        if (input == null) throw new IllegalStateException("Missing Zinogre resource " + name);
        try { return new InputStreamReader(name.endsWith(".gz") ? new GZIPInputStream(input) : input, StandardCharsets.UTF_8); }
        catch (IOException e) { throw new IllegalStateException(name, e); }
    }
    /**
     * Resolves a bare name under the Zinogre data folder, so "scale" reads
     * /data/mhr/zinogre/scale.json. The root must be a JSON object, or getAsJsonObject throws.
     */
    public static JsonObject json(String name) {
        try (Reader in = reader("/data/mhr/zinogre/" + name + ".json")) { return JsonParser.parseReader(in).getAsJsonObject(); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static final float MODEL_TO_BLOCKS = json("scale").get("model_to_blocks").getAsFloat();
    /**
     * Divides the model scale by a fixed constant; ZinogreBackSlam uses the result to scale its
     * correction cap.
     */
    public static final float WORLD_RATIO = MODEL_TO_BLOCKS / 0.16747268F;
    public static final String GEOMETRY_FINGERPRINT = json("geometry-stamp").get("geometry_fingerprint").getAsString();
    public static final Map<String, Action> ACTIONS;
    /**
     * clip() goes through alias resolution and the cache, so an aliased action shares its target's
     * clip. ticks is the length used for clamping, which need not equal the clip's own duration.
     */
    public record Action(String key, String source, float ticks, boolean loop, boolean nativeClip) { public MotionClip clip() { return ZinogreAssets.clip(key); } }
    private static final Map<String, MotionClip> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> CLIP_ALIASES = new HashMap<>();

    static {
        // A LinkedHashMap keeps the JSON entry order when ACTIONS is iterated.
        LinkedHashMap<String, Action> actions = new LinkedHashMap<>();
        json("actions").entrySet().forEach(entry -> {
            JsonObject data = entry.getValue().getAsJsonObject();
            // native_clip defaults to false when it is absent. A missing source, ticks or loop
            // field fails class initialization.
            actions.put(entry.getKey(), new Action(entry.getKey(), data.get("source").getAsString(), data.get("ticks").getAsFloat(), data.get("loop").getAsBoolean(), data.has("native_clip") && data.get("native_clip").getAsBoolean()));
            if (data.has("alias_of")) CLIP_ALIASES.put(entry.getKey(), data.get("alias_of").getAsString());
        });
        // The powered idle action comes only from its native file. Its ticks are the frame count
        // divided by three, so 90 frames give 30 ticks, and it always loops.
        NativeMotionCodec.Motion poweredIdle = NativeMotionCodec.read(ZinogreAssets.class, "/data/mhr/zinogre/native-clips/idle_powered.json.gz");
        actions.put("idle_powered", new Action("idle_powered", poweredIdle.name(), poweredIdle.frames() / 3.0F, true, true));
        // walk_stop and run_stop take idle's source, a fixed 6-tick length and an alias to idle's
        // clip, replacing any JSON entries with the same keys. This needs an idle entry in
        // actions.json, or actions.get returns null and initialization fails.
        for (String key : List.of("walk_stop", "run_stop")) { actions.put(key, new Action(key, actions.get("idle").source(), 6, false, false)); CLIP_ALIASES.put(key, "idle"); }
        ACTIONS = Collections.unmodifiableMap(actions);
    }
    public static Action get(String key) { return Objects.requireNonNull(ACTIONS.get(key), "Unknown Zinogre action " + key); }
    /**
     * get runs first only to reject unknown keys. Alias chains are then followed before caching,
     * so only the final target key gets a cache entry.
     */
    private static MotionClip clip(String key) { get(key); String alias = CLIP_ALIASES.get(key); if (alias != null) return clip(alias); return CACHE.computeIfAbsent(key, ZinogreAssets::loadClip); }
    // Native clips are converted on load; all others come from uniform clip files.
    private static MotionClip loadClip(String key) {
        if (get(key).nativeClip()) return nativeClip(key);
        return UniformMotionCodec.read(SKELETON, ZinogreAssets.class, "/data/mhr/zinogre/clips/" + key + ".json.gz");
    }
    /**
     * Looping actions pass the age through unchanged, while others clamp it to [0, ticks]. With
     * ticks of 6, an age of 9 samples at 6 and an age of -2 samples at 0.
     */
    private static float sampleAge(String key, float age) { return get(key).loop() ? age : Math.min(Math.max(0, age), get(key).ticks()); }
    public static SkeletonPose sample(String key, float age) { return clip(key).sample(sampleAge(key, age)); }
    /**
     * Returns the clip's own duration without clamping. For walk_stop this is idle's full length,
     * not 6.
     */
    public static float fullTicks(String key) { return clip(key).duration(); }
    public static Quaternionf rootRotation(String key, float age) { return clip(key).rotation("Root", sampleAge(key, age)); }
    /**
     * Both endpoints are clamped the same way, so a span lying wholly past the end of a
     * non-looping action asks for the delta between two equal ages.
     */
    public static Vector3f rootDelta(String key, float from, float to) { return clip(key).rootDelta(sampleAge(key, from), sampleAge(key, to)); }
    // Rebuilds a native motion as clip JSON, adding root motion for all but the powered idle.
    private static MotionClip nativeClip(String key) {
        NativeMotionCodec.Motion nativeClip = NativeMotionCodec.read(ZinogreAssets.class, "/data/mhr/zinogre/native-clips/" + key + ".json.gz");
        JsonObject data = new JsonObject();
        data.addProperty("schema", 1);
        data.addProperty("skeleton", SKELETON.id());
        // Uses the same division by three as the powered idle action's ticks, so the rebuilt clip
        // and its action agree on length.
        data.addProperty("duration_ticks", nativeClip.frames() / 3.0F);
        data.addProperty("loop", get(key).loop());
        JsonObject tracks = new JsonObject();
        Gson gson = new Gson();
        for (Map.Entry<String, NativeMotionCodec.Channels> entry : nativeClip.tracks().entrySet()) {
            SKELETON.index(entry.getKey());
            NativeMotionCodec.Channels channels = entry.getValue();
            JsonObject track = new JsonObject();
            // Scale channels are rejected; only rotations and translations are carried into the
            // clip.
            if (channels.scl() != null) throw new IllegalArgumentException("Unexpected native model scale channel");
            // Key times are checked before the values are written, because the clip JSON stores
            // values without their times.
            if (channels.rot() != null) { uniform(channels.rot(), nativeClip.frames()); track.add("rotations", gson.toJsonTree(channels.rot().values())); }
            if (channels.pos() != null) { uniform(channels.pos(), nativeClip.frames()); track.add("translations", gson.toJsonTree(channels.pos().values())); }
            tracks.add(entry.getKey(), track);
        }
        data.add("tracks", tracks);
        // Every other native clip takes its root motion from a shared file keyed by action name.
        // If the key is missing, Gson stores a JSON null under root_motion.
        if (!key.equals("idle_powered")) {
            try (Reader reader = reader("/data/mhr/zinogre/native-root-motion.json.gz")) { data.add("root_motion", JsonParser.parseReader(reader).getAsJsonObject().get(key)); }
            catch (IOException e) { throw new IllegalStateException(e); }
        }
        // The assembled JSON is serialized and then parsed again by the MotionClip constructor
        // against the same skeleton.
        return new MotionClip(SKELETON, new StringReader(data.toString()));
    }
    /**
     * Requires at least two keys, with key i at frames*i/(n-1) within 0.0001. For 60 frames and 4
     * keys the expected times are 0, 20, 40 and 60, so both ends must be sampled.
     */
    private static void uniform(NativeMotionCodec.Track track, float frames) { if (track.times().length < 2) throw new IllegalArgumentException("Missing inclusive idle samples"); for (int index = 0; index < track.times().length; index++) if (Math.abs(track.times()[index] - frames * index / (track.times().length - 1)) > 0.0001F) throw new IllegalArgumentException("Nonuniform idle keys"); }

    private ZinogreAssets() {}
}
