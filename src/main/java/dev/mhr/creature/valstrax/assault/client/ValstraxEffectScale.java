/*
 * Shared effect scale constants: a fixed source-to-model factor of 4, the world factor from
 * ValstraxScale, and a beam diameter of twice BEAM_RADIUS.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;

final class ValstraxEffectScale {
    static final float SOURCE_TO_MODEL = 4f;
    static final float SOURCE_TO_WORLD = ValstraxScale.SOURCE_TO_WORLD;
    static final float BEAM_DIAMETER = (float) (ValstraxDragonEnergy.BEAM_RADIUS * 2.0);

    private ValstraxEffectScale() {}
}
