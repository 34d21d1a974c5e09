// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its state definition, default state and the placement hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    public static final int f_152395_ = 2; // UPDATE_CLIENTS
    public final StateDefinition<Block, BlockState> f_49792_; // stateDefinition
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(this.f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { // createBlockStateDefinition
    }

    protected final void m_49959_(BlockState state) { // registerDefaultState
        this.defaultState = state;
    }

    public final BlockState m_49966_() { // defaultBlockState
        return defaultState;
    }

    public BlockState m_5573_(BlockPlaceContext context) { // getStateForPlacement
        return m_49966_();
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { // setPlacedBy
    }

    /** The block entity a state of this block holds, or null for blocks without one. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public Item m_5456_() { // asItem: the item registered under this block's id, else air
        Item item = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.m_7981_(this));
        return item != null ? item : Items.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.m_7981_(this) + "}";
    }
}
