// Stand-in for Minecraft's net.minecraft.world.level.block.BannerBlock: a standing banner with a 16-step rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BannerBlock extends Block {
    public static final IntegerProperty f_49007_ = new IntegerProperty("rotation", 0, 15); // ROTATION

    public BannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_49007_);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A plain BlockEntity here, whereas the game's banner gets a BannerBlockEntity.
        return new BlockEntity(pos, state);
    }
}
