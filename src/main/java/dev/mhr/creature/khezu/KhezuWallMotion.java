/*
 * Loads one recorded wall motion once, at class initialisation, failing that initialisation if the
 * resource is absent or unreadable. yaw and root sample its per-tick tracks at fractional ticks by
 * linear interpolation, holding the first or last sample outside the range.
 */
package dev.mhr.creature.khezu;

import com.google.gson.Gson;

import dev.mhr.combat.KhezuScale;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class KhezuWallMotion {
  public static final Data DATA;

  static {
    try (var stream = KhezuWallMotion.class.getResourceAsStream("/data/mhr/khezu/ride-wall-motion.json")) {
      DATA = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(stream),
          StandardCharsets.UTF_8), Data.class);
    } catch (Exception error) {
      throw new IllegalStateException("Khezu native riding wall motion", error);
    }
  }

  public record Clip(boolean loop, float[][][] frames) {
  }

  public record Data(String[] bones, Clip clip, float[] yaw, float[][] root, String source) {
  }

  public static float yaw(float tick) {
    // Example: tick 2.25 lies a quarter of the way from sample 2 to sample 3.
    float t = Mth.m_14036_(tick, 0, DATA.yaw.length - 1);
    int index = (int) t;
    return Mth.m_14179_(t - index, DATA.yaw[index], DATA.yaw[Math.min(index + 1, DATA.yaw.length - 1)]);
  }

  public static Vec3 root(float tick) {
    float t = Mth.m_14036_(tick, 0, DATA.root.length - 1);
    int index = (int) t;
    int next = Math.min(index + 1, DATA.root.length - 1);
    // Only the x and z of each root sample are used, y is forced to 0, and the result is
    // multiplied by KhezuScale.FACTOR.
    return new Vec3(Mth.m_14179_(t - index, DATA.root[index][0], DATA.root[next][0]), 0,
        Mth.m_14179_(t - index, DATA.root[index][2], DATA.root[next][2]))
            .m_82490_(KhezuScale.FACTOR);
  }

  private KhezuWallMotion() {
  }
}
