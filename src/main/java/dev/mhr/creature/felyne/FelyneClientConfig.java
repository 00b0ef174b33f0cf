/*
 * Declares one client config value, the Felyne effect quality level, and builds the spec that
 * holds it; the spec can only be built after every define call.
 */
package dev.mhr.creature.felyne;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-side Felyne effect settings. */
public final class FelyneClientConfig {
    public static final ForgeConfigSpec SPEC;
    /** Felyne effect budget: 0 low, 1 medium, 2 high. */
    public static final ForgeConfigSpec.IntValue QUALITY;

    static {
        var builder = new ForgeConfigSpec.Builder();
        // Defaults to 1, medium, when the config file has no value.
        QUALITY = builder.comment("0 low, 1 medium, 2 high. Bounds Felyne effect particles and vertices per frame.").defineInRange("effectQuality", 1, 0, 2);
        SPEC = builder.build();
    }

    private FelyneClientConfig() {}
}
