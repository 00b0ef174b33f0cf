/*
 * Drives the Khezu body animation controller from the entity's own action clock instead of the
 * controller's elapsed time, so frames follow entity.animationTicks() and the current move.
 */
package dev.mhr.combat;

import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.entity.KhezuEntity;

import software.bernie.geckolib.core.animation.AnimationController;

public final class SyncedAnimationController extends AnimationController<KhezuEntity> {
    private final KhezuEntity entity;

    public SyncedAnimationController(KhezuEntity e,
            AnimationController.AnimationStateHandler<KhezuEntity> handler) {
        // 3 is passed to the base controller as its transition length.
        super(e, "body", 3, handler);
        entity = e;
    }

    @Override
    protected double adjustTick(double input) {
        double transition = super.adjustTick(input);
        // Outside the RUNNING state, such as during a transition, the base timing is kept.
        if (getAnimationState() != AnimationController.State.RUNNING) return transition;
        var move = KhezuActions.get(entity.action());
        // Whole ticks come from the entity and the fractional part from input, scaled by 1.12 when
        // enraged. For example, 40 ticks with input 123.5 while enraged gives 40.56.
        double t = entity.animationTicks() + (input - Math.floor(input))
                * (entity.enraged() ? 1.12 : 1.0);
        // Looping moves wrap around, while others hold just below their duration so playback stops
        // on the last frame.
        return move.loop() ? t % move.duration() : Math.min(t, move.duration() - 0.001);
    }
}
