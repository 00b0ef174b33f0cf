/*
 * Builds a capsule mesh of 14 rings of 24 points around the segment from capsuleStart to
 * capsuleEnd, with positions made relative to entityOrigin. It then emits either one quad per mesh
 * cell or two line segments per cell, depending on lines.
 */
package dev.mhr.combat.rig.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.CombatVolume;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Capsule wireframe / outline vertices for rounded contact volumes only. */
public final class RoundedContactDebug {
    private RoundedContactDebug() {}

    public static void draw(PoseStack stack, VertexConsumer vertices, CombatVolume volume, Vec3 entityOrigin, boolean lines) {
        Vec3 axis = volume.capsuleEnd().m_82546_(volume.capsuleStart());
        // A zero-length segment has no direction, so the axis falls back to +Y.
        axis = axis.m_82556_() < 1e-12 ? new Vec3(0,1,0) : axis.m_82541_();
        // Z is used as the helper when the axis's x component exceeds 0.9 in magnitude, and X
        // otherwise, so the helper is never nearly parallel to the axis when side and up are
        // derived from it.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82479_) > 0.9 ? new Vec3(0,0,1) : new Vec3(1,0,0)).m_82541_();
        Vec3 up = axis.m_82537_(side);
        Vec3[][] rings = new Vec3[14][24];
        double r = volume.capsuleRadius();
        for (int lat = 0; lat < 14; lat++) {
            // Rings 0 to 6 run from -90° to 0° in 15° steps around the start point, and rings 7 to
            // 13 run from 0° to 90° around the end point. Rings 6 and 7 are both at the equator,
            // so the band between them forms the cylinder.
            double latitude = lat < 7 ? -Math.PI/2 + lat * Math.PI / 12.0 : (lat - 7) * Math.PI / 12.0;
            // At -90°, for example, the ring centre lies one radius before the start point, along
            // the axis.
            Vec3 centre = (lat < 7 ? volume.capsuleStart() : volume.capsuleEnd()).m_82546_(entityOrigin).m_82549_(axis.m_82490_(Math.sin(latitude) * r));
            for (int lon = 0; lon < 24; lon++) {
                // Longitudes are 15° apart and scaled by cos(latitude), so the first and last
                // rings collapse to a single point.
                double x = Math.cos(lon * Math.PI / 12.0) * Math.cos(latitude) * r;
                double y = Math.sin(lon * Math.PI / 12.0) * Math.cos(latitude) * r;
                rings[lat][lon] = centre.m_82549_(side.m_82490_(x)).m_82549_(up.m_82490_(y));
            }
        }
        // Thirteen bands join consecutive rings, and next wraps index 23 back to 0 to close each
        // ring.
        for (int lat = 0; lat < 13; lat++) {
            for (int lon = 0; lon < 24; lon++) {
                int next = (lon + 1) % 24;
                if (lines) {
                    line(stack, vertices, rings[lat][lon], rings[lat][next]);
                    line(stack, vertices, rings[lat][lon], rings[lat + 1][lon]);
                } else {
                    Vec3[] quad = {rings[lat][lon], rings[lat][next], rings[lat + 1][next], rings[lat + 1][lon]};
                    for (var p : quad) vertices.m_252986_(stack.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(255,255,255,255).m_7421_(0.5f,0.5f).m_5752_();
                }
            }
        }
    }

    /**
     * Segments are always emitted in a fixed red with a unit direction as the normal, transformed
     * by the stack's normal matrix.
     */
    private static void line(PoseStack stack, VertexConsumer vertices, Vec3 a, Vec3 b) {
        var n = b.m_82546_(a);
        // This skips segments along the collapsed pole rings, where every point coincides.
        if (n.m_82556_() < 1.0e-12) return;
        n = n.m_82541_();
        Vector3f normal = new Vector3f((float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_);
        stack.m_85850_().m_252943_().transform(normal);
        for (Vec3 p : new Vec3[]{a, b}) vertices.m_252986_(stack.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(255,40,25,255).m_5601_(normal.x, normal.y, normal.z).m_5752_();
    }
}
