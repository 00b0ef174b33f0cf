/*
 * Samples per-bone poses for a creature rig, either through a native motion object or from JSON
 * clips, and turns them into bone matrices for rendering and hit tests. A Pose holds either world
 * matrices from the native path or local position, rotation and scale per bone. matrices() chains
 * the locals through the parent hierarchy, and prepareLocal() recovers locals from world matrices
 * so that blend and advanceTransition can mix either kind. Root-motion helpers derive horizontal
 * travel and yaw change between two times, and flightPose and terrainPose shift every bone
 * vertically against a height cached from a reference clip. Collision helpers transform each
 * bone's eight-corner prisms and run separating-axis tests against axis-aligned boxes.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Samples Tigrex poses from the native motion library or from external JSON data, and maps them into entity space. */
public final class TigrexRig {
    /**
     * Degrees-to-radians factor, used by rotation() for clip Euler channels and by entitySpace()
     * for the yaw.
     */
    private static final float RAD = (float) (Math.PI / 180);
    private final Poses poses;
    private final Geometry geometry;
    private final Travel travel;
    /**
     * Per-clip cache of frame-by-bone quaternions. Only the JSON constructor fills it, so
     * sampleLocal can slerp cached values instead of rebuilding Euler rotations on every call.
     */
    private final Map<String, Quaternionf[][]> rotations = new HashMap<>();
    /**
     * Null when built from JSON. sampleRuntime, flightPose, rootDelta, terrainPose, rootTurn and
     * blendedRootDelta call it without a null check, so they need a rig created by load().
     */
    private final TigrexNativeRig nativeRig;
    /**
     * NaN means the reference height has not been sampled yet; flightPose fills it on first use
     * and reuses it afterwards.
     */
    private float flightHeight = Float.NaN;
    /**
     * Slot 0 caches the descent reference height and slot 1 the ascent one; each stays NaN until
     * terrainPose first needs it.
     */
    private final float[] terrainHeights = {Float.NaN, Float.NaN};

    /**
     * Creates the native-backed rig; bone geometry still comes from the bundled JSON resource.
     */
    public static TigrexRig load() {
        return new TigrexRig(new TigrexNativeRig());
    }

    private TigrexRig(TigrexNativeRig nativeRig) {
        this.nativeRig = nativeRig;
        geometry = read(resource("rig_geometry.json"), Geometry.class);
        // Bone names come from the native contract and the clip map is empty, so on this rig all
        // clip data is served by nativeRig through the null checks in the public methods.
        poses = new Poses(TigrexNativeRig.CONTRACT.canonical_names(), Map.of());
        travel = new Travel(Map.of());
        // The geometry bone array is indexed in parallel with the bone names, so the two lengths
        // must agree.
        if (geometry.bones.length != poses.bones.length) throw new IllegalStateException("Tigrex geometry/binding mismatch");
    }

    private static InputStream resource(String name) {
        // Looked up from the classpath root; a missing resource fails with a NullPointerException
        // whose message is the file name.
        return Objects.requireNonNull(TigrexRig.class.getResourceAsStream("/data/mhr/tigrex/" + name), name);
    }

    /** Builds a rig from external JSON pose, geometry and root travel data. */
    public TigrexRig(InputStream poses, InputStream geometry, InputStream travel) {
        nativeRig = null;
        this.poses = read(poses, Poses.class);
        this.geometry = read(geometry, Geometry.class);
        this.travel = read(travel, Travel.class);
        // Validation runs before caching, so the loop below can index frames[f][b] and read the
        // Euler channels without further checks.
        validate();
        for (var entry : this.poses.clips.entrySet()) {
            float[][][] frames = entry.getValue().frames;
            Quaternionf[][] cached = new Quaternionf[frames.length][boneCount()];
            for (int f = 0; f < frames.length; f++) {
                for (int b = 0; b < boneCount(); b++) {
                    // Channels 3 to 5 of each 9-channel vector are Euler angles in degrees, turned
                    // into one quaternion per frame and bone.
                    cached[f][b] = rotation(frames[f][b]);
                }
            }
            rotations.put(entry.getKey(), cached);
        }
    }

    /**
     * Decodes the stream with Gson into the given record type and closes it through
     * try-with-resources. Any failure, including a null stream or malformed JSON, is rethrown as
     * IllegalStateException naming the type.
     */
    private static <T> T read(InputStream input, Class<T> type) {
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid Tigrex " + type.getSimpleName(), e);
        }
    }

    /**
     * Enforces the layout the sampling code relies on. Names must match bone by bone, corners must
     * come in groups of eight, and each frame vector must have 9 finite channels: position 0 to 2,
     * Euler 3 to 5, and scale 6 to 8, with every scale strictly positive. Each clip also needs a
     * root curve of at least two keys that spans exactly its length.
     */
    private void validate() {
        if (poses.bones.length != geometry.bones.length || poses.clips.isEmpty()) throw new IllegalArgumentException("Rig size");
        for (int i = 0; i < geometry.bones.length; i++) {
            Bone b = geometry.bones[i];
            // Requiring parent < i means every parent comes before its children, which lets
            // matrices() build the hierarchy in one forward pass. A parent of -1 marks a root
            // bone.
            if (!poses.bones[i].equals(b.name) || b.parent < -1 || b.parent >= i || b.part < -1 || b.part > 6 || b.pivot.length != 3 || b.corners.length % 8 != 0) {
                throw new IllegalArgumentException("Bone " + i);
            }
            finite(b.pivot);
            for (float[] corner : b.corners) {
                if (corner.length != 3) throw new IllegalArgumentException("Corner");
                finite(corner);
            }
        }
        for (var entry : poses.clips.entrySet()) {
            Clip c = entry.getValue();
            // Written as !(length > 0) so that NaN is rejected along with zero and negative
            // lengths. At least two frames are needed for interpolation.
            if (!(c.length > 0) || !Double.isFinite(c.length) || c.frames.length < 2) throw new IllegalArgumentException("Duration");
            for (float[][] f : c.frames) {
                if (f.length != poses.bones.length) throw new IllegalArgumentException("Frame bones");
                for (float[] v : f) {
                    if (v.length != 9) throw new IllegalArgumentException("Channels");
                    finite(v);
                    if (v[6] <= 0 || v[7] <= 0 || v[8] <= 0) throw new IllegalArgumentException("Scale");
                }
            }
            double[][] curve = Objects.requireNonNull(travel.curves.get(entry.getKey()), "Root curve");
            // The curve must start at time 0 and end at the clip length, within small float
            // tolerances.
            if (curve.length < 2 || Math.abs(curve[0][0]) > 1.0E-6 || Math.abs(curve[curve.length - 1][0] - c.length) > 1.0E-5) {
                throw new IllegalArgumentException("Root duration");
            }
            // Starting below zero accepts the first key, which has already been checked to be near
            // 0. Each later key must be strictly greater, so rootPosition's binary search never
            // divides by a zero-width span.
            double previous = -1;
            for (double[] v : curve) {
                if (v.length != 3 || !Double.isFinite(v[0]) || !Double.isFinite(v[1]) || !Double.isFinite(v[2]) || v[0] <= previous) throw new IllegalArgumentException("Root keys");
                previous = v[0];
            }
        }
    }

    private static void finite(float[] values) {
        for (float v : values) if (!Float.isFinite(v)) throw new IllegalArgumentException("Nonfinite pose");
    }

    private Clip clip(String id) { return Objects.requireNonNull(poses.clips.get(id), "Unknown Tigrex action: " + id); }
    /**
     * The JSON branch returns an unmodifiable snapshot of the clip ids.
     */
    public Set<String> actions() { return nativeRig != null ? nativeRig.actions() : Set.copyOf(poses.clips.keySet()); }
    public int boneCount() { return poses.bones.length; }
    public String boneName(int i) { return poses.bones[i]; }
    public int part(int bone) { return geometry.bones[bone].part; }
    public double duration(String id) { if (nativeRig != null) return nativeRig.duration(id); return clip(id).length; }
    public boolean looping(String id) { if (nativeRig != null) return nativeRig.looping(id); return clip(id).loop; }

    /**
     * Negative times clamp to 0, while NaN and infinities are rejected outright.
     */
    private static double time(double seconds) {
        if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Nonfinite time");
        return Math.max(0, seconds);
    }

    /**
     * JOML's rotationZYX takes Z, Y, X angles, so channel 5 is the Z angle, 4 is Y and 3 is X.
     */
    private static Quaternionf rotation(float[] v) { return new Quaternionf().rotationZYX(v[5] * RAD, v[4] * RAD, v[3] * RAD); }

    public Matrix4f[] sample(String action, double seconds) { return matrices(sampleLocal(action, seconds)); }

    /**
     * Maps time to a fractional frame index, then interpolates between the two neighbouring
     * frames. Example with a 2 s looping clip of 5 frames at t = 2.5: t wraps to 0.5, index = 0.5
     * / 2 * 4 = 1.0, so a = 1, b = 2 and alpha = 0. A non-looping clip at t = 3 clamps to 2,
     * giving index 4 and a = b = 4.
     */
    public Pose sampleLocal(String action, double seconds) {
        if (nativeRig != null) return nativePose(action, seconds, false);
        Clip c = clip(action);
        double t = time(seconds);
        t = c.loop ? t % c.length : Math.min(t, c.length);
        double index = t / c.length * (c.frames.length - 1);
        // b is clamped so that the last frame pairs with itself instead of running past the array.
        int a = Math.min(c.frames.length - 1, (int) index), b = Math.min(c.frames.length - 1, a + 1);
        float alpha = (float) (index - a);
        Pose pose = new Pose(boneCount());
        Quaternionf[][] quaternions = rotations.get(action);
        for (int i = 0; i < boneCount(); i++) {
            float[] av = c.frames[a][i], bv = c.frames[b][i];
            pose.positions[i] = new Vector3f(av[0] + (bv[0] - av[0]) * alpha, av[1] + (bv[1] - av[1]) * alpha, av[2] + (bv[2] - av[2]) * alpha);
            pose.scales[i] = new Vector3f(av[6] + (bv[6] - av[6]) * alpha, av[7] + (bv[7] - av[7]) * alpha, av[8] + (bv[8] - av[8]) * alpha);
            // The cached quaternion is copied first, because slerp mutates its receiver and would
            // otherwise corrupt the cache.
            pose.rotations[i] = new Quaternionf(quaternions[a][i]).slerp(quaternions[b][i], alpha).normalize();
        }
        return pose;
    }

    /**
     * Same as sampleLocal on the native path, except that exactFrame is passed as true.
     */
    public Pose sampleSourceFrame(String action, double seconds) {
        if (nativeRig == null) throw new IllegalStateException("No native motion library");
        return nativePose(action, seconds, true);
    }

    /**
     * Wraps native runtime world matrices only; the local arrays stay null until prepareLocal
     * derives them.
     */
    public Pose sampleRuntime(String source, double seconds, boolean loop, boolean mirrored) {
        Pose pose = new Pose(boneCount());
        pose.nativeWorld = nativeRig.runtimeWorld(source, seconds, loop, mirrored);
        return pose;
    }

    /** Shifts the whole pose vertically so the body sits at the height it has at the start of leap_prepare. */
    public Pose flightPose(Pose pose) {
        // For native poses, matrices() returns the pose's own array, so the loop below copies each
        // matrix rather than shifting the input in place.
        Matrix4f[] matrices = matrices(pose);
        int root = TigrexCombatRig.SKELETON.index("body");
        // m31 is the vertical translation of the body bone. It is sampled once from the reference
        // clip at time 0 and then cached.
        if (!Float.isFinite(flightHeight)) flightHeight = nativeRig.runtimeWorld("leap_prepare", 0, false, false)[root].m31();
        // Example: a reference height of 1.2 and a current body height of 0.9 give an offset of
        // 0.3, which is added to every bone's height.
        float offset = flightHeight - matrices[root].m31();
        Pose normalized = new Pose(boneCount());
        normalized.nativeWorld = new Matrix4f[matrices.length];
        for (int bone = 0; bone < matrices.length; bone++) {
            normalized.nativeWorld[bone] = new Matrix4f(matrices[bone]).m31(matrices[bone].m31() + offset);
        }
        return normalized;
    }

    /**
     * Takes the root displacement between the two times and rotates it by the root yaw at the
     * start time. The x component is negated for mirrored playback.
     */
    public Vector3f rootDelta(String source, double from, double to, boolean loop, boolean mirrored) {
        Vector3f delta = nativeRig.rootPosition(source, to, loop).sub(nativeRig.rootPosition(source, from, loop));
        // Looping clips wrap the start time into one cycle before the yaw lookup; non-looping
        // clips pass it through unchanged.
        double phase = loop ? Math.max(0, from) % duration(source) : from;
        delta.rotateY(nativeRig.rootYaw(source, phase));
        if (mirrored) delta.x = -delta.x;
        return delta;
    }

    /** Aligns the body height with the first frame of a reference ascent or descent clip.
     * Unless airborne, the pose is only ever lowered. */
    public Pose terrainPose(Pose pose, boolean airborne, boolean ascending) {
        Matrix4f[] matrices = matrices(pose);
        int body = TigrexCombatRig.SKELETON.index("body");
        // Slot choice must match the clip id used below: the first id for ascending, the second
        // for descending, used as they stand.
        int index = ascending ? 1 : 0;
        if (!Float.isFinite(terrainHeights[index])) {
            terrainHeights[index] = nativeRig.runtimeWorld(ascending ? "em032_00_07171" : "em032_00_07141", 0, false, false)[body].m31();
        }
        float offset = terrainHeights[index] - matrices[body].m31();
        // When grounded only downward shifts survive. An offset of +0.2 becomes 0 and leaves the
        // pose alone, while -0.3 is applied.
        if (!airborne) offset = Math.min(0.0F, offset);
        // Returns the same Pose instance when there is nothing to shift, so callers may get their
        // input back.
        if (Math.abs(offset) < 1.0E-5) return pose;
        Pose result = new Pose(boneCount());
        result.nativeWorld = new Matrix4f[matrices.length];
        for (int bone = 0; bone < matrices.length; bone++) {
            result.nativeWorld[bone] = new Matrix4f(matrices[bone]).m31(matrices[bone].m31() + offset);
        }
        return result;
    }

    /**
     * The yaw difference in radians is converted to degrees and passed through Mth.m_14177_. The
     * sign flips for mirrored playback.
     */
    public float rootTurn(String source, double from, double to, boolean mirrored) {
        float difference = nativeRig.rootYaw(source, to) - nativeRig.rootYaw(source, from);
        difference = Mth.m_14177_((float) Math.toDegrees(difference));
        return mirrored ? -difference : difference;
    }

    /**
     * Interpolates root positions of two clips by weight at both times and subtracts them. Example
     * with weight 0.25: each endpoint is 0.75 of the first clip's position plus 0.25 of the
     * second's. The delta is then rotated by the first clip's yaw, moved a quarter of the way
     * toward the second's.
     */
    public Vector3f blendedRootDelta(String first, String second, float weight, double from, double to, boolean mirrored) {
        Vector3f beginning = nativeRig.rootPosition(first, from, false).lerp(nativeRig.rootPosition(second, from, false), weight);
        Vector3f ending = nativeRig.rootPosition(first, to, false).lerp(nativeRig.rootPosition(second, to, false), weight);
        float firstYaw = nativeRig.rootYaw(first, from);
        // The yaw gap goes through degrees and Mth.m_14177_ and back to radians, so the weighted
        // step uses that result instead of the raw subtraction.
        float difference = (float) Math.toRadians(Mth.m_14177_((float) Math.toDegrees(nativeRig.rootYaw(second, from) - firstYaw)));
        Vector3f delta = ending.sub(beginning).rotateY(firstYaw + difference * weight);
        if (mirrored) delta.x = -delta.x;
        return delta;
    }

    /**
     * Wraps native world matrices in a Pose. The local arrays are left empty for prepareLocal to
     * fill lazily.
     */
    private Pose nativePose(String action, double seconds, boolean exactFrame) {
        Matrix4f[] world = nativeRig.world(action, seconds, exactFrame);
        Pose result = new Pose(boneCount());
        result.nativeWorld = world;
        return result;
    }

    /**
     * Fills the local arrays in place from world matrices, at most once per pose. A non-null
     * positions[0] marks poses that already have locals, including every JSON-sampled pose. The
     * pivot is subtracted because matrices() adds it back.
     */
    private void prepareLocal(Pose result) {
        if (result.nativeWorld == null || result.positions[0] != null) return;
        Matrix4f[] world = result.nativeWorld;
        for (int index = 0; index < boneCount(); index++) {
            Bone bone = geometry.bones[index];
            // The local matrix is the inverse parent times the child. If the parent has a
            // near-zero determinant and cannot be inverted, the contract's stored local matrix for
            // this bone is used instead.
            Matrix4f matrix = bone.parent < 0 ? new Matrix4f(world[index])
                    : Math.abs(world[bone.parent].determinant3x3()) < 1.0E-12F
                    ? new Matrix4f().set(TigrexNativeRig.CONTRACT.nativeLocal()[index])
                    : new Matrix4f(world[bone.parent]).invert().mul(world[index]);
            Vector3f scale = matrix.getScale(new Vector3f());
            // A negative determinant means a reflection, so z scale is negated to leave a proper
            // rotation for extraction.
            if (matrix.determinant3x3() < 0) scale.z = -scale.z;
            result.positions[index] = matrix.getTranslation(new Vector3f()).sub(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
            result.scales[index] = scale;
            // Removing a zero scale would divide by zero, so such bones get an identity rotation.
            result.rotations[index] = Math.abs(scale.x * scale.y * scale.z) < 1.0E-12F ? new Quaternionf()
                    : matrix.scale(1 / scale.x, 1 / scale.y, 1 / scale.z).getNormalizedRotation(new Quaternionf()).normalize();
        }
    }

    /**
     * Lerps positions and scales and slerps rotations per bone. alpha of exactly 0 or 1 returns
     * the input object itself. Otherwise both inputs may gain local arrays through prepareLocal,
     * so callers' poses are mutated.
     */
    public Pose blend(Pose from, Pose to, float alpha) {
        if (!Float.isFinite(alpha) || alpha < 0 || alpha > 1 || from.positions.length != boneCount() || to.positions.length != boneCount()) {
            throw new IllegalArgumentException("Pose blend");
        }
        if (alpha == 0) return from;
        if (alpha == 1) return to;
        prepareLocal(from);
        prepareLocal(to);
        Pose pose = new Pose(boneCount());
        for (int i = 0; i < boneCount(); i++) {
            pose.positions[i] = new Vector3f(from.positions[i]).lerp(to.positions[i], alpha);
            pose.scales[i] = new Vector3f(from.scales[i]).lerp(to.scales[i], alpha);
            pose.rotations[i] = new Quaternionf(from.rotations[i]).slerp(to.rotations[i], alpha).normalize();
        }
        // On native rigs the blended locals are chained to world matrices and passed through
        // TigrexFootShells.attach, and the result is stored as the pose's world array.
        if (nativeRig != null) pose.nativeWorld = TigrexFootShells.attach(matrices(pose));
        return pose;
    }

    /** Adds the interrupted pose's local offset from the incoming clip's first pose, scaled by retainedOffset, onto the advanced pose. */
    public Pose advanceTransition(Pose interrupted, Pose beginning, Pose advanced, float retainedOffset) {
        // A null interrupted pose or a non-positive factor returns advanced itself. Factors above
        // 1 are not clamped and extrapolate the offset.
        if (interrupted == null || retainedOffset <= 0) return advanced;
        prepareLocal(interrupted);
        prepareLocal(beginning);
        prepareLocal(advanced);
        Pose result = new Pose(boneCount());
        for (int i = 0; i < boneCount(); i++) {
            // advanced + (interrupted - beginning) * retainedOffset; with 0.5, half of the
            // original gap is kept.
            result.positions[i] = new Vector3f(advanced.positions[i]).add(new Vector3f(interrupted.positions[i]).sub(beginning.positions[i]).mul(retainedOffset));
            result.scales[i] = new Vector3f(advanced.scales[i]).add(new Vector3f(interrupted.scales[i]).sub(beginning.scales[i]).mul(retainedOffset));
            Quaternionf offset = new Quaternionf(interrupted.rotations[i]).mul(new Quaternionf(beginning.rotations[i]).invert());
            // The rotation offset is interrupted times the inverse of beginning. It is scaled by
            // slerping from identity and then applied before the advanced rotation.
            result.rotations[i] = new Quaternionf().slerp(offset, retainedOffset).mul(advanced.rotations[i]).normalize();
        }
        if (nativeRig != null) result.nativeWorld = TigrexFootShells.attach(matrices(result));
        return result;
    }

    /**
     * Native poses return their stored array directly, not a copy. Otherwise each bone is its
     * parent's matrix times translate(position + pivot) times rotate times scale, filled in index
     * order so a parent's result already exists.
     */
    public Matrix4f[] matrices(Pose pose) {
        if (pose.nativeWorld != null) return pose.nativeWorld;
        if (pose.positions.length != boneCount()) throw new IllegalArgumentException("Pose size");
        Matrix4f[] result = new Matrix4f[boneCount()];
        for (int i = 0; i < boneCount(); i++) {
            Bone bone = geometry.bones[i];
            Vector3f p = pose.positions[i];
            Matrix4f m = bone.parent < 0 ? new Matrix4f() : new Matrix4f(result[bone.parent]);
            result[i] = m.translate(p.x + bone.pivot[0], p.y + bone.pivot[1], p.z + bone.pivot[2]).rotate(pose.rotations[i]).scale(pose.scales[i]);
        }
        return result;
    }

    /**
     * Every bone gets the same root transform: a rotation of (180 - yaw) degrees about Y followed
     * by a uniform scale. For example, a yaw of 90 turns the model by 90 degrees. The pose array
     * must hold at least boneCount matrices.
     */
    public Matrix4f[] entitySpace(Matrix4f[] pose, float yawDegrees, float blocksPerModelUnit) {
        if (!Float.isFinite(yawDegrees) || !Float.isFinite(blocksPerModelUnit) || blocksPerModelUnit <= 0) throw new IllegalArgumentException("World transform");
        Matrix4f root = new Matrix4f().rotateY((180 - yawDegrees) * RAD).scale(blocksPerModelUnit);
        Matrix4f[] result = new Matrix4f[boneCount()];
        for (int i = 0; i < result.length; i++) result[i] = new Matrix4f(root).mul(pose[i]);
        return result;
    }

    /**
     * For JSON rigs, interpolates the root curve at the wrapped time, measures from the first key
     * and adds the full-cycle travel for each completed loop. Example: a 2 s loop whose curve
     * moves x by 4 per cycle, sampled at t = 5, has cycles = 2 and t = 1, so x is the curve value
     * at 1 minus the first x, plus 8. Y is always 0.
     */
    public Vector3f rootPosition(String action, double seconds) {
        if (nativeRig != null) return nativeRig.rootPosition(action, seconds);
        Clip c = clip(action);
        double t = time(seconds);
        double[][] keys = travel.curves.get(action);
        double cycles = c.loop ? Math.floor(t / c.length) : 0;
        t = c.loop ? t % c.length : Math.min(t, c.length);
        int lo = 0, hi = keys.length - 1;
        // The search keeps keys[lo][0] <= t below keys[hi][0] until the two indices are adjacent.
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (keys[mid][0] <= t) lo = mid; else hi = mid;
        }
        double[] a = keys[lo], b = keys[hi], first = keys[0], last = keys[keys.length - 1];
        // mix is clamped to 0..1 in case t lies beyond the last key through float rounding.
        double mix = Math.max(0, Math.min(1, (t - a[0]) / (b[0] - a[0])));
        return new Vector3f((float) (a[1] + (b[1] - a[1]) * mix - first[1] + cycles * (last[1] - first[1])), 0, (float) (a[2] + (b[2] - a[2]) * mix - first[2] + cycles * (last[2] - first[2])));
    }

    /**
     * Returns the axis-aligned union of all transformed corners of the bones in the part. If no
     * bone matches, the minima stay infinite and the Box constructor throws
     * IllegalArgumentException.
     */
    public Box bounds(Matrix4f[] matrices, int part) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = -minX, maxY = maxX, maxZ = maxX;
        Vector3f p = new Vector3f();
        for (int i = 0; i < boneCount(); i++) {
            if (geometry.bones[i].part != part) continue;
            for (float[] v : geometry.bones[i].corners) {
                matrices[i].transformPosition(p.set(v));
                minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
            }
        }
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Builds one Collision per group of eight corners, for bones whose part is listed and which
     * pass the visibility test. The scratch point array p is reused across groups because the
     * Collision constructor copies the coordinates out.
     */
    public Collision[] prepareCollision(Matrix4f[] matrices, int[] parts, IntPredicate visible) {
        ArrayList<Collision> result = new ArrayList<>();
        Vector3f[] p = new Vector3f[8];
        for (int i = 0; i < 8; i++) p[i] = new Vector3f();
        for (int bone = 0; bone < boneCount(); bone++) {
            Bone b = geometry.bones[bone];
            boolean selected = false;
            for (int part : parts) if (part == b.part) { selected = true; break; }
            if (!selected || !visible.test(bone)) continue;
            for (int n = 0; n < b.corners.length; n += 8) {
                for (int j = 0; j < 8; j++) matrices[bone].transformPosition(p[j].set(b.corners[n + j]));
                result.add(new Collision(bone, b.part, p));
            }
        }
        return result.toArray(Collision[]::new);
    }

    /**
     * True as soon as any prepared prism overlaps the box; false for an empty array.
     */
    public boolean intersects(Collision[] cubes, Box box) {
        for (Collision cube : cubes) if (cube.intersects(box)) return true;
        return false;
    }

    public boolean intersects(Matrix4f[] matrices, int part, Box box) {
        return intersects(matrices, part, box, bone -> true);
    }

    /** Separating-axis test of the part's transformed prisms against an axis-aligned box. */
    public boolean intersects(Matrix4f[] matrices, int part, Box box, IntPredicate visible) {
        // Points are made relative to the box centre, so the box projects onto any axis as the
        // interval from -r to r.
        Vector3f center = new Vector3f((float) ((box.minX + box.maxX) / 2), (float) ((box.minY + box.maxY) / 2), (float) ((box.minZ + box.maxZ) / 2));
        Vector3f half = new Vector3f((float) ((box.maxX - box.minX) / 2), (float) ((box.maxY - box.minY) / 2), (float) ((box.maxZ - box.minZ) / 2));
        Vector3f[] axes = {new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1)};
        for (int i = 0; i < boneCount(); i++) {
            if (geometry.bones[i].part != part || !visible.test(i)) continue;
            float[][] corners = geometry.bones[i].corners;
            for (int n = 0; n < corners.length; n += 8) {
                Vector3f[] points = new Vector3f[8];
                for (int j = 0; j < 8; j++) points[j] = matrices[i].transformPosition(new Vector3f(corners[n + j])).sub(center);
                // Prism edges are corners 4, 2 and 1 minus corner 0, so the corner order in the
                // data defines the prism axes.
                Vector3f[] edges = {new Vector3f(points[4]).sub(points[0]), new Vector3f(points[2]).sub(points[0]), new Vector3f(points[1]).sub(points[0])};
                boolean separate = false;
                // Tests 15 candidate axes: the three world axes, the three face normals from
                // pairwise edge crosses, and each edge crossed with each world axis. One
                // separating axis proves no overlap.
                for (Vector3f axis : axes) if (separated(points, half, axis)) { separate = true; break; }
                for (int j = 0; j < 3 && !separate; j++) {
                    if (separated(points, half, new Vector3f(edges[j]).cross(edges[(j + 1) % 3]))) separate = true;
                    for (Vector3f a : axes) if (!separate && separated(points, half, new Vector3f(edges[j]).cross(a))) separate = true;
                }
                if (!separate) return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the point projections on the axis lie wholly outside the box's projection
     * radius r. Near-zero axes, such as crosses of parallel edges, never separate.
     */
    private static boolean separated(Vector3f[] points, Vector3f half, Vector3f axis) {
        if (axis.lengthSquared() < 1.0E-12F) return false;
        float lo = Float.POSITIVE_INFINITY, hi = -lo;
        for (Vector3f p : points) {
            float d = p.dot(axis);
            lo = Math.min(lo, d);
            hi = Math.max(hi, d);
        }
        float r = Math.abs(axis.x) * half.x + Math.abs(axis.y) * half.y + Math.abs(axis.z) * half.z;
        return lo > r || hi < -r;
    }

    private record Geometry(Bone[] bones) {}
    private record Poses(String[] bones, Map<String, Clip> clips) {}
    private record Bone(String name, int parent, float[] pivot, int part, float[][] corners) {}
    private record Clip(boolean loop, double length, float[][][] frames) {}
    private record Travel(Map<String, double[][]> curves) {}

    /**
     * Rejects non-finite bounds and any minimum greater than its maximum; equal values give a flat
     * box.
     */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Box {
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ) || minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Invalid bounds");
            }
        }
    }

    /** A transformed prism whose separating axes are prepared once for repeated box tests. */
    public static final class Collision {
        private final int bone;
        private final int part;
        /**
         * Allocated lazily on the first box that survives the bounding-box reject, then reused for
         * later tests.
         */
        private float[] axes, lo, hi;
        private final float[] points = new float[24];
        /**
         * Axis-aligned bounds of the eight points, used as a cheap rejection before the axis test.
         */
        private final float minX, minY, minZ, maxX, maxY, maxZ;

        private Collision(int bone, int part, Vector3f[] p) {
            this.bone = bone;
            this.part = part;
            float ax = Float.POSITIVE_INFINITY, ay = ax, az = ax, bx = -ax, by = bx, bz = bx;
            for (int j = 0; j < 8; j++) {
                Vector3f v = p[j];
                points[j * 3] = v.x;
                points[j * 3 + 1] = v.y;
                points[j * 3 + 2] = v.z;
                ax = Math.min(ax, v.x);
                ay = Math.min(ay, v.y);
                az = Math.min(az, v.z);
                bx = Math.max(bx, v.x);
                by = Math.max(by, v.y);
                bz = Math.max(bz, v.z);
            }
            minX = ax;
            minY = ay;
            minZ = az;
            maxX = bx;
            maxY = by;
            maxZ = bz;
        }

        /**
         * Precomputes the same 15 axes in the same order as the instance intersects method,
         * storing each axis and the prism's projection interval. A degenerate axis is skipped and
         * stays all zero with lo and hi at 0, so it never separates in intersects.
         */
        private void prepareAxes() {
            axes = new float[45];
            lo = new float[15];
            hi = new float[15];
            Vector3f[] p = new Vector3f[8];
            for (int j = 0; j < 8; j++) p[j] = new Vector3f(points[j * 3], points[j * 3 + 1], points[j * 3 + 2]);
            Vector3f[] edges = {new Vector3f(p[4]).sub(p[0]), new Vector3f(p[2]).sub(p[0]), new Vector3f(p[1]).sub(p[0])};
            Vector3f[] world = {new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1)};
            int index = 0;
            for (Vector3f axis : world) project(index++, axis, p);
            for (int j = 0; j < 3; j++) {
                project(index++, new Vector3f(edges[j]).cross(edges[(j + 1) % 3]), p);
                for (Vector3f axis : world) project(index++, new Vector3f(edges[j]).cross(axis), p);
            }
        }

        private void project(int i, Vector3f axis, Vector3f[] p) {
            if (axis.lengthSquared() < 1.0E-12F) return;
            axes[i * 3] = axis.x;
            axes[i * 3 + 1] = axis.y;
            axes[i * 3 + 2] = axis.z;
            lo[i] = Float.POSITIVE_INFINITY;
            hi[i] = Float.NEGATIVE_INFINITY;
            for (Vector3f point : p) {
                float d = point.dot(axis);
                lo[i] = Math.min(lo[i], d);
                hi[i] = Math.max(hi[i], d);
            }
        }

        /**
         * Works in absolute coordinates: the box projects to its centre's dot product plus or
         * minus r, and that interval is compared with the stored prism interval on each axis.
         */
        private boolean intersects(Box b) {
            if (b.maxX < minX || b.minX > maxX || b.maxY < minY || b.minY > maxY || b.maxZ < minZ || b.minZ > maxZ) return false;
            if (axes == null) prepareAxes();
            double x = (b.minX + b.maxX) * 0.5, y = (b.minY + b.maxY) * 0.5, z = (b.minZ + b.maxZ) * 0.5;
            double hx = (b.maxX - b.minX) * 0.5, hy = (b.maxY - b.minY) * 0.5, hz = (b.maxZ - b.minZ) * 0.5;
            for (int i = 0; i < 15; i++) {
                float ax = axes[i * 3], ay = axes[i * 3 + 1], az = axes[i * 3 + 2];
                double center = ax * x + ay * y + az * z;
                double r = Math.abs(ax) * hx + Math.abs(ay) * hy + Math.abs(az) * hz;
                if (lo[i] > center + r || hi[i] < center - r) return false;
            }
            return true;
        }
    }

    /**
     * Holds native world matrices, local position, rotation and scale arrays, or both once
     * prepareLocal has run. The fields are private, so only TigrexRig creates and reads poses.
     */
    public static final class Pose {
        private Matrix4f[] nativeWorld;
        private final Vector3f[] positions;
        private final Vector3f[] scales;
        private final Quaternionf[] rotations;

        private Pose(int count) {
            positions = new Vector3f[count];
            scales = new Vector3f[count];
            rotations = new Quaternionf[count];
        }
    }
}
