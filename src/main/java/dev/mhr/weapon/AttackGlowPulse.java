/*
 * Computes a glow strength between 0 and 1 over a bounded time window. begin starts a pulse at a
 * given time, and intensity samples it: it eases up, holds at 1, then eases back to 0.
 */
package dev.mhr.weapon;

/** Timed visual pulse for an attack. */
public final class AttackGlowPulse {
    private double start;
    private float duration;
    private float initial;
    private boolean active;

    public void begin(double now, float durationTicks) {
        // This is sampled before start moves, so a restart rises from the glow already showing
        // rather than from zero.
        this.initial = intensity(now);
        this.start = now;
        this.duration = Float.isFinite(durationTicks) ? Math.max(2F, Math.min(100F, durationTicks)) : 6F;
        this.active = true;
    }

    public float intensity(double now) {
        if (!active) return 0F;
        double age = now - start;
        if (age < 0D || age >= duration) return 0F;
        float rise = Math.min(1.5F, duration * .2F);
        float fall = Math.min(6F, duration * .45F);
        if (age < rise) return initial + (1F - initial) * smooth((float) age / rise);
        if (age > duration - fall) return 1F - smooth((float) (age - duration + fall) / fall);
        return 1F;
    }

    public void clear() { active = false; initial = 0F; }

    private static float smooth(float value) { return value * value * (3F - 2F * value); }
}
