/*
 * Declares a Forge config holding one enum, playerAnimationMode, which defaults to FULL.
 */
package dev.mhr.animation;

import dev.mhr.CreatureOnlyRuntime;

import net.minecraftforge.common.ForgeConfigSpec;

public final class HunterAnimationConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<Mode> MODE;
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        MODE = b.comment("FULL: MHR owns its hunter poses. VANILLA: disable hunter poses and paired full-body first-person rendering for compatibility diagnosis; combat stays active.")
            .defineEnum("playerAnimationMode", Mode.FULL);
        SPEC = b.build();
    }
    public enum Mode { FULL, VANILLA }

    /**
     * Hunter poses run only in FULL mode, and only while CreatureOnlyRuntime.ENABLED is false.
     */
    public static boolean enabled() {
        return !CreatureOnlyRuntime.ENABLED && MODE.get() == Mode.FULL;
    }
    private HunterAnimationConfig() {}
}
