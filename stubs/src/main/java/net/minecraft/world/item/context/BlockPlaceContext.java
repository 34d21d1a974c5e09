// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a block item places its block (the clicked block if replaceable, else its neighbour on the clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.player, context.hand, context.hit);
        BlockPos clicked = context.m_8083_();
        this.placePos = context.m_43725_().m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(context.m_43719_());
    }

    @Override
    public BlockPos m_8083_() { // getClickedPos: the placement position
        return placePos;
    }

    public Direction m_8125_() { // getHorizontalDirection: the way the player faces
        return m_43723_().m_6350_();
    }
}
