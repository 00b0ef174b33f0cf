// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
