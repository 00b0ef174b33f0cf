/*
 * Loads per-clip shell events once, during class initialization, from a bundled JSON map of clip
 * name to event array, and serves lookups by lower-cased clip name. A missing or unreadable
 * resource throws IllegalStateException from the static initializer, so the class cannot load.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ValstraxShellTimeline {
    public record Event(float frame, double x, double y, double z, double radius, int delay,
                        boolean launch, String shell, String joint,
                        double tx, double ty, double tz, String attack) {
        public Event {
            // Every Event built through this constructor first passes its attack name to
            // ValstraxAttackDamage.get, so a failure there stops construction.
            ValstraxAttackDamage.get(attack);
        }
    }

    private static final Map<String, Event[]> EVENTS;

    static {
        try (InputStream in = ValstraxShellTimeline.class.getResourceAsStream("/data/mhr/valstrax/shell_events.json")) {
            Type type = new TypeToken<Map<String, Event[]>>() {
            }.getType();
            EVENTS = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), type);
        } catch (Exception ex) {
            throw new IllegalStateException("Missing shell placements", ex);
        }
    }

    public static Event[] events(String clip) {
        // Keys are matched after lowercasing with Locale.ROOT, so JSON keys must be lowercase to
        // be found; unknown clips get a new empty array.
        return EVENTS.getOrDefault(clip.toLowerCase(Locale.ROOT), new Event[0]);
    }

    public static boolean known(String clip) {
        return EVENTS.containsKey(clip.toLowerCase(Locale.ROOT));
    }

    private ValstraxShellTimeline() {
    }
}
