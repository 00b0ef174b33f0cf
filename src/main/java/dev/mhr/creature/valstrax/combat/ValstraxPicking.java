/*
 * Replaces vanilla ray picks for the view and for projectiles so that multipart monsters are hit
 * on their posed shapes. Each entry point first runs ProjectileUtil with a WithoutParts wrapper
 * that hides those monsters and their parts. closest then searches within 64 units of the search
 * box: Valstrax through surfaceRaycast, and Khezu, Tigrex and ConfiguredCombatBody through contact
 * rays or posed volumes. It keeps the nearest hit, reported on the part entity. The view's partial
 * tick is held per thread between beginView and endView, and viewPartial returns 0 outside that
 * span.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexPart;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.entity.KhezuPart;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/** Ray picking that tests multipart monsters against their posed hit volumes instead of part bounding boxes. */
public final class ValstraxPicking {
    private static final ThreadLocal<Float> VIEW_PARTIAL = new ThreadLocal<>();
    public static void beginView(float partial) { VIEW_PARTIAL.set(partial); }
    public static void endView() { VIEW_PARTIAL.remove(); }
    public static float viewPartial() { Float value = VIEW_PARTIAL.get(); return value == null ? 0.0F : value; }
    /**
     * Reports whether a predicate is a WithoutParts wrapper created by this class.
     */
    public static boolean filtered(Predicate<Entity> predicate) { return predicate instanceof WithoutParts; }

    public static EntityHitResult view(Entity camera, Vec3 origin, Vec3 end, AABB box,
            Predicate<Entity> predicate, double distance, float partial) {
        // Parts and bodies are excluded here, so only the shape tests in closest can return a
        // monster.
        EntityHitResult vanilla = ProjectileUtil.m_37287_(camera, origin, end, box,
                new WithoutParts(predicate), distance);
        // precise mode measures the vanilla hit at its own location and skips monsters for which
        // m_20363_ holds with the camera.
        return closest(camera.m_9236_(), camera, origin, end, box, predicate, distance,
                partial, vanilla, 0.0F, true);
    }

    public static EntityHitResult projectile(Level level, Entity owner, Vec3 origin, Vec3 end,
            AABB box, Predicate<Entity> predicate, float margin) {
        EntityHitResult vanilla = ProjectileUtil.m_150175_(level, owner, origin, end, box,
                new WithoutParts(predicate), margin);
        // A projectile pick has no distance cap, uses partial 0, and passes the margin for
        // measuring the vanilla hit.
        return closest(level, owner, origin, end, box, predicate, Double.MAX_VALUE,
                0.0F, vanilla, margin, false);
    }

    private static EntityHitResult closest(Level level, Entity owner, Vec3 origin, Vec3 end,
            AABB bounds, Predicate<Entity> predicate, double distance, float partial,
            EntityHitResult best, float aabbMargin, boolean precise) {
        double bestDistance = distance;
        if (best != null) {
            // For projectiles, the vanilla hit is measured where the ray enters the hit entity's
            // box grown by the margin, falling back to the hit location when the clip misses.
            Vec3 point = precise ? best.m_82450_()
                    : best.m_82443_().m_20191_().m_82400_(aabbMargin).m_82371_(origin, end)
                            .orElse(best.m_82450_());
            // bestDistance is always compared with m_82557_ results, starting from the given
            // distance.
            bestDistance = Math.min(distance, origin.m_82557_(point));
        }
        for (ValstraxAssaultEntity dragon : level.m_6443_(ValstraxAssaultEntity.class,
                bounds.m_82400_(64.0D), candidate -> candidate != owner && !candidate.m_213877_() && !candidate.hiddenInSky())) {
            if (precise && dragon.m_20363_(owner)) continue;
            var hit = dragon.surfaceRaycast(origin, end, partial);
            if (hit.isEmpty()) continue;
            ValstraxPart part = dragon.partEntity(hit.get().part());
            // The caller's own predicate is used here, not the wrapper, because the wrapper
            // rejects every part.
            if (!part.m_6087_() || !predicate.test(part)) continue;
            double hitDistance = origin.m_82557_(hit.get().point());
            // An equal distance does not replace an existing best, but with no best, a hit exactly
            // at the limit is accepted: with a limit of 25 and no vanilla hit, the first hit at 25
            // wins, and a later one at 25 is ignored.
            if (hitDistance <= bestDistance && (best == null || hitDistance < bestDistance)) {
                best = new EntityHitResult(part, hit.get().point()); bestDistance = hitDistance;
            }
        }
        for (Entity entity : level.m_6249_(owner, bounds.m_82400_(64.0D),
                candidate -> !candidate.m_213877_() && (candidate instanceof KhezuEntity || candidate instanceof TigrexEntity || candidate instanceof ConfiguredCombatBody))) {
            if (precise && entity.m_20363_(owner)) continue;
            PartEntity<?>[] parts = entity.getParts();
            if (parts == null) continue;
            // A positive hurtPadding switches the entity to a single contact ray. Its volumes are
            // skipped even when that ray misses, because of the continue below.
            if (((CombatBody) entity).hurtPadding() > 0.0D) {
                Optional<CombatRigContacts.Hit> authored = CombatRigContacts.ray((CombatBody) entity,
                        origin, end, partial);
                if (authored.isPresent()) {
                    var hit = authored.get();
                    int part = hit.part();
                    // The contact part index is range-checked against the parts array before use.
                    if (part >= 0 && part < parts.length && parts[part].m_6087_()
                            && predicate.test(parts[part])) {
                        double hitDistance = origin.m_82557_(hit.point());
                        if (hitDistance <= bestDistance && (best == null || hitDistance < bestDistance)) {
                            best = new EntityHitResult(parts[part], hit.point());
                            bestDistance = hitDistance;
                        }
                    }
                }
                continue;
            }
            // A part may own several volumes; each is tested, and the nearest of them can win.
            for (CombatVolume volume : ((CombatBody) entity).poseVolumes(partial)) {
                int part = volume.part();
                if (part < 0 || part >= parts.length) continue;
                PartEntity<?> collider = parts[part];
                if (!collider.m_6087_() || !predicate.test(collider)) continue;
                Vec3 hitPoint = volume.raycast(origin, end);
                if (hitPoint == null) continue;
                double hitDistance = origin.m_82557_(hitPoint);
                if (hitDistance <= bestDistance && (best == null || hitDistance < bestDistance)) {
                    best = new EntityHitResult(collider, hitPoint); bestDistance = hitDistance;
                }
            }
        }
        return best;
    }

    private ValstraxPicking() {}
    private record WithoutParts(Predicate<Entity> original) implements Predicate<Entity> {
        @Override public boolean test(Entity entity) {
            // The original predicate is only consulted for entities outside these monster and part
            // types.
            return !(entity instanceof ValstraxPart || entity instanceof KhezuPart
                    || entity instanceof TigrexPart || entity instanceof CombatRigPart
                    || entity instanceof KhezuEntity || entity instanceof TigrexEntity
                    || entity instanceof ValstraxAssaultEntity
                    || entity instanceof ConfiguredCombatBody) && original.test(entity);
        }
    }
}
