/*
 * Computes the mount leap position as a pure function of progress, easing the horizontal and
 * vertical motion separately with the same clamped smoothstep.
 */
package dev.mhr.hunting;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Eased arc from a start point up over a crest and down onto a target point. */
public final class MountPath {
    public static final int TICKS = 36;
    private MountPath() {}

    /**
     * Clamps to [0,1] and then applies 3t² − 2t³, so the curve starts and ends with zero slope;
     * 0.5 maps to 0.5.
     */
    public static float smooth(float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Horizontal travel eases between progress 0.24 and 0.82, holding at the origin before and the
     * destination after. Height climbs from 0.1 to a roof 0.7 above the higher endpoint, reaching
     * it exactly at 0.62, then falls to the destination's height by 0.92, so the two halves meet
     * without a jump. At progress 0.5, the horizontal fraction is smooth(0.448) ≈ 0.42, and the
     * height is about 0.86 of the way from the origin to the roof.
     */
    public static Vec3 position(Vec3 origin, Vec3 destination, float progress) {
        float t = Mth.m_14036_(progress, 0F, 1F);
        float x = smooth((t - .24F) / .58F);
        double roof = Math.max(origin.f_82480_, destination.f_82480_) + .7D;
        double y = t < .62F ? Mth.m_14139_(smooth((t - .1F) / .52F), origin.f_82480_, roof)
                : Mth.m_14139_(smooth((t - .62F) / .3F), roof, destination.f_82480_);
        return new Vec3(Mth.m_14139_(x, origin.f_82479_, destination.f_82479_),
                y, Mth.m_14139_(x, origin.f_82481_, destination.f_82481_));
    }
}
