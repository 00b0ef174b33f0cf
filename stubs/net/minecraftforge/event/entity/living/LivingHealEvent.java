// Stand-in for the host's net.minecraftforge.event.entity.living.LivingHealEvent.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent {
}
