/*
 * Works out whether a delayed release falls inside one step and where. The step is measured on the
 * age clock or the time clock, as motionClock chooses, and the result is the age at release plus
 * the fraction of the step that had passed.
 */
package dev.mhr.vfx;

public record NodeEmitterClock(float startedAge, double startedTime, float after, boolean motionClock) {
    public NodeEmitterClock { if (!Float.isFinite(startedAge) || !Double.isFinite(startedTime) || !Float.isFinite(after) || after < 0) throw new IllegalArgumentException("Emitter release clock"); }
    public record Sample(float age, float partial){}
    /** Gaps longer than one tick, or running backwards, cannot be interpolated and throw. */
    public Sample release(float fromAge, float toAge, double fromTime, double toTime) {
        double start = motionClock ? fromAge : fromTime, end = motionClock ? toAge : toTime, release = (motionClock ? startedAge : startedTime) + after;
        // Null means the release comes after this step.
        if (end < release) return null;
        if (release < start - 0.00001 || toTime - fromTime > 1.001 || end < start || toTime < fromTime) throw new IllegalArgumentException("Missed emitter release; historical position unavailable");
        // Example: start 10, end 11, release 10.25 gives fraction 0.25; a step of zero length
        // gives 1.
        float fraction = end > start ? (float)Math.max(0, Math.min(1, (release - start)/(end - start))) : 1;
        return new Sample(fromAge + (toAge - fromAge) * fraction, fraction);
    }
    public static float fraction(float from, float to, float at) { return to <= from ? 1 : Math.max(0, Math.min(1, (at - from) / (to - from))); }
}
