// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int f_118083_ = 0; // NO_OVERLAY

    private OverlayTexture() {
    }
}
