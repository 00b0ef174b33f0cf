/*
 * Converts model-space and source-space measures into world blocks for this monster through
 * MODEL_TO_WORLD and fixed multiples of it such as RELATIVE, which the core, bolt and distance
 * sizes use.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.combat.CreatureScale;

public final class PrimordialScale {

    public static final float BASE_LENGTH_METRES = 20.816399f;
    
    public static final float MODEL_TO_WORLD = CreatureScale.modelToBlocks(6.4f, 0.825f);
    public static final float WORLD_RATIO = MODEL_TO_WORLD / 0.15639277f;
    public static final float SOURCE_TO_WORLD = 6.4f * MODEL_TO_WORLD;

    public static final float RELATIVE = 16f * MODEL_TO_WORLD;

    public static final float CORE_WIDTH = 3f * RELATIVE;

    public static final float CORE_HEIGHT = 2.6f * RELATIVE;

    public static final float BOLT_RADIUS = 0.28f * RELATIVE;

    /**
     * Example: distance(2.0F) is 32 times MODEL_TO_WORLD.
     */
    public static float distance(float apparentSourceDistance) {
        return apparentSourceDistance * RELATIVE;
    }

    private PrimordialScale() {
    }
}
