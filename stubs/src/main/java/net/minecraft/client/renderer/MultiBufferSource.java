// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out vertex consumers that discard what they get.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer discard = new VertexConsumer() {
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) { // getBuffer
            return discard;
        }
    }
}
