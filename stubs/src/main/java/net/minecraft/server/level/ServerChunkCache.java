// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a server level's chunk source; here the generator and its random state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator m_8481_() { // getGenerator
        return generator;
    }

    public RandomState m_214994_() { // randomState
        return randomState;
    }
}
