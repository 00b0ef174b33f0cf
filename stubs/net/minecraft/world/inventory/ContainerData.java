// Stand-in for the host's net.minecraft.world.inventory.ContainerData.
package net.minecraft.world.inventory;

public class ContainerData {
}
