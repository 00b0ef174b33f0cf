// Stand-in for the host's software.bernie.geckolib.GeckoLib.
package software.bernie.geckolib;

public final class GeckoLib {
    private static boolean initialized;

    private GeckoLib() {
    }

    public static synchronized void initialize() {
        initialized = true;
    }
}
