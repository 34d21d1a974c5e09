// Stand-in for Minecraft's net.minecraft.Util: the clock the mod reads.
package net.minecraft;

public final class Util {
    private Util() {}

    public static long m_137550_() { // getMillis: monotonic milliseconds
        return System.nanoTime() / 1_000_000L;
    }
}
