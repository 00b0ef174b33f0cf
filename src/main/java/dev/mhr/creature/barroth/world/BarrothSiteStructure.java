/*
 * Chooses where a Barroth site goes for a chunk. It samples ground height at 13 points within
 * RADIUS of the chunk's middle, rejects ground at or below sea level or ground that is too uneven,
 * and picks a floor height from the samples. The returned stub builds one BarrothSitePiece whose
 * seed and variant come from the generation seed and the chunk.
 */
package dev.mhr.creature.barroth.world;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class BarrothSiteStructure extends Structure {
    public static final Codec<BarrothSiteStructure> CODEC = m_226607_(BarrothSiteStructure::new);
    public BarrothSiteStructure(StructureSettings s) { super(s); }
    @Override public StructureType<?> m_213658_() { return BarrothSites.STRUCTURE.get(); }

    @Override public Optional<GenerationStub> m_214086_(GenerationContext c) {
        int cx = c.f_226628_().m_151390_(), cz = c.f_226628_().m_151393_();
        var heights = new ArrayList<Integer>();
        // Steps of 16 from -32 to 32 give 25 grid points, and the circle test keeps 13 of them,
        // including the center, so heights is never empty.
        for (int dx=-BarrothSiteLayout.RADIUS; dx<=BarrothSiteLayout.RADIUS; dx+=16)
            for (int dz=-BarrothSiteLayout.RADIUS; dz<=BarrothSiteLayout.RADIUS; dz+=16) {
                if (dx*dx + dz*dz > BarrothSiteLayout.RADIUS*BarrothSiteLayout.RADIUS) continue;
                // Sample ground heights across the site; ground at or below sea level rejects it.
                int y = c.f_226622_().m_214096_(cx+dx,cz+dz,Heightmap.Types.OCEAN_FLOOR_WG,c.f_226629_(),c.f_226624_());
                if (y <= c.f_226622_().m_6337_()) return Optional.empty();
                heights.add(y - 1);
            }
        heights.sort(Integer::compare);
        int min = heights.get(0), max = heights.get(heights.size()-1);
        // Rejects sites whose sampled ground spans more than 20 blocks.
        if (max-min > 20) return Optional.empty();
        // Median height, at most 8 above the lowest sample and at least the highest sample minus 14.
        int floor = Math.max(max - 14, Math.min(heights.get(heights.size()/2), min + 8));
        BlockPos pos = new BlockPos(cx,floor,cz);
        long seed = c.f_226627_() ^ c.f_226628_().m_45588_();
        // Odd seeds give variant 1, the two-trunk layout.
        return Optional.of(new GenerationStub(pos, b -> b.m_142679_(new BarrothSitePiece(pos,seed,(int)(seed&1L)))));
    }
}
