/*
 * Decides which stack a living entity shows in each hand. A sheathed hunter weapon or an undrawn
 * pair shows nothing in the main hand. A drawn Dual Blade pair is shown in each hand as a separate
 * stack, obtained from m_41777_ and tagged with the side it stands for.
 */
package dev.mhr.weapon;

import dev.mhr.weapon.dual.DualBlades;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Presents Dual Blades as two modelled items. */
public final class PairAppearance {
    public static boolean isPair(ItemStack stack) {
        return stack.m_41720_() instanceof HuntingWeaponItem weapon
                && weapon.kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
    }

    /** Item rendered in the given hand: a tagged copy of the held pair for each side, or nothing when sheathed. */
    public static ItemStack hand(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        if (WeaponCarry.sheathed(entity))
            return hand == InteractionHand.MAIN_HAND ? ItemStack.f_41583_ : stack;
        // An off-hand item that the entity is actively using stays as it is.
        if (hand == InteractionHand.OFF_HAND && entity.m_6117_()
                && entity.m_7655_() == InteractionHand.OFF_HAND) return stack;
        ItemStack main = entity.m_21205_();
        if (!isPair(main)) return stack;
        if (entity instanceof Player player && !DualBlades.state(player).drawn)
            return hand == InteractionHand.MAIN_HAND ? ItemStack.f_41583_ : stack;
        // The side follows the physical arm. The main hand with a left main arm, or the off hand
        // with a right main arm, is left and gets tag 2; every other case is right and gets tag 1.
        boolean left = (hand == InteractionHand.MAIN_HAND) == (entity.m_5737_() == HumanoidArm.LEFT);
        ItemStack view = main.m_41777_();
        view.m_41784_().m_128405_("MhrRenderSide", left ? 2 : 1);
        return view;
    }

    private PairAppearance() {}
}
