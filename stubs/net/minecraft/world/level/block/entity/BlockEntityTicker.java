// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntityTicker.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
