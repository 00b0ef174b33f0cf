// Stand-in for the host's net.minecraft.world.inventory.Slot.
package net.minecraft.world.inventory;

public class Slot {
}
