// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationState.
package software.bernie.geckolib.core.animation;

public class AnimationState<T> {
}
