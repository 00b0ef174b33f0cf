// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationController.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final int transitionLength;
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime,
            AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public State getAnimationState() {
        return animationState;
    }

    public void setAnimation(RawAnimation animation) {
        // This stub compares by identity, while GeckoLib's controller compares the new animation
        // with equals.
        if (animation != currentRawAnimation) {
            currentRawAnimation = animation;
            animationState = animation == null ? State.STOPPED : State.TRANSITIONING;
        }
    }

    public void forceAnimationReset() {
        currentRawAnimation = null;
        animationState = State.STOPPED;
    }

    protected double adjustTick(double tick) {
        return tick;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }
}
