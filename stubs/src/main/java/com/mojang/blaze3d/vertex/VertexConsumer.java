// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: accepts vertex data and discards it.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer m_5483_(double x, double y, double z) { // vertex
        return this;
    }

    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { // vertex
        return this;
    }

    default VertexConsumer m_6122_(int red, int green, int blue, int alpha) { // color
        return this;
    }

    default VertexConsumer m_7421_(float u, float v) { // uv
        return this;
    }

    default VertexConsumer m_86008_(int overlay) { // overlayCoords
        return this;
    }

    default VertexConsumer m_85969_(int packedLight) { // uv2 (light)
        return this;
    }

    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) { // normal
        return this;
    }

    default void m_5752_() { // endVertex
    }
}
