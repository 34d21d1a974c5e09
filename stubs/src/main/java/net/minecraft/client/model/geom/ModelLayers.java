// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: the model layers the mod names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation f_171210_ = new ModelLayerLocation(new ResourceLocation("minecraft", "villager"), "main"); // VILLAGER

    private ModelLayers() {
    }
}
