// Stand-in for the host's software.bernie.geckolib.core.animation.AnimatableManager.
package software.bernie.geckolib.core.animation;

public class AnimatableManager {
}
