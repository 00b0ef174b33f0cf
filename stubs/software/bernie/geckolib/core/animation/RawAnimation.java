// Stand-in for the host's software.bernie.geckolib.core.animation.RawAnimation.
package software.bernie.geckolib.core.animation;

public class RawAnimation {
}
