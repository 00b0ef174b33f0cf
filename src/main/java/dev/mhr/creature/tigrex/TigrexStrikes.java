/*
 * Narrows attack hit windows using frame ranges read once, when the class loads, from a bundled
 * JSON file keyed by action name. Frames are divided by 3 to give ticks. A missing or unreadable
 * file makes class loading fail with IllegalStateException.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.combat.rig.CombatRigProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class TigrexStrikes {
   private static final JsonObject WINDOWS = load();

   private static JsonObject load() {
      try (var reader = new InputStreamReader(Objects.requireNonNull(
         TigrexStrikes.class.getResourceAsStream("/data/mhr/tigrex/strike-windows.json")), StandardCharsets.UTF_8)) {
         return JsonParser.parseReader(reader).getAsJsonObject();
      } catch (Exception failure) { throw new IllegalStateException("Tigrex kinematic strike windows", failure); }
   }

   public static float start(String action, CombatRigProfile.Window base) {
      // Takes the later start: start_frame 30 gives tick 10, so a base start of 8 becomes 10.
      // Actions absent from the file keep the base window.
      return WINDOWS.has(action) ? Math.max(base.start(), WINDOWS.getAsJsonObject(action).get("start_frame").getAsFloat() / 3.0F) : base.start();
   }

   public static float end(String action, CombatRigProfile.Window base) {
      // Takes the earlier end, so the file can only shrink the base window.
      return WINDOWS.has(action) ? Math.min(base.end(), WINDOWS.getAsJsonObject(action).get("end_frame").getAsFloat() / 3.0F) : base.end();
   }

   public static boolean active(String action, float tick) {
      if (!WINDOWS.has(action)) return true;
      var window = WINDOWS.getAsJsonObject(action);
      // The range is half-open, [start, end); actions absent from the file are always active.
      return tick >= window.get("start_frame").getAsFloat() / 3.0F
         && tick < window.get("end_frame").getAsFloat() / 3.0F;
   }

   private TigrexStrikes() {}
}
