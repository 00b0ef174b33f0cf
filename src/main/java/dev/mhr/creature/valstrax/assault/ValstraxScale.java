/*
 * Constants and helpers that convert source-unit lengths and speeds into world units through the
 * model scale, plus hitbox and dive sizes scaled by WORLD_RATIO.
 */
package dev.mhr.creature.valstrax.assault;

public final class ValstraxScale {
    private ValstraxScale() {
    }

    public static final float BASE_LENGTH_METRES = 20.4098F;
    public static final float MODEL_LENGTH = 100.279106F;
    public static final float MODEL_TO_WORLD = ValstraxAssaultRig.MODEL_SCALE;
    public static final float SOURCE_TO_MODEL = 4.0F;
    /**
     * Source units are multiplied by 4 to get model units, then by MODEL_SCALE to get world units.
     */
    public static final float SOURCE_TO_WORLD = SOURCE_TO_MODEL * MODEL_TO_WORLD;
    /**
     * The sizes below are fixed lengths multiplied by this ratio, so they follow MODEL_SCALE
     * relative to 0.20352992.
     */
    public static final float WORLD_RATIO = MODEL_TO_WORLD / 0.20352992F;
    public static final float FROM_PREVIEW = 2.3260562F * WORLD_RATIO;
    public static final float CORE_WIDTH = 2.4F * WORLD_RATIO, CORE_HEIGHT = 4.5F * WORLD_RATIO;
    public static final float DIVE_RADIUS = 3.8379927F * WORLD_RATIO,
            DIVE_CENTER_HEIGHT = 2.3260562F * WORLD_RATIO,
            COMET_IMPACT_RADIUS = 16.282394F * WORLD_RATIO;

    /**
     * For example, 2.5 source units become 2.5 × 4 × MODEL_SCALE = 10 × MODEL_SCALE.
     */
    public static double sourceDistance(double sourceUnits) {
        return sourceUnits * SOURCE_TO_WORLD;
    }

    // Source speeds are per second; the world advances 20 ticks per second.
    public static double sourceSpeed(double sourceUnitsPerSecond) {
        // For example, 20 source units per second become sourceDistance(1) per tick.
        return sourceDistance(sourceUnitsPerSecond) / 20.0;
    }
}
