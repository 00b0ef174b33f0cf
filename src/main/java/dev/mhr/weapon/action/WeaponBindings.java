/*
 * Loads per-weapon calibration once, when the class initializes, from a bundled JSON resource into
 * an unmodifiable map, and looks entries up by weapon series and kind. Each entry gives grip,
 * support, scale and tip vectors, a normalized basis rotation and a positive radius. A load
 * failure surfaces as an exception during class initialization.
 */
package dev.mhr.weapon.action;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.weapon.HuntingWeaponItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponBindings {
    public record Binding(org.joml.Vector3f grip, org.joml.Vector3f support,
                          org.joml.Vector3f scale, Quaternionf basis,
                          org.joml.Vector3f tip, float radius) {}
    private static final Map<String, Binding> TABLE = load();

    public static Binding get(HuntingWeaponItem item, boolean left) {
        // Great swords and long swords use one key per series. Every other kind uses a left or
        // right dagger key chosen by the flag, so a key is the series followed by _dagger_left or
        // _dagger_right.
        String suffix = item.kind() == HuntingWeaponItem.Kind.GREAT_SWORD ? "greatsword"
                : item.kind() == HuntingWeaponItem.Kind.LONG_SWORD ? "longsword"
                : left ? "dagger_left" : "dagger_right";
        Binding result = TABLE.get(item.series() + "_" + suffix);
        // A missing key throws instead of returning null, so every caller gets a binding.
        if (result == null) throw new IllegalStateException("Uncalibrated weapon "
                + item.series() + " " + suffix);
        return result;
    }

    private static Vector3f vector(JsonObject object, String name) {
        // Reads exactly the first three elements. A missing field or a shorter array throws.
        var array = object.getAsJsonArray(name);
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                array.get(2).getAsFloat());
    }

    private static Map<String, Binding> load() {
        try (InputStream input = WeaponBindings.class.getResourceAsStream(
                "/assets/mhr/player/actions/bindings.json")) {
            // getResourceAsStream returns null for an absent resource, which is turned into an
            // IOException so it reaches the same handler.
            if (input == null) throw new IOException("Missing calibrated bindings");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            HashMap<String, Binding> result = new HashMap<>();
            for (var entry : root.getAsJsonObject("models").entrySet()) {
                JsonObject object = entry.getValue().getAsJsonObject();
                // The basis array holds x, y, z, w in that order and is normalized after reading.
                // A zero quaternion normalizes to NaN components and is rejected below.
                var basis = object.getAsJsonArray("basis");
                Binding bindings = new Binding(vector(object, "grip"), vector(object, "support"),
                        vector(object, "scale"), new Quaternionf(
                                basis.get(0).getAsFloat(), basis.get(1).getAsFloat(),
                                basis.get(2).getAsFloat(), basis.get(3).getAsFloat())
                                .normalize(), vector(object, "tip"),
                        object.get("radius").getAsFloat());
                // Only grip, tip, basis and radius are checked, and a single bad entry rejects the
                // whole table.
                if (!bindings.grip.isFinite() || !bindings.tip.isFinite()
                        || !bindings.basis.isFinite() || bindings.radius <= 0) {
                    throw new IOException("Invalid binding " + entry.getKey());
                }
                result.put(entry.getKey(), bindings);
            }
            // Map.copyOf returns an unmodifiable copy, so the shared table cannot be changed after
            // loading.
            return Map.copyOf(result);
        } catch (IOException exception) {
            throw new IllegalStateException("Weapon bindings", exception);
        }
    }

    private WeaponBindings() {
    }
}
