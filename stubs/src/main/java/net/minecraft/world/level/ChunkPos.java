// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a 16x16 column position; m_45592_/m_45602_ read a packed long (x low, z high).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_; // x
    public final int f_45579_; // z

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static int m_45592_(long packed) { // getX of a packed chunk position
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_45602_(long packed) { // getZ of a packed chunk position
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public int m_45604_() { // getMinBlockX
        return f_45578_ << 4;
    }

    public int m_45605_() { // getMinBlockZ
        return f_45579_ << 4;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ChunkPos other && f_45578_ == other.f_45578_ && f_45579_ == other.f_45579_;
    }

    @Override public int hashCode() { return 31 * f_45578_ + f_45579_; }

    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
