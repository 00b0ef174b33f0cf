// Stand-in for the host's net.minecraft.world.level.chunk.ChunkGenerator.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
