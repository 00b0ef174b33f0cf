/*
 * Computes a smoothed camera anchor while the local player rides a controlled mount. pivot is the
 * per-frame entry: when riding is inactive it clears state and returns null, otherwise it eases
 * height and distance toward the controller's targets using wall-clock time, then blends from the
 * camera entity's eye point toward a point above the mount by eased boarding progress. distance
 * returns the smoothed value only while a mount is remembered. All state is static and shared, and
 * reset clears it.
 */
package dev.mhr.client;

import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Presentation-only state for the rider's focus and the mount framing. */
public final class RidingCamera {
    /**
     * Non-null only between a riding pivot call and the next reset, which is what distance checks.
     */
    private static Entity mount;

    private static double height, distance;

    private static long lastFrame;

    public static boolean active(final Entity entity) {
        final RideController controller = entity == null ? null : RideControllers.of(entity.m_20202_());
        return entity == Minecraft.m_91087_().f_91074_ && controller != null && controller.controlled();
    }

    /** Returns a temporary eye anchor, or {@code null} when the viewer is not riding. */
    public static Vec3 pivot(final Entity camera, final float partial) {
        if (!active(camera)) {
            reset();
            return null;
        }

        final RideController controller = RideControllers.of(camera.m_20202_());
        final LivingEntity mount = controller.entity();
        final long now = System.nanoTime();
        // Seconds since the last call, clamped to 0..0.1; the first call after reset uses 0 so
        // nothing jumps.
        final double dt = lastFrame == 0L ? 0D
                : Mth.m_14008_((now - lastFrame) * 0.000_000_001D, 0D, 0.1D);
        final double targetHeight = controller.cameraHeight();
        final double targetDistance = controller.cameraDistance();
        // A new mount snaps height and distance straight to their targets.
        if (RidingCamera.mount != mount) {
            height = targetHeight;
            distance = targetDistance;
            RidingCamera.mount = mount;
        }
        // At 60 fps dt ≈ 0.0167 gives about 0.095 per frame; the 0.1 s cap gives at most about
        // 0.451.
        final double amount = 1D - Math.exp(-dt * 6D);
        height += (targetHeight - height) * amount;
        distance += (targetDistance - distance) * amount;
        lastFrame = now;

        final Vec3 root = mount.m_20318_(partial).m_82520_(0D, height, 0D)
                .m_82549_(controller.cameraOffset(partial));
        final float progress = controller.mountProgress(partial);
        // Smoothstep of progress: 0.25 gives 0.15625, and 0 keeps the eye point while 1 gives
        // root.
        final float eased = progress * progress * (3F - 2F * progress);
        return camera.m_20299_(partial).m_165921_(root, eased);
    }

    public static double distance(final double vanilla) {
        return mount == null ? vanilla : distance;
    }

    /** Audio stays anchored to the player's eyes, not the offset camera. */
    public static Vec3 soundPosition(final Camera camera) {
        final Minecraft minecraft = Minecraft.m_91087_();
        return active(camera.m_90592_()) ? minecraft.f_91074_.m_20299_(minecraft.m_91296_())
                : camera.m_90583_();
    }

    public static void reset() {
        mount = null;
        lastFrame = 0L;
    }

    private RidingCamera() {}
}
