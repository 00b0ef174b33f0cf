/*
 * Holds guild contracts, each player's completed quest ids and per-player, per-quest cooldowns as
 * saved data named mhr_guild, and every caller reaches it through get. A contract starts with
 * accept and gains members through join. It advances through deliver for gather quests, or through
 * hit and outcome for hunts, and settles as READY, FAILED or ABANDONED. claim pays out, leave
 * drops a member, and prune deletes contracts that are finished for everyone. tick, called from
 * outside, enforces deadlines, detects target deaths and captures, refreshes HUD data and expires
 * cooldowns; changes call m_77762_ so that m_7176_ writes the state and load rebuilds it.
 */
package dev.mhr.guild;

import com.google.gson.JsonParser;

import dev.mhr.combat.MonsterCombatant;
import dev.mhr.hunter.QuestHud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/** Persistent guild state: contracts, memberships, delivery receipts, target outcomes and cooldowns. */
public final class GuildLedger extends SavedData {
	/**
	 * Only ACTIVE contracts take deliveries, hits, outcomes, faints or timeouts, and READY is the
	 * only state claim accepts; no code moves a contract out of FAILED or ABANDONED.
	 */
	public enum State { ACTIVE, READY, FAILED, ABANDONED }

	public static final class Contract {
		public UUID id = UUID.randomUUID();
		public GuildQuest quest;
		public ResourceLocation dimension;
		public BlockPos board;
		public long deadline;
		public State state = State.ACTIVE;
		public String failure = "";
		public int faints;
		public boolean engaged;
		/**
		 * claimed holds the members who have already taken the reward, and current treats a member
		 * who has not claimed as still holding the contract.
		 */
		public final Set<UUID> members = new LinkedHashSet<>(), claimed = new HashSet<>();
		/**
		 * Filled goal by goal in accept, and syncHud relies on this order when it pairs each
		 * goal's count with consecutive entries.
		 */
		public final List<UUID> targets = new ArrayList<>();
		public final Map<UUID, Integer> outcomes = new HashMap<>(); // 1 slain, 2 captured.
		public final Set<UUID> creditedTargets = new HashSet<>();
		/**
		 * One running count per goal index, always sized to quest.goals().
		 */
		public int[] delivered;

		/**
		 * An empty target list never counts as done, so gather contracts, which have no targets,
		 * reach READY only through deliver.
		 */
		public boolean allDone() { return !targets.isEmpty() && targets.stream().allMatch(outcomes::containsKey); }
	}

	/**
	 * A LinkedHashMap keeps acceptance order, so stream searches such as current return the
	 * earliest matching contract.
	 */
	private final Map<UUID, Contract> contracts = new LinkedHashMap<>();
	private final Map<UUID, Set<ResourceLocation>> completed = new HashMap<>();
	/**
	 * Each key is the player UUID, a slash and the quest id; each value is the game time at which
	 * the cooldown ends.
	 */
	private final Map<String, Long> cooldowns = new HashMap<>();

	public static GuildLedger get(MinecraftServer server) {
		// Always loads from the level returned by m_129783_, so every caller gets the same ledger
		// whatever level its entities are in.
		return server.m_129783_().m_8895_().m_164861_(GuildLedger::load, GuildLedger::new, "mhr_guild");
	}

	public Collection<Contract> contracts() { return Collections.unmodifiableCollection(contracts.values()); }
	public Set<ResourceLocation> completed(UUID p) { return Collections.unmodifiableSet(completed.getOrDefault(p, Set.of())); }

	public Contract current(UUID player) {
		// Once a player has claimed, this returns null for them, so they can accept again while
		// the contract remains until the other members claim.
		return contracts.values().stream().filter(c -> c.members.contains(player) && !c.claimed.contains(player)).findFirst().orElse(null);
	}

	public boolean unlocked(UUID p, GuildQuest q) { return completed(p).containsAll(q.requires()); }

	public long cooldown(ServerPlayer p, GuildQuest q) {
		// Gives the remaining ticks, never below zero; for example, a cooldown ending at 7000 and
		// checked at 4000 gives 3000, and a missing key gives 0.
		return Math.max(0, cooldowns.getOrDefault(p.m_20148_() + "/" + q.id(), 0L) - p.f_8924_.m_129783_().m_46467_());
	}

	public Contract accept(ServerPlayer p, GuildQuest quest, BlockPos board, List<? extends LivingEntity> targets) {
		// Refuses a player who already holds a contract, lacks the required quests, is still on
		// cooldown, or fails the m_6084_ or m_5833_ checks.
		if (current(p.m_20148_()) != null || !unlocked(p.m_20148_(), quest) || cooldown(p, quest) > 0 || !p.m_6084_() || p.m_5833_()) return null;
		HashMap<ResourceLocation, Integer> expected = new HashMap<>();
		// expected starts at each goal's count per species, and each target subtracts one from its
		// species. With goals {a:2}, targets [a,a] pass, [a] leaves 1 and fails at the final
		// check, and [a,a,a] fails on the third target because left is below 1.
		for (GuildQuest.Goal goal : quest.goals()) expected.put(goal.id(), goal.count());
		if (quest.kind() != GuildQuest.Kind.GATHER) {
			HashSet<UUID> unique = new HashSet<>();
			for (LivingEntity m : targets) {
				ResourceLocation species = ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_());
				// Each target must pass m_6084_, must not be captured, must be in the player's
				// level and must be a MonsterCombatant; it must also appear only once and not
				// already be bound to another ACTIVE contract.
				if (!m.m_6084_() || QuestHud.captured(m) || m.m_9236_() != p.m_9236_() || !(m instanceof MonsterCombatant)
						|| !unique.add(m.m_20148_()) || bound(m.m_20148_()))
					return null;
				int left = expected.getOrDefault(species, 0);
				if (left < 1) return null;
				expected.put(species, left - 1);
			}
			if (expected.values().stream().anyMatch(v -> v != 0)) return null;
		} else if (!targets.isEmpty()) return null;
		Contract c = new Contract();
		// Seconds become ticks at 20 per second, so a 600-second quest accepted at time 1000 has a
		// deadline of 13000.
		c.quest = quest; c.dimension = p.m_9236_().m_46472_().m_135782_(); c.board = board.m_7949_(); c.deadline = p.f_8924_.m_129783_().m_46467_() + quest.seconds() * 20L;
		c.delivered = new int[quest.goals().size()]; c.members.add(p.m_20148_());
		// Targets are appended goal by goal, so their order follows quest.goals() rather than the
		// caller's list.
		for (GuildQuest.Goal goal : quest.goals()) for (LivingEntity m : targets) if (goal.id().equals(ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()))) c.targets.add(m.m_20148_());
		contracts.put(c.id, c);
		// The 6000-tick cooldown starts at acceptance, not at completion, and join sets the same
		// cooldown for each player who joins.
		cooldowns.put(p.m_20148_() + "/" + quest.id(), p.f_8924_.m_129783_().m_46467_() + 6000L);
		m_77762_(); syncHud(p, c);
		return c;
	}

	/**
	 * Only ACTIVE contracts bind a target, so a target from a READY or FAILED contract can be
	 * offered again.
	 */
	public boolean bound(UUID target) { return contracts.values().stream().anyMatch(c -> c.state == State.ACTIVE && c.targets.contains(target)); }

	/** Joining is how a player changes from onlooker to a credited member: undamaged board contracts only. */
	public boolean join(ServerPlayer p, Contract c) {
		// Membership is capped at four, and once engaged is set by a delivery or a credited hit,
		// no one can join. The distance is squared, so the limit is 128 blocks from the centre of
		// the board block.
		if (!p.m_6084_() || p.m_5833_() || c == null || c.state != State.ACTIVE || c.engaged || c.members.size() >= 4
				|| current(p.m_20148_()) != null || !unlocked(p.m_20148_(), c.quest) || cooldown(p, c.quest) > 0
				|| !c.dimension.equals(p.m_9236_().m_46472_().m_135782_())
				|| p.m_20275_(c.board.m_123341_() + .5D, c.board.m_123342_() + .5D, c.board.m_123343_() + .5D) > 128 * 128) return false;
		c.members.add(p.m_20148_());
		cooldowns.put(p.m_20148_() + "/" + c.quest.id(), p.f_8924_.m_129783_().m_46467_() + 6000L);
		m_77762_(); syncHud(p, c);
		return true;
	}

	public boolean deliver(ServerPlayer p) {
		Contract c = current(p.m_20148_());
		if (c == null || c.state != State.ACTIVE || c.quest.kind() != GuildQuest.Kind.GATHER) return false;
		boolean changed = false;
		for (int i = 0; i < c.delivered.length; i++) {
			// remaining is what the goal still needs, and delivered[i] grows only by what is taken
			// from matching stacks.
			GuildQuest.Goal goal = c.quest.goals().get(i); Item item = ForgeRegistries.ITEMS.getValue(goal.id()); int remaining = goal.count() - c.delivered[i];
			// Scans only slots 0 to 35 and stops once the goal is met, so surplus items are left
			// in the inventory.
			for (int slot = 0; slot < 36 && remaining > 0; slot++) {
				ItemStack stack = p.m_150109_().m_8020_(slot);
				if (stack.m_150930_(item)) { int n = Math.min(remaining, stack.m_41613_()); stack.m_41774_(n); remaining -= n; c.delivered[i] += n; changed = true; }
			}
		}
		if (!changed) return false;
		// done stays true only if every goal has reached its count; a partial delivery still sets
		// engaged and is saved.
		c.engaged = true; boolean done = true; for (int i = 0; i < c.delivered.length; i++) done &= c.delivered[i] >= c.quest.goals().get(i).count();
		if (done) c.state = State.READY;
		p.m_150109_().m_6596_(); m_77762_(); return true;
	}

	public boolean claim(ServerPlayer p) {
		Contract c = current(p.m_20148_());
		if (c == null || c.state != State.READY) return false;
		// Rewards are placed into copies of the 36 slots first, so if any payment does not fit,
		// the method returns false and the real inventory is untouched.
		ArrayList<ItemStack> inventory = new ArrayList<>();
		for (int i = 0; i < 36; i++) inventory.add(p.m_150109_().m_8020_(i).m_41777_());
		for (GuildQuest.Payment payment : c.quest.rewards()) {
			ItemStack rest = payment.stack();
			// Matching stacks are topped up to their maximum first, and then empty slots are
			// filled; for example, 20 items into a slot holding 60 with a maximum of 64 adds 4 and
			// leaves 16 for empty slots.
			for (ItemStack slot : inventory) if (ItemStack.m_150942_(slot, rest)) {
				int n = Math.min(rest.m_41613_(), Math.max(0, slot.m_41741_() - slot.m_41613_())); slot.m_41769_(n); rest.m_41774_(n);
			}
			for (int i = 0; i < 36 && !rest.m_41619_(); i++) if (inventory.get(i).m_41619_()) {
				ItemStack stack = rest.m_41777_(); stack.m_41764_(Math.min(rest.m_41613_(), stack.m_41741_())); inventory.set(i, stack); rest.m_41774_(stack.m_41613_());
			}
			if (!rest.m_41619_()) return false;
		}
		// The quest id added to completed here is what unlocked checks against the requirements of
		// later quests.
		c.claimed.add(p.m_20148_()); completed.computeIfAbsent(p.m_20148_(), k -> new HashSet<>()).add(c.quest.id());
		for (int i = 0; i < 36; i++) p.m_150109_().m_6836_(i, inventory.get(i));
		p.m_150109_().m_6596_(); QuestHud.clear(p); m_77762_(); prune(); return true;
	}

	public void leave(ServerPlayer p) {
		Contract c = current(p.m_20148_());
		if (c == null) return;
		// Removing the last member marks the contract ABANDONED whatever its state, and prune then
		// deletes it.
		c.members.remove(p.m_20148_()); c.claimed.remove(p.m_20148_()); if (c.members.isEmpty()) c.state = State.ABANDONED;
		QuestHud.clear(p); m_77762_(); prune();
	}

	public void hit(LivingEntity target, ServerPlayer hunter) {
		// Credit needs the hunter to be a member of an ACTIVE contract that lists the target; each
		// target is credited at most once per contract, and the ledger is marked only on the first
		// credit.
		for (Contract c : contracts.values()) if (c.state == State.ACTIVE && c.targets.contains(target.m_20148_()) && c.members.contains(hunter.m_20148_())) {
			c.engaged = true;
			if (c.creditedTargets.add(target.m_20148_())) m_77762_();
		}
	}
	public void outcome(UUID target, boolean capture) {
		// Records each target's outcome at most once per contract. A target killed or captured
		// without credit fails the contract, and so does the wrong kind of ending for a CAPTURE or
		// SLAY quest.
		for (Contract c : contracts.values()) if (c.state == State.ACTIVE && c.targets.contains(target) && !c.outcomes.containsKey(target)) {
			if (!c.creditedTargets.contains(target)) { fail(c, "uncredited"); continue; } if (c.quest.kind() == GuildQuest.Kind.CAPTURE && !capture) { fail(c, "capture"); continue; }
			if (c.quest.kind() == GuildQuest.Kind.SLAY && capture) { fail(c, "slay"); continue; } c.outcomes.put(target, capture ? 2 : 1);
			// The contract becomes READY once every target has an outcome; m_77762_ runs whether
			// or not that happened.
			if (c.allDone()) c.state = State.READY; m_77762_();
		}
	}
	/**
	 * Counts faints on the player's current ACTIVE contract; reaching quest.faints() fails it, so
	 * a limit of 3 fails on the third faint.
	 */
	public void faint(UUID player) { Contract c = current(player); if (c != null && c.state == State.ACTIVE) { if (++c.faints >= c.quest.faints()) fail(c, "faints"); m_77762_(); } }
	private void fail(Contract c, String reason) { c.state = State.FAILED; c.failure = reason; m_77762_(); }

	public void tick(MinecraftServer server) {
		long now = server.m_129783_().m_46467_();
		for (Contract c : contracts.values()) if (c.state == State.ACTIVE) {
			// The deadline is checked before the targets, so an overdue contract fails even if a
			// target ended in the same pass.
			if (now >= c.deadline) { fail(c, "timeout"); continue; }
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, c.dimension));
			// Targets that m_8791_ does not return as a LivingEntity in the contract's dimension
			// are skipped on this pass.
			if (level != null) for (UUID id : c.targets) if (level.m_8791_(id) instanceof LivingEntity m) {
				// Capture is tested first, so a captured target is recorded as a capture and not
				// as a kill.
				if (QuestHud.captured(m)) outcome(id, true); else if (!m.m_6084_()) outcome(id, false);
			}
		}
		// Refreshes every online player who holds a contract, including failed ones, whose HUD
		// data syncHud then clears.
		for (ServerPlayer p : server.m_6846_().m_11314_()) { Contract c = current(p.m_20148_()); if (c != null) syncHud(p, c); }
		if (cooldowns.entrySet().removeIf(e -> e.getValue() <= now)) m_77762_();
	}

	public void syncHud(ServerPlayer p, Contract c) {
		// Failed and abandoned contracts only clear the HUD and write nothing.
		if (c.state == State.FAILED || c.state == State.ABANDONED) { QuestHud.clear(p); return; }
		// Gather quests rebuild the whole MhrAcceptedHunt tag on every call, with one row per goal
		// giving delivered and total.
		if (c.quest.kind() == GuildQuest.Kind.GATHER) {
			CompoundTag n = new CompoundTag(); n.m_128379_("active", true); n.m_128359_("quest", c.quest.id().toString()); n.m_128359_("guildTitle", c.quest.title()); ListTag rows = new ListTag();
			for (int i = 0; i < c.delivered.length; i++) { CompoundTag row = new CompoundTag(); row.m_128359_("item", c.quest.goals().get(i).id().toString()); row.m_128405_("count", c.delivered[i]); row.m_128405_("total", c.quest.goals().get(i).count()); rows.add(row); }
			n.m_128365_("guildGather", rows); p.getPersistentData().m_128365_("MhrAcceptedHunt", n); return;
		}
		CompoundTag saved = p.getPersistentData().m_128469_("MhrAcceptedHunt");
		// Hunt rows are rebuilt only when the stored quest id differs, so the stored selected
		// value and other row data survive while the same quest stays in place.
		if (!saved.m_128461_("quest").equals(c.quest.id().toString())) {
			CompoundTag n = new CompoundTag(); n.m_128379_("active", true); n.m_128359_("quest", c.quest.id().toString()); ListTag rows = new ListTag(); int i = 0;
			// Each goal contributes count rows that take targets in order, matching the order
			// accept built; the name is the serialized translatable component of the species'
			// m_20675_ value.
			for (GuildQuest.Goal goal : c.quest.goals()) for (int j = 0; j < goal.count(); j++) { CompoundTag row = new CompoundTag(); UUID id = c.targets.get(i++); row.m_128362_("uuid", id); row.m_128359_("dimension", c.dimension.toString()); row.m_128359_("species", goal.id().toString()); row.m_128379_("objective", true); row.m_128379_("done", c.outcomes.containsKey(id)); row.m_128379_("captured", c.outcomes.getOrDefault(id, 0) == 2); row.m_128359_("name", Component.Serializer.m_130703_(Component.m_237115_(ForgeRegistries.ENTITY_TYPES.getValue(goal.id()).m_20675_()))); rows.add(row); }
			n.m_128365_("targets", rows); n.m_128362_("selected", c.targets.get(0)); p.getPersistentData().m_128365_("MhrAcceptedHunt", n);
		}
		// Existing rows are updated in place, setting done and captured for targets that now have
		// outcomes.
		for (Tag value : p.getPersistentData().m_128469_("MhrAcceptedHunt").m_128437_("targets", 10)) { CompoundTag row = (CompoundTag) value; if (row.m_128403_("uuid") && c.outcomes.containsKey(row.m_128342_("uuid"))) { row.m_128379_("done", true); row.m_128379_("captured", c.outcomes.get(row.m_128342_("uuid")) == 2); } }
	}

	/**
	 * Drops contracts with no members, or whose members have all claimed, and marks the ledger
	 * only if something was removed.
	 */
	private void prune() { if (contracts.entrySet().removeIf(e -> e.getValue().members.isEmpty() || e.getValue().claimed.containsAll(e.getValue().members))) m_77762_(); }

	@Override public CompoundTag m_7176_(CompoundTag tag) {
		ListTag rows = new ListTag();
		// The quest's JSON is saved alongside its id so that load can rebuild the same terms
		// through GuildQuest.parse.
		for (Contract c : contracts.values()) { CompoundTag n = new CompoundTag(); n.m_128362_("id", c.id); n.m_128359_("quest", c.quest.id().toString()); n.m_128359_("terms", c.quest.json()); n.m_128359_("dimension", c.dimension.toString());
			n.m_128356_("board", c.board.m_121878_()); n.m_128356_("deadline", c.deadline); n.m_128359_("state", c.state.name()); n.m_128359_("failure", c.failure); n.m_128405_("faints", c.faints); n.m_128379_("engaged", c.engaged); n.m_128385_("delivered", c.delivered);
			// Each member row carries its claimed flag, and each target row carries its outcome
			// and credited flags, keeping the list order that syncHud pairs with goals.
			ListTag members = new ListTag(); for (UUID id : c.members) { CompoundTag v = new CompoundTag(); v.m_128362_("id", id); v.m_128379_("claimed", c.claimed.contains(id)); members.add(v); } n.m_128365_("members", members);
			ListTag targets = new ListTag(); for (UUID id : c.targets) { CompoundTag v = new CompoundTag(); v.m_128362_("id", id); v.m_128405_("outcome", c.outcomes.getOrDefault(id, 0)); v.m_128379_("credited", c.creditedTargets.contains(id)); targets.add(v); } n.m_128365_("targets", targets); rows.add(n); }
		tag.m_128365_("contracts", rows);
		// Quest ids are sorted before writing so that the saved order is stable.
		ListTag histories = new ListTag(); completed.forEach((id, set) -> { CompoundTag row = new CompoundTag(); row.m_128362_("id", id); ListTag list = new ListTag(); set.stream().sorted().forEach(q -> list.add(StringTag.m_129297_(q.toString()))); row.m_128365_("quests", list); histories.add(row); }); tag.m_128365_("history", histories);
		CompoundTag times = new CompoundTag(); cooldowns.forEach(times::m_128356_); tag.m_128365_("cooldowns", times); return tag;
	}

	public static GuildLedger load(CompoundTag tag) {
		GuildLedger ledger = new GuildLedger();
		for (Tag value : tag.m_128437_("contracts", 10)) { CompoundTag n = (CompoundTag) value; Contract c = new Contract(); c.id = n.m_128342_("id");
			c.quest = GuildQuest.parse(new ResourceLocation(n.m_128461_("quest")), JsonParser.parseString(n.m_128461_("terms")).getAsJsonObject()); c.dimension = new ResourceLocation(n.m_128461_("dimension"));
			c.board = BlockPos.m_122022_(n.m_128454_("board")); c.deadline = n.m_128454_("deadline"); c.state = State.valueOf(n.m_128461_("state")); c.failure = n.m_128461_("failure"); c.faints = n.m_128451_("faints"); c.engaged = n.m_128471_("engaged");
			// copyOf pads with zeros or truncates so that delivered always matches the parsed
			// goals; for example, a saved [3] with two goals becomes [3, 0].
			c.delivered = Arrays.copyOf(n.m_128465_("delivered"), c.quest.goals().size());
			for (Tag v : n.m_128437_("members", 10)) { CompoundTag m = (CompoundTag) v; UUID id = m.m_128342_("id"); c.members.add(id); if (m.m_128471_("claimed")) c.claimed.add(id); }
			// An outcome of 0 means none and is left out of outcomes, so allDone and the HUD see
			// only real endings.
			for (Tag v : n.m_128437_("targets", 10)) { CompoundTag t = (CompoundTag) v; UUID id = t.m_128342_("id"); c.targets.add(id); if (t.m_128471_("credited")) c.creditedTargets.add(id); if (t.m_128451_("outcome") > 0) c.outcomes.put(id, t.m_128451_("outcome")); }
			ledger.contracts.put(c.id, c); }
		// Rebuilds each player's completed set from its list of quest id strings.
		for (Tag value : tag.m_128437_("history", 10)) { CompoundTag n = (CompoundTag) value; HashSet<ResourceLocation> set = new HashSet<>(); n.m_128437_("quests", 8).forEach(q -> set.add(new ResourceLocation(q.m_7916_()))); ledger.completed.put(n.m_128342_("id"), set); }
		// Restores every cooldown as saved; expired ones are dropped on the next tick.
		CompoundTag times = tag.m_128469_("cooldowns"); for (String key : times.m_128431_()) ledger.cooldowns.put(key, times.m_128454_(key));
		return ledger;
	}
}
