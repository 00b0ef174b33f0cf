// Stand-in for the host's net.minecraft.world.item.Tiers.
package net.minecraft.world.item;

public class Tiers {
}
