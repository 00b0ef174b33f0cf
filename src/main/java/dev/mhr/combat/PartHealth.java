/*
 * Keeps cumulative damage, a stagger meter and a broken-part bitmask for each entry of NAMES,
 * whose order gives each part its index and mask bit; save and load round-trip these through one
 * tag with per-name keys.
 */
package dev.mhr.combat;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/** Per-part damage and stagger totals in a stable rig-part order. */
public final class PartHealth {
    public static final String[] NAMES = {"head", "neck", "body", "left_wing", "right_wing", "left_leg", "right_leg", "tail"};
    private final float[] total = new float[NAMES.length];
    private final float[] stagger = new float[NAMES.length];
    private int brokenMask;

    public Result damage(int index, float amount, float threshold, boolean breakable, boolean leg) {
        // An invalid index, a non-finite or non-positive amount, or a non-positive threshold
        // returns an all-false result and changes nothing.
        if (index < 0 || index >= NAMES.length || !Float.isFinite(amount) || amount <= 0 || threshold <= 0) return new Result(false, false, false);
        total[index] += amount; stagger[index] += amount;
        // Modulo keeps the overflow: with threshold 50, a stagger of 40 plus 30 flinches and
        // leaves 20.
        boolean flinch = stagger[index] >= threshold; if (flinch) stagger[index] %= threshold;
        // A part breaks only once, when its total reaches twice the threshold; topple means a
        // flinch on a leg.
        boolean broke = breakable && total[index] >= threshold * 2 && (brokenMask & (1 << index)) == 0;
        if (broke) brokenMask |= 1 << index;
        return new Result(broke, flinch, flinch && leg);
    }
    public void resetStagger() { Arrays.fill(stagger, 0); }
    public int brokenMask() { return brokenMask; }
    public float damage(int index) { return total[index]; }
    public void save(CompoundTag tag) {
        tag.m_128405_("Broken", brokenMask);
        for (int i=0;i<NAMES.length;i++) { tag.m_128350_("Total_"+NAMES[i], total[i]); tag.m_128350_("Stagger_"+NAMES[i], stagger[i]); }
    }
    public void load(CompoundTag tag) {
        // The mask is cut to the eight NAMES bits, and non-finite or negative values load as zero.
        brokenMask = tag.m_128451_("Broken") & ((1<<NAMES.length) - 1);
        for (int i=0;i<NAMES.length;i++) {
            float totalValue = tag.m_128457_("Total_"+NAMES[i]); float staggerValue = tag.m_128457_("Stagger_"+NAMES[i]);
            total[i] = Float.isFinite(totalValue) ? Math.max(0, totalValue) : 0; stagger[i] = Float.isFinite(staggerValue) ? Math.max(0, staggerValue) : 0;
        }
    }
    public record Result(boolean newlyBroken, boolean staggered, boolean topple) {}
}
