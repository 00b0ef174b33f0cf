/*
 * Tracks the creature's hunt state: break damage per part, a shared wing break pool, stagger
 * build-up, head flinch counts and reward participation. damaged turns accepted hits into part
 * breaks, break notices and flinch reactions. death seals rewards and starts the corpse lifecycle,
 * and drop later rolls carve and part loot once and completes the hunt for eligible players. save
 * and load keep every counter under one nested tag.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class PrimordialHunt {
    public record Data(float[] break_threshold, float[] stagger_threshold,
                       float wing_shared_break_threshold) {}

    private static final Data DATA = PrimordialRig.read(
            "/data/mhr/primordial_malzeno/hunt.json", Data.class);

    private final PrimordialEntity entity;
    public final HuntRewards rewards = new HuntRewards(new LootHuntProfile(
            "mhr:primordial_malzeno", 4, false));
    /**
     * Indexed by hit part 0 to 9, the same indices as the label table in damaged.
     */
    private final float[] damage = new float[10];
    private final float[] stagger = new float[10];
    private final int[] limbFlinches = new int[10];
    private float wingDamage;
    private DamageSource deathSource;
    private boolean dropped;

    PrimordialHunt(PrimordialEntity entity) { this.entity = entity; }

    public void participate(ServerPlayer player) {
        rewards.participate(player);
        CreatureOnlyRuntime.recordHuntHit(entity, player);
    }

    /**
     * Folds broken bits into reward bits: bit 0 stays, either wing bit (2 or 3) sets bit 2, and
     * bit 7 or 8 sets bit 7. For example, broken bits 3 and 8 give 0b1000_0100.
     */
    public int rewardMask() {
        int broken = entity.brokenMask();
        return (broken & 1) | ((broken & 0b1100) != 0 ? 1 << 2 : 0)
                | ((broken & 0b1_1000_0000) != 0 ? 1 << 7 : 0);
    }

    public void damaged(DamageSource source, int part, AttackContext.Result result) {
        if (!result.accepted()) return;
        // Parts 4 and 9 count sever damage toward breaking, other parts their part damage; part 9
        // breaks the same bit as 4.
        float eligible = part == 4 || part == 9
                ? result.sever() : result.part();
        int breakPart = part == 9 ? 4 : part;
        boolean newBreak = false;
        // Both wings share one break state; reactions still accumulate per wing below.
        if (part == 2 || part == 3) {
            // Wing damage pools only while neither wing is broken, and crossing the shared
            // threshold sets both bits at once.
            if ((entity.brokenMask() & 0b1100) == 0) {
                wingDamage += eligible;
                if (wingDamage >= DATA.wing_shared_break_threshold) {
                    entity.brokenMask(entity.brokenMask()
                            | (1 << 2)
                            | (1 << 3));
                    newBreak = true;
                }
            }
        } else if (DATA.break_threshold[breakPart] > 0
                && (entity.brokenMask() & (1 << breakPart)) == 0) {
            damage[breakPart] += eligible;
            if (damage[breakPart] >= DATA.break_threshold[breakPart]) {
                entity.brokenMask(entity.brokenMask() | (1 << breakPart));
                newBreak = true;
            }
        }
        if (newBreak) {
            PartBreakNotifications.send(entity,
                    (new String[]{"头部","躯干","双翼","双翼","尾部","后肢","后肢","左前肢","右前肢","尾部"})[part],
                    breakPart == 4, rewards::eligible);
            if (breakPart == 4) PrimordialTail.spawn(entity);
        }
        // Breaks are recorded before this gate, so they still count in the states that skip
        // reactions.
        if (!entity.m_6084_() || entity.form() >= 3 || entity.rideState() != 0
                || entity.nativeKnockdownPose() || StatusEngine.controlled(entity)) return;
        // Stagger uses the raw part index, so parts 4 and 9, and each wing, build up separately.
        stagger[part] += result.part();
        if (stagger[part] >= DATA.stagger_threshold[part] || newBreak) {
            stagger[part] = 0;
            // Only head hits advance the counter, which goes 1, 2, 3 and so on, so every second
            // head reaction is a high one.
            boolean high = part == 0 && ++limbFlinches[0] % 2 == 0;
            entity.beginPartReaction(source, newBreak || high,
                    newBreak && breakPart == 4);
        }
    }

    public void death(DamageSource source) {
        deathSource = source; rewards.seal(false); entity.corpseLifecycle().begin();
    }

    public void drop() {
        // dropped is set before any loot so repeat calls do nothing; a null death source falls
        // back to one built from m_269291_.
        if (dropped || !(entity.m_9236_() instanceof ServerLevel level)) return;
        dropped = true; entity.dropTerminalLoot(deathSource == null
                ? entity.m_269291_().m_269264_() : deathSource);
        if (level.m_46469_().m_46207_(GameRules.f_46135_)) {
            LootParams params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81455_, entity)
                    .m_287286_(LootContextParams.f_81460_, entity.m_20182_())
                    .m_287235_(LootContextParamSets.f_81416_);
            LootTable table = level.m_7654_().m_278653_().m_278676_(
                    new ResourceLocation("mhr","hunting/primordial_malzeno/carve"));
            // The carve table is rolled four times per drop.
            if (!CreatureOnlyRuntime.ENABLED) for (int i = 0; i < 4; ++i) {
                table.m_287195_(params).forEach(entity::m_19983_);
            }
            // One roll per reward bit of the broken parts, as the other species' bodies drop them.
            if (!CreatureOnlyRuntime.ENABLED) for (int part = 0; part < 8; ++part) if ((rewardMask() & 1 << part) != 0)
                level.m_7654_().m_278653_().m_278676_(new ResourceLocation("mhr", "hunting/primordial_malzeno/part_" + part))
                        .m_287195_(params).forEach(entity::m_19983_);
        }
        // Runs for every eligible player online, whether or not the game rule f_46135_ allowed the
        // loot above.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) if (rewards.eligible(player.m_20148_()))
            CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "primordial_malzeno"), false);
    }

    public void save(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("Rewards", rewards.save()); t.m_128379_("Dropped", dropped);
        t.m_128350_("WingDamage", wingDamage);
        // Keys must match load exactly; the corpse lifecycle writes to the outer tag, not the
        // nested one.
        for (int i = 0; i < 10; ++i) {
            t.m_128350_("Damage" + i, damage[i]); t.m_128350_("Stagger" + i, stagger[i]);
            t.m_128405_("Flinch" + i, limbFlinches[i]);
        }
        tag.m_128365_("PrimordialHunt", t); entity.corpseLifecycle().save(tag);
    }

    public void load(CompoundTag tag) {
        CompoundTag t = tag.m_128469_("PrimordialHunt");
        rewards.load(t.m_128469_("Rewards")); dropped = t.m_128471_("Dropped");
        wingDamage = t.m_128457_("WingDamage");
        for (int i = 0; i < 10; ++i) {
            // Negative stored counters are clamped to 0 on load.
            damage[i] = Math.max(0, t.m_128457_("Damage" + i));
            stagger[i] = Math.max(0, t.m_128457_("Stagger" + i));
            limbFlinches[i] = Math.max(0, t.m_128451_("Flinch" + i));
        }
        entity.corpseLifecycle().load(tag);
    }
}
