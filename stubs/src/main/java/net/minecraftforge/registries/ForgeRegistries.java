// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: IForgeRegistry views over the registries in BuiltInRegistries.
// Like Forge, BLOCKS and ITEMS answer an unknown id with air and ENTITY_TYPES with the pig; the others answer null.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    /**
     * This stub has only these five registries; Forge's ForgeRegistries has many more, such as
     * ENCHANTMENTS and BIOMES.
     */
    public static final IForgeRegistry<Block> BLOCKS = view(BuiltInRegistries.BLOCK, "air");
    public static final IForgeRegistry<Item> ITEMS = view(BuiltInRegistries.ITEM, "air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = view(BuiltInRegistries.f_256780_, "pig");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = view(BuiltInRegistries.SOUND_EVENT, null);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = view(BuiltInRegistries.MOB_EFFECT, null);

    private ForgeRegistries() {
    }

    private static <V> IForgeRegistry<V> view(Registry<V> registry, String defaultPath) {
        ResourceLocation defaultId = defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath);
        return new IForgeRegistry<>() {
            public ResourceKey<? extends Registry<V>> getRegistryKey() {
                return registry.key();
            }

            public V getValue(ResourceLocation key) {
                V value = registry.get(key);
                return value != null || defaultId == null ? value : registry.get(defaultId);
            }

            public ResourceLocation getKey(V value) {
                return registry.m_7981_(value);
            }

            public boolean containsKey(ResourceLocation key) {
                return registry.m_7804_(key);
            }

            public Collection<V> getValues() {
                return registry.values();
            }
        };
    }
}
