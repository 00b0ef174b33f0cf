/*
 * Evaluates a classpath resource lookup once, when the class initializes, and routes equipment,
 * guild-ledger and hunt-progress calls through that flag, so each becomes a no-op or returns false
 * when the marker exists.
 */
package dev.mhr;

import dev.mhr.equipment.EquipmentModule;
import dev.mhr.guild.GuildLedger;
import dev.mhr.progression.HuntProgress;

import net.minecraft.resources.ResourceLocation;

/** Switches the hunting features off when the creature-only resource marker is on the classpath. */
public final class CreatureOnlyRuntime {
    /**
     * A null lookup leaves ENABLED false, and the value stays fixed for the rest of the run.
     */
    public static final boolean ENABLED = CreatureOnlyRuntime.class.getResource("/proof-of-a-hero.json") != null;

    private CreatureOnlyRuntime() {
    }

    public static boolean equipmentOccupied(net.minecraft.world.entity.LivingEntity entity) {
        // Returns false without consulting EquipmentModule when the marker is present.
        return !ENABLED && EquipmentModule.occupied(entity);
    }

    public static void recordHuntHit(net.minecraft.world.entity.LivingEntity target,
                                     net.minecraft.server.level.ServerPlayer hunter) {
        if (!ENABLED) {
            // The ledger is fetched from the hunter's f_8924_ each call.
            GuildLedger.get(hunter.f_8924_).hit(target, hunter);
        }
    }

    public static void completeHunt(net.minecraft.server.level.ServerPlayer player,
                                    ResourceLocation species,
                                    boolean captured) {
        if (!ENABLED) {
            HuntProgress.complete(player, species, captured);
        }
    }
}
