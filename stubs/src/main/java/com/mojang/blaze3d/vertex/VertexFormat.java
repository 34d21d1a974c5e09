// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: a vertex layout token and its primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS
    }
}
