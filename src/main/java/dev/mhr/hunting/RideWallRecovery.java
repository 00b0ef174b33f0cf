/*
 * Loads per-species wall recovery timing from a bundled JSON resource once, at class load,
 * converts the down start frame into ticks, and passes it to RideSession's lock check. A missing
 * resource makes class initialization fail.
 */
package dev.mhr.hunting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class RideWallRecovery {
  private static final JsonObject SOURCES;

  static {
    try (InputStream stream = RideWallRecovery.class
        .getResourceAsStream("/data/mhr/riding/wall-recovery.json")) {
      if (stream == null) throw new IllegalStateException("Missing native wall recovery boundaries");
      try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        SOURCES = JsonParser.parseReader(reader).getAsJsonObject();
      }
    } catch (IOException error) { throw new IllegalStateException(error); }
  }

  public static float downTick(String species) {
    JsonObject source = SOURCES.getAsJsonObject(species);
    // For example, frame 30 at 2 source frames per tick gives tick 15; an unknown species leaves
    // source null, and this call throws.
    return source.get("down_start_frame").getAsFloat()
        / source.get("nominal_source_frames_per_tick").getAsFloat();
  }

  public static boolean locked(String species, boolean startWait, double age) {
    return RideSession.wallRecoveryLocked(startWait, age, downTick(species));
  }

  private RideWallRecovery() {}
}
