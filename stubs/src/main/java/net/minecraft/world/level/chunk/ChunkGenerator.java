// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: fills new chunks step by step (structures, noise, surface, carvers, decoration) and answers base heights and the nearest structure among the starts the level holds.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Unlike Minecraft, the decoration and reference steps do nothing, and no placement rules are
 * consulted: a start appears only where the structure state holds a plan.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract Codec<? extends ChunkGenerator> m_6909_(); // codec

    public BiomeSource m_62218_() { // getBiomeSource
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk); // fillFromNoise

    public abstract void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk); // buildSurface

    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step); // applyCarvers

    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) { // applyBiomeDecoration
    }

    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templates) { // createStructures: the start the state plans here, a 64-block box on the ground (no pieces)
        Structure structure = state.plannedAt(chunk.m_7697_());
        if (structure == null) return;
        int x = chunk.m_7697_().m_45604_() + 8;
        int z = chunk.m_7697_().m_45605_() + 8;
        int y = m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, chunk, state.randomState());
        chunk.setStartForStructure(structure, new StructureStart(structure, chunk.m_7697_(), new BoundingBox(x - 32, y - 1, z - 32, x + 31, y + 15, z + 31)));
    }

    public void m_223076_(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) { // createReferences
    }

    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState); // getBaseHeight

    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState randomState); // getBaseColumn

    public abstract int m_6337_(); // getSeaLevel

    /** The nearest start of one of the structures among the level's loaded chunks within radius chunks, or null. */
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos origin,
            int radiusChunks, boolean skipKnownStructures) { // findNearestMapStructure
        Pair<BlockPos, Holder<Structure>> nearest = null;
        double best = Double.MAX_VALUE;
        int originX = origin.m_123341_() >> 4;
        int originZ = origin.m_123343_() >> 4;
        for (ChunkAccess chunk : level.loadedChunks()) {
            if (Math.abs(chunk.m_7697_().f_45578_ - originX) > radiusChunks || Math.abs(chunk.m_7697_().f_45579_ - originZ) > radiusChunks) continue;
            for (StructureStart start : chunk.m_6633_().values()) {
                if (!start.m_73603_()) continue;
                for (Holder<Structure> holder : structures) {
                    if (holder.m_203334_() != start.m_226861_()) continue;
                    BoundingBox box = start.m_73601_();
                    // Minecraft reports the placement's locate position; here it is the box's
                    // middle at its lowest y, so the box made for chunk 0,0 (x -24 to 39) gives x
                    // 7, as (-24 + 39) / 2 truncates.
                    BlockPos center = new BlockPos((box.m_162395_() + box.m_162399_()) / 2, box.m_162396_(),
                            (box.m_162398_() + box.m_162401_()) / 2);
                    double distance = center.m_123331_(origin);
                    if (distance < best) {
                        best = distance;
                        nearest = Pair.of(center, holder);
                    }
                }
            }
        }
        return nearest;
    }
}
