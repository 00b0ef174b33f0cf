package dev.mhr.entity.ai;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks that an attack's probe volumes are loaded, inside the world border and free of collisions. */
public final class MonsterAttackRoute {
    /**
     * @param pose attack probe offsets, rotated by the given yaw before testing
     */
    public static boolean clear(Mob monster, List<Vec3> pose, float yaw) {
        // The yaw is negated and converted to radians before rotating the offsets.
        float radians = (float) Math.toRadians(-yaw);
        for (Vec3 offset : pose) {
            Vec3 world = offset.m_82524_(radians);
            // Each probe is the monster's box shifted by the rotated offset and grown by 0.02 on
            // every side.
            AABB volume = monster.m_20191_().m_82383_(world).m_82406_(0.02D);
            // The first failing probe fails the route. An empty pose always passes.
            if (!monster.m_9236_().m_46805_(BlockPos.m_274446_(monster.m_20182_().m_82549_(world)))
                    || !monster.m_9236_().m_6857_().m_61935_(volume)
                    || monster.m_9236_().m_186434_(monster, volume).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    private MonsterAttackRoute() {}
}
