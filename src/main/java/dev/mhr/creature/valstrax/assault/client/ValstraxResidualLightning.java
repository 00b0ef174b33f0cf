/*
 * Draws the crackling strands around a dragon-energy blast as camera-facing ribbon quads rebuilt
 * every frame. render derives timing, size and positions from the energy entity, then walks six
 * jagged strands of seven segments each, with one fork per strand, handing each piece to ribbon.
 * All randomness comes from noise, a pure hash of the entity's UUID bits, an epoch counter and an
 * id, so the shape holds steady between frames and only reshuffles when the epoch changes.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class ValstraxResidualLightning {
    private static final ResourceLocation BOLT =
        new ResourceLocation("mhr", "textures/effect/valstrax/beam_lightning.png");

    static void render(ValstraxDragonEnergy e, float partial, PoseStack stack, MultiBufferSource buffers) {
        float age = e.effectAge(partial);
        // Charge ramps from 0 to 1 over the warning period and brightens every strand; the max(1,
        // ...) keeps a zero warning time from dividing by zero.
        float charge = Math.min(1.0F, age / Math.max(1, e.warningTicks()));
        // Radius is clamped to 0.35..8; for example radius 4 gives strand reach between 1.8 and
        // 3.48 and a ribbon width of 0.155.
        double radius = Math.max(0.35, Math.min(8.0, e.blastRadius()));
        // All geometry is relative to the entity's interpolated render position, so the effect
        // offset and the camera are both shifted by it.
        Vec3 offset = e.effectPosition(partial).m_82546_(e.m_20318_(partial));
        Vec3 axis = e.blastEnd().m_82546_(e.m_20182_());
        double length = axis.m_82553_();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(e.m_20318_(partial));
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.glow(BOLT));
        // The epoch advances every two thirds of a tick (age times 1.5, truncated), which is how
        // often the hash inputs change and the bolts jump to a new shape.
        int epoch = (int) (age * 1.5F);

        int strands = 6;

        long seed = e.m_20148_().getLeastSignificantBits();
        for (int strand = 0; strand < strands; strand++) {
            // Strands start a sixth of a turn apart and the hash turns each by up to a fifth of a
            // turn more.
            double angle = ((double) strand / strands + noise(seed, epoch, strand) * 0.2)
                    * Math.PI * 2.0;
            double reach = radius * (0.45 + 0.42 * noise(seed, epoch, strand + 9));
            // Each strand's hub sits at a hashed fraction of the way along the blast axis; when
            // the axis is shorter than 0.01 every hub falls on the effect position.
            Vec3 center = offset.m_82549_(axis.m_82490_(
                    length < 0.01 ? 0.0 : noise(seed, epoch, strand + 20)));
            Vec3 previous = center.m_82520_(
                    Math.cos(angle) * reach * 0.20, 0.09, Math.sin(angle) * reach * 0.20);
            for (int segment = 1; segment <= 7; segment++) {
                double t = segment / 7.0;
                // Sideways jitter is centred on zero, within plus or minus 0.21 of the radius, and
                // is applied perpendicular to the strand's heading.
                double side = (noise(seed, epoch, strand * 31 + segment) - 0.5) * radius * 0.42;
                // Height follows sin(t times pi), so each strand arches to its peak midway and
                // returns to the 0.09 base at its tip.
                Vec3 next = center.m_82520_(Math.cos(angle) * reach * t - Math.sin(angle) * side,
                        0.09 + Math.sin(t * Math.PI) * radius
                                * (0.10 + 0.15 * noise(seed, epoch, strand + 45)),
                        Math.sin(angle) * reach * t + Math.cos(angle) * side);
                ribbon(out, stack, previous, next, camera, (float) (0.055 + radius * 0.025),
                        0.65F + charge * 0.30F);
                // At the midway joint a shorter, thinner and dimmer fork branches 0.8 radians off
                // the strand's heading.
                if (segment == 4) {
                    Vec3 fork = next.m_82520_(Math.cos(angle + 0.8) * radius * 0.25,
                            0.08, Math.sin(angle + 0.8) * radius * 0.25);
                    ribbon(out, stack, next, fork, camera, 0.045F, 0.55F);
                }
                previous = next;
            }
        }
    }

    // Stateless hash of (seed, epoch, id) mapped to [0, 1).
    private static double noise(long seed, int epoch, int id) {
        // The inputs are mixed with fixed odd multipliers and xor-shifts; the final shift keeps
        // the top 53 bits, so scaling by 2^-53 gives an exact double below 1.
        long x = seed + epoch * -7046029254386353131L + id * 7146057691288625177L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        return ((x ^ (x >>> 31)) >>> 11) * 0x1.0p-53;
    }

    private static void ribbon(
            VertexConsumer out, PoseStack stack, Vec3 a, Vec3 b, Vec3 camera,
            float width, float alpha) {
        // The half-width vector is perpendicular both to the segment and to the line from its
        // midpoint to the camera, so the quad faces the viewer.
        Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(a.m_165921_(b, .5))).m_82541_().m_82490_(width);
        // When the segment points straight at the camera that cross product vanishes, so a fixed X
        // offset keeps the quad from collapsing to a line.
        if (side.m_82556_() < 1.0e-10) side = new Vec3(width, 0, 0);
        // Corners run a minus side, a plus side, b plus side, b minus side, matched to u 0,1,1,0
        // and v 0,0,1,1 in the loop below.
        Vec3[] q = {a.m_82546_(side), a.m_82549_(side), b.m_82549_(side), b.m_82546_(side)};
        for (int i = 0; i < 4; i++) {
            out.m_252986_(stack.m_85850_().m_252922_(), (float) q[i].f_82479_, (float) q[i].f_82480_, (float) q[i].f_82481_)
                .m_85950_(1, .16F, .25F, alpha).m_7421_(i == 0 || i == 3 ? 0 : 1, i < 2 ? 0 : 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
        }
    }
}
