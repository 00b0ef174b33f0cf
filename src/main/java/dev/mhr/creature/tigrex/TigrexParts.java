/*
 * Tracks flinch, break and tail-sever counters for each Tigrex part, with every threshold equal to
 * a source value times the constructor's positive scale. damage turns raw damage into part damage
 * using the hitzone value for the meat id and damage kind, then passes it to accepted, which
 * updates the counters and reports the outcome as a Hit. save and load move the state through the
 * Saved record, which copies its arrays on the way in and out.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.MonsterHitzones;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Tigrex part flinch, break and tail-sever counters, scaled by body size. */
public final class TigrexParts {
  public enum Part { HEAD, BODY, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, TAIL }
  public enum DamageKind { SLASH, BLUNT, PROJECTILE, FIRE, WATER, ICE, THUNDER, DRAGON, UNMODIFIED }
  public record Hit(Part part, double bodyDamage, boolean flinch, boolean newlyBroken,
      boolean newlySevered, boolean knockdown, boolean high) {}
  public record Saved(int version, double[] flinchRemaining, double[] breakRemaining,
      double tailRemaining, int brokenMask, boolean severed, int[] staggers) {
    /**
     * Null staggers become seven zeros, so a record built without stagger data still loads.
     */
    public Saved { flinchRemaining = flinchRemaining.clone(); breakRemaining = breakRemaining.clone();
      staggers = staggers == null ? new int[7] : staggers.clone(); }
    @Override public double[] flinchRemaining() { return flinchRemaining.clone(); }
    @Override public double[] breakRemaining() { return breakRemaining.clone(); }
    @Override public int[] staggers() { return staggers.clone(); }
  }

  /**
   * Both arrays are indexed by Part ordinal. A zero in SOURCE_BREAK means the part can never
   * break, which leaves only HEAD and the two arms breakable.
   */
  private static final double[] SOURCE_FLINCH = {280,480,240,240,240,240,280};
  private static final double[] SOURCE_BREAK = {280,0,480,480,0,0,0};
  private final double scale;
  private final double[] flinch = new double[7];
  private final double[] breaks = new double[7];
  private double tail;
  private int brokenMask;
  private boolean severed;
  private final int[] staggers = new int[7];

  public TigrexParts(double scale) {
    if (!Double.isFinite(scale) || scale <= 0) throw new IllegalArgumentException("Scale");
    this.scale = scale;
    reset();
  }

  private void reset() {
    for (int i = 0; i < 7; i++) { flinch[i] = SOURCE_FLINCH[i] * scale; breaks[i] = SOURCE_BREAK[i] * scale; }
    tail = 560D * scale; brokenMask = 0; severed = false;
  }

  public Hit damage(Part part, int meatId, DamageKind kind, double incoming, double partMultiplier) {
    Objects.requireNonNull(part); Objects.requireNonNull(kind);
    if (!Double.isFinite(incoming) || incoming < 0 || !Double.isFinite(partMultiplier) || partMultiplier < 0) {
      throw new IllegalArgumentException("Damage"); }
    // Example: incoming 100 with a meat value of 45 gives dealt 45, which the Hit reports as
    // bodyDamage. With partMultiplier 2 the part amount is 90, and for SLASH that same 90 also
    // wears down the tail.
    double dealt = incoming * meat(meatId, kind) / 100D;
    if (!Double.isFinite(dealt * partMultiplier)) throw new IllegalArgumentException("Overflow");
    return accepted(part, dealt, dealt * partMultiplier, kind == DamageKind.SLASH ? dealt * partMultiplier : 0);
  }

  public Hit accepted(Part part, double health, double amount, double severAmount) {
    return accepted(part, health, amount, severAmount, true);
  }

  public Hit accepted(Part part, double health, double amount, double severAmount, boolean mayStagger) {
    if (!Double.isFinite(health) || !Double.isFinite(amount) || !Double.isFinite(severAmount)
        || health < 0 || amount < 0 || severAmount < 0) {
      throw new IllegalArgumentException("Accepted part damage");
    }
    int i = part.ordinal(); boolean stagger=false, broken=false, cut=false, down=false, high=false;
    if (amount > 0) {
      // Without mayStagger the flinch counter is left alone, but break progress still counts. When
      // a counter reaches zero or below, it triggers a stagger and refills to its full scaled
      // value, and any overshoot is dropped.
      if (mayStagger) { flinch[i] -= amount; if (flinch[i] <= 0) { stagger = true; flinch[i] = SOURCE_FLINCH[i] * scale; } }
      // A part breaks only once, because the bit stays set and the counter clamps at zero.
      if (SOURCE_BREAK[i] > 0 && (brokenMask & (1 << i)) == 0) {
        breaks[i] = Math.max(0, breaks[i] - amount);
        if (breaks[i] == 0) { brokenMask |= 1 << i; broken = true; }
      }
    }
    if (stagger) {
      // On the head and tail every second stagger becomes a high one, and on other parts every
      // third. The counter then restarts at zero.
      int count = part == Part.HEAD || part == Part.TAIL ? 2 : 3;
      if (++staggers[i] >= count) { staggers[i] = 0; high = true; }
    }
    // Breaking an arm clears its stagger count and knocks the Tigrex down, unless mayStagger is
    // false.
    if ((part == Part.LEFT_ARM || part == Part.RIGHT_ARM) && broken) { staggers[i] = 0; down = mayStagger; }
    if (high && (part == Part.LEFT_ARM || part == Part.RIGHT_ARM || part == Part.LEFT_LEG || part == Part.RIGHT_LEG)) down = true;
    // Only positive sever damage counts, and only until the tail has been severed.
    if (part == Part.TAIL && severAmount > 0 && !severed) {
      tail = Math.max(0, tail - severAmount); if (tail == 0) { severed = true; cut = true; }
    }
    return new Hit(part, health, stagger, broken, cut, down, high);
  }

  /**
   * Kinds are matched by ordinal, so DamageKind must keep the same order as MonsterHitzones.Kind.
   */
  public static int meat(int id, DamageKind kind) {
    return MonsterHitzones.value("tigrex", id, 0,
        MonsterHitzones.Kind.values()[kind.ordinal()]);
  }

  /**
   * Refills only the flinch counters, leaving stagger counts, breaks and the tail unchanged.
   */
  public void resetStagger() {
    for (int i = 0; i < flinch.length; i++) flinch[i] = SOURCE_FLINCH[i] * scale;
  }

  public boolean severed() { return severed; }
  public Set<String> brokenParts() {
    Set<String> out = new LinkedHashSet<>();
    for (Part p : Part.values()) if ((brokenMask & (1 << p.ordinal())) != 0) out.add(p.name().toLowerCase(Locale.ROOT));
    if (severed) out.add("tail"); return Set.copyOf(out);
  }
  public Saved save() { return new Saved(3, flinch, breaks, tail, brokenMask, severed, staggers); }
  public void load(Saved saved) {
    Objects.requireNonNull(saved);
    if ((saved.version != 1 && saved.version != 2 && saved.version != 3)
        || saved.flinchRemaining.length != 7
        || saved.breakRemaining.length != 7
        || saved.staggers.length != 7) {
      throw new IllegalArgumentException("Parts save");
    }
    var f = saved.flinchRemaining(); var b = saved.breakRemaining();
    for (int i=0;i<7;i++) if (!Double.isFinite(f[i]) || f[i] < 0 || !Double.isFinite(b[i]) || b[i] < 0) throw new IllegalArgumentException("Parts counters");
    // 13 has bits 0, 2 and 3 set, the ordinals of HEAD, LEFT_ARM and RIGHT_ARM, so a mask that
    // flags any other part is rejected.
    if (!Double.isFinite(saved.tailRemaining) || saved.tailRemaining < 0 || (saved.brokenMask & ~13) != 0) throw new IllegalArgumentException("Parts flags");
    for (int i=0;i<7;i++) {
      // Counters are capped at this instance's scaled maximum, so state saved at a larger scale
      // cannot exceed the current thresholds. Broken parts are forced to zero.
      flinch[i] = Math.min(SOURCE_FLINCH[i] * scale, f[i]);
      breaks[i] = (saved.brokenMask & (1 << i)) != 0 ? 0 : Math.min(SOURCE_BREAK[i] * scale, b[i]);
    }
    brokenMask = saved.brokenMask; severed = saved.severed;
    tail = severed ? 0 : Math.min(560D * scale, saved.tailRemaining);
    for (int i=0;i<7;i++) {
      // In version 3 each allowed count stays below its high-stagger threshold. Versions 1 and 2
      // allow 1 for the arms, 2 for the legs and 0 for the other parts.
      int maximum = saved.version < 3 ? (i == 2 || i == 3 ? 1 : i == 4 || i == 5 ? 2 : 0)
          : (i == 0 || i == 6 ? 1 : 2);
      if (saved.staggers[i] < 0 || saved.staggers[i] > maximum)
        throw new IllegalArgumentException("Stagger counter");
      staggers[i]=saved.staggers[i];
    }
  }
}
