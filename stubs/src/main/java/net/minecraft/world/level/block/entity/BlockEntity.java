// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: extra data kept at one block position, saved with the block's id and position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.m_7949_();
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    public void m_142466_(CompoundTag tag) { // load
    }

    public CompoundTag m_187480_() { // saveWithFullMetadata
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        // Saves the block's id, not the game's block entity type id, so a red banner gives
        // red_banner, not banner.
        tag.m_128359_("id", String.valueOf(BuiltInRegistries.BLOCK.m_7981_(state.m_60734_())));
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    public void m_6596_() { // setChanged
        if (level != null) level.blockEntityChanged(pos);
    }
}
