package dev.mhr.weapon.action;

import org.joml.Quaternionf;

/** Model rotation that turns the body yaw into the given world heading. */
public final class ActionFacing {
    public static Quaternionf model(float bodyDegrees, float worldRadians) {
        // Body yaw is in degrees and is converted to radians before subtracting.
        return new Quaternionf().rotationY(worldRadians - bodyDegrees * 0.017453292F);
    }
    private ActionFacing() {}
}
