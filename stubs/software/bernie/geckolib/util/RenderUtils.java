// Stand-in for the host's software.bernie.geckolib.util.RenderUtils.
package software.bernie.geckolib.util;

public class RenderUtils {
}
