/*
 * Decides whether Better Combat attacks and animations are suppressed for a player. blocked adds
 * weapon-mode checks on top of incapacitated, and any single true check is enough.
 */
package dev.mhr.compat.bettercombat;

import dev.mhr.CommonEvents;
import dev.mhr.Mhr;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.hunting.RideControllers;
import dev.mhr.weapon.WeaponGuard;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.world.entity.player.Player;

public final class HunterCombatState {
    /** Whether Better Combat attacks and animations should be suppressed for the player. */
    public static boolean blocked(Player player) {
        // A player can be blocked while not incapacitated, for example while
        // WeaponGuard.usingWeapon or while DualBlades or HunterActions report an equipped weapon.
        return incapacitated(player) || WeaponGuard.usingWeapon(player)
                || DualBlades.equipped(player) || HunterActions.equipped(player);
    }
    /** States that keep the player from fighting at all. */
    public static boolean incapacitated(Player player) {
        // Also counts the m_21023_ check against Mhr.CARVING and a non-null RideControllers.of
        // result for m_20202_.
        return !player.m_6084_() || player.m_5833_() || CommonEvents.disabled(player)
                || Wirebugs.busy(player) || HunterRoll.active(player) || EquipmentModule.occupied(player)
                || player.m_21023_(Mhr.CARVING.get())
                || RideControllers.of(player.m_20202_()) != null;
    }
    private HunterCombatState() {}
}
