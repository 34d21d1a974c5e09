// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider: opens a resource pack file by location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    InputStream open(ResourceLocation location) throws IOException;
}
