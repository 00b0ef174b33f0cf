/*
 * Loads Barroth's data resources once, at class initialization: skeleton, scale factors, tuning
 * tables and the named action table. Actions name a source clip. Clips are loaded on demand into a
 * small LRU cache and sampled at an age to build a Frame of per-bone local transforms. Callers may
 * blend a Frame toward another, add a decaying transition offset to it, or mirror it. solve then
 * composes the Frame into a cached world pose. Frame and Clip read SKELETON, so they work only
 * after initialization has finished.
 */
package dev.mhr.creature.barroth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static setup runs in textual order: BEHAVIOR, PARTS, FAMILIES and the CLIPS cache are built
 * before the closing static block assigns SKELETON and the remaining finals. Any missing or
 * unreadable resource makes initialization fail.
 */
public final class BarrothAssets {
    public static final Skeleton SKELETON;
    public static final String GEOMETRY_FINGERPRINT;
    /**
     * Factor from model units to blocks, read from the scale table. stridePerTick uses it to turn
     * root motion into block distances.
     */
    public static final float MODEL_TO_BLOCKS;
    public static final float GROUND_OFFSET;
    public static final float WORLD_RATIO;
    public static final JsonObject TUNING;

    /**
     * Looks the path up on the class's resource path. Paths ending in .gz are gunzipped, and
     * everything is decoded as UTF-8. The caller owns the returned reader and must close it. A
     * missing resource or an unreadable gzip header becomes an IllegalStateException.
     */
    public static Reader reader(String path) {
        InputStream in = BarrothAssets.class.getResourceAsStream(path);
        if (in == null) throw new IllegalStateException("Missing Barroth resource " + path);
        try {
            return new InputStreamReader(
                path.endsWith(".gz") ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(path, exception);
        }
    }

    /**
     * Resolves name to /data/mhr/barroth/<name>.json. The top-level value must be a JSON object,
     * or Gson's getAsJsonObject throws.
     */
    private static JsonObject json(String name) {
        try (Reader r = reader("/data/mhr/barroth/" + name + ".json")) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static final JsonObject BEHAVIOR = json("behavior-tuning");
    public static final JsonObject PARTS = json("parts");
    public static final JsonObject FAMILIES = json("action-families");
    public static final Map<String, Action> ACTIONS;

    /**
     * Maps an `em044_*` clip key to its action family from the action-families
     * table; keys without a family entry, and all other keys, are returned unchanged. */
    public static String family(String key) {
        if (!key.startsWith("em044_")) return key;
        return FAMILIES.has(key) ? FAMILIES.get(key).getAsString() : key;
    }
    /**
     * An action names the clip it plays (source) plus its own tick length and loop flag, which can
     * differ from the clip's own. clip() goes through the shared cache on every call.
     */
    public record Action(String key, String source, float ticks, boolean loop) {
        public Clip clip() { return BarrothAssets.clip(source); }
    }
    /**
     * Fails loudly on unknown keys instead of returning null.
     */
    public static Action get(String key) {
        Action a = ACTIONS.get(key); if (a == null) throw new IllegalArgumentException("Unknown Barroth action " + key); return a;
    }
    /**
     * Access-ordered map: iteration begins at the least recently read entry, which lets clip()
     * evict in LRU order.
     */
    private static final Map<String, Clip> CLIPS = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Synchronized because every caller shares the cache. A packed .bclip resource is preferred,
     * and the gzipped JSON clip is the fallback.
     */
    private static synchronized Clip clip(String name) {
        Clip clip = CLIPS.get(name); if (clip != null) return clip;
        InputStream packed = BarrothAssets.class.getResourceAsStream("/data/mhr/barroth/clips/" + name + ".bclip");
        try { if (packed != null) clip = new Clip(BarrothPackedClips.read(packed));
            else { try (Reader r = reader("/data/mhr/barroth/clips/" + name + ".json.gz")) { clip = new Clip(JsonParser.parseReader(r).getAsJsonObject()); } }}
        catch (IOException exception) { throw new IllegalStateException(exception); }
        // The entry just added is the most recently used, so once the cache reaches 21 entries the
        // oldest-accessed one is the one removed, and the size drops back to 20.
        CLIPS.put(name, clip); if (CLIPS.size() > 20) CLIPS.remove(CLIPS.keySet().iterator().next());
        return clip;
    }
    /**
     * Per-bone local position, scale and rotation, indexed by skeleton bone index. solved caches
     * the world pose; blend and advanceTransition clear it, and mirrored returns a new Frame.
     */
    public static final class Frame {
        private SkeletonPose.WorldPose solved;
        final Vector3f[] positions;
        final Vector3f[] scales;
        final Quaternionf[] rotations;
        public Frame() { positions = new Vector3f[SKELETON.size()]; scales = new Vector3f[SKELETON.size()]; rotations = new Quaternionf[SKELETON.size()]; }
        /**
         * Each bone reads its L_/R_ counterpart, or itself when it has no such counterpart. The
         * counterpart's offset from its bind position is flipped on X and added to this bone's own
         * bind offset, so an R_ bone at offset+(0.2,0.1,0) puts its L_ twin at
         * offset+(-0.2,0.1,0). Negating the quaternion's y and z mirrors the rotation across the
         * YZ plane, and scales are copied.
         */
        public Frame mirrored() { Frame out = new Frame(); for (int i=0;i<positions.length;i++) { String name = SKELETON.bone(i).name();
            String other = name.startsWith("L_") ? "R_"+name.substring(2) : name.startsWith("R_") ? "L_"+name.substring(2) : name;
            int opposite = SKELETON.names().contains(other) ? SKELETON.index(other) : i;
            Vector3f delta = new Vector3f(positions[opposite]).sub(SKELETON.bone(opposite).offset()); out.positions[i] = SKELETON.bone(i).offset().add(-delta.x, delta.y, delta.z);
            Quaternionf q = rotations[opposite]; out.rotations[i] = new Quaternionf(q.x,-q.y,-q.z,q.w); out.scales[i] = new Vector3f(scales[opposite]); } return out; }
        /**
         * Overwrites this frame with previous lerped toward it by t, clamped to 0..1. With t=0.25,
         * previous x=0 and this x=4, the result is x=1. Rotations use slerp. previous must have
         * every bone filled.
         */
        public Frame blend(Frame previous, float t) { solved = null; t = Math.max(0f, Math.min(1f, t)); for (int i=0;i<positions.length;i++) {
            positions[i] = new Vector3f(previous.positions[i]).lerp(positions[i], t); scales[i] = new Vector3f(previous.scales[i]).lerp(scales[i], t);
            rotations[i] = new Quaternionf(previous.rotations[i]).slerp(rotations[i], t); } return this; }
        /**
         * Adds the retained share of the difference between the interrupted pose and the beginning
         * pose. With interrupted x=2, beginning x=1 and retained 0.5, x gains 0.5. The rotation
         * offset interrupted*beginning^-1 is slerped from identity by retained and premultiplied.
         * A null interrupted or retained<=0 leaves the frame and its cache untouched. Otherwise
         * beginning must be non-null.
         */
        public Frame advanceTransition(Frame interrupted, Frame beginning, float retained) { if (interrupted == null || retained <= 0f) return this; solved = null;
            for (int i=0;i<positions.length;i++) { positions[i].add(new Vector3f(interrupted.positions[i]).sub(beginning.positions[i]).mul(retained));
                scales[i].add(new Vector3f(interrupted.scales[i]).sub(beginning.scales[i]).mul(retained));
                Quaternionf offset = new Quaternionf(interrupted.rotations[i]).mul(new Quaternionf(beginning.rotations[i]).invert());
                rotations[i] = new Quaternionf().slerp(offset, retained).mul(rotations[i]).normalize(); } return this; }
        /**
         * Walks bones in index order, composing each local matrix onto its parent's matrix, so
         * every parent must come before its children in the index order. World rotations are
         * accumulated the same way. The result stays cached until the next change.
         */
        public SkeletonPose.WorldPose solve() { if (solved != null) return solved; Matrix4f[] matrices = new Matrix4f[SKELETON.size()]; Quaternionf[] rotationsWorld = new Quaternionf[SKELETON.size()];
            for (int i=0;i<matrices.length;i++) { Matrix4f local = new Matrix4f().translationRotateScale(positions[i], rotations[i], scales[i]);
            int p = SKELETON.bone(i).parent(); matrices[i] = p < 0 ? local : new Matrix4f(matrices[p]).mul(local);
            rotationsWorld[i] = p < 0 ? new Quaternionf(rotations[i]) : new Quaternionf(rotationsWorld[p]).mul(rotations[i]); }
            return solved = SkeletonPose.WorldPose.fromMatrices(SKELETON, matrices, rotationsWorld); }
    }
    /**
     * Keyframe rows are [time, x, y, z] in ticks. Each bone has optional position, rotation
     * (degrees) and scale tracks, and a separate root channel records motion.
     */
    public static final class Clip {
        private record Track(float[][] position, float[][] rotation, float[][] scale) {}
        private final Track[] tracks;
        private final float[][] root;
        private final float duration;
        private final boolean loop;
        private final Vector3f rootOrigin;
        /**
         * Duration must be positive and finite. Every channel is checked. rootOrigin is the root
         * bone's bind offset plus its position at the first key, or the offset alone when the root
         * has no track.
         */
        Clip(JsonObject data) {
            tracks = new Track[SKELETON.size()];
            Gson gson = new Gson();
            duration = data.get("duration_ticks").getAsFloat(); loop = data.get("loop").getAsBoolean();
            if (duration <= 0 || !Float.isFinite(duration)) throw new IllegalArgumentException("Invalid clip duration");
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tracks").entrySet())
                tracks[SKELETON.index(e.getKey())] = gson.fromJson(e.getValue(), Track.class);
            root = gson.fromJson(data.get("root"), float[][].class); validate(root);
            for (Track t : tracks) if (t != null) { validate(t.position); validate(t.rotation); validate(t.scale); }
            Track rt = tracks[SKELETON.index("root")];
            rootOrigin = SKELETON.bone(SKELETON.index("root")).offset().add(rt == null ? new Vector3f() : channel(rt.position, 0, 0));
        }
        /**
         * A null channel is allowed. Every row needs exactly four finite values, and key times
         * must never decrease, though equal times are allowed.
         */
        private static void validate(float[][] keys) { if (keys == null) return; float previous = -Float.MAX_VALUE;
            for (float[] row : keys) { if (row.length != 4 || row[0] < previous) throw new IllegalArgumentException("Invalid channel"); for (float v : row) if (!Float.isFinite(v)) throw new IllegalArgumentException("Non-finite channel"); previous = row[0]; } }
        /**
         * Binary search finds the last key at or before t, then interpolates linearly toward the
         * next key. With keys 0:(0,0,0) and 10:(10,0,0), t=4 gives lo=0, u=0.4 and (4,0,0). A time
         * before the first key clamps to it, the last key or a zero-length gap returns key a, and
         * a null or empty channel returns fallback in all three components.
         */
        private static Vector3f channel(float[][] keys, float t, float fallback) {
            if (keys == null || keys.length == 0) return new Vector3f(fallback); int lo=0, hi=keys.length-1;
            while (lo < hi) { int mid=(lo+hi+1)>>>1; if (keys[mid][0] <= t) lo=mid; else hi=mid-1; }
            float[] a=keys[lo], b=keys[Math.min(lo+1,keys.length-1)]; float u=b[0]>a[0]?Math.max(0f,Math.min(1f,(t-a[0])/(b[0]-a[0]))):0f;
            return new Vector3f(a[1]+(b[1]-a[1])*u,a[2]+(b[2]-a[2])*u,a[3]+(b[3]-a[3])*u);
        }
        /**
         * Looping clips wrap into [0,duration) even for negative ages: age -2 with duration 10
         * gives 8. Other clips clamp to [0,duration].
         */
        public Frame sample(float age) { float t = loop ? ((age % duration) + duration) % duration : Math.max(0f, Math.min(duration, age)); return at(t); }
        /**
         * A held or non-looping clip caps the time at duration but not below zero. The root then
         * loses its origin on X and Z (Y is kept), is rotated about Y by the negated root-track
         * yaw, and has that same Y rotation premultiplied onto its orientation.
         */
        public Frame oriented(float age, boolean held) { float t = held ? Math.min(duration,age) : loop ? ((age % duration) + duration) % duration : Math.min(duration, age);
            Frame frame = at(t); int rootIndex = SKELETON.index("root"); float yaw = (float) Math.toRadians(-rootYaw(t));
            frame.positions[rootIndex].sub(rootOrigin.x, 0f, rootOrigin.z).rotateY(yaw);
            frame.rotations[rootIndex].premul(new Quaternionf().rotationY(yaw)); return frame; }
        /**
         * Bones without a track keep their bind offset, unit scale and identity rotation. Rotation
         * channels are degrees, converted to radians and applied in Z, Y, X order.
         */
        public Frame at(float t) { Frame f=new Frame(); for (int i=0;i<tracks.length;i++) { Track row = tracks[i]; f.positions[i]=SKELETON.bone(i).offset();
            f.scales[i]=new Vector3f(1); f.rotations[i]=new Quaternionf(); if (row == null) continue;
            f.positions[i].add(channel(row.position,t,0)); f.scales[i]=channel(row.scale,t,1);
            Vector3f a=channel(row.rotation,t,0).mul(.017453292f); f.rotations[i].rotationZYX(a.z,a.y,a.x); } return f; }
        /**
         * For looping clips, root motion builds up: whole cycles times one cycle's displacement,
         * plus the sample within the current cycle. With duration 10, a cycle moving (4,0,0) and
         * age 25, that is 2 cycles plus the sample at 5, i.e. channel(5)+(8,0,0).
         */
        private Vector3f rootAt(float age) { if (!loop) return channel(root, Math.max(0f,Math.min(duration,age)),0f); float cycles=(float)Math.floor(age/duration), t=age-cycles*duration;
            return channel(root,t,0f).add(channel(root,duration,0f).sub(channel(root,0f,0f)).mul(cycles)); }
        public Vector3f rootDelta(float from, float to) { return rootAt(to).sub(rootAt(from)); }
        public float durationTicks() { return duration; }
        /**
         * Y component of the root rotation track in degrees, clamped to the clip's range but never
         * wrapped, even for looping clips.
         */
        public float rootYaw(float age) { Track track = tracks[SKELETON.index("root")]; return track == null ? 0f : channel(track.rotation, Math.max(0f,Math.min(duration,age)), 0f).y; }
        /**
         * Straight-line root displacement over one cycle, per tick, in blocks: 4 model units over
         * 10 ticks with MODEL_TO_BLOCKS 0.5 gives 0.2.
         */
        public float stridePerTick() { return rootDelta(0f, duration).length() / duration * MODEL_TO_BLOCKS; }
    }
    private BarrothAssets() {}
    static {
        try (Reader r = reader("/data/mhr/barroth/skeleton.json")) { SKELETON = Skeleton.read(r); } catch (IOException e) { throw new IllegalStateException(e); }
        GEOMETRY_FINGERPRINT = json("geometry-stamp").get("geometry_fingerprint").getAsString();
        JsonObject scale=json("scale"); MODEL_TO_BLOCKS=scale.get("model_units_to_blocks").getAsFloat();
        WORLD_RATIO = MODEL_TO_BLOCKS / 0.12560451f; GROUND_OFFSET=scale.get("ground_offset_blocks").getAsFloat(); TUNING = json("tuning");
        // Builds the table in layers. "actions" entries come first, then "catalog" entries keyed
        // and sourced by their own name, replacing any equal key. The fixed aliases then copy
        // ticks from catalog clips, which must already be present or initialization fails.
        LinkedHashMap<String, Action> actions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json("actions").entrySet()) { JsonObject a=e.getValue().getAsJsonObject();
            actions.put(e.getKey(), new Action(e.getKey(), a.get("source").getAsString(), a.get("ticks").getAsFloat(), a.get("loop").getAsBoolean())); }
        for (Map.Entry<String, JsonElement> e : json("catalog").entrySet()) { JsonObject a=e.getValue().getAsJsonObject();
            actions.put(e.getKey(), new Action(e.getKey(), e.getKey(), a.get("ticks").getAsFloat(), a.get("loop").getAsBoolean())); }
        actions.put("turn", new Action("turn", "em044_00_00222", actions.get("em044_00_00222").ticks(), false));
        actions.put("backstep", new Action("backstep", "em044_00_07002", actions.get("em044_00_07002").ticks(), false));
        actions.put("quick_turn", new Action("quick_turn", "em044_00_00235", actions.get("em044_00_00235").ticks(), false));
        actions.put("idle_alt", new Action("idle_alt", "em044_00_00004_Loop", actions.get("em044_00_00004_Loop").ticks(), true));
        actions.put("refresh", new Action("refresh", "em044_00_04100", actions.get("em044_00_04100").ticks(), false));
        // Each behavior name points at an existing action key, which may be an earlier behavior
        // entry, since Gson keeps object order. It copies that action's source, ticks and loop
        // flag. An unknown target throws.
        for (Map.Entry<String, JsonElement> e : json("behavior-actions").entrySet()) {
            Action source = actions.get(e.getValue().getAsString());
            if (source == null) throw new IllegalStateException("Missing behavior clip " + e);
            actions.put(e.getKey(), new Action(e.getKey(), source.source(), source.ticks(), source.loop())); }
        // Read-only view, so the table cannot change after initialization.
        ACTIONS = Collections.unmodifiableMap(actions);
    }
}
