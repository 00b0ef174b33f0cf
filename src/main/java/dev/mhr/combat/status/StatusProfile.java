/*
 * Holds validated status tuning: one Rule per StatusType plus profile-wide damage and threshold
 * scales, stamina and two tick counts. parse reads a JSON object whose "statuses" object is keyed
 * by status names in any letter case, builds the rules and hands them to the constructors. The
 * constructor checks throw IllegalArgumentException on out-of-range data, so a profile that exists
 * is always complete and bounded.
 */
package dev.mhr.combat.status;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.GsonHelper;

public record StatusProfile(Map<StatusType, Rule> rules, float damageScale, float thresholdScale, float stamina,
                            int fatigueTicks, int recoveryTicks) {
    /**
     * Constructing a Rule runs the checks below, so every Rule instance has finite values within
     * these bounds.
     */
    public record Rule(boolean immune, float initial, float increment, float cap, float decay, int decayTicks,
                       int durationTicks, float damage, int damageTicks, boolean stockWhileActive) {
        public Rule {
            // cap may not be below initial, so threshold never falls below initial times scale.
            // Both tick counts lie in 1..72000, while durationTicks may be 0.
            if (!finite(initial, increment, cap, decay, damage) || initial <= 0 || increment < 0 || cap < initial
                    || cap > 10_000_000 || increment > 10_000_000 || decay < 0 || decay > 10_000_000
                    || damage < 0 || damage > 10_000_000 || decayTicks < 1 || decayTicks > 72_000
                    || damageTicks < 1 || damageTicks > 72_000 || durationTicks < 0 || durationTicks > 72_000) {
                throw new IllegalArgumentException("Invalid status rule");
            }
        }

        /**
         * Grows linearly with triggers and stops at cap; negative triggers count as 0. The product
         * is taken in double, and scale is applied after the cap, so the result can exceed cap.
         * Example: initial 100, increment 50, cap 300, scale 1.5: 3 triggers give min(300, 250) *
         * 1.5 = 375, and 5 triggers give min(300, 350) * 1.5 = 450.
         */
        public float threshold(int triggers, float scale) {
            return (float) (Math.min(cap, initial + (double) increment * Math.max(0, triggers)) * scale);
        }
    }

    public StatusProfile {
        // Taken before the checks so that later edits to the caller's map cannot change this
        // profile. Map.copyOf also rejects null keys or values.
        rules = Map.copyOf(rules);
        // Because keys are StatusType, a size equal to the enum count means every type has a rule.
        // This is why rule() below never returns null.
        if (rules.size() != StatusType.values().length || !finite(damageScale, thresholdScale, stamina)
                || damageScale <= 0 || damageScale > 100 || thresholdScale <= 0 || thresholdScale > 100
                || stamina <= 0 || fatigueTicks < 1 || fatigueTicks > 72_000
                || recoveryTicks < 0 || recoveryTicks > 1_200) throw new IllegalArgumentException("Invalid status profile");
        // PARALYSIS, SLEEP, STUN and POISON need a duration of at least one tick unless their rule
        // is immune.
        for (StatusType type : StatusType.values()) if ((type.controls() || type == StatusType.POISON)
                && !rules.get(type).immune() && rules.get(type).durationTicks() < 1) {
            throw new IllegalArgumentException("Timed status requires a duration: " + type);
        }
    }

    private static boolean finite(float... values) {
        for (float n : values) if (!Float.isFinite(n)) return false;
        return true;
    }

    public Rule rule(StatusType type) { return rules.get(type); }

    public static StatusProfile parse(JsonObject json) {
        // Any schema value other than 1 is refused before other fields are read.
        if (GsonHelper.m_13927_(json, "schema") != 1) throw new IllegalArgumentException("Status schema");
        EnumMap<StatusType, Rule> rules = new EnumMap<>(StatusType.class);
        JsonObject entries = GsonHelper.m_13930_(json, "statuses");
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            // An unknown name makes valueOf throw IllegalArgumentException. Names that differ only
            // in case map to the same type, and the later entry replaces the earlier one.
            StatusType type = StatusType.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            JsonObject o = entry.getValue().getAsJsonObject();
            rules.put(type, new Rule(GsonHelper.m_13855_(o, "immune", false),
                    GsonHelper.m_13915_(o, "initial"), GsonHelper.m_13915_(o, "increment"),
                    GsonHelper.m_13915_(o, "cap"), GsonHelper.m_13915_(o, "decay"),
                    GsonHelper.m_13927_(o, "decay_ticks"), GsonHelper.m_13927_(o, "duration_ticks"),
                    GsonHelper.m_13915_(o, "damage"), GsonHelper.m_13927_(o, "damage_ticks"),
                    GsonHelper.m_13855_(o, "stock_while_active", false)));
        }
        // A "statuses" object missing any type fails the size check in the constructor.
        return new StatusProfile(rules, GsonHelper.m_13915_(json, "damage_scale"),
                GsonHelper.m_13915_(json, "threshold_scale"), GsonHelper.m_13915_(json, "stamina"),
                GsonHelper.m_13927_(json, "fatigue_ticks"), GsonHelper.m_13927_(json, "recovery_ticks"));
    }
}
