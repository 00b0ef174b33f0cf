/*
 * Picks grounded turn clips by clip id and derives turn and stride measures from root motion
 * sampled on the shared ValstraxAssaultRig. A Turn blends two neighbouring turn clips: it
 * stretches both to one blended duration and samples them at the same phase, so their heading and
 * vertical travel stay in step. Turns can be rebuilt from saved tag fields with read.
 */
package dev.mhr.creature.valstrax.assault;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3f;

/** Grounded turn selection and clip-derived locomotion measures. */
public final class ValstraxLocomotion {
    /** Blend of two turn clips: {@code lower} covers the smaller angle, {@code clip} the larger, mixed by {@code weight}. */
    public record Turn(String clip, String lower, float weight, boolean mirror, float angle) {
        /**
         * Linear mix of the two clip lengths; lower 2.0 s, clip 3.0 s and weight 0.4 give 2.4 s.
         */
        public float duration() {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            return rig.duration(lower) + (rig.duration(clip) - rig.duration(lower)) * weight;
        }

        /**
         * Maps seconds to a phase of the blended duration, clamped to [0, 1], and samples each
         * clip at that phase so both reach their ends together.
         */
        public float heading(float seconds) {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            float phase = Math.max(0.0F, Math.min(1.0F, seconds / duration()));
            float low = rig.sourceHeading(lower, phase * rig.duration(lower), mirror);
            return low + (rig.sourceHeading(clip, phase * rig.duration(clip), mirror) - low) * weight;
        }

        /**
         * Same phase mapping as heading, applied to vertical root travel.
         */
        public float vertical(float seconds) {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            float phase = Math.max(0.0F, Math.min(1.0F, seconds / duration()));
            float low = rig.verticalTravel(lower, phase * rig.duration(lower), false);
            return low + (rig.verticalTravel(clip, phase * rig.duration(clip), false) - low)
                    * weight;
        }
    }

    /** Picks the combat turn blend for a heading change in degrees. */
    public static Turn turn(float delta, boolean wings) {
        return turn(delta, wings, true);
    }

    public static Turn turn(float delta, boolean wings, boolean combat) {
        // Clip ids start at 151 with wings and at 97 without, plus 6 for non-combat turns.
        int base = (wings ? 151 : 97) + (combat ? 0 : 6);
        float degrees = Math.max(0.0F, Math.min(180.0F, Math.abs(delta)));
        int segment = degrees > 90.0F ? 1 : 0;
        // Worked case: delta −120, no wings, combat gives base 97, segment 1, lower clip 98, clip
        // 99, weight 30/90 ≈ 0.33 and mirror true. At exactly 90° the weight is 1 on clip base +
        // 1, which matches where segment 1 starts.
        return new Turn(clip(base + segment + 1), clip(base + segment), (degrees - segment * 90)
                / 90.0F, delta < 0.0F, delta);
    }

    private static String clip(int id) {
        // Zero-pads the id to five digits after the em086_05_ prefix.
        return String.format(Locale.ROOT, "em086_05_%05d", id);
    }

    public static Turn read(CompoundTag tag) {
        // Returns null unless the TurnLower key check passes; the other fields come from
        // LocomotionClip, TurnWeight, LocomotionMirror and TurnDelta.
        return tag.m_128441_("TurnLower") ? new Turn(tag.m_128461_("LocomotionClip"),
                tag.m_128461_("TurnLower"), tag.m_128457_("TurnWeight"),
                tag.m_128471_("LocomotionMirror"), tag.m_128457_("TurnDelta")) : null;
    }

    /** Heading progress through a clip in [0, 1], or time progress when the clip barely turns. */
    public static float progress(String clip, float seconds, boolean mirror) {
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        float start = rig.sourceHeading(clip, 0.0F, mirror);
        float end = rig.sourceHeading(clip, rig.duration(clip), mirror);
        // If the heading changes by less than 0.001 over the clip, dividing by that change would
        // blow up, so elapsed time divided by duration is used instead.
        if (Math.abs(end - start) < 0.001F) return Math.max(0.0F, Math.min(1.0F,
                seconds / rig.duration(clip)));
        // With a start of 0, an end of 90 and a heading of 45 at seconds, progress is 0.5; the
        // result is clamped to [0, 1].
        return Math.max(0.0F, Math.min(1.0F, (rig.sourceHeading(clip, seconds, mirror) - start)
                / (end - start)));
    }

    /** Locomotion seconds needed to advance one block. */
    public static float secondsPerBlock(String clip) {
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        float duration = rig.duration(clip);
        Vector3f travel = rig.rootTravel(clip, duration);
        // Horizontal root travel over one full cycle, converted to blocks; a 1.2 s clip that
        // covers 3 blocks gives 0.4 s per block.
        float distance = (float)Math.hypot(travel.x, travel.z) * ValstraxAssaultRig.MODEL_SCALE;
        if (distance < 0.001F) throw new IllegalArgumentException("No locomotion stride: " + clip);
        return duration / distance;
    }

    /**
     * Static helpers only; no instances.
     */
    private ValstraxLocomotion() {}
}
