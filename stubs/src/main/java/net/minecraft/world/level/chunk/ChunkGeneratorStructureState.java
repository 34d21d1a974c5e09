// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: a level's structure placement; here the chunks the host plans a structure start in (no other placement is computed).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final Map<ChunkPos, Structure> planned = new HashMap<>();

    public ChunkGeneratorStructureState(RandomState randomState) {
        this.randomState = randomState;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** World generation starts structure in that chunk when it first generates it. */
    public void plan(ChunkPos pos, Structure structure) {
        planned.put(pos, structure);
    }

    public Structure plannedAt(ChunkPos pos) {
        return planned.get(pos);
    }
}
