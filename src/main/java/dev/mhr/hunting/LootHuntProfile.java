/*
 * Maps each reward event for a species to a loot table and rolls that table for a player. carve,
 * capture and parts each build an event name and pass it to give. give resolves the table
 * hunting/<species path>/<event> in the species' namespace, so a species ns:x carving with the
 * default table rolls ns:hunting/x/carve. Every rolled stack goes to HuntRewards.give.
 */
package dev.mhr.hunting;

import dev.mhr.CreatureOnlyRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public record LootHuntProfile(ResourceLocation species, int carveCount,
        boolean capturable, boolean completesHunt, String carveTable)
        implements HuntRewards.Profile {
    /**
     * Rejects a null species, a carve count outside 1 to 64, and a table name containing anything
     * other than lowercase letters, digits, underscores and slashes. A null carveTable throws
     * NullPointerException from matches instead.
     */
    public LootHuntProfile {
        if (species == null || carveCount < 1 || carveCount > 64
                || !carveTable.matches("[a-z0-9_/]+"))
            throw new IllegalArgumentException("Hunt profile");
    }
    /**
     * Short form that completes the hunt and carves from the table named "carve".
     */
    public LootHuntProfile(String species, int carves, boolean capturable) {
        this(new ResourceLocation(species), carves, capturable, true, "carve");
    }
    /**
     * Does nothing under the creature-only runtime. The loot params carry the player as the acting
     * entity, the player's position as the origin, and the player's luck.
     */
    private void give(ServerPlayer player, String event) {
        if (!CreatureOnlyRuntime.ENABLED) {
            ResourceLocation table = new ResourceLocation(species.m_135827_(),
                    "hunting/" + species.m_135815_() + '/' + event);
            LootParams params = new LootParams.Builder(player.m_284548_())
                    .m_287286_(LootContextParams.f_81455_, player)
                    .m_287286_(LootContextParams.f_81460_, player.m_20182_())
                    .m_287239_(player.m_36336_())
                    .m_287235_(LootContextParamSets.f_81416_);
            player.f_8924_.m_278653_().m_278676_(table)
                    .m_287195_(params).forEach(stack -> HuntRewards.give(player, stack));
        }
    }
    @Override public void carve(ServerPlayer player) { give(player, carveTable); }
    @Override public boolean canCapture() { return capturable; }
    @Override public void capture(ServerPlayer player) {
        // Callers should check canCapture first, because capturing a non-capturable species throws
        // instead of rolling nothing.
        if (!capturable) throw new IllegalStateException("Species cannot be captured: " + species);
        give(player, "capture");
    }
    /**
     * Reads broken as a bit mask of up to 32 parts and rolls one table per set bit, from low to
     * high. For example, broken = 5 rolls part_0 then part_2, and any negative mask includes
     * part_31.
     */
    @Override public void parts(ServerPlayer player, int broken) {
        for (int part = 0; part < 32; part++)
            if ((broken & (1 << part)) != 0) give(player, "part_" + part);
    }
}
