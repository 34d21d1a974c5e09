// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: registers dynamic textures under fresh ids and releases them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private int registered;

    public ResourceLocation m_118490_(String name, DynamicTexture texture) { // register
        // One counter is shared by all names, unlike Minecraft, which counts each name separately.
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + name + "_" + ++registered);
        textures.put(id, texture);
        return id;
    }

    public void m_118513_(ResourceLocation id) { // release
        DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.release();
        }
    }
}
