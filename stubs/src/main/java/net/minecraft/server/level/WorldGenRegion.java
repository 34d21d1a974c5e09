// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: the view of a level a chunk is generated through; the chunk being made answers for its own positions, the level for the rest.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    private boolean inCenter(BlockPos pos) {
        return pos.m_123341_() >> 4 == center.m_7697_().f_45578_ && pos.m_123343_() >> 4 == center.m_7697_().f_45579_;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return inCenter(pos) ? center.m_8055_(pos) : level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return inCenter(pos) ? center.m_7702_(pos) : level.m_7702_(pos);
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }
}
