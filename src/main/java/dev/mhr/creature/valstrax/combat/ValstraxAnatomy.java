/*
 * Loads Valstrax hitzone values once at class load, as a table of Meat rows indexed by zone and
 * variant. It hands damage-type checks and damage multipliers to MonsterHitzones, so multiplier()
 * never reads the local table.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import dev.mhr.combat.MonsterHitzones;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.world.damagesource.DamageSource;

public final class ValstraxAnatomy {
    /**
     * One hitzone value for each of the eight damage and element kinds.
     */
    public record Meat(float slash, float strike, float shot, float fire, float water, float ice, float thunder, float dragon) {}
    private record Data(Meat[][] meats) {}
    private static final Data DATA = load();

    private static Data load() {
        try (InputStream in = ValstraxAnatomy.class.getResourceAsStream("/data/mhr/valstrax/anatomy.json")) {
            Data data = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Data.class);
            // The zone count must be exactly ten. Row lengths are not checked here, so meat()
            // checks each row's own length.
            if (data.meats.length != 10) throw new IllegalArgumentException("Valstrax meat count");
            return data;
        } catch (Exception e) { throw new IllegalStateException("Valstrax anatomy", e); }
    }
    /**
     * Out-of-range input throws rather than clamping; zone 10 or variant -1, for example, both
     * fail.
     */
    public static Meat meat(int zone, int variant) {
        if (zone < 0 || zone >= DATA.meats.length || variant < 0 || variant >= DATA.meats[zone].length) {
            throw new IllegalArgumentException("Meat state");
        }
        return DATA.meats[zone][variant];
    }

    public static boolean cutting(DamageSource source) {
        return MonsterHitzones.kind(source) == MonsterHitzones.Kind.CUT;
    }
    public static float multiplier(int zone, int variant, DamageSource source) {
        return MonsterHitzones.multiplier("valstrax", zone, variant, source);
    }

    private ValstraxAnatomy() {}
}
