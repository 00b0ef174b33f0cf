// Stand-in for the host's net.minecraft.core.Vec3i.
package net.minecraft.core;

public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    protected Vec3i m_142451_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int z) {
        this.z = z;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // The game's text names the class and each axis; this stub prints only the bracketed
        // numbers.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
