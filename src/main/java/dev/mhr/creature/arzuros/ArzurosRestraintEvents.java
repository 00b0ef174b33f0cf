/*
 * Cancels attacks and item, block and entity interactions for any player whom a nearby Arzuros's
 * grab holds as prey. Each handler asks the same check, which on the logical side where the level
 * flag is unset searches Arzuros within 16 blocks of the player's box.
 */
package dev.mhr.creature.arzuros;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels attacks and interactions of players held in an Arzuros grab. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class ArzurosRestraintEvents {
    /**
     * Matches on identity with grab.prey(), so only the grabbing host counts. Any one match within
     * the inflated box is enough.
     */
    private static boolean restrained(Player player) {
        return !player.m_9236_().f_46443_
                && player.m_9236_().m_6443_(ArzurosEntity.class,
                player.m_20191_().m_82400_(16.0), host -> host.grab.prey() == player).stream().findAny().isPresent();
    }

    @SubscribeEvent public static void attack(AttackEntityEvent event) {
        if (restrained(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void item(PlayerInteractEvent.RightClickItem event) {
        if (restrained(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (restrained(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (restrained(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (restrained(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private ArzurosRestraintEvents() { }
}
