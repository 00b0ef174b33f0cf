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

/**
 * Server and client both build this menu; the server answers button clicks and sends NBT snapshots
 * to the owning player.
 */
public final class GuildMenu extends AbstractContainerMenu {
    // Button ids: quest rows use their catalog index, 1000 delivers, 1001 claims, 1002 leaves,
    // and 2000 onward join the listed parties.
    public final Inventory inventory;
    public final BlockPos pos;
    /**
     * Negative means the menu belongs to the quest board at pos; zero or above is the entity id of
     * the NPC that opened it.
     */
    public final int npc;

    /**
     * Catalog ids are fixed at open so quest buttons keep meaning the same quest; ids since
     * dropped from the catalog are skipped.
     */
    private final List<ResourceLocation> offered;
    /**
     * Fixed by the first snapshot; button 2000 + i joins the contract at index i.
     */
    private List<UUID> parties = List.of();
    private long nextAction;
    private int ticks;
    /**
     * Bumped on every handled click so the client can tell a fresh result from a repeat with the
     * same success flag.
     */
    private int actionRevision;
    private boolean actionSuccess;

    public CompoundTag clientData = new CompoundTag();

    public GuildMenu(int id, Inventory inv, BlockPos pos, int npc) {
        super(GuildModule.MENU.get(), id); this.inventory = inv; this.pos = pos.immutable();
        this.npc = npc;
        offered = GuildCatalog.all().stream().map(GuildQuest::id).toList();
    }

    public static GuildMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf b) {
        // Reads in the order open writes: block position, then NPC id.
        return new GuildMenu(id, inv, b.readBlockPos(), b.readVarInt());
    }

    public static void open(ServerPlayer p, BlockPos pos, int npc) {
        if (p.isSpectator()) return;
        NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, player) -> new GuildMenu(id, inv, pos, npc),
                Component.translatable("guild.mhr.title")), b -> { b.writeBlockPos(pos); b.writeVarInt(npc); });
    }

    @Override public boolean stillValid(Player p) {
        if (!p.isAlive() || p.isSpectator()) return false;
        if (npc >= 0) {
            Entity entity = p.level().getEntity(npc);
            // 64 is 8 blocks squared; the menu closes once the NPC dies, unloads or moves out of
            // range.
            return entity instanceof HinoaEntity && entity.isAlive() && p.distanceToSqr(entity) <= 64;
        }
        // Board mode: the block must still be a quest board and the player within 8 blocks of its
        // centre.
        return p.level().getBlockState(pos).is(GuildModule.BOARD.get())
                && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }

    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    @Override public boolean clickMenuButton(Player player, int button) {
        if (!(player instanceof ServerPlayer p) || !stillValid(p)) return false;
        // After any click that gets this far, failed ones included, further clicks are refused for
        // 3 game ticks.
        long now = p.level().getGameTime(); if (now < nextAction) return false; nextAction = now + 3;
        GuildLedger ledger = GuildLedger.get(p.server); boolean success = false;
        if (button >= 0 && button < offered.size()) {
            GuildQuest quest = GuildCatalog.get(offered.get(button));
            success = quest != null && GuildTargets.accept(p, quest, pos) != null;
            if (!success) p.displayClientMessage(Component.translatable("guild.mhr.accept_failed"), false);
        } else if (button == 1000) { success = ledger.deliver(p);
            if (!success) p.displayClientMessage(Component.translatable("guild.mhr.no_delivery"), false); }
        else if (button == 1001) { success = ledger.claim(p);
            if (!success) p.displayClientMessage(Component.translatable("guild.mhr.reward_space"), false); }
        else if (button == 1002) { ledger.leave(p); success = true; }
        else if (button >= 2000 && button < 2000 + parties.size()) {
            // The contract may have ended since the list was fixed, leaving c null.
            UUID id = parties.get(button - 2000); GuildLedger.Contract c = ledger.contracts().stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
            success = ledger.join(p, c); if (!success) p.displayClientMessage(Component.translatable("guild.mhr.join_failed"), false);
        }
        // Sends a snapshot at once instead of waiting for the periodic one.
        actionRevision++; actionSuccess = success; send(); return success;
    }

    /**
     * First call and then every 20th, about once a second at 20 ticks per second.
     */
    @Override public void broadcastChanges() { super.broadcastChanges(); if (ticks++ % 20 == 0) send(); }

    private void send() {
        if (inventory.player instanceof ServerPlayer p) GuildNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GuildNetwork.Snapshot(containerId, snapshot(p)));
    }

    public CompoundTag snapshot(ServerPlayer p) {
        GuildLedger ledger = GuildLedger.get(p.server); CompoundTag root = new CompoundTag();
        root.putInt("actionRevision", actionRevision); root.putBoolean("actionSuccess", actionSuccess);
        ListTag rows = new ListTag();
        for (int i = 0; i < offered.size(); i++) {
            GuildQuest q = GuildCatalog.get(offered.get(i)); if (q == null) continue;
            CompoundTag n = quest(q); n.putInt("button", i); n.putBoolean("unlocked", ledger.unlocked(p.getUUID(), q));
            n.putBoolean("completed", ledger.completed(p.getUUID()).contains(q.id()));
            // Ticks rounded up to whole seconds: 21 ticks shows 2, 0 shows 0.
            n.putInt("cooldown", (int) ((ledger.cooldown(p, q) + 19) / 20)); rows.add(n);
        }
        root.put("quests", rows); GuildLedger.Contract current = ledger.current(p.getUUID());
        if (current != null) {
            CompoundTag n = quest(current.quest); n.putString("state", current.state.name().toLowerCase(Locale.ROOT));
            n.putString("failure", current.failure);
            // Rounded down and held at 0 once past the deadline, which is measured on overworld
            // time.
            n.putInt("secondsLeft", (int) Math.max(0, (current.deadline - p.server.overworld().getGameTime()) / 20));
            n.putInt("fainted", current.faints); n.putInt("members", current.members.size());
            n.putInt("done", current.outcomes.size()); n.putInt("total", current.targets.size());
            n.putIntArray("delivered", current.delivered);
            // Gather progress is the delivered counts alone; other kinds add one per target with a
            // recorded outcome.
            int[] progress = current.delivered.clone();
            if (current.quest.kind() != GuildQuest.Kind.GATHER) {
                // Targets are walked in goal order, count entries per goal: goals counting 2 and 1
                // map targets 0–1 to goal 0 and target 2 to goal 1.
                int cursor = 0;
                for (int i = 0; i < progress.length; i++)
                    for (int j = 0; j < current.quest.goals().get(i).count(); j++)
                        if (current.outcomes.containsKey(current.targets.get(cursor++))) progress[i]++;
            }
            n.putIntArray("progress", progress);
            ListTag locations = new ListTag();
            // Pins come only from the contract's dimension; targets not loaded there are left out.
            ServerLevel level = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, current.dimension));
            for (UUID target : current.targets) {
                Entity e = level == null ? null : level.getEntity(target); if (e == null) continue;
                CompoundTag pin = new CompoundTag(); pin.putInt("x", e.getBlockX()); pin.putInt("z", e.getBlockZ());
                locations.add(pin);
            }
            n.put("locations", locations); root.put("current", n);
        }
        // Active, not engaged, under 4 members, same dimension, within 128 blocks of the board
        // (16384 = 128 squared), at most 8.
        List<GuildLedger.Contract> available = ledger.contracts().stream().filter(c -> c.state == GuildLedger.State.ACTIVE && !c.engaged
                && c.members.size() < 4 && c.dimension.equals(p.level().dimension().location())
                && p.distanceToSqr(c.board.getX() + 0.5, c.board.getY() + 0.5, c.board.getZ() + 0.5) <= 16384).limit(8).toList();
        // Keep the offered party identities stable while this screen is open, so party button ids
        // keep pointing at the same contracts.
        if (ticks <= 1) parties = available.stream().map(c -> c.id).toList();
        ListTag parties = new ListTag();
        for (int i = 0; i < this.parties.size(); i++) {
            UUID id = this.parties.get(i); GuildLedger.Contract c = available.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
            // Ended contracts are dropped, but the rest keep button 2000 + i from the fixed list
            // so ids still match clickMenuButton.
            if (c == null) continue; CompoundTag n = new CompoundTag(); n.putString("title", c.quest.title());
            n.putInt("button", 2000 + i); n.putBoolean("unlocked", current == null
                && ledger.unlocked(p.getUUID(), c.quest) && ledger.cooldown(p, c.quest) == 0); parties.add(n);
        }
        root.put("parties", parties); return root;
    }

    /**
     * Quest fields shared by the quest rows and the current contract.
     */
    private static CompoundTag quest(GuildQuest q) {
        CompoundTag n = new CompoundTag(); n.putString("id", q.id().toString()); n.putString("title", q.title());
        n.putString("description", q.description()); n.putString("kind", q.kind().name().toLowerCase(Locale.ROOT));
        n.putInt("stars", q.stars()); n.putString("category", q.category()); n.putInt("seconds", q.seconds());
        n.putInt("faints", q.faints());
        ListTag goals = new ListTag(); for (GuildQuest.Goal g : q.goals()) { CompoundTag row = new CompoundTag();
            row.putString("id", g.id().toString()); row.putInt("count", g.count()); goals.add(row); }
        n.put("goals", goals); ListTag requirements = new ListTag();
        // Prerequisites are sent as titles; ids missing from the catalog are left out.
        for (ResourceLocation id : q.requires()) { GuildQuest required = GuildCatalog.get(id);
            if (required != null) requirements.add(StringTag.valueOf(required.title())); } n.put("requires", requirements);
        ListTag rewards = new ListTag(); for (GuildQuest.Payment r : q.rewards()) rewards.add(r.stack().save(new CompoundTag()));
        n.put("rewards", rewards); return n;
    }
}
