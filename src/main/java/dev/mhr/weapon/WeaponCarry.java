/*
 * Tracks whether a player's main-hand hunter weapon counts as drawn or sheathed. Dual Blades take
 * this from their DualBlades state. Other hunter weapons use a boolean MhrSheathed tag on the
 * stack, which set writes.
 */
package dev.mhr.weapon;

import dev.mhr.weapon.dual.DualBlades;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Sheathed or drawn carry state of hunter weapons. */
public final class WeaponCarry {
    public static final String TAG = "MhrSheathed";

    public static boolean sheathed(LivingEntity entity) {
        // Non-players, and stacks that are not hunter weapons, never count as sheathed.
        if (!(entity instanceof Player)) return false;
        ItemStack stack = entity.m_21205_();
        if (!(stack.m_41720_() instanceof HuntingWeaponItem weapon)) return false;
        if (entity instanceof Player player && weapon.kind() == HuntingWeaponItem.Kind.DUAL_BLADE)
            return !DualBlades.state(player).drawn;
        return stored(stack);
    }

    /** A stack without the tag counts as sheathed. */
    public static boolean stored(ItemStack stack) {
        // The tag's value decides only when the key is present, and true means sheathed.
        return stack.m_41720_() instanceof HuntingWeaponItem
                && (!stack.m_41782_() || !stack.m_41783_().m_128441_(TAG)
                    || stack.m_41783_().m_128471_(TAG));
    }

    public static void set(Player player, boolean value) {
        if (player.m_21205_().m_41720_() instanceof HuntingWeaponItem)
            player.m_21205_().m_41784_().m_128379_(TAG, value);
    }

    private WeaponCarry() {}
}
