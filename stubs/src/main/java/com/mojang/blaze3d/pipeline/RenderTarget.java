// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: an offscreen buffer that only keeps its size; nothing is drawn.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_; // width
    public int f_83916_; // height

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public void m_83947_(boolean setViewport) { // bindWrite
    }

    public void m_83930_() { // destroyBuffers
    }

    public void m_83931_(float red, float green, float blue, float alpha) { // setClearColor
    }

    public void m_83954_(boolean onOsx) { // clear
    }

    public void m_83936_(int filterMode) { // setFilterMode
    }

    public void m_83941_(int width, int height, boolean onOsx) { // resize
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public int m_83975_() { // getColorTextureId
        return 0;
    }
}
