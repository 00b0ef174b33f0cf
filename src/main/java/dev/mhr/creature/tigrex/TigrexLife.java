/*
 * Runs a Tigrex's state outside normal combat: traps, tranq doses, capture, retreating to a rest
 * point, sleeping to heal and leaving water. trap and tranq raise counters that tryCapture checks.
 * tick runs the active branch in order (captured, trapped, water, sleeping, retreating) and
 * returns true when captured, trapped, asleep or moving home, so the caller can tell this state
 * took the tick. save and load carry the counters in a tag, and load puts the actor straight into
 * SLEEP or TRAP.
 */
package dev.mhr.creature.tigrex;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class TigrexLife {
    private final TigrexEntity actor;
    /**
     * trapTicks counts down the active trap, trapUses shortens each later trap, and tranqs caps at
     * 2 and is cleared when tranqTicks runs out.
     */
    private int trapTicks, trapUses, tranqs, tranqTicks, capturedTicks;
    /**
     * Ticks before a retreat may start, 600 at first.
     */
    private int restCooldown = 20 * 30;
    private int retreatTicks;
    private BlockPos home;
    /**
     * retreatSpent blocks a second retreat until health is back at 45% of max or a retreat fails.
     */
    private boolean retreat, sleeping, captured, retreatSpent;
    /**
     * Health at which sleep ends: current health plus 12% of max when falling asleep, capped at
     * max.
     */
    private float healLimit;
    /**
     * Position at the last 20-tick progress check and the ticks counted without enough movement
     * since.
     */
    private Vec3 lastProgress;
    private int stuckTicks;

    boolean retreating() { return retreat; }

    TigrexLife(TigrexEntity entity) {
        actor = entity;
    }

    boolean busy() {
        return captured || trapTicks > 0 || retreat || sleeping;
    }

    boolean captured() {
        return captured;
    }

    boolean trap(ServerPlayer owner) {
        // Refused while captured or already trapped, when m_6084_ or m_20096_ is false, or while
        // riding is busy.
        if (captured || trapTicks > 0 || !actor.m_6084_() || !actor.m_20096_() || actor.riding.busy()) return false;
        if (owner != null) actor.participate(owner);
        sleeping = false;
        retreat = false;
        // Each use takes 30 ticks off 180, down to 60: uses 0 to 4 give 180, 150, 120, 90, 60.
        trapTicks = Math.max(60, 180 - trapUses++ * 30);
        actor.change(TigrexEntity.Action.TRAP_START);
        actor.m_21573_().m_26573_();
        // Tried at once, so an actor that already has both doses and low health is captured as
        // soon as it is trapped.
        tryCapture();
        return true;
    }

    void tranq(ServerPlayer owner) {
        if (captured || !actor.m_6084_()) return;
        if (owner != null) actor.participate(owner);
        // Doses cap at 2, and each one restarts the 900-tick window after which tick clears them.
        tranqs = Math.min(2, tranqs + 1);
        tranqTicks = 900;
        tryCapture();
    }

    private void tryCapture() {
        // Needs an active trap, 2 doses and health at most a quarter of max; with max 100, capture
        // works at 25 or below.
        if (trapTicks <= 0 || tranqs < 2 || actor.m_21223_() > actor.m_21233_() * 0.25F) return;
        captured = true;
        capturedTicks = 0;
        trapTicks = 0;
        actor.m_6710_(null);
        actor.m_21573_().m_26573_();
        actor.change(TigrexEntity.Action.SLEEP_START);
        actor.captureRewards();
    }

    void hurt() {
        // Damage while asleep or retreating cancels both and delays the next retreat by 2400
        // ticks.
        if (sleeping || retreat) {
            restCooldown = 20 * 120;
            if (sleeping) {
                sleeping = false;
                actor.change(TigrexEntity.Action.SLEEP_END);
            }
            retreat = false;
            actor.m_21573_().m_26573_();
        }
    }

    private boolean ended() {
        // A motion counts as finished once actionTime at partial 0 reaches motionDuration.
        return actor.actionTime(0F) >= actor.motionDuration();
    }

    boolean tick() {
        // Both timers run before any branch returns, so they advance even while captured or
        // trapped.
        if (restCooldown > 0) restCooldown--;
        if (tranqTicks > 0 && --tranqTicks == 0) tranqs = 0;
        // Captured: target and path are cleared and horizontal velocity zeroed every tick, and
        // SLEEP_START gives way to SLEEP once its motion ends.
        if (captured) {
            actor.m_6710_(null);
            actor.m_21573_().m_26573_();
            actor.m_20334_(0, actor.m_20184_().f_82480_, 0);
            if (actor.action() == TigrexEntity.Action.SLEEP_START && ended())
                actor.change(TigrexEntity.Action.SLEEP);
            actor.captureRewards();
            capturedTicks++;
            return true;
        }
        if (trapTicks > 0) {
            actor.m_21573_().m_26573_();
            actor.m_20334_(0, actor.m_20184_().f_82480_, 0);
            // Retried every trapped tick, so doses or damage that land mid-trap still lead to
            // capture.
            tryCapture();
            if (captured) return true;
            if (actor.action() == TigrexEntity.Action.TRAP_START && ended())
                actor.change(TigrexEntity.Action.TRAP);
            // When the trap runs out the actor plays TOPPLE_END and cannot retreat for 2400 ticks.
            if (--trapTicks == 0) {
                actor.change(TigrexEntity.Action.TOPPLE_END);
                restCooldown = 20 * 120;
            }
            return true;
        }
        // While riding is busy, none of the later branches run.
        if (actor.riding.busy()) return false;
        // When m_20069_ holds, every 30th tick it paths to a dry spot within 24 and gets a 0.12
        // upward push, returning false so other behaviour still runs.
        if (actor.m_20069_() && actor.f_19797_ % 30 == 0) {
            BlockPos shore = findDry(24);
            if (shore != null) actor.m_21573_().m_26519_(shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5, 1.2);
            actor.m_20256_(actor.m_20184_().m_82520_(0, 0.12, 0));
            return false;
        }
        // Health back at 45% of max allows a new retreat.
        if (actor.m_21223_() >= actor.m_21233_() * 0.45) retreatSpent = false;
        if (sleeping) {
            actor.m_6710_(null);
            actor.m_21573_().m_26573_();
            if (actor.action() == TigrexEntity.Action.SLEEP_START && ended())
                actor.change(TigrexEntity.Action.SLEEP);
            // Heals 1 point every 100 ticks, never past healLimit.
            if (actor.f_19797_ % 100 == 0 && actor.m_21223_() < healLimit) actor.m_21153_(Math.min(healLimit, actor.m_21223_() + 1F));
            // Sleep ends at healLimit or when a player passing nearHunter's filter is within 16.
            if (actor.m_21223_() >= healLimit || nearHunter(16.0)) {
                sleeping = false;
                restCooldown = 20 * 120;
                actor.change(TigrexEntity.Action.SLEEP_END);
            }
            return true;
        }
        // Starts only when no retreat is running or spent, the cooldown is 0, health is under a
        // quarter of max and the action is free; with no rest point found it tries again after 400
        // ticks.
        if (!retreat && !retreatSpent && restCooldown == 0 && actor.m_21223_() < actor.m_21233_() * 0.25 && TigrexEntity.free(actor.action())) {
            home = findRestPoint();
            if (home != null) {
                retreat = true;
                stuckTicks = 0;
                retreatTicks = 0;
                lastProgress = actor.m_20182_();
                retreatSpent = true;
                actor.m_6710_(null);
                actor.change(TigrexEntity.Action.WALK);
            } else restCooldown = 400;
        }
        if (retreat) {
            actor.m_6710_(null);
            // Gives up after 1600 ticks of retreating or when home is missing.
            if (home == null || ++retreatTicks > 20 * 80) {
                failRetreat();
                return false;
            }
            // Near home it sleeps, unless a player is within 20, in which case the retreat fails.
            if (actor.m_20238_(Vec3.m_82539_(home)) < 25.0) {
                if (nearHunter(20.0)) {
                    failRetreat();
                    return false;
                }
                retreat = false;
                sleeping = true;
                // Example: max 200 and health 40 give min(200, 40 + 24) = 64.
                healLimit = Math.min(actor.m_21233_(), actor.m_21223_() + actor.m_21233_() * 0.12F);
                actor.change(TigrexEntity.Action.SLEEP_START);
                return true;
            }
            if (actor.f_19797_ % 20 == 0) {
                // Each 20-tick sample without enough movement adds 20, so five in a row reach 100
                // and fail the retreat, as does a navigation for which m_26571_ holds and
                // re-pathing home fails.
                if (lastProgress != null && lastProgress.m_82557_(actor.m_20182_()) < 0.25) stuckTicks += 20;
                else stuckTicks = 0;
                lastProgress = actor.m_20182_();
                if (stuckTicks >= 100 || (actor.m_21573_().m_26571_()
                        && !actor.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.15))) {
                    failRetreat();
                    return false;
                }
            }
            // Every 12 ticks, when the level is a ServerLevel, one GROUND_DUST particle is spawned
            // at the L_hand bone.
            if (actor.f_19797_ % 12 == 0 && actor.m_9236_() instanceof ServerLevel server) {
                Vec3 p = actor.bonePoint("L_hand", new Vector3f(), 0F);
                server.m_8767_(TigrexModule.GROUND_DUST.get(), p.f_82479_, p.f_82480_ + 0.05, p.f_82481_, 1, 0, 0, 0, 0);
            }
            return true;
        }
        return false;
    }

    private boolean nearHunter(double radius) {
        return !actor.m_9236_().m_6443_(Player.class, actor.m_20191_().m_82400_(radius), p -> !p.m_7500_() && !p.m_5833_() && p.m_6084_()).isEmpty();
    }

    private void failRetreat() {
        retreat = false;
        home = null;
        actor.m_21573_().m_26573_();
        restCooldown = 20 * 120;
        retreatSpent = false;
        actor.change(TigrexEntity.Action.IDLE);
    }

    private BlockPos findRestPoint() {
        int radius = 56;
        // Tries 12 random points at 70% to 100% of radius 56, between 39.2 and 56 away.
        for (int i = 0; i < 12; i++) {
            double angle = actor.m_217043_().m_188500_() * Math.PI * 2;
            double range = radius * (0.7 + 0.3 * actor.m_217043_().m_188500_());
            BlockPos column = actor.m_20183_().m_7918_((int) (Math.cos(angle) * range), 0, (int) (Math.sin(angle) * range));
            if (!actor.m_9236_().m_46805_(column)) continue;
            BlockPos p = actor.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // A point needs an empty fluid state and a solid block below, and the actor's box
            // moved there and widened by 3 and 4 must pass m_45756_ and fail m_46855_.
            if (!actor.m_9236_().m_6425_(p).m_76178_()
                    || !actor.m_9236_().m_8055_(p.m_7495_()).m_60804_(actor.m_9236_(), p.m_7495_())) continue;
            AABB box = actor.m_20191_().m_82383_(Vec3.m_82539_(p).m_82546_(actor.m_20182_())).m_82377_(3, 0, 4);
            if (!actor.m_9236_().m_45756_(actor, box) || actor.m_9236_().m_46855_(box)) continue;
            // Rejects a point when any player passing the m_7500_ and m_5833_ filter has m_20238_
            // under 400 to it.
            if (actor.m_9236_().m_6907_().stream().anyMatch(player -> !player.m_7500_() && !player.m_5833_() && player.m_20238_(Vec3.m_82512_(p)) < 400.0)) continue;
            Path path = actor.m_21573_().m_7864_(p, 2);
            // Accepted only if m_77403_ holds for the path and the navigation takes it at speed
            // 1.15, so the actor is already moving when a point is returned.
            if (path != null && path.m_77403_() && actor.m_21573_().m_26536_(path, 1.15)) return p;
        }
        return null;
    }

    // Picks the dry spot that is, in sum, farthest from the players
    private BlockPos findDry(int radius) {
        BlockPos best = null;
        double score = -Double.MAX_VALUE;
        for (int i = 0; i < 24; i++) {
            // Samples 24 offsets evenly in a square of side 2 * radius + 1 around the actor.
            BlockPos column = actor.m_20183_().m_7918_(actor.m_217043_().m_188503_(radius * 2 + 1) - radius, 0, actor.m_217043_().m_188503_(radius * 2 + 1) - radius);
            if (!actor.m_9236_().m_46805_(column)) continue;
            BlockPos pos = actor.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (!actor.m_9236_().m_6425_(pos).m_76178_() || !actor.m_9236_().m_6425_(pos.m_7495_()).m_76178_()
                    || !actor.m_9236_().m_8055_(pos.m_7495_()).m_60804_(actor.m_9236_(), pos.m_7495_())) continue;
            AABB box = actor.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(actor.m_20182_())).m_82377_(2, 0, 3);
            if (!actor.m_9236_().m_45756_(actor, box) || actor.m_9236_().m_46855_(box)) continue;
            double s = 0;
            // Each player adds at most 1600, so one far player cannot outweigh the rest; with no
            // players every score is 0 and the first valid spot wins.
            for (Player player : actor.m_9236_().m_6907_()) s += Math.min(1600.0, player.m_20238_(Vec3.m_82512_(pos)));
            if (best == null || s > score) {
                score = s;
                best = pos;
            }
        }
        // Null when none of the 24 samples passes.
        return best;
    }

    /**
     * retreat, retreatTicks, lastProgress and stuckTicks are left out, so loading never resumes a
     * retreat in progress.
     */
    CompoundTag save() {
        var t = new CompoundTag();
        t.m_128405_("RestCooldown", restCooldown);
        t.m_128379_("RetreatSpent", retreatSpent);
        t.m_128350_("HealLimit", healLimit);
        t.m_128405_("Trap", trapTicks);
        t.m_128405_("Uses", trapUses);
        t.m_128405_("Tranqs", tranqs);
        t.m_128405_("TranqTicks", tranqTicks);
        t.m_128379_("Captured", captured);
        t.m_128405_("CapturedTicks", capturedTicks);
        t.m_128379_("Sleeping", sleeping);
        if (home != null) t.m_128356_("Home", home.m_121878_());
        return t;
    }

    void load(CompoundTag t) {
        // Loaded cooldown is at least 200, so a freshly loaded actor waits before retreating.
        restCooldown = Math.max(200, t.m_128451_("RestCooldown"));
        retreatSpent = t.m_128471_("RetreatSpent");
        // Without a stored HealLimit the current health is used, which ends any loaded sleep on
        // the next tick.
        healLimit = t.m_128441_("HealLimit") ? t.m_128457_("HealLimit") : actor.m_21223_();
        // Counters are clamped to the ranges trap and tranq produce: trap up to 180, doses 0 to 2,
        // window up to 900.
        trapTicks = Math.max(0, Math.min(180, t.m_128451_("Trap")));
        trapUses = Math.max(0, t.m_128451_("Uses"));
        tranqs = Math.max(0, Math.min(2, t.m_128451_("Tranqs")));
        tranqTicks = Math.max(0, Math.min(900, t.m_128451_("TranqTicks")));
        captured = t.m_128471_("Captured");
        capturedTicks = Math.max(0, t.m_128451_("CapturedTicks"));
        sleeping = t.m_128471_("Sleeping");
        home = t.m_128441_("Home") ? BlockPos.m_122022_(t.m_128454_("Home")) : null;
        // A captured actor resumes its corpse lifecycle from the saved captured ticks, then
        // re-enters SLEEP or TRAP directly, skipping the start motions.
        if (captured) actor.corpseLifecycle().beginFromElapsed(capturedTicks);
        if (captured || sleeping) actor.change(TigrexEntity.Action.SLEEP);
        else if (trapTicks > 0) actor.change(TigrexEntity.Action.TRAP);
    }
}
