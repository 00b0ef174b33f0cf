/*
 * Picks the Barroth's opening attack from a fixed list of action keys, based on where its target
 * stands. Measured reach offsets are loaded once from JSON when the class loads. reach, facing and
 * ready combine those offsets with the target's distance, height and bearing to test whether a
 * move can connect. eligible filters the openers through those tests plus extra range and turn
 * limits. choose hands the survivors to the entity's move selector, scored by preference and
 * grouped by varietyFamily, while pursuit and closeDefense first narrow the same list to a subset
 * of families.
 */
package dev.mhr.creature.barroth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.mhr.entity.ai.CombatMoveSelector;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BarrothAttackPlan {
  /**
   * Openers are tested in this order, so eligible returns its survivors in the same order; each
   * key is also resolved to a family, which decides the rules applied to it.
   */
  private static final List<String> OPENERS = List.of(
      "head_start",
      "em044_00_07041",
      "em044_00_07042",
      "em044_00_07043",
      "em044_00_07044",
      "em044_00_07045",
      "charge_start",
      "em044_00_07012",
      "em044_00_07013",
      "em044_00_07015",
      "em044_00_07016",
      "side_tackle",
      "em044_00_07069",
      "side_bite",
      "em044_00_07035",
      "bite",
      "cut_bite",
      "tail_sweep",
      "em044_00_07056",
      "tail_short",
      "em044_00_07078",
      "mud_throw_start",
      "jump_attack_start");

  /**
   * Local x/z offset of a move's contact point, a height band, and either an explicit distance
   * window (used when max_distance > 0) or distance plus or minus tolerance.
   */
  public record Reach(
      float tick,
      double x,
      double z,
      float min_y,
      float max_y,
      float tolerance,
      double min_distance,
      double max_distance) {
    /**
     * Horizontal length of the offset, e.g. x=3, z=4 gives 5.
     */
    public double distance() { return Math.hypot(x, z); }

    /**
     * Uses the same atan2(-x, z) convention as the target bearing in facing, so the two angles can
     * be subtracted; x=0, z=5 gives 0 and x=-5, z=0 gives 90.
     */
    public float yaw() { return (float) Math.toDegrees(Math.atan2(-x, z)); }

    /**
     * Turns the local offset into world axes for a body facing the given yaw in degrees; height is
     * dropped.
     */
    public Vec3 rotated(float facing) {
      return new Vec3(x, 0, z).m_82524_((float) Math.toRadians(-facing));
    }
  }

  /**
   * Keyed by action key or family name and filled only by the static block below.
   */
  private static final Map<String, Reach> REACH = new HashMap<>();

  static {
    // Any read or parse failure becomes an IllegalStateException, so the class fails to initialise
    // instead of running with no reach data; each top-level JSON entry maps onto Reach by
    // component name.
    try (Reader r = BarrothAssets.reader("/data/mhr/barroth/attack-reach.json")) {
      var gson = new Gson();
      for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
        REACH.put(e.getKey(), gson.fromJson(e.getValue(), Reach.class));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Barroth measured attack reach", e);
    }
  }

  public static Reach reach(String key) {
    String family = BarrothAssets.family(key);
    // An exact key wins; otherwise the family is used, with windup families borrowing the reach of
    // the move that follows them. Returns null when neither entry exists.
    return REACH.getOrDefault(
        key, REACH.get(switch (family) {
          case "head_start" -> "head_slam";
          case "charge_start" -> "charge";
          case "jump_attack_start" -> "jump_attack_land";
          default -> family;
        }));
  }

  /**
   * Returns the world yaw the body should take so the move's reach offset points at the target,
   * computed as target bearing minus local reach yaw; e.g. bearing 30 and reach yaw 10 give 20.
   */
  public static float facing(BarrothEntity actor, LivingEntity target, String key) {
    Vec3 delta = target.m_20182_().m_82546_(actor.m_20182_());
    Reach reach = reach(key);
    float localYaw = reach == null ? 0 : reach.yaw();
    boolean windup = Set.of("head_start", "charge_start").contains(BarrothAssets.family(key));
    // Windups whose clip turns the root by more than one degree over its full length keep their
    // unclamped reach yaw.
    boolean sourceTurn = windup && Math.abs(BarrothAssets.get(key).clip().rootYaw(
        BarrothAssets.get(key).ticks())) > 1;
    if (!sourceTurn) {
      if (Set.of("head_start", "head_slam", "charge_start", "charge", "charge_fast",
          "bite", "cut_bite", "jump_attack_start", "mud_throw_start").contains(BarrothAssets.family(key))) {
        // Other listed forward moves limit the reach yaw to plus or minus 12 degrees.
        localYaw = Mth.m_14036_(localYaw, -12.0F, 12.0F);
      }
    }
    // While a side tackle or side bite is already playing this key, root motion already travelled,
    // scaled from model units to blocks, is added to the offset, so the aim follows the contact
    // point's current position.
    if (reach != null && actor.action().equals(key)
        && Set.of("side_tackle", "side_bite").contains(actor.family())) {
      Vector3f used = BarrothAssets.get(key).clip()
          .rootDelta(0, actor.actionAge(0))
          .mul(BarrothAssets.MODEL_TO_BLOCKS);
      localYaw = (float) Math.toDegrees(Math.atan2(-(reach.x() + used.x), reach.z() + used.z));
    }
    float angle = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    return angle - localYaw;
  }

  /**
   * Checks run in order: a blocked wall rejects charges, then mud throws, then the reach window
   * and height band, then the contact-shape test.
   */
  public static boolean ready(BarrothEntity e, LivingEntity target, String key) {
    if (e.wallAttackBlocked() && Set.of("charge_start", "charge", "charge_fast").contains(BarrothAssets.family(key))) return false;
    // Mud throws skip reach and contact: they need a non-zero mud mask, a squared distance of at
    // most 324 (18 blocks) and a height gap under 6.
    if (BarrothAssets.family(key).startsWith("mud_throw"))
      return e.mudMask() != 0 && e.m_20280_(target) <= 18 * 18
          && Math.abs(target.m_20186_() - e.m_20186_()) < 6;
    Reach r = reach(key);
    // Without measured reach, any target closer than 10 blocks counts as ready.
    if (r == null) return e.m_20280_(target) < 10 * 10;
    double height = target.m_20186_() - e.m_20186_();
    double distance = e.m_20182_().m_82546_(target.m_20182_()).m_165924_();
    // Example: distance 6, tolerance 1, no explicit window gives 5 to 7; a 0.6-wide target pads
    // this by 0.55 each way to 4.45 to 7.55, and the lower bound never drops below 0.
    double min = r.max_distance() > 0 ? r.min_distance() : r.distance() - r.tolerance();
    double max = r.max_distance() > 0 ? r.max_distance() : r.distance() + r.tolerance();
    // For height, the target's span from feet to top must overlap the band: its top must be at or
    // above min_y and its feet below max_y + 0.5.
    return distance >= Math.max(0, min - target.m_20205_() * .5 - .25)
        && distance <= max + target.m_20205_() * .5 + .25
        && height + target.m_20206_() >= r.min_y() && height < r.max_y() + .5
        && BarrothContactReach.reachable(e, target, key);
  }

  /**
   * Adds fixed 5–16 block bands for mud throw, and 9–16 blocks while on ground and out of deep
   * water for the jump attack; the result list is immutable.
   */
  public static List<String> eligible(BarrothEntity e, LivingEntity target) {
    double distance = e.m_20182_().m_82546_(target.m_20182_()).m_165924_();
    var result = new ArrayList<String>();
    for (String key : OPENERS) {
      if (!ready(e, target, key)) continue;
      if (key.equals("mud_throw_start") && (distance < 5 || distance > 16)) continue;
      if (key.equals("jump_attack_start")
          && (distance < 9 || distance > 16 || !e.m_20096_() || e.deepWater())) continue;
      // Wrapping makes a required turn such as 350 against a body yaw of 10 count as 20 degrees;
      // turns over 100 are dropped.
      if (Math.abs(Mth.m_14177_(facing(e, target, key) - e.f_20883_)) > 100) continue;
      result.add(key);
    }
    return List.copyOf(result);
  }

  public static String choose(BarrothEntity e, LivingEntity target) {
    return choose(e, target, eligible(e, target));
  }

  /**
   * Each candidate enters with base weight 1.0 under its variety group; the selector receives
   * ready as a recheck, preference as a score and the entity's random double source.
   */
  static String choose(BarrothEntity e, LivingEntity target, List<String> candidates) {
    var moves = candidates.stream().map(key -> new CombatMoveSelector.Move(key, varietyFamily(key), 1.0))
        .toList();
    return e.moveSelector().choose(
        moves, key -> ready(e, target, key), key -> preference(e, target, key),
        e.m_217043_()::m_188500_);
  }

  /**
   * Pursuit keeps only head, bite, side, charge and jump openers.
   */
  static String pursuit(BarrothEntity e, LivingEntity target) {
    return choose(e, target, eligible(e, target).stream()
        .filter(key -> Set.of("head_start", "bite", "side_bite", "side_tackle", "charge_start", "jump_attack_start")
            .contains(BarrothAssets.family(key)))
        .toList());
  }

  /**
   * Close defense also demands that the required turn be within 35 degrees.
   */
  static String closeDefense(BarrothEntity e, LivingEntity target) {
    return choose(e, target, eligible(e, target).stream()
        .filter(key -> Set.of("side_bite", "side_tackle", "head_start", "tail_short")
            .contains(BarrothAssets.family(key)))
        .filter(key -> Math.abs(Mth.m_14177_(facing(e, target, key) - e.f_20883_)) <= 35)
        .toList());
  }

  /**
   * Bearing is 0 for a target dead ahead and 180 behind. The family weight is cut to 35 percent
   * for fatigue and scaled by novelty, then divided by a turn and range penalty. Example:
   * head_start at bearing 20 and distance 5 weighs 4; with a 35 degree turn and reach distance 8
   * it scores 4n/(1+1+0.24), about 1.79n.
   */
  public static double preference(BarrothEntity e, LivingEntity target, String key) {
    double distance = e.m_20182_().m_82546_(target.m_20182_()).m_165924_();
    Vec3 delta = target.m_20182_().m_82546_(e.m_20182_());
    double bearing = Math.abs(Mth.m_14177_(
        (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)) - e.f_20883_));
    String family = BarrothAssets.family(key);
    double weight = 1;
    switch (family) {
      case "head_start" -> {
        if (bearing < 55) {
          weight = distance < 7 ? 4 : 1.0;
        } else
          weight = .65;
      }
      case "bite", "cut_bite" -> {
        if (bearing < 55) {
          weight = distance >= 7 && distance < 14 ? 3.5 : 1;
        } else
          weight = .45;
      }
      case "side_bite", "side_tackle" -> weight = bearing >= 45 && bearing < 145 ? 4 : .6;
      case "tail_short" -> weight = bearing >= 125 ? (distance < 8 ? 4 : 2) : .35;
      // Behind the actor, 8 blocks or more gives 4 and closer gives 1.5; otherwise 0.35.
      case "tail_sweep" -> weight = bearing >= 125 ? distance >= 8 ? 4 : 1.5 : .35;
      case "charge_start" -> weight = distance >= 12 ? 4 : distance >= 8 ? 1.5 : .2;
      case "jump_attack_start" -> weight = distance >= 12 ? 2 : .7;
      case "mud_throw_start" -> weight = distance >= 9 ? 2.5 : .7;
      default -> {}
    }
    if (e.fatigued() && Set.of("charge_start", "jump_attack_start", "tail_sweep").contains(family)) weight *= .35;
    Reach r = reach(key);
    double angle = Math.abs(Mth.m_14177_(facing(e, target, key) - e.f_20883_));
    return weight * e.variantNovelty(key)
        / (1 + angle / 35 + Math.abs(distance - (r == null ? 8 : r.distance())) * .08);
  }

  /**
   * Windups and their follow-ups share one group name, as do the bite and tail variants; every
   * other family is its own group.
   */
  static String varietyFamily(String key) {
    return switch (BarrothAssets.family(key)) {
      case "head_start", "head_slam" -> "head";
      case "charge_start", "charge", "charge_fast", "charge_end" -> "charge";
      case "bite", "cut_bite", "side_bite" -> "bite";
      case "tail_sweep", "tail_short" -> "tail";
      default -> BarrothAssets.family(key);
    };
  }

  /**
   * Static helpers only.
   */
  private BarrothAttackPlan() {
  }
}
