// Stand-in for the host's net.minecraft.world.level.ChunkPos.
package net.minecraft.world.level;

public class ChunkPos {
}
