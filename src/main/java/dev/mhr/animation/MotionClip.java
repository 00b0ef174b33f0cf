/*
 * Loads an animation clip for one skeleton, either from JSON or from in-memory arrays, and answers
 * time queries against it. Both constructors check the duration, the per-bone rotation and
 * translation tracks, and the timed events. Every query turns a tick into a fractional sample
 * index through PoseSampling.frame, where samples are spread evenly from tick 0 to duration
 * inclusive; looping clips wrap the tick and other clips clamp it. sample and rotation interpolate
 * the bone tracks into poses. rootDelta and events answer over an interval between two ticks, and
 * on looping clips they carry on across cycle boundaries.
 */
package dev.mhr.animation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Animation clip: schema 1, unit quaternion or vector3 tracks, inclusive samples. */
public final class MotionClip {
    private final Skeleton skeleton;
    private final float duration;
    private final boolean loop;
    private final List<Track> tracks;
    /**
     * Root motion samples, three floats per row, read on the same clock as the bone tracks.
     */
    private final float[][] root;
    private final List<Event> events;
    /**
     * Bone is a skeleton index; either array may be null but never both, rotations are XYZW rows
     * and translations XYZ rows.
     */
    private record Track(int bone, float[][] rotations, float[][] translations) {}
    /**
     * Tick is in clip ticks; events returned by events(previous, current) carry the tick shifted
     * by whole loop cycles.
     */
    public record Event(float tick, String id) {}

    public MotionClip(Skeleton skeleton, Reader reader) {
        this.skeleton = skeleton;
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1 || !root.get("skeleton").getAsString().equals(skeleton.id()))
            throw new IllegalArgumentException("Clip schema/skeleton mismatch");
        duration = root.get("duration_ticks").getAsFloat();
        // An absent "loop" key means the clip does not loop.
        loop = root.has("loop") && root.get("loop").getAsBoolean();
        if (!Float.isFinite(duration) || duration <= 0.0f) throw new IllegalArgumentException("Invalid duration");
        var decoded = new ArrayList<Track>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("tracks").entrySet()) {
            JsonObject track = entry.getValue().getAsJsonObject();
            float[][] rotations = track.has("rotations") ? array(track.get("rotations"), 4) : null;
            float[][] translations = track.has("translations") ? array(track.get("translations"), 3) : null;
            if (rotations == null && translations == null)
                throw new IllegalArgumentException("Empty track: " + entry.getKey());
            // Called only to reject zero-length or non-finite quaternions; the raw rows are stored
            // and normalized again whenever they are sampled.
            if (rotations != null) for (float[] q : rotations) PoseSampling.quaternion(q);
            // skeleton.index throws for a track named after a bone the skeleton does not have.
            decoded.add(new Track(skeleton.index(entry.getKey()), rotations, translations));
        }
        tracks = List.copyOf(decoded);
        // Without root motion, two zero rows are used because frame needs at least two samples, so
        // rootDelta is then always zero.
        this.root = root.has("root_motion") ? array(root.get("root_motion"), 3) : new float[][] {{0, 0, 0}, {0, 0, 0}};
        var loadedEvents = new ArrayList<Event>();
        if (root.has("events")) for (JsonElement item : root.getAsJsonArray("events")) {
            JsonObject event = item.getAsJsonObject();
            float tick = event.get("tick").getAsFloat();
            String id = event.get("id").getAsString();
            // && binds tighter than ||, so tick == duration is rejected only on looping clips,
            // where that instant is tick 0 of the next cycle.
            if (!Float.isFinite(tick) || tick < 0 || tick > duration || loop && tick == duration || id.isBlank())
                throw new IllegalArgumentException("Invalid animation event");
            loadedEvents.add(new Event(tick, id));
        }
        // List.sort is stable, so events on the same tick keep their input order.
        loadedEvents.sort(Comparator.comparingDouble(Event::tick));
        events = List.copyOf(loadedEvents);
    }

    /** Builds a clip from in-memory data with the same validation rules as file clips. */
    MotionClip(Skeleton skeleton, float duration, boolean loop,
               Map<String, float[][][]> keyframes, float[][] rootMotion, List<Event> events) {
        this.skeleton = skeleton;
        this.duration = duration;
        this.loop = loop;
        if (!Float.isFinite(duration) || duration <= 0.0f) throw new IllegalArgumentException("Invalid duration");
        var decoded = new ArrayList<Track>();
        for (var entry : keyframes.entrySet()) {
            float[][][] channels = entry.getValue();
            // Index 0 of each channel triple holds rotations and index 1 holds translations;
            // either may be null.
            float[][] rotations = channels[0];
            float[][] translations = channels[1];
            if (rotations == null && translations == null) throw new IllegalArgumentException("Empty track");
            if (rotations != null) for (float[] quaternion : rotations) PoseSampling.quaternion(quaternion);
            decoded.add(new Track(skeleton.index(entry.getKey()), rotations, translations));
        }
        tracks = List.copyOf(decoded);
        // The caller's array is kept as given and needs at least two XYZ rows for rootAt to sample
        // it.
        root = rootMotion;
        var loadedEvents = new ArrayList<>(events);
        for (Event event : loadedEvents) {
            if (!Float.isFinite(event.tick) || event.tick < 0 || event.tick > duration
                    || loop && event.tick == duration || event.id.isBlank())
                throw new IllegalArgumentException("Invalid animation event");
        }
        loadedEvents.sort(Comparator.comparingDouble(Event::tick));
        this.events = List.copyOf(loadedEvents);
    }

    /**
     * Gson reads the element as rows of floats; at least two rows are required, each exactly width
     * long and fully finite, e.g. width 3 accepts [[0,0,0],[0,1,0]] but rejects a single row or a
     * row [0,1].
     */
    private static float[][] array(JsonElement element, int width) {
        float[][] values = new Gson().fromJson(element, float[][].class);
        if (values == null || values.length < 2) throw new IllegalArgumentException("At least two inclusive samples required");
        for (float[] value : values) {
            if (value == null || value.length != width) throw new IllegalArgumentException("Track width mismatch");
            for (float component : value) if (!Float.isFinite(component)) throw new IllegalArgumentException("Non-finite sample");
        }
        return values;
    }

    /**
     * Each track passes its own sample count, so tracks of different lengths still share one
     * clock.
     */
    private float frame(float tick, int count) { return PoseSampling.frame(tick, duration, count, loop); }

    /**
     * frame is never negative, so the cast floors it; b is clamped so the last sample blends with
     * itself. With 5 rows, duration 20 and tick 7, frame is 1.4, giving rows 1 and 2 with t = 0.4.
     */
    private static Vector3f vector(float[][] values, float frame) {
        int a = (int) frame; int b = Math.min(a + 1, values.length - 1);
        return new Vector3f(values[a]).lerp(new Vector3f(values[b]), frame - a);
    }

    /**
     * Starts from the rest pose, so bones without a track keep their offset and identity rotation;
     * translation samples are added to the bone's rest offset, while rotation samples replace the
     * rotation.
     */
    public SkeletonPose sample(float tick) {
        var pose = new SkeletonPose(skeleton);
        for (Track track : tracks) {
            if (track.rotations != null) {
                float frame = frame(tick, track.rotations.length); int a = (int) frame;
                int b = Math.min(a + 1, track.rotations.length - 1);
                pose.rotation(track.bone, PoseSampling.quaternion(track.rotations[a])
                        .slerp(PoseSampling.quaternion(track.rotations[b]), frame - a));
            }
            if (track.translations != null) pose.position(track.bone, skeleton.bone(track.bone).offset()
                    .add(vector(track.translations, frame(tick, track.translations.length))));
        }
        return pose;
    }

    /**
     * Uses the first rotation track of the named bone and returns identity when there is none;
     * unknown names throw.
     */
    public Quaternionf rotation(String name, float tick) {
        int bone = skeleton.index(name);
        for (Track track : tracks) if (track.bone == bone && track.rotations != null) {
            float frame = frame(tick, track.rotations.length); int a = (int) frame;
            int b = Math.min(a + 1, track.rotations.length - 1);
            return PoseSampling.quaternion(track.rotations[a]).slerp(PoseSampling.quaternion(track.rotations[b]), frame - a).normalize();
        }
        return new Quaternionf();
    }

    public float duration() { return duration; }
    /** Samples the root motion curve on the same clock; looping clips accumulate the per-cycle offset. */
    private Vector3f rootAt(float tick) {
        float frame = frame(tick, root.length);
        Vector3f value = vector(root, frame);
        // Looping example: rows (0,0,0) and (0,0,10), duration 20, tick 50 wraps to local 10,
        // giving frame 0.5 and z 5, plus two whole cycles of 10, so z is 25.
        if (loop) value.add(new Vector3f(root[root.length - 1]).sub(new Vector3f(root[0])).mul((float) Math.floor(tick / duration)));
        return value;
    }

    /**
     * Taking the difference of the accumulated curve keeps a looping delta continuous across the
     * seam: with the data above, ticks 18 and 22 give z 9 and 11, a delta of 2.
     */
    public Vector3f rootDelta(float previous, float current) {
        return rootAt(current).sub(rootAt(previous));
    }

    /** Returns exactly the half-open interval `(previous, current]`, including loop repetitions. */
    public List<Event> events(float previous, float current) {
        // Reversed intervals and spans over 100 durations are rejected, which also bounds the
        // number of loop repetitions scanned.
        if (!Float.isFinite(previous) || !Float.isFinite(current) || current < previous
                || current - previous > duration * 100.0f) {
            throw new IllegalArgumentException("Invalid event interval");
        }
        var result = new ArrayList<Event>();
        // Non-looping clips check only repeat 0. Example: duration 20, one event at 5, interval
        // (18, 45] scans repeats 0 to 2 and returns ticks 25 and 45; ascending repeats over sorted
        // events keep the result in tick order.
        int first = loop ? (int) Math.floor(previous / duration) : 0;
        int last = loop ? (int) Math.floor(current / duration) : 0;
        for (int repeat = first; repeat <= last; repeat++) {
            for (Event event : events) {
                float tick = event.tick + repeat * duration;
                if (tick > previous && tick <= current) result.add(new Event(tick, event.id));
            }
        }
        return List.copyOf(result);
    }
}
