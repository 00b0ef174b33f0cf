// Stand-in for the host's net.minecraftforge.event.entity.living.LivingDamageEvent.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
