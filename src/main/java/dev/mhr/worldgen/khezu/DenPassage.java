/*
 * Carves a tunnel between two stored endpoints during structure generation, writing only inside
 * the current clip box. The piece box pads the endpoints by 5 horizontally, 2 below and 7 above,
 * which covers the widest tube and its shell. Each column is projected onto the horizontal
 * segment, and the projection parameter t sets both the floor height and the local width.
 */
package dev.mhr.worldgen.khezu;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Irregular tunnel between two points, carved as a wavy tube with a mossy shell.
 */
public final class DenPassage extends StructurePiece {
    private final BlockPos from;
    private final BlockPos to;

    public DenPassage(BlockPos from, BlockPos to) {
        super(KhezuDens.PASSAGE.get(), 0, new BoundingBox(
                Math.min(from.m_123341_(), to.m_123341_()) - 5, Math.min(from.m_123342_(), to.m_123342_()) - 2, Math.min(from.m_123343_(), to.m_123343_()) - 5,
                Math.max(from.m_123341_(), to.m_123341_()) + 5, Math.max(from.m_123342_(), to.m_123342_()) + 7, Math.max(from.m_123343_(), to.m_123343_()) + 5));
        this.from = from;
        this.to = to;
    }
    public DenPassage(StructurePieceSerializationContext context, CompoundTag tag) {
        super(KhezuDens.PASSAGE.get(), tag);
        from = BlockPos.m_122022_(tag.m_128454_("From"));
        to = BlockPos.m_122022_(tag.m_128454_("To"));
    }
    /**
     * Endpoints are stored as packed longs and unpacked by the tag constructor.
     */
    @Override protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.m_128356_("From", from.m_121878_());
        tag.m_128356_("To", to.m_121878_());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunkPos, BlockPos origin) {
        // Each column is projected onto the segment; the tube's width wobbles along its length.
        final double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        final double len2 = dx * dx + dz * dz;
        for (int x = Math.max(f_73383_.m_162395_(), clip.m_162395_()); x <= Math.min(f_73383_.m_162399_(), clip.m_162399_()); x++) {
            for (int z = Math.max(f_73383_.m_162398_(), clip.m_162398_()); z <= Math.min(f_73383_.m_162401_(), clip.m_162401_()); z++) {
                // t is clamped to [0, 1], so columns beyond either end measure to the endpoint
                // itself; a zero-length segment uses t = 0 instead of dividing by zero.
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - from.m_123341_()) * dx + (z - from.m_123343_()) * dz) / len2));
                double dist = Math.hypot(x - from.m_123341_() - t * dx, z - from.m_123343_() - t * dz);
                // Width oscillates with distance along the tunnel: for a 20-block tunnel at t =
                // 0.5 the phase is 3.6, sin is about -0.44, giving a radius of about 3.15.
                double radius = 3.35 + 0.45 * Math.sin(t * Math.sqrt(len2) * 0.36);
                if (dist > radius + 1) continue;
                int y = (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * t);
                for (int dy = -1; dy <= 6; dy++) {
                    BlockPos pos = new BlockPos(x, y + dy, z);
                    // A cell is shell when it lies outside the radius, at dy -1 or 0, or at the
                    // roof, which drops from dy 6 to dy 5 within one block of the edge.
                    boolean shell = dist > radius || dy < 1 || dy >= (dist > radius - 1 ? 5 : 6);
                    // Leave walls and roof alone near both ends, and at the far end only overwrite solid floor.
                    if (shell && dy >= 1 && (t < 0.06 || t > 0.94)) continue;
                    if (t > 0.94 && dy < 1 && !level.m_8055_(pos).m_280296_()) continue;
                    // Integer division and % truncate toward zero, so the sparse pattern matches
                    // only where the sum is an exact multiple of 9, including negative multiples.
                    DenPiece.put(level, clip, pos, (shell ? ((x / 4 + z / 5 + dy / 3) % 9 == 0 ? Blocks.f_152496_ : Blocks.f_152550_) : Blocks.f_50627_).m_49966_());
                }
            }
        }
    }
}
