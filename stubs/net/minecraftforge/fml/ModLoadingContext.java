// Stand-in for the host's net.minecraftforge.fml.ModLoadingContext.
package net.minecraftforge.fml;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * Loads the spec from the run folder's config/ folder, as Forge does for the configs of its side: a dedicated
     * server loads no client config, whose values keep their defaults.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        if (type == ModConfig.Type.CLIENT && FMLEnvironment.dist != Dist.CLIENT) return;
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
