package dev.mhr.hunting;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Carving knife held in the off hand; empty in the main hand or in creature-only mode. */
public final class CarveWeapon {
    public static ItemStack hand(LivingEntity wielder, InteractionHand hand) {
        // Each off-hand call builds a new knife stack, so results never share identity.
        return CreatureOnlyRuntime.ENABLED || hand == InteractionHand.MAIN_HAND
                ? ItemStack.f_41583_ : new ItemStack(Mhr.CARVING_KNIFE.get());
    }

    public static double reach(LivingEntity wielder) { return 0.22d; }
}
