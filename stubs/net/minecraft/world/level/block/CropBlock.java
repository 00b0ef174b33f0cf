// Stand-in for the host's net.minecraft.world.level.block.CropBlock.
package net.minecraft.world.level.block;

public class CropBlock {
}
