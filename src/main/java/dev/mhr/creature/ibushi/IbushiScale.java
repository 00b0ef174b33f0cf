/*
 * Holds the ibushi's size factors: MODEL_TO_BLOCKS from CreatureScale, and MESH_TO_WORLD at
 * sixteen times it, which sizes the entity's hitbox.
 */
package dev.mhr.creature.ibushi;

import dev.mhr.combat.CreatureScale;

public final class IbushiScale {

    private IbushiScale() {
    }

    public static final float MODEL_TO_BLOCKS = CreatureScale.modelToBlocks(8.0F, 1.0F);
    public static final float MESH_TO_WORLD = 16.0F * MODEL_TO_BLOCKS;
}
