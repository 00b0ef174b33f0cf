/*
 * Runs both halves of a quest-board screen. open writes the board position and an NPC id into the
 * opening buffer, and fromNetwork reads them back in the same order to build the client copy. On
 * the server, m_6366_ maps a button id to accepting a catalog quest, delivering, claiming, leaving
 * or joining a listed party, then pushes a fresh snapshot. Snapshots are also pushed periodically
 * from m_38946_. snapshot builds an NBT tag of quest rows, the current contract and joinable
 * parties. The offered quests are fixed at construction and the party list at the first snapshot,
 * so button ids stay stable while the screen is open.
 */
package dev.mhr.guild;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public final class GuildMenu extends AbstractContainerMenu {
    // Button ids: quest rows use their catalog index, 1000 delivers, 1001 claims, 1002 leaves,
    // and 2000 onward join the listed parties.
    public final Inventory inventory;
    public final BlockPos pos;
    /**
     * A negative npc ties the menu to the block at pos; zero or more is an entity id that m_6875_
     * looks up.
     */
    public final int npc;

    /**
     * Quest ids in catalog order at construction, and a quest button's id is its index here. Ids
     * are re-resolved through GuildCatalog.get on each use, so a quest that no longer resolves
     * gives null and is skipped or refused.
     */
    private final List<ResourceLocation> offered;
    /**
     * Contract ids behind the 2000+ buttons, filled once by snapshot and empty until then, so
     * party buttons are refused before the first snapshot.
     */
    private List<UUID> parties = List.of();
    /**
     * Earliest m_46467_ time at which another press is accepted.
     */
    private long nextAction;
    private int ticks;
    /**
     * Bumped on every handled press, whether it succeeds or not, and sent with actionSuccess in
     * every snapshot, so two results with the same success flag still differ.
     */
    private int actionRevision;
    private boolean actionSuccess;

    public CompoundTag clientData = new CompoundTag();

    public GuildMenu(int id, Inventory inv, BlockPos pos, int npc) {
        super(GuildModule.MENU.get(), id); this.inventory = inv; this.pos = pos.m_7949_();
        this.npc = npc;
        offered = GuildCatalog.all().stream().map(GuildQuest::id).toList();
    }

    public static GuildMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf b) {
        // Reads the position, then the var-int npc, in the order open writes them; changing the
        // order on either side breaks the client menu.
        return new GuildMenu(id, inv, b.m_130135_(), b.m_130242_());
    }

    public static void open(ServerPlayer p, BlockPos pos, int npc) {
        // Returns without opening when p.m_5833_() is true, a state m_6875_ also rejects.
        if (p.m_5833_()) return;
        NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, player) -> new GuildMenu(id, inv, pos, npc),
                Component.m_237115_("guild.mhr.title")), b -> { b.m_130064_(pos); b.m_130130_(npc); });
    }

    @Override public boolean m_6875_(Player p) {
        if (!p.m_6084_() || p.m_5833_()) return false;
        // With an NPC, the entity must be a HinoaEntity passing m_6084_ and within 64 by m_20280_.
        // Otherwise the block at pos must still be BOARD, with its centre within 64 by m_20275_.
        if (npc >= 0) {
            Entity entity = p.m_9236_().m_6815_(npc);
            return entity instanceof HinoaEntity && entity.m_6084_() && p.m_20280_(entity) <= 64;
        }
        return p.m_9236_().m_8055_(pos).m_60713_(GuildModule.BOARD.get())
                && p.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) <= 64;
    }

    @Override public ItemStack m_7648_(Player p, int slot) { return ItemStack.f_41583_; }

    @Override public boolean m_6366_(Player player, int button) {
        // Re-checks m_6875_, so a press arriving after the board or NPC is gone does nothing.
        if (!(player instanceof ServerPlayer p) || !m_6875_(p)) return false;
        // Refused presses return before actionRevision changes and send nothing. For example, a
        // press at time 100 sets nextAction to 103, so presses at 101 and 102 are dropped.
        long now = p.m_9236_().m_46467_(); if (now < nextAction) return false; nextAction = now + 3;
        GuildLedger ledger = GuildLedger.get(p.f_8924_); boolean success = false;
        // Quest buttons index offered, and accepting counts as success only when
        // GuildTargets.accept returns non-null.
        if (button >= 0 && button < offered.size()) {
            GuildQuest quest = GuildCatalog.get(offered.get(button));
            success = quest != null && GuildTargets.accept(p, quest, pos) != null;
            if (!success) p.m_5661_(Component.m_237115_("guild.mhr.accept_failed"), false);
        } else if (button == 1000) { success = ledger.deliver(p);
            if (!success) p.m_5661_(Component.m_237115_("guild.mhr.no_delivery"), false); }
        else if (button == 1001) { success = ledger.claim(p);
            if (!success) p.m_5661_(Component.m_237115_("guild.mhr.reward_space"), false); }
        else if (button == 1002) { ledger.leave(p); success = true; }
        else if (button >= 2000 && button < 2000 + parties.size()) {
            // The contract is found among all ledger contracts by its frozen id, so c is null once
            // it has left the ledger; join decides the outcome.
            UUID id = parties.get(button - 2000); GuildLedger.Contract c = ledger.contracts().stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
            success = ledger.join(p, c); if (!success) p.m_5661_(Component.m_237115_("guild.mhr.join_failed"), false);
        }
        // Sends at once, so the result reaches the client without waiting for the periodic push.
        actionRevision++; actionSuccess = success; send(); return success;
    }

    /**
     * ticks++ yields the old value, so the first call sends with ticks at 0 and then every 20th
     * call (20, 40, and so on) sends; snapshot sees ticks as 1 on that first push.
     */
    @Override public void m_38946_() { super.m_38946_(); if (ticks++ % 20 == 0) send(); }

    private void send() {
        // Only a ServerPlayer owner gets a packet, and it carries f_38840_ alongside the snapshot.
        if (inventory.f_35978_ instanceof ServerPlayer p) GuildNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GuildNetwork.Snapshot(f_38840_, snapshot(p)));
    }

    public CompoundTag snapshot(ServerPlayer p) {
        GuildLedger ledger = GuildLedger.get(p.f_8924_); CompoundTag root = new CompoundTag();
        root.m_128405_("actionRevision", actionRevision); root.m_128379_("actionSuccess", actionSuccess);
        ListTag rows = new ListTag();
        for (int i = 0; i < offered.size(); i++) {
            GuildQuest q = GuildCatalog.get(offered.get(i)); if (q == null) continue;
            // Each row keeps its offered index as button, so rows skipped for a null quest leave
            // gaps rather than shifting ids.
            CompoundTag n = quest(q); n.m_128405_("button", i); n.m_128379_("unlocked", ledger.unlocked(p.m_20148_(), q));
            n.m_128379_("completed", ledger.completed(p.m_20148_()).contains(q.id()));
            // Adding 19 before dividing by 20 rounds up: a cooldown of 21 gives 2, 20 gives 1 and
            // 0 gives 0.
            n.m_128405_("cooldown", (int) ((ledger.cooldown(p, q) + 19) / 20)); rows.add(n);
        }
        root.m_128365_("quests", rows); GuildLedger.Contract current = ledger.current(p.m_20148_());
        if (current != null) {
            CompoundTag n = quest(current.quest); n.m_128359_("state", current.state.name().toLowerCase(Locale.ROOT));
            n.m_128359_("failure", current.failure);
            // The deadline minus the m_129783_() time, divided by 20 and clamped at 0; for
            // example, 250 remaining gives 12.
            n.m_128405_("secondsLeft", (int) Math.max(0, (current.deadline - p.f_8924_.m_129783_().m_46467_()) / 20));
            n.m_128405_("fainted", current.faints); n.m_128405_("members", current.members.size());
            n.m_128405_("done", current.outcomes.size()); n.m_128405_("total", current.targets.size());
            n.m_128385_("delivered", current.delivered);
            // Cloned, so the counting below leaves current.delivered unchanged.
            int[] progress = current.delivered.clone();
            // Targets are read as laid out goal by goal, with count entries per goal. With counts
            // [2,1], t0 and t1 belong to goal 0 and t2 to goal 1, so outcomes for t1 and t2 add 1
            // to each goal. This relies on delivered and targets covering every goal and count.
            if (current.quest.kind() != GuildQuest.Kind.GATHER) {
                int cursor = 0;
                for (int i = 0; i < progress.length; i++)
                    for (int j = 0; j < current.quest.goals().get(i).count(); j++)
                        if (current.outcomes.containsKey(current.targets.get(cursor++))) progress[i]++;
            }
            n.m_128385_("progress", progress);
            ListTag locations = new ListTag();
            // Targets are looked up in the contract's dimension, and a missing level or entity
            // just drops that pin, so locations can be shorter than targets.
            ServerLevel level = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, current.dimension));
            for (UUID target : current.targets) {
                Entity e = level == null ? null : level.m_8791_(target); if (e == null) continue;
                CompoundTag pin = new CompoundTag(); pin.m_128405_("x", e.m_146903_()); pin.m_128405_("z", e.m_146907_());
                locations.add(pin);
            }
            n.m_128365_("locations", locations); root.m_128365_("current", n);
        }
        // Joinable parties are ACTIVE, not engaged, under 4 members, in the player's dimension and
        // with a board within 16384 by m_20275_; only the first 8 are kept.
        List<GuildLedger.Contract> available = ledger.contracts().stream().filter(c -> c.state == GuildLedger.State.ACTIVE && !c.engaged
                && c.members.size() < 4 && c.dimension.equals(p.m_9236_().m_46472_().m_135782_())
                && p.m_20275_(c.board.m_123341_() + 0.5, c.board.m_123342_() + 0.5, c.board.m_123343_() + 0.5) <= 16384).limit(8).toList();
        // Keep the offered party identities stable while this screen is open, so party button ids
        // keep pointing at the same contracts.
        if (ticks <= 1) parties = available.stream().map(c -> c.id).toList();
        ListTag parties = new ListTag();
        for (int i = 0; i < this.parties.size(); i++) {
            // Ids no longer in available are skipped, but later ones keep their 2000 + index
            // button, which matches how m_6366_ indexes parties.
            UUID id = this.parties.get(i); GuildLedger.Contract c = available.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
            if (c == null) continue; CompoundTag n = new CompoundTag(); n.m_128359_("title", c.quest.title());
            // A party shows as unlocked only when the player has no current contract, passes the
            // quest's unlocked check and has zero cooldown on it.
            n.m_128405_("button", 2000 + i); n.m_128379_("unlocked", current == null
                && ledger.unlocked(p.m_20148_(), c.quest) && ledger.cooldown(p, c.quest) == 0); parties.add(n);
        }
        root.m_128365_("parties", parties); return root;
    }

    /**
     * Requirements are sent as titles, dropping ids the catalog no longer resolves; rewards are
     * written as stack tags through m_41739_.
     */
    private static CompoundTag quest(GuildQuest q) {
        CompoundTag n = new CompoundTag(); n.m_128359_("id", q.id().toString()); n.m_128359_("title", q.title());
        n.m_128359_("description", q.description()); n.m_128359_("kind", q.kind().name().toLowerCase(Locale.ROOT));
        n.m_128405_("stars", q.stars()); n.m_128359_("category", q.category()); n.m_128405_("seconds", q.seconds());
        n.m_128405_("faints", q.faints());
        ListTag goals = new ListTag(); for (GuildQuest.Goal g : q.goals()) { CompoundTag row = new CompoundTag();
            row.m_128359_("id", g.id().toString()); row.m_128405_("count", g.count()); goals.add(row); }
        n.m_128365_("goals", goals); ListTag requirements = new ListTag();
        for (ResourceLocation id : q.requires()) { GuildQuest required = GuildCatalog.get(id);
            if (required != null) requirements.add(StringTag.m_129297_(required.title())); } n.m_128365_("requires", requirements);
        ListTag rewards = new ListTag(); for (GuildQuest.Payment r : q.rewards()) rewards.add(r.stack().m_41739_(new CompoundTag()));
        n.m_128365_("rewards", rewards); return n;
    }
}
