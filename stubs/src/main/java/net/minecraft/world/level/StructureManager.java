// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: finds structure starts among the chunks the level holds.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** A valid start of the structure whose box holds pos, or the invalid start. */
    public StructureStart m_220494_(BlockPos pos, Structure structure) { // getStructureAt
        // Scans every loaded chunk's own starts; the game follows the structure references of the
        // chunk holding pos.
        for (ChunkAccess chunk : new ArrayList<>(level.loadedChunks())) {
            StructureStart start = chunk.m_6633_().get(structure);
            if (start == null || !start.m_73603_()) continue;
            BoundingBox box = start.m_73601_();
            if (pos.m_123341_() >= box.m_162395_() && pos.m_123341_() <= box.m_162399_()
                    && pos.m_123342_() >= box.m_162396_() && pos.m_123342_() <= box.m_162400_()
                    && pos.m_123343_() >= box.m_162398_() && pos.m_123343_() <= box.m_162401_()) return start;
        }
        return StructureStart.f_73561_;
    }

    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> filter) { // startsForStructure
        List<StructureStart> starts = new ArrayList<>();
        // Only starts stored in this chunk count; the game also follows the chunk's structure
        // references.
        for (StructureStart start : level.m_6325_(pos.f_45578_, pos.f_45579_).m_6633_().values()) {
            if (start.m_73603_() && filter.test(start.m_226861_())) starts.add(start);
        }
        return starts;
    }
}
