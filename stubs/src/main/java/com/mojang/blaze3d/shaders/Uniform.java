// Stand-in for Minecraft's com.mojang.blaze3d.shaders.Uniform: a shader uniform that ignores the values it is given.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    public void m_7971_(float x, float y) { // set
    }

    public void m_5679_(Matrix4f matrix) { // set
    }
}
