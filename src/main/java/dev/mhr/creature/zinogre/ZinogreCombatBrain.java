/*
 * Decides the Zinogre's combat and idle behaviour: which move opens an exchange, which follow-up
 * comes after each completed move, when to queue a charge series, and when to step into position
 * first. Callers feed it events through tick, prepare, completed, launched, blocked and afterTurn,
 * and it replies by calling host.beginMove, beginChargeSeries, beginReposition or turnTo. A move
 * that needs a large turn is parked in pending with intendedTarget and resumed by afterTurn.
 * derive writes the follow-up into derived and continueChain consumes it, while afterStep carries
 * a move across a repositioning step. interrupt clears chain state, and reset also clears counters
 * and cooldowns.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.status.StatusEngine;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.hunting.RideAim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;

final class ZinogreCombatBrain {
    private final ZinogreEntity host;
    /**
     * Shared by every ZinogreMoves.choose call in this class; each started attack is committed to
     * it with its family, and reset clears it.
     */
    private final CombatMoveSelector selector = new CombatMoveSelector(3, 4, false);
    /**
     * Move name mapped to the time until which that move is excluded; blocked sets now + 120, and
     * getOrDefault with 0 treats unlisted moves as free.
     */
    private final Map<String, Long> blockedMoves = new HashMap<>();
    /**
     * Move waiting for a turn to finish; afterTurn reads it once and clears it, and turnBearing
     * reports its heading meanwhile.
     */
    private String pending;
    /**
     * Only meaningful while pending is charge_start; it holds the cycle count for the deferred
     * beginChargeSeries call.
     */
    private int pendingChargeCycles;
    /**
     * Makes afterTurn treat pending as the successor of a placement, using pendingPlacementHeading
     * instead of the move's own facing.
     */
    private boolean pendingPlacement;
    private float pendingPlacementHeading;
    /**
     * Candidate chosen by prepare; tick reuses it only for the same target within 12 of
     * preparedAt, and only while it is still available and reaches.
     */
    private String prepared;
    private UUID preparedTarget;
    private long preparedAt;
    /**
     * UUID of the target when a move was parked; afterTurn and turnBearing drop the parked move if
     * the current target differs.
     */
    private UUID intendedTarget;
    /**
     * Set by launched for 220 after a natural launch; commit clears it and starts followCooldown
     * when the launched target is down or no longer rising.
     */
    private UUID followTarget;
    private long followUntil;
    private long followCooldown;
    /**
     * Earliest time tick may start a spontaneous charge; continueChain, afterTurn, chargeCompleted
     * and reset each push it forward.
     */
    private long chargeAfter;
    /**
     * Earliest time for a placement step or the thunder-ball fallback in derive; a started step
     * pushes it 140 ahead, and a placement attempt in tick pushes it 10 ahead.
     */
    private long backstepAfter;
    /**
     * tick only runs prepare until this time; blocked sets it 4 ahead, and recoveryStarted sets it
     * to the given post-recovery ticks.
     */
    private long decisionAfter;
    /**
     * While now is before this value and the target is beyond 25, tick skips the in-place turn so
     * the host keeps closing in.
     */
    private long pursueUntil;
    private long wanderAfter;
    private long ambientAfter;
    /**
     * Attacks completed since the last charge; tick needs at least 2 before a spontaneous charge.
     */
    private int attacksSinceCharge;
    /**
     * Attacks completed since the last placement step; derive needs at least 2 before the
     * thunder-ball fallback.
     */
    private int attacksSinceStep;
    /**
     * Consecutive ranged openers against a target beyond 144; from 2 upward, needsApproach blocks
     * rush_start and thunder balls.
     */
    private int rangedSeries;
    /**
     * Last reposition action, passed back to ZinogreReposition on every choice.
     */
    private String lastStep;
    private boolean alerted;
    // Follow-up move chosen when the current attack completes.
    private String derived;
    // Position-planned move to select when its already-running step completes.
    private String afterStep;
    /**
     * Attacks started by continueChain since the last commit; derive adds no new follow-up once it
     * reaches 3.
     */
    private int chainDepth;
    private int chargeCycles;
    /**
     * Set when a powered tail_start chains into somersault_start, so the somersault's completion
     * leads into jump_attack_start.
     */
    private boolean tailToDive;
    /**
     * Counts placement attempts for an unreachable successor; the post-increment test lets only
     * the first one start a step until an attack resets it.
     */
    private int derivedSteps;
    /**
     * Marks derived as the move planned before a completed step, so continueChain does not place
     * again and recoveryTicks returns 0.
     */
    private boolean landedSuccessor;
    /**
     * Cleared when a placement step starts and set again when any move or charge starts, so
     * placement steps cannot run back to back.
     */
    private boolean stepAvailable = true;

    /**
     * Picks the follow-up after a completed move and stores it in derived, or requests a charge;
     * continueChain later acts on it.
     */
    private void derive(String completed) {
        var target = host.m_5448_();
        if (!host.validTarget(target) || completed == null) {
            return;
        }
        double distance = host.m_20280_(target);
        // A finished step hands over the move planned before it. This runs before the depth cap,
        // so steps always pass their move on.
        if (completed.startsWith("ride_evade_") || completed.startsWith("backstep_native_")) {
            derived = afterStep;
            afterStep = null;
            landedSuccessor = true;
            return;
        }
        // Finishing charge_start leaves the queued cycle count used up. This also runs before the
        // chain cap.
        if (completed.equals("charge_start")) {
            chargeCycles = 0;
            return;
        }
        if (chainDepth >= 3) {
            return;
        }
        switch (completed) {
            // Unpowered punches go to a one-cycle charge; powered ones go to a somersault mirrored
            // to the punch side when the distance value is below 64, and to a jump attack
            // otherwise.
            case "punch_left", "punch_right" -> {
                if (!host.powered()) {
                    requestCharge(1);
                } else if (distance < 64) derived = completed.equals("punch_left") ? "somersault_right_start" : "somersault_start";
                else derived = "jump_attack_start";
            }
            // For example, an unpowered headbutt at 120 queues two charge cycles, while a powered
            // one at 120 falls through to somersault_start because 120 is not below 81.
            case "headbutt_start" -> {
                if (distance > 100 && !host.powered()) requestCharge(2);
                else derived = distance < 81 ? host.m_217043_().m_188499_() ? "punch_left" : "punch_heavy_start" : "somersault_start";
            }
            case "rush_start" -> {
                if (!host.powered()) {
                    // The cycle count is 2 plus the value of m_188503_(2).
                    requestCharge(2 + host.m_217043_().m_188503_(2));
                } else {
                    derived = host.enraged() ? "back_slam_start" : "tail_start";
                }
            }
            // Powered heavy punches alternate sides only as the chain's first link; a powered one
            // deeper in the chain gets a follow-up only when the host is super-enraged.
            case "punch_heavy_start", "punch_heavy_right_start" -> {
                if (host.powered() && chainDepth == 0)
                    derived = completed.equals("punch_heavy_start") ? "punch_heavy_right_start" : "punch_heavy_start";
                else if (host.superEnraged())
                    derived = completed.equals("punch_heavy_start") ? "upper_right_start" : "upper_start";
                else if (!host.powered()) requestCharge(1);
            }
            // Side and shoulder attacks follow up with the heavy punch from the other side;
            // unpowered, they charge only after at least one attack since the last charge.
            case "side_left_start", "side_right_start", "side_left", "side_right" -> {
                if (host.powered()) {
                    derived = completed.startsWith("side_left") ? "punch_heavy_right_start" : "punch_heavy_start";
                } else if (attacksSinceCharge >= 1) {
                    requestCharge(1);
                }
            }
            case "shoulder_left_start", "shoulder_right_start" -> {
                if (host.powered()) {
                    derived = completed.equals("shoulder_left_start") ? "punch_heavy_right_start" : "punch_heavy_start";
                } else if (attacksSinceCharge >= 1) {
                    requestCharge(1);
                }
            }
            case "jump_attack_start" -> {
                if (host.powered() && host.m_217043_().m_188501_() < 0.3f) derived = "upper_start";
                else if (!host.powered() && host.m_217043_().m_188501_() < 0.25f) requestCharge(1);
            }
            case "somersault_start", "somersault_right_start" -> {
                // tailToDive takes priority over the random follow-ups and is consumed here.
                if (tailToDive) {
                    derived = "jump_attack_start";
                    tailToDive = false;
                } else if (host.powered() && host.m_217043_().m_188501_() < 0.3f)
                    derived = completed.equals("somersault_start") ? "upper_right_start" : "upper_start";
                else if (!host.powered() && host.m_217043_().m_188501_() < 0.25f) requestCharge(1);
            }
            case "tail_start" -> {
                if (host.powered()) {
                    derived = "somersault_start";
                    tailToDive = true;
                } else derived = "back_slam_start";
            }
            case "thunder_ball" -> {
                if (!host.powered()) requestCharge(2);
                else if (chainDepth == 0) derived = "thunder_ball_second";
            }
            default -> {
            }
        }
        // Without another follow-up, repeated close-range attacks may end in a thunder ball.
        if (derived == null && attacksSinceStep >= 2 && stepAvailable
            && host.m_9236_().m_46467_() >= backstepAfter && distance < 49
            && (completed.startsWith("side_") || completed.startsWith("shoulder_")
            || completed.startsWith("somersault") || completed.startsWith("upper_") || completed.equals("tail_start"))) {
            derived = "thunder_ball";
            chainDepth = 0;
        }
    }

    /**
     * Stores the cycle count for continueChain, which reads and clears it when it starts the
     * charge.
     */
    private void requestCharge(int cycles) {
        chargeCycles = cycles;
        derived = "charge_start";
    }

    /**
     * Starts the pending follow-up and returns true when a move, charge, turn or placement was
     * started; false means the caller must decide afresh.
     */
    boolean continueChain() {
        var target = host.m_5448_();
        if (derived == null || !host.validTarget(target) || !host.m_21574_().m_148306_(target)) return false;
        String candidate = derived;
        // Ranged follow-ups are dropped while needsApproach holds, so the host keeps closing in
        // instead.
        if (needsApproach(target) && (candidate.equals("rush_start") || candidate.equals("thunder_ball"))) {
            derived = null;
            landedSuccessor = false;
            return false;
        }
        boolean expectedSuccessor = landedSuccessor;
        landedSuccessor = false;
        derived = null;
        // derived is already cleared, so a charge requested while powered is simply dropped.
        if (candidate.equals("charge_start") && host.powered()) return false;
        // Under the target's body, only moves accepted by bodyResponse go on; a step is tried
        // first unless this successor came from a finished step.
        if (ZinogreMoves.attacking(candidate) && ZinogreTactics.underBody(host, target)
            && !ZinogreTactics.bodyResponse(candidate)) {
            if (!expectedSuccessor && stepAvailable && host.m_9236_().m_46467_() >= backstepAfter
                && beginPlacement(candidate)) return true;
            String replacement = ZinogreMoves.choose(
                host, target, selector, move -> ZinogreTactics.bodyResponse(move));
            if (replacement != null) candidate = replacement;
        }
        if (ZinogreMoves.attacking(candidate) && !ZinogreMoves.reachesAfterTurn(host, candidate, target)) {
            // An unreachable successor gets one placement step per attack; on later tries, or if
            // no step starts, any choosable move replaces it.
            if (!expectedSuccessor && stepAvailable && derivedSteps++ == 0 && beginPlacement(candidate)) return true;
            // The planned successor cannot reach the target; pick any other move instead.
            candidate = ZinogreMoves.choose(host, target, selector, move -> true);
            if (candidate == null) return false;
        }
        if (candidate.equals("charge_start")) {
            // At least one cycle is queued, even when chargeCycles was left at 0.
            int queued = Math.max(1, chargeCycles);
            chargeCycles = 0;
            if (!beginCharging(queued, target)) return false;
        } else {
            float heading = ZinogreMoves.facing(host, target, candidate);
            // A turn over 50 parks the move; afterTurn starts it once the turn ends.
            if (Math.abs(Mth.m_14177_(heading - host.m_146908_())) > 50f) {
                host.turnTo(heading, true);
                pending = candidate;
                intendedTarget = target.m_20148_();
                return true;
            }
            if (!host.beginMove(candidate)) return false;
        }
        // A started move or charge, including one parked behind a turn, allows a placement step
        // again.
        stepAvailable = true;
        if (candidate.equals("charge_start")) {
            attacksSinceCharge = 0;
            chargeAfter = host.m_9236_().m_46467_() + 140;
        }
        // Only attacks deepen the chain, reset the step counter and are committed to the selector;
        // charges do not.
        if (ZinogreMoves.attacking(candidate)) {
            derivedSteps = 0;
            host.face(ZinogreMoves.facing(host, target, candidate));
            chainDepth++;
            selector.commit(candidate, ZinogreMoves.family(candidate));
            noteRange(candidate, target);
        }
        LogManager.getLogger(ZinogreCombatBrain.class).debug(
            "Zinogre chain: {} depth={} chargeCycles={}", candidate, chainDepth, chargeCycles);
        return true;
    }

    /**
     * Starts a charge series or parks it behind a turn, raising the cycle count when a little more
     * than requested would fill the charge points to 100.
     */
    private boolean beginCharging(int requested, LivingEntity target) {
        int collect = ZinogreCharge.collection(host.m_21223_() / host.m_21233_(),
            host.m_9236_().m_46791_() == Difficulty.HARD);
        // Ceiling of the missing points over the per-cycle gain: with 40 points and collect 25,
        // (60 + 24) / 25 = 3 cycles.
        int needed = (100 - host.chargePoints() + collect - 1) / collect;
        // The count is raised only when at most one extra cycle and no more than 3 suffice:
        // requested 2 becomes 3 in the example above, but requested 1 stays 1.
        if (needed > 0 && needed <= Math.min(3, requested + 1)) requested = Math.max(requested, needed);
        float heading = RideAim.yaw(host, target);
        // Charging tolerates a smaller misalignment (45) than attacks do.
        if (Math.abs(Mth.m_14177_(heading - host.m_146908_())) > 45f) {
            host.turnTo(heading, true);
            pending = "charge_start";
            intendedTarget = target.m_20148_();
            pendingChargeCycles = requested;
            return true;
        }
        return host.beginChargeSeries(requested);
    }

    private boolean beginPlacement(String successor) {
        return beginPlacement(successor, true);
    }

    /**
     * mayPreturn false forbids a further turn, so afterTurn's retry cannot loop through turns.
     */
    private boolean beginPlacement(String successor, boolean mayPreturn) {
        var choice = ZinogreReposition.choose(host, host.m_5448_(), successor, lastStep, mayPreturn);
        if (choice == null) return false;
        return startPlacement(choice, mayPreturn);
    }

    private boolean startPlacement(ZinogreReposition.Plan choice, boolean mayPreturn) {
        String successor = choice.successor();
        // When the step's heading is more than 50 off, the placement waits behind a turn, with
        // pendingPlacement set so afterTurn retries it.
        if (Math.abs(Mth.m_14177_(choice.choice().heading() - host.m_146908_())) > 50f) {
            if (!mayPreturn) return false;
            var target = host.m_5448_();
            if (!host.validTarget(target)) return false;
            host.turnTo(choice.choice().heading(), true);
            pending = successor;
            pendingPlacement = true;
            pendingPlacementHeading = choice.choice().heading();
            intendedTarget = target.m_20148_();
            return true;
        }
        // afterStep is set before beginReposition runs and is cleared if that call refuses, so a
        // refused step leaves no successor behind.
        afterStep = successor;
        if (!host.beginReposition(choice)) {
            afterStep = null;
            return false;
        }
        // Starting a step blocks another step until a move starts, resets the attack count and
        // delays the next backstep by 140.
        stepAvailable = false;
        attacksSinceStep = 0;
        lastStep = choice.choice().action();
        backstepAfter = host.m_9236_().m_46467_() + 140;
        LogManager.getLogger(ZinogreCombatBrain.class).info(
            "Zinogre placement: next={} distance={} action={}", successor, choice.distance(), lastStep);
        return true;
    }

    ZinogreCombatBrain(ZinogreEntity host) {
        this.host = host;
        // The first wander waits for one idle animation, and the first ambient sound waits 400.
        this.wanderAfter = host.m_9236_().m_46467_() + idleHoldTicks();
        this.ambientAfter = host.m_9236_().m_46467_() + 400;
    }

    /**
     * Clears chain state and counters as well; after a reset, the first decision waits 15 and the
     * first spontaneous charge waits 160.
     */
    void reset() {
        interrupt();
        selector.clear();
        blockedMoves.clear();
        pursueUntil = 0;
        alerted = false;
        attacksSinceCharge = 0;
        attacksSinceStep = 0;
        rangedSeries = 0;
        stepAvailable = true;
        chargeAfter = host.m_9236_().m_46467_() + 160;
        backstepAfter = 0;
        decisionAfter = host.m_9236_().m_46467_() + 15;
        wanderAfter = host.m_9236_().m_46467_() + idleHoldTicks();
        ambientAfter = host.m_9236_().m_46467_() + 400;
    }

    /**
     * Drops every queued or chained move but keeps counters and cooldowns, so pacing carries over
     * the interruption.
     */
    void interrupt() {
        pending = null;
        pendingChargeCycles = 0;
        pendingPlacement = false;
        intendedTarget = null;
        followTarget = null;
        prepared = null;
        preparedTarget = null;
        derived = null;
        afterStep = null;
        chainDepth = 0;
        chargeCycles = 0;
        tailToDive = false;
        derivedSteps = 0;
        landedSuccessor = false;
    }

    void chargeCompleted() {
        chargeAfter = host.m_9236_().m_46467_() + 140;
        attacksSinceCharge = 0;
    }

    /**
     * For example, blocking "headbutt_start" at now 1000 excludes it until 1120, lets the next
     * decision come at 1004 and keeps pursuit active until 1100.
     */
    void blocked(String move) {
        if (move != null) blockedMoves.put(move, host.m_9236_().m_46467_() + 120);
        decisionAfter = host.m_9236_().m_46467_() + 4;
        pursueUntil = host.m_9236_().m_46467_() + 100;
    }

    /**
     * attacksSinceCharge is counted after derive, so derive's check of at least 1 sees the count
     * before this attack.
     */
    void completed(String move, boolean contact) {
        // Counted before derive, which reads attacksSinceStep.
        if (move != null && ZinogreMoves.attacking(move)) attacksSinceStep++;
        derive(move);
        if (move != null && ZinogreMoves.attacking(move)) attacksSinceCharge++;
        // An attack that made no contact, other than a thunder ball, starts 100 of pursuit.
        if (move != null && !move.startsWith("thunder_ball") && ZinogreMoves.attacking(move) && !contact) {
            pursueUntil = host.m_9236_().m_46467_() + 100;
        }
    }

    void launched(LivingEntity target) {
        long now = host.m_9236_().m_46467_();
        // Only naturally started actions set up a follow, and never during the cooldown that
        // commit starts.
        if (host.actionOrigin() != MonsterActionRuntime.Origin.NATURAL || now < followCooldown) return;
        followTarget = target.m_20148_();
        followUntil = now + 220;
    }

    /**
     * Returns null unless a parked move exists for the same target; a parked placement reports its
     * stored heading.
     */
    Float turnBearing() {
        var target = host.m_5448_();
        return pending != null && host.validTarget(target) && target.m_20148_().equals(intendedTarget)
            ? pendingPlacement ? pendingPlacementHeading : ZinogreMoves.facing(host, target, pending) : null;
    }

    Float placementBearing() {
        var target = host.m_5448_();
        return afterStep != null && host.validTarget(target) ? ZinogreMoves.facing(host, target, afterStep) : null;
    }

    /**
     * Takes and clears all parked state first, so each parked move gets exactly one attempt
     * whatever the outcome.
     */
    boolean afterTurn() {
        String next = pending;
        int queuedCharge = pendingChargeCycles;
        pendingChargeCycles = 0;
        boolean queuedPlacement = pendingPlacement;
        pendingPlacement = false;
        UUID intended = intendedTarget;
        pending = null;
        intendedTarget = null;
        var target = host.m_5448_();
        if (!canDecide() || next == null) return false;
        if (queuedPlacement) {
            if (!host.validTarget(target) || !target.m_20148_().equals(intended) || !host.m_21574_().m_148306_(target)) return false;
            if (ZinogreMoves.reaches(host, next, target)) {
                float heading = ZinogreMoves.facing(host, target, next);
                // After a turn, up to 65 of misalignment is accepted, more than the 50 that caused
                // the turn.
                if (Math.abs(Mth.m_14177_(heading - host.m_146908_())) <= 65f) return commit(next, heading);
            }
            // Retry the placement once more, this time without another turn.
            if (beginPlacement(next, false)) return true;
            blocked(next);
            return false;
        }
        if (next.equals("charge_start")) {
            // A parked charge is dropped without blocking when the target changed, is not seen, or
            // the host is already powered.
            if (!host.validTarget(target) || !target.m_20148_().equals(intended) || host.powered()
                || !host.m_21574_().m_148306_(target)) return false;
            if (!host.beginChargeSeries(Math.max(1, queuedCharge))) return false;
            attacksSinceCharge = 0;
            chargeAfter = host.m_9236_().m_46467_() + 140;
            stepAvailable = true;
            return true;
        }
        // A parked move that no longer applies is blocked for 120 so the next choice avoids it.
        if (!host.validTarget(target) || !target.m_20148_().equals(intended) || !host.m_21574_().m_148306_(target)
            || !ZinogreMoves.reaches(host, next, target)) {
            blocked(next);
            return false;
        }
        float heading = ZinogreMoves.facing(host, target, next);
        if (Math.abs(Mth.m_14177_(heading - host.m_146908_())) > 65f || !commit(next, heading)) {
            blocked(next);
            return false;
        }
        return true;
    }

    private boolean canDecide() {
        return MonsterDecisionRuntime.canRunNatural(host.controlOwner(), host.m_21525_());
    }

    void prepare() {
        // Runs only when host.f_19797_ is a multiple of 6, refreshing the candidate that tick may
        // reuse.
        if (!canDecide() || host.f_19797_ % 6 != 0) return;
        var target = host.m_5448_();
        if (!host.validTarget(target) || !host.m_21574_().m_148306_(target)) {
            prepared = null;
            return;
        }
        long now = host.m_9236_().m_46467_();
        prepared = ZinogreMoves.choose(host, target, selector, move -> available(move, target, now));
        preparedTarget = target.m_20148_();
        preparedAt = now;
    }

    /**
     * Holds off decisions until recovery ends and discards a candidate picked before it.
     */
    void recoveryStarted(int postTicks) {
        decisionAfter = host.m_9236_().m_46467_() + postTicks;
        prepared = null;
    }

    void tick() {
        if (!canDecide()) return;
        var target = host.m_5448_();
        // Without a valid target, the brain leaves combat state behind and alternates ambient
        // sounds, idling and short random walks.
        if (!host.validTarget(target)) {
            if (alerted) {
                host.m_21573_().m_26573_();
                rangedSeries = 0;
                wanderAfter = host.m_9236_().m_46467_() + idleHoldTicks();
            }
            host.m_6710_(null);
            interrupt();
            alerted = false;
            if (host.m_21573_().m_26571_()) {
                if (host.m_9236_().m_46467_() >= ambientAfter) {
                    ambientAfter = host.m_9236_().m_46467_() + 400 + host.m_217043_().m_188503_(400);
                    // Howls when m_188503_(4) returns 0 and sniffs otherwise; wandering then
                    // resumes 200 before the next ambient sound.
                    if (host.beginMove(host.m_217043_().m_188503_(4) == 0 ? "howl" : "sniff")) {
                        wanderAfter = ambientAfter - 200;
                        return;
                    }
                }
                if (host.startAction("idle")) wanderAfter = host.m_9236_().m_46467_() + idleHoldTicks();
                if (host.m_9236_().m_46467_() >= wanderAfter) {
                    wanderAfter = host.m_9236_().m_46467_() + 160;
                    Vec3 point = LandRandomPos.m_148488_(host, 10, 3);
                    if (point != null) host.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 0.65);
                }
            } else host.startAction("walk");
            return;
        }
        // On a new target, the host first turns unless it is under the target's body, then roars
        // once; combat decisions begin on a later tick.
        if (!alerted) {
            float heading = RideAim.yaw(host, target);
            if (!ZinogreTactics.underBody(host, target)
                && Math.abs(Mth.m_14177_(heading - host.m_146908_())) > 50f) {
                host.turnTo(heading, true);
                return;
            }
            alerted = true;
            host.startAction("roar_small");
            return;
        }

        long now = host.m_9236_().m_46467_();
        boolean visible = host.m_21574_().m_148306_(target);
        boolean grounded = (host.m_20096_() || host.supportedGround()) && !host.deepWater();
        // The target counts as out of reach above when its height exceeds the host's by more than
        // m_274421_().
        boolean needsClimb = target.m_20186_() > host.m_20186_() + host.m_274421_();
        boolean finishingPursuit = now < pursueUntil && host.m_20280_(target) > 25;
        if (followTarget != null && (now >= followUntil || !target.m_20148_().equals(followTarget))) {
            followTarget = null;
        }
        // Before decisionAfter, only the candidate refresh runs.
        if (now < decisionAfter) {
            prepare();
            return;
        }

        double distance = host.m_20280_(target);
        // At 144 or less, the ranged-series count is cleared, so needsApproach lifts.
        if (distance <= 144) rangedSeries = 0;
        if (grounded && visible && !needsClimb) {
            // A spontaneous charge needs the host unpowered, two attacks since the last charge,
            // the cooldown over, a distance value under 1600 and less than 0.5 height difference.
            if (!host.powered() && attacksSinceCharge >= 2 && now >= chargeAfter && distance < 1600
                && Math.abs(target.m_20186_() - host.m_20186_()) < 0.5 && beginCharging(1, target)) {
                attacksSinceCharge = 0;
                chargeAfter = now + 140;
                prepared = null;
                stepAvailable = true;
                return;
            }
            String next;
            if (prepared != null && target.m_20148_().equals(preparedTarget)
                && now - preparedAt <= 12 && available(prepared, target, now) && ZinogreMoves.reaches(host, prepared, target)) next = prepared;
            else next = ZinogreMoves.choose(host, target, selector,
                move -> available(move, target, now));
            prepared = null;
            if (next != null) {
                float heading = ZinogreMoves.facing(host, target, next);
                if (Math.abs(Mth.m_14177_(heading - host.m_146908_())) > 50f) {
                    // Turning would otherwise lose the sprint follow-up, so followTarget and
                    // followUntil are carried over the turn.
                    boolean continuesSprint = target.m_20148_().equals(followTarget);
                    long continuationUntil = followUntil;
                    host.turnTo(heading, true);
                    pending = next;
                    intendedTarget = target.m_20148_();
                    if (continuesSprint) {
                        followTarget = intendedTarget;
                        followUntil = continuationUntil;
                    }
                } else commit(next, heading);
                return;
            }
            // When no move is choosable at close range, the host tries to step into position for a
            // move that a reposition plan can serve.
            if (distance <= 144 && stepAvailable && now >= backstepAfter && !needsApproach(target)) {
                // Pushing backstepAfter 10 ahead limits how often this search runs when it fails.
                backstepAfter = now + 10;
                var plans = new HashMap<String, ZinogreReposition.Plan>();
                // The second predicate stores a plan for every move it accepts, so the chosen
                // move's plan is taken from the map rather than computed again.
                String move = ZinogreMoves.choose(host, target, selector, move2 -> now >= blockedMoves.getOrDefault(move2, 0L),
                    move2 -> {
                        var choice = ZinogreReposition.choose(host, target, move2, lastStep);
                        if (choice == null) return false;
                        plans.put(move2, choice);
                        return true;
                    });
                if (move != null && startPlacement(plans.get(move), true)) return;
            }
        }
        float aim = RideAim.yaw(host, target);
        // Close, visible and idle, but facing more than 65 away, the host turns in place instead
        // of moving.
        if (now >= decisionAfter && !finishingPursuit && grounded && visible && distance < 64
            && Math.abs(Mth.m_14177_(aim - host.m_146908_())) > 65f && host.m_21573_().m_26571_()) {
            host.turnTo(aim, true);
            return;
        }
        // The path is refreshed every 10th tick, at 1.2 beyond a distance value of 100 and 0.85
        // otherwise.
        if (host.f_19797_ % 10 == 0) host.m_21573_().m_5624_(target, distance > 100 ? 1.2 : 0.85);
        host.startAction(host.m_21573_().m_26571_() ? "idle" : distance > 100 ? "run" : "walk");
    }

    // Starts the move and only then records it as committed; a rejected move leaves the state untouched.
    private boolean commit(String next, float heading) {
        if (!host.beginMove(next)) return false;
        // A fresh commit starts a new chain, so all chain state from an earlier one is dropped.
        stepAvailable = true;
        chainDepth = 0;
        derived = null;
        afterStep = null;
        chargeCycles = 0;
        tailToDive = false;
        derivedSteps = 0;
        landedSuccessor = false;
        host.face(heading);
        selector.commit(next, ZinogreMoves.family(next));
        noteRange(next, host.m_5448_());
        StatusEngine.exert(host, 10f);
        var committedTarget = host.m_5448_();
        // Committing against a launched target that is on the ground or not rising ends the follow
        // and blocks a new one for 300.
        if (committedTarget != null && committedTarget.m_20148_().equals(followTarget)
            && (committedTarget.m_20096_() || committedTarget.m_20184_().f_82480_ <= 0)) {
            followTarget = null;
            followCooldown = host.m_9236_().m_46467_() + 300;
        }
        return true;
    }

    private boolean needsApproach(LivingEntity target) {
        // For example, two rushes started from beyond 144 give rangedSeries 2, and while the
        // target stays beyond 144 approach is forced.
        return rangedSeries >= 2 && host.m_20280_(target) > 144;
    }

    private boolean available(String move, LivingEntity target, long now) {
        // Blocked moves are excluded; while approach is forced, rush_start and both thunder balls
        // are excluded as well.
        return now >= blockedMoves.getOrDefault(move, 0L)
            && (!needsApproach(target) || (!move.equals("rush_start") && !move.startsWith("thunder_ball")));
    }

    private void noteRange(String move, LivingEntity target) {
        // Thunder balls started within 144 neither count nor reset, and thunder_ball_second never
        // changes the count.
        if (target != null && host.m_20280_(target) > 144
            && (move.equals("rush_start") || move.equals("thunder_ball"))) rangedSeries++;
        else if (!move.startsWith("thunder_ball")) rangedSeries = 0;
    }

    // Remaining uninterruptible animation plus post-attack hesitation.
    int recoveryTicks() {
        var target = host.m_5448_();
        // A successor from a step or a pending follow-up goes ahead with no hesitation, or with 4
        // while fatigued.
        if (landedSuccessor) return 0;
        if (derived != null) return host.fatigued() ? 4 : 0;
        if (host.action().equals("punch_left") || host.action().equals("punch_right")) {
            String actual = ZinogrePoses.variant(host.action(), host.actionBlend(), host.motionPowered());
            var full = ZinogreAssets.fullTicks(actual);
            // Returns the rest of the punch variant's animation, at least 1: with full 20 and age
            // 14.3, ceil(5.7) gives 6.
            return Math.max(1, (int) Math.ceil(full - host.actionAge(0f)));
        }
        // Holds only within the follow window, for the followed target, once it is on the ground
        // or no longer rising.
        boolean landedJump = host.validTarget(target) && target.m_20148_().equals(followTarget)
            && host.m_9236_().m_46467_() < followUntil && (target.m_20096_() || target.m_20184_().f_82480_ <= 0);
        return landedJump ? 1 : host.fatigued() ? 12 : 2;
    }

    private int idleHoldTicks() {
        // One idle animation rounded up plus 2: for an animation of 37.5, this gives 40.
        return (int) Math.ceil(ZinogreAssets.get(host.powered() ? "idle_powered" : "idle").ticks()) + 2;
    }
}
