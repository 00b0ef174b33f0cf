/*
 * Records which players took part in a hunt and what each has claimed once it ends, delegating the
 * actual rewards to a Profile. Players join through participate while the outcome is open. seal
 * fixes the outcome as slain or captured, once; after that, claimCarve or claimCapture pays out
 * through the profile and reports completion to CreatureOnlyRuntime. Part rewards go out at most
 * once per player, through whichever claim comes first.
 */
package dev.mhr.hunting;

import dev.mhr.CreatureOnlyRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Tracks per-hunter carve, capture and part rewards for one hunt. */
public final class HuntRewards {
    public interface Profile {
        int carveCount();
        void carve(ServerPlayer player);
        void capture(ServerPlayer player);

        /** Awards rewards for broken parts; called at most once per hunter. */
        void parts(ServerPlayer player, int partFlags);

        /** Species passed on hunt completion; null by default. */
        default ResourceLocation species() { return null; }

        /** Whether claims from this profile complete the hunt. */
        default boolean completesHunt() { return true; }

        default boolean canCapture() { return true; }
    }

    private final Profile profile;

    public HuntRewards(Profile profile) {
        this.profile = Objects.requireNonNull(profile);
        // The carve count must be within 0..64, and load clamps saved counts to it.
        if (profile.carveCount() < 0 || profile.carveCount() > 64) throw new IllegalArgumentException("Carve count");
    }

    /**
     * The keys are the participants, and each value counts the carves taken.
     */
    private final Map<UUID, Integer> carves = new HashMap<>();
    private final Set<UUID> captureClaims = new HashSet<>();
    private final Set<UUID> partClaims = new HashSet<>();
    // 0 = ongoing, 1 = slain, 2 = captured
    private int outcome;

    /**
     * Joining after the outcome is sealed is ignored, and putIfAbsent keeps an existing count.
     */
    public void participate(ServerPlayer p) { if (outcome == 0) carves.putIfAbsent(p.m_20148_(), 0); }
    public void seal() { seal(false); }

    public void seal(boolean captured) {
        // Only the first seal takes effect; a later call with another flag changes nothing.
        if (outcome == 0) outcome = captured ? 2 : 1;
    }

    public boolean allClaimed() {
        // Never true with no participants or an open hunt. A capture needs a claim from every
        // participant, and a slay needs carveCount carves from every participant.
        return !carves.isEmpty() && (outcome == 2
                ? captureClaims.containsAll(carves.keySet())
                : outcome == 1 && carves.values().stream().allMatch(n -> n >= profile.carveCount()));
    }

    public boolean eligible(UUID id) { return carves.containsKey(id); }

    public int remaining(UUID id) {
        // For example, with carveCount 3 and one carve taken, this returns 2; non-participants get
        // 0, which blocks claimCarve.
        return carves.containsKey(id) ? Math.max(0, profile.carveCount() - carves.get(id)) : 0;
    }

    public boolean claimCarve(ServerPlayer p, int broken) {
        if (CreatureOnlyRuntime.ENABLED) return false;
        if (outcome != 1 || remaining(p.m_20148_()) == 0) return false;
        carves.computeIfPresent(p.m_20148_(), (id, n) -> n + 1);
        profile.carve(p);
        // Completion is reported only on a player's first carve, not on later ones.
        if (carves.get(p.m_20148_()) == 1 && profile.completesHunt()) {
            CreatureOnlyRuntime.completeHunt(p, profile.species(), false);
        }
        // Parts are attempted on every carve but paid only on each player's first attempt.
        parts(p, broken);
        return true;
    }

    public boolean claimCapture(ServerPlayer p, int broken) {
        // captureClaims.add is the last test, so a failed check never marks a claim, and a repeat
        // claim fails on the add.
        if (outcome != 2 || !profile.canCapture() || !eligible(p.m_20148_()) || !captureClaims.add(p.m_20148_())) return false;
        profile.capture(p);
        parts(p, broken);
        if (profile.completesHunt()) {
            CreatureOnlyRuntime.completeHunt(p, profile.species(), true);
        }
        return true;
    }

    private void parts(ServerPlayer p, int broken) {
        // The flag is set even when broken is 0, so a first claim with no broken parts uses up
        // that player's part reward.
        if (partClaims.add(p.m_20148_()) && broken != 0) profile.parts(p, broken);
    }

    public static void give(ServerPlayer p, ItemStack stack) {
        // Items that do not fit the inventory go to m_36176_ with false.
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Outcome", outcome);
        ListTag list = new ListTag();
        // Each participant becomes one row carrying its count and both claim flags.
        carves.forEach((id, n) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Player", id);
            row.m_128405_("Carves", n);
            row.m_128379_("Captured", captureClaims.contains(id));
            row.m_128379_("Parts", partClaims.contains(id));
            list.add(row);
        });
        tag.m_128365_("Hunters", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        carves.clear();
        captureClaims.clear();
        partClaims.clear();
        // Outcome is clamped to 0..2.
        outcome = Math.max(0, Math.min(2, tag.m_128451_("Outcome")));
        // Tag type 10 selects only compound rows, so the cast below holds.
        for (Tag t : tag.m_128437_("Hunters", 10)) {
            CompoundTag row = (CompoundTag) t;
            // Rows without a Player UUID are skipped.
            if (!row.m_128403_("Player")) continue;
            UUID id = row.m_128342_("Player");
            // Counts are clamped to 0..carveCount of the current profile.
            carves.put(id, Math.max(0, Math.min(profile.carveCount(), row.m_128451_("Carves"))));
            if (row.m_128471_("Captured")) captureClaims.add(id);
            if (row.m_128471_("Parts")) partClaims.add(id);
        }
    }
}
