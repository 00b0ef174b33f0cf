/*
 * Forge event handlers for Felyne behaviour. They remap retired item ids, lift prop cooldowns for
 * players passing m_7500_, and block target changes while an entity's flash time has not passed.
 * They also advance the sound queue each server level tick and clear it when the server stops. The
 * rest carry tool cooldowns across player respawn, pass hurt and damage events on to nearby
 * gadgets, and run m_21530_ on each Felyne joining a server level.
 */
package dev.mhr.creature.felyne;

import dev.mhr.combat.ControlEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

public final class FelyneEvents {
    @SubscribeEvent public static void retiredEquipment(MissingMappingsEvent event) {
        // Only missing ids in the mhr namespace are checked. palico_hood and palico_coat point to
        // vanilla items, and any other missing id is left alone.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "mhr")) {
            if (mapping.getKey().m_135815_().equals("palico_hood")) mapping.remap(Items.f_42407_);
            if (mapping.getKey().m_135815_().equals("palico_coat")) mapping.remap(Items.f_42408_);
        }
    }
    @SubscribeEvent public static void creativeTools(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !event.player.m_7500_()) return;
        // Runs at the end of every tick for m_7500_ players, removing the cooldown from each prop
        // item that still has one.
        for (RegistryObject<Item> prop : FelyneModule.PROPS.values()) if (event.player.m_36335_().m_41519_(prop.get())) event.player.m_36335_().m_41527_(prop.get());
    }
    @SubscribeEvent public static void flashTarget(LivingChangeTargetEvent event) {
        // An immune entity loses its flash time entirely. Otherwise, a stored time later than the
        // current game time blocks the change by clearing the new target; a missing key reads as 0
        // and blocks nothing.
        if (ControlEffects.immune(event.getEntity())) event.getEntity().getPersistentData().m_128473_("mhr_felyne_flash_until");
        else if (event.getEntity().getPersistentData().m_128454_("mhr_felyne_flash_until") > event.getEntity().m_9236_().m_46467_()) event.setNewTarget(null);
    }
    @SubscribeEvent public static void soundTick(TickEvent.LevelTickEvent event) { if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) FelyneSounds.advance(level); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { FelyneSounds.clear(); }
    /**
     * Copies every mhr_felyne_tool_ key, as a long, from the old player to its replacement, so
     * tool cooldowns outlast a respawn.
     */
    @SubscribeEvent public static void retainToolCooldowns(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData(); for (String key : old.m_128431_()) if (key.startsWith("mhr_felyne_tool_")) event.getEntity().getPersistentData().m_128356_(key, old.m_128454_(key));
    }
    @SubscribeEvent public static void hit(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getSource().m_7639_() == null) return;
        // Only hurts with a non-null causing entity count. Every gadget within 2 of the hurt
        // entity's box is told about the hit.
        for (FelyneGadget shell : event.getEntity().m_9236_().m_45976_(FelyneGadget.class, event.getEntity().m_20191_().m_82400_(2))) shell.struck(event.getEntity());
    }
    @SubscribeEvent public static void clover(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getSource().m_7639_() instanceof Player player)) return;
        for (FelyneGadget shell : player.m_9236_().m_45976_(FelyneGadget.class, player.m_20191_().m_82400_(3))) {
            // Damage a player deals is passed to each gadget within 3 of the player whose source
            // counts the damaged entity as an enemy.
            LivingEntity source = shell.source(); if (source != null && FelyneSupport.enemy(source, event.getEntity())) shell.cloverAttack(player, event.getAmount());
        }
    }
    @SubscribeEvent public static void attributes(EntityJoinLevelEvent event) {
        // Runs only on the server side of the level.
        if (event.getEntity() instanceof FelyneEntity entity && !event.getLevel().f_46443_) entity.m_21530_();
    }
}
