// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() { return type; }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return removed;
    }

    /**
     * An end tag throws here with its own message; Minecraft throws the same exception type with
     * its type-mismatch message.
     */
    private void check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Cannot add an end tag to a list");
        if (type == TAG_END) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public CompoundTag m_128728_(int index) { // getCompound
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int m_128763_(int index) { // getInt
        return index >= 0 && index < size() && get(index) instanceof IntTag i ? i.getAsInt() : 0;
    }

    /**
     * An in-range element that is not a string gives "" here, whereas Minecraft returns that
     * element's SNBT text.
     */
    public String m_128778_(int index) { // getString
        return index >= 0 && index < size() && get(index) instanceof StringTag s ? s.getAsString() : "";
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
