package dev.mhr.creature.valstrax.assault;

/** Smooths the server locomotion clock between ticks for display. */
public final class ValstraxLocomotionClock {
    /**
     * Any action id other than Long.MIN_VALUE resets on its first tick.
     */
    private long generation = Long.MIN_VALUE;
    private float previous;
    private float current;

    public void tick(long action, float sample, float rate) {
        if (generation != action) {
            generation = action;
            // A new action snaps to the sample, with no interpolation across actions.
            previous = current = sample;
            return;
        }
        previous = current;
        // Predict locally so the view slope remains continuous; cap its excess
        // at two authoritative intervals so hard speed changes converge.
        float step = Math.max(0.0F, rate + (sample - current) * 0.25F);
        // The clock never runs backward and never exceeds sample plus two rates; for example rate
        // 0.05, sample 1.0 and current 0.9 give 0.975.
        current = Math.max(previous, Math.min(sample + rate * 2.0F,
                current + Math.min(rate * 2.0F, step)));
    }

    public float seconds(long action, float sample, float partial) {
        // Unseen actions fall back to the raw sample.
        return generation == action
                ? previous + (current - previous) * Math.max(0.0F, Math.min(1.0F, partial))
                : sample;
    }
}
