package dev.mhr.combat;

import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/** Moves a part entity onto its hit volume, syncing its previous position once per parent tick. */
public final class PartPlacement {
    private boolean initialized; private int tick;
    public void place(PartEntity<?> part, AABB box) {
        int now = part.getParent().f_19797_;
        // The previous position is synced only on the first placement in a new parent tick, so
        // repeated placements within one tick keep the same previous position.
        if (initialized && tick != now) part.m_146867_();
        part.m_6034_(box.m_82399_().f_82479_, box.f_82289_, box.m_82399_().f_82481_); part.m_20011_(box);
        // The first placement also becomes the previous position.
        if (!initialized) part.m_146867_();
        initialized=true; tick=now;
    }
}
