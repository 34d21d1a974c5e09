// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one placed structure, its start chunk and box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, null, null); // INVALID_START

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    /**
     * Minecraft tests for any pieces; this stub tests only for a structure and box.
     */
    public boolean m_73603_() { // isValid
        return structure != null && box != null;
    }

    public BoundingBox m_73601_() { // getBoundingBox
        return box;
    }

    public Structure m_226861_() { // getStructure
        return structure;
    }
}
