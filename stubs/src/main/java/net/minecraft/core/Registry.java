// Stand-in for Minecraft's net.minecraft.core.Registry: entries by id in registration order, with keys, holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    // Readable helpers for the owners of vanilla entries, data loading and Forge's registries.

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry under id; an id or value registered twice is an error. Returns the value. */
    public synchronized T register(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in registry " + key.m_135782_() + ": " + id);
        Holder<T> holder = new Holder<>(ResourceKey.m_135785_(key, id), value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        values.add(value);
        return value;
    }

    /** The entry under id, or null. */
    public T get(ResourceLocation id) {
        Holder<T> holder = byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    public Collection<T> values() {
        return Collections.unmodifiableList(values);
    }

    /** Puts the entry registered under id into tag (ignored when id is absent). */
    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        Holder<T> holder = byLocation.get(id);
        if (holder != null) holder.tags.add(tag);
    }

    @Override public Iterator<T> iterator() {
        return values().iterator();
    }

    // Members the mod calls.

    public ResourceLocation m_7981_(T value) { // getKey: null when the value is not registered
        Holder<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_203543_().get().m_135782_();
    }

    public Optional<T> m_6612_(ResourceLocation id) { // getOptional
        return Optional.ofNullable(get(id));
    }

    public boolean m_7804_(ResourceLocation id) { // containsKey
        return byLocation.containsKey(id);
    }

    public Set<ResourceLocation> m_6566_() { // keySet
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Optional<Holder<T>> m_203636_(ResourceKey<T> entryKey) { // getHolder
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    public Holder<T> m_263177_(T value) { // wrapAsHolder: the entry's holder, or a direct one for an unregistered value
        Holder<T> holder = byValue.get(value);
        return holder != null ? holder : new Holder<>(null, value);
    }
}
