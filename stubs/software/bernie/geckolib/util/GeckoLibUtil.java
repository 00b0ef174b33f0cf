// Stand-in for the host's software.bernie.geckolib.util.GeckoLibUtil.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
