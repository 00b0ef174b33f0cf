/*
 * Every method sends its inputs and results through positive, so a NaN, infinite, zero or negative
 * scale throws IllegalArgumentException instead of propagating.
 */
package dev.mhr.combat;

/**
 * Converts between source-model units and Minecraft blocks.
 */
public final class CreatureScale {
    public static final float HUNTER_HEAD_ABOVE_FOOT = 1.5210304F;
    public static final float STEVE_HEAD_ABOVE_FOOT = 45.0F / 32.0F;
    public static final float SOURCE_TO_BLOCKS = 0.9245377F;

    public static float sourceToBlocks(float nativeBaseScale) {
        positive(nativeBaseScale);
        return SOURCE_TO_BLOCKS * nativeBaseScale;
    }

    /**
     * Example: modelToBlocks(16, 2) gives 0.9245377 * 2 / 16, about 0.1155672.
     */
    public static float modelToBlocks(
            float modelUnitsPerSourceUnit,
            float nativeBaseScale) {
        positive(modelUnitsPerSourceUnit);
        float result = sourceToBlocks(nativeBaseScale)
                / modelUnitsPerSourceUnit;
        positive(result);
        return result;
    }

    /**
     * The result is checked too, so a quotient that underflows to zero or overflows to infinity
     * throws; ratio(2, 3) gives 1.5.
     */
    public static float ratio(float previous, float current) {
        positive(previous);
        positive(current);
        float result = current / previous;
        positive(result);
        return result;
    }

    private static void positive(float value) {
        if (!Float.isFinite(value) || value <= 0.0F) {
            throw new IllegalArgumentException("Invalid spatial scale");
        }
    }

    private CreatureScale() {
    }
}
