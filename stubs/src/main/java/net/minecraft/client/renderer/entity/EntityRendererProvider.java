// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: only its Context, which bakes empty model parts.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

public interface EntityRendererProvider {
    class Context {
        public ModelPart m_174023_(ModelLayerLocation layer) { // bakeLayer
            return new ModelPart();
        }
    }
}
