/*
 * Picks idle and turn clips by matching a previous pose, and mixes each backstep clip with its
 * "_wide" counterpart. closest samples the first frame of each candidate clip, sums a per-bone
 * rotation distance against the previous pose and keeps the lowest score; the idle overloads and
 * KhezuTurning rely on it. backstepPose and backstepDelta both rescale time so the wide clip is
 * sampled at the same phase, then weight the two results by a visibility value clamped to 0..1.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.RootMotion;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class KhezuLocomotion {
  public static boolean idle(String action) {
    return action.equals("idle") || action.equals("idle_b") || action.equals("idle_c") || action.equals("idle_d");
  }

  public static String idle(float[][] previous) {
    return closest(previous, "idle", "idle_b", "idle_c", "idle_d");
  }

  public static String idle(float[][] previous, boolean combat) {
    // In combat only idle_c and idle_d are candidates, otherwise only idle and idle_b.
    return combat ? closest(previous, "idle_c", "idle_d") : closest(previous, "idle", "idle_b");
  }

  public static String alternateIdle(String action) {
    return switch (action) {
      case "idle" -> "idle_b";
      case "idle_b" -> "idle";
      case "idle_c" -> "idle_d";
      case "idle_d" -> "idle_c";
      // Only the four idle names have partners, and any other action throws.
      default -> throw new IllegalArgumentException(action);
    };
  }

  public static String closest(float[][] previous, String... candidates) {
    // Ties keep the earlier candidate because only a strictly lower score replaces it.
    String result = candidates[0];
    double best = Double.POSITIVE_INFINITY;
    for (var candidate : candidates) {
      var pose = RigPoseLibrary.sample(candidate, 0.0);
      double score = 0.0;
      // Compare bone rotations in quaternion space; the absolute dot product
      // treats antipodal quaternions as the same rotation.
      for (int bone = 0; bone < pose.length; bone++) {
        // previous needs at least as many rows as the sampled pose, and entries 3 to 5 of each row
        // are read as degrees, with 0.017453292 converting them to radians.
        var lhs = previous[bone];
        var rhs = pose[bone];
        var a = new Quaternionf().rotationZYX(lhs[5] * 0.017453292F,
            lhs[4] * 0.017453292F, lhs[3] * 0.017453292F);
        var b = new Quaternionf().rotationZYX(rhs[5] * 0.017453292F,
            rhs[4] * 0.017453292F, rhs[3] * 0.017453292F);
        // Each bone adds 0 for identical rotations and up to 1 for opposite ones; min keeps float
        // rounding above 1 from going negative.
        score += 1f - Math.min(1f, Math.abs(a.dot(b)));
      }
      if (score < best) {
        best = score;
        result = candidate;
      }
    }
    return result;
  }

  public static boolean blendedBackstep(String action) {
    return action.equals("backstep_left") || action.equals("backstep_right");
  }

  private static double wideTime(String action, double time) {
    // Maps a tick of the compact clip to the same phase of the wide clip.
    return time * KhezuActions.get(action + "_wide").duration()
        / KhezuActions.get(action).duration();
  }

  public static float[][] backstepPose(String action, float tick, float wideVisibility) {
    var compact = RigPoseLibrary.sample(action, tick);
    var wide = RigPoseLibrary.sample(action + "_wide", (float) wideTime(action, tick));
    // A weight of 0 gives the compact pose alone, and 1 gives the wide pose alone.
    return RigPoseLibrary.blend(compact, wide, Mth.m_14036_(wideVisibility, 0f, 1f));
  }

  public static Vec3 backstepDelta(String action, double previous, double current, float yaw,
      float wideVisibility) {
    var compact = RootMotion.delta(action, previous, current, yaw);
    var wide = RootMotion.delta(action + "_wide", wideTime(action, previous),
        wideTime(action, current), yaw);
    // Both deltas cover the same phase interval, so they are mixed by the same clamped weight as
    // the pose.
    return compact.m_165921_(wide, Mth.m_14036_(wideVisibility, 0f, 1f));
  }

  private KhezuLocomotion() {}
}
