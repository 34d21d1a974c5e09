// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: draws no blocks.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * Draws nothing, unlike Minecraft, which renders the block's model.
     */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) { // renderSingleBlock
    }
}
