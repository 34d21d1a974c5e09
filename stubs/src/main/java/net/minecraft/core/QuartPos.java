// Stand-in for Minecraft's net.minecraft.core.QuartPos: quarter-block (biome sample) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int m_175400_(int block) { // fromBlock
        return block >> 2;
    }
}
