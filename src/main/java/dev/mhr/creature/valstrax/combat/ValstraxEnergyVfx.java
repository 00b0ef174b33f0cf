/*
 * Maps a dragon energy entity's integer kind to the effect id for its phase and to the age at
 * which that phase's effect ends. Kinds 0 to 4 are flight, beam, warning, burst and dissipate; any
 * other kind gives a null id and an end age of 0.
 */
package dev.mhr.creature.valstrax.combat;

import net.minecraft.resources.ResourceLocation;

public final class ValstraxEnergyVfx {
    public static final ResourceLocation FLIGHT = id("flight");
    public static final ResourceLocation BEAM = id("beam");
    public static final ResourceLocation WARNING = id("warning");
    public static final ResourceLocation BURST = id("burst");
    public static final ResourceLocation DISSIPATE = id("dissipate");

    /**
     * Builds ids in the mhr namespace under the valstrax folder, such as mhr:valstrax/beam.
     */
    private static ResourceLocation id(String phase) {
        return new ResourceLocation("mhr", "valstrax/" + phase);
    }

    public static ResourceLocation phase(ValstraxDragonEnergy entity) {
        return switch (entity.kind()) {
            case 0 -> FLIGHT;
            case 1 -> BEAM;
            case 2 -> WARNING;
            case 3 -> BURST;
            case 4 -> DISSIPATE;
            default -> null;
        };
    }

    public static double endAge(ValstraxDragonEnergy entity) {
        return switch (entity.kind()) {
            case 0 -> "lofted".equals(entity.shellType()) ? 100.0 : 60.0;
            case 1 -> entity.followsBeam() ? 101.0 : 15.0;
            case 2 -> entity.warningTicks();
            // The assault explosion flag takes priority: a burst with both it and groundBreath set
            // ends at 68, a ground breath or source burst alone ends at 48, and a plain burst ends
            // at 32.
            case 3 -> entity.assaultExplosion() ? 68.0
                    : entity.groundBreath() || entity.sourceBurst() ? 48.0 : 32.0;
            case 4 -> 24.0;
            default -> 0.0;
        };
    }

    private ValstraxEnergyVfx() {}
}
