// Stand-in for the host's net.minecraft.world.item.ItemUtils.
package net.minecraft.world.item;

public class ItemUtils {
}
