// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: collects a mod's entries and adds them when the host posts
// the RegisterEvent for their registry on the mod bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        // This stub adds no check here. Forge throws on a second entry under the same name, and on
        // entries added after the RegisterEvent has fired.
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!registryKey.equals(event.getRegistryKey())) {
            return;
        }
        entries.forEach((object, supplier) -> event.register(registryKey, object.id, () -> fill(object, supplier)));
    }

    @SuppressWarnings("unchecked")
    private static <I> I fill(RegistryObject<I> object, Supplier<?> supplier) {
        object.value = (I) supplier.get();
        return object.value;
    }
}
