// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: binary NBT (a named root compound), plain or GZIP, on files and streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    public static CompoundTag m_128937_(File file) throws IOException { // readCompressed(File)
        try (InputStream in = new FileInputStream(file)) {
            return m_128928_(in);
        }
    }

    public static CompoundTag m_128928_(InputStream in) throws IOException { // readCompressed(InputStream)
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), Long.MAX_VALUE);
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException { // writeCompressed(File)
        try (OutputStream out = new FileOutputStream(file)) {
            m_128941_(tag, out);
        }
    }

    public static void m_128941_(CompoundTag tag, OutputStream out) throws IOException { // writeCompressed(OutputStream)
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    /** Writes the root: type byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Reads a root compound; maxBytes caps the size the payload may claim. */
    public static CompoundTag read(DataInput in, long maxBytes) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) new Reader(in, maxBytes).read(type, 0);
    }

    private static final class Reader {
        private final DataInput in;
        private long remaining;

        Reader(DataInput in, long maxBytes) { this.in = in; this.remaining = maxBytes; }

        /**
         * Charges roughly the bytes each tag takes on the wire, while Minecraft's NbtAccounter
         * charges its own fixed per-tag estimates, so the same limit admits different data in
         * each.
         */
        private void account(long bytes) throws IOException {
            remaining -= bytes;
            if (remaining < 0) throw new IOException("NBT is larger than allowed");
        }

        private int length() throws IOException {
            int length = in.readInt();
            if (length < 0) throw new IOException("Negative NBT length " + length);
            return length;
        }

        Tag read(byte type, int depth) throws IOException {
            // Exceeding the depth limit here, or the size limit in account, raises a checked
            // IOException, while Minecraft reports both with an unchecked exception.
            if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
            switch (type) {
                case Tag.TAG_BYTE: account(1); return ByteTag.valueOf(in.readByte());
                case Tag.TAG_SHORT: account(2); return ShortTag.valueOf(in.readShort());
                case Tag.TAG_INT: account(4); return IntTag.valueOf(in.readInt());
                case Tag.TAG_LONG: account(8); return LongTag.valueOf(in.readLong());
                case Tag.TAG_FLOAT: account(4); return FloatTag.valueOf(in.readFloat());
                case Tag.TAG_DOUBLE: account(8); return DoubleTag.valueOf(in.readDouble());
                case Tag.TAG_BYTE_ARRAY: {
                    int n = length(); account(n);
                    byte[] data = new byte[n]; in.readFully(data);
                    return new ByteArrayTag(data);
                }
                case Tag.TAG_INT_ARRAY: {
                    int n = length(); account(4L * n);
                    int[] data = new int[n];
                    for (int i = 0; i < n; i++) data[i] = in.readInt();
                    return new IntArrayTag(data);
                }
                case Tag.TAG_LONG_ARRAY: {
                    int n = length(); account(8L * n);
                    long[] data = new long[n];
                    for (int i = 0; i < n; i++) data[i] = in.readLong();
                    return new LongArrayTag(data);
                }
                case Tag.TAG_STRING: {
                    String value = in.readUTF(); account(2L + value.length());
                    return StringTag.m_129297_(value);
                }
                case Tag.TAG_LIST: {
                    byte elementType = in.readByte();
                    int n = length(); account(5L + 4L * n);
                    if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on a non-empty ListTag");
                    ListTag list = new ListTag();
                    for (int i = 0; i < n; i++) list.add(read(elementType, depth + 1));
                    return list;
                }
                case Tag.TAG_COMPOUND: {
                    CompoundTag compound = new CompoundTag();
                    for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                        String key = in.readUTF(); account(2L + key.length() + 1);
                        compound.m_128365_(key, read(t, depth + 1));
                    }
                    return compound;
                }
                default: throw new IOException("Unknown NBT tag type " + type);
            }
        }
    }
}
