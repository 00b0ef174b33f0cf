// Stand-in for the host's net.minecraft.world.level.block.Mirror.
package net.minecraft.world.level.block;

public class Mirror {
}
