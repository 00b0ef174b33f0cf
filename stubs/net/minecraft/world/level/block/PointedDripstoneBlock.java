// Stand-in for the host's net.minecraft.world.level.block.PointedDripstoneBlock.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock {
}
