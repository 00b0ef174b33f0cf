/*
 * Tracks one Barroth's hunt state: trap holds, tranquilizer hits, capture, rage build-up and
 * cooldown, and loot and hunt completion after death. Trap, tranquilizer and damage calls all go
 * through tryCapture, which captures only when a trap hold is live, the tranquilizer count is full
 * and health is at or below the capture fraction. Capture and death both seal the rewards and
 * begin the corpse lifecycle. tick runs once per game tick and returns true on ticks where it has
 * frozen the creature or chosen its action. save writes every field, and load restores them with
 * clamping.
 */
package dev.mhr.creature.barroth;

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

/** Barroth trap, capture, rage and death loot state. */
public final class BarrothHunt {
    /**
     * kind holds one of these three values; load clamps a stored value into 0..2 so it stays one
     * of them.
     */
    private static final int NONE = 0;
    private static final int TRAP = 1;
    private static final int PIT = 2;
    /**
     * Reads an integer behaviour setting by key from BarrothAssets.BEHAVIOR on every call, so
     * trap, tranquilizer and rage lengths follow that table.
     */
    private static int config(String key) { return BarrothAssets.BEHAVIOR.get(key).getAsInt(); }

    private final BarrothEntity entity;
    /**
     * Sealed with true on capture and false on death; it also decides who may claim and who counts
     * as eligible at completion.
     */
    public final HuntRewards rewards = new HuntRewards(new LootHuntProfile("mhr:barroth", 3, true));
    private int kind;
    /**
     * Ticks the current trap still holds; counted down in tick and zeroed on capture.
     */
    private int remaining;
    /**
     * Per-type counts of traps set so far, never reset here, so each later trap of that type holds
     * for a shorter time.
     */
    private int shockUses;
    private int pitUses;
    /**
     * Capped at tranq_hits and cleared when tranqTicks runs out, so each hit must land within
     * tranq_ticks of the one before.
     */
    private int tranqs;
    private int tranqTicks;
    /**
     * Set once the hold has run out and the end action is playing; the trap clears only when that
     * clip finishes.
     */
    private boolean releasing;
    private boolean captured;
    private boolean deathDrops;
    /**
     * Damage summed since the last rage; reset to zero when rage starts.
     */
    private float anger;
    private int rageTicks;
    private int rageCooldown;
    /**
     * Set when rage starts; the roar then waits in tick until the creature is free to act.
     */
    private boolean announceRage;

    BarrothHunt(BarrothEntity entity) { this.entity = entity; }

    public boolean trapped() { return kind != NONE; }
    public boolean pitfall() { return kind == PIT; }
    public boolean captured() { return captured; }
    public int trapRemaining() { return remaining; }
    public boolean enraged() { return rageTicks > 0; }

    /**
     * Null players are ignored, so callers can pass an absent owner.
     */
    public void participate(ServerPlayer player) {
        if (player != null) {
            rewards.participate(player);
            CreatureOnlyRuntime.recordHuntHit(entity, player);
        }
    }

    /**
     * Returns false and changes nothing unless the creature is alive on the ground, not captured,
     * not already trapped, not in deep water, not ridden and not in a terrain jump pose, so a
     * second trap cannot stack on a live one.
     */
    public boolean trap(ServerPlayer owner, boolean pitfall) {
        if (!(entity.m_6084_() && !captured && !trapped() && entity.m_20096_()
                && !entity.deepWater() && entity.rideState() == 0 && !entity.terrainJumpPose())) return false;
        participate(owner);
        entity.cancelMovement();
        kind = pitfall ? PIT : TRAP;
        releasing = false;
        // Each repeated use of the same trap type shortens its hold.
        int uses = pitfall ? pitUses++ : shockUses++;
        // With trap_ticks 200, trap_repeat_penalty 40 and trap_min_ticks 80, a third shock trap
        // has uses 2 and holds max(80, 200 - 80) = 120 ticks; from the fifth on it stays at 80.
        remaining = Math.max(config("trap_min_ticks"), config("trap_ticks") - uses * config("trap_repeat_penalty"));
        // The fatigue multiplier is applied after the floor, so a multiplier below 1 can push the
        // hold under trap_min_ticks; the cast truncates.
        if (entity.fatigued()) remaining = (int) (remaining * BarrothAssets.BEHAVIOR.get("fatigue_trap_multiplier").getAsFloat());
        // If a status ailment already owns the animation, that ailment resumes instead of the trap
        // start action; resumeAfterAilment later switches to the trap loop or end.
        if (entity.ailmentOwned()) entity.resumeTrapAilment();
        else entity.startAction(pitfall ? "pit_start" : "shock_start");
        // A creature that is already tranquilized enough and weak enough is captured the moment
        // the trap lands.
        tryCapture();
        return true;
    }

    /**
     * Each hit restarts the tranq_ticks window as well as adding to the count.
     */
    public void tranq(ServerPlayer owner) {
        if (captured || !entity.m_6084_()) return;
        participate(owner);
        tranqs = Math.min(config("tranq_hits"), tranqs + 1);
        tranqTicks = config("tranq_ticks");
        tryCapture();
    }

    /**
     * Returns without change unless a hold is live, the tranquilizer count is full and m_21223_()
     * is no more than capture_health_fraction of m_21233_(). Capture zeroes remaining and rage and
     * clears StatusEngine state.
     */
    private void tryCapture() {
        if (captured || remaining <= 0 || tranqs < config("tranq_hits")
                || entity.m_21223_() > entity.m_21233_() * BarrothAssets.BEHAVIOR.get("capture_health_fraction").getAsFloat()) { return; }
        boolean pit = pitfall();
        captured = true; remaining = 0; rageTicks = 0;
        entity.cancelMovement(); StatusEngine.clear(entity); entity.markCaptured();
        entity.m_6710_(null); entity.m_21557_(true); entity.startAction(pit ? "pit_sleep_start" : "sleep_start");
        rewards.seal(true);
        entity.corpseLifecycle().begin();
        claimCapture();
    }

    /**
     * Offers the capture reward with the broken-part mask to every player in the server list; tick
     * repeats this each captured tick, so players who appear later are offered it too.
     */
    private void claimCapture() {
        if (entity.m_20194_() == null) return;
        for (ServerPlayer player : entity.m_20194_().m_6846_().m_11314_()) rewards.claimCapture(player, entity.brokenMask());
    }

    /**
     * Checks capture first, since this damage may have brought health under the capture fraction.
     * No anger builds while captured, enraged or cooling down.
     */
    public void damaged(float amount) {
        tryCapture();
        if (captured || enraged() || rageCooldown > 0) return;
        anger += amount;
        // With m_21233_() 1000 and rage_damage_fraction 0.15, rage starts once anger reaches 150;
        // anger resets to 0, so any excess over the threshold is dropped.
        if (anger >= entity.m_21233_() * BarrothAssets.BEHAVIOR.get("rage_damage_fraction").getAsFloat()) {
            anger = 0F; rageTicks = config("rage_ticks"); announceRage = true;
        }
    }

    /**
     * Starts rage regardless of anger, current rage or cooldown, but never on a captured creature,
     * and leaves anger as it is.
     */
    public void forceRage() { if (!captured) { rageTicks = config("rage_ticks"); announceRage = true; } }

    /**
     * The counters run first on every tick, so tranquilizer windows, rage and cooldown keep
     * counting while the creature is trapped or captured.
     */
    public boolean tick() {
        if (tranqTicks > 0 && --tranqTicks == 0) tranqs = 0;
        if (rageCooldown > 0) rageCooldown--;
        // Cooldown starts only when rage runs out here; death and capture set rageTicks straight
        // to 0 and start none.
        if (rageTicks > 0 && --rageTicks == 0) rageCooldown = config("rage_cooldown");
        entity.publishRage(rageTicks);
        if (captured) {
            entity.m_6710_(null); entity.m_21573_().m_26573_(); entity.m_20256_(Vec3.f_82478_);
            // Once a start action has played its full clip, the looping sleep action follows.
            if (entity.actionAge(0F) >= BarrothAssets.get(entity.action()).ticks() && entity.action().endsWith("start")) {
                entity.startAction(pitfall() ? "pit_sleep" : "sleep");
            }
            claimCapture(); entity.corpseLifecycle().tick(true, rewards.allClaimed());
            return true;
        }
        if (trapped()) {
            entity.m_21573_().m_26573_(); entity.m_7910_(0F);
            // Keeps only downward vertical motion, so a trapped creature can fall but cannot rise
            // or slide.
            entity.m_20334_(0D, Math.min(0D, entity.m_20184_().f_82480_), 0D);
            if (remaining > 0) remaining--;
            tryCapture();
            if (captured) return true;
            // While an ailment owns the animation, the trap changes no actions, though remaining
            // has already counted down above.
            if (entity.ailmentOwned()) return true;
            if (releasing) {
                if (ended()) { kind = NONE; releasing = false; entity.startAction("idle"); }
                return true;
            }
            // When the hold expires, the end action plays; the releasing branch above then clears
            // the trap once that clip finishes.
            if (remaining <= 0) { releasing = true; entity.startAction(pitfall() ? "pit_end" : "down_end"); return true; }
            // Restarts the loop when the current clip ends, or when an action that is neither pit_
            // nor shock_ has taken over.
            if (ended() || (!entity.action().startsWith("pit_") && !entity.action().startsWith("shock_"))) {
                entity.startAction(pitfall() ? "pit_loop" : "shock_loop");
            }
            return true;
        }
        // The queued roar waits until no ailment owns the creature, rideState() is 0 and
        // decisionReady() holds; trapped and captured creatures never reach this because those
        // branches return first.
        if (announceRage && !entity.ailmentOwned() && entity.rideState() == 0 && entity.decisionReady()) {
            announceRage = false; entity.startAction("roar"); return true;
        }
        return false;
    }

    /**
     * Chooses the trap loop if hold time remains, otherwise the end action with releasing set.
     */
    public void resumeAfterAilment() {
        if (!trapped() || captured) return;
        releasing = remaining <= 0;
        entity.startAction(releasing ? (pitfall() ? "pit_end" : "down_end") : (pitfall() ? "pit_loop" : "shock_loop"));
    }

    /**
     * Outside a pit, ground names are used and any type other than sleep or paralysis maps to
     * down; in a pit, SLEEP with start gives pit_sleep_start, and stun without start gives
     * pit_stun.
     */
    public String ailmentKey(StatusType type, boolean start) {
        if (!pitfall()) return type == StatusType.SLEEP ? (start ? "sleep_start" : "sleep")
                : type == StatusType.PARALYSIS ? (start ? "paralyze_start" : "paralyze")
                : (start ? "down_start" : "down");
        return "pit_" + (type == StatusType.SLEEP ? "sleep"
                : type == StatusType.PARALYSIS ? "paralyze" : "stun") + (start ? "_start" : "");
    }

    private boolean ended() { return entity.actionAge(0F) >= BarrothAssets.get(entity.action()).ticks(); }

    /**
     * Ends rage without starting cooldown, and seals the rewards as a kill rather than a capture.
     */
    public void death() {
        rageTicks = 0; entity.publishRage(0); entity.cancelMovement(); rewards.seal(false);
        entity.corpseLifecycle().begin();
    }

    /**
     * Runs at most once, because the saved deathDrops flag guards it; it is skipped for captured
     * or still-alive creatures and outside a ServerLevel.
     */
    public void dropAfterDeath() {
        if (deathDrops || captured || entity.m_6084_() || !(entity.m_9236_() instanceof ServerLevel level)) return;
        deathDrops = true;
        entity.dropTerminalExperience();
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81455_, entity)
                .m_287286_(LootContextParams.f_81460_, entity.m_20182_()).m_287235_(LootContextParamSets.f_81416_);
        ArrayList<String> events = new ArrayList<>();
        // Three carve rolls are always made, plus one for each broken part index from 0 to 6; each
        // event names a loot table under mhr:hunting/barroth/.
        for (int i = 0; i < 3; i++) events.add("carve");
        for (int i = 0; i < 7; i++) if (entity.broken(i)) events.add("part_" + i);
        // Items drop only with CreatureOnlyRuntime.ENABLED off and the GameRules.f_46135_ rule on;
        // experience and hunt completion happen either way.
        if (!CreatureOnlyRuntime.ENABLED && level.m_46469_().m_46207_(GameRules.f_46135_)) {
            for (String event : events) level.m_7654_().m_278653_()
                    .m_278676_(new ResourceLocation("mhr", "hunting/barroth/" + event))
                    .m_287195_(params).forEach(entity::m_19983_);
        }
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (rewards.eligible(player.m_20148_())) CreatureOnlyRuntime.completeHunt(
                    player, new ResourceLocation("mhr", "barroth"), false);
        }
    }

    /**
     * The corpse lifecycle writes into the root tag beside the BarrothHunt compound, not inside
     * it.
     */
    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Kind", kind); tag.m_128405_("Remaining", remaining);
        tag.m_128405_("ShockUses", shockUses); tag.m_128405_("PitUses", pitUses);
        tag.m_128405_("Tranqs", tranqs); tag.m_128405_("TranqTicks", tranqTicks);
        tag.m_128379_("Captured", captured); tag.m_128379_("DeathDrops", deathDrops); tag.m_128379_("Releasing", releasing);
        tag.m_128405_("Rage", rageTicks); tag.m_128405_("RageCooldown", rageCooldown);
        tag.m_128350_("Anger", anger); tag.m_128379_("AnnounceRage", announceRage);
        tag.m_128365_("Rewards", rewards.save());
        root.m_128365_("BarrothHunt", tag); entity.corpseLifecycle().save(root);
    }

    public void load(CompoundTag root) {
        CompoundTag tag = root.m_128469_("BarrothHunt");
        // Loaded values are clamped, so kind stays in 0..2, counters are not negative and tranqs
        // is no more than tranq_hits.
        kind = Math.max(0, Math.min(2, tag.m_128451_("Kind"))); remaining = Math.max(0, tag.m_128451_("Remaining"));
        shockUses = Math.max(0, tag.m_128451_("ShockUses")); pitUses = Math.max(0, tag.m_128451_("PitUses"));
        tranqs = Math.max(0, Math.min(config("tranq_hits"), tag.m_128451_("Tranqs"))); tranqTicks = Math.max(0, tag.m_128451_("TranqTicks"));
        captured = tag.m_128471_("Captured"); deathDrops = tag.m_128471_("DeathDrops"); releasing = tag.m_128471_("Releasing");
        rageTicks = Math.max(0, tag.m_128451_("Rage")); rageCooldown = Math.max(0, tag.m_128451_("RageCooldown"));
        anger = tag.m_128457_("Anger"); announceRage = tag.m_128471_("AnnounceRage");
        rewards.load(tag.m_128469_("Rewards"));
        entity.corpseLifecycle().load(root);
        // Captured state also lives on the entity, so it is applied again here.
        if (captured) { entity.markCaptured(); entity.m_21557_(true); }
        entity.publishRage(rageTicks);
    }
}
