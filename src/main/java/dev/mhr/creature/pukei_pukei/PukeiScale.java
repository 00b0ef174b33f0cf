/*
 * Reads model_units_to_blocks from scale.json once during class initialization; any read or parse
 * failure becomes an IllegalStateException, so this class and its users cannot load.
 */
package dev.mhr.creature.pukei_pukei;

import com.google.gson.JsonParser;

import java.io.Reader;

/** Scale factors read from the creature's scale metadata. */
public final class PukeiScale {
    public static final float MODEL_TO_BLOCKS;
    public static final float WORLD_SCALE;

    static {
        try (Reader reader = PukeiPukeiAssets.reader("/data/mhr/pukei_pukei/scale.json")) {
            MODEL_TO_BLOCKS = JsonParser.parseReader(reader).getAsJsonObject().get("model_units_to_blocks").getAsFloat();
            // A ratio of 0.01 gives a WORLD_SCALE of 0.16.
            WORLD_SCALE = MODEL_TO_BLOCKS * 16.0F;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private PukeiScale() {}
}
