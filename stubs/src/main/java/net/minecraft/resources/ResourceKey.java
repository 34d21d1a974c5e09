// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: an id within a named registry (equal when both ids match).
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) { // create
        return new ResourceKey<>(registryKey.location, location);
    }

    /** The key naming a registry itself (its parent is minecraft:root). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(new ResourceLocation("root"), location);
    }

    public ResourceLocation registry() {
        return registry;
    }

    public ResourceLocation m_135782_() { // location
        return location;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> other && registry.equals(other.registry) && location.equals(other.location);
    }

    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
