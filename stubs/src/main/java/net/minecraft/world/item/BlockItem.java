// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places its block on use (state from the block, then the block's setPlacedBy).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    /** Host wiring for Forge's BlockEvent.EntityPlaceEvent: asked right after the block is set, with the state it replaced; true cancels and restores that state. */
    public static PlaceHook placeHook = (player, level, pos, replaced) -> false;

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) { // useOn
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        BlockState old = level.m_8055_(pos);
        if (!old.m_247087_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(place);
        if (state == null) return InteractionResult.FAIL;
        level.m_7731_(pos, state, 11);
        Player player = place.m_43723_();
        if (placeHook.cancelled(player, level, pos, old)) {
            level.m_7731_(pos, old, 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = place.m_43722_();
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.isCreative()) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public String getDescriptionId() { // blocks are named "block.<namespace>.<path>"
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this);
        return id == null ? super.getDescriptionId() : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public interface PlaceHook {
        boolean cancelled(Player player, Level level, BlockPos pos, BlockState replaced);
    }
}
