/*
 * Finds a yaw at which a width by height by width box, placed at offset from an origin and turned
 * about the vertical axis, touches one of the sampled volumes. target builds that box as a
 * CombatVolume from a translate, rotate, shift and scale matrix. solve keeps the current yaw when
 * the box already touches a sample. Otherwise it computes, for each sample that passes cheap
 * height and reach filters, the yaw that swings the offset's direction onto the sample's centre.
 * It returns the smallest wrapped turn within maxTurn that really intersects, or NaN when none
 * does.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatVolume;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Yaw-only solver that turns a contact volume onto sampled geometry. */
public final class ContactFacing {
    private static CombatVolume target(Vec3 offset, float width, float height, float yaw, Vec3 used) {
        // Translates to used, rotates by yaw in radians about Y, shifts by offset less half the
        // width in x and z so that offset marks the footprint centre, then scales by width,
        // height, width; part index is -1.
        return new CombatVolume(-1, Vec3.f_82478_, new Matrix4f()
                .translation((float) used.f_82479_, (float) used.f_82480_, (float) used.f_82481_)
                .rotateY((float) Math.toRadians(yaw)).translate((float) offset.f_82479_ - width / 2.0F, (float) offset.f_82480_, (float) offset.f_82481_ - width / 2.0F).scale(width, height, width));
    }

    /** Returns the current yaw if already in contact, the yaw of the smallest allowed turn reaching contact, or NaN. */
    public static float solve(List<CombatVolume> samples, Vec3 offset, float width, float height, float currentYaw, float maxTurn) {
        // Delegates with Vec3.f_82478_ as the origin.
        return solve(samples, offset, width, height, currentYaw, maxTurn, Vec3.f_82478_);
    }

    /** Solves relative to the given origin position. */
    public static float solve(List<CombatVolume> samples, Vec3 offset, float width, float height, float currentYaw, float maxTurn, Vec3 used) {
        // Width and height must be positive and finite, yaw finite, and maxTurn within 0 to 180
        // degrees.
        if (width <= 0.0F || height <= 0.0F || !Float.isFinite(width) || !Float.isFinite(height)
                || !Float.isFinite(currentYaw) || !Float.isFinite(maxTurn) || maxTurn < 0.0F || maxTurn > 180.0F)
            throw new IllegalArgumentException("Contact aim dimensions");
        CombatVolume actual = target(offset, width, height, currentYaw, used);
        for (CombatVolume volume : samples) if (volume.intersects(actual)) return currentYaw;
        double range = offset.m_165924_();
        float targetYaw = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
        // best stays NaN when no sample passes every check.
        float best = Float.NaN; float cost = Float.POSITIVE_INFINITY;
        for (CombatVolume volume : samples) {
            AABB bounds = volume.bounds();
            // Skips samples whose bounds lie outside the vertical span that starts at offset.y
            // plus used.y and rises by height.
            if (bounds.f_82292_ < offset.f_82480_ + used.f_82480_ || bounds.f_82289_ > offset.f_82480_ + used.f_82480_ + height) continue;
            Vec3 center = bounds.m_82399_().m_82546_(used);
            // Slack for the reach test: half the hypotenuse of two of the sample's extents, plus
            // the box width.
            double radius = Math.hypot(bounds.m_82362_(), bounds.m_82385_()) / 2.0 + width;
            // Skips samples whose centre's m_165924_ differs from the offset's by more than
            // radius, and centres whose m_165925_ is below 1e-8.
            if (Math.abs(center.m_165924_() - range) > radius || center.m_165925_() < 1.0e-8) continue;
            // Example: offset (0, 0, 2) gives targetYaw 0, and a centre at (-2, y, 0) gives
            // atan2(2, 0) = 90, so the candidate yaw is -90.
            float yaw = targetYaw - (float) Math.toDegrees(Math.atan2(-center.f_82479_, center.f_82481_));
            float change = Math.abs(Mth.m_14177_(yaw - currentYaw));
            // The earlier tests only filter, so the candidate still has to intersect; the strict
            // less-than keeps the first sample on ties.
            if (change <= maxTurn && change < cost && volume.intersects(target(offset, width, height, yaw, used))) { best = yaw; cost = change; }
        }
        return best;
    }

    private ContactFacing() { }
}
