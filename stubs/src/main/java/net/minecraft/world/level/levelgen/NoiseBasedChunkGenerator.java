// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: its terrain here is flat, bedrock at the bottom, stone, three dirt, grass on top at y 63. The codec reads {"biome_source": ..., "settings": id}.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final Codec<NoiseBasedChunkGenerator> CODEC = Codec.of(json -> {
        if (json == null || !json.isJsonObject()) throw new JsonParseException("Not a JSON object: " + json);
        JsonObject object = json.getAsJsonObject();
        return new NoiseBasedChunkGenerator(BiomeSource.f_47888_.decode(object.get("biome_source")),
                NoiseGeneratorSettings.f_64431_.decode(object.get("settings")));
    }, generator -> {
        JsonObject object = new JsonObject();
        object.add("biome_source", BiomeSource.f_47888_.encode(generator.m_62218_()));
        object.add("settings", NoiseGeneratorSettings.f_64431_.encode(generator.settings));
        return object;
    });

    private static final int SURFACE_Y = 63;

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> m_224341_() { // generatorSettings
        return settings;
    }

    private static BlockState flatBlock(int y, int minY) {
        if (y == minY) return Blocks.BEDROCK.m_49966_();
        if (y < SURFACE_Y - 3) return Blocks.f_50069_.m_49966_();
        if (y < SURFACE_Y) return Blocks.f_50493_.m_49966_();
        if (y == SURFACE_Y) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        int minY = chunk.m_141937_();
        int top = Math.min(SURFACE_Y, chunk.m_151558_() - 1);
        // Minecraft fills from noise on the executor; here flat layers are set at once and the
        // executor, blender and random state are unused.
        for (int y = minY; y <= top; y++) chunk.fillLayer(y, flatBlock(y, minY));
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Empty here; Minecraft applies the surface rules in this step.
     */
    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    /**
     * Empty here; Minecraft carves caves in this step.
     */
    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState) {
        // Ignores x, z and the heightmap type, unlike Minecraft, which samples the terrain for
        // each column.
        return Math.max(height.m_141937_(), Math.min(SURFACE_Y + 1, height.m_151558_()));
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        BlockState[] column = new BlockState[height.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = flatBlock(height.m_141937_() + i, height.m_141937_());
        return new NoiseColumn(height.m_141937_(), column);
    }

    @Override
    public int m_6337_() {
        return settings.m_203334_().seaLevel();
    }
}
