/*
 * Tracks damage for the nine parts listed in NAMES. A running total sets each part's break level,
 * capped by MAX_BREAKS. A stagger accumulator empties each time it reaches its threshold, and a
 * separate accumulator severs the tail once. The damage overloads all end in the eight-argument
 * form. The defaults are canReact true and chestBreakAllowed true, and cutting hits use dealt as
 * sever damage. snapshot and restore copy the whole state.
 */
package dev.mhr.creature.valstrax.combat;

import java.util.Arrays;

public final class ValstraxPartState {
    public static final String[] NAMES = {"head","body","left_wing","right_wing","left_foreleg","right_foreleg","tail","hindlegs","chest"};
    /**
     * Tail (6) and hindlegs (7) never break; the head can break twice.
     */
    private static final int[] MAX_BREAKS = {2,1,1,1,1,1,0,0,1};
    private final float[] total = new float[9], stagger = new float[9];
    private final int[] levels = new int[9];
    private float cutTail;
    private boolean severed;

    public record Result(boolean staggered, boolean newlyBroken, boolean newlySevered, int breakLevel) {}

    public Result damage(int part, float dealt, boolean cutting, float staggerThreshold,
            float breakThreshold, float severThreshold) {
        return damage(part, dealt, cutting, staggerThreshold, breakThreshold, severThreshold, true);
    }

    public Result damage(int part, float dealt, boolean cutting, float staggerThreshold,
            float breakThreshold, float severThreshold, boolean canReact) {
        return damage(part, dealt, cutting ? dealt : 0.0F, staggerThreshold, breakThreshold,
                severThreshold, canReact);
    }

    public Result damage(int part, float dealt, float severDamage, float staggerThreshold,
            float breakThreshold, float severThreshold, boolean canReact) {
        return damage(part, dealt, severDamage, staggerThreshold, breakThreshold,
                severThreshold, canReact, true);
    }

    public Result damage(int part, float dealt, float severDamage, float staggerThreshold,
            float breakThreshold, float severThreshold, boolean canReact,
            boolean chestBreakAllowed) {
        // Rejected input changes nothing and reports the current level, or 0 for an out-of-range
        // part. A hit with dealt 0 but positive severDamage is still accepted.
        if (part < 0 || part >= 9 || !Float.isFinite(dealt) || dealt < 0.0F
                || !Float.isFinite(severDamage) || severDamage < 0.0F
                || severDamage <= 0.0F && dealt <= 0.0F || !positive(staggerThreshold)
                || !positive(breakThreshold) || !positive(severThreshold)) {
            return new Result(false, false, false, part >= 0 && part < 9 ? levels[part] : 0);
        }
        // A sum that overflows to infinity is held at Float.MAX_VALUE.
        total[part] = Math.min(Float.MAX_VALUE, total[part] + dealt);
        // While the chest is unbroken and breaking is not allowed, its total is held just below
        // one break: with a threshold of 300, a total of 450 becomes 299.
        if (part == 8 && !chestBreakAllowed && levels[part] == 0) {
            total[part] = Math.min(total[part], Math.max(0.0F, breakThreshold - 1.0F));
        }
        // Sum in double so the threshold check is not thrown off by float overflow.
        double accumulated = (double) stagger[part] + dealt;
        // Stagger 80 plus 30 against a threshold of 100 flinches and resets to 0. A hit that
        // cannot react clears the accumulator and never flinches.
        boolean flinch = dealt > 0.0F && canReact && accumulated >= staggerThreshold;
        stagger[part] = !canReact ? 0.0F : (float) (flinch ? 0.0 : accumulated);
        int old = levels[part];
        // A total of 650 with a threshold of 300 gives floor(2.17) = 2, capped at 1 for every part
        // except the head.
        levels[part] = Math.min(MAX_BREAKS[part], (int) Math.floor(total[part] / breakThreshold));
        boolean cut = false;

        // Only the tail accumulates sever damage, and only until it is severed. newlySevered is
        // true just on the call that crosses the threshold.
        if (part == 6 && Float.isFinite(severDamage) && severDamage > 0.0F && !severed) {
            cutTail = Math.min(Float.MAX_VALUE, cutTail + severDamage);
            if (cutTail >= severThreshold) {
                severed = true;
                cut = true;
            }
        }
        return new Result(flinch, levels[part] > old, cut, levels[part]);
    }

    private static boolean positive(float n) { return Float.isFinite(n) && n > 0.0F; }

    public void resetStagger() { Arrays.fill(stagger, 0.0F); }
    public int level(int part) { return levels[part]; }
    public boolean severed() { return severed; }
    /**
     * Bit i is set for each part with a break level above 0: a broken head and right wing give
     * bits 0 and 3, which is 9.
     */
    public int brokenMask() {
        int mask=0; for(int i=0;i<9;i++) if(levels[i]>0) mask|=1<<i; return mask;
    }

    public record Snapshot(float[] total,float[] stagger,int[] levels,float cutTail,boolean severed){}
    /**
     * Clones the arrays, so later damage does not alter the snapshot.
     */
    public Snapshot snapshot(){return new Snapshot(total.clone(),stagger.clone(),levels.clone(),cutTail,severed);}
    public void restore(Snapshot s){
        if(s==null||s.total==null||s.stagger==null||s.levels==null||s.total.length!=9||s.stagger.length!=9||s.levels.length!=9)throw new IllegalArgumentException("Part snapshot dimensions");
        // Clamp restored values to finite, non-negative amounts and valid break levels.
        for(int i=0;i<9;i++){total[i]=finiteNonnegative(s.total[i]);stagger[i]=finiteNonnegative(s.stagger[i]);
            levels[i]=Math.max(0,Math.min(MAX_BREAKS[i],s.levels[i]));}
        // severed is copied as given and is not checked against cutTail.
        cutTail=finiteNonnegative(s.cutTail); severed=s.severed;
    }
    private static float finiteNonnegative(float v){return Float.isFinite(v)?Math.max(0.0F,v):0.0F;}
}
