/*
 * Decides a natural spawn from facts already gathered, with no world access. evaluate checks the
 * Sample against the Rules in a fixed order and returns the first reason that fails. It returns
 * ACCEPT only when all checks pass and the roll is 0.
 */
package dev.mhr.creature.tigrex;

/** Pure natural-spawn policy. */
public final class TigrexSpawnPolicy {
   /** The immutable scalar facts gathered by the event adapter. */
   public record Sample(
      boolean enabled, boolean peaceful, boolean biomeAllowed, boolean allChunksLoaded,
      boolean openSky, boolean clearBody, boolean dryBody, boolean onLeaves,
      int sturdySamples, int minFloor, int maxFloor, int nearbyCount, int regionCount
   ) {}

   public record Rules(int minimumSeparation, int regionRadius, int regionLimit,
                       int attemptsDenominator, int supportSamples, int maxStep) {
      /**
       * The defaults (192, 384, 1, 12, 9, 1) pass these checks; the region radius must be at least
       * the separation.
       */
      public Rules { if (minimumSeparation < 1 || regionRadius < minimumSeparation || regionLimit < 1
            || attemptsDenominator < 1 || supportSamples < 4 || maxStep < 0) throw new IllegalArgumentException("Spawn rules"); }
      public static Rules defaults() { return new Rules(192, 384, 1, 12, 9, 1); }
   }

   public enum Rejection { ACCEPT, DISABLED, PEACEFUL, BIOME, UNLOADED, ROOF, OBSTRUCTED, WATER, LEAVES, SUPPORT, SLOPE, NEIGHBOUR, REGION_CAP, RANDOM }

   public static Rejection evaluate(Rules rules, Sample sample, int roll) {
      // roll must lie in [0, attemptsDenominator); with the default 12, a sample that passes every
      // check is accepted on one roll in 12.
      if (roll < 0 || roll >= rules.attemptsDenominator()) throw new IllegalArgumentException("Roll");
      if (!sample.enabled()) return Rejection.DISABLED;
      if (sample.peaceful()) return Rejection.PEACEFUL;
      if (!sample.biomeAllowed()) return Rejection.BIOME;
      if (!sample.allChunksLoaded()) return Rejection.UNLOADED;
      if (!sample.openSky()) return Rejection.ROOF;
      if (!sample.clearBody()) return Rejection.OBSTRUCTED;
      if (!sample.dryBody()) return Rejection.WATER;
      if (sample.onLeaves()) return Rejection.LEAVES;
      if (sample.sturdySamples() < rules.supportSamples()) return Rejection.SUPPORT;
      // Floors must be in order and differ by at most maxStep. With 1, floors 63 and 64 pass but
      // 62 and 64 give SLOPE. The long cast keeps the difference from overflowing.
      if (sample.maxFloor() < sample.minFloor() || sample.maxFloor() - (long) sample.minFloor() > rules.maxStep()) return Rejection.SLOPE;
      // Any nearby count other than zero rejects, negative counts included.
      if (sample.nearbyCount() < 0 || sample.nearbyCount() > 0) return Rejection.NEIGHBOUR;
      if (sample.regionCount() < 0 || sample.regionCount() >= rules.regionLimit()) return Rejection.REGION_CAP;
      return roll == 0 ? Rejection.ACCEPT : Rejection.RANDOM;
   }

   private TigrexSpawnPolicy() {}
}
