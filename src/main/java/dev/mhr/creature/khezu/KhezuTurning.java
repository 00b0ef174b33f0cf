/*
 * Loads per-action turn yaw curves once, at class initialisation, and a missing or malformed
 * resource fails that initialisation. select builds a turn name from the sign and size of the
 * angle, optionally choosing between two variants by pose match. progress reports the fraction of
 * the turn's yaw covered at a tick, and pose blends the neutral, 90 and 180 clips sharing the
 * action's prefix according to the requested angle.
 */
package dev.mhr.creature.khezu;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.mhr.combat.RigPoseLibrary;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Yaw curves of the turn actions, loaded from {@code turn_yaw.json}.
 */
public final class KhezuTurning {
  private static final Map<String, float[]> CURVES;

  static {
    try (var stream = KhezuTurning.class.getResourceAsStream("/data/mhr/khezu/turn_yaw.json")) {
      CURVES = new Gson().fromJson(
          new InputStreamReader(stream, StandardCharsets.UTF_8),
          new TypeToken<Map<String, float[]>>() {}.getType());
    } catch (Exception failure) {
      throw new IllegalStateException("Khezu turn curves", failure);
    }
  }

  public static boolean turning(String action) {
    return CURVES.containsKey(action);
  }

  public static float angle(String action) {
    var curve = CURVES.get(action);
    // The last sample is taken as the turn's total angle; an action without a curve makes get
    // return null.
    return curve[curve.length - 1];
  }

  public static float progress(String action, double tick) {
    var curve = CURVES.get(action);
    // The tick is clamped to the curve's index range and linearly interpolated between
    // neighbouring samples.
    float position = Mth.m_14036_((float) tick, 0f, curve.length - 1);
    int i = (int) position;
    float yaw = Mth.m_14179_(position - i, curve[i], curve[Math.min(i + 1, curve.length - 1)]);
    // A total below 1 degree would make the division meaningless, so the fraction then comes from
    // time alone. Example: curve [0, 30, 90] at tick 1.5 gives 60 / 90 = 0.667.
    return Math.abs(angle(action)) < 1f
        ? position / (curve.length - 1) : Mth.m_14036_(yaw / angle(action), 0f, 1f);
  }

  /** Picks the 90 or 180 degree turn toward the given angle. */
  public static String select(float angle, boolean quick) {
    // Example: angle -150 with quick set gives quick_turn_right_180.
    int magnitude = Math.abs(angle) < 135f ? 90 : 180;
    return (quick ? "quick_turn_" : "turn_") + (angle > 0f ? "left_" : "right_")
        + magnitude;
  }

  /** Picks the turn variant whose first frame is closest to the outgoing pose. */
  public static String select(float angle, boolean quick, float[][] outgoing) {
    var primary = select(angle, quick);
    // For example turn_left_90 becomes turn_b_left_90.
    var alternate = quick ? primary.replace("quick_turn_", "quick_turn_d_")
        : primary.replace("turn_", "turn_b_");
    return KhezuLocomotion.closest(outgoing, primary, alternate);
  }

  public static float[][] pose(String action, float angle, float tick) {
    float magnitude = Math.abs(angle);
    // The prefix keeps everything through the last underscore, so turn_left_90 yields
    // turn_left_neutral, turn_left_90 and turn_left_180.
    String prefix = action.substring(0, action.lastIndexOf('_') + 1);
    String first = prefix + (magnitude <= 90f ? "neutral" : "90");
    String second = prefix + (magnitude <= 90f ? "90" : "180");
    // One phase taken from this action's duration drives both source clips, each scaled to its own
    // length.
    float progress = Mth.m_14036_(tick / KhezuActions.get(action).duration(), 0f, 1f);
    return RigPoseLibrary.blend(
        RigPoseLibrary.sample(first, progress * KhezuActions.get(first).duration()),
        RigPoseLibrary.sample(second, progress * KhezuActions.get(second).duration()),
        Mth.m_14036_(magnitude <= 90f ? magnitude / 90f : (magnitude - 90f) / 90f, 0f, 1f));
  }

  private KhezuTurning() {}
}
