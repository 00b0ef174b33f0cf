/*
 * Cross-fades from the previously sampled clip to a new one whenever the caller's identity string
 * changes. Each call stores its clip, tick, rate, heading, look weight and time, and the next
 * identity change captures them as the outgoing pose. While the eased fraction is below 1, the
 * outgoing clip keeps advancing at its old rate, is turned by the heading difference, and is
 * blended into a frozen sample of the new clip.
 */
package dev.mhr.weapon.action;

import net.minecraft.util.Mth;

public final class MotionTransition {
    public record Result(ActionMotion.Clip clip, float tick, float heading,
                         float lookWeight) {}

    private String identity = "";
    private ActionMotion.Clip source, outgoing, last;
    private float sourceTick, sourceRate, lastNow, lastHeading, started;
    private float outgoingTick, outgoingRate, outgoingHeading;
    private boolean blending;
    private float lastLook, outgoingLook;

    public Result sample(String identity, ActionMotion.Clip clip, float tick,
                         float rate, float heading, float now, float transitionTicks) {
        return sample(identity, clip, tick, rate, heading, now, transitionTicks, 0);
    }

    public Result sample(String identity, ActionMotion.Clip clip, float tick,
                         float rate, float heading, float now, float transitionTicks,
                         float lookWeight) {
        return sample(identity, clip, tick, rate, heading, now, transitionTicks,
                lookWeight, false);
    }

    public Result sample(String identity, ActionMotion.Clip clip, float tick,
                         float rate, float heading, float now, float transitionTicks,
                         float lookWeight, boolean mirrored) {
        // With the same identity and rate 0, started moves forward by the elapsed time, so now
        // minus started, and with it the blend fraction, holds still while the clip is paused.
        if (identity.equals(this.identity) && rate == 0) started += Math.max(0, now - lastNow);
        if (!identity.equals(this.identity)) {
            // Mid-blend, the outgoing pose is the last blended result, which is a single frozen
            // pose, so its tick and rate are zero. Until any clip has been sampled, source is null
            // and no blend starts.
            outgoing = blending ? last : source;
            outgoingTick = blending ? 0 : sourceTick;
            outgoingRate = blending ? 0 : sourceRate;
            // Advances the outgoing tick over the time since the previous call, so it picks up
            // where it would have been at the switch.
            if (outgoing != null) outgoingTick += Math.max(0, now - lastNow) * outgoingRate;
            outgoingHeading = lastHeading;
            outgoingLook = lastLook;
            started = now;
            this.identity = identity;
        }
        // A transitionTicks value at or below zero skips the blend by forcing the fraction to 1.
        float t = transitionTicks <= 0 ? 1 : Mth.m_14036_((now - started)
                / transitionTicks, 0, 1);
        // smoothstep easing
        t = t * t * (3 - 2 * t);
        blending = outgoing != null && t < 1;
        // blend reads frame 0 only, so the current clip is frozen at its tick first.
        ActionMotion.Clip base = blending ? MotionBlend.freeze(clip, tick) : clip;
        if (blending) {
            ActionMotion.Clip incoming = MotionBlend.freeze(outgoing,
                    outgoingTick + Math.max(0, now - started) * outgoingRate);
            // The heading gap is converted to degrees, passed through Mth.m_14177_, and converted
            // back to radians before reorienting. Mirrored poses take the opposite turn.
            float difference = Mth.m_14177_((outgoingHeading - heading)
                    * 57.295776F) * 0.017453292F;
            incoming = MotionBlend.reorient(incoming, mirrored ? -difference : difference);
            base = MotionBlend.blend(incoming, base, t);
            lookWeight = Mth.m_14179_(t, outgoingLook, lookWeight);
        } else {
            // Dropping the outgoing clip keeps a finished blend from resuming if a later call
            // passes a larger transitionTicks.
            outgoing = null;
        }
        source = clip;
        sourceTick = tick;
        sourceRate = rate;
        last = base;
        lastNow = now;
        lastHeading = heading;
        lastLook = lookWeight;
        // The blended clip holds a single frozen pose, so the reported tick is 0 while blending.
        return new Result(base, blending ? 0 : tick, heading, lookWeight);
    }
}
