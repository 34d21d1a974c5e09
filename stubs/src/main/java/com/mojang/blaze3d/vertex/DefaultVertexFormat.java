// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85817_ = new VertexFormat(); // POSITION_TEX

    private DefaultVertexFormat() {
    }
}
