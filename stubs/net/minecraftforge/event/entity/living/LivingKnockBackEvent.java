// Stand-in for the host's net.minecraftforge.event.entity.living.LivingKnockBackEvent.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Strength is fixed here, while Forge's event lets listeners change it and the direction ratios.
 */
@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private final float strength;

    public LivingKnockBackEvent(LivingEntity target, float strength) {
        super(target);
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }
}
