/*
 * Memoizes block path types by packed block position for the duration of one path search. The
 * cache is emptied and bound to the search region when a search is prepared, and emptied and
 * unbound when it is finished. Lookups against any other BlockGetter bypass it, and past MAX_CELLS
 * entries new results are computed but not stored.
 */
package dev.mhr.entity.ai;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Caches block path types queried during one path search, up to a fixed number of cells.
 */
public class MonsterWalkNodeEvaluator extends WalkNodeEvaluator {
    private static final int MAX_CELLS = 16_384;
    private final Long2ObjectOpenHashMap<BlockPathTypes> cells = new Long2ObjectOpenHashMap<>();
    private BlockGetter search;

    @Override
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        // Unbound before super so any lookups made while the parent prepares are computed, not
        // cached.
        this.search = null; this.cells.clear();
        super.m_6028_(region, mob);
        this.search = region;
    }

    @Override
    public void m_6802_() {
        try { super.m_6802_(); } finally { this.search = null; this.cells.clear(); }
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        // Reference comparison: only the exact region of the current search is cached.
        if (level != this.search) return super.m_8086_(level, x, y, z);
        long key = BlockPos.m_121882_(x, y, z);
        BlockPathTypes type = this.cells.get(key);
        if (type != null) return type;
        type = super.m_8086_(level, x, y, z);
        // Once the limit is reached, existing entries stay valid and new cells are just computed
        // each time.
        if (this.cells.size() < MAX_CELLS) this.cells.put(key, type);
        return type;
    }
}
