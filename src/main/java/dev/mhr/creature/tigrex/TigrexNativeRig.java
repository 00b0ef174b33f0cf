/*
 * Turns Tigrex source animation clips into bone matrices laid out by a fixed native skeleton. A
 * contract read at class load lists the native bones, their parents, rest and reference matrices,
 * the motions and the aliases pointing at them. The constructor checks counts and alias targets
 * and precomputes left/right mirror data. motion() decodes a gzipped clip on first use, checks it
 * against the contract, and keeps it with a bone-name mapping in a 64-entry least-recently-used
 * cache. world() samples keyframes into clip-space world matrices and remaps them into native
 * order and runtime space; runtimeWorld() adds root yaw, origin offset and optional mirroring.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import dev.mhr.resource.NativeMotionCodec;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TigrexNativeRig {
    /**
     * Key times must be ascending for the binary search. Each values row is three floats for
     * position or scale, and four (x, y, z, w) for rotation.
     */
    public record Track(float[] times, float[][] values) {}
    public record Channels(Track pos, Track rot, Track scl) {}
    /**
     * parent indexes the same bones array and must be below the bone's own index, negative for a
     * root. pos and rot are the rest values used when a track is absent.
     */
    public record Bone(String name, int parent, float[] pos, float[] rot) {}
    public record Motion(String name, float frames, Bone[] bones, Map<String, Channels> tracks) {}
    public record Entry(float frames, boolean loop, String sha256, String label) {}
    public record Alias(String source, boolean loop) {}
    public record Term(int b, float[] p) {}
    public record Control(Term[] terms) {}
    public record Panel(String element, int[] controls) {}
    public record MembraneVertex(int texture, int vertex, int panel, float[] bary, int normalSign) {}
    /**
     * Per-bone arrays follow the index order of names. Each matrix row holds 16 floats loaded with
     * JOML's column-major set(float[]).
     */
    public record Contract(String[] names, String[] canonical_names, int[] nativeParents, float[][] nativeLocal,
            float[][] referenceInverse, float sourceScale, float[] shift, float frames_per_second,
            Map<String, Entry> motions, Map<String, Alias> aliases, Control[] controls, Panel[] panels,
            MembraneVertex[] membraneVertices, String model_sha256) {
    }
    public static final Contract CONTRACT = read("native-contract.json", Contract.class);

    private static <Value> Value read(String name, Class<Value> type) {
        try (var stream = Objects.requireNonNull(TigrexNativeRig.class.getResourceAsStream("/data/mhr/tigrex/" + name));
                var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception exception) {
            throw new IllegalStateException("Tigrex source contract " + name, exception);
        }
    }

    /**
     * Access order is on, so get() moves an entry to the end and the first key is the least
     * recently used, which the eviction in motion() relies on.
     */
    private final Map<String, Motion> cache = new LinkedHashMap<>(16, .75f, true);
    private final Map<String, Vector3f> starts = new HashMap<>();
    /**
     * For each clip, slot i holds the clip bone index for contract bone i, or -1. The extra last
     * slot holds the index of the clip's Cog bone.
     */
    private final Map<String, int[]> mappings = new HashMap<>();
    private final Map<String, Integer> rootIndices = new HashMap<>();
    /**
     * "L_Arm" finds "R_Arm" and the reverse. Unprefixed names, or prefixed names whose partner is
     * absent, map to their own index.
     */
    private final int[] opposite = IntStream.range(0, CONTRACT.names().length).map(index -> {
        String name = CONTRACT.names()[index];
        String mirrored = name.startsWith("L_") ? "R_" + name.substring(2)
                : name.startsWith("R_") ? "L_" + name.substring(2) : name;
        int found = java.util.Arrays.asList(CONTRACT.names()).indexOf(mirrored);
        return found < 0 ? index : found;
    }).toArray();
    private final Matrix4f[] local = Arrays.stream(CONTRACT.nativeLocal()).map(value -> new Matrix4f().set(value))
            .toArray(Matrix4f[]::new);
    /**
     * Mirrors across the plane x = shift[0], sending x to 2*shift[0] - x. With shift[0] = 0.5, a
     * point at x = 0.2 lands at 0.8.
     */
    private final Matrix4f reflection =
            new Matrix4f().translation(2f * CONTRACT.shift()[0], 0f, 0f).scale(-1f, 1f, 1f);
    /**
     * Entry i is the opposite bone's referenceInverse, times reflection, times the inverse of bone
     * i's referenceInverse; runtimeWorld applies it on the right.
     */
    private final Matrix4f[] mirrorBasis = new Matrix4f[CONTRACT.names().length];
    private final Set<String> actions;

    /**
     * actions lists motion keys first, then alias keys, in file order with duplicates dropped. The
     * count and alias checks make a mismatched contract fail here rather than on first playback.
     */
    public TigrexNativeRig() {
        LinkedHashSet<String> keys = new LinkedHashSet<>(CONTRACT.motions().keySet());
        keys.addAll(CONTRACT.aliases().keySet());
        this.actions = Collections.unmodifiableSet(keys);
        if (CONTRACT.names().length != 144 || CONTRACT.motions().size() != 401) {
            throw new IllegalStateException("Wrong current Tigrex contract");
        }
        for (Alias alias : CONTRACT.aliases().values()) {
            if (!CONTRACT.motions().containsKey(alias.source())) {
                throw new IllegalStateException("Unknown source alias " + alias.source());
            }
        }
        for (int index = 0; index < mirrorBasis.length; index++) {
            Matrix4f inverse = new Matrix4f().set(CONTRACT.referenceInverse()[index]).invert();
            mirrorBasis[index] = new Matrix4f()
                    .set(CONTRACT.referenceInverse()[opposite[index]])
                    .mul(reflection)
                    .mul(inverse);
        }
    }

    /**
     * Unknown names throw IllegalArgumentException before the try. Every failure inside the try,
     * including the name and frame-count check, is rewrapped as IllegalStateException naming the
     * clip. A cache hit returns at once; mappings and rootIndices were filled on the earlier miss.
     */
    public synchronized Motion motion(String action) {
        Alias alias = CONTRACT.aliases().get(action);
        String source = alias == null ? action : alias.source();
        if (!CONTRACT.motions().containsKey(source)) {
            throw new IllegalArgumentException("Unknown Tigrex source motion " + source);
        }
        Motion cached = cache.get(source);
        if (cached != null) {
            return cached;
        }
        try {
            NativeMotionCodec.Motion decoded = NativeMotionCodec.read(getClass(),
                    "/data/mhr/tigrex/native-clips/" + source + ".json.gz");
            LinkedHashMap<String, Channels> tracks = new LinkedHashMap<>();
            decoded.tracks().forEach((name, value) -> tracks.put(name,
                    new Channels(decodedTrack(value.pos()), decodedTrack(value.rot()), decodedTrack(value.scl()))));
            Bone[] bones = Arrays.stream(decoded.bones())
                    .map(value -> new Bone(value.name(), value.parent(), value.pos(), value.rot()))
                    .toArray(Bone[]::new);
            Motion value = new Motion(decoded.name(), decoded.frames(), bones, tracks);
            if (!value.name().equals(source) || value.frames() != CONTRACT.motions().get(source).frames()) {
                throw new IllegalStateException("Changed source clip " + source);
            }
            cache.put(source, value);
            // A bone absent from the clip gets -1 here, which world() fills from native rest data
            // instead.
            int[] map = new int[CONTRACT.names().length + 1];
            for (int index = 0; index < CONTRACT.names().length; index++) {
                map[index] = sourceIndex(value, CONTRACT.names()[index]);
            }
            map[CONTRACT.names().length] = sourceIndex(value, "Cog");
            mappings.put(source, map);
            rootIndices.put(source, sourceIndex(value, "Root"));
            // The clip just put is the most recent, so it survives. Each evicted key is also
            // dropped from mappings and rootIndices so the three maps stay aligned; starts keeps
            // its entry.
            while (cache.size() > 64) {
                String first = cache.keySet().iterator().next();
                cache.remove(first);
                mappings.remove(first);
                rootIndices.remove(first);
            }
            return value;
        } catch (Exception exception) {
            throw new IllegalStateException("Tigrex source clip " + source, exception);
        }
    }

    private static Track decodedTrack(NativeMotionCodec.Track track) {
        return track == null ? null : new Track(track.times(), track.values());
    }

    public Set<String> actions() { return actions; }
    /**
     * Converts contract frames to seconds: a 60-frame entry at 30 frames per second lasts 2.0 s.
     */
    public double duration(String action) { return entry(action).frames() / CONTRACT.frames_per_second(); }
    /**
     * An alias's own loop flag overrides the flag of the motion it points at.
     */
    public boolean looping(String action) {
        Alias alias = CONTRACT.aliases().get(action);
        return alias == null ? entry(action).loop() : alias.loop();
    }
    private Entry entry(String action) {
        Alias alias = CONTRACT.aliases().get(action);
        // An action that is neither an alias nor a motion throws NullPointerException with the
        // action as its message.
        return Objects.requireNonNull(CONTRACT.motions().get(alias == null ? action : alias.source()), action);
    }

    private static final float[] ONE = {1f, 1f, 1f};
    /**
     * Each thread gets its own buffers. The array sourceWorld returns is therefore overwritten by
     * that thread's next sampling call.
     */
    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);
    private static final class Scratch {
        Matrix4f[] world = new Matrix4f[0];
        final Matrix4f local = new Matrix4f();
        final Vector3f position = new Vector3f();
        final Vector3f scale = new Vector3f();
        final Vector3f point = new Vector3f();
        final Quaternionf rotation = new Quaternionf();
        final Quaternionf target = new Quaternionf();
        void capacity(int count) {
            if (world.length >= count) return;
            world = new Matrix4f[count];
            Arrays.setAll(world, ignored -> new Matrix4f());
        }
    }

    /**
     * Returns the index of the first key time not below time. For times {0, 10, 20} and time 15,
     * binarySearch gives -3 and this returns 2.
     */
    private static int sampleEnd(Track track, float time) {
        int found = Arrays.binarySearch(track.times(), time);
        return found >= 0 ? found : -found - 1;
    }

    /**
     * Times outside the keys clamp to the first or last value, which also keeps end at least 1
     * below. Between keys the result is linear: keys at 0 and 10 with x values 0 and 4 give x = 1
     * at time 2.5.
     */
    private static void sampleVector(Track track, float time, float[] fallback, Vector3f output) {
        if (track == null || track.times().length == 0) {
            output.set(fallback);
            return;
        }
        int last = track.times().length - 1;
        if (time <= track.times()[0]) { output.set(track.values()[0]); return; }
        if (time >= track.times()[last]) { output.set(track.values()[last]); return; }
        int end = sampleEnd(track, time);
        if (time == track.times()[end]) { output.set(track.values()[end]); return; }
        float a = (time - track.times()[end - 1]) / (track.times()[end] - track.times()[end - 1]);
        float[] left = track.values()[end - 1], right = track.values()[end];
        output.set(left[0] + (right[0] - left[0]) * a, left[1] + (right[1] - left[1]) * a,
                left[2] + (right[2] - left[2]) * a);
    }

    /**
     * Uses the same key lookup as sampleVector but interpolates spherically. The fallback, both
     * keys and the result are normalized, and scratch is overwritten.
     */
    private static void sampleRotation(Track track, float time, float[] fallback, Quaternionf output, Quaternionf scratch) {
        float[] first = fallback, second = null;
        float fraction = 0f;
        if (track != null && track.times().length > 0) {
            int last = track.times().length - 1;
            if (time <= track.times()[0]) first = track.values()[0];
            else if (time >= track.times()[last]) first = track.values()[last];
            else {
                int end = sampleEnd(track, time);
                if (time == track.times()[end]) first = track.values()[end];
                else {
                    first = track.values()[end - 1];
                    second = track.values()[end];
                    fraction = (time - track.times()[end - 1]) / (track.times()[end] - track.times()[end - 1]);
                }
            }
        }
        output.set(first[0], first[1], first[2], first[3]).normalize();
        if (second != null) {
            output.slerp(scratch.set(second[0], second[1], second[2], second[3]).normalize(), fraction).normalize();
        }
    }

    /**
     * Makes a single forward pass that multiplies each bone's local TRS matrix onto its parent's
     * world matrix. The parent's matrix is already final because parents must come earlier; a
     * later parent throws.
     */
    private Matrix4f[] sourceWorld(Motion motion, float frame) {
        Scratch state = scratch.get();
        state.capacity(motion.bones().length);
        for (int index = 0; index < motion.bones().length; index++) {
            Bone bone = motion.bones()[index];
            if (bone.parent() >= index) throw new IllegalStateException("Source parent order " + bone.name());
            Channels channels = motion.tracks().get(bone.name());
            sampleVector(channels == null ? null : channels.pos(), frame, bone.pos(), state.position);
            sampleRotation(channels == null ? null : channels.rot(), frame, bone.rot(), state.rotation, state.target);
            sampleVector(channels == null ? null : channels.scl(), frame, ONE, state.scale);
            state.local.translationRotateScale(state.position, state.rotation, state.scale);
            if (bone.parent() < 0) state.world[index].set(state.local);
            else state.world[index].set(state.world[bone.parent()]).mul(state.local);
        }
        return state.world;
    }

    private static int sourceIndex(Motion motion, String name) {
        for (int index = 0; index < motion.bones().length; index++) {
            if (motion.bones()[index].name().equals(name)) return index;
        }
        return -1;
    }

    /**
     * Caches the Cog's frame-zero world position per clip name and throws when a clip has no Cog.
     * That check also keeps the Cog slot in mappings from being -1 by the time world() reads it.
     */
    private synchronized Vector3f start(Motion motion) {
        return starts.computeIfAbsent(motion.name(), ignored -> {
            int root = sourceIndex(motion, "Cog");
            if (root < 0) throw new IllegalStateException("Missing source root " + motion.name());
            return sourceWorld(motion, 0f)[root].getTranslation(new Vector3f());
        });
    }

    public synchronized Vector3f rootPosition(String action, double seconds) {
        return rootPosition(action, seconds, looping(action));
    }

    /**
     * Negative time clamps to zero and non-looping time clamps to the clip. Looping time adds one
     * full-clip Cog displacement per completed cycle. With 40 frames at 30 fps and 3 s, the
     * virtual frame is 90, giving 2 cycles and frame 10, so the result is cog(10) - start + 2 *
     * (cog(40) - start). The final scaling drops height and flips Z.
     */
    public synchronized Vector3f rootPosition(String action, double seconds, boolean loop) {
        if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Nonfinite root time");
        Motion motion = motion(action);
        double virtual = Math.max(0.0, seconds * CONTRACT.frames_per_second());
        long cycles = loop ? (long)Math.floor(virtual / motion.frames()) : 0;
        float frame = (float)(loop ? virtual % motion.frames() : Math.min(virtual, motion.frames()));
        Vector3f initial = start(motion);
        Vector3f point = sourceWorld(motion, frame)[sourceIndex(motion, "Cog")].getTranslation(new Vector3f())
                .sub(initial);
        if (cycles > 0L) {
            Vector3f period = sourceWorld(motion, motion.frames())[sourceIndex(motion, "Cog")]
                    .getTranslation(new Vector3f()).sub(initial);
            point.add(period.mul(cycles));
        }
        return point.mul(CONTRACT.sourceScale(), 0f, -CONTRACT.sourceScale());
    }

    /**
     * Uses only the Root bone's own sampled rotation, not its world matrix, with the frame clamped
     * to the clip. Rotating +Z and taking atan2(x, z) gives the heading about Y: a rotation
     * turning +Z onto +X yields pi/2.
     */
    public synchronized float rootYaw(String action, double seconds) {
        Motion motion = motion(action);
        float frame = (float)Math.max(0, Math.min(motion.frames(), seconds * CONTRACT.frames_per_second()));
        Scratch state = scratch.get();
        Bone root = motion.bones()[rootIndices.get(motion.name())];
        Channels rotation = motion.tracks().get(root.name());
        sampleRotation(rotation == null ? null : rotation.rot(), frame, root.rot(), state.rotation, state.target);
        state.rotation.transform(state.point.set(0f, 0f, 1f));
        return (float)Math.atan2(state.point.x, state.point.z);
    }

    public synchronized Matrix4f[] runtimeWorld(String action, double seconds, boolean loop, boolean mirrored) {
        // Looping time wraps by the clip's duration here. world() is then called with exactFrame
        // true, so it clamps rather than wrapping a second time.
        double sample = loop ? Math.max(0.0, seconds) % duration(action) : seconds;
        float source = rootYaw(action, sample);
        Motion motion = motion(action);
        Vector3f origin = sourceWorld(motion, 0f)[rootIndices.get(motion.name())].getTranslation(new Vector3f());
        Matrix4f[] bind = world(action, sample, true);
        Matrix4f[] result = new Matrix4f[bind.length];
        // Rotates by the root yaw about the vertical axis through (shift[0], shift[2]) rather than
        // the origin.
        Matrix4f pivot = new Matrix4f()
                .translate(CONTRACT.shift()[0], 0f, CONTRACT.shift()[2])
                .rotateY(source)
                .translate(-CONTRACT.shift()[0], 0f, -CONTRACT.shift()[2]);
        for (int index = 0; index < result.length; index++) {
            // Mirroring reads the opposite bone's matrix for each slot. The frame-zero Root offset
            // is subtracted on X but added on Z because world() negates Z.
            Matrix4f local = new Matrix4f(bind[mirrored ? opposite[index] : index]);
            local.m30(local.m30() - origin.x * CONTRACT.sourceScale());
            local.m32(local.m32() + origin.z * CONTRACT.sourceScale());
            Matrix4f value = new Matrix4f(pivot).mul(local);
            if (mirrored) value = new Matrix4f(reflection).mul(value).mul(mirrorBasis[index]);
            result[index] = value;
        }
        return TigrexFootShells.attach(result);
    }

    /**
     * Looping clips wrap unless exactFrame is set; otherwise the frame is clamped to the clip
     * length.
     */
    public synchronized Matrix4f[] world(String action, double seconds, boolean exactFrame) {
        if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Nonfinite source time");
        Motion motion = motion(action);
        float frame = (float)Math.max(0.0, seconds * CONTRACT.frames_per_second());
        frame = looping(action) && !exactFrame ? frame % motion.frames() : Math.min(frame, motion.frames());
        Vector3f initial = start(motion);
        Matrix4f[] world = sourceWorld(motion, frame);
        int[] mapping = mappings.get(motion.name());
        // X and Z are taken relative to the Cog's current position minus its frame-zero position,
        // so the clip's overall travel is removed from the bones. Height is left absolute.
        Vector3f root = world[mapping[CONTRACT.names().length]].getTranslation(new Vector3f()).sub(initial);
        Matrix4f[] result = new Matrix4f[CONTRACT.names().length];
        for (int index = 0; index < result.length; index++) {
            int source = mapping[index];
            // A bone the clip lacks is rebuilt from its parent's result and the contract's rest
            // local matrix, so the parent must come earlier.
            if (source < 0) {
                int parent = CONTRACT.nativeParents()[index];
                if (parent < 0 || parent >= index) {
                    throw new IllegalStateException("Missing native bind parent " + CONTRACT.names()[index]);
                }
                result[index] = new Matrix4f(result[parent]).mul(local[index]); continue;
            }
            // Conjugating by a Z flip converts the clip's world matrix into runtime handedness;
            // the translation is then replaced below.
            Matrix4f matrix = new Matrix4f().scaling(1f, 1f, -1f).mul(world[source]).scale(1f, 1f, -1f);
            Vector3f position = world[source].getTranslation(scratch.get().point);
            matrix.setTranslation((position.x - root.x) * CONTRACT.sourceScale() + CONTRACT.shift()[0],
                    position.y * CONTRACT.sourceScale() + CONTRACT.shift()[1],
                    -(position.z - root.z) * CONTRACT.sourceScale() + CONTRACT.shift()[2]);
            result[index] = matrix;
        }
        return result;
    }
}
