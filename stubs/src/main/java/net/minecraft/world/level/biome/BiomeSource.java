// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: which biome lies at a quart position; the codec reads {"type": "minecraft:fixed", "biome": id}.
package net.minecraft.world.level.biome;

import java.util.Set;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> f_47888_ = Codec.STRING.dispatch("type", BiomeSource::typeId, type -> { // CODEC
        if (type.equals("minecraft:fixed") || type.equals("fixed")) return FixedBiomeSource.CODEC;
        throw new JsonParseException("Unknown biome source type " + type);
    });

    protected abstract String typeId();

    public abstract Set<Holder<Biome>> m_207840_(); // possibleBiomes

    public abstract Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler); // getNoiseBiome
}
