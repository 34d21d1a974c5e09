// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: a player using the item in a hand on a clicked block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    final Player player;
    final InteractionHand hand;
    final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    public BlockPos m_8083_() { // getClickedPos
        return hit.blockPos();
    }

    public Direction m_43719_() { // getClickedFace
        return hit.direction();
    }

    public ItemStack m_43722_() { // getItemInHand
        return player.m_21120_(hand);
    }

    public Player m_43723_() { // getPlayer
        return player;
    }

    public Level m_43725_() { // getLevel
        return player.m_9236_();
    }
}
