// Stand-in for the host's net.minecraftforge.event.entity.living.ShieldBlockEvent.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Has no damage source or amounts, unlike Forge's.
 */
@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    public ShieldBlockEvent(LivingEntity blocker) {
        super(blocker);
    }
}
