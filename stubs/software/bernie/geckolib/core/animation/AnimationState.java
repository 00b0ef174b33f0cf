// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationState.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwingAmount;
    private final float partialTick;
    private final AnimationController<T> controller;

    public AnimationState(T animatable, AnimationController<T> controller, float limbSwingAmount, float partialTick) {
        this.animatable = animatable;
        this.controller = controller;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
    }

    public float getLimbSwingAmount() {
        return limbSwingAmount;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public AnimationController<T> getController() {
        return controller;
    }
}
