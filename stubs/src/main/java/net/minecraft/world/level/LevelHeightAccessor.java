// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: the vertical build range of a level or chunk.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141937_(); // getMinBuildHeight

    int m_141928_(); // getHeight

    default int m_151558_() { // getMaxBuildHeight (exclusive)
        return m_141937_() + m_141928_();
    }
}
