// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource: layers of blocks from the bottom up, one biome. The codec reads {"settings": {"biome": id, "layers": [{"block": id, "height": n}, ...]}}; with no layers every chunk stays empty.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The codec reads only a biome and block layers, a shape of its own rather than Minecraft's flat
 * settings format.
 */
public class FlatLevelSource extends ChunkGenerator {
    public static final Codec<FlatLevelSource> CODEC = Codec.of(FlatLevelSource::decode, FlatLevelSource::encode);

    private final String biome;
    private final List<BlockState> layers;

    public FlatLevelSource(String biome, List<BlockState> layers) {
        super(new FixedBiomeSource(FixedBiomeSource.biome(new ResourceLocation(biome))));
        this.biome = biome;
        this.layers = List.copyOf(layers);
    }

    private static FlatLevelSource decode(JsonElement json) {
        if (json == null || !json.isJsonObject()) throw new JsonParseException("Not a JSON object: " + json);
        JsonObject settings = json.getAsJsonObject().has("settings") ? json.getAsJsonObject().getAsJsonObject("settings") : new JsonObject();
        String biome = settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:plains";
        List<BlockState> layers = new ArrayList<>();
        if (settings.has("layers")) {
            for (JsonElement entry : settings.getAsJsonArray("layers")) {
                JsonObject layer = entry.getAsJsonObject();
                Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(layer.get("block").getAsString()));
                if (block == null) throw new JsonParseException("Unknown block in flat layers: " + layer);
                int height = layer.has("height") ? layer.get("height").getAsInt() : 1;
                for (int i = 0; i < height; i++) layers.add(block.m_49966_());
            }
        }
        return new FlatLevelSource(biome, layers);
    }

    private static JsonElement encode(FlatLevelSource source) {
        JsonArray layers = new JsonArray();
        for (BlockState state : source.layers) {
            JsonObject layer = new JsonObject();
            layer.addProperty("block", String.valueOf(BuiltInRegistries.BLOCK.m_7981_(state.m_60734_())));
            // Each block row becomes its own entry of height 1, so a decoded layer of height 3 is
            // written back as three entries; Minecraft keeps the heights.
            layer.addProperty("height", 1);
            layers.add(layer);
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("biome", source.biome);
        settings.add("layers", layers);
        JsonObject object = new JsonObject();
        object.add("settings", settings);
        return object;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        for (int i = 0; i < layers.size(); i++) chunk.fillLayer(chunk.m_141937_() + i, layers.get(i));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState) {
        // Ignores the heightmap type: with 4 layers and minY -64 every type gives -60, while
        // Minecraft counts only layers the type treats as solid.
        return height.m_141937_() + layers.size();
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        BlockState[] column = new BlockState[height.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() ? layers.get(i) : Blocks.f_50016_.m_49966_();
        return new NoiseColumn(height.m_141937_(), column);
    }

    @Override
    public int m_6337_() {
        // Minecraft's flat source answers -63.
        return 63;
    }
}
