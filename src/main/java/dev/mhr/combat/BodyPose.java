/*
 * Holds a pose's overall bounds and puts off building its volume list until an accessor first
 * needs it. volumes() turns the factory's result into an unmodifiable list once, then drops the
 * factory, so every indexed accessor reuses that cached list.
 */
package dev.mhr.combat;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Pose bounds with collision volumes built lazily on first use. */
public final class BodyPose {
   private final AABB bounds;
   private Supplier<List<CombatVolume>> factory;
   private List<CombatVolume> volumes;

   public BodyPose(AABB bounds, Supplier<List<CombatVolume>> factory) {
      this.bounds = bounds;
      this.factory = factory;
   }

   public int size() { return volumes().size(); }
   public int part(int i) { return volumes().get(i).part(); }
   public AABB cubeBounds(int i) { return volumes().get(i).bounds(); }
   public CombatVolume volume(int i) { return volumes().get(i); }
   public AABB bounds() { return bounds; }

   public List<CombatVolume> volumes() {
      if (volumes == null) {
         volumes = List.copyOf(factory.get());
         factory = null;
      }
      return volumes;
   }

   /**
    * Deep-copies each matrix so the copies change independently of the source.
    */
   public static Matrix4f[] copy(Matrix4f[] source) {
      Matrix4f[] copy = new Matrix4f[source.length];
      for (int i = 0; i < copy.length; i++) copy[i] = new Matrix4f(source[i]);
      return copy;
   }
}
