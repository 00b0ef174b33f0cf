// Stand-in for the host's net.minecraft.world.item.SwordItem.
package net.minecraft.world.item;

public class SwordItem {
}
