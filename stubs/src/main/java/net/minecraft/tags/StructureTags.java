// Stand-in for Minecraft's net.minecraft.tags.StructureTags: the structure tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Only VILLAGE exists here; Minecraft defines many more structure tags.
 */
public final class StructureTags {
    private static final ResourceKey<Registry<Structure>> STRUCTURE = ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure"));

    public static final TagKey<Structure> f_215889_ = TagKey.create(STRUCTURE, new ResourceLocation("village")); // VILLAGE

    private StructureTags() {}
}
