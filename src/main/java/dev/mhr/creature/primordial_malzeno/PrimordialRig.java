/*
 * Loads a retargeting contract and an action table from JSON resources and turns native motion
 * clips into world matrices for the target skeleton. The main path is matrices(): it looks up an
 * Action and fetches its Clip, plus an optional wing overlay, through a synchronized
 * access-ordered cache. It then samples and retargets each bone's local channels into target bind
 * axes and composes them down the parent chain. Finally it cancels the Cog's horizontal drift, and
 * may yaw, mirror and ground the pose. Every hierarchy walk assumes parent indices precede child
 * indices, which the constructor and clip() check. Static fields initialize in textual order, so
 * INSTANCE is built after DATA and ACTIONS but before HEAD_DRIVERS and SKELETON are assigned.
 */
package dev.mhr.creature.primordial_malzeno;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import dev.mhr.animation.PoseSampling;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.resource.NativeMotionCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class PrimordialRig {
    /**
     * Per-bone arrays are parallel and indexed like names. Each matrix row holds 16 floats that
     * Matrix4f.set reads in column-major order, and nativeParents gives the parent index or a
     * negative value for a root.
     */
    public record Contract(String modelHash, String[] names, float sourceScale, float[] shift,
                           int[] nativeParents, float[][] nativeLocal,
                           float[][] referenceInverse, float[][] sourceInverse) {}

    /**
     * source names the base clip and wing names the overlay clip, which is loaded only for form
     * above 0. mirror reflects the whole pose, and wingMirror is compared with mirror so the
     * overlay is side-swapped only when exactly one of them is set.
     */
    public record Action(String source, String wing, boolean mirror, boolean wingMirror, float frames, boolean loop,
                         float speed, String fsm, JsonArray events,
                         Integer stanceStart, Integer stanceEnd, JsonArray stanceTimed) {
        /**
         * Frames run at three per tick, so a 90-frame clip lasts 30 ticks.
         */
        public float ticks() { return frames / 3f; }
    }

    public static final Contract DATA = read("/data/mhr/primordial_malzeno/native-contract.json", Contract.class);
    public static final Map<String, Action> ACTIONS = readActions();
    public static final Skeleton SKELETON;
    /**
     * Constructed before HEAD_DRIVERS and SKELETON are assigned, so the constructor may use only
     * DATA and the instance arrays.
     */
    public static final PrimordialRig INSTANCE = new PrimordialRig();

    /**
     * A missing resource fails with a NullPointerException carrying the path, and read errors are
     * rethrown as IllegalStateException with the path as the message.
     */
    public static <T> T read(String path, Class<T> type) {
        try (InputStream raw = Objects.requireNonNull(PrimordialRig.class.getResourceAsStream(path), path);
             InputStreamReader reader = new InputStreamReader(raw, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException error) {
            throw new IllegalStateException(path, error);
        }
    }

    /**
     * Merges the base table with the terrain and riding tables, keeping the files' insertion
     * order. A key defined twice across tables aborts loading instead of one entry silently
     * replacing the other.
     */
    private static Map<String, Action> readActions() {
        try (InputStreamReader r = new InputStreamReader(Objects.requireNonNull(
                PrimordialRig.class.getResourceAsStream("/data/mhr/primordial_malzeno/actions.json")),
                StandardCharsets.UTF_8)) {
            Map<String, Action> map = new Gson().fromJson(r, new TypeToken<LinkedHashMap<String, Action>>(){}.getType());
            try (InputStreamReader terrain = new InputStreamReader(Objects.requireNonNull(
                    PrimordialRig.class.getResourceAsStream("/data/mhr/primordial_malzeno/ride-terrain-actions.json")),
                    StandardCharsets.UTF_8)) {
                Map<String, Action> phases = new Gson().fromJson(terrain,
                        new TypeToken<LinkedHashMap<String, Action>>(){}.getType());
                for (var entry : phases.entrySet()) {
                    if (map.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                        throw new IllegalStateException("Duplicate terrain action " + entry.getKey());
                    }
                }
            }
            try (InputStreamReader riding = new InputStreamReader(Objects.requireNonNull(
                    PrimordialRig.class.getResourceAsStream("/data/mhr/primordial_malzeno/ride-native-actions.json")),
                    StandardCharsets.UTF_8)) {
                Map<String, Action> phases = new Gson().fromJson(riding,
                        new TypeToken<LinkedHashMap<String, Action>>(){}.getType());
                for (var entry : phases.entrySet()) {
                    if (map.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                        throw new IllegalStateException("Duplicate riding action " + entry.getKey());
                    }
                }
            }
            // Callers get a read-only view.
            return Collections.unmodifiableMap(map);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * first holds the clip's world matrices at frame 0 with no overlay; root motion and placement
     * measure against it.
     */
    private record Clip(NativeMotionCodec.Motion motion, Map<String, Integer> names, Matrix4f[] first) {}
    /**
     * Access-ordered, so get() moves an entry to the end and the iteration head is always the
     * least recently used clip.
     */
    private final Map<String, Clip> clips = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Target bind world matrices, each the inverse of its referenceInverse row.
     */
    private final Matrix4f[] bind = new Matrix4f[DATA.names.length];
    /**
     * Index of each target bone's L_/R_ counterpart, or the bone itself.
     */
    private final int[] opposite = new int[DATA.names.length];
    /**
     * Source bind world matrices, each the inverse of its sourceInverse row.
     */
    private final Matrix4f[] sourceBind = new Matrix4f[DATA.names.length];
    /**
     * Target bind locals relative to the parent's bind.
     */
    private final Matrix4f[] targetLocal = new Matrix4f[DATA.names.length];
    /**
     * Target bone name to index; clip bones find their source binds through it by name.
     */
    private final Map<String, Integer> targetNames = new HashMap<>();
    /**
     * Maps the roll of a source bone through input/output breakpoints onto a target joint's roll.
     */
    private record JointDriver(String target, String source, int inputAxis, int outputAxis,
                               int mode, float[] input, float[] output) {}
    private static final JointDriver[] HEAD_DRIVERS = read(
            "/data/mhr/primordial_malzeno/head-joint-drivers.json", JointDriver[].class);
    static {
        // Skeleton bones carry only a name and parent index; the remaining fields are zero.
        ArrayList<Skeleton.Bone> bones = new ArrayList<>();
        for (int i = 0; i < DATA.names.length; i++)
            bones.add(new Skeleton.Bone(DATA.names[i], DATA.nativeParents[i], 0, 0, 0));
        SKELETON = new Skeleton("mhr:primordial_malzeno", bones);
    }

    private PrimordialRig() {
        for (int i = 0; i < bind.length; i++) {
            bind[i] = new Matrix4f().set(DATA.referenceInverse[i]).invert();
            String n = DATA.names[i]; sourceBind[i] = new Matrix4f().set(DATA.sourceInverse[i]).invert();
            targetNames.put(n, i);
            // Swaps an L_ or R_ prefix, so L_X pairs with R_X. Unprefixed names, and names whose
            // counterpart is absent (indexOf returns -1), map to themselves.
            String other = n.startsWith("L_") ? "R_" + n.substring(2) : n.startsWith("R_") ? "L_" + n.substring(2) : n;
            opposite[i] = Arrays.asList(DATA.names).indexOf(other); if (opposite[i] < 0) opposite[i] = i;
        }
        for (int i = 0; i < bind.length; i++) {
            int parent = DATA.nativeParents[i];
            // Each parent index must be lower than the child's, so every forward loop that
            // composes parent before child sees a finished parent matrix. A root with a negative
            // parent passes.
            if (parent >= i) throw new IllegalStateException("Unordered target bind " + DATA.names[i]);
            // A root local is its bind itself; any other local is the parent bind's inverse times
            // the bone's own bind.
            targetLocal[i] = parent < 0 ? new Matrix4f(bind[i])
                    : new Matrix4f(bind[parent]).invert().mul(bind[i]);
        }
    }

    /**
     * Returns the cached clip or decodes it from the gzipped resource. It is synchronized because
     * the access-ordered map is reordered even by reads.
     */
    private synchronized Clip clip(String source) {
        Clip found = clips.get(source);
        if (found != null) return found;
        NativeMotionCodec.Motion m = NativeMotionCodec.read(getClass(),
                "/data/mhr/primordial_malzeno/native-clips/" + source + ".json.gz");
        HashMap<String, Integer> names = new HashMap<>();
        for (int i = 0; i < m.bones().length; i++) {
            NativeMotionCodec.Bone b = m.bones()[i];
            // Same ordering rule as the target skeleton, needed by source() and cog().
            if (b.parent() >= i) throw new IllegalStateException("Unordered native bone " + b.name());
            names.put(b.name(), i);
        }
        // Built in two steps because source() needs the motion and name map before first can
        // exist. source() never reads first, so null is harmless there.
        found = new Clip(m, Map.copyOf(names), null);
        found = new Clip(m, found.names, source(found, null, 0));
        clips.put(source, found);
        while (clips.size() > 40) clips.remove(clips.keySet().iterator().next());
        return found;
    }
    public synchronized int cacheSize() { return clips.size(); }

    public static Action action(String key) {
        // Unknown keys fail fast instead of returning null.
        Action a = ACTIONS.get(key); if (a == null) throw new IllegalArgumentException("Unknown Primordial action " + key); return a;
    }

    /**
     * Binary search for the last key time not after f, or 0 when f precedes every key; the upper
     * midpoint keeps the range shrinking. With times [0,10,20] and f=15, m=1 moves lo to 1, then
     * m=2 moves hi to 1, so the result is 1.
     */
    private static int floor(float[] t, float f) {
        int lo = 0, hi = t.length - 1;
        while (lo < hi) { int m = (lo + hi + 1) >>> 1; if (t[m] <= f) lo = m; else hi = m - 1; }
        return lo;
    }

    /**
     * Linearly interpolates component k between the bracketing keys. A null track yields fallback,
     * and at the last key or two equal times u is 0, so the value holds. With times [0,10], values
     * 2 and 6 and f=5, u=0.5 gives 4.
     */
    private static float mix(NativeMotionCodec.Track t, float f, int k, float fallback) {
        if (t == null) return fallback;
        int a = floor(t.times(), f), b = Math.min(a + 1, t.times().length - 1);
        float u = t.times()[b] > t.times()[a] ? Math.max(0, Math.min(1, (f - t.times()[a])
                / (t.times()[b] - t.times()[a]))) : 0;
        return t.values()[a][k] + (t.values()[b][k] - t.values()[a][k]) * u;
    }

    /**
     * Same bracketing as mix, but slerps between key quaternions; a missing track returns the bind
     * rotation.
     */
    private static Quaternionf rotation(NativeMotionCodec.Track t, float f, float[] fallback) {
        if (t == null) return PoseSampling.quaternion(fallback);
        int a = floor(t.times(), f), b = Math.min(a + 1, t.times().length - 1);
        float u = t.times()[b] > t.times()[a] ? Math.max(0, Math.min(1, (f - t.times()[a])
                / (t.times()[b] - t.times()[a]))) : 0;
        return PoseSampling.quaternion(t.values()[a]).slerp(PoseSampling.quaternion(t.values()[b]), u).normalize();
    }

    /** Wing, film and wing-branch bones; these may take their channels from the wing overlay clip. */
    private static boolean wing(String n) {
        return n.contains("Wing") || n.contains("Film") || n.contains("Waitwing");
    }

    /**
     * Wing arm bones keep their target bind translation in retargetLocals.
     */
    private static boolean wingArm(String n) {
        return n.startsWith("L_WingArm_") || n.startsWith("R_WingArm_");
    }

    /**
     * Frame-0, overlay-free form used to build Clip.first.
     */
    private Matrix4f[] source(Clip base, Clip overlay, float frame) {
        return source(base, overlay, frame, false);
    }

    /**
     * Builds native-space world matrices for every clip bone. Wing bones take channels and bind
     * fallbacks from the overlay when it has a track for them, and with mirrorOverlay the
     * counterpart side's track is used.
     */
    private Matrix4f[] source(Clip base, Clip overlay, float frame, boolean mirrorOverlay) {
        NativeMotionCodec.Motion m = base.motion;
        Matrix4f[] world = new Matrix4f[m.bones().length];
        for (int i = 0; i < world.length; i++) {
            NativeMotionCodec.Bone b = m.bones()[i];
            NativeMotionCodec.Channels c = m.tracks().get(b.name());
            String overlayName = mirrorOverlay ? (b.name().startsWith("L_") ? "R_" + b.name().substring(2)
                    : b.name().startsWith("R_") ? "L_" + b.name().substring(2) : b.name()) : b.name();
            boolean layered = overlay != null && wing(b.name())
                    && overlay.motion.tracks().containsKey(overlayName);
            NativeMotionCodec.Bone sampled = layered
                    ? overlay.motion.bones()[overlay.names.get(overlayName)] : b;
            if (layered) c = overlay.motion.tracks().get(overlayName);
            NativeMotionCodec.Track p = c == null ? null : c.pos();
            NativeMotionCodec.Track s = c == null ? null : c.scl();
            Quaternionf q = rotation(c == null ? null : c.rot(), frame, sampled.rot());
            Matrix4f local = new Matrix4f().translationRotateScale(
                    mix(p, frame, 0, sampled.pos()[0]), mix(p, frame, 1, sampled.pos()[1]), mix(p, frame, 2, sampled.pos()[2]),
                    q.x, q.y, q.z, q.w,
                    mix(s, frame, 0, 1), mix(s, frame, 1, 1), mix(s, frame, 2, 1));
            if (layered && mirrorOverlay) {
                Matrix4f otherBind = new Matrix4f().translationRotate(new Vector3f(sampled.pos()),
                        PoseSampling.quaternion(sampled.rot()));
                Matrix4f ownBind = new Matrix4f().translationRotate(new Vector3f(b.pos()),
                        PoseSampling.quaternion(b.rot()));
                Matrix4f reflection = new Matrix4f().scaling(-1, 1, 1);
                // Re-expresses the counterpart's local in this bone's frame by reflecting x around
                // the counterpart's bind delta and then applying the bone's own bind. At the
                // counterpart's bind pose the product collapses to ownBind, because the two
                // reflections cancel.
                local = ownBind.mul(reflection).mul(otherBind.invert()).mul(local).mul(reflection);
            }
            // Parents are always earlier in the array, so world[parent] is already complete.
            world[i] = b.parent() < 0 ? local : new Matrix4f(world[b.parent()]).mul(local);
        }
        return world;
    }

    /**
     * Negative ticks count as 0, looped actions wrap, and other actions stop at the last frame.
     * With 60 frames and tick 25 (75 frames), a loop gives frame 15 and a one-shot gives frame 60.
     */
    private static float frame(Action a, float tick) {
        float f = Math.max(0, tick) * 3f; return a.loop ? f % a.frames : Math.min(f, a.frames);
    }

    /**
     * Computes only the Cog's world matrix by collecting its ancestor chain and multiplying
     * root-first, which avoids a full source() pass. Overlays are ignored.
     */
    private Matrix4f cog(Clip c, float frame) {
        int index = c.names.get("Cog");
        ArrayList<Integer> chain = new ArrayList<>();
        for (int i = index; i >= 0; i = c.motion.bones()[i].parent()) chain.add(i);
        Matrix4f result = new Matrix4f();
        for (int j = chain.size() - 1; j >= 0; j--) {
            NativeMotionCodec.Bone b = c.motion.bones()[chain.get(j)];
            NativeMotionCodec.Channels t = c.motion.tracks().get(b.name());
            NativeMotionCodec.Track p = t == null ? null : t.pos(), s = t == null ? null : t.scl();
            Quaternionf q = rotation(t == null ? null : t.rot(), frame, b.rot());
            result.mul(new Matrix4f().translationRotateScale(
                    mix(p, frame, 0, b.pos()[0]), mix(p, frame, 1, b.pos()[1]), mix(p, frame, 2, b.pos()[2]),
                    q.x, q.y, q.z, q.w,
                    mix(s, frame, 0, 1), mix(s, frame, 1, 1), mix(s, frame, 2, 1)));
        }
        return result;
    }

    /**
     * Returns the Cog displacement since frame 0, including whole loop cycles already completed.
     * With 60 frames and tick 50 (150 frames), cycles is 2 and the sampled frame is 30. The result
     * is then (Cog at 30 minus first) plus twice (Cog at 60 minus first).
     */
    public Vector3f root(String key, float tick) {
        Action a = action(key); Clip c = clip(a.source);
        int cog = Objects.requireNonNull(c.names.get("Cog"));
        float frames = Math.max(0, tick) * 3f;
        long cycles = a.loop ? (long) (frames / a.frames) : 0;
        Vector3f first = c.first[cog].getTranslation(new Vector3f());
        Vector3f out = cog(c, frame(a, tick)).getTranslation(new Vector3f()).sub(first);
        if (cycles > 0) out.add(cog(c, a.frames).getTranslation(new Vector3f()).sub(first).mul(cycles));
        // Converts to target space: vertical motion is dropped, z is negated, and x is negated
        // only for mirrored actions.
        return out.mul(a.mirror ? -DATA.sourceScale : DATA.sourceScale, 0f, -DATA.sourceScale);
    }

    /** Yaw of the root bone relative to its first frame, negated for mirrored actions. */
    public float heading(String key, float tick) {
        Action a = action(key); Clip c = clip(a.source);
        NativeMotionCodec.Bone b = c.motion.bones()[c.names.get("Root")];
        NativeMotionCodec.Channels t = c.motion.tracks().get("Root");
        Quaternionf first = rotation(t == null ? null : t.rot(), 0, b.rot()),
                now = rotation(t == null ? null : t.rot(), frame(a, tick), b.rot());
        // Rotates +Z by the Root rotation relative to frame 0, using the conjugate as the inverse
        // of a normalized quaternion; atan2 of its x and z gives the yaw in radians.
        Vector3f axis = first.conjugate().mul(now).transform(new Vector3f(0, 0, 1));
        return (float) Math.atan2(axis.x, axis.z) * (a.mirror ? -1 : 1);
    }

    /** Turn actions blend the neutral, 90 and 180 degree clips by the absolute angle. */
    public Matrix4f[] matrices(String key, float tick, int form, float angle) {
        // Only one-shot turn keys blend; turn_neutral_ keys fall through to the plain path.
        if (key.startsWith("turn_") && !key.startsWith("turn_neutral_")) {
            String side = key.contains("right") ? "right" : "left";
            // Angles beyond 180 degrees in either direction clamp to the 180 clip.
            float amount = Math.min(180, Math.abs(angle));
            Matrix4f[] pose = matrices("turn_" + side, tick, form);
            if (amount <= 90) {
                // blend writes into its second array, so pose becomes the mix. An amount of 45
                // gives weight 0.5 from the neutral clip toward the 90 clip.
                blend(matrices("turn_neutral_" + side, tick, form), pose, amount / 90);
            } else {
                Matrix4f[] large = matrices("turn_" + side + "_180", tick, form);
                // Here the 180 clip array receives the result, so pose is switched to it. An
                // amount of 135 gives weight 0.5.
                blend(pose, large, (amount - 90) / 90);
                pose = large;
            }
            PrimordialGrounding.constrain(pose, form);
            return pose;
        }
        return matrices(key, tick, form);
    }

    /** Normalized stance timeline phase of a one-shot turn, including the 90/180 blend. */
    public float turnProgress(String key, float tick, float angle) {
        String side = key.contains("right") ? "right" : "left", small = "turn_" + side;
        float a = Math.abs(angle), end = Math.abs(heading(small, action(small).ticks())),
                p = Math.abs(heading(small, tick)) / end;
        if (a > 90) {
            String large = small + "_180";
            float q = Math.abs(heading(large, tick)) / Math.abs(heading(large, action(large).ticks()));
            float u = PoseSampling.smooth((a - 90) / 90);
            p = (p * 90 * (1 - u) + q * 180 * u) / (90 + 90 * u);
        }
        return Math.max(0, Math.min(1, p));
    }

    /** Root motion for the same turn blend. */
    public Vector3f turnRoot(String key, float tick, float angle) {
        String side = key.contains("right") ? "right" : "left";
        float a = Math.min(180, Math.abs(angle));
        if (a <= 90) return root("turn_neutral_" + side, tick)
                .lerp(root("turn_" + side, tick), PoseSampling.smooth(a / 90));
        return root("turn_" + side, tick).lerp(root("turn_" + side + "_180", tick),
                PoseSampling.smooth((a - 90) / 90));
    }

    /**
     * Samples, retargets and composes one action at one tick into target world matrices, then
     * places, yaws, optionally mirrors and grounds them.
     */
    public Matrix4f[] matrices(String key, float tick, int form) {
        Action a = action(key); Clip c = clip(a.source);
        // Uses an overlay clip only for form above 0 and an action that names one.
        Clip overlay = form > 0 && !a.wing.isBlank() ? clip(a.wing) : null;
        // The overlay is side-swapped when exactly one of wingMirror and mirror is set, since the
        // final mirror pass flips the whole pose again. w is used only for the Cog measurements
        // below; bone matrices come from retargetLocals.
        Matrix4f[] first = c.first, w = source(c, overlay, frame(a, tick), a.wingMirror != a.mirror);
        int cog = c.names.get("Cog"), root = c.names.get("Root");
        Vector3f delta = w[cog].getTranslation(new Vector3f()).sub(first[cog].getTranslation(new Vector3f()));
        Vector3f origin = first[root].getTranslation(new Vector3f());
        Matrix4f[] result = new Matrix4f[DATA.names.length];
        float terrainLift = 0;
        // Jump actions also cancel the Cog's height above the idle clip's first-frame Cog height
        // (m31 is the y translation), removing vertical Cog travel from the pose.
        if (key.startsWith("jump_")) {
            Clip neutral = clip(action("idle").source());
            terrainLift = w[cog].m31() - neutral.first[neutral.names.get("Cog")].m31();
        }
        // heading() already negates yaw for mirrored actions, so multiplying again restores the
        // clip's own yaw, which the mirror pass then reflects.
        float yaw = key.startsWith("turn_") ? heading(key, tick) * (a.mirror ? -1 : 1) : 0;
        // Rotation about the vertical axis through the shift point in x and z.
        Matrix4f heading = new Matrix4f().translation(DATA.shift[0], 0, DATA.shift[2])
                .rotateY(yaw).translate(-DATA.shift[0], 0, -DATA.shift[2]);
        Matrix4f[] locals = retargetLocals(c, overlay, frame(a, tick), a.wingMirror != a.mirror);
        for (int i = 0; i < result.length; i++) {
            int parent = DATA.nativeParents[i];
            result[i] = parent < 0 ? new Matrix4f(locals[i]) : new Matrix4f(result[parent]).mul(locals[i]);
        }
        // Subtracts the scaled Cog drift and Root origin in retargetLocals' axis convention (x
        // kept, z negated), and removes the vertical shift plus any jump lift.
        Matrix4f placement = new Matrix4f().translation(
                -delta.x * DATA.sourceScale - origin.x * DATA.sourceScale,
                -DATA.shift[1] - terrainLift * DATA.sourceScale,
                delta.z * DATA.sourceScale + origin.z * DATA.sourceScale);
        heading.mul(placement);
        // Each world matrix becomes heading times placement times matrix, so placement applies
        // before the yaw.
        for (Matrix4f matrix : result) heading.mul(matrix, matrix);
        // The mirror pass reads the unmirrored locals to restore scales.
        if (a.mirror) result = mirror(result, locals);
        PrimordialGrounding.constrain(result, form);
        return result;
    }

    /** Bind-pose local of a clip bone, taken from the source binds of the matching target bones. */
    private Matrix4f sourceLocal(Clip clip, int index) {
        NativeMotionCodec.Bone bone = clip.motion.bones()[index];
        int own = Objects.requireNonNull(targetNames.get(bone.name()), bone.name());
        if (bone.parent() < 0) return new Matrix4f(sourceBind[own]);
        String parentName = clip.motion.bones()[bone.parent()].name();
        int parent = Objects.requireNonNull(targetNames.get(parentName), parentName);
        return new Matrix4f(sourceBind[parent]).invert().mul(sourceBind[own]);
    }

    /**
     * Mode 0 interpolates straight from breakpoint 0 to breakpoint 2, while mode 2 picks the 0-1
     * or 1-2 segment by comparing against input[1]. With input [-30,0,30], output [-1,0,2] and
     * angle 15, mode 2 gives 1 and mode 0 gives 1.25. u is clamped, and a segment whose inputs do
     * not increase returns its first output.
     */
    private static float mapDriver(JointDriver d, float angle) {
        int a = 0, b = 2;
        if (d.mode == 2) { if (angle <= d.input[1]) b = 1; else a = 1; }
        float u = d.input[b] > d.input[a]
                ? Math.max(0, Math.min(1, (angle - d.input[a]) / (d.input[b] - d.input[a]))) : 0;
        return d.output[a] + u * (d.output[b] - d.output[a]);
    }

    /**
     * Rotation about X in degrees, from the standard Tait-Bryan decomposition.
     */
    private static float sourceRoll(Quaternionf q) {
        return (float) Math.toDegrees(Math.atan2(
                2 * (q.w * q.x + q.y * q.z), 1 - 2 * (q.x * q.x + q.y * q.y)));
    }

    /** Drives helper joint roll from the roll of their source bones. */
    private void applyHeadDrivers(Clip base, float frame, Matrix4f[] locals) {
        for (JointDriver d : HEAD_DRIVERS) {
            // Validated on every call; anything other than X-axis roll in mode 0 or 2 aborts.
            if (d.inputAxis != 0 || d.outputAxis != 0 || (d.mode != 0 && d.mode != 2))
                throw new IllegalStateException("Unsupported head driver " + d.target);
            Integer source = base.names.get(d.source); if (source == null) continue;
            NativeMotionCodec.Bone bone = base.motion.bones()[source];
            NativeMotionCodec.Channels track = base.motion.tracks().get(d.source);
            float angle = sourceRoll(rotation(track == null ? null : track.rot(), frame, bone.rot()));
            Quaternionf canonical = sourceLocal(base, source)
                    .getUnnormalizedRotation(new Quaternionf()).normalize();
            float neutral = -sourceRoll(canonical);
            // The driven offset is measured against the driver output at the negated roll of the
            // source bone's bind local.
            float delta = mapDriver(d, angle) - mapDriver(d, neutral);
            int target = Objects.requireNonNull(targetNames.get(d.target));
            Integer helper = base.names.get(d.target);
            // The rest rotation comes from the helper's bind local when the clip has the helper;
            // otherwise it comes from the target's source bind relative to its target parent.
            Matrix4f reference = helper == null
                    ? new Matrix4f(sourceBind[DATA.nativeParents[target]]).invert().mul(sourceBind[target])
                    : sourceLocal(base, helper);
            Quaternionf sourceRest = reference.getUnnormalizedRotation(new Quaternionf()).normalize();
            NativeMotionCodec.Channels helperTracks = base.motion.tracks().get(d.target);
            Quaternionf driven = new Quaternionf(sourceRest);
            if (helper != null && helperTracks != null && helperTracks.rot() != null) {
                driven = rotation(helperTracks.rot(), frame,
                        base.motion.bones()[helper].rot());
                // Same x/y sign flip that retargetLocals applies to sampled rotations.
                driven.set(-driven.x, -driven.y, driven.z, driven.w);
            }
            // Keeps the sampled yaw and pitch and replaces only the X roll with rest roll minus
            // the driven delta, rebuilt in Z-Y-X order.
            float ry = (float) Math.asin(Math.max(-1, Math.min(1,
                    2 * (driven.w * driven.y - driven.z * driven.x))));
            float rz = (float) Math.atan2(2 * (driven.w * driven.z + driven.x * driven.y),
                    1 - 2 * (driven.y * driven.y + driven.z * driven.z));
            float rx = (float) Math.toRadians(sourceRoll(sourceRest) - delta);
            driven.rotationZYX(rz, ry, rx);
            Quaternionf targetRest = targetLocal[target]
                    .getUnnormalizedRotation(new Quaternionf()).normalize();
            // basis maps source rest orientation onto target rest, as in retargetLocals.
            Quaternionf basis = new Quaternionf(targetRest)
                    .mul(new Quaternionf(sourceRest).conjugate());
            Vector3f position = locals[target].getTranslation(new Vector3f());
            Vector3f scale = locals[target].getScale(new Vector3f());
            locals[target].translationRotateScale(position, basis.mul(driven).normalize(), scale);
        }
    }

    /** Carries each source local delta into the target bind axes, scaling translation by bone length. */
    private Matrix4f[] retargetLocals(Clip base, Clip overlay, float frame, boolean mirrorOverlay) {
        Matrix4f[] result = new Matrix4f[DATA.names.length];
        Matrix4f reflection = new Matrix4f().scaling(-1, 1, 1);
        for (int i = 0; i < result.length; i++) {
            String name = DATA.names[i];
            Integer index = base.names.get(name);
            // Bones the clip lacks hold their target bind local.
            if (index == null) { result[i] = new Matrix4f(targetLocal[i]); continue; }
            Clip clip = base;
            String sampledName = name;
            if (overlay != null && wing(name)) {
                // With mirrorOverlay, the counterpart bone's overlay channels drive this bone.
                String other = mirrorOverlay ? DATA.names[opposite[i]] : name;
                if (overlay.motion.tracks().containsKey(other)) { clip = overlay; sampledName = other; }
            }
            int sampledIndex = clip.names.get(sampledName);
            NativeMotionCodec.Bone bone = clip.motion.bones()[sampledIndex];
            NativeMotionCodec.Channels tracks = clip.motion.tracks().get(sampledName);
            if (tracks == null) { result[i] = new Matrix4f(targetLocal[i]); continue; }
            Matrix4f reference = sourceLocal(clip, sampledIndex);
            Quaternionf rotation = rotation(tracks.rot(), frame, bone.rot());
            // Negating x and y mirrors the rotation through the XY plane, matching the z negation
            // applied to positions below.
            rotation.set(-rotation.x, -rotation.y, rotation.z, rotation.w);
            Vector3f p = new Vector3f(mix(tracks.pos(), frame, 0, bone.pos()[0]),
                    mix(tracks.pos(), frame, 1, bone.pos()[1]),
                    mix(tracks.pos(), frame, 2, bone.pos()[2]))
                    .mul(DATA.sourceScale, DATA.sourceScale, -DATA.sourceScale);
            // Only clip roots receive the contract shift.
            if (bone.parent() < 0) p.add(DATA.shift[0], DATA.shift[1], DATA.shift[2]);
            Vector3f scale = new Vector3f(mix(tracks.scl(), frame, 0, 1),
                    mix(tracks.scl(), frame, 1, 1), mix(tracks.scl(), frame, 2, 1));
            if (clip == overlay && mirrorOverlay) {
                Matrix4f ownReference = sourceLocal(base, index);
                Matrix4f local = new Matrix4f().translationRotateScale(p, rotation, scale);
                // Same counterpart remapping as source(), done with source bind locals; afterwards
                // the bone's own bind local serves as the reference.
                Matrix4f mapped = new Matrix4f(ownReference).mul(reflection)
                        .mul(new Matrix4f(reference).invert()).mul(local).mul(reflection);
                mapped.getTranslation(p);
                mapped.getUnnormalizedRotation(rotation).normalize();
                mapped.getScale(scale);
                reference = ownReference;
            }
            Quaternionf sourceRotation = reference.getUnnormalizedRotation(new Quaternionf()).normalize();
            Quaternionf targetRotation = targetLocal[i].getUnnormalizedRotation(new Quaternionf()).normalize();
            // When the sampled rotation equals the reference rotation, basis times it is exactly
            // the target rest rotation, so only deviation from the source bind carries over.
            Quaternionf basis = new Quaternionf(targetRotation).mul(new Quaternionf(sourceRotation).conjugate());
            Vector3f position = targetLocal[i].getTranslation(new Vector3f());
            // Translation tracks apply as offsets from the source bind, except on wing arms, which
            // keep the target bind translation.
            if (tracks.pos() != null && !wingArm(name)) {
                p.sub(reference.getTranslation(new Vector3f()));
                basis.transform(p);
                float sourceLength = reference.getTranslation(new Vector3f()).length();
                // Offsets scale by target over source bone length only when both bones have a
                // parent of the same name and the source length is not near zero. For example,
                // target length 2 and source length 4 give 0.5, so a 0.2 offset becomes 0.1.
                float ratio = sourceLength > 1e-4f && DATA.nativeParents[i] >= 0
                        && clip.motion.bones()[sampledIndex].parent() >= 0
                        && DATA.names[DATA.nativeParents[i]].equals(clip.motion.bones()[clip.motion.bones()[sampledIndex].parent()].name())
                        ? position.length() / sourceLength : 1;
                position.fma(ratio, p);
            }
            result[i] = new Matrix4f().translationRotateScale(position,
                    basis.mul(rotation).normalize(), scale);
        }
        // Head drivers overwrite rotations computed above, so they must run last.
        applyHeadDrivers(base, frame, result);
        return result;
    }

    /** Mirrors all sampled motion and preserves each target bone's distinct bind bend and translation. */
    private Matrix4f[] mirror(Matrix4f[] original, Matrix4f[] authoredLocals) {
        Matrix4d[] result = new Matrix4d[original.length], locals = new Matrix4d[original.length];
        // Reflects across the plane x = shift[0] in double precision; applying it twice gives the
        // identity.
        Matrix4d reflection = new Matrix4d().translation(2 * DATA.shift[0], 0, 0).scale(-1, 1, 1);
        // Each bone takes its counterpart's world motion relative to the counterpart's bind
        // (original times reference inverse), reflects it, and applies it to its own bind. At the
        // counterpart's bind pose this returns bind[i] exactly, so each side keeps its own rest
        // shape.
        for (int i = 0; i < result.length; i++)
            result[i] = new Matrix4d(reflection).mul(new Matrix4d(original[opposite[i]]))
                    .mul(new Matrix4d(new Matrix4f().set(DATA.referenceInverse[opposite[i]]))).mul(reflection)
                    .mul(new Matrix4d(bind[i]));
        for (int i = 0; i < result.length; i++) {
            int parent = DATA.nativeParents[i], other = opposite[i], otherParent = DATA.nativeParents[other];
            if (parent < 0) {
                locals[i] = new Matrix4d(result[i]);
                restoreMirroredScale(locals[i], authoredLocals[other]);
                continue;
            }
            // A singular parent leaves the local null, so the bone keeps its first-pass matrix
            // during recomposition.
            if (Math.abs(result[parent].determinant()) < 1e-10) { locals[i] = null; continue; }
            locals[i] = new Matrix4d(result[parent]).invert().mul(result[i]);
            // Translation is rebuilt only when the counterpart has an invertible parent. The
            // counterpart's local offset from its target bind translation passes through a
            // mirrored parent basis and is added to this bone's own bind translation.
            if (otherParent >= 0 && !(Math.abs(original[otherParent].determinant()) < 1e-10f)) {
                // Rest chains stay distinct after mirroring; sampled source deltas must still mirror.
                Vector3d p = new Matrix4d(original[otherParent]).invert().mul(new Matrix4d(original[other]))
                        .getTranslation(new Vector3d()).sub(new Vector3d(targetLocal[other].getTranslation(new Vector3f())));
                Matrix4d translationBasis = new Matrix4d(new Matrix4f().set(DATA.referenceInverse[parent]))
                        .scale(-1, 1, 1).mul(new Matrix4d(bind[otherParent]));
                translationBasis.transformDirection(p);
                p.add(new Vector3d(targetLocal[i].getTranslation(new Vector3f())));
                locals[i].setTranslation(p);
                restoreMirroredScale(locals[i], authoredLocals[other]);
            }
        }
        Matrix4f[] output = new Matrix4f[result.length];
        // Recomposes parent first so corrected parent matrices propagate to children; null locals
        // keep their reflected matrix.
        for (int i = 0; i < result.length; i++) {
            if (locals[i] != null) {
                int parent = DATA.nativeParents[i];
                result[i].set(parent < 0 ? locals[i] : new Matrix4d(result[parent]).mul(locals[i]));
            }
            output[i] = new Matrix4f(result[i]);
        }
        return output;
    }

    /**
     * Replaces the matrix scale with the counterpart's authored local scale while keeping
     * translation and normalized rotation. A singular authored local leaves the matrix unchanged.
     */
    private static void restoreMirroredScale(Matrix4d mapped, Matrix4f authored) {
        if (Math.abs(authored.determinant()) < 1e-10f) return;
        Quaterniond rotation = mapped.getUnnormalizedRotation(new Quaterniond()).normalize();
        mapped.translationRotateScale(mapped.getTranslation(new Vector3d()), rotation,
                new Vector3d(authored.getScale(new Vector3f())));
    }

    /** World matrix of a bone, or of its opposite bone mapped into this bone's mirrored bind axes. */
    public Matrix4f sourceAttachment(SkeletonPose.WorldPose pose, int source, boolean mirror) {
        if (!mirror) return new Matrix4f(pose.matrix(DATA.names[source]));
        int target = opposite[source];
        // basis re-expresses the counterpart's x-reflected bind axes in this bone's bind axes. Its
        // translation is cleared so the counterpart's world position is kept.
        Matrix4f basis = new Matrix4f().set(DATA.referenceInverse[target]).scale(-1, 1, 1)
                .mul(bind[source]).setTranslation(0, 0, 0);
        return new Matrix4f(pose.matrix(DATA.names[target])).mul(basis);
    }

    /** Mirrored world pose for effects of mirrored actions; other actions keep the pose unchanged. */
    public SkeletonPose.WorldPose effectWorld(SkeletonPose.WorldPose pose, String key) {
        if (!action(key).mirror()) return pose;
        Matrix4f[] matrices = new Matrix4f[DATA.names.length];
        // Scaling an identity gives a reflection across x = 0, unlike the shift-centred plane used
        // by mirror().
        Matrix4f reflection = new Matrix4f().scale(-1, 1, 1);
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = new Matrix4f(reflection).mul(sourceAttachment(pose, i, true));
        }
        return world(matrices);
    }

    /**
     * Interpolates independent source-local atoms and recomposes hierarchy, preventing a
     * short previous-pose parent from inflating child translation during a blend.
     */
    public static void blend(Matrix4f[] old, Matrix4f[] now, float weight) {
        // Writes into now in place and leaves old untouched, smoothing the weight first. A bone
        // whose own or parent matrix is singular in either pose is skipped and keeps its now
        // value.
        float u = PoseSampling.smooth(weight);
        Matrix4f[] locals = new Matrix4f[now.length];
        for (int i = 0; i < now.length; i++) {
            int parent = DATA.nativeParents[i];
            if (Math.abs(old[i].determinant()) < 1e-10f || Math.abs(now[i].determinant()) < 1e-10f
                    || parent >= 0 && (Math.abs(old[parent].determinant()) < 1e-10f
                    || Math.abs(now[parent].determinant()) < 1e-10f)) { locals[i] = null; continue; }
            Matrix4f a = parent < 0 ? new Matrix4f(old[i])
                    : new Matrix4f(old[parent]).invert().mul(old[i]);
            Matrix4f b = parent < 0 ? new Matrix4f(now[i])
                    : new Matrix4f(now[parent]).invert().mul(now[i]);
            Vector3f p = a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()), u);
            Vector3f scale = a.getScale(new Vector3f()).lerp(b.getScale(new Vector3f()), u);
            // Snaps nearly uniform scale to its mean: (1, 1.00005, 0.99995) has a largest
            // deviation of 0.00005, under 1e-4 of the mean, so it becomes (1, 1, 1).
            float mean = (scale.x + scale.y + scale.z) / 3;
            if (mean > 0 && Math.max(Math.abs(scale.x - mean), Math.max(Math.abs(scale.y - mean),
                    Math.abs(scale.z - mean))) < mean * 1e-4f) scale.set(mean);
            Quaternionf qa = a.getUnnormalizedRotation(new Quaternionf()),
                    qb = b.getUnnormalizedRotation(new Quaternionf());
            // Non-finite or near-zero rotations fall back to identity before the slerp.
            if (!qa.isFinite() || qa.lengthSquared() < 1e-10) qa.identity(); else qa.normalize();
            if (!qb.isFinite() || qb.lengthSquared() < 1e-10) qb.identity(); else qb.normalize();
            locals[i] = new Matrix4f().translationRotateScale(p, qa.slerp(qb, u), scale);
        }
        // Recomposes parent first, so each child uses its parent's already blended world matrix.
        for (int i = 0; i < now.length; i++) {
            if (locals[i] == null) continue;
            int parent = DATA.nativeParents[i];
            now[i].set(parent < 0 ? locals[i] : new Matrix4f(now[parent]).mul(locals[i]));
        }
    }

    /**
     * Extracts a normalized rotation per matrix, using identity for non-finite or near-zero
     * results, and builds the pose on SKELETON.
     */
    public static SkeletonPose.WorldPose world(Matrix4f[] matrices) {
        Quaternionf[] q = new Quaternionf[matrices.length];
        for (int i = 0; i < q.length; i++) {
            q[i] = matrices[i].getUnnormalizedRotation(new Quaternionf());
            if (!q[i].isFinite() || q[i].lengthSquared() < 1e-12) q[i].identity(); else q[i].normalize();
        }
        return SkeletonPose.WorldPose.fromMatrices(SKELETON, matrices, q);
    }
}
