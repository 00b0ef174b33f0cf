/*
 * Writes the den chamber described by DenLayout, then its chests, fixed decorations and the anchor
 * marker, each time restricted to the clip box passed in. The centre and seed are the only state,
 * and both are saved as packed longs. Since DenLayout is deterministic, every call rebuilds the
 * same layout and writes its own slice. Carving runs before chests and decorations, and
 * decorations only land where m_60795_ holds, so later steps build on the carved space.
 */
package dev.mhr.worldgen.khezu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Den chamber piece. Only the part of the layout inside the current clip box is written, so the
 * chamber is built seamlessly across chunks.
 */
public final class DenPiece extends StructurePiece {
    private final BlockPos center;
    private final long seed;

    public DenPiece(BlockPos center, long seed) {
        // The box spans EXTENT on each horizontal side and runs from 3 below the centre to TOP
        // above, matching the range the carving loop walks.
        super(KhezuDens.CHAMBER.get(), 0, new BoundingBox(center.m_123341_() - DenLayout.EXTENT, center.m_123342_() - 3, center.m_123343_() - DenLayout.EXTENT,
                center.m_123341_() + DenLayout.EXTENT, center.m_123342_() + DenLayout.TOP, center.m_123343_() + DenLayout.EXTENT));
        this.center = center;
        this.seed = seed;
    }
    public DenPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(KhezuDens.CHAMBER.get(), tag);
        this.center = BlockPos.m_122022_(tag.m_128454_("Center"));
        this.seed = tag.m_128454_("Seed");
    }
    @Override protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128356_("Seed", seed);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox clipped, ChunkPos chunkPos, BlockPos piecePos) {
        DenLayout layout = new DenLayout(seed);
        // Loop bounds intersect the layout's [-EXTENT, EXTENT] range with the clip box translated
        // to centre-relative offsets, so only this call's slice is evaluated.
        for (int dx = Math.max(-DenLayout.EXTENT, clipped.m_162395_() - center.m_123341_());
                dx <= Math.min(DenLayout.EXTENT, clipped.m_162399_() - center.m_123341_()); dx++) for (int dz = Math.max(-DenLayout.EXTENT, clipped.m_162398_() - center.m_123343_());
                dz <= Math.min(DenLayout.EXTENT, clipped.m_162401_() - center.m_123343_()); dz++) {
            for (int dy = -3; dy <= DenLayout.TOP; dy++) {
                // block returns null outside the warped outline or the height range, and such
                // cells keep whatever is already there.
                BlockState state = layout.block(dx, dy, dz);
                BlockPos pos = center.m_7918_(dx, dy, dz);
                // Never overwrite the anchor marker or an already placed chest.
                if (state == null || !clipped.m_71051_(pos)
                        || level.m_8055_(pos).m_60713_(KhezuDens.MARKER.get())
                        || level.m_8055_(pos).m_60713_(Blocks.f_50087_)) continue;
                level.m_7731_(pos, state, 2);
            }
        }

        // Loot is seeded from the den seed and the chest position, so it is deterministic.
        for (int i = 0; i < DenLayout.CHESTS.length; i++) {
            int[] c = DenLayout.CHESTS[i];
            BlockPos pos = center.m_7918_(c[0], c[1], c[2]);
            // Each chest's random source is the den seed XORed with its packed position, so the
            // chests differ from each other but regenerate identically; index 0 faces south, 1
            // north and 2 west.
            m_226762_(level, clipped, RandomSource.m_216335_(seed ^ pos.m_121878_()), pos,
                    new ResourceLocation("mhr:chests/khezu_den"),
                    Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_,
                            i == 0 ? Direction.SOUTH : i == 1 ? Direction.NORTH : Direction.WEST));
        }

        // Post-and-beam frame in the west wing.
        for (int y = 1; y <= 4; y++) decor(level, clipped, -31, y, 4, Blocks.f_49999_.m_49966_());
        // A five-block beam along X from -31 to -27 at y 5 tops the post at x -31.
        for (int x = -31; x <= -27; x++) {
            decor(level, clipped, x, 5, 4, Blocks.f_49999_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        }
        // Two Z-axis logs at x -28, z 3 and 4 lie at floor level beside the frame.
        decor(level, clipped, -28, 1, 3, Blocks.f_49999_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
        decor(level, clipped, -28, 1, 4, Blocks.f_49999_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
        decor(level, clipped, -31, 2, 5, Blocks.f_50033_.m_49966_());
        decor(level, clipped, -29, 1, 10, Blocks.f_152553_.m_49966_());
        decor(level, clipped, -31, 1, 10, Blocks.f_49994_.m_49966_());

        // Low wall in the east wing with a gap at z = -13.
        for (int z = -15; z <= -11; z++) {
            // Skipping z = -13 leaves four blocks, at z -15, -14, -12 and -11.
            if (z != -13) decor(level, clipped, 23, 1, z, Blocks.f_50156_.m_49966_());
        }
        decor(level, clipped, 24, 1, -15, Blocks.f_50033_.m_49966_());

        decor(level, clipped, 29, 1, -8, Blocks.f_50091_.m_49966_());
        decor(level, clipped, 30, 1, -8, Blocks.f_50398_.m_49966_());
        // Unlit campfire and clutter in the rear wing.
        decor(level, clipped, 3, 1, 27, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false));
        decor(level, clipped, 4, 1, 29, Blocks.f_50398_.m_49966_());
        decor(level, clipped, 11, 1, 29, Blocks.f_50033_.m_49966_());
        decor(level, clipped, 10, 1, 30, Blocks.f_152553_.m_49966_());

        decor(level, clipped, -22, 1, 3, Blocks.f_50705_.m_49966_());
        decor(level, clipped, -22, 2, 3, Blocks.f_50681_.m_49966_());
        decor(level, clipped, 19, 1, -13, Blocks.f_50081_.m_49966_());
        decor(level, clipped, 1, 1, 23, Blocks.f_50081_.m_49966_());

        // The anchor marker sits two blocks below the centre.
        if (clipped.m_71051_(center.m_6625_(2)) && !level.m_8055_(center.m_6625_(2)).m_60713_(KhezuDens.MARKER.get())) {
            // The marker check keeps a later call from rewriting a marker that is already there.
            put(level, clipped, center.m_6625_(2), KhezuDens.MARKER.get().m_49966_());
        }
    }

    /**
     * Places a decoration at a centre-relative offset only inside the clip box and only where the
     * current block passes m_60795_, so carved walls and earlier placements are kept.
     */
    private void decor(WorldGenLevel level, BoundingBox clipped, int dx, int dy, int dz, BlockState state) {
        BlockPos pos = center.m_7918_(dx, dy, dz);
        if (clipped.m_71051_(pos) && level.m_8055_(pos).m_60795_()) level.m_7731_(pos, state, 2);
    }

    /** Sets the block only if it lies inside the clip box. */
    static void put(WorldGenLevel level, BoundingBox clipped, BlockPos pos, BlockState state) {
        // Shared with DenPassage, which passes absolute positions.
        if (clipped.m_71051_(pos)) level.m_7731_(pos, state, 2);
    }
}
