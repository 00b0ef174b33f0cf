/*
 * Generates the Barroth site within whatever part of its 65 by 23 by 65 box the current clip
 * allows. It writes BarrothSiteLayout's blocks first, then the two loot chests, then the anchor
 * block that later spawns the resident. Center, seed and variant are the only saved state, and
 * variant selects the layout mode. Each call sees only its clip, so the loops are bounded by both
 * the clip and RADIUS.
 */
package dev.mhr.creature.barroth.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class BarrothSitePiece extends StructurePiece {
    private final BlockPos center; private final long seed; private final int variant;
    public BarrothSitePiece(BlockPos c, long s, int mode) {
        super(BarrothSites.PIECE.get(), 0, new BoundingBox(c.m_123341_()-BarrothSiteLayout.RADIUS,c.m_123342_()-8,c.m_123343_()-BarrothSiteLayout.RADIUS,
                c.m_123341_()+BarrothSiteLayout.RADIUS,c.m_123342_()+14,c.m_123343_()+BarrothSiteLayout.RADIUS));
        center=c; seed=s; variant=mode;
    }
    /**
     * Rebuilds a saved piece; the keys must match those written in m_183620_.
     */
    public BarrothSitePiece(StructurePieceSerializationContext c, CompoundTag tag) {
        super(BarrothSites.PIECE.get(), tag);
        center=BlockPos.m_122022_(tag.m_128454_("Center")); seed=tag.m_128454_("Seed"); variant=tag.m_128451_("Variant");
    }
    @Override protected void m_183620_(StructurePieceSerializationContext c, CompoundTag tag) {
        tag.m_128356_("Center",center.m_121878_()); tag.m_128356_("Seed",seed); tag.m_128405_("Variant",variant);
    }

    @Override public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        var layout = new BarrothSiteLayout(seed, variant);
        // x and z run over the overlap of the clip with -RADIUS..RADIUS around center, so cells
        // outside this call's clip are never visited.
        for (int x = Math.max(-BarrothSiteLayout.RADIUS, clip.m_162395_()-center.m_123341_()); x <= Math.min(BarrothSiteLayout.RADIUS, clip.m_162399_()-center.m_123341_()); x++) {
            for (int z = Math.max(-BarrothSiteLayout.RADIUS, clip.m_162398_()-center.m_123343_()); z <= Math.min(BarrothSiteLayout.RADIUS, clip.m_162401_()-center.m_123343_()); z++)
                for (int y = -8; y <= 14; y++) {
                    BlockPos p = center.m_7918_(x,y,z); BlockState s = layout.block(x,y,z);
                    // Cells that already hold the anchor block or the chest block are left alone,
                    // so a later pass of the layout does not erase them.
                    if (s != null && clip.m_71051_(p) && !level.m_8055_(p).m_60713_(BarrothSites.MARKER.get()) && !level.m_8055_(p).m_60713_(Blocks.f_50087_))
                        level.m_7731_(p, s, 2);
                }
        }
        for (int[] o : BarrothSiteLayout.CHESTS) {
            BlockPos p = center.m_7918_(o[0], o[1], o[2]);
            // Seeding loot from the site seed and the chest position makes the contents the same
            // whichever call places the chest.
            m_226762_(level, clip, RandomSource.m_216335_(seed ^ p.m_121878_()), p,
                    new ResourceLocation("mhr:chests/barroth_site"), Blocks.f_50087_.m_49966_()
                    .m_61124_(ChestBlock.f_51478_, o[2] > 0 ? Direction.NORTH : Direction.SOUTH));
        }
        BlockPos anchor = center.m_6625_(2);
        // The anchor is placed only if it is not already there, and the layout pass skips this
        // block, so it is not overwritten.
        if (clip.m_71051_(anchor) && !level.m_8055_(anchor).m_60713_(BarrothSites.MARKER.get()))
            level.m_7731_(anchor, BarrothSites.MARKER.get().m_49966_(), 2);
    }
}
