// Stand-in for the host's net.minecraft.world.entity.ai.util.DefaultRandomPos.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int radius, int vertical) {
        RandomSource random = mob.m_217043_();
        double x = mob.m_20185_() + random.m_188503_(2 * radius + 1) - radius;
        double y = mob.m_20186_() + random.m_188503_(2 * vertical + 1) - vertical;
        double z = mob.m_20189_() + random.m_188503_(2 * radius + 1) - radius;
        // This never returns null and never checks that the spot can be walked to, unlike the
        // host's.
        return new Vec3(Math.floor(x) + 0.5, Math.floor(y), Math.floor(z) + 0.5);
    }

    @Nullable
    public static Vec3 m_148407_(PathfinderMob mob, int radius, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.m_20182_().m_82546_(awayFrom);
        double length = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        if (length < 1.0E-4) return m_148403_(mob, radius, vertical);
        double scale = radius / length;
        // The point lies exactly radius blocks straight away; the host's picks it at random.
        return new Vec3(mob.m_20185_() + away.f_82479_ * scale, mob.m_20186_(), mob.m_20189_() + away.f_82481_ * scale);
    }
}
