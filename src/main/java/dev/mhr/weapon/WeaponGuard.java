/*
 * Decides when a Great Sword guard may block. usingWeapon detects a main-hand Great Sword in use,
 * and active additionally requires a player who is not incapacitated. The ShieldBlockEvent handler
 * cancels any block that passes the first test but fails the second.
 */
package dev.mhr.weapon;

import dev.mhr.compat.bettercombat.HunterCombatState;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Great Sword guard handling. */
public final class WeaponGuard {
    public static boolean usingWeapon(LivingEntity entity) {
        // This checks the hand actually in use, so a Great Sword that is held but not being used
        // does not count.
        return entity.m_6117_() && entity.m_7655_() == InteractionHand.MAIN_HAND
                && entity.m_21211_().m_41720_() instanceof HuntingWeaponItem weapon
                && weapon.kind() == HuntingWeaponItem.Kind.GREAT_SWORD;
    }

    public static boolean active(LivingEntity entity) {
        return entity instanceof Player player && usingWeapon(player)
                && !HunterCombatState.incapacitated(player);
    }

    /** A Great Sword guard that is not active blocks nothing and is released. */
    @SubscribeEvent public static void block(ShieldBlockEvent event) {
        if (usingWeapon(event.getEntity()) && !active(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_5810_();
        }
    }

    private WeaponGuard() {}
}
