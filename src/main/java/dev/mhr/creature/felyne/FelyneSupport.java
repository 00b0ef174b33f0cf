/*
 * Gives Felyne support actions one set of ally, enemy, line-of-sight and item hand-off checks that
 * work for Felyne and non-Felyne sources alike. When the source is a FelyneEntity, owner, boosted,
 * allied, enemy and receive delegate to its own methods; otherwise they use generic entity rules.
 * allies combines allied with visible to pick targets around a point.
 */
package dev.mhr.creature.felyne;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ally, enemy, visibility and item hand-off checks shared by Felyne support actions. */
public final class FelyneSupport {
    private FelyneSupport() {
    }

    public static LivingEntity owner(LivingEntity source) {
        return source instanceof FelyneEntity felyne ? felyne.m_269323_() : source;
    }

    public static boolean boosted(LivingEntity source) {
        return source instanceof FelyneEntity felyne && felyne.supportBoosted();
    }

    public static boolean allied(LivingEntity source, Entity other) {
        if (source instanceof FelyneEntity felyne) {
            return felyne.m_7307_(other);
        }
        // A non-Felyne source is allied with itself, anything m_7307_ accepts, and any tamable
        // whose m_21805_ matches the source's m_20148_ id.
        return other == source
                || source.m_7307_(other)
                || other instanceof TamableAnimal tamable
                        && source.m_20148_().equals(tamable.m_21805_());
    }

    public static boolean enemy(LivingEntity source, LivingEntity other) {
        if (source instanceof FelyneEntity felyne) {
            return felyne.supportEnemy(other);
        }
        // Players and tamables passing m_21824_ are never enemies; a candidate must also be a
        // Monster, the source's m_21214_ entity, or a Mob whose m_5448_ target is allied with the
        // source.
        return other.m_6084_() && !allied(source, other)
                && !(other instanceof Player)
                && !(other instanceof TamableAnimal tamable && tamable.m_21824_())
                && (other instanceof Monster
                        || other == source.m_21214_()
                        || other instanceof Mob mob && mob.m_5448_() != null && allied(source, mob.m_5448_()));
    }

    public static boolean visible(LivingEntity source, Vec3 from, LivingEntity target) {
        // Blocks count by their collision shapes while fluids are ignored; any block hit means not
        // visible.
        return source.m_9236_().m_45547_(new ClipContext(from, target.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).m_6662_()
                == HitResult.Type.MISS;
    }

    public static List<LivingEntity> allies(LivingEntity source, Vec3 center, double range) {
        return source.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(range),
                entity -> entity.m_6084_()
                        && allied(source, entity)
                        && visible(source, center.m_82520_(0, 0.5, 0), entity));
    }

    /** Puts items into a Felyne's storage or a player's inventory; whatever is left drops for the owner. */
    public static void receive(LivingEntity source, ItemStack stack) {
        ItemStack left = stack;
        if (source instanceof FelyneEntity felyne) {
            left = felyne.store(stack);
        } else if (source instanceof Player player) {
            // left stays the same stack object, so whatever m_36054_ leaves in it is what drops
            // below.
            player.m_150109_().m_36054_(left);
        }
        if (!left.m_41619_()) {
            ItemEntity drop = source.m_19983_(left);
            LivingEntity owner = owner(source);
            // The dropped item is tagged with the owner's id only when both the drop and the owner
            // exist.
            if (drop != null && owner != null) {
                drop.m_266426_(owner.m_20148_());
            }
        }
    }
}
