// Stand-in for the host's net.minecraft.world.item.UseAnim.
package net.minecraft.world.item;

public class UseAnim {
}
