// Stand-in for the host's net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
