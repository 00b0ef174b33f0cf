/*
 * Builds a rush pose, turn and root travel by blending a front and a back clip with one weight
 * taken from side. The weight is |side|/180 clamped to [0,1]: side 0 plays FRONT only, 90 or -90
 * gives an even mix, and 180 or beyond plays BACK only. A positive side sets the last flag on
 * every sample.
 */
package dev.mhr.creature.tigrex;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class TigrexRush {
   public static final String FRONT = "em032_00_07053";
   public static final String BACK = "em032_00_07055";

   private static float weight(float side) { return Mth.m_14036_(Math.abs(side) / 180.0F, 0.0F, 1.0F); }

   public static TigrexRig.Pose pose(float side, double tick) {
      return TigrexEntity.RIG.blend(TigrexEntity.RIG.sampleRuntime(FRONT, tick, false, side > 0.0F),
         TigrexEntity.RIG.sampleRuntime(BACK, tick, false, side > 0.0F), weight(side));
   }

   public static float yaw(float side, double previous, double current) {
      return Mth.m_14179_(weight(side), TigrexEntity.RIG.rootTurn(FRONT, previous, current, side > 0.0F), TigrexEntity.RIG.rootTurn(BACK, previous, current, side > 0.0F));
   }

   public static Vector3f travel(float side, double previous, double current) {
      return TigrexEntity.RIG.blendedRootDelta(FRONT, BACK, weight(side), previous, current, side > 0.0F);
   }

   private TigrexRush() {}
}
