// Stand-in for the host's net.minecraftforge.event.entity.living.LivingFallEvent.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
