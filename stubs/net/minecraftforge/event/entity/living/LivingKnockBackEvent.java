// Stand-in for the host's net.minecraftforge.event.entity.living.LivingKnockBackEvent.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent {
}
