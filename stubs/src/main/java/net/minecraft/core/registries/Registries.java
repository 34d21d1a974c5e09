// Stand-in for Minecraft's net.minecraft.core.registries.Registries: the keys naming each registry.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Holds only nine of the registry keys Minecraft's Registries declares, and each one names the
 * same minecraft: registry id that vanilla uses.
 */
public final class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block"); // BLOCK
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome"); // BIOME
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure"); // STRUCTURE
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension"); // DIMENSION
    public static final ResourceKey<Registry<Codec<? extends ChunkGenerator>>> f_256783_ = key("worldgen/chunk_generator"); // CHUNK_GENERATOR

    // Keys the mod never names, for the other registries BuiltInRegistries holds.
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.createRegistryKey(new ResourceLocation("minecraft", path));
    }
}
