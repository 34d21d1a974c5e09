// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a fixed framebuffer size and GUI scale; no real window.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int m_85445_() { // getGuiScaledWidth
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() { // getGuiScaledHeight
        return (int) Math.ceil(height / guiScale);
    }

    public double m_85449_() { // getGuiScale
        return guiScale;
    }
}
