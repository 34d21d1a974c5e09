// Stand-in for Minecraft's net.minecraft.core.Vec3i: an immutable integer x, y, z triple.
package net.minecraft.core;

/**
 * Minecraft's Vec3i gives subclasses protected setters for mutable positions; this stub's fields
 * never change after construction.
 */
public class Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { // getX
        return x;
    }

    public int m_123342_() { // getY
        return y;
    }

    public int m_123343_() { // getZ
        return z;
    }

    public double m_123331_(Vec3i other) { // distSqr
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_123314_(Vec3i other, double distance) { // closerThan
        return m_123331_(other) < distance * distance;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i other && x == other.x && y == other.y && z == other.z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
