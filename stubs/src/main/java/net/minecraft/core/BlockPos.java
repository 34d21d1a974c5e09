// Stand-in for Minecraft's net.minecraft.core.BlockPos: an immutable block position with offsets and a packed long form.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO

    // Packed layout: x in the top 26 bits, z in the next 26, y in the low 12.
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i other) {
        this(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public static BlockPos m_274561_(double x, double y, double z) { // containing
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 pos) { // containing
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public static long m_121882_(int x, int y, int z) { // asLong
        return (x & XZ_MASK) << (XZ_BITS + Y_BITS) | (z & XZ_MASK) << Y_BITS | (y & Y_MASK);
    }

    public static BlockPos m_122022_(long packed) { // of
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    public long m_121878_() { // asLong
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    /** Every position of the box spanned by the two corners (inclusive), x fastest, then y, then z. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { // betweenClosed
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    public static Iterable<BlockPos> m_121976_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) { // betweenClosed
        // The whole box is built up front as fresh positions; Minecraft lazily hands out one
        // reused mutable position, so code that keeps positions needs m_7949_ there.
        List<BlockPos> positions = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++) positions.add(new BlockPos(x, y, z));
        return positions;
    }

    public BlockPos m_7918_(int dx, int dy, int dz) { // offset
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121955_(Vec3i delta) { // offset
        return m_7918_(delta.m_123341_(), delta.m_123342_(), delta.m_123343_());
    }

    public BlockPos m_5484_(Direction direction, int distance) { // relative
        return m_7918_(direction.stepX * distance, direction.stepY * distance, direction.stepZ * distance);
    }

    public BlockPos m_121945_(Direction direction) { // relative
        return m_5484_(direction, 1);
    }

    public BlockPos m_6630_(int distance) { // above
        return m_7918_(0, distance, 0);
    }

    public BlockPos m_7494_() { // above
        return m_6630_(1);
    }

    public BlockPos m_7495_() { // below
        return m_6630_(-1);
    }

    public BlockPos m_7949_() { // immutable
        return this;
    }
}
