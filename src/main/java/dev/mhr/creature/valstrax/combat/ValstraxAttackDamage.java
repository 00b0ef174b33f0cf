/*
 * Computes Valstrax attack damage from attack_damage.json. Each attack's raw value is physical
 * plus element, then scaled by a multiplier chosen by key or by animation source: 1.0, 3.0, or the
 * default 1.5. Keys take the form "body/<id>" or "shell/<id>", and a second map turns shell names
 * into those keys. phase() and melee() choose which key or multiplier applies.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ValstraxAttackDamage {
    public static final float NORMAL_MULTIPLIER = 1.5f;
    public record Attack(String name, float physical, float element) { public float total() { return physical + element; } }
    private record Data(Map<String, Attack> attacks, Map<String, String> shells) {}
    private static final Data DATA = load();

    private static Data load() {
        try (InputStream stream = Objects.requireNonNull(ValstraxAttackDamage.class.getResourceAsStream("/data/mhr/valstrax/attack_damage.json")); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            // Every attack must be finite and non-negative. Every shell name must point to an
            // existing attack, so shell(String) can fail only on an unknown name.
            for (Attack attack : data.attacks().values()) {
                if (!Float.isFinite(attack.physical()) || !Float.isFinite(attack.element())
                        || attack.physical() < 0 || attack.element() < 0) {
                    throw new IllegalStateException("Invalid native Valstrax damage");
                }
            }
            for (String key : data.shells().values()) {
                if (!data.attacks().containsKey(key)) {
                    throw new IllegalStateException("Missing Valstrax shell attack: " + key);
                }
            }
            return data;
        } catch (Exception exception) { throw new IllegalStateException("Valstrax attack damage catalog", exception); }
    }

    public static Map<String, Attack> all() { return Map.copyOf(DATA.attacks()); }
    /**
     * An unknown key throws NullPointerException with the key in the message; raw, combat, body
     * and shell inherit this.
     */
    public static Attack get(String key) { return Objects.requireNonNull(DATA.attacks().get(key), "Missing Valstrax attack: " + key); }
    public static float raw(String key) { return get(key).total(); }
    /**
     * Example: a raw total of 40 gives 40 for "body/28", 120 for "body/16" and 60 for any unlisted
     * key such as "body/1".
     */
    public static float multiplier(String key) {
        return switch (key) {
            case "body/28", "body/29", "body/37", "body/40", "shell/15" -> 1.0f;
            case "body/16", "body/17", "body/38", "body/39", "shell/5", "shell/16", "shell/32" -> 3.0f;
            default -> NORMAL_MULTIPLIER;
        };
    }
    public static float combat(String key) { return raw(key) * multiplier(key); }
    public static float body(int id) { return combat("body/" + id); }
    public static float shell(int id) { return combat("shell/" + id); }
    /**
     * Uses the phase's own damage, not the catalog. The multiplier is picked by the lowercased
     * source name: a raw value of 20 yields 20, 60 or 30.
     */
    public static float phase(ValstraxMoves.Phase phase) {
        float multiplier = switch (phase.source().toLowerCase(Locale.ROOT)) {
            case "em086_05_02277_loop", "em086_05_02278", "em086_05_02279",
                    "em086_05_02341_loop", "em086_05_02342", "em086_05_02343" -> 1.0f;
            case "em086_05_02326", "em086_05_02328", "em086_05_02329", "em086_05_02330_loop",
                    "em086_05_02331_loop" -> 3.0f;
            default -> NORMAL_MULTIPLIER;
        };
        return phase.damage() * multiplier;
    }
    /**
     * The name is lowercased before lookup, so shell names in the JSON must be lowercase to be
     * found.
     */
    public static float shell(String name) { return combat(Objects.requireNonNull(DATA.shells().get(name.toLowerCase(Locale.ROOT)), "Missing Valstrax shell: " + name)); }
    /**
     * Priority is ridden, then powered, then base. For example, when ridden and powered are both
     * true but the window has no ridden attack, the powered attack is used.
     */
    public static float melee(ValstraxMeleeWindows.Window window, boolean powered, boolean ridden) {
        String key = ridden && window.riddenAttack() != null ? window.riddenAttack()
                : powered && window.poweredAttack() != null ? window.poweredAttack() : window.attack();
        return combat(key);
    }

    private ValstraxAttackDamage() {}
}
