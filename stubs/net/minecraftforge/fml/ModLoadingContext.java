// Stand-in for the host's net.minecraftforge.fml.ModLoadingContext.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The stand-in host writes and reads no config files; the spec's values keep their defaults. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
    }
}
