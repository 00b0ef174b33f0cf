/*
 * Loads a sharpening animation from a bundled JSON resource and samples it by overall progress
 * from 0 to 1. Progress is mapped onto start, loop and end clips, and joint values are
 * interpolated between neighboring frames.
 */
package dev.mhr.equipment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SharpenMotion {
  private static JsonObject data;

  /**
   * Parses the resource on the first call and keeps it; being synchronized, concurrent first calls
   * parse it only once. A missing or unreadable resource throws IllegalStateException.
   */
  public static synchronized JsonObject data() {
    if (data == null) {
      try (InputStream in = SharpenMotion.class.getResourceAsStream("/assets/mhr/motion/rise_sharpen.json")) {
        if (in == null) {
          throw new IOException("Missing sharpening motion");
        }
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return data;
  }

  public record Sample(JsonObject clip, float frame) {}

  /**
   * Clamps progress to 0 to 0.99999. From 0 to 0.18 start plays once, from 0.18 to 0.88 loop
   * repeats every 0.175 (four times), and the rest plays end once. The fraction times duration
   * times 60 gives the frame: progress 0.3 is 0.6857 through loop, which is frame 41.1 for a
   * duration of 1.
   */
  public static Sample sample(float progress) {
    float t = Math.max(0F, Math.min(0.99999F, progress));
    String key;
    float f;
    if (t < 0.18F) {
      key = "start";
      f = t / 0.18F;
    } else if (t < 0.88F) {
      key = "loop";
      f = ((t - 0.18F) / 0.175F) % 1F;
    } else {
      key = "end";
      f = (t - 0.88F) / 0.12F;
    }
    JsonObject clip = data().getAsJsonObject(key);
    return new Sample(clip, f * clip.get("duration").getAsFloat() * 60F);
  }

  public static float[] values(float progress, String group, String joint) {
    Sample sampled = sample(progress);
    JsonArray frames = sampled.clip.getAsJsonObject(group).getAsJsonArray(joint);
    // The whole part picks the frame and the fraction blends toward the next; both indices clamp
    // to the last frame, so past the end the last frame comes back unchanged.
    int fromIndex = Math.min((int) sampled.frame, frames.size() - 1);
    int toIndex = Math.min(fromIndex + 1, frames.size() - 1);
    float blend = sampled.frame - (float) fromIndex;
    JsonArray from = frames.get(fromIndex).getAsJsonArray();
    JsonArray to = frames.get(toIndex).getAsJsonArray();
    float[] out = new float[from.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = from.get(i).getAsFloat() + (to.get(i).getAsFloat() - from.get(i).getAsFloat()) * blend;
    }
    // Four components starting at index 3 for epic or 0 for vanilla are read in x, y, z, w order
    // and slerped, replacing their linear blend; other groups stay linear.
    int offset = group.equals("epic") ? 3 : group.equals("vanilla") ? 0 : -1;
    if (offset >= 0) {
      org.joml.Quaternionf blendedQuaternion = new org.joml.Quaternionf(
          from.get(offset).getAsFloat(), from.get(offset + 1).getAsFloat(),
          from.get(offset + 2).getAsFloat(), from.get(offset + 3).getAsFloat())
          .slerp(new org.joml.Quaternionf(
              to.get(offset).getAsFloat(), to.get(offset + 1).getAsFloat(),
              to.get(offset + 2).getAsFloat(), to.get(offset + 3).getAsFloat()), blend);
      out[offset] = blendedQuaternion.x;
      out[offset + 1] = blendedQuaternion.y;
      out[offset + 2] = blendedQuaternion.z;
      out[offset + 3] = blendedQuaternion.w;
    }
    return out;
  }

  public static Vector3f position(float t, String name) {
    float[] components = values(t, "positions", name);
    return new Vector3f(components[0], components[1], components[2]);
  }

  public static Quaternionf rotation(float t, String name) {
    float[] components = values(t, "vanilla", name);
    return new Quaternionf(components[0], components[1], components[2], components[3]);
  }
}
