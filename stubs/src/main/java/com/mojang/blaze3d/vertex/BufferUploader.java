// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) { // drawWithShader
    }
}
