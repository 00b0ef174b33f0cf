/*
 * Stores a player's accepted hunt as a tag in persistent data: the quest id, one to five target
 * entries and the selected target id, plus an active flag that the readers here check first.
 * accept validates and writes a hunt, select moves the selection, and clear removes the hunt; each
 * of these pushes a HUD snapshot. snapshot builds the outgoing copy by looking up each target in
 * its dimension to fill in entity id, loaded and capture-ready flags, and it writes completion
 * back to the saved hunt. The death and clone handlers mark dead targets done and copy the hunt to
 * the new player entity.
 */
package dev.mhr.hunter;

import dev.mhr.combat.MonsterCombatant;
import dev.mhr.creature.aknosom.AknosomAssets;
import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.entity.KhezuEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Accepted-hunt tracking stored on the Hunter: up to {@link #LIMIT}
 * monster targets, one of which is selected for the HUD.
 */
public final class QuestHud {
    public static final int LIMIT = 5;
    private static final String KEY = "MhrAcceptedHunt";

    public record Target(LivingEntity monster, boolean objective) {}

    /** Whether the player currently has accepted hunt targets to report. */
    public static boolean active(ServerPlayer player) {
        return player.getPersistentData().m_128469_(KEY).m_128471_("active");
    }

    /**
     * Each target must be a MonsterCombatant whose level flag f_46443_ is unset and whose m_6084_
     * is true, and no id may repeat. At least one target must be an objective. Any violation
     * throws before anything is stored, because the hunt is written only at the end. The first
     * chosen target becomes the selection even when it is not an objective.
     */
    public static void accept(ServerPlayer player, ResourceLocation quest,
                              List<Target> chosen) {
        Objects.requireNonNull(quest);
        if (chosen.isEmpty() || chosen.size() > LIMIT)
            throw new IllegalArgumentException("A hunt needs 1..5 targets");
        HashSet<UUID> ids = new HashSet<>();
        ListTag targets = new ListTag();
        for (Target target : chosen) {
            LivingEntity monster = target.monster();
            if (monster == null || monster.m_9236_().f_46443_ || !monster.m_6084_()
                    || !(monster instanceof MonsterCombatant)
                    || !ids.add(monster.m_20148_()))
                throw new IllegalArgumentException("Unique living monsters required");
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", monster.m_20148_());
            entry.m_128359_("dimension", monster.m_9236_().m_46472_()
                    .m_135782_().toString());
            // species holds the registry key of the monster's type, and name holds its display
            // name in serialized form, so the HUD can show both without the entity.
            entry.m_128359_("species", ForgeRegistries.ENTITY_TYPES
                    .getKey(monster.m_6095_()).toString());
            entry.m_128359_("name", Component.Serializer.m_130703_(monster.m_5446_()));
            entry.m_128379_("objective", target.objective());
            targets.add(entry);
        }
        if (chosen.stream().noneMatch(Target::objective))
            throw new IllegalArgumentException("An objective is required");
        CompoundTag data = new CompoundTag();
        data.m_128379_("active", true);
        data.m_128359_("quest", quest.toString());
        data.m_128365_("targets", targets);
        data.m_128362_("selected", chosen.get(0).monster().m_20148_());
        player.getPersistentData().m_128365_(KEY, data);
        HunterHudNetwork.sync(player);
    }

    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_(KEY);
        HunterHudNetwork.sync(player);
    }

    /**
     * The selection moves only to a listed target that is not done. An unknown or finished id
     * returns false and sends no snapshot. The list is read as type id 10, the compound tag type.
     */
    public static boolean select(ServerPlayer player, UUID target) {
        CompoundTag data = player.getPersistentData().m_128469_(KEY);
        if (!data.m_128471_("active")) return false;
        for (Tag value : data.m_128437_("targets", 10)) {
            if (!(value instanceof CompoundTag entry) || !entry.m_128403_("uuid")
                    || !entry.m_128342_("uuid").equals(target)
                    || entry.m_128471_("done")) continue;
            data.m_128362_("selected", target);
            player.getPersistentData().m_128365_(KEY, data);
            HunterHudNetwork.sync(player);
            return true;
        }
        return false;
    }

    public static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().m_128469_(KEY);
        // Without an active hunt, an empty tag goes out in the snapshot.
        if (!data.m_128471_("active")) return new CompoundTag();
        // out is a copy, so entity ids and live flags land only in the outgoing tag. The saved
        // list is read in parallel by index, which relies on both lists keeping the same order.
        CompoundTag out = data.m_6426_();
        ListTag targets = out.m_128437_("targets", 10);
        ListTag originalTargets = data.m_128437_("targets", 10);
        for (int i = 0; i < targets.size(); i++) {
            CompoundTag entry = targets.m_128728_(i);
            // These defaults mean unloaded, no entity and not weak. A target whose dimension or
            // entity cannot be found keeps them.
            entry.m_128405_("entity", -1);
            entry.m_128379_("loaded", false);
            entry.m_128379_("weak", false);
            ResourceLocation dimension = ResourceLocation.m_135820_(
                    entry.m_128461_("dimension"));
            ServerLevel level = dimension == null ? null : player.m_20194_().m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, dimension));
            Entity current = level == null || !entry.m_128403_("uuid")
                    ? null : level.m_8791_(entry.m_128342_("uuid"));
            // A missing or non-living entity skips the rest of the loop, so done is not set for it
            // here; the death handler marks targets that die.
            if (!(current instanceof LivingEntity monster)) continue;
            boolean captured = captured(monster);
            // A captured target, or one whose m_6084_ is false, becomes done, and the flag is
            // recorded on both the copy and the saved entry.
            if (captured || !monster.m_6084_()) {
                // Persist completion in the saved hunt, not only in the outgoing copy.
                entry.m_128379_("done", true);
                entry.m_128379_("captured", captured);
                CompoundTag persisted = originalTargets.m_128728_(i);
                persisted.m_128379_("done", true);
                persisted.m_128379_("captured", captured);
            }
            // The entity id and the loaded flag are filled in only when the monster shares the
            // player's level; otherwise the id stays -1.
            entry.m_128379_("loaded", monster.m_9236_() == player.m_9236_()
                    && !monster.m_213877_());
            entry.m_128405_("entity", monster.m_9236_() == player.m_9236_()
                    ? monster.m_19879_() : -1);
            // weak marks a live, uncaptured target that capturable accepts. A Tigrex at 40 of 200
            // health is weak, since 0.25 × 200 = 50 and 40 ≤ 50.
            entry.m_128379_("weak", monster.m_6084_() && !captured
                    && capturable(monster));
            if (monster instanceof KhezuEntity khezu)
                entry.m_128362_("boss", khezu.hudBossId());
            if (monster instanceof ValstraxAssaultEntity valstrax) {
                entry.m_128362_("boss", valstrax.hudBossId());
                entry.m_128359_("stateName",
                        Component.Serializer.m_130703_(valstrax.combatName()));
            }
        }
        // The saved hunt is rewritten so that the done flags set above persist.
        player.getPersistentData().m_128365_(KEY, data);
        return out;
    }

    public static boolean captured(LivingEntity monster) {
        return (monster instanceof KhezuEntity khezu && khezu.hunt.captured())
                || (monster instanceof TigrexEntity tigrex && tigrex.hudCaptured())
                || (monster instanceof AknosomEntity aknosom && aknosom.hudCaptured());
    }

    /**
     * Aknosom uses the tuned capture_health_fraction and must not already be captured; Khezu uses
     * 20% and Tigrex 25% of m_21233_. A Khezu at 30 of 200 qualifies, since 30 ≤ 40. Every other
     * type returns false.
     */
    public static boolean capturable(LivingEntity monster) {
        if (monster instanceof AknosomEntity aknosom)
            return !aknosom.hudCaptured()
                    && monster.m_21223_() <= monster.m_21233_()
                    * AknosomAssets.tuning("capture_health_fraction");
        if (monster instanceof KhezuEntity)
            return monster.m_21223_() <= monster.m_21233_() * .20d;
        if (monster instanceof TigrexEntity)
            return monster.m_21223_() <= monster.m_21233_() * .25f;
        return false;
    }

    /** Marks a tracked target done for every player hunting it when it dies. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        // Nothing happens on a level whose f_46443_ is set, or once another handler has cancelled
        // the death. Targets are matched by id alone, and the hunt stays active even when every
        // target is done.
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()) return;
        event.getEntity().m_20194_().m_6846_().m_11314_()
                .forEach(player -> {
                    CompoundTag data = player.getPersistentData().m_128469_(KEY);
                    if (!data.m_128471_("active")) {
                        return;
                    }
                    for (Tag value : data.m_128437_("targets", 10)) {
                        if (value instanceof CompoundTag entry && entry.m_128403_("uuid")
                                && entry.m_128342_("uuid").equals(event.getEntity().m_20148_()))
                            entry.m_128379_("done", true);
                    }
                    player.getPersistentData().m_128365_(KEY, data);
                });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only an active hunt is copied, and as a separate copy, so the old and new player never
        // share one tag. The clone applies whether or not it came from a death.
        CompoundTag data = event.getOriginal().getPersistentData()
                .m_128469_(KEY);
        if (data.m_128471_("active"))
            event.getEntity().getPersistentData().m_128365_(KEY, data.m_6426_());
    }

    private QuestHud() {}
}
