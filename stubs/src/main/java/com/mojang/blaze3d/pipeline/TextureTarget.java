// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget: a sized RenderTarget with no texture behind it.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
