// Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this process runs, as FML takes it from its launch target: a dedicated server unless a client start sets it first. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
