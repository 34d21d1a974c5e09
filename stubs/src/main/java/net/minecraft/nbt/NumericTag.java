// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public byte getAsByte() { return getAsNumber().byteValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public long getAsLong() { return getAsNumber().longValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override public NumericTag m_6426_() { return this; } // immutable

    @Override public boolean equals(Object o) {
        // With Number.equals, two NaN tags count as equal and 0.0 differs from -0.0; Minecraft's
        // float and double tags compare with ==, which gives the reverse in both cases.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
