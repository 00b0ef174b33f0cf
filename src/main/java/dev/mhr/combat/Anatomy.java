/*
 * Holds Khezu's per-part hitzone values, loaded once from a JSON resource at class initialisation,
 * and a fixed table that maps each part index to a meat index. Damage multipliers are not computed
 * here; they are delegated to MonsterHitzones with the species "khezu" and the mapped meat index.
 */
package dev.mhr.combat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.damagesource.DamageSource;

/** Per-part hitzone data for Khezu, loaded from the anatomy resource. */
public final class Anatomy {
    public record Zone(float cut, float blunt, float shot, float fire,
                       float threshold, boolean breakable) {
    }

    /**
     * Maps part index to meat index. Indices 3 and 4 both map to 4, so two parts share one meat
     * entry, and an index outside 0 to 7 throws.
     */
    private static final int[] MEAT = {0, 1, 2, 4, 4, 5, 6, 3};

    public static int meat(int index) {
        return MEAT[index];
    }

    private static final Zone[] ZONES = load();

    private static Zone[] load() {
        try (InputStream in = Anatomy.class.getResourceAsStream("/data/mhr/khezu/anatomy.json")) {
            if (in == null) {
                throw new IllegalStateException("Missing anatomy");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("zones");
            // Builds one zone per entry of PartHealth.NAMES, in that order, each looked up by name
            // under "zones"; a missing name or field fails the whole load with
            // IllegalStateException.
            Zone[] out = new Zone[PartHealth.NAMES.length];
            for (int i = 0; i < out.length; i++) {
                JsonObject o = root.getAsJsonObject(PartHealth.NAMES[i]);
                out[i] = new Zone(o.get("cut").getAsFloat(), o.get("blunt").getAsFloat(),
                        o.get("shot").getAsFloat(), o.get("fire").getAsFloat(),
                        o.get("mc_stagger_threshold").getAsFloat(),
                        o.get("breakable").getAsBoolean());
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load source anatomy", e);
        }
    }

    public static Zone zone(int index) {
        return ZONES[index];
    }

    public static float multiplier(int index, DamageSource source) {
        // The part index is first mapped through meat(), and a fixed 0 is passed as the third
        // argument.
        return MonsterHitzones.multiplier("khezu", meat(index), 0, source);
    }

    private Anatomy() {
    }
}
