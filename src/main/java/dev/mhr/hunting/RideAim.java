/*
 * Keeps one locked target per instance and picks targets for a ridden mob from the living entities
 * around it. find ranks candidates that pass eligible, the caller's filter and a line-of-sight
 * check. acquire and begin store the winner, commit stores a target chosen by the caller, and
 * target re-validates the lock each time it is read. Searches return null on the client. The
 * static helpers face and turn set the mount's yaw, body yaw and head yaw together.
 */
package dev.mhr.hunting;

import dev.mhr.attachment.RideAttachments;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Turns the rider's aim into one server-side living combat target. */
public final class RideAim {
    /**
     * Cleared by target() once the entity stops being eligible, and by clear().
     */
    private LivingEntity locked;

    /**
     * Rejects null, the mount itself, dead or removed entities, entities in other levels, every
     * player, spectators, the mount's allies, invulnerable entities, anything beyond 64 blocks
     * (squared distance over 4096), and the two riding relations checked against the mount. When a
     * player rides, it also rejects that rider's allies and animals the rider owns; with no player
     * rider, that last test passes.
     */
    private static boolean eligible(Mob mount, LivingEntity entity) {
        if (entity == null || entity == mount || !entity.m_6084_() || entity.m_213877_()
            || entity.m_9236_() != mount.m_9236_() || entity instanceof Player
            || entity.m_5833_() || mount.m_7307_(entity)
            || mount.m_20365_(entity) || mount.m_20363_(entity)
            || entity.m_20147_() || mount.m_20280_(entity) > 4096)
            return false;
        return !(RideAttachments.rider(mount) instanceof Player rider)
                || !rider.m_7307_(entity) && !(entity instanceof TamableAnimal tamed
                && tamed.m_21830_(rider));
    }

    /**
     * Chooses the best valid target roughly ahead of the camera and locks it.
     * A zero-degree camera yaw faces +Z.
     */
    public LivingEntity acquire(Mob mount, float cameraYaw) {
        return acquire(mount, cameraYaw, entity -> true);
    }

    public LivingEntity acquire(Mob mount, float cameraYaw,
            Predicate<LivingEntity> filter) {
        // The lock is overwritten even when nothing is found, which clears it.
        locked = find(mount, cameraYaw, filter);
        return locked;
    }

    /**
     * Recomputes the aim without changing the locked target. Candidates are
     * ranked by how far they are off the camera heading and by distance.
     */
    public LivingEntity find(Mob mount, float cameraYaw,
            Predicate<LivingEntity> filter) {
        // A non-finite yaw or a call on the client yields null, and yaw 0 gives the heading
        // (0,0,1).
        if (!Float.isFinite(cameraYaw) || mount.m_9236_().f_46443_) return null;
        Vec3 aim = Vec3.m_82498_(0, cameraYaw);
        // Only entities inside the mount's box grown by 36 are considered. The dot filter keeps
        // bearings within about 104 degrees of the heading. The score is 24 per unit of (1 − dot)
        // plus distance: a target dead ahead at 10 blocks scores 10, while one at 90 degrees and 3
        // blocks scores 27, so the first wins.
        return mount.m_9236_().m_6443_(LivingEntity.class,
                        mount.m_20191_().m_82400_(36),
                        entity -> eligible(mount, entity) && filter.test(entity)
                                && mount.m_142582_(entity)
                                && !(RideAttachments.rider(mount) instanceof Player rider
                                && rider.m_7307_(entity)))
                .stream()
                .filter(entity -> direction(mount, entity).m_82526_(aim) >= -.25D)
                .min(Comparator.comparingDouble((LivingEntity entity) ->
                        (1D - direction(mount, entity).m_82526_(aim)) * 24D
                                + mount.m_20270_(entity)))
                .orElse(null);
    }

    /**
     * Keeps the locked target when it is still valid and accepted by the
     * filter; otherwise searches ahead of the camera, then behind it.
     */
    public LivingEntity finisher(Mob mount, float cameraYaw,
            Predicate<LivingEntity> filter) {
        // Going through target() drops a stale lock first. A still-eligible lock that the filter
        // accepts then wins over whatever the camera faces.
        LivingEntity locked = target(mount);
        if (locked != null && filter.test(locked)) return locked;
        LivingEntity front = find(mount, cameraYaw, filter);
        // The backward search again allows about 104 degrees around the reversed heading, so
        // together the two searches cover the full circle.
        return front != null ? front : find(mount, cameraYaw + 180F, filter);
    }

    public void commit(Mob mount, LivingEntity target) {
        // An ineligible or unseen target, including null, clears both the lock and the mount's own
        // target.
        locked = eligible(mount, target) && mount.m_142582_(target) ? target : null;
        mount.m_6710_(locked);
    }

    public LivingEntity begin(Mob mount, float cameraYaw) {
        LivingEntity target = acquire(mount, cameraYaw);
        // The mount's target is set even when nothing was found, which clears it.
        mount.m_6710_(target);
        return target;
    }

    /**
     * Adds the wrapped difference rather than assigning desiredYaw, so yaw stays continuous. From
     * 170 toward -170, the difference -340 wraps to 20 and yaw becomes 190. Body yaw and head yaw
     * snap to the same value.
     */
    public static void face(Mob mount, float desiredYaw) {
        if (!Float.isFinite(desiredYaw)) return;
        float yaw = mount.m_146908_()
                + Mth.m_14177_(desiredYaw - mount.m_146908_());
        mount.m_146922_(yaw);
        mount.f_20883_ = yaw;
        mount.f_20885_ = yaw;
    }

    public LivingEntity target(Mob mount) {
        if (!eligible(mount, locked)) locked = null;
        return locked;
    }

    /**
     * Returns the horizontal unit vector from the mount to the entity; it comes out zero when both
     * share x and z.
     */
    private static Vec3 direction(Mob mount, LivingEntity entity) {
        return entity.m_20182_().m_82546_(mount.m_20182_())
                .m_82542_(1, 0, 1).m_82541_();
    }

    /**
     * atan2(-x, z) matches the convention where yaw 0 faces +Z, so a target due +X gives -90. When
     * mount and target share a column, the current yaw is kept.
     */
    public static float yaw(Mob mount, LivingEntity target) {
        Vec3 direction = direction(mount, target);
        return direction.m_82556_() < 1.0E-8D ? mount.m_146908_()
                : (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
    }

    /**
     * Moves the yaw toward the target's bearing by at most velocity degrees and copies it to body
     * and head; a null target leaves the mount unchanged.
     */
    public static void turn(Mob mount, LivingEntity target, float velocity) {
        if (target == null) return;
        float next = Mth.m_14148_(mount.m_146908_(), yaw(mount, target), velocity);
        mount.m_146922_(next);
        mount.f_20883_ = next;
        mount.f_20885_ = next;
    }

    public void clear() {
        locked = null;
    }
}
