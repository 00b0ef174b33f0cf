package dev.mhr.hunting;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Hunt target that can be trapped, tranquilized and captured. */
public interface CaptureTarget {
    /** Traps the target for the given player; returns whether it took. */
    boolean trap(ServerPlayer owner);

    /** Pitfall-aware variant; by default the same as {@link #trap(ServerPlayer)}. */
    default boolean trap(ServerPlayer owner, boolean pitfall) { return trap(owner); }

    /** Applies a tranquilizer from the given player. */
    void tranq(ServerPlayer owner);

    /** Whether a capture from the origin within the reach touches the target. */
    boolean captureContact(Vec3 origin, double reach);
}
