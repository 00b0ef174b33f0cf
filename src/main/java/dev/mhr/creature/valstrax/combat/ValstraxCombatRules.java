/*
 * Holds fixed Valstrax combat rules. Start and end stances per move id come from
 * combat_rules.json. Constants and hard-coded id tables cover rage variants, move families,
 * opposite-wing follow-ups, power release and body-part checks.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public final class ValstraxCombatRules {
    public enum Stance { WING_TIP, JET }
    private record Binding(int start, int end) {}
    private record Data(Map<Integer, Binding> stances) {}
    public static final int INTAKE_COOLDOWN = 800;
    public static final int POWER_DURATION = 3600;
    public static final float OVERLOAD_HEALTH_FRACTION = .03f;
    public static final float ASSAULT_MAX_HEALTH = .4f;
    private static final Data DATA;

    static {
        try (InputStream in = ValstraxCombatRules.class.getResourceAsStream("/data/mhr/valstrax/combat_rules.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Data.class);
        } catch (Exception ex) { throw new IllegalStateException("Valstrax combat contracts", ex); }
    }

    /**
     * A binding value of 1 means JET and any other value means WING_TIP. A move id with no binding
     * returns the caller's fallback, and end() follows the same rule.
     */
    public static Stance start(int id, Stance fallback) { Binding binding = DATA.stances.get(id); return binding == null ? fallback : binding.start == 1 ? Stance.JET : Stance.WING_TIP; }
    public static Stance end(int id, Stance fallback) { Binding binding = DATA.stances.get(id); return binding == null ? fallback : binding.end == 1 ? Stance.JET : Stance.WING_TIP; }
    /**
     * When enraged, only ids 39 and 24 change, to 70 and 72; every id passes through unchanged
     * when not enraged.
     */
    public static int enragedVariant(int id, boolean rage) { return !rage ? id : switch (id) { case 39 -> 70; case 24 -> 72; default -> id; }; }
    public static boolean spearSweep(int id) { return id == 28 || id == 29; }
    /**
     * Health must be strictly above 40% of the maximum: 40 of 100 fails and 41 of 100 passes.
     * Non-finite values or a maximum of zero or less always fail.
     */
    public static boolean canReleasePower(float health, float maximum) { return Float.isFinite(health) && Float.isFinite(maximum) && maximum > 0 && health / maximum > .4f; }
    public static boolean intakePart(int part) { return part == 1 || part == 4 || part == 5 || part == 8; }
    public static boolean forelegBreak(int part, boolean broken) { return broken && (part == 4 || part == 5); }
    /**
     * Maps related move ids to one representative id, such as 72 to 24. Unlisted ids form their
     * own family.
     */
    public static int family(int id) {
        return switch (id) {
            case 4, 5, 6, 7 -> 4;
            case 8, 12, 83, 84 -> 8;
            case 10, 11, 41 -> 10;
            case 34, 35, 37 -> 34;
            case 59, 60, 61, 62, 69, 76, 77 -> 59;
            case 13, 14, 15, 17, 18, 50, 51, 57, 58 -> 13;
            case 10037, 10038, 10047, 74, 75 -> 74;
            case 64, 65, 66, 67, 79 -> 64;
            case 24, 39, 70, 71, 72, 73 -> 24;
            case 28, 29, 32, 33 -> 28;
            default -> id;
        };
    }
    /**
     * A completed id of 8 leads to 12, or to 84 with power; any other id leads to 8, or to 83 with
     * power.
     */
    public static int oppositeWing(int completed, boolean power) { return completed == 8 ? power ? 84 : 12 : power ? 83 : 8; }

    private ValstraxCombatRules() {}
}
