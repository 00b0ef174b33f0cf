/*
 * Finds candidate victims and contact points for attacks on ordinary entities and on CombatBody
 * entities. candidates merges the level's entity query, with combat bodies excluded, with indexed
 * bodies filtered by their combat or movement bounds. contact and sweep turn a victim into target
 * volumes: its posed volumes, or one box volume from its bounding box. contact returns the first
 * intersecting pair, and sweep returns the earliest sphere-sweep hit. Damage from either result
 * goes to hurtContact for combat bodies and to the plain hurt call otherwise.
 */
package dev.mhr.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatQueries {
   public record Contact(int part, Vec3 point) {
      public boolean hurt(LivingEntity victim, DamageSource source, float amount) {
         // Part and point reach only combat bodies; other victims take plain damage.
         return victim instanceof CombatBody b ? b.hurtContact(source, amount, part, point)
            : victim.m_6469_(source, amount);
      }
   }

   public record SweepContact(int part, double fraction, Vec3 center, Vec3 point) {
      public boolean hurt(LivingEntity victim, DamageSource source, float amount) {
         return new Contact(part, point).hurt(victim, source, amount);
      }
   }

   public static Optional<SweepContact> sweep(LivingEntity victim, Vec3 from, Vec3 to, double radius) {
      // Widened by the radius plus 1e-8 so volumes just touching the swept sphere are still
      // fetched.
      AABB query = new AABB(from, to).m_82400_(radius + 1.0E-8D);
      List<CombatVolume> volumes = targetVolumes(victim, query);
      SweepContact first = null;
      for (CombatVolume volume : volumes) {
         Optional<SphereSweep.Hit> hit = volume.sweepSphere(from, to, radius);
         // The strict comparison keeps the first volume seen when two hit at the same fraction.
         if (hit.isPresent() && (first == null || hit.get().fraction() < first.fraction())) {
            SphereSweep.Hit h = hit.get();
            first = new SweepContact(volume.part(), h.fraction(), h.center(), h.point());
         }
      }
      return Optional.ofNullable(first);
   }

   /** Combines the vanilla entity query with the indexed combat bodies. */
   public static List<LivingEntity> candidates(Level level, AABB area, Predicate<LivingEntity> valid) {
      return candidates(level, area, valid, false);
   }

   /** Like {@link #candidates}, but combat bodies are tested by their movement bounds. */
   public static List<LivingEntity> movementCandidates(Level level, AABB area, Predicate<LivingEntity> valid) {
      return candidates(level, area, valid, true);
   }

   private static List<LivingEntity> candidates(Level level, AABB area, Predicate<LivingEntity> valid, boolean movement) {
      // Combat bodies are left out here and added from the index below, so none is listed twice.
      ArrayList<LivingEntity> result = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
         e -> !(e instanceof CombatBody) && valid.test(e)));
      for (LivingEntity entity : CombatBodyIndex.bodies(level)) {
         // Skips removed entities, entities now in another level, and stale entries whose id no
         // longer resolves to this same instance.
         if (entity.m_213877_() || entity.m_9236_() != level || level.m_6815_(entity.m_19879_()) != entity) continue;
         CombatBody body = (CombatBody)entity;
         // A coarse test of the entity box against the area widened by queryMargin comes first;
         // movement bounds use partial tick 1 on the client, 0 on the server.
         if (area.m_82400_(body.queryMargin()).m_82381_(entity.m_20191_()) && valid.test(entity)) {
            AABB bounds = movement ? body.movementBounds(level.f_46443_ ? 1.0F : 0.0F)
               : body.combatBounds();
            if (bounds.m_82381_(area)) result.add(entity);
         }
      }
      return result;
   }

   public static Contact contact(List<CombatVolume> attack, LivingEntity victim) {
      if (attack.isEmpty()) return null;

      // The query area is the union of every attack volume's bounds.
      AABB query = attack.get(0).bounds();
      for (int i = 1; i < attack.size(); i++) query = query.m_82367_(attack.get(i).bounds());
      // Padded bodies are tried first against precise volumes near the query, falling back to the
      // ordinary volumes when that finds no contact.
      if (victim instanceof CombatBody b && b.hurtPadding() > 0.0D) {
         AABB area = query;
         Contact exact = contactVolumes(attack, b.precisePoseVolumes(0.0F).stream().filter(volume -> volume.bounds().m_82381_(area)).toList());
         if (exact != null) return exact;
      }
      List<CombatVolume> targets = targetVolumes(victim, query);
      return contactVolumes(attack, targets);
   }

   private static List<CombatVolume> targetVolumes(LivingEntity victim, AABB query) {
      if (victim instanceof CombatBody b) return b.combatVolumes(query);
      // A non-combat victim becomes one box volume, or none when optionalBox is empty.
      return CombatVolume.optionalBox(victim.m_20191_()).map(List::of).orElseGet(List::of);
   }

   /**
    * The first attack volume, in list order, with a target giving a non-null intersection point
    * decides the result; intersects alone is not enough.
    */
   private static Contact contactVolumes(List<CombatVolume> attack, List<CombatVolume> targets) {
      if (targets.isEmpty()) return null;
      if (targets.size() < 16) {
         for (CombatVolume a : attack) for (CombatVolume b : targets) if (a.intersects(b)) {
            Vec3 p = a.intersectionPoint(b);
            if (p != null) return new Contact(b.part(), p);
         }
         return null;
      }

      // Larger target sets are searched through a bounding-volume tree.
      CombatVolume[] volumes = targets.toArray(CombatVolume[]::new);
      // The tree sorts this array copy in place, leaving the targets list untouched.
      Node tree = new Node(volumes, 0, volumes.length);
      for (CombatVolume a : attack) {
         Contact hit = tree.contact(a);
         if (hit != null) return hit;
      }
      return null;
   }

   /**
    * Leaves hold at most 8 volumes; each inner node halves its range, and the children share one
    * array as contiguous slices.
    */
   private static final class Node {
      final AABB bounds;
      final Node left, right;
      final CombatVolume[] values;
      final int from, to;

      Node(CombatVolume[] values, int from, int to) {
         this.values = values;
         this.from = from;
         this.to = to;

         AABB b = values[from].bounds();
         for (int i = from + 1; i < to; i++) b = b.m_82367_(values[i].bounds());
         bounds = b;
         if (to - from <= 8) {
            left = right = null;
            return;
         }

         // Split along the longest axis by volume centre.
         int axis = b.m_82362_() >= b.m_82376_() && b.m_82362_() >= b.m_82385_() ? 0
            : b.m_82376_() >= b.m_82385_() ? 1 : 2;
         Arrays.sort(values, from, to, Comparator.comparingDouble(v -> {
            AABB box = v.bounds();
            return axis == 0 ? box.f_82288_ + box.f_82291_ : axis == 1 ? box.f_82289_ + box.f_82292_ : box.f_82290_ + box.f_82293_;
         }));
         // Splitting by count keeps halves within one volume of each other; example: 20 volumes
         // split 10 and 10, then 5 and 5 leaves.
         int mid = (from + to) / 2;
         left = new Node(values, from, mid);
         right = new Node(values, mid, to);
      }

      Contact contact(CombatVolume a) {
         // Prunes subtrees whose bounds miss the attack volume, then searches left before right
         // and returns the first contact found, not the nearest.
         if (!bounds.m_82381_(a.bounds())) return null;
         if (left != null) {
            Contact hit = left.contact(a);
            return hit != null ? hit : right.contact(a);
         }
         for (int i = from; i < to; i++) {
            CombatVolume b = values[i];
            if (a.intersects(b)) {
               Vec3 p = a.intersectionPoint(b);
               if (p != null) return new Contact(b.part(), p);
            }
         }
         return null;
      }
   }

   private CombatQueries() {}
}
