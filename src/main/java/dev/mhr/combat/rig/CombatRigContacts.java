/*
 * Resolves which body part a hit lands on and where, by casting segments against a CombatBody's
 * pose volumes. ray returns the volume hit nearest the segment start. incoming chooses the segment
 * from the damage source: a projectile's motion, or an attacker's aim clipped at blocks. It falls
 * back to a given part at the target's box reference point when neither applies.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Weapon contact and incoming-hit part resolution for combat bodies. */
public final class CombatRigContacts {
  public record Hit(int part, Vec3 point) {}

  public static Optional<Hit> ray(CombatBody body, Vec3 from, Vec3 to) {
    return ray(body, from, to, 0);
  }

  public static Optional<Hit> ray(CombatBody body, Vec3 from, Vec3 to, float partial) {
    // With hurt padding, the precise volumes are tried first.
    if (body.hurtPadding() > 0) {
      var tight = ray(body.precisePoseVolumes(partial), from, to);
      if (tight.isPresent()) return tight;
    }
    return ray(body.poseVolumes(partial), from, to);
  }

  /**
   * Keeps the hit nearest to from across all volumes; the result is empty when no volume is
   * crossed.
   */
  private static Optional<Hit> ray(List<CombatVolume> volumes, Vec3 from, Vec3 to) {
    Hit nearest = null;
    double distance = Double.POSITIVE_INFINITY;
    for (var volume : volumes) {
      Vec3 point = volume.raycast(from, to);
      if (point != null && point.m_82557_(from) < distance) {
        distance = point.m_82557_(from); nearest = new Hit(volume.part(), point);
      }
    }
    return Optional.ofNullable(nearest);
  }

  public static Optional<Hit> incoming(LivingEntity target, CombatBody body,
                                       DamageSource source, int fallbackPart) {
    Entity direct = source.m_7640_();
    // With no direct entity, or for damage types with this tag, no ray is cast and the fallback
    // part is used.
    if (direct == null || source.m_269533_(DamageTypeTags.f_268415_))
      return Optional.of(new Hit(fallbackPart, target.m_20191_().m_82399_()));
    if (direct instanceof Projectile) {
      var motion = direct.m_20184_();
      // The segment runs from one motion step behind the projectile's position to one step ahead
      // of it, and may hit no part.
      return ray(body, direct.m_20182_().m_82546_(motion), direct.m_20182_().m_82549_(motion));
    }
    if (source.m_7639_() instanceof LivingEntity attacker) {
      Vec3 from = attacker.m_146892_();
      // Players aim along m_20154_ scaled by their reach; other attackers aim at the target's box
      // reference point.
      Vec3 to = attacker instanceof Player player
          ? from.m_82549_(player.m_20154_().m_82490_(player.getEntityReach()))
          : target.m_20191_().m_82399_();
      BlockHitResult wall = target.m_9236_().m_45547_(new ClipContext(
          from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
      // Shortens the segment at the first block hit, so parts behind walls cannot be struck.
      if (wall.m_6662_() != HitResult.Type.MISS) to = wall.m_82450_();
      return ray(body, from, to);
    }
    return Optional.of(new Hit(fallbackPart, target.m_20191_().m_82399_()));
  }

  private CombatRigContacts() {}
}
