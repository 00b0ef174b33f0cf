// Stand-in for the host's net.minecraft.world.level.chunk.ChunkGeneratorStructureState.
package net.minecraft.world.level.chunk;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class ChunkGeneratorStructureState {
    private ChunkGeneratorStructureState() {
    }

    public static ChunkGeneratorStructureState m_255343_(RandomState random, long seed, BiomeSource biomes, Stream<Holder<StructureSet>> sets) {
        // Ignores every argument; Minecraft's version computes structure placements from them.
        return new ChunkGeneratorStructureState();
    }
}
