/*
 * Loads each family's speed, legacy durability and list of catalogue weapon profiles from the
 * bundled weapon_balance.json once, when the class first initialises, and derives registration
 * stats from them. Attack values always come from RiseCatalog, divided by 5 and rounded. Profile 0
 * is the base and profile 1 is the upgrade.
 */
package dev.mhr.weapon;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Weapon registration tuning loaded from the bundled balance JSON. */
public final class WeaponBalance {
    public record Stats(int damage, float speed, int durability) {
        /**
         * This uses integer maths, so a durability of 7 gives 21 / 2 = 10.
         */
        public int upgradedDurability() { return durability * 3 / 2; }
    }

    private record Family(float speed, int legacy_durability, List<String> profiles) {}

    private static final java.util.Map<String, Family> FAMILIES = load();

    private static java.util.Map<String, Family> load() {
        try (var in = WeaponBalance.class.getResourceAsStream("/data/mhr/combat/weapon_balance.json")) {
            var json = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            var data = new LinkedHashMap<String, Family>();
            Gson gson = new Gson();
            for (var entry : json.entrySet()) {
                Family family = gson.fromJson(entry.getValue(), Family.class);
                // Any invalid family, or any profile unknown to RiseCatalog, aborts the whole
                // load. RiseCatalog must therefore be ready before this class is first used.
                if (!Float.isFinite(family.speed) || family.speed <= 0F || family.speed > 4F
                        || family.legacy_durability < 1 || family.profiles == null
                        || family.profiles.isEmpty())
                    throw new IllegalArgumentException("Weapon balance: " + entry.getKey());
                for (String id : family.profiles) if (dev.mhr.attributes.RiseCatalog.get().weapon(id).isEmpty())
                    throw new IllegalArgumentException("Unknown weapon: " + id);
                data.put(entry.getKey(), family);
            }
            return Map.copyOf(data);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load weapon registration defaults", ex);
        }
    }

    private static Family family(String series, HuntingWeaponItem.Kind kind) {
        // Keys are the series plus the lower-cased category name, for example tigrex/great_sword.
        // A missing key throws with that pair in the message.
        return Objects.requireNonNull(FAMILIES.get(series + "/"
                + kind.name().toLowerCase(java.util.Locale.ROOT)), series + "/" + kind);
    }

    private static int attack(Family family, int stage) {
        // Stages past the end reuse the last profile, so with two profiles stage 5 reads index 1.
        // A profile attack of 183 gives 183 / 5 = 36.6, which rounds to 37.
        int index = Math.min(stage, family.profiles.size() - 1);
        return Math.round(dev.mhr.attributes.RiseCatalog.get()
                .weapon(family.profiles.get(index)).orElseThrow().attack() / 5F);
    }

    public static Stats stats(String series, HuntingWeaponItem.Kind kind) {
        Family f = family(series, kind);
        return new Stats(attack(f, 0), f.speed, f.legacy_durability);
    }

    public static int upgraded(String series, HuntingWeaponItem.Kind kind) {
        return attack(family(series, kind), 1);
    }

    private WeaponBalance() {}
}
