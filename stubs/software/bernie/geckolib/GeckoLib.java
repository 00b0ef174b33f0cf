// Stand-in for the host's software.bernie.geckolib.GeckoLib.
package software.bernie.geckolib;

public class GeckoLib {
}
