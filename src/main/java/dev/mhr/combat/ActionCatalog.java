/*
 * Reads move definitions from a JSON resource into an unmodifiable map keyed by move id, checking
 * each move's timing as it loads. Construction throws IllegalStateException if the resource is
 * missing, a field is absent or malformed, or a move breaks the timing rules.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Validated move definitions loaded from a JSON resource. */
public final class ActionCatalog {
    public record Move(String id, String animation, int duration, int impact, boolean loop, int cooldown,
                       double[] phases) {
        /**
         * An index past the end is clamped to the last phase: with phases {0, 30}, phase(5)
         * returns 30. A negative index or an empty phases array still throws.
         */
        public double phase(int index) {
            return phases[Math.min(index, phases.length - 1)];
        }
    }

    private final Map<String, Move> MOVES;

    public ActionCatalog(String resource) {
        MOVES = load(resource);
    }

    private static Map<String, Move> load(String resource) {
        try (InputStream in = ActionCatalog.class.getResourceAsStream(resource)) {
            // This exception is also caught below and rewrapped, so callers see the "Cannot load
            // moves" message with this one as its cause.
            if (in == null) {
                throw new IllegalStateException("Missing move definitions: " + resource);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            var result = new LinkedHashMap<String, Move>();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("moves").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                // Without phase_ticks, the phases default to {0, duration}.
                double[] phases = o.has("phase_ticks")
                        ? new Gson().fromJson(o.get("phase_ticks"), double[].class)
                        : new double[]{0, o.get("duration").getAsInt()};
                var m = new Move(e.getKey(), o.get("animation").getAsString(),
                        o.get("duration").getAsInt(), o.get("impact").getAsInt(),
                        o.get("loop").getAsBoolean(), o.get("cooldown").getAsInt(), phases);
                // Duration must be at least 1 and impact must lie between 0 and duration
                // inclusive; duration 20 with impact 25 is rejected.
                if (m.duration() < 1 || m.impact() < 0 || m.impact() > m.duration()) {
                    throw new IllegalStateException("Invalid move " + m.id());
                }
                result.put(m.id(), m);
            }
            // The returned map cannot be modified, so names() hands out a read-only key set.
            return Map.copyOf(result);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load moves: " + resource, ex);
        }
    }

    /**
     * Unknown ids throw IllegalArgumentException instead of returning null.
     */
    public Move get(String id) {
        Move m = MOVES.get(id);
        if (m == null) {
            throw new IllegalArgumentException("Unknown move: " + id);
        }
        return m;
    }

    public Set<String> names() {
        return MOVES.keySet();
    }
}
