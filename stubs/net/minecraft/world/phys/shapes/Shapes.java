// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted bounds give the empty shape here; the real method throws
        // IllegalArgumentException.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.m_83299_());
        all.addAll(b.m_83299_());
        return new VoxelShape(all);
    }

    /**
     * The op is ignored and the boxes are always merged, whereas the real method applies op.
     */
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return m_83110_(a, b);
    }

    public static double m_193135_(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double offset) {
        for (VoxelShape shape : shapes) {
            for (AABB b : shape.m_83299_()) {
                if (Math.abs(offset) < 1.0E-7D) return 0.0D;
                offset = clip(axis, moving, b, offset);
            }
        }
        return offset;
    }

    private static double clip(Direction.Axis axis, AABB m, AABB b, double offset) {
        boolean overlapX = m.f_82291_ > b.f_82288_ && m.f_82288_ < b.f_82291_;
        boolean overlapY = m.f_82292_ > b.f_82289_ && m.f_82289_ < b.f_82292_;
        boolean overlapZ = m.f_82293_ > b.f_82290_ && m.f_82290_ < b.f_82293_;
        double lo;
        double hi;
        double bLo;
        double bHi;
        if (axis == Direction.Axis.X) {
            if (!overlapY || !overlapZ) return offset;
            lo = m.f_82288_; hi = m.f_82291_; bLo = b.f_82288_; bHi = b.f_82291_;
        } else if (axis == Direction.Axis.Y) {
            if (!overlapX || !overlapZ) return offset;
            lo = m.f_82289_; hi = m.f_82292_; bLo = b.f_82289_; bHi = b.f_82292_;
        } else {
            if (!overlapX || !overlapY) return offset;
            lo = m.f_82290_; hi = m.f_82293_; bLo = b.f_82290_; bHi = b.f_82293_;
        }
        if (offset > 0.0D && hi <= bLo + 1.0E-7D) return Math.min(offset, bLo - hi);
        if (offset < 0.0D && lo >= bHi - 1.0E-7D) return Math.max(offset, bHi - lo);
        return offset;
    }
}
