/*
 * Tracks the hunt-side state of one creature: trap holds, tranquilizer hits, capture, rage and
 * post-death rewards. trap and tranq set counters, and tryCapture turns them into a capture once
 * an active trap, enough tranquilizer hits and low enough health coincide. tick runs every server
 * tick, counts the timers down and, while trapped or captured, forces the entity still and picks
 * its animation. A true result means the hunt state handled that tick. Capture and death both seal
 * the shared rewards object and start the corpse lifecycle; save and load persist every counter
 * under one nested tag.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class AknosomHunt {
    private final AknosomEntity entity;
    /**
     * Shared with callers: participants recorded here later decide who gets capture claims and
     * hunt completion.
     */
    public final HuntRewards rewards = new HuntRewards(new LootHuntProfile("mhr:aknosom", 3, true));
    /**
     * kind is 0 free, 1 shock trap, 2 pitfall; remaining is the trap hold left; shockUses and
     * pitUses count past traps of each kind to shorten repeats.
     */
    private int kind, remaining, shockUses, pitUses, tranqs, tranqTicks, rageTicks, rageCooldown;
    private boolean releasing, captured, deathDrops, announceRage;
    private float anger;

    AknosomHunt(AknosomEntity entity) { this.entity = entity; }
    private static int config(String name) { return AknosomAssets.TUNING.get(name).getAsInt(); }
    public boolean trapped() { return kind != 0; }
    public boolean pitfall() { return kind == 2; }
    public boolean captured() { return captured; }
    public int trapRemaining() { return remaining; }
    public boolean enraged() { return rageTicks > 0; }

    public void participate(ServerPlayer player) {
        if (player == null) return;
        rewards.participate(player);
        CreatureOnlyRuntime.recordHuntHit(entity, player);
    }

    /**
     * Refuses while dead, captured, already trapped, airborne, in deep water, ridden or mid
     * terrain jump; a false result tells the caller the trap did not take.
     */
    public boolean trap(ServerPlayer owner, boolean pitfall) {
        if (!entity.m_6084_() || captured || trapped() || !entity.m_20096_() || entity.deepWater()
                || entity.rideState() != 0 || entity.terrainJumpPose()) return false;
        participate(owner);
        entity.cancelMovement();
        kind = pitfall ? 2 : 1;
        releasing = false;
        int uses = pitfall ? pitUses++ : shockUses++;
        // Each repeat of the same trap kind shortens the hold by trap_repeat_penalty, floored at
        // trap_min_ticks; if trap_ticks were 200 and the penalty 40, the third pitfall would hold
        // 120 ticks.
        remaining = Math.max(config("trap_min_ticks"), config("trap_ticks") - uses * config("trap_repeat_penalty"));
        if (entity.fatigued()) remaining = (int) (remaining * AknosomAssets.TUNING.get("fatigue_trap_multiplier").getAsFloat());
        // A running ailment keeps control of the animation, so only its state is ticked; otherwise
        // the trap start animation plays.
        if (entity.ailmentOwned()) entity.tickAilment(StatusType.STUN, 0);
        else entity.startAction(pitfall ? "pit_start" : "shock_start");
        tryCapture();
        return true;
    }

    public void tranq(ServerPlayer owner) {
        if (captured || !entity.m_6084_()) return;
        participate(owner);
        // Hits cap at tranq_hits, and each hit resets the window; tick clears all hits when
        // tranqTicks runs out.
        tranqs = Math.min(config("tranq_hits"), tranqs + 1);
        tranqTicks = config("tranq_ticks");
        tryCapture();
    }

    private void tryCapture() {
        // Capture needs all three at once: an active trap hold, the full tranquilizer count, and
        // health at or below capture_health_fraction of max.
        if (captured || remaining <= 0 || tranqs < config("tranq_hits")
                || entity.m_21223_() > entity.m_21233_() * AknosomAssets.TUNING.get("capture_health_fraction").getAsFloat()) return;
        pitfall();
        captured = true;
        remaining = 0;
        rageTicks = 0;
        entity.cancelMovement();
        StatusEngine.clear(entity);
        entity.markCaptured();
        entity.m_6710_(null);
        entity.m_21557_(true);
        entity.startAction("sleep_start");
        // Sealing with true marks the rewards as a capture; death() seals with false.
        rewards.seal(true);
        entity.corpseLifecycle().begin();
        claimCapture();
    }

    private void claimCapture() {
        if (entity.m_20194_() == null) return;
        // Offers the capture reward to every online player with the broken-part mask; it repeats
        // each captured tick, so players who join or qualify later can still claim.
        for (ServerPlayer player : entity.m_20194_().m_6846_().m_11314_())
            rewards.claimCapture(player, entity.brokenMask());
    }

    /**
     * Capture is retried first because damage may have pushed health under the capture threshold;
     * anger only builds outside rage and its cooldown.
     */
    public void damaged(float damage) {
        tryCapture();
        if (captured || enraged() || rageCooldown > 0) return;
        anger += damage;
        // Rage starts once accumulated damage reaches rage_damage_fraction of max health, and
        // anger then resets to 0.
        if (anger >= entity.m_21233_() * AknosomAssets.TUNING.get("rage_damage_fraction").getAsFloat()) {
            anger = 0F; rageTicks = config("rage_ticks"); announceRage = true;
        }
    }

    public void forceRage() { if (!captured) { rageTicks = config("rage_ticks"); announceRage = true; } }

    public boolean tick() {
        // The pre-decrement means tranqs reset on the tick the window reaches zero, not one tick
        // later.
        if (tranqTicks > 0 && --tranqTicks == 0) tranqs = 0;
        if (rageCooldown > 0) rageCooldown--;
        // When rage ends, the cooldown starts and any roar not yet played is dropped.
        if (rageTicks > 0 && --rageTicks == 0) { rageCooldown = config("rage_cooldown"); announceRage = false; }
        entity.publishRage(rageTicks);
        if (captured) {
            entity.m_6710_(null);
            entity.m_21573_().m_26573_();
            entity.m_20256_(Vec3.f_82478_);
            // Once the sleep start animation has played out, it switches to the looping sleep.
            if (entity.actionAge(0F) >= AknosomAssets.get(entity.action()).ticks() && entity.action().endsWith("start"))
                entity.startAction("sleep");
            claimCapture();
            // The corpse lifecycle is told the entity is captured and whether all rewards are
            // claimed.
            entity.corpseLifecycle().tick(true, rewards.allClaimed());
            return true;
        }
        if (trapped()) {
            entity.m_21573_().m_26573_();
            entity.m_7910_(0F);
            // Keeps only downward vertical speed, so a trapped creature can fall but not rise or
            // slide.
            entity.m_20334_(0, Math.min(0, entity.m_20184_().f_82480_), 0);
            if (remaining > 0) remaining--;
            tryCapture();
            if (captured) return true;
            // The hold keeps counting down during an ailment; resumeAfterAilment restores the trap
            // animation afterwards.
            if (entity.ailmentOwned()) return true;
            if (releasing) {
                // Trap state is cleared only after the end animation finishes, so release cannot
                // cut that animation short.
                if (ended()) { kind = 0; releasing = false; entity.startAction("idle"); }
                return true;
            }
            if (remaining <= 0) { releasing = true; entity.startAction(pitfall() ? "pit_end" : "down_end"); return true; }
            // Restarts the loop when the current animation has ended or something other than a
            // trap animation took over.
            if (ended() || !entity.action().startsWith("pit_") && !entity.action().startsWith("shock_"))
                entity.startAction(pitfall() ? "pit_loop" : "shock_loop");
            return true;
        }
        // The queued roar waits until the creature is free to act and has no valid target within 6
        // blocks (36 squared).
        if (announceRage && !entity.ailmentOwned() && entity.rideState() == 0 && entity.decisionReady()
                && (!entity.validAttackTarget(entity.m_5448_())
                || entity.m_20280_(entity.m_5448_()) > 36D)) {
            announceRage = false; entity.startAction("roar"); return true;
        }
        return false;
    }

    public void resumeAfterAilment() {
        if (!trapped() || captured) return;
        releasing = remaining <= 0;
        // Picks the end animation if the hold ran out during the ailment, otherwise the loop for
        // the trap kind.
        entity.startAction(releasing ? pitfall() ? "pit_end" : "down_end" : pitfall() ? "pit_loop" : "shock_loop");
    }

    private boolean ended() { return entity.actionAge(0F) >= AknosomAssets.get(entity.action()).ticks(); }

    public void death() {
        rageTicks = 0;
        entity.publishRage(0);
        entity.cancelMovement();
        rewards.seal(false);
        entity.corpseLifecycle().begin();
    }

    public void dropAfterDeath() {
        // Runs at most once, only after a non-captured death on the server.
        if (deathDrops || captured || entity.m_6084_() || !(entity.m_9236_() instanceof ServerLevel level)) return;
        deathDrops = true;
        entity.dropTerminalExperience();
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, entity)
                .m_287286_(LootContextParams.f_81460_, entity.m_20182_())
                .m_287235_(LootContextParamSets.f_81416_);
        ArrayList<String> events = new ArrayList<>();
        // Three carve rolls plus one roll per broken part index 0–9, each using its own loot table
        // under mhr:hunting/aknosom/.
        for (int i = 0; i < 3; i++) events.add("carve");
        for (int i = 0; i < 10; i++) if (entity.broken(i)) events.add("part_" + i);
        // Loot tables roll only when CreatureOnlyRuntime.ENABLED is false and the checked game
        // rule is on; hunt completion below still runs either way.
        if (!CreatureOnlyRuntime.ENABLED && level.m_46469_().m_46207_(GameRules.f_46135_)) {
            for (String event : events) {
                level.m_7654_().m_278653_().m_278676_(new ResourceLocation("mhr", "hunting/aknosom/" + event))
                        .m_287195_(params).forEach(entity::m_19983_);
            }
        }
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) if (rewards.eligible(player.m_20148_()))
            CreatureOnlyRuntime.completeHunt(player, new ResourceLocation("mhr", "aknosom"), false);
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        // Counters go in a nested AknosomHunt tag while the corpse lifecycle writes straight to
        // the root tag, and load reads both places to match.
        tag.m_128405_("Kind", kind); tag.m_128405_("Remaining", remaining); tag.m_128405_("ShockUses", shockUses); tag.m_128405_("PitUses", pitUses);
        tag.m_128405_("Tranqs", tranqs); tag.m_128405_("TranqTicks", tranqTicks); tag.m_128379_("Captured", captured); tag.m_128379_("DeathDrops", deathDrops);
        tag.m_128379_("Releasing", releasing); tag.m_128405_("Rage", rageTicks); tag.m_128405_("RageCooldown", rageCooldown); tag.m_128350_("Anger", anger);
        tag.m_128379_("AnnounceRage", announceRage); tag.m_128365_("Rewards", rewards.save()); root.m_128365_("AknosomHunt", tag);
        entity.corpseLifecycle().save(root);
    }

    public void load(CompoundTag root) {
        CompoundTag tag = root.m_128469_("AknosomHunt");
        // Kind is clamped to 0–2 and tranqs to the current tranq_hits config, so a smaller
        // configured limit still holds.
        kind = Math.max(0, Math.min(2, tag.m_128451_("Kind"))); remaining = Math.max(0, tag.m_128451_("Remaining"));
        shockUses = Math.max(0, tag.m_128451_("ShockUses")); pitUses = Math.max(0, tag.m_128451_("PitUses"));
        tranqs = Math.max(0, Math.min(config("tranq_hits"), tag.m_128451_("Tranqs"))); tranqTicks = Math.max(0, tag.m_128451_("TranqTicks"));
        captured = tag.m_128471_("Captured"); deathDrops = tag.m_128471_("DeathDrops"); releasing = tag.m_128471_("Releasing");
        rageTicks = Math.max(0, tag.m_128451_("Rage")); rageCooldown = Math.max(0, tag.m_128451_("RageCooldown")); anger = tag.m_128457_("Anger");
        announceRage = tag.m_128471_("AnnounceRage"); rewards.load(tag.m_128469_("Rewards"));
        entity.corpseLifecycle().load(root);
        // Captured state must be re-applied to the entity itself, since the flag alone does not
        // restore what tryCapture did.
        if (captured) { entity.markCaptured(); entity.m_21557_(true); }
        entity.publishRage(rageTicks);
    }
}
