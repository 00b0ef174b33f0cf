/*
 * Loads a Valstrax skeleton description and six nozzles from bundled JSON, then turns decoded
 * animation clips into world-space bone matrices. clip() maps an alias to a clip file and keeps up
 * to 16 decoded clips in a synchronized least-recently-used cache. locals() samples position,
 * rotation and scale tracks into parent-local matrices, with optional left/right mirroring. pose()
 * can blend two turn clips and cross-fade from a previous clip, then adds a root yaw, chains
 * parents into world space and appends one frame per membrane panel through membranes().
 * heading(), travel() and vertical() report root motion, adding whole loop cycles for looping
 * clips.
 */
package dev.mhr.creature.valstrax.assault;

import com.google.gson.Gson;

import dev.mhr.resource.NativeMotionCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Native Valstrax rig: rest pose, membrane controls, nozzles and clips. */
public final class ValstraxNativeRig {
  /**
   * parent is an index into the bones array, and a negative value marks a root; pose() builds
   * out[parent] before out[i], so every parent must come before its children.
   */
  public record Bone(String name, int parent, int part, int meat) {}
  /**
   * b indexes a bone matrix in the pose; p is a four-component weight vector that membranes()
   * multiplies by that matrix, with p[3] weighting the translation column.
   */
  public record Term(int b, float[] p) {}
  public record Control(float[] rest, Term[] terms) {}
  /**
   * controls lists control-point indices; membranes() reads the first three as origin and two edge
   * ends.
   */
  public record Panel(String element, int[] controls) {}
  public record Entry(String name, float frames, boolean loop, String source_sha256) {}

  /**
   * reference and referenceInverse hold one flattened 16-float matrix per bone, loaded through
   * Matrix4f.set(float[]); semantic maps bone names to indices, and aliases maps clip aliases to
   * clip file names.
   */
  public record Data(String modelHash, float sourceFps, float modelScale, float sourceUnits, float[] shift,
      int nativeCount, Bone[] bones, Map<String, String> aliases, Map<String, Integer> semantic, int[] legacyBones,
      float[][] referenceInverse, float[][] reference, Control[] controls, Panel[] panels,
      ValstraxAssaultRig.Nozzle[] nozzles, Entry[] catalog) {}

  private record SourceBone(String name, int parent, float[] pos, float[] rot) {}
  /**
   * times are in source frames; values hold three floats per key for position and scale, or x, y,
   * z, w for rotation.
   */
  private record Track(float[] times, float[][] values) {}
  private record Tracks(Track pos, Track rot, Track scl) {}
  private record Motion(String name, float frames, SourceBone[] bones, Map<String, Tracks> tracks) {}
  private record NozzleData(String modelHash, ValstraxAssaultRig.Nozzle[] nozzles) {}

  public final Data data;
  private final ValstraxAssaultRig.Nozzle[] nozzles;
  /**
   * World-space rest matrix of each bone; inverse holds their inverses.
   */
  private final Matrix4f[] reference;
  private final Matrix4f[] inverse;
  /**
   * Rest transform of each bone relative to its parent, used to rebuild mirrored translations.
   */
  private final Matrix4f[] referenceLocal;
  /**
   * Carries a local translation offset, taken in the opposite bone's parent frame, into this
   * bone's parent frame with X reflected.
   */
  private final Matrix4f[] mirrorTranslationBasis;
  /**
   * Index of each bone's L_/R_ counterpart, or the bone itself.
   */
  private final int[] opposite;
  /**
   * Access-ordered, so the first key in iteration is the least recently used one, which clip()
   * evicts first.
   */
  private final Map<String, Clip> cache = new LinkedHashMap<>(16, 0.75F, true);
  /** Matrix scratch is thread-local so concurrent callers never share working state. */
  private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

  public ValstraxNativeRig() {
    // Both files must describe the same model, and the counts below must match exactly, or
    // construction fails with IllegalStateException.
    data = read("/data/mhr/valstrax/native_rig.json", Data.class);
    NozzleData exits = read("/data/mhr/valstrax/native_nozzles.json", NozzleData.class);
    if (!data.modelHash.equals(exits.modelHash) || exits.nozzles.length != 6)
      throw new IllegalStateException("Native nozzle/model mismatch");
    nozzles = exits.nozzles;
    if (data.nativeCount != 105 || data.catalog.length != 352 || data.controls.length != 57 || data.panels.length != 71)
      throw new IllegalStateException("Unexpected v9 inputs");
    reference = new Matrix4f[data.nativeCount];
    inverse = new Matrix4f[data.nativeCount];
    opposite = new int[data.nativeCount];
    referenceLocal = new Matrix4f[data.nativeCount];
    mirrorTranslationBasis = new Matrix4f[data.nativeCount];
    for (int i = 0; i < data.nativeCount; i++) {
      reference[i] = new Matrix4f().set(data.reference[i]);
      inverse[i] = new Matrix4f().set(data.referenceInverse[i]);
      String name = data.bones[i].name;
      // For example "L_Wing" becomes "R_Wing" and the reverse; a name with neither prefix, or a
      // counterpart missing from semantic, maps the bone to itself.
      String other = name.startsWith("L_") ? "R_" + name.substring(2) : name.startsWith("R_") ? "L_" + name.substring(2) : name;
      opposite[i] = data.semantic.getOrDefault(other, i);
    }
    for (int i = 0; i < data.nativeCount; i++) {
      int parent = data.bones[i].parent;
      // A root keeps its world rest matrix; any other bone gets inverse(parent rest) * rest.
      referenceLocal[i] = parent < 0 ? new Matrix4f(reference[i]) : new Matrix4f(inverse[parent]).mul(reference[i]);
      // Bone order is not a symmetry topology. Carry each opposite parentage
      // into the current body frame, then re-attach at the matching parent.
      int sourceParent = data.bones[opposite[i]].parent;
      // Roots, and bones whose counterpart is a root, fall back to a plain X reflection.
      mirrorTranslationBasis[i] = parent < 0 || sourceParent < 0
          ? new Matrix4f().scaling(-1F, 1F, 1F)
          : new Matrix4f(inverse[parent]).scale(-1F, 1F, 1F).mul(reference[sourceParent]);
    }
  }

  /**
   * A missing resource throws NullPointerException with the path as message; a ".gz" path is
   * decompressed, and I/O errors become IllegalStateException.
   */
  private static <T> T read(String path, Class<T> type) {
    try (InputStream raw = Objects.requireNonNull(ValstraxNativeRig.class.getResourceAsStream(path), path);
        InputStream in = path.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
        Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { return new Gson().fromJson(r, type); }
    catch (IOException e) { throw new IllegalStateException(path, e); }
  }

  /**
   * Tries the alias as given, then in lower case, and throws for an unknown one; synchronized
   * because the cache map is not thread-safe.
   */
  public synchronized Clip clip(String alias) {
    String name = data.aliases.get(alias);
    if (name == null) name = data.aliases.get(alias.toLowerCase(Locale.ROOT));
    if (name == null) throw new IllegalArgumentException("Unknown native Valstrax clip " + alias);

    Clip c = cache.get(name);
    if (c == null) {
      c = new Clip(readMotion(name));
      // After insertion the loop trims the map to 16 entries by dropping the least recently used
      // ones.
      cache.put(name, c);
      while (cache.size() > 16) cache.remove(cache.keySet().iterator().next());
    }
    return c;
  }

  /**
   * Copies the codec's records into local ones, keeping track order; a channel the codec lacks
   * stays null.
   */
  private static Motion readMotion(String name) {
    NativeMotionCodec.Motion decoded = NativeMotionCodec.read(ValstraxNativeRig.class,
        "/data/mhr/valstrax/native-clips/" + name + ".json.gz");
    LinkedHashMap<String, Tracks> tracks = new LinkedHashMap<>();
    decoded.tracks().forEach((bone, c) -> tracks.put(bone,
        new Tracks(decodedTrack(c.pos()), decodedTrack(c.rot()), decodedTrack(c.scl()))));
    SourceBone[] bones = Arrays.stream(decoded.bones())
        .map(b -> new SourceBone(b.name(), b.parent(), b.pos(), b.rot())).toArray(SourceBone[]::new);
    return new Motion(decoded.name(), decoded.frames(), bones, tracks);
  }

  private static Track decodedTrack(NativeMotionCodec.Track track) {
    // A null track makes sampling fall back to the rest value or to unit scale.
    return track == null ? null : new Track(track.times(), track.values());
  }

  public synchronized int cacheSize() { return cache.size(); }

  public ValstraxAssaultRig.Nozzle[] nozzles() { return nozzles; }

  /** Applies the right/left source-frame conjugation for a mirrored render attachment. */
  public Matrix4f sourceAttachment(Matrix4f[] transforms, int source, boolean mirror, Matrix4f out) {
    // Without mirroring the attachment follows the source bone unchanged.
    if (!mirror) return out.set(transforms[source]);
    int target = opposite[source];
    // Mirrored attachments follow the opposite bone; inverse(target rest) * reflectX *
    // reference(source), with its translation cleared, carries only the reflected orientation of
    // one side into the other.
    Matrix4f basis = scratch.get().temp.set(inverse[target]).scale(-1F, 1F, 1F)
        .mul(reference[source]).setTranslation(0F, 0F, 0F);
    return out.set(transforms[target]).mul(basis);
  }

  /**
   * Resolves every rig bone by name when built; a clip lacking one throws NullPointerException
   * naming it. Looping is chosen by a case-insensitive "_loop" suffix, and duration is frames /
   * sourceFps, e.g. 60 frames at 30 fps gives 2 s.
   */
  public final class Clip {
    final Motion motion;
    final SourceBone[] bones = new SourceBone[data.nativeCount];
    final Tracks[] tracks = new Tracks[data.nativeCount];
    final boolean loop;
    final float duration;
    final float[] headingTimes;
    final float[] headingValues;

    Clip(Motion m) {
      motion = m;
      loop = m.name.toLowerCase(Locale.ROOT).endsWith("_loop");
      duration = m.frames / data.sourceFps;
      Map<String, SourceBone> source = new HashMap<>();
      for (SourceBone b : m.bones) source.put(b.name, b);

      for (int i = 0; i < bones.length; i++) {
        bones[i] = Objects.requireNonNull(source.get(data.bones[i].name), data.bones[i].name);
        tracks[i] = m.tracks.get(data.bones[i].name);
      }

      // Heading keys follow the root rotation track; without one, two keys at frame 0 and the last
      // frame both use the rest rotation, so heading stays constant.
      Track root = tracks[0] == null ? null : tracks[0].rot;
      headingTimes = root == null ? new float[] { 0F, m.frames } : root.times.clone();
      headingValues = new float[headingTimes.length];
      float previous = 0F;
      for (int i = 0; i < headingValues.length; i++) {
        float[] q = root == null ? bones[0].rot : root.values[i];
        // Yaw about Y from a quaternion stored as x, y, z, w: atan2(2(xz + wy), 1 - 2(x² + y²)).
        float yaw = (float) Math.atan2(2F * (q[0] * q[2] + q[3] * q[1]),
            1F - 2F * (q[0] * q[0] + q[1] * q[1]));
        // Unwrap so the heading stays continuous across the +/-PI seam.
        if (i > 0) {
          while (yaw - previous > Math.PI) yaw -= (float) (Math.PI * 2);
          while (yaw - previous < -Math.PI) yaw += (float) (Math.PI * 2);
        }
        // Stored in degrees; e.g. consecutive keys at 3.10 and -3.10 rad become 3.10 and 3.18 rad,
        // about 177.6° and 182.4°.
        headingValues[i] = yaw * (float) (180 / Math.PI);
        previous = yaw;
      }
    }

    /**
     * Negative times clamp to 0; a looping clip wraps, others hold the last frame. At 30 fps with
     * 90 frames, 4 s gives frame 120, so 30 when looping and 90 otherwise.
     */
    float frame(float seconds) {
      float f = Math.max(0F, seconds) * data.sourceFps;
      return loop ? (f % motion.frames) : Math.min(f, motion.frames);
    }

    public float duration() { return duration; }
    public float frames() { return motion.frames; }
    public String source() { return motion.name; }
    public boolean loop() { return loop; }

    /**
     * Interpolates linearly between the key at or before the frame and the next; before the first
     * key or after the last, u is 0, so the end value is held.
     */
    float headingAt(float frame) {
      int a = floor(headingTimes, frame);
      int b = Math.min(a + 1, headingTimes.length - 1);
      float u = headingTimes[b] > headingTimes[a]
          ? Math.max(0F, Math.min(1F, (frame - headingTimes[a]) / (headingTimes[b] - headingTimes[a]))) : 0F;
      return headingValues[a] + (headingValues[b] - headingValues[a]) * u;
    }

    /**
     * Root position in model units with Z negated as in locals(), but without data.shift, so
     * callers use it for differences and heights.
     */
    Vector3f rootAt(float frame) {
      Vector3f p = new Vector3f();
      sample(tracks[0] == null ? null : tracks[0].pos, frame, bones[0].pos, p);
      return p.mul(data.sourceUnits, data.sourceUnits, -data.sourceUnits);
    }
  }

  /**
   * Returns the largest index whose time is at or below t, or 0 if t precedes every key; times
   * must ascend. With {0, 10, 20} and t = 15 it returns 1. Rounding mid up lets lo advance when hi
   * = lo + 1.
   */
  private static int floor(float[] times, float t) {
    int lo = 0, hi = times.length - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >>> 1;
      if (times[mid] <= t) lo = mid; else hi = mid - 1;
    }
    return lo;
  }

  /**
   * With keys at frames 0 and 10 holding x = 0 and x = 4, t = 5 gives u = 0.5 and x = 2; equal
   * neighbouring times give u = 0.
   */
  private static void sample(Track tr, float t, float[] fallback, Vector3f out) {
    if (tr == null || tr.times.length == 0) { out.set(fallback); return; }
    int a = floor(tr.times, t), b = Math.min(a + 1, tr.times.length - 1);
    float u = tr.times[b] > tr.times[a] ? Math.max(0F, Math.min(1F, (t - tr.times[a]) / (tr.times[b] - tr.times[a]))) : 0F;
    float[] x = tr.values[a], y = tr.values[b];
    out.set(x[0] + (y[0] - x[0]) * u, x[1] + (y[1] - x[1]) * u, x[2] + (y[2] - x[2]) * u);
  }

  /**
   * Both keys are normalized before slerp, so tracks with slightly off-unit quaternions still give
   * a unit result.
   */
  private static void rotation(Track tr, float t, float[] fallback, Quaternionf out, Quaternionf temp) {
    if (tr == null || tr.times.length == 0) { out.set(fallback[0], fallback[1], fallback[2], fallback[3]).normalize(); return; }
    int a = floor(tr.times, t), b = Math.min(a + 1, tr.times.length - 1);
    float u = tr.times[b] > tr.times[a] ? Math.max(0F, Math.min(1F, (t - tr.times[a]) / (tr.times[b] - tr.times[a]))) : 0F;
    float[] x = tr.values[a], y = tr.values[b];
    out.set(x[0], x[1], x[2], x[3]).normalize();
    temp.set(y[0], y[1], y[2], y[3]).normalize();
    out.slerp(temp, u).normalize();
  }

  /**
   * Unit scale used when a bone has no scale track.
   */
  private static final float[] ONE = { 1F, 1F, 1F };

  /** Preallocated per-thread working state so posing creates no per-frame matrices or vectors. */
  private final class Scratch {
    /**
     * now and old hold the current and previous clip's local matrices, turn holds the upper turn
     * clip, and world and mirrored are used only when mirroring.
     */
    final Matrix4f[] turn = matrices(data.nativeCount), now = matrices(data.nativeCount), old = matrices(data.nativeCount), world = matrices(data.nativeCount), mirrored = matrices(data.nativeCount);
    final Vector3f p = new Vector3f(), s = new Vector3f(), p0 = new Vector3f(), s0 = new Vector3f();
    final Quaternionf q = new Quaternionf(), q0 = new Quaternionf(), qt = new Quaternionf();
    final Matrix4f reflection = new Matrix4f().scaling(-1F, 1F, 1F), temp = new Matrix4f();
    /**
     * One point per control, written by the first loop of membranes() and read by its panel loop.
     */
    final Vector3f[] controls = points(data.controls.length);
    final Vector3f a = new Vector3f(), b = new Vector3f(), normal = new Vector3f();
  }
  private static Matrix4f[] matrices(int n) { Matrix4f[] a = new Matrix4f[n]; for (int i = 0; i < n; i++) a[i] = new Matrix4f(); return a; }
  private static Vector3f[] points(int n) { Vector3f[] a = new Vector3f[n]; for (int i = 0; i < n; i++) a[i] = new Vector3f(); return a; }

  /**
   * Fills out with one parent-local matrix per rig bone.
   */
  private void locals(Clip c, float frame, boolean mirror, Matrix4f[] out, Scratch sc) {
    for (int i = 0; i < data.nativeCount; i++) {
      SourceBone b = c.bones[i];
      Tracks tr = c.tracks[i];
      sample(tr == null ? null : tr.pos, frame, b.pos, sc.p);
      sample(tr == null ? null : tr.scl, frame, ONE, sc.s);
      rotation(tr == null ? null : tr.rot, frame, b.rot, sc.q, sc.qt);

      // Scale to model units and reflect across Z; the quaternion gets the matching reflection.
      sc.p.mul(data.sourceUnits, data.sourceUnits, -data.sourceUnits);
      sc.q.set(-sc.q.x, -sc.q.y, sc.q.z, sc.q.w);
      // The shift is added only to roots, after unit conversion, so it is in model units.
      if (data.bones[i].parent < 0) sc.p.add(data.shift[0], data.shift[1], data.shift[2]);
      out[i].translationRotateScale(sc.p, sc.q, sc.s);
    }
    // Mirroring chains locals to world first, then gives bone i the reflected deformation of its
    // opposite: R * world(opposite) * inverse(opposite rest) * R * rest(i).
    if (mirror) {
      for (int i = 0; i < data.nativeCount; i++) {
        int parent = data.bones[i].parent;
        sc.world[i].set(out[i]);
        if (parent >= 0) sc.world[i].set(sc.world[parent]).mul(out[i]);
      }
      for (int i = 0; i < data.nativeCount; i++) {
        int other = opposite[i];
        sc.mirrored[i].set(sc.reflection).mul(sc.world[other]).mul(inverse[other]).mul(sc.reflection).mul(reference[i]);
      }
      // Back in local space, rotation comes from the mirrored parent-relative matrix, while
      // translation is this bone's own rest offset plus the opposite bone's offset from its rest,
      // carried by mirrorTranslationBasis.
      for (int i = 0; i < data.nativeCount; i++) {
        int parent = data.bones[i].parent;
        if (parent < 0) out[i].set(sc.mirrored[i]);
        else {
          int source = opposite[i], sourceParent = data.bones[source].parent;
          sc.temp.set(sc.world[sourceParent]).invert().mul(sc.world[source]).getTranslation(sc.p);
          referenceLocal[source].getTranslation(sc.p0);
          sc.p.sub(sc.p0);
          mirrorTranslationBasis[i].transformDirection(sc.p);
          referenceLocal[i].getTranslation(sc.p0);
          out[i].set(sc.mirrored[parent]).invert().mul(sc.mirrored[i]).setTranslation(sc.p.add(sc.p0));
        }
      }
    }
  }

  /** Pose without turn blending. */
  public Matrix4f[] pose(String name, float seconds, String previous, float oldSeconds, float blend,
      boolean mirror, boolean oldMirror, Matrix4f[] reuse, float heading, float oldHeading) {
    // Same as the full overload with no turn on either side.
    return pose(name, seconds, previous, oldSeconds, blend, mirror, oldMirror, reuse,
        heading, oldHeading, null, null);
  }

  /**
   * Samples both clips at the same phase, seconds / duration clamped to 0..1, then blends per bone
   * by weight: 0 keeps lower, 1 gives upper. With duration 2 s, seconds 0.5 and a 40-frame lower
   * clip, lower is read at frame 10.
   */
  private void turnLocals(ValstraxLocomotion.Turn turn, float seconds, Matrix4f[] result, Scratch sc) {
    Clip lower = clip(turn.lower()), upper = clip(turn.clip());
    float phase = Math.max(0F, Math.min(1F, seconds / turn.duration()));
    locals(lower, phase * lower.frames(), turn.mirror(), result, sc);
    Matrix4f[] secondary = sc.turn;
    locals(upper, phase * upper.frames(), turn.mirror(), secondary, sc);
    for (int i = 0; i < data.nativeCount; i++) {
      result[i].getTranslation(sc.p0); secondary[i].getTranslation(sc.p);
      result[i].getScale(sc.s0); secondary[i].getScale(sc.s);
      result[i].getUnnormalizedRotation(sc.q0); secondary[i].getUnnormalizedRotation(sc.q);
      result[i].translationRotateScale(sc.p0.lerp(sc.p, turn.weight()),
          sc.q0.normalize().slerp(sc.q.normalize(), turn.weight()), sc.s0.lerp(sc.s, turn.weight()));
    }
  }

  public Matrix4f[] pose(String name, float seconds, String previous, float oldSeconds, float blend,
      boolean mirror, boolean oldMirror, Matrix4f[] reuse, float heading, float oldHeading,
      ValstraxLocomotion.Turn turn, ValstraxLocomotion.Turn oldTurn) {
    Scratch sc = scratch.get();
    Clip c = clip(name);
    if (turn == null) locals(c, c.frame(seconds), mirror, sc.now, sc);
    else turnLocals(turn, seconds, sc.now, sc);
    // blend 0 shows the previous pose alone and 1 the new one; previous is looked up only when
    // blend is below 1.
    blend = Math.max(0F, Math.min(1F, blend));
    // Heading is applied as a yaw on the root bone in degrees.
    if (heading != 0F) sc.now[0].rotateLocalY((float) Math.toRadians(heading));
    if (blend < 1F) {
      Clip old = clip(previous);
      if (oldTurn == null) locals(old, old.frame(oldSeconds), oldMirror, sc.old, sc);
      else turnLocals(oldTurn, oldSeconds, sc.old, sc);
      if (oldHeading != 0F) sc.old[0].rotateLocalY((float) Math.toRadians(oldHeading));
    }
    // A reuse array is taken only at the exact expected length; otherwise a fresh one is built.
    Matrix4f[] out = reuse != null && reuse.length == data.bones.length
        ? reuse : matrices(data.bones.length);

    for (int i = 0; i < data.nativeCount; i++) {
      Matrix4f local = sc.now[i];
      // Each local is split into translation, rotation and scale, interpolated, and rebuilt in
      // sc.temp, which is copied into out before the next bone.
      if (blend < 1F) {
        sc.old[i].getTranslation(sc.p0); local.getTranslation(sc.p); sc.p0.lerp(sc.p, blend);
        sc.old[i].getScale(sc.s0); local.getScale(sc.s); sc.s0.lerp(sc.s, blend);
        sc.old[i].getUnnormalizedRotation(sc.q0); local.getUnnormalizedRotation(sc.q);
        sc.q0.normalize().slerp(sc.q.normalize(), blend);
        local = sc.temp.translationRotateScale(sc.p0, sc.q0, sc.s0);
      }
      if (out[i] == null) out[i] = new Matrix4f();
      int p = data.bones[i].parent;
      // World = parent world * local, relying on parents preceding children.
      if (p < 0) out[i].set(local); else out[i].set(out[p]).mul(local);
    }

    membranes(out);
    return out;
  }

  /** Blends a previous world-space pose into {@code out} per bone in parent-local space. */
  public void blendSnapshot(Matrix4f[] previous, Matrix4f[] out, float blend, float yawDelta) {
    Scratch sc = scratch.get();
    // Both poses are first reduced to parent-local form, because the second loop overwrites out in
    // place; the previous root turns by yawDelta in radians, unlike pose(), whose heading is in
    // degrees.
    for (int i = 0; i < data.nativeCount; i++) {
      int p = data.bones[i].parent;
      if (p < 0) {
        sc.now[i].set(out[i]);
        sc.old[i].set(previous[i]).rotateLocalY(yawDelta);
      } else {
        sc.now[i].set(out[p]).invert().mul(out[i]);
        sc.old[i].set(previous[p]).invert().mul(previous[i]);
      }
    }
    for (int i = 0; i < data.nativeCount; i++) {
      sc.old[i].getTranslation(sc.p0); sc.now[i].getTranslation(sc.p); sc.old[i].getScale(sc.s0); sc.now[i].getScale(sc.s);
      sc.old[i].getUnnormalizedRotation(sc.q0); sc.now[i].getUnnormalizedRotation(sc.q);
      sc.temp.translationRotateScale(sc.p0.lerp(sc.p, blend), sc.q0.normalize().slerp(sc.q.normalize(), blend), sc.s0.lerp(sc.s, blend));
      int p = data.bones[i].parent;
      // out[p] has already been blended, so children attach to the blended parent.
      if (p < 0) out[i].set(sc.temp); else out[i].set(out[p]).mul(sc.temp);
    }
    membranes(out);
  }

  public Matrix4f[] atFrame(String name, float frame) {
    // Frame is clamped to the clip range, with no mirroring, heading or blending, and a fresh
    // array is returned.
    Scratch sc = scratch.get(); Clip c = clip(name); locals(c, Math.max(0F, Math.min(c.frames(), frame)), false, sc.now, sc);
    Matrix4f[] out = matrices(data.bones.length);
    for (int i = 0; i < data.nativeCount; i++) { int p = data.bones[i].parent; if (p < 0) out[i].set(sc.now[i]); else out[i].set(out[p]).mul(sc.now[i]); }
    membranes(out);
    return out;
  }

  /**
   * Each control point is the sum over its terms of bone matrix * p; a single term with p[3] = 1
   * just transforms a local point by that bone.
   */
  public void membranes(Matrix4f[] pose) {
    Scratch sc = scratch.get();
    for (int i = 0; i < data.controls.length; i++) {
      Vector3f point = sc.controls[i].zero();
      for (Term t : data.controls[i].terms) {
        Matrix4f m = pose[t.b];
        float[] p = t.p;
        point.add(m.m00() * p[0] + m.m10() * p[1] + m.m20() * p[2] + m.m30() * p[3],
            m.m01() * p[0] + m.m11() * p[1] + m.m21() * p[2] + m.m31() * p[3],
            m.m02() * p[0] + m.m12() * p[1] + m.m22() * p[2] + m.m32() * p[3]);
      }
    }
    // Each panel frame gets the two raw edges as X and Y axes, so they keep their lengths, a unit
    // normal as Z and the origin as translation; a near-degenerate triangle gets +Y as its normal.
    for (int i = 0; i < data.panels.length; i++) {
      int[] ids = data.panels[i].controls;
      Vector3f origin = sc.controls[ids[0]];
      sc.a.set(sc.controls[ids[1]]).sub(origin);
      sc.b.set(sc.controls[ids[2]]).sub(origin);
      sc.a.cross(sc.b, sc.normal);
      float area = sc.normal.length();
      if (area < 1.0E-8F) sc.normal.set(0F, 1F, 0F); else sc.normal.div(area);
      // Panel frames follow the rig bones in the pose array.
      int index = data.nativeCount + i;
      if (pose[index] == null) pose[index] = new Matrix4f();
      pose[index].identity().m00(sc.a.x).m01(sc.a.y).m02(sc.a.z).m10(sc.b.x).m11(sc.b.y).m12(sc.b.z)
          .m20(sc.normal.x).m21(sc.normal.y).m22(sc.normal.z)
          .m30(origin.x).m31(origin.y).m32(origin.z);
    }
  }

  public float heading(String name, float seconds, boolean mirror) {
    Clip c = clip(name);
    // Looping clips add one whole-clip heading change per finished cycle; a clip turning 90° per 2
    // s cycle reads, at 5 s, 180° plus the turn up to its midpoint.
    float cycles = c.loop ? (float) Math.floor(Math.max(0F, seconds) / c.duration) : 0F;
    float value = c.headingAt(c.frame(seconds)) + cycles * (c.headingAt(c.frames()) - c.headingAt(0F));
    return mirror ? -value : value;
  }

  public Vector3f travel(String name, float seconds) {
    Clip c = clip(name);
    float cycles = c.loop ? (float) Math.floor(Math.max(0F, seconds) / c.duration) : 0F;
    // Displacement from frame 0 plus cycles times the per-cycle displacement; e.g. (0, 0, -4) per
    // cycle and 2.5 cycles gives -8 plus the half-cycle part.
    return c.rootAt(c.frame(seconds)).sub(c.rootAt(0F)).fma(cycles, c.rootAt(c.frames()).sub(c.rootAt(0F)));
  }

  public float vertical(String name, float seconds, boolean continuous) {
    // continuous gives height change since frame 0, including looped cycles; otherwise it is the
    // root's absolute height at the current frame, without shift.
    return continuous ? travel(name, seconds).y : clip(name).rootAt(clip(name).frame(seconds)).y;
  }
}
