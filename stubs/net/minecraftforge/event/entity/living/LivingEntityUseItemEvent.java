// Stand-in for the host's net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent {
}
