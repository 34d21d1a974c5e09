// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: GL state calls, all doing nothing.
package com.mojang.blaze3d.systems;

/**
 * Every method here is empty; the real RenderSystem changes OpenGL state.
 */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }
}
