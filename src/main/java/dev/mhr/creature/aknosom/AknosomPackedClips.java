/*
 * Loads one Aknosom motion clip from a gzipped packed resource named in a JSON descriptor. It
 * checks the clip against the expected skeleton bone by bone and frame by frame, then rebuilds it
 * as a schema-1 JSON clip that MotionClip parses. Every mismatch throws IllegalArgumentException
 * instead of producing a partial clip.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.resource.NativeMotionCodec;

import java.io.StringReader;

import org.joml.Vector3f;

public final class AknosomPackedClips {
  public static MotionClip read(Skeleton expected, JsonObject source) {
    String packed = source.get("packed_clip").getAsString();
    // Only approved-clips/<lowercase name>.mclip is accepted. Dropping the six-character .mclip
    // suffix, "approved-clips/bite.mclip" loads "/data/mhr/aknosom/approved-clips/bite.json.gz".
    if (!packed.matches("approved-clips/[a-z0-9_]+[.]mclip")) {
      throw new IllegalArgumentException("Invalid Aknosom packed clip path");
    }
    NativeMotionCodec.Motion compressed = NativeMotionCodec.read(AknosomPackedClips.class,
        "/data/mhr/aknosom/" + packed.substring(0, packed.length() - 6) + ".json.gz");
    // Frames are compared at three per tick, so 72 frames must match a ticks value of 24 within
    // 0.0001. Bone and track counts must both equal the skeleton size.
    if (!compressed.name().equals(source.get("source").getAsString())
        || Math.abs(compressed.frames() / 3F - source.get("ticks").getAsFloat()) > 0.0001F
        || compressed.bones().length != expected.size()
        || compressed.tracks().size() != expected.size()) {
      throw new IllegalArgumentException("Aknosom packed clip identity/time/bone mismatch");
    }
    float scale = source.get("packed_position_scale").getAsFloat();
    // Packed positions are multiplied by exactly 8 to reach skeleton units; any other scale is
    // rejected.
    if (scale != 8.0F)
      throw new IllegalArgumentException("Wrong Aknosom clip coordinate units");
    Gson gson = new Gson();
    JsonObject clip = new JsonObject();
    clip.addProperty("schema", 1);
    clip.addProperty("skeleton", expected.id());
    clip.addProperty("duration_ticks", source.get("ticks").getAsFloat());
    clip.addProperty("loop", source.get("loop").getAsBoolean());
    clip.add("root_motion", source.get("root_motion").deepCopy());
    clip.add("events", source.get("events").deepCopy());
    JsonObject tracks = new JsonObject();
    // Bones are matched by index, so the packed bone order must equal the skeleton's; tracks are
    // then looked up by bone name.
    for (int i = 0; i < expected.size(); i++) {
      NativeMotionCodec.Bone bone = compressed.bones()[i];
      Skeleton.Bone exactBone = expected.bone(i);
      if (!bone.name().equals(exactBone.name()) || bone.parent() != exactBone.parent()
          || new Vector3f(bone.pos()).mul(scale).distance(exactBone.offset()) > 1.0e-4F) {
        throw new IllegalArgumentException("Aknosom packed bind mismatch: "
            + exactBone.name());
      }
      NativeMotionCodec.Channels channels = compressed.tracks().get(exactBone.name());
      // Each bone needs position and rotation channels and must carry no scale channel.
      if (channels == null || channels.pos() == null || channels.rot() == null ||
          channels.scl() != null) {
        throw new IllegalArgumentException("Missing/full-affine Aknosom track: "
            + exactBone.name());
      }
      validate(channels.pos(), compressed.frames());
      validate(channels.rot(), compressed.frames());
      if (channels.pos().times().length != channels.rot().times().length) {
        throw new IllegalArgumentException("Aknosom channel timing mismatch");
      }
      float[][] packedPositions = new float[channels.pos().values().length][3];
      for (int j = 0; j < packedPositions.length; j++) {
        // Translations are stored relative to the bind offset. For example, a packed (0.5, 0, 0)
        // scales to (4, 0, 0), and against an offset of (4, 0, 0) it becomes zero; rotations pass
        // through unchanged.
        Vector3f delta = new Vector3f(channels.pos().values()[j]).mul(scale)
            .sub(exactBone.offset());
        packedPositions[j] = new float[]{delta.x, delta.y, delta.z};
      }
      JsonObject channel = new JsonObject();
      channel.add("translations", gson.toJsonTree(packedPositions));
      channel.add("rotations", gson.toJsonTree(channels.rot().values()));
      tracks.add(exactBone.name(), channel);
    }
    clip.add("tracks", tracks);
    return new MotionClip(expected, new StringReader(clip.toString()));
  }

  /**
   * Requires a whole frame count and one key per frame at times 0..frames inclusive. For example,
   * 72 frames need 73 keys timed 0, 1, ..., 72, with as many values.
   */
  private static void validate(NativeMotionCodec.Track track, float frames) {
    if (frames != Math.rint(frames) || track.times().length != (int) frames + 1 ||
        track.values().length != track.times().length) {
      throw new IllegalArgumentException(
          "Aknosom runtime requires every inclusive source frame");
    }
    for (int i = 0; i < track.times().length; i++) {
      if (track.times()[i] != i) {
        throw new IllegalArgumentException("Aknosom source frame removed");
      }
    }
  }

  private AknosomPackedClips() {}
}
