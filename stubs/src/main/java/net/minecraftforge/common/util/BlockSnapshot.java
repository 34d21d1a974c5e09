// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot: the block state that stood at a position before a change.
package net.minecraftforge.common.util;

import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockState replaced;

    public BlockSnapshot(BlockState replaced) {
        this.replaced = replaced;
    }

    public BlockState getReplacedBlock() {
        return replaced;
    }
}
