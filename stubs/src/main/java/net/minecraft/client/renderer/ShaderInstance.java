// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program whose uniforms and samplers accept values and do nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    public final Uniform f_173308_ = new Uniform(); // MODEL_VIEW_MATRIX
    public final Uniform f_173309_ = new Uniform(); // PROJECTION_MATRIX

    public void m_173350_(String name, Object texture) { // setSampler
    }

    public Uniform m_173348_(String name) { // safeGetUniform
        return new Uniform();
    }

    public void m_173363_() { // apply
    }

    public void m_173362_() { // clear
    }
}
