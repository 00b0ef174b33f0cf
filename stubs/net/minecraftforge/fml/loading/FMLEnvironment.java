// Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this process runs; the stand-in host is a dedicated server. */
    public static final Dist dist = Dist.DEDICATED_SERVER;
}
