// Stand-in for Minecraft's net.minecraft.util.Mth: the maths helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int m_14107_(double value) { // floor
        return (int) Math.floor(value);
    }

    public static float m_14177_(float degrees) { // wrapDegrees: into [-180, 180)
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
