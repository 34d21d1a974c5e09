// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an NBT array of long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minecraft's LongArrayTag is also a mutable list of LongTag elements; this stub only wraps the
 * array.
 */
public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long value : data) out.writeLong(value);
    }

    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag other && Arrays.equals(data, other.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return out.append(']').toString();
    }
}
