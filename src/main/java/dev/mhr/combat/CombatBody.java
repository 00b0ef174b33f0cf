package dev.mhr.combat;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity whose collision is made of several posed volumes. */
public interface CombatBody {
   /** Extra reach around a query area within which this body's entity box is considered. */
   default double queryMargin() { return 64.0D; }

   /** World-space AABB of the current combat pose. */
   AABB combatBounds();

   /** Current pose volumes; the default ignores the partial tick. */
   default List<CombatVolume> poseVolumes(float partial) { return combatVolumes(combatBounds()); }

   /** Hurt padding; when positive, contacts are first tested against the precise pose. */
   default double hurtPadding() { return 0.0D; }

   /** Precise hurt geometry; defaults to the pose volumes. */
   default List<CombatVolume> precisePoseVolumes(float partial) { return poseVolumes(partial); }

   /** AABB enclosing all pose volumes, or the combat bounds when there are none. */
   default AABB poseBounds(float partial) {
      AABB bounds = null;
      // Union of all volume bounds; empty input falls back below.
      for (CombatVolume volume : poseVolumes(partial)) bounds = bounds == null ? volume.bounds() : bounds.m_82367_(volume.bounds());
      return bounds == null ? combatBounds() : bounds;
   }

   /** Movement volumes; none by default. */
   default List<CombatVolume> movementVolumes(float partial) { return List.of(); }
   /** Movement extent; defaults to the pose bounds. */
   default AABB movementBounds(float partial) { return poseBounds(partial); }

   /** Pose built from the movement volumes, bounded by them or by the combat bounds when there are none. */
   default BodyPose pressurePose(float partial) {
      // Snapshot, so the supplier hands back the same volumes the bounds were built from.
      java.util.List<CombatVolume> volumes = java.util.List.copyOf(movementVolumes(partial));
      AABB bounds = null;
      for (CombatVolume volume : volumes) bounds = bounds == null ? volume.bounds() : bounds.m_82367_(volume.bounds());
      return new BodyPose(bounds == null ? combatBounds() : bounds, () -> volumes);
   }

   /** Collision volumes whose bounds intersect {@code area}. */
   List<CombatVolume> combatVolumes(AABB area);

   /** All current collision volumes attributed to one part. */
   default List<CombatVolume> combatPartVolumes(int part) {
      // Takes every volume within the combat bounds, then keeps those whose part matches.
      return combatVolumes(combatBounds()).stream().filter(volume -> volume.part() == part).toList();
   }

   /** Applies damage for a contact at {@code point} on {@code part}. */
   boolean hurtContact(DamageSource source, float amount, int part, Vec3 point);

   /** Reacts to a combat impact; does nothing by default. */
   default void receiveCombatImpact(HitReaction reaction) {}
}
