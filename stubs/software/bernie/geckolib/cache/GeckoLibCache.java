// Stand-in for the host's software.bernie.geckolib.cache.GeckoLibCache.
package software.bernie.geckolib.cache;

public final class GeckoLibCache {
}
