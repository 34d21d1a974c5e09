// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: an NBT array of byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minecraft's ByteArrayTag is also a list of ByteTag elements; this stub only wraps the array.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte value : data) out.writeByte(value);
    }

    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag other && Arrays.equals(data, other.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // Each element gets a lowercase b, whereas Minecraft's byte-array SNBT puts an uppercase B
        // after each element.
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return out.append(']').toString();
    }
}
