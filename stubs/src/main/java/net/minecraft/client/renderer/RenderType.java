// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a render layer token.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private RenderType() {
    }

    public static RenderType m_110458_(ResourceLocation texture) { // textured entity layer
        return new RenderType();
    }

    public static RenderType m_110504_() { // lines
        return new RenderType();
    }
}
