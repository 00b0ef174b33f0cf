/*
 * Searches around a host for a spot where a subject's bounding box fits. find tries rings of six
 * radii, seven heights and sixteen directions (672 candidates), returns the first that safe
 * accepts, and otherwise falls back to the departure point if it is close and safe. safe moves the
 * subject's box to the candidate and checks level height and border, each covered block, and
 * something beneath it.
 */
package dev.mhr.attachment;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a safe position around a host for dismounting an entity.
 */
public final class SafeDismount {
    public static Optional<Vec3> find(LivingEntity host, LivingEntity subject, Vec3 departure) {
        // Rings of growing radius, higher spots first, 16 directions per ring.
        for (int radius = 2; radius <= 12; radius += 2)
            for (int dy = 3; dy >= -3; dy--)
                for (int direction = 0; direction < 16; direction++) {
                    // Steps of PI/8 around the circle; e.g. direction 4 gives PI/2, so with radius
                    // 2 the candidate is x+2, z+0.
                    double angle = Math.PI * direction / 8;
                    Vec3 at = new Vec3(host.m_20185_() + Math.sin(angle) * radius,
                        Math.floor(host.m_20186_()) + dy, host.m_20189_() + Math.cos(angle) * radius);
                    if (safe(subject, at)) return Optional.of(at);
                }
        // The departure fallback is used only when its m_82557_ to the host's position is at most
        // 1024.0 and safe accepts it.
        return departure != null && departure.m_82557_(host.m_20182_()) <= 1024.0
            && safe(subject, departure) ? Optional.of(departure) : Optional.empty();
    }
    public static boolean safe(LivingEntity subject, Vec3 at) {
        Level level = subject.m_9236_();
        // Shifts the box by the candidate minus the current position, so it sits where the subject
        // would stand.
        AABB box = subject.m_20191_().m_82383_(at.m_82546_(subject.m_20182_()));
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
            || !level.m_6857_().m_61935_(box)) return false;
        // The lower corner reaches .01 below the box, so the block under the feet is checked too.
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_ - .01, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
            if (!level.m_46805_(pos) || !level.m_6425_(pos).m_76178_()) return false;
        // The query on the box lowered by .05 must yield at least one element, so a spot with
        // nothing under it fails.
        return level.m_45756_(subject, box) &&
            level.m_186434_(subject, box.m_82386_(0, -.05, 0)).iterator().hasNext();
    }
    private SafeDismount() {}
}
