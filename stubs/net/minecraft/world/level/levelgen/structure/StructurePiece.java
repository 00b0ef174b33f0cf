// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructurePiece.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox f_73383_;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.f_73383_ = box;
    }

    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        int[] box = tag.m_128465_("BB");
        this.f_73383_ = box.length == 6 ? new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    public BoundingBox m_73547_() {
        return f_73383_;
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot);

    protected boolean m_226762_(WorldGenLevel level, BoundingBox box, RandomSource random, BlockPos pos, ResourceLocation lootTable, BlockState state) {
        // The loot table and random go unused, so the chest gets no loot; the host's also sets the
        // table on the chest's block entity.
        if (!box.m_71051_(pos) || level.m_8055_(pos).m_60713_(state.m_60734_())) return false;
        level.m_7731_(pos, state, 2);
        return true;
    }
}
