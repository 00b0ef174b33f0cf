// Stand-in for the host's net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
}
