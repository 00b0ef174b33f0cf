/*
 * Decides whether a player may take a guild contract and gathers the creatures it binds. accept
 * checks the ledger's rules, then, for each goal of a non-GATHER quest, takes matching creatures
 * near the board and spawns any shortfall at a random spot that passes the wilderness block scan.
 * The spawned list runs across all goals, so any failure removes every mob created during the
 * call. The resulting target list goes to GuildLedger.accept, which makes the final decision.
 */
package dev.mhr.guild;

import dev.mhr.hunter.QuestHud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/** Builds dynamic contracts and spawns quest-bound wilderness creatures. */
public final class GuildTargets {
    /**
     * Returns null before any search or spawn when the player already has a current contract, the
     * quest is not unlocked, its cooldown is above zero, or the level's m_46472_ differs from
     * Level.f_46428_.
     */
    public static GuildLedger.Contract accept(ServerPlayer p, GuildQuest q, BlockPos board) {
        ServerLevel level = p.m_284548_();
        GuildLedger ledger = GuildLedger.get(p.f_8924_);
        if (ledger.current(p.m_20148_()) != null
                || !ledger.unlocked(p.m_20148_(), q)
                || ledger.cooldown(p, q) > 0
                || level.m_46472_() != Level.f_46428_) return null;

        // targets holds found and spawned creatures in goal order. spawned holds only the mobs
        // created here, so a rollback never removes creatures that were already in the world.
        List<LivingEntity> targets = new ArrayList<>();
        List<LivingEntity> spawned = new ArrayList<>();
        // GATHER quests skip the search and reach the ledger with an empty target list.
        if (q.kind() != GuildQuest.Kind.GATHER) {
            for (GuildQuest.Goal g : q.goals()) {
                EntityType<?> type =
                        ForgeRegistries.ENTITY_TYPES.getValue(g.id());
                // The search box is the board block inflated by 160. Each candidate must have
                // exactly the goal's type (compared with ==), pass m_6084_, and not be captured.
                List<LivingEntity> nearby =
                        level.m_6443_(LivingEntity.class,
                        new AABB(board).m_82400_(160), v -> v.m_6095_() == type
                        && v.m_6084_() && !QuestHud.captured(v)
                        // Skip creatures already bound to a contract or
                        // carrying a rider.
                        && !ledger.bound(v.m_20148_()) && !v.m_20160_());
                // Sorted ascending by the player's m_20280_, so the lowest values are taken first.
                nearby.sort(Comparator.comparingDouble(p::m_20280_));
                int got = 0;
                for (LivingEntity n : nearby) {
                    targets.add(n);
                    // The pre-increment counts the entity just added, so the loop stops once
                    // g.count() entities are taken.
                    if (++got >= g.count()) break;
                }
                // Spawns only the shortfall. For example, a count of 3 with 1 found creature
                // leaves got at 1, so two spawns are needed.
                for (; got < g.count(); got++) {
                    LivingEntity spawn = null;
                    // Each missing creature gets at most 64 placement attempts, and every
                    // rejection moves on to the next attempt.
                    for (int i = 0; i < 64 && spawn == null; i++) {
                        double angle=level.f_46441_.m_188500_()*Math.PI*2;
                        int r=64 + level.f_46441_.m_188503_(65);
                        // The int casts truncate toward zero. For example, an angle of pi/2 with r
                        // 100 gives the offset (0, 0, 100).
                        BlockPos a=board.m_7918_((int)(Math.cos(angle) * r),0,(int)(Math.sin(angle) * r));
                        if(!level.m_46805_(a))continue;
                        BlockPos s=level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,a);
                        // Rejects the column if any entry of level.m_6907_ has an m_20275_ value
                        // below 2304 at the surface block.
                        if(level.m_6907_().stream().anyMatch(v->v.m_20275_(s.m_123341_(),s.m_123342_(),s.m_123343_())<2304))continue;
                        if(!wilderness(level,s))continue;
                        Entity e = type.m_20615_(level);
                        // A type that does not create a Mob can never succeed, so all 64 attempts
                        // fail and the contract is refused.
                        if (!(e instanceof Mob m)) continue;
                        m.m_7678_(s.m_123341_()+.5, s.m_123342_(), s.m_123343_()+.5,
                                level.f_46441_.m_188501_() * 360F, 0);
                        if (!level.m_6857_().m_61935_(m.m_20191_()) || !level.m_45786_(m)
                                || level.m_46855_(m.m_20191_())) continue;
                        // Samples nine blocks one level below the surface, at x and z offsets of
                        // -3, 0 and 3. Every one of them must pass m_280296_.
                        boolean ground = true;
                        for (int x = -3; x <= 3; x += 3)
                            for (int z = -3; z <= 3; z += 3)
                                if (!level.m_8055_(s.m_7918_(x, -1, z)).m_280296_()) ground = false;
                        if (!ground) continue;
                        m.m_6518_(level, level.m_6436_(s), MobSpawnType.EVENT, null, null);
                        // Keep the quarry from despawning while the contract runs.
                        m.m_21530_();
                        // A mob is recorded only when m_7967_ returns true, so a refused add uses
                        // up the attempt without entering the rollback list.
                        if (level.m_7967_(m)) { spawn = m; spawned.add(m); }
                    }
                    // Non-arena contracts need a destination. If no wilderness
                    // spot is found, leave no living quarry behind and refuse
                    // the contract.
                    if (spawn == null) {
                        // Because spawned spans all goals, this also removes mobs spawned for
                        // earlier goals in this call.
                        spawned.forEach(Entity::m_146870_);
                        return null;
                    }
                    targets.add(spawn);
                }
            }
        }
        GuildLedger.Contract contract = ledger.accept(p, q, board, targets);
        // If the ledger refuses, only the newly spawned mobs are removed. Creatures that were
        // found nearby stay untouched.
        if (contract == null) spawned.forEach(Entity::m_146870_);
        return contract;
    }

    /**
     * Scans a 17 by 11 by 17 box, with x and z from -8 to 8 and y from -3 to 7 (3179 positions).
     * It returns false at the first failing block and true only if every position passes.
     */
    private static boolean wilderness(ServerLevel level, BlockPos c) {
        for (BlockPos a : BlockPos.m_121940_(c.m_7918_(-8,-3,-8), c.m_7918_(8,7,8))) {
            if (!level.m_46805_(a)) return false;
            BlockState b = level.m_8055_(a);
            // Any block entity or fluid nearby rules the spot out.
            if (b.m_155947_() || !b.m_60819_().m_76178_()) return false;
            // A block that fails m_60795_ is allowed only if it carries one of the six listed tags
            // or is Blocks.f_49994_.
            if (!b.m_60795_()
                    && !b.m_204336_(BlockTags.f_144274_) && !b.m_204336_(BlockTags.f_13061_)
                    && !b.m_204336_(BlockTags.f_13029_) && !b.m_204336_(BlockTags.f_13035_)
                    && !b.m_204336_(BlockTags.f_13106_) && !b.m_204336_(BlockTags.f_278394_)
                    && !b.m_60713_(Blocks.f_49994_)) return false;
        }
        return true;
    }
    private GuildTargets() {}
}
