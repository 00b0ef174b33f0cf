/*
 * Loads and caches the move tables for the two accepted weapon names from JSON resources. Each
 * entry is parsed with Gson into a Move, its duration, combo frame and hit windows are checked,
 * and it is rebuilt with comboAt from ActionRules. The first call for a weapon reads the resource;
 * later calls return the cached unmodifiable map. Move also serves runtime lookups: interpolated
 * root motion, and hit groups clamped by charge level.
 */
package dev.mhr.weapon.action;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Validated, immutable per-weapon move tables loaded from resources. */
public final class ActionData {
    /**
     * Loading guarantees 1 ≤ start ≤ end ≤ duration and a finite, positive damage.
     */
    public record Hit(int start, int end, float damage, int sourceHit, String sourceLabel) {}
    public record Move(String label, int motion, int duration, Hit[][] hits, int comboAt,
                       float[][] root, Hit[][] confirmedHits) {
        /** Root motion offset at the given time, interpolated from the sampled path. */
        public Vec3 root(float timeInMove) {
            // Fewer than two samples give no path to interpolate, so the offset is zero.
            if (root == null || root.length < 2) return Vec3.f_82478_;
            // Time maps linearly onto the sample index range, clamped. With 5 samples and duration
            // 20, time 10 gives index 2.0, and time 12.5 gives 2.5, halfway between samples 2 and
            // 3. Each sample's first value becomes x and its second z; y stays 0.
            float actual = Math.max(0f, Math.min(root.length - 1, timeInMove / duration * (root.length - 1)));
            int low = (int) actual;
            int high = Math.min(root.length - 1, low + 1);
            float blend = actual - low;
            return new Vec3(root[low][0] + (root[high][0] - root[low][0]) * blend,
                    0d, root[low][1] + (root[high][1] - root[low][1]) * blend);
        }
        /**
         * Charge levels outside the table clamp to the first or last group, so negative charge
         * reads group 0.
         */
        public Hit[] hits(int charge) { return hits[Math.max(0, Math.min(hits.length - 1, charge))]; }
        public Hit[] hits(int charge, boolean confirmed) {
            // Confirmed groups apply only when requested and present; otherwise the plain groups
            // are used.
            return confirmed && confirmedHits != null
                    ? confirmedHits[Math.max(0, Math.min(confirmedHits.length - 1, charge))]
                    : hits(charge);
        }
    }
    /**
     * Filled lazily by table, one unmodifiable map per weapon name.
     */
    private static final Map<String, Map<String, Move>> TABLE = new HashMap<>();

    public static Move get(String weapon, String key) { return table(weapon).get(key); }
    public static Map<String, Move> table(String weapon) {
        return TABLE.computeIfAbsent(weapon, name -> {
            // Any other name throws before a resource is read.
            if (!Set.of("great_sword", "long_sword").contains(name)) throw new IllegalArgumentException("Weapon " + name);
            try (InputStream in = ActionData.class.getResourceAsStream("/data/mhr/combat/" + name + ".json")) {
                if (in == null) throw new IOException("Missing action table " + name);
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, Move> result = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    // The file's comboAt is checked here against duration, but the stored Move
                    // takes comboAt from ActionRules for the same key.
                    Move move = new Gson().fromJson(entry.getValue(), Move.class);
                    if (move.duration < 1 || move.comboAt < 1 || move.comboAt > move.duration
                            || move.hits == null || move.hits.length == 0)
                        throw new IOException("Invalid move " + entry.getKey());
                    // Every hit in every charge group must pass; one bad hit rejects the whole
                    // table.
                    for (Hit[] group : move.hits) for (Hit hit : group)
                        if (hit.start < 1 || hit.end < hit.start || hit.end > move.duration
                                || !Float.isFinite(hit.damage) || hit.damage <= 0f)
                            throw new IOException("Invalid hit " + entry.getKey());
                    result.put(entry.getKey(), new Move(move.label, move.motion, move.duration, move.hits,
                            ActionRules.get(name, entry.getKey()).comboAt(), move.root, move.confirmedHits));
                }
                return Map.copyOf(result);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Hunter action resource: " + name, exception);
            }
        });
    }
    private ActionData() {}
}
