// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: registries filled from code by the entries' owners at class init.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.f_256747_);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> f_256780_ = create(Registries.ENTITY_TYPE); // ENTITY_TYPE
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<Codec<? extends ChunkGenerator>> CHUNK_GENERATOR = create(Registries.f_256783_);
    // Loaded from vanilla data by Minecraft's server; held here (servers' RegistryAccess falls back to these) with the vanilla entries the mod names.
    public static final Registry<net.minecraft.world.level.biome.Biome> BIOME = create(Registries.f_256952_);
    public static final Registry<net.minecraft.world.level.levelgen.structure.Structure> STRUCTURE = create(Registries.f_256944_);

    // Blocks before items (block items look up their block); the rest in any order.
    private static final String[] VANILLA_ENTRY_OWNERS = {
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.sounds.SoundEvents"};

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** The built-in registry under key, or null. */
    public static Registry<?> registry(ResourceKey<?> key) {
        return ALL.get(key);
    }

    /** Loads the classes that register the vanilla entries (the host calls this first, like Minecraft's bootstrap). */
    public static void bootstrap() {
        for (String owner : VANILLA_ENTRY_OWNERS) {
            try {
                Class.forName(owner, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The vanilla chunk generator types a dimension JSON can name (added for the level stand-ins).
    static {
        CHUNK_GENERATOR.register(new net.minecraft.resources.ResourceLocation("minecraft", "noise"),
                net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.CODEC);
        CHUNK_GENERATOR.register(new net.minecraft.resources.ResourceLocation("minecraft", "flat"),
                net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
    }

    static {
        for (String id : new String[] {"plains", "forest", "dark_forest", "taiga", "swamp", "river", "desert", "badlands", "stony_peaks",
                "deep_ocean", "frozen_ocean", "deep_dark", "nether_wastes", "soul_sand_valley", "crimson_forest", "end_highlands", "the_end"}) {
            BIOME.register(new net.minecraft.resources.ResourceLocation("minecraft", id), new net.minecraft.world.level.biome.Biome());
        }
        for (String id : new String[] {"village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "pillager_outpost",
                "mansion", "monument", "ancient_city", "bastion_remnant", "end_city"}) {
            net.minecraft.resources.ResourceLocation location = new net.minecraft.resources.ResourceLocation("minecraft", id);
            STRUCTURE.register(location, new net.minecraft.world.level.levelgen.structure.Structure());
            if (id.startsWith("village_")) STRUCTURE.bindTag(net.minecraft.tags.StructureTags.f_215889_, location);
        }
    }
}
