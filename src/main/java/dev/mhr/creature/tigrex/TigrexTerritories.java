/*
 * Keeps a saved ledger of Tigrex territory claims, each an owner UUID with a dimension and block
 * anchor, and refuses a pending natural spawn whose anchor lies within RADIUS blocks of another
 * claim in the same dimension. Claims live in one map by owner and are also indexed per dimension
 * in a grid of RADIUS-sized cells, so an overlap test checks only the 3x3 cells around the anchor.
 * The join event reserves claims for pending natural spawns and records other Tigrex without a
 * check. removed frees the claim when the creature dies or is captured, and every change marks the
 * data dirty for saving.
 */
package dev.mhr.creature.tigrex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Durable, spatially-indexed territory ledger. */
public final class TigrexTerritories extends SavedData {
    /**
     * Minimum spacing between anchors in blocks, and also the width of one index cell.
     */
    public static final int RADIUS = 384;
    private record Claim(UUID owner, String dimension, BlockPos anchor) {}
    private final Map<UUID, Claim> claims = new HashMap<>();
    /**
     * Maps a dimension id to a cell key to the owners anchored in that cell; it must mirror claims
     * exactly, since lookups assume every indexed owner has a claim.
     */
    private final Map<String, Map<Long, Set<UUID>>> buckets = new HashMap<>();

    public static TigrexTerritories get(ServerLevel level) {
        // The ledger is stored on the overworld's data storage, so one instance serves every
        // dimension; it is loaded or created on first use.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TigrexTerritories::load, TigrexTerritories::new, "mhr_tigrex_territories");
    }

    /**
     * Packs cell x into the high 32 bits and z into the low 32 bits; masking z keeps a negative z
     * from flipping the high bits.
     */
    private static long bucket(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private void insert(Claim claim) {
        // Callers insert only owners with no claim yet, so no stale index entry is left behind.
        claims.put(claim.owner(), claim);
        buckets.computeIfAbsent(claim.dimension(), key -> new HashMap<>())
                .computeIfAbsent(bucket(Math.floorDiv(claim.anchor().m_123341_(), RADIUS),
                        Math.floorDiv(claim.anchor().m_123343_(), RADIUS)), key -> new HashSet<>())
                .add(claim.owner());
    }

    public boolean occupied(String dimension, BlockPos anchor, UUID except) {
        Map<Long, Set<UUID>> index = buckets.get(dimension);
        if (index == null) return false;
        // Any anchor within RADIUS on each axis is at most one cell away, so the 3x3 block of
        // cells covers every possible conflict.
        int x = Math.floorDiv(anchor.m_123341_(), RADIUS), z = Math.floorDiv(anchor.m_123343_(), RADIUS);
        for (int dx = -1; dx <= 1; ++dx) for (int dz = -1; dz <= 1; ++dz)
            for (UUID id : index.getOrDefault(bucket(x + dx, z + dz), Set.of())) {
                if (id.equals(except)) continue;
                Claim claim = claims.get(id);
                // Offsets are widened to long before squaring, and a claim exactly RADIUS away
                // still counts; e.g. anchors 300 and 250 apart on x and z give 152500, above
                // 147456, so there is no conflict.
                long sx = (long) claim.anchor().m_123341_() - anchor.m_123341_();
                long sz = (long) claim.anchor().m_123343_() - anchor.m_123343_();
                if (sx * sx + sz * sz <= RADIUS * RADIUS) return true;
            }
        return false;
    }

    /** Reserves a dynamically generated actor before it can join. */
    public boolean reserve(String dimension, BlockPos anchor, UUID owner) {
        // An owner that already holds a claim succeeds again and keeps its old anchor.
        if (claims.containsKey(owner)) return true;
        if (occupied(dimension, anchor, owner)) return false;
        insert(new Claim(owner, dimension, anchor.m_7949_()));
        m_77762_();
        return true;
    }

    public void observeLegacy(String dimension, BlockPos anchor, UUID owner) {
        // Records a creature without any overlap test, so these claims may sit closer than RADIUS
        // to others; owners already known are left unchanged.
        if (claims.containsKey(owner)) return;
        insert(new Claim(owner, dimension, anchor.m_7949_()));
        m_77762_();
    }

    public void release(UUID owner) {
        Claim claim = claims.remove(owner);
        if (claim == null) return;
        // Empty cell sets and empty dimension maps are removed, so the index never holds empty
        // entries.
        Map<Long, Set<UUID>> index = buckets.get(claim.dimension());
        long bucket = bucket(Math.floorDiv(claim.anchor().m_123341_(), RADIUS),
                Math.floorDiv(claim.anchor().m_123343_(), RADIUS));
        Set<UUID> ids = index.get(bucket);
        ids.remove(owner);
        if (ids.isEmpty()) index.remove(bucket);
        if (index.isEmpty()) buckets.remove(claim.dimension());
        m_77762_();
    }

    public int size() { return claims.size(); }

    public static TigrexTerritories load(CompoundTag root) {
        TigrexTerritories out = new TigrexTerritories();
        // Reads the list of compound tags (NBT type 10); entries without an Owner UUID are
        // skipped.
        for (Tag raw : root.m_128437_("Residents", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.m_128403_("Owner"))
                out.insert(new Claim(tag.m_128342_("Owner"), tag.m_128461_("Dimension"),
                        BlockPos.m_122022_(tag.m_128454_("Anchor"))));
        }
        return out;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag residents = new ListTag();
        // Writes one compound per claim with owner, dimension id and the anchor packed as a long,
        // which is the form load reads back.
        for (Claim claim : claims.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", claim.owner());
            tag.m_128359_("Dimension", claim.dimension());
            tag.m_128356_("Anchor", claim.anchor().m_121878_());
            residents.add(tag);
        }
        root.m_128365_("Residents", residents);
        return root;
    }

    /** Releases the claim when a dead or captured actor is killed or discarded. */
    public static void removed(TigrexEntity entity, Entity.RemovalReason reason) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Only a kill or discard of a creature that is no longer alive or has been captured
        // releases the claim; unloading keeps it, and so does discarding a live, uncaptured
        // creature.
        if ((!entity.m_6084_() || entity.life.captured()) && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED)) get(level).release(entity.m_20148_());
    }

    @Mod.EventBusSubscriber(modid = "mhr")
    public static final class Events {
        @SubscribeEvent
        public static void join(EntityJoinLevelEvent event) {
            if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof TigrexEntity tigrex)) return;
            CompoundTag data = tigrex.getPersistentData();
            // Manually spawned creatures never enter the ledger.
            if (data.m_128471_("MhrTigrexManualSpawn")) return;
            TigrexTerritories ledger = get(level);
            // The level's resource location text, the same key used for every ledger lookup.
            String dimension = level.m_46472_().m_135782_().toString();
            if (data.m_128471_("MhrTigrexNaturalPending")) {
                // If the anchor is already claimed, cancelling the event stops the creature from
                // joining the level.
                if (!ledger.reserve(dimension, tigrex.m_20183_(), tigrex.m_20148_())) { event.setCanceled(true); return; }
                // The pending flag is cleared and the creature made persistent, so it is not
                // despawned while it holds the claim.
                data.m_128473_("MhrTigrexNaturalPending");
                data.m_128379_("MhrTigrexTerritory", true);
                tigrex.m_21530_();
            } else {
                // Every other join, including reloads of creatures already claimed, goes through
                // observeLegacy, which ignores owners it already knows.
                ledger.observeLegacy(dimension, tigrex.m_20183_(), tigrex.m_20148_());
                data.m_128379_("MhrTigrexTerritory", true);
            }
        }
    }
}
