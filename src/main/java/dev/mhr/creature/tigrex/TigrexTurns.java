/*
 * Maps a requested turn angle to two neighbouring turn clips and a blend weight, then uses that
 * blend for the sampled pose, the root translation between two times and the root yaw between two
 * times. All three work from the same clip pair and weight and take time as fractions of each
 * clip's length.
 */
package dev.mhr.creature.tigrex;

import java.util.Locale;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Blends two adjacent turn clips by turn depth (one clip step per 90
    degrees), mirrored for negative angles, and derives pose, root travel
    and root yaw from the blend. */
public final class TigrexTurns {
    private record Blend(String first, String second, float weight, boolean mirrored) {}

    /**
     * Depth is the angle in 90-degree steps capped at 2, and the pair starts at offset 0 or 1 from
     * base; e.g. 135 degrees gives depth 1.5, clips base+1 and base+2 at weight 0.5, while 90
     * gives weight 0 on base+1 and 180 or more gives weight 1 on base+2.
     */
    private static Blend clips(boolean quick, float requested) {
        int base = quick ? 97 : 85;
        float depth = Mth.m_14036_(Math.abs(requested) / 90.0F, 0.0F, 2.0F);
        int first = Math.min(1, (int) depth);
        return new Blend(
                "em042_00_" + String.format(Locale.ROOT, "%05d", base + first),
                "em042_00_" + String.format(Locale.ROOT, "%05d", base + first + 1),
                depth - first,
                requested < 0.0F);
    }

    /**
     * Scales the clip's duration by the fraction; fractions outside 0 to 1 clamp to the clip's
     * ends.
     */
    private static double time(String clip, double fraction) {
        return TigrexEntity.RIG.duration(clip) * Mth.m_14008_(fraction, 0, 1);
    }

    public static TigrexRig.Pose pose(boolean quick, float requested, double elapsed) {
        Blend b = clips(quick, requested);
        TigrexRig rig = TigrexEntity.RIG;
        return rig.blend(rig.sampleRuntime(b.first(), time(b.first(), elapsed), false, b.mirrored()),
                rig.sampleRuntime(b.second(), time(b.second(), elapsed), false, b.mirrored()), b.weight());
    }

    public static Vector3f travel(boolean quick, float requested, double from, double to) {
        Blend b = clips(quick, requested);
        TigrexRig rig = TigrexEntity.RIG;
        Vector3f first = rig.rootDelta(b.first(), time(b.first(), from), time(b.first(), to), false, b.mirrored());
        Vector3f second = rig.rootDelta(b.second(), time(b.second(), from), time(b.second(), to), false, b.mirrored());
        return first.lerp(second, b.weight());
    }

    /** Mirror-aware root yaw, matching an authored clip exactly at the
        90 and 180 degree boundaries. */
    public static float yaw(boolean quick, float requested, double from, double to) {
        Blend b = clips(quick, requested);
        TigrexRig rig = TigrexEntity.RIG;
        return Mth.m_14179_(b.weight(),
                rig.rootTurn(b.first(), time(b.first(), from), time(b.first(), to), b.mirrored()),
                rig.rootTurn(b.second(), time(b.second(), from), time(b.second(), to), b.mirrored()));
    }

    private TigrexTurns() {}
}
