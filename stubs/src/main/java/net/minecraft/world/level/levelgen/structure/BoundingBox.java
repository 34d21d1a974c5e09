// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: an inclusive integer box (corners sorted on construction).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public int m_162395_() { // minX
        return minX;
    }

    public int m_162396_() { // minY
        return minY;
    }

    public int m_162398_() { // minZ
        return minZ;
    }

    public int m_162399_() { // maxX
        return maxX;
    }

    public int m_162400_() { // maxY
        return maxY;
    }

    public int m_162401_() { // maxZ
        return maxZ;
    }

    public int m_71056_() { // getXSpan
        return maxX - minX + 1;
    }

    public int m_71057_() { // getYSpan
        return maxY - minY + 1;
    }

    public int m_71058_() { // getZSpan
        return maxZ - minZ + 1;
    }

    public BlockPos m_162394_() { // getCenter
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && minX == b.minX && minY == b.minY && minZ == b.minZ
                && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    @Override public String toString() {
        return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
