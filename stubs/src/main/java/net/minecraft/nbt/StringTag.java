// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { // valueOf
        return new StringTag(value);
    }

    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public StringTag m_6426_() { return this; }
    public String getAsString() { return value; }
    @Override public boolean equals(Object o) { return o instanceof StringTag other && value.equals(other.value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return quote(value); }

    static String quote(String text) {
        // Minecraft picks the quote opposite the first quote mark found in the text, so for a"b'c
        // it gives 'a"b\'c' where this gives "a\"b'c".
        char q = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(q);
        for (char c : text.toCharArray()) {
            if (c == q || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append(q).toString();
    }
}
