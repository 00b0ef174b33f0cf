// Stand-in for the host's net.minecraft.world.level.NoiseColumn.
package net.minecraft.world.level;

public class NoiseColumn {
}
