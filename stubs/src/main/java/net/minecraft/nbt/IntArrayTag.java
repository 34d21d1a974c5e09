// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an NBT array of int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minecraft's IntArrayTag is also a mutable list of IntTag elements; this stub only wraps the
 * array.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int value : data) out.writeInt(value);
    }

    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag other && Arrays.equals(data, other.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("");
        return out.append(']').toString();
    }
}
