// Stand-in for the host's net.minecraft.core.Direction.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(1, Axis.Y, new Vec3i(0, -1, 0)),
    UP(0, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(3, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(2, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(5, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(4, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int opposite;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int opposite, Axis axis, Vec3i normal) {
        this.opposite = opposite;
        this.axis = axis;
        this.normal = normal;
    }

    public static Direction m_122407_(int value) {
        return BY_2D[Math.abs(value % BY_2D.length)];
    }

    public int m_122416_() {
        for (int i = 0; i < BY_2D.length; i++) {
            if (BY_2D[i] == this) return i;
        }
        return -1;
    }

    public Direction m_122427_() {
        int i = m_122416_();
        if (i < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(i + 1) % BY_2D.length];
    }

    public Direction m_122424_() {
        return values()[opposite];
    }

    public Axis m_122434_() {
        return axis;
    }

    public Vec3i m_122436_() {
        return normal;
    }

    public enum Axis {
        X, Y, Z;

        public boolean m_122479_() {
            return this != Y;
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
