// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_150175_(level, projectile, from, to, projectile.m_20191_().m_82369_(motion).m_82400_(1.0), filter, 0.3F);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        Entity found = null;
        Vec3 point = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            // Inflated by 0 here, where the game inflates each box by the entity's pick radius;
            // the game's special case for an entity sharing the shooter's root vehicle is absent.
            AABB bounds = e.m_20191_().m_82400_(0.0);
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best >= 0.0) {
                    found = e;
                    point = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best || best == 0.0) {
                    found = e;
                    point = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, point);
    }

    @Nullable
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 point = null;
        for (Entity e : level.m_6249_(projectile, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(margin).m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    found = e;
                    point = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, point);
    }
}
