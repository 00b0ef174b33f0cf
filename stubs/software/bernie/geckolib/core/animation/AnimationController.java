// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationController.
package software.bernie.geckolib.core.animation;

public class AnimationController<T> {
}
