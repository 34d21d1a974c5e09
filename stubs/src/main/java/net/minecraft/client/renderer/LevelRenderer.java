// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only its box-outline helper, which draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static void m_109646_(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) { // renderLineBox
    }
}
