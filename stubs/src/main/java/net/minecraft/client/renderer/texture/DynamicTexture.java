// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage image;

    public DynamicTexture(NativeImage image) {
        this.image = image;
    }

    void release() {
        image.close();
    }
}
