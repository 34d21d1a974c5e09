// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class FixedBiomeSource extends BiomeSource {
    public static final Codec<FixedBiomeSource> CODEC = Codec.STRING.fieldOf("biome").codec()
            .xmap(id -> new FixedBiomeSource(biome(new ResourceLocation(id))), source -> source.biomeId().toString());

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    /** The registered biome under id (a fresh entry when the registry lacks it). */
    public static Holder<Biome> biome(ResourceLocation id) {
        ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
        @SuppressWarnings("unchecked")
        Registry<Biome> biomes = (Registry<Biome>) BuiltInRegistries.registry(Registries.f_256952_);
        // A missing id yields a fresh unregistered holder here, whereas the game's codec fails to
        // decode it.
        return biomes == null ? new Holder<>(key, new Biome()) : biomes.m_203636_(key).orElseGet(() -> new Holder<>(key, new Biome()));
    }

    private ResourceLocation biomeId() {
        return biome.m_203543_().map(ResourceKey::m_135782_).orElse(new ResourceLocation("minecraft", "plains"));
    }

    @Override
    protected String typeId() {
        return "minecraft:fixed";
    }

    @Override
    public Set<Holder<Biome>> m_207840_() {
        return Set.of(biome);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}
