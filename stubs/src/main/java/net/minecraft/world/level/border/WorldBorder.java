// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the fixed vanilla border at +-29999984 blocks.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final int LIMIT = 29999984;

    public boolean m_61937_(BlockPos pos) { // isWithinBounds
        return pos.m_123341_() >= -LIMIT && pos.m_123341_() < LIMIT && pos.m_123343_() >= -LIMIT && pos.m_123343_() < LIMIT;
    }
}
