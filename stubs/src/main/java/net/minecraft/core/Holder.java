// Stand-in for Minecraft's net.minecraft.core.Holder: a value with its registry key (none for a direct holder) and its tags.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;
    final Set<TagKey<T>> tags = new HashSet<>();

    /** A registry entry when key is set, a direct (unregistered) holder when key is null. */
    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T m_203334_() { // value
        return value;
    }

    public Optional<ResourceKey<T>> m_203543_() { // unwrapKey
        return Optional.ofNullable(key);
    }

    public boolean m_203656_(TagKey<T> tag) { // is
        return tags.contains(tag);
    }

    @Override public String toString() { return "Holder{" + (key != null ? key : value) + "}"; }
}
