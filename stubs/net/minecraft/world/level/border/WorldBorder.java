// Stand-in for the host's net.minecraft.world.level.border.WorldBorder.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed size centred on the origin; Minecraft's border can be resized and moved.
     */
    private final double size = 5.9999968E7D;

    public double m_61959_() {
        return size;
    }

    public double m_61955_() {
        return -size / 2.0D;
    }

    public double m_61956_() {
        return -size / 2.0D;
    }

    public double m_61957_() {
        return size / 2.0D;
    }

    public double m_61958_() {
        return size / 2.0D;
    }

    public boolean m_61937_(BlockPos pos) {
        return Math.abs(pos.m_123341_() + 0.5D) < size / 2.0D && Math.abs(pos.m_123343_() + 0.5D) < size / 2.0D;
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > -size / 2.0D && box.f_82288_ < size / 2.0D && box.f_82293_ > -size / 2.0D && box.f_82290_ < size / 2.0D;
    }
}
