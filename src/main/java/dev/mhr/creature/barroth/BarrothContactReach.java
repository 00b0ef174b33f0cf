/*
 * Tests whether an attack's hit shapes, replayed from its animation, would touch the target's
 * bounding box. build walks an action and up to three follow-ups chained by family, samples every
 * half tick inside the profile's hit windows, and collects rig volumes in actor-local space.
 * samples caches these lists per rig profile and key. reachable moves the target's box into the
 * same frame, rotating it by facing, and succeeds on the first intersecting sample whose shape the
 * actor has enabled.
 */
package dev.mhr.creature.barroth;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class BarrothContactReach {
  private record Sample(String shape, CombatVolume volume) {
  }

  /**
   * Weak keys let a discarded profile drop its cached samples; all access goes through the
   * synchronized samples method.
   */
  private static final Map<CombatRigProfile, Map<String, List<Sample>>> CACHE = new WeakHashMap<>();

  static boolean reachable(BarrothEntity actor, LivingEntity target, String key) {
    // Jump attacks skip the contact test.
    if (key.equals("jump_attack_start")) return true;
    // The target box is shifted so the actor's position becomes the origin.
    AABB bounds = target.m_20191_().m_82383_(actor.m_20182_().m_82490_(-1));
    // The matrix maps a unit cube onto the shifted box and rotates it by the facing yaw, giving a
    // victim volume with id -1.
    Matrix4f transform = new Matrix4f().rotateY((float) Math.toRadians(
        BarrothAttackPlan.facing(actor, target, key)))
        .translate((float) bounds.f_82288_, (float) bounds.f_82289_, (float) bounds.f_82290_)
        .scale((float) bounds.m_82362_(), (float) bounds.m_82376_(),
            (float) bounds.m_82385_());
    CombatVolume victim = new CombatVolume(-1, Vec3.f_82478_, transform);
    for (Sample sample : samples(actor.combatRig(), key)) {
      if (actor.attackShapeEnabled(sample.shape())
          && sample.volume().intersects(victim)) return true;
    }
    return false;
  }

  private static synchronized List<Sample> samples(CombatRigProfile profile, String key) {
    return CACHE.computeIfAbsent(profile, ignored -> new HashMap<>())
        .computeIfAbsent(key, ignored -> build(profile, key));
  }

  private static List<Sample> build(CombatRigProfile profile, String key) {
    var result = new ArrayList<Sample>();
    Vec3 origin = Vec3.f_82478_;
    float yaw = 0;
    // The chain stops after four actions, or earlier once a family has no follow-up.
    for (int depth = 0; depth < 4 && key != null; depth++) {
      var action = BarrothAssets.get(key);
      var clip = action.clip();
      // Yaw carried from earlier actions is added to this clip's starting root yaw.
      float rootYaw = yaw + clip.rootYaw(0);
      var rootTransform = new Matrix4f()
          .rotateY((float) Math.toRadians(180 - rootYaw))
          .scale(BarrothAssets.MODEL_TO_BLOCKS);
      for (var window : profile.windows(key)) {
        float end = Math.min(action.ticks(), window.end());
        // Samples every half tick from window start up to the clip length or window end, whichever
        // is smaller; a window that starts at or after that limit adds nothing.
        for (float tick = window.start(); tick < end; tick += .5f) {
          var delta = clip.rootDelta(0, tick);
          rootTransform.transformDirection(delta);
          Vec3 position = origin.m_82520_(delta.x, 0, delta.z);
          var model = new Matrix4f()
              .translation(0, BarrothAssets.GROUND_OFFSET, 0)
              .rotateY((float) Math.toRadians(180 - rootYaw + clip.rootYaw(tick)))
              .scale(BarrothAssets.MODEL_TO_BLOCKS);
          var pose = new CombatRigPose(position, model, clip.oriented(tick, false).solve());
          for (String shape : window.shapes()) {
            for (CombatVolume volume : pose.selected(profile, List.of(shape), ignored -> true))
              result.add(new Sample(shape, volume));
          }
        }
      }
      // After each action, origin advances by the clip's full root motion and yaw by its net turn,
      // so the next action's samples start where this one ended.
      var delta = clip.rootDelta(0, action.ticks());
      rootTransform.transformDirection(delta);
      origin = origin.m_82520_(delta.x, 0, delta.z);
      yaw = rootYaw - clip.rootYaw(action.ticks());
      // Windups lead to their attack and charges lead to charge_end; any other family ends the
      // chain.
      key = switch (BarrothAssets.family(key)) {
      case "head_start" -> "head_slam";
      case "charge_start" -> "charge";
      case "charge_fast", "charge" -> "charge_end";
      default -> null;
      };
    }
    return List.copyOf(result);
  }

  private BarrothContactReach() {
  }
}
