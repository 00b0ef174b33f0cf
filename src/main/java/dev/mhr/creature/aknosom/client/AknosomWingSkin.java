/*
 * Computes wing vertex positions by linear-blend skinning: each vertex is the weighted sum of its
 * local offsets transformed by the bones that influence it, with data loaded and checked once from
 * JSON. sample blends render-space bone matrices directly. samplePass caches model-space results
 * per entity and world pose, picks drawable faces through AknosomFeatherPatches, then maps the
 * cache by a base matrix. Both write into one shared points array, so each call overwrites the
 * last result, and passFaces and passFaceCount reflect only the latest samplePass.
 */
package dev.mhr.creature.aknosom.client;

import com.google.gson.Gson;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.aknosom.AknosomAssets;
import dev.mhr.creature.aknosom.AknosomEntity;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** CPU linear-blend skinning of the feather wing vertices. */
final class AknosomWingSkin {
  /**
   * local is the vertex position in the space of skeleton bone bone.
   */
  private record Influence(int bone, float weight, float[] local) {}
  private record Vertex(Influence[] influences) {}
  record Face(int[] vertices, float[][] uv, String element) {}
  /**
   * Field names must match the JSON keys for Gson; excluded_elements lists the mesh elements this
   * skin replaces.
   */
  private record Data(int schema, String[] excluded_elements, Vertex[] vertices, Face[] faces) {}

  private static final Data DATA;
  private static final Set<String> REPLACED;
  private static final float[] WEIGHT_SUMS;

  static { /* loaded once; malformed data fails class initialization */
    try (Reader reader = AknosomAssets.reader("/data/mhr/aknosom/feather-skin.json")) {
      DATA = new Gson().fromJson(reader, Data.class);
      // Rules: schema 1, at least one vertex, bones in skeleton range, each weight positive and
      // finite, each local offset three finite floats.
      if (DATA.schema != 1 || DATA.vertices.length == 0) throw new IllegalArgumentException("Empty feather skin");
      for (Vertex v : DATA.vertices) {
        float sum = 0f;
        for (Influence i : v.influences) {
          if (i.bone < 0 || i.bone >= AknosomAssets.SKELETON.size() || i.weight <= 0f
              || !Float.isFinite(i.weight) || i.local.length != 3 || !new Vector3f(i.local).isFinite()) {
            throw new IllegalArgumentException("Invalid feather weights");
          }
          sum += i.weight;
        }
        // Weights must sum to one within 1e-4; 0.6 and 0.3 (sum 0.9) fail, while a sum of 1.00005
        // passes.
        if (Math.abs(sum - 1f) > 1.0e-4f) throw new IllegalArgumentException("Unnormalized feather weights");
      }
      // Per-vertex sums are kept for the translation correction in samplePass.
      WEIGHT_SUMS = new float[DATA.vertices.length];
      for (int v = 0; v < WEIGHT_SUMS.length; v++) {
        for (Influence influence : DATA.vertices[v].influences) WEIGHT_SUMS[v] += influence.weight;
      }
      REPLACED = Set.copyOf(Arrays.asList(DATA.excluded_elements));
    } catch (Exception exception) {
      throw new IllegalStateException("Aknosom v3 feather skin", exception);
    }
  }

  static boolean replaces(String element) { return REPLACED.contains(element); }
  static Face[] faces() { return DATA.faces; }

  private final Vector3f[] points = new Vector3f[DATA.vertices.length];
  private final Vector3f scratch = new Vector3f();
  private final Vector3f translation = new Vector3f();
  private final Matrix4f[] modelMatrices = new Matrix4f[AknosomAssets.SKELETON.size()];
  private final AknosomFeatherPatches patches = new AknosomFeatherPatches(DATA.faces);
  /**
   * Until samplePass runs, the pass covers every face.
   */
  private Face[] passFaces = DATA.faces;
  private int passFaceCount = DATA.faces.length;

  private static final class Frame {
    SkeletonPose.WorldPose pose;
    final Vector3f[] points = new Vector3f[DATA.vertices.length];
    final Face[] faces = new Face[DATA.faces.length];
    int faceCount;
    Frame() { Arrays.setAll(points, index -> new Vector3f()); }
  }
  /**
   * Weak keys let unloaded entities drop out; cacheLevel and cacheTick decide when the map is
   * cleared or pruned.
   */
  private final Map<AknosomEntity, Frame> frames = new WeakHashMap<>();
  private WeakReference<Level> cacheLevel = new WeakReference<>(null);
  private long cacheTick = Long.MIN_VALUE;

  AknosomWingSkin() {
    Arrays.setAll(points, index -> new Vector3f());
    Arrays.setAll(modelMatrices, index -> new Matrix4f());
  }

  Vector3f[] sample(Matrix4f[] pose) { return sampleInto(pose, points); }

  private Vector3f[] sampleInto(Matrix4f[] pose, Vector3f[] destination) {
    for (int v = 0; v < destination.length; v++) {
      // Each point is zeroed and then accumulates weight × bone-transformed local offset.
      Vector3f point = destination[v].zero();
      for (Influence influence : DATA.vertices[v].influences) {
        pose[influence.bone].transformPosition(scratch.set(influence.local));
        point.fma(influence.weight, scratch);
      }
    }
    return destination;
  }

  /** Samples the skin in model space once per entity and pose (cached per level tick, at most 16
   * entities), selects the faces to draw, then transforms the cached points by {@code base}. */
  Vector3f[] samplePass(AknosomEntity entity, SkeletonPose.WorldPose pose, Matrix4f base) {
    // A different level makes every cached frame invalid, so the cache restarts.
    if (cacheLevel.get() != entity.m_9236_()) {
      frames.clear(); cacheLevel = new WeakReference<>(entity.m_9236_()); cacheTick = Long.MIN_VALUE;
    }
    // At most once per level tick, entries whose entity reports m_213877_ are removed.
    if (cacheTick != entity.m_9236_().m_46467_()) { frames.keySet().removeIf(Entity::m_213877_); cacheTick = entity.m_9236_().m_46467_(); }
    Frame frame = frames.get(entity);
    if (frame == null) {
      // At 16 entries, the first key the iterator yields is removed before the new frame is added.
      if (frames.size() >= 16) { var oldest = frames.keySet().iterator(); if (oldest.hasNext()) { oldest.next(); oldest.remove(); } }
      frames.put(entity, frame = new Frame());
    }
    // The check compares identity: the same pose object reuses cached points and faces, and a new
    // one re-gathers bone matrices by name and resamples.
    if (frame.pose != pose) {
      for (int i = 0; i < modelMatrices.length; i++) pose.matrix(AknosomAssets.SKELETON.bone(i).name(), modelMatrices[i]);
      sampleInto(modelMatrices, frame.points);
      frame.faceCount = patches.select(frame.points, frame.faces);
      frame.pose = pose;
    }
    passFaces = frame.faces;
    passFaceCount = frame.faceCount;
    // Blending base·Mᵢ with weights summing to s adds s copies of base's translation, while
    // transforming the blended point adds one. For example, s = 1.00005 with translation (0, 64,
    // 0) adds 0.0032 to y.
    base.getTranslation(translation);
    for (int i = 0; i < points.length; i++) {
      base.transformPosition(points[i].set(frame.points[i]));
      // Account for the base translation scaled by how far the weight sum differs from one.
      points[i].fma(WEIGHT_SUMS[i] - 1f, translation);
    }
    return points;
  }
  Face[] passFaces() { return passFaces; }
  int passFaceCount() { return passFaceCount; }
}
