// Stand-in for Minecraft's net.minecraft.Util: the clock the mod reads.
package net.minecraft;

public final class Util {
    // The host runs ticks faster than real time, so the clock is the host's: it moves 50 ms with every tick, as one
    // tick takes in the game.
    private static long millis = 1_000L;

    private Util() {}

    public static long m_137550_() { // getMillis: monotonic milliseconds
        return millis;
    }

    /** Host: time passes (50 ms per tick). */
    public static void advanceClock(long elapsed) {
        millis += elapsed;
    }
}
