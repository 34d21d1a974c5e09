// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named NBT values; getters give 0/""/empty on a missing or mistyped key.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keys keep their insertion order, so getAllKeys, write and toString follow the order of the
     * puts; Minecraft's CompoundTag is backed by a HashMap, whose order is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> getAllKeys() { return tags.keySet(); }

    public Tag get(String key) { return tags.get(key); }

    public Tag m_128365_(String key, Tag value) { // put
        if (value == null) throw new NullPointerException("Null tag for key " + key);
        return tags.put(key, value);
    }

    public void m_128405_(String key, int value) { tags.put(key, IntTag.valueOf(value)); } // putInt
    public void m_128356_(String key, long value) { tags.put(key, LongTag.valueOf(value)); } // putLong
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.valueOf(value)); } // putFloat
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); } // putDouble
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); } // putString
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); } // putBoolean
    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); } // putLongArray

    public void m_128362_(String key, UUID id) { // putUUID: four ints, most significant first
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID m_128342_(String key) { // getUUID
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag to be an int array of length 4, key " + key);
        int[] v = ((IntArrayTag) tags.get(key)).getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.getAsArray().length == 4;
    }

    public boolean m_128441_(String key) { // contains
        return tags.containsKey(key);
    }

    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any number
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); } // getInt
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); } // getLong
    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0F : n.getAsFloat(); } // getFloat
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0D : n.getAsDouble(); } // getDouble
    public boolean m_128471_(String key) { NumericTag n = number(key); return n != null && n.getAsByte() != 0; } // getBoolean

    public String m_128461_(String key) { // getString
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public long[] m_128467_(String key) { // getLongArray
        return tags.get(key) instanceof LongArrayTag a ? a.getAsArray() : new long[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound: the stored tag, or a new detached one
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) { // getList: the stored list, or a new detached one
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    public void m_128473_(String key) { // remove
        tags.remove(key);
    }

    public CompoundTag m_128391_(CompoundTag other) { // merge: nested compounds merge, everything else is replaced by a copy
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag nested && tags.get(entry.getKey()) instanceof CompoundTag mine) mine.m_128391_(nested);
            else tags.put(entry.getKey(), value.m_6426_());
        }
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public CompoundTag m_6426_() { // copy
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.m_6426_()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            String key = entry.getKey();
            out.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
