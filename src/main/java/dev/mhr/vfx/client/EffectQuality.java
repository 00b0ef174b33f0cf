/*
 * Scales a full-detail count by a three-level setting, with a floor.
 */
package dev.mhr.vfx.client;

import net.minecraft.client.Minecraft;

public final class EffectQuality {
    /** Vanilla's all/decreased/minimal particle setting scales the full-detail budget. */
    public static int decorativeBudget(int full, int minimum) {
        int budget = switch (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()) {
            case ALL -> full; case DECREASED -> full / 2; case MINIMAL -> full / 4;
        };
        // Example: full 10, minimum 4, MINIMAL gives 2, which is raised to 4.
        return Math.max(minimum, budget);
    }
    private EffectQuality() {}
}
