package com.mivinor.huntingquest.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A quest map dimension as the mod ships it: its generator decoded from the dimension JSON through
 * the generator's codec, in a server level that makes chunks with it.
 */
class BoundedNoiseChunkGeneratorTest {
    private static final Heightmap.Types SURFACE = Heightmap.Types.WORLD_SURFACE_WG;

    @TempDir
    Path gameFolder;

    @ParameterizedTest
    @ValueSource(strings = {"quest_map_ancient_forest", "quest_map_ashen_caldera", "quest_map_frostfang_highlands",
            "quest_map_sunscorched_gorge", "quest_map_windswept_plains"})
    void terrainAndHeightsOnlyInsideTheSquare(String map) throws IOException {
        BoundedNoiseChunkGenerator generator = BoundedNoiseChunkGenerator.CODEC.decode(dimensionJson(map).get("generator"));
        ServerLevel level = new ServerLevel(new MinecraftServer(gameFolder),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("hunting_quest", map)), generator);
        RandomState randomState = level.m_7726_().m_214994_();
        int bottom = level.m_141937_();

        // Chunk 5,5 (blocks 80..95) lies well inside the square and away from the cliffs.
        ChunkPos insidePos = new ChunkPos(5, 5);
        ChunkAccess inside = level.m_6325_(insidePos.f_45578_, insidePos.f_45579_);
        // The terrain the noise step alone makes for this chunk, before the surface step raises
        // low ground: that is the surface the height answer predicts.
        ChunkAccess noiseOnly = generator.m_213974_(Runnable::run, new Blender(), randomState, level.m_215010_(),
                new ChunkAccess(insidePos, bottom, level.m_141928_())).join();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = insidePos.m_45604_() + localX;
                int z = insidePos.m_45605_() + localZ;
                int answer = generator.m_214096_(x, z, SURFACE, level, randomState);
                int noiseSurface = noiseOnly.m_5885_(SURFACE, localX, localZ);
                int surface = inside.m_5885_(SURFACE, localX, localZ);
                assertTrue(noiseSurface > bottom, map + ": no terrain at " + x + "," + z);
                assertEquals(noiseSurface, answer, map + ": height answer at " + x + "," + z);
                // Raising and the boundary only add blocks, so the finished surface is never below
                // the answer.
                assertTrue(surface >= answer, map + ": surface " + surface + " below answer " + answer + " at " + x + "," + z);
            }
        }

        // Chunk 0,20 is outside the square (the last chunk is 17) but shares block x 0..15 with
        // the inside, so only a chunk-coordinate test tells the two apart.
        ChunkPos outsidePos = new ChunkPos(0, 20);
        ChunkAccess outside = level.m_6325_(outsidePos.f_45578_, outsidePos.f_45579_);
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = outsidePos.m_45604_() + localX;
                int z = outsidePos.m_45605_() + localZ;
                assertEquals(bottom, outside.m_5885_(SURFACE, localX, localZ), map + ": block outside the square at " + x + "," + z);
                assertEquals(bottom, generator.m_214096_(x, z, SURFACE, level, randomState),
                        map + ": height answer outside the square at " + x + "," + z);
            }
        }
    }

    @ParameterizedTest
    @CsvSource({"quest_map_ancient_forest, grass_block", "quest_map_ashen_caldera, blackstone",
            "quest_map_frostfang_highlands, grass_block", "quest_map_sunscorched_gorge, red_sand",
            "quest_map_windswept_plains, grass_block"})
    void themedGroundIsRaisedAndTheOuterRingIsAWall(String map, String cap) throws IOException {
        BoundedNoiseChunkGenerator generator = BoundedNoiseChunkGenerator.CODEC.decode(dimensionJson(map).get("generator"));
        ServerLevel level = new ServerLevel(new MinecraftServer(gameFolder),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("hunting_quest", map)), generator);
        int bottom = level.m_141937_();
        int top = bottom + level.m_141928_() - 1;
        // The stand-in's base terrain ends with grass at y 63; inside the square, away from the
        // cliffs, every column is lifted above it and capped with the theme's block.
        ChunkAccess inside = level.m_6325_(5, 5);
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int surface = inside.m_5885_(SURFACE, localX, localZ) - 1;
                assertTrue(surface > 63, map + ": low ground at " + localX + "," + localZ);
                assertEquals("minecraft:" + cap, BuiltInRegistries.BLOCK.m_7981_(
                        level.m_8055_(new BlockPos(80 + localX, surface, 80 + localZ)).m_60734_()).toString(), map);
            }
        }
        // Chunk 17 ends at block 287, the outer ring: barrier from the bottom to the top there,
        // cliffs (not barrier) one block in.
        level.m_6325_(17, 2);
        for (int y = bottom; y <= top; y += 16) {
            assertEquals(Blocks.f_50375_, level.m_8055_(new BlockPos(287, y, 40)).m_60734_(), map + ": wall at y " + y);
        }
        assertTrue(level.m_8055_(new BlockPos(286, 85, 40)).m_60734_() != Blocks.f_50375_, map + ": wall only on the ring");
        assertTrue(!level.m_8055_(new BlockPos(286, 85, 40)).m_60795_(), map + ": cliff inside the ring");
    }

    private static JsonObject dimensionJson(String map) throws IOException {
        String path = "data/hunting_quest/dimension/" + map + ".json";
        InputStream stream = BoundedNoiseChunkGeneratorTest.class.getClassLoader().getResourceAsStream(path);
        assertNotNull(stream, path);
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
