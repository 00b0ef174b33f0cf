/*
 * Chooses and sequences Arzuros attacks: decide scores candidate moves by distance and bearing to
 * the target, and request queues the pick, optionally starting a turn first. When the turn or
 * stance change ends, turned or prepared hands the queued move to beginQueued. After a move
 * commits, hit, derive and recovered chain follow-ups and set cooldowns, while aim and spacing
 * adjust facing and position during the wind-up. Shared state covers the queued request with its
 * target UUID, a navigation path saved across turns, two countdowns that clock decrements, and
 * deadlines compared against f_19797_.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.Mhr;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.hunting.RideEvadeMotion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class ArzurosBehavior {
  private final ArzurosEntity arzuros;
  /**
   * Records committed moves and their families in committed, and makes the weighted pick in
   * chooseEligible.
   */
  private final CombatMoveSelector selector = new CombatMoveSelector(5, 8, false);
  /**
   * Counts per move key, plus "derive:old->next", "step->key" and reposition action entries;
   * insertion order keeps diagnostic output stable, and choices hands out an immutable copy.
   */
  private final Map<String, Integer> uses = new LinkedHashMap<>();
  /**
   * Move key waiting for a turn or stand_up/stand_down to finish before beginQueued starts it;
   * null when nothing is waiting.
   */
  private String queued;
  private float turnFrom;
  private float turnAngle;
  /**
   * Bound move list for queued, kept empty for turn keys, which start through startTurn instead.
   */
  private List<ArzurosMoves.Bound> queuedMove = List.of();
  /**
   * queuedTarget pins a natural request to the target it was made against, and beginQueued drops
   * the request if that target changed; engagedTarget lets decide notice a new target and roar
   * again.
   */
  private UUID queuedTarget, engagedTarget;
  /**
   * True for requests made outside demo mode; selects NATURAL rather than SCRIPT origin and
   * enables the target check in beginQueued.
   */
  private boolean naturalRequest;
  private float aimHeading;
  /**
   * Remaining distance spacing may still move the body during a prepare action; entered sets it to
   * 0.6.
   */
  private double spacingLeft;
  /**
   * Navigation path saved when a turn or stand_down interrupts travel; resumeNavigation hands it
   * back to navigation.
   */
  private Path turnPath;
  private double turnSpeed;
  /**
   * cooldown and repath count down once per clock call; the *Until fields are deadlines compared
   * against f_19797_.
   */
  private int cooldown, repath, grabUntil, backUntil, wallUntil;
  private boolean alerted, chainHit;
  /**
   * derivatives counts follow-ups chained since the last request, and derive offers none once it
   * reaches 2.
   */
  private int derivatives, rearUntil;

  ArzurosBehavior(ArzurosEntity arzuros) {
    this.arzuros = arzuros;
  }

  Map<String, Integer> choices() {
    return Map.copyOf(uses);
  }

  String diagnostic() {
    return "cooldown=" + cooldown + " queued=" + queued + " yaw=" + arzuros.m_146908_() + " seekingShore=" + arzuros.seekingShore() + " navigationDone="
        + arzuros.m_21573_().m_26571_() + " choices=" + uses + " eligible="
        + List.of("swipe_prepare", "combo_prepare", "slam_prepare", "hug_prepare", "grab_prepare", "hip_prepare", "turn_attack")
            .stream().filter(key -> ArzurosMoves.eligible(arzuros, arzuros.m_5448_(), key)).toList() + " blocked=" + arzuros.movementBlock;
  }

  /**
   * Resets only the pending request and chain state; cooldowns, deadlines, alerted and
   * engagedTarget survive, and targetChanged resets the last two so the next decide roars again.
   */
  void clear() {
    queued = null;
    queuedMove = List.of();
    queuedTarget = null;
    naturalRequest = false;
    turnPath = null;
    chainHit = false;
    derivatives = 0;
    spacingLeft = 0;
  }

  void targetChanged() {
    clear();
    alerted = false;
    engagedTarget = null;
  }

  void entered(String key) {
    // A pending request survives entry into a turn or stand_up/stand_down, because those actions
    // end in beginQueued; any other new action cancels it.
    if (queued != null && !turning() && !Set.of("stand_up", "stand_down").contains(key)) {
      queued = null;
      queuedTarget = null;
      naturalRequest = false;
    }
    // Captures the entry heading so aim can limit natural re-aiming relative to it.
    aimHeading = arzuros.m_146908_();
    spacingLeft = key.endsWith("prepare") ? 0.6 : 0;
    // chainHit is reset only for actions with hit windows, so a hit carries through windowless
    // recovery actions into derive and recovered.
    if (!arzuros.combatRig().windows(key).isEmpty()) {
      chainHit = false;
    }
  }

  boolean turning() {
    return Set.of("turn_left", "turn_right", "combat_turn_left", "combat_turn_right").contains(arzuros.action());
  }

  /**
   * A turn with no queued move and no valid target, meaning idle wandering rather than combat
   * facing.
   */
  boolean ambientTurning() {
    return turning() && queued == null && !arzuros.validAttackTarget(arzuros.m_5448_());
  }

  boolean travelPending() {
    return turnPath != null;
  }

  /**
   * Heading toward t from the x and z offsets; a target straight along +z gives atan2(0, dz) = 0,
   * and one along +x gives atan2(-dx, 0) = -90.
   */
  float targetYaw(net.minecraft.world.entity.LivingEntity t) {
    return (float) Math.toDegrees(
        Math.atan2(arzuros.m_20185_() - t.m_20185_(), t.m_20189_() - arzuros.m_20189_()));
  }

  boolean turn(float yaw) {
    // Turn speed, also used to resume the saved path: 0.7 without a target, 1.0 when fatigued,
    // otherwise 1.55.
    return turn(yaw, arzuros.m_5448_() == null ? 0.7 : (arzuros.fatigued() ? 1.0 : 1.55));
  }

  boolean turn(float yaw, double speed) {
    if (!arzuros.locomotion() || arzuros.controlLocked()) {
      return false;
    }
    // Differences under 30 degrees start no turn and return false, leaving small corrections to
    // aim; a positive difference such as 45 picks the left animation.
    float angle = Mth.m_14177_(yaw - arzuros.m_146908_());
    if (Math.abs(angle) < 30) {
      return false;
    }
    turnFrom = arzuros.m_146908_();
    turnAngle = angle;
    var target = arzuros.m_5448_();
    boolean combat = arzuros.validAttackTarget(target);
    // The path is saved only for turns with no queued move, so a turn that sets up an attack does
    // not resume travel afterwards.
    if (queued == null) {
      turnPath = arzuros.m_21573_().m_26570_();
      turnSpeed = speed;
    }
    return arzuros.startTurn((combat ? "combat_" : "") + "turn_" + (angle > 0 ? "left" : "right"),
        angle);
  }

  void clock() {
    if (cooldown > 0) {
      cooldown--;
    }
    if (repath > 0) {
      repath--;
    }
    // Resumes a path saved before a turn once the entity can move again, is unlocked, not ridden
    // and m_20096_ holds.
    if (turnPath != null && queued == null && arzuros.locomotion() && arzuros.m_20096_() && !arzuros.controlLocked()
        && arzuros.rideState() == 0) {
      resumeNavigation();
    }
  }

  void turned(float age) {
    // Fraction of the turn animation played, clamped to 0..1 so overruns still count as complete.
    float progress = Mth.m_14036_(age / arzuros.actionDuration(), 0, 1);
    arzuros.face(turnFrom + arzuros.turnYaw(age));
    // When moveTurn returns false, the turn is not finished on this call.
    if (!arzuros.moveTurn(age, turnFrom)) {
      return;
    }
    if (progress >= 1) {
      // Snaps to the exact turnFrom + turnAngle so heading errors from the sampled turnYaw do not
      // accumulate.
      arzuros.face(turnFrom + turnAngle);
      if (queued != null && (arzuros.demoActive() || arzuros.validAttackTarget(arzuros.m_5448_()))) {
        beginQueued();
      } else {
        queued = null;
        // An upright body with a saved path first lowers through stand_down; prepared resumes
        // navigation when that ends, so navigation is resumed here only in the other cases.
        arzuros.startAction(
            arzuros.uprightPose() ? (turnPath != null ? "stand_down" : "upright_idle") : "idle");
        if (!arzuros.action().equals("stand_down")) {
          resumeNavigation();
        }
      }
    }
  }

  private void resumeNavigation() {
    var pending = turnPath;
    if (pending == null) {
      return;
    }
    // A finished path just clears the saved one; while m_20096_ is false the path stays saved for
    // a later clock call.
    if (pending.m_77392_()) {
      turnPath = null;
      return;
    }
    if (!arzuros.m_20096_()) {
      return;
    }
    // Skips waypoints within max(0.75, half width) horizontally and 1.1 vertically, such as nodes
    // already passed while turning; a width of 3 gives a radius of 1.5.
    double radius = Math.max(0.75, arzuros.m_20205_() / 2);
    while (!pending.m_77392_()) {
      var waypoint = pending.m_77380_(arzuros);
      if (waypoint.m_82546_(arzuros.m_20182_()).m_165924_() > radius
          || Math.abs(waypoint.f_82480_ - arzuros.m_20186_()) > 1.1) {
        break;
      }
      pending.m_77374_();
    }
    turnPath = null;
    if (!pending.m_77392_()) {
      arzuros.m_21573_().m_26536_(pending, turnSpeed);
    }
  }

  /**
   * Saves the current path and speed, then stands down; prepared restarts the path when stand_down
   * ends.
   */
  void lowerForTravel(double speed) {
    turnPath = arzuros.m_21573_().m_26570_();
    turnSpeed = speed;
    arzuros.startAction("stand_down");
  }

  boolean request(String key, boolean turnFirst) {
    // Unknown keys, locked control and any ride state reject the request before any state changes.
    if (!ArzurosAssets.ACTIONS.containsKey(key) || arzuros.controlLocked() || arzuros.rideState() != 0) {
      return false;
    }
    // Outside demo mode the hip attack needs a target behind and never turns first, since it
    // strikes rearward; turn_attack also skips the pre-turn.
    if (key.equals("hip_prepare") && !arzuros.demoActive()) {
      if (!ArzurosMoves.rearTarget(arzuros, arzuros.m_5448_())) {
        return false;
      }
      turnFirst = false;
    }
    if (key.equals("turn_attack")) {
      turnFirst = false;
    }
    chainHit = false;
    derivatives = 0;
    naturalRequest = !arzuros.demoActive();
    // A natural request with no valid target stores null here, so beginQueued will abort it.
    queuedTarget = naturalRequest && arzuros.validAttackTarget(arzuros.m_5448_())
        ? arzuros.m_5448_().m_20148_()
        : null;
    queued = key;
    queuedMove = ArzurosTurns.active(key) ? List.of() : ArzurosMoves.bound(arzuros, key);
    var target = arzuros.m_5448_();
    float heading = arzuros.validAttackTarget(target)
        ? ArzurosAttackPlan.facing(arzuros, target, queuedMove, 0)
        : arzuros.m_146908_();
    // If the turn starts, the move waits in queued until turned finishes; if the turn is refused,
    // for example under 30 degrees, the move begins at once.
    if (turnFirst && arzuros.validAttackTarget(target)
        && turn(Float.isFinite(heading) ? heading : targetYaw(target))) {
      return true;
    }
    return beginQueued();
  }

  private boolean beginQueued() {
    var next = queued;
    if (next == null) {
      return false;
    }
    if (!ArzurosTurns.active(next)) {
      // Rebinds the move when it starts, since the turn may have changed position and heading
      // since request.
      queuedMove = ArzurosMoves.bound(arzuros, next);
    }
    // Drops a natural request whose target vanished, became invalid or was swapped during the
    // turn, and idles instead.
    if (naturalRequest
        && (queuedTarget == null || !arzuros.validAttackTarget(arzuros.m_5448_())
            || !queuedTarget.equals(arzuros.m_5448_().m_20148_()))) {
      clear();
      arzuros.startAction(arzuros.uprightPose() ? "upright_idle" : "idle");
      return false;
    }
    var move = queuedMove;
    boolean remember = naturalRequest;
    queued = null;
    queuedTarget = null;
    naturalRequest = false;
    // Turn keys, as queued by demoTurn, start directly using the preset turnAngle.
    if (ArzurosTurns.active(next)) {
      turnFrom = arzuros.m_146908_();
      return arzuros.startTurn(next, turnAngle);
    }
    float attackHeading = arzuros.validAttackTarget(arzuros.m_5448_())
        ? ArzurosAttackPlan.facing(arzuros, arzuros.m_5448_(), move, 0)
        : arzuros.m_146908_();
    // A non-finite planned heading falls back to the straight bearing, or to the current yaw
    // without a valid target.
    if (!Float.isFinite(attackHeading)) {
      attackHeading = arzuros.validAttackTarget(arzuros.m_5448_())
          ? targetYaw(arzuros.m_5448_())
          : arzuros.m_146908_();
    }
    if (arzuros.demoActive() && ArzurosMoves.attackEntry(next)) {
      arzuros.face(attackHeading);
    }
    if (!arzuros.beginMove(move,
        remember ? MonsterActionRuntime.Origin.NATURAL : MonsterActionRuntime.Origin.SCRIPT)) {
      return false;
    }
    // A started backstep blocks reposition in decide for 100 units of f_19797_.
    if (next.equals("backstep")) {
      backUntil = arzuros.f_19797_ + 100;
    }
    return true;
  }

  /**
   * Called when a move commits: feeds the selector, counts the use, locks grabs out for 300 and
   * rear attacks for 90.
   */
  void committed(String key) {
    selector.commit(key, ArzurosMoves.family(key));
    uses.merge(key, 1, Integer::sum);
    if (key.equals("grab_prepare")) {
      grabUntil = arzuros.f_19797_ + 300;
    }
    if (key.equals("hip_prepare") || key.equals("turn_attack")) {
      rearUntil = arzuros.f_19797_ + 90;
    }
  }

  /**
   * Handles the end of stand_up or stand_down and returns true when it started the next action
   * itself.
   */
  boolean prepared(String old) {
    if (!Set.of("stand_up", "stand_down").contains(old)) {
      return false;
    }
    if (queued == null) {
      // With nothing queued, only a stand_down that interrupted travel is handled, by idling and
      // resuming the saved path.
      if (old.equals("stand_down") && turnPath != null) {
        arzuros.startAction("idle");
        resumeNavigation();
        return true;
      }
      return false;
    }
    if (arzuros.demoActive() || arzuros.validAttackTarget(arzuros.m_5448_())) {
      beginQueued();
    } else {
      queued = null;
      arzuros.startAction(ArzurosAssets.upright(old, true) ? "upright_idle" : "idle");
    }
    return true;
  }

  /**
   * Queues a turn key with a fixed 90-degree turn, left positive and right negative, and starts it
   * immediately.
   */
  boolean demoTurn(String key) {
    if (!Set.of("turn_left", "turn_right", "combat_turn_left", "combat_turn_right")
        .contains(key)) {
      return false;
    }
    queued = key;
    turnFrom = arzuros.m_146908_();
    turnAngle = key.endsWith("left") ? 90 : -90;
    return beginQueued();
  }

  void hit(net.minecraft.world.entity.LivingEntity v) {
    // Only hits on the current target during natural actions count toward chaining.
    if (arzuros.actions.origin() != MonsterActionRuntime.Origin.NATURAL || v != arzuros.m_5448_()) {
      return;
    }
    chainHit = true;
  }

  boolean derive(String old) {
    var target = arzuros.m_5448_();
    if (arzuros.actions.origin() != MonsterActionRuntime.Origin.NATURAL
        || !arzuros.validAttackTarget(target) || arzuros.controlLocked() || arzuros.rideState() != 0) {
      return false;
    }
    boolean claws = Set.of("swipe", "combo_2", "combo_4").contains(old);
    // combo_2 with combo_3 next but extendClaws refusing means the combo should stop at combo_2
    // unless a derivative takes over.
    boolean longCombo = old.equals("combo_2") && "combo_3".equals(arzuros.actions.peek()) && !extendClaws(target);
    boolean chainEnd = arzuros.actions.peek() == null || longCombo;
    float bearing = Math.abs(Mth.m_14177_(targetYaw(target) - arzuros.m_146908_()));
    double distance = arzuros.m_20270_(target);
    String next = null;
    if (derivatives < 2) {
      // Checks run in order: hip attack for a target behind (over 110 degrees), turn_attack at 60
      // to 110, hug after a connecting claw chain ending in front, charge after a hug or slam hit
      // at 6 to 15 blocks; after a swipe that hit, with bearing 30, distance 4 and nothing next,
      // hug_prepare is chosen.
      if (claws && bearing > 110 && distance < 6 && arzuros.f_19797_ >= rearUntil) {
        next = "hip_prepare";
      } else if (claws && bearing > 60 && bearing <= 110 && distance < 6 && arzuros.f_19797_ >= rearUntil) {
        next = "turn_attack";
      } else if (chainEnd && claws && chainHit && bearing < 60 && distance < 6.5 && !arzuros.fatigued()) {
        next = "hug_prepare";
      } else if (chainEnd && Set.of("hug", "slam").contains(old) && chainHit && bearing < 45 && distance > 6 && distance < 15 && arzuros.f_19797_ >= wallUntil && !arzuros.fatigued()) {
        next = "charge_prepare";
      }
    }
    if (next != null && ArzurosMoves.eligible(arzuros, target, next) && arzuros
        .beginMove(next, MonsterActionRuntime.Origin.NATURAL)) {
      derivatives++;
      chainHit = false;
      uses.merge("derive:" + old + "->" + next, 1, Integer::sum);
      return true;
    }
    // With no derivative taken, a cut-short combo applies combo_2 recovery, cancels the remaining
    // steps and idles.
    if (longCombo) {
      recovered(old);
      arzuros.actions.cancel();
      arzuros.startAction(arzuros.uprightPose() ? "upright_idle" : "idle");
      return true;
    }
    return false;
  }

  private boolean extendClaws(net.minecraft.world.entity.LivingEntity target) {
    // Extension needs no fatigue and either enrage or m_21223_ below 60 percent of m_21233_; the
    // target must also be within 55 degrees, and every remaining step of the combo_2 plan must be
    // eligible.
    if (arzuros.fatigued() || !arzuros.enraged()
        && arzuros.m_21223_() >= arzuros.m_21233_() * 0.6F) {
      return false;
    }
    if (Math.abs(Mth.m_14177_(targetYaw(target) - arzuros.m_146908_())) > 55) {
      return false;
    }
    var pending = arzuros.plannedMove("combo_2");
    return pending.size() > 1 && ArzurosMoves
        .eligible(arzuros, target, pending.subList(1, pending.size()));
  }

  /**
   * Blocks charges for 100, drops any queued move and forgets the saved path.
   */
  void wall() {
    wallUntil = arzuros.f_19797_ + 100;
    queued = null;
    turnPath = null;
  }

  void recovered() {
    recovered(arzuros.action());
  }

  private void recovered(String old) {
    boolean heavy = Set.of("hug", "slam", "charge_stop", "grab_end", "hip_attack", "hip_long",
        "turn_attack").contains(old);
    // Cooldown by weight, hit and enrage: fatigue gives 40 heavy or 22 light; otherwise an enraged
    // slam that hit gives 10, and a calm swipe that missed gives 12.
    cooldown = arzuros.fatigued() ? (heavy ? 40 : 22)
        : heavy ? (chainHit ? (arzuros.enraged() ? 10 : 14) : (arzuros.enraged() ? 18 : 26))
            : (chainHit ? (arzuros.enraged() ? 3 : 6) : (arzuros.enraged() ? 8 : 12));
    if (Set.of("hip_attack", "hip_long", "turn_attack").contains(old)) {
      rearUntil = arzuros.f_19797_ + 90;
    }
  }

  void repositioned() {
    cooldown = 0;
  }

  /**
   * Order matters: a target behind but beyond 6.5 gets a charge, and slam is chosen only when not
   * upright.
   */
  String spacingAttack(double distance, float bearing, boolean upright) {
    if (Math.abs(bearing) > 110 && distance < 6.5) {
      return "hip_prepare";
    }
    if (distance > 6.5) {
      return "charge_prepare";
    }
    if (!upright) {
      return "slam_prepare";
    }
    return "swipe_prepare";
  }

  boolean attackAfterStep(String intent, UUID intendedTarget) {
    var t = arzuros.m_5448_();
    // Only follows up a reposition step when natural control is allowed and the target is still
    // the one the step was aimed at.
    if (!MonsterDecisionRuntime.canRunNatural(arzuros.controlOwner(), arzuros.m_21525_())
        || !arzuros.validAttackTarget(t)
        || intendedTarget == null
        || !intendedTarget.equals(t.m_20148_())) {
      return false;
    }
    double distance = arzuros.m_20182_().m_82546_(t.m_20182_()).m_165924_();
    float bearing = Mth.m_14177_(targetYaw(t) - arzuros.m_146908_());
    if (Math.abs(t.m_20186_() - arzuros.m_20186_()) > 8
        || !arzuros.m_21574_().m_148306_(t)) {
      return false;
    }
    engagedTarget = t.m_20148_();
    alerted = true;
    String desired = spacingAttack(distance, bearing, arzuros.uprightPose());
    String next = null;
    // A rear hip attack is taken outright when off lockout; otherwise intent gets +2, so a swipe
    // at weight 6 becomes 8.
    if (desired.equals("hip_prepare") && arzuros.f_19797_ >= rearUntil && ArzurosMoves
        .eligible(arzuros, t, desired)) {
      next = desired;
    } else {
      var weights = new LinkedHashMap<String, Double>();
      weights.putAll(attackWeights(t, distance, bearing));
      if (weights.containsKey(intent)) {
        weights.merge(intent, 2.0, Double::sum);
      }
      next = choose(t, weights);
    }
    if (next == null) {
      return false;
    }
    // Stops navigation and requests without a pre-turn, since the step already positioned the
    // body.
    arzuros.m_21573_().m_26573_();
    boolean begun = request(next, false);
    if (begun) {
      uses.merge("step->" + next, 1, Integer::sum);
    }
    return begun;
  }

  void decide() {
    if (!arzuros.locomotion()
        || !MonsterDecisionRuntime.canRunNatural(arzuros.controlOwner(), arzuros.m_21525_())
        || arzuros.seekingShore()) {
      return;
    }
    var t = arzuros.m_5448_();
    if (!arzuros.validAttackTarget(t)) {
      return;
    }
    if (!t.m_20148_().equals(engagedTarget)) {
      clear();
      engagedTarget = t.m_20148_();
      alerted = false;
    }
    double distance = arzuros.m_20182_().m_82546_(t.m_20182_()).m_165924_();
    float yaw = targetYaw(t);
    float angle = Mth.m_14177_(yaw - arzuros.m_146908_());
    // A target beyond the m_21133_(f_22277_) value or more than 8 blocks vertically is dropped.
    if (distance > arzuros.m_21133_(Attributes.f_22277_)
        || Math.abs(t.m_20186_() - arzuros.m_20186_()) > 8) {
      arzuros.m_6710_(null);
      arzuros.m_21573_().m_26573_();
      return;
    }
    // The first decide on a new target only roars.
    if (!alerted) {
      alerted = true;
      request("roar", true);
      return;
    }
    boolean airborneTarget = !t.m_20096_()
        || Math.abs(t.m_20184_().f_82480_) > 0.02
        || t.m_21023_(Mhr.LAUNCHED.get());
    // A grounded target on different footing more than 0.75 above or below and beyond body width,
    // with collision found just under its box, is chased rather than attacked.
    boolean raisedFloor = !airborneTarget
        && Math.abs(t.m_20186_() - arzuros.m_20186_()) > 0.75
        && distance > arzuros.m_20205_()
        && arzuros.m_9236_().m_186434_(t,
            t.m_20191_().m_82386_(0, -0.1, 0))
            .iterator()
            .hasNext();
    if (!arzuros.m_21574_().m_148306_(t) || raisedFloor) {
      // An upright body far from an unreachable target lowers first; otherwise the chase path is
      // refreshed at most every 12 clock calls.
      if (distance > 8 && arzuros.action().equals("upright_idle")) {
        arzuros.startAction("stand_down");
        return;
      }
      if (repath == 0) {
        repath = 12;
        arzuros.m_21573_().m_5624_(t, arzuros.fatigued() ? 1.0 : 1.55);
      }
      return;
    }
    if (cooldown > 0) {
      arzuros.m_21573_().m_26573_();
      return;
    }
    // Close targets behind trigger the hip attack before any weighting.
    if (distance < 6.5 && Math.abs(angle) > 110 && arzuros.f_19797_ >= rearUntil && ArzurosMoves
        .eligible(arzuros, t, "hip_prepare")) {
      arzuros.m_21573_().m_26573_();
      request("hip_prepare", false);
      return;
    }
    var weights = attackWeights(t, distance, angle);
    weights.entrySet().removeIf(entry -> !ArzurosMoves.eligible(arzuros, t, entry.getKey()));
    boolean frontalReady = weights.keySet().stream().anyMatch(
        key -> !Set.of("turn_attack", "hip_prepare").contains(key));
    // When only rear moves remain and the target is very close or off to the side, a reposition is
    // tried; failure retries after 20 instead of 120.
    if (!frontalReady && arzuros.m_20096_() && !arzuros.deepWater() && arzuros.f_19797_ >= backUntil && (distance < 2.2 || distance < 6.5 && Math.abs(angle) > 65)) {
      var choice = arzuros.reposition.choose(t);
      if (arzuros.reposition.begin(choice)) {
        backUntil = arzuros.f_19797_ + 120;
        uses.merge(choice.action(), 1, Integer::sum);
        return;
      }
      backUntil = arzuros.f_19797_ + 20;
    }
    String selected = chooseEligible(weights);
    if (selected == null) {
      // With no eligible move, approaches again at most every 8 clock calls.
      if (repath == 0) {
        repath = 8;
        arzuros.m_21573_().m_5624_(t, arzuros.fatigued() ? 1.0 : 1.4);
      }
      return;
    }
    arzuros.m_21573_().m_26573_();
    request(selected, true);
  }

  private LinkedHashMap<String, Double> attackWeights(net.minecraft.world.entity.LivingEntity target,
      double distance, float bearing) {
    var weights = new LinkedHashMap<String, Double>();
    float angle = Math.abs(bearing);
    // At distance 12 and bearing 20, calm and fresh: charge 7, swipe 6, combo 5; the 60 to 65
    // degree band allows frontal moves and turn_attack together.
    if (distance > 6.5 && distance < 16 && angle < 65 && arzuros.f_19797_ >= wallUntil) {
      weights.put("charge_prepare", distance > 10 ? 7.0 : 3.0);
    }
    if (angle <= 65) {
      weights.put("swipe_prepare", 6.0);
      weights.put("combo_prepare", arzuros.fatigued() ? 2.0 : arzuros.enraged() ? 7.0 : 5.0);
      if (distance < 5.5) {
        weights.put("slam_prepare", arzuros.uprightPose() ? 1.5 : 3.0);
        weights.put("hug_prepare", 2.0);
      }
      // Grab is offered only against targets no taller than 2.6 and no wider than 1.5.
      if (distance < 5.7 && arzuros.f_19797_ >= grabUntil && !arzuros.fatigued() && target.m_20206_() <= 2.6 && target.m_20205_() <= 1.5) {
        weights.put("grab_prepare", 1.0);
      }
    }
    if (distance < 6.5 && angle > 60 && arzuros.f_19797_ >= rearUntil) {
      weights.put("turn_attack", 5.0);
    }
    return weights;
  }

  private String choose(net.minecraft.world.entity.LivingEntity target,
      LinkedHashMap<String, Double> weights) {
    weights.entrySet().removeIf(entry -> !ArzurosMoves.eligible(arzuros, target, entry.getKey()));
    return chooseEligible(weights);
  }

  private String chooseEligible(LinkedHashMap<String, Double> weights) {
    // Every key passes the selector filter because callers already removed ineligible moves;
    // randomness comes from m_217043_.
    return selector.choose(new ArrayList<>(weights.keySet()), key -> true, ArzurosMoves::family,
        weights::get, arzuros.m_217043_()::m_188500_);
  }

  void aim(float fromAge, float age) {
    var target = arzuros.m_5448_();
    if (arzuros.rideState() != 0 || arzuros.grab.holding() || !arzuros.validAttackTarget(target)
        || !arzuros.attacking()) {
      return;
    }
    boolean natural = arzuros.actions.origin() == MonsterActionRuntime.Origin.NATURAL;
    // Natural rear attacks keep their heading, since they are aimed by planning rather than
    // tracking.
    if (natural
        && (arzuros.action().startsWith("hip_") || arzuros.action().equals("turn_attack"))) {
      return;
    }
    List<CombatRigProfile.Window> windows = arzuros.combatRig().windows(arzuros.action());
    // Re-aiming stops at the first hit window, or for windowless prepare actions after 55 percent
    // (natural) or 65 percent (scripted) of the duration.
    if (windows.isEmpty()) {
      if (!arzuros.action().endsWith("prepare")
          || age > arzuros.actionDuration() * (natural ? 0.55F : 0.65F)) {
        return;
      }
    } else if (age >= windows.stream().mapToDouble(window -> window.start()).min().orElse(0)) {
      return;
    }
    float facing = ArzurosAttackPlan
        .facing(arzuros, target, arzuros.plannedMove(arzuros.action()), fromAge);
    if (!Float.isFinite(facing)) {
      return;
    }
    // Scripted actions track the planned facing with step 8 per call, unbounded.
    if (!natural) {
      arzuros.face(Mth.m_14148_(arzuros.m_146908_(), facing, 8));
      return;
    }
    // Natural actions stay within 15 degrees of the entry heading (25 without windows) with step
    // 3; aimHeading 0 and facing 40 with windows bounds to 15.
    float limit = windows.isEmpty() ? 25 : 15;
    float bounded = aimHeading
        + Mth.m_14036_(Mth.m_14177_(facing - aimHeading), -limit, limit);
    arzuros.face(Mth.m_14148_(arzuros.m_146908_(), bounded, 3));
  }

  Vec3 spacing(float fromAge, float age) {
    var target = arzuros.m_5448_();
    if (arzuros.actions.origin() != MonsterActionRuntime.Origin.NATURAL
        || arzuros.rideState() != 0 || arzuros.grab.holding() || !arzuros
            .m_20096_() || !arzuros.validAttackTarget(target)) {
      return Vec3.f_82478_;
    }
    // Only natural, grounded prepare actions before 55 percent of their duration, excluding hip
    // moves, may shift, and only while budget remains.
    if (!arzuros.action().endsWith("prepare") || arzuros.action().startsWith("hip_")
        || age > arzuros.actionDuration() * 0.55F || spacingLeft <= 0) {
      return Vec3.f_82478_;
    }
    var step = ArzurosAttackPlan.spacing(arzuros, target,
        arzuros.plannedMove(arzuros.action()), fromAge);
    // Each step is capped at 0.06 and at the remaining budget, so a 0.1 step becomes 0.06 and the
    // budget drops from 0.6 to 0.54.
    double limit = Math.min(0.06, spacingLeft);
    if (step.m_82553_() > limit) {
      step = step.m_82541_().m_82490_(limit);
    }
    spacingLeft -= step.m_82553_();
    return step;
  }
}
