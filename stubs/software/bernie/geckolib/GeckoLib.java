// Stand-in for the host's software.bernie.geckolib.GeckoLib.
package software.bernie.geckolib;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import software.bernie.geckolib.cache.GeckoLibCache;

public final class GeckoLib {
    private static boolean initialized;

    private GeckoLib() {
    }

    /** On a client, GeckoLib's cache reloads with the client's resources. */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterClientReloadListenersEvent event) ->
                    event.registerReloadListener(GeckoLibCache::reload));
        }
    }
}
