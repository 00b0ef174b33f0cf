// Stand-in for the host's net.minecraftforge.event.entity.living.LivingAttackEvent.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
