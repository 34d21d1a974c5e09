// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: a vertex buffer that keeps nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public static final class RenderedBuffer {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { // begin
    }

    public RenderedBuffer m_231175_() { // end
        return new RenderedBuffer();
    }
}
