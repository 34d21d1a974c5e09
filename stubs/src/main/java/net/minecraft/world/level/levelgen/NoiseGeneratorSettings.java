// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: named generator settings; here only the sea level. The codec reads a settings id such as "minecraft:overworld".
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class NoiseGeneratorSettings {
    private static final ResourceKey<Registry<NoiseGeneratorSettings>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/noise_settings"));

    public static final Codec<Holder<NoiseGeneratorSettings>> f_64431_ = Codec.STRING.xmap( // CODEC
            id -> new Holder<>(ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id)), new NoiseGeneratorSettings(63)),
            holder -> holder.m_203543_().map(key -> key.m_135782_().toString()).orElse("minecraft:overworld"));

    private final int seaLevel;

    public NoiseGeneratorSettings(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
