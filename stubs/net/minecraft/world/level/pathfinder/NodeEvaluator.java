// Stand-in for the host's net.minecraft.world.level.pathfinder.NodeEvaluator.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected Mob f_77313_;
    private boolean canPassDoors;

    public void m_6028_(PathNavigationRegion region, Mob mob) {
        // Only the mob is kept; the host's also keeps the region and the mob's size.
        this.f_77313_ = mob;
    }

    public void m_6802_() {
        this.f_77313_ = null;
    }

    public void m_77351_(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public abstract int m_6065_(Node[] children, Node node);

    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);
}
