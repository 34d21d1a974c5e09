// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: Forge's view of one of Minecraft's registries.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceKey<? extends Registry<V>> getRegistryKey();

    /** The entry under key; when there is none, the registry's default entry (or null if it has none). */
    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Collection<V> getValues();
}
