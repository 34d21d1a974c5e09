// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: a server's data-driven registries, then BuiltInRegistries; a registry is its own lookup.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    /** Readable helper for the server: adds (or replaces) a data-driven registry. */
    public <T> Registry<T> add(Registry<T> registry) {
        registries.put(registry.key(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) { // registryOrThrow
        Registry<?> registry = registries.get(key);
        if (registry == null) registry = BuiltInRegistries.registry(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.m_135782_());
        return (Registry<T>) registry;
    }

    public <T> Registry<T> m_255025_(ResourceKey<? extends Registry<T>> key) { // lookupOrThrow
        return m_175515_(key);
    }
}
