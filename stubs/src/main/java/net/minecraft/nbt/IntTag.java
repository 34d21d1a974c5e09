// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always allocates a new tag, where Minecraft reuses cached instances for values from -128 to
     * 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return String.valueOf(value); }
}
