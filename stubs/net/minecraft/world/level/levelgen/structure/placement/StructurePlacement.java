// Stand-in for the host's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Always false; the host's tests the chunk against its placement.
        return false;
    }
}
