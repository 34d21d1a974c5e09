// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: one 16x16 column of a level, keeping its block states per 16-high section, its block entities and the structure starts it holds; heightmaps are read from the blocks. Saves to and loads from NBT (starts included).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Blocks sit in plain per-section arrays rather than Minecraft's paletted containers, and the NBT
 * layout is its own: section numbering, index encoding and start contents differ from vanilla
 * chunk data, and no status or heightmaps are stored.
 */
public class ChunkAccess implements BlockGetter {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    /** Per section: null while every block is the section's uniform state, else 4096 states (y, z, x order). */
    private final BlockState[][] sections;
    private final BlockState[] uniform;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private boolean unsaved;

    public ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        int count = (height + 15) >> 4;
        this.sections = new BlockState[count][];
        this.uniform = new BlockState[count];
        Arrays.fill(uniform, Blocks.f_50016_.m_49966_());
    }

    public ChunkPos m_7697_() { // getPos
        return pos;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    private int sectionOf(int y) {
        return (y - minY) >> 4;
    }

    private static int indexOf(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blockAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private BlockState blockAt(int x, int y, int z) {
        if (y < minY || y >= minY + height) return Blocks.f_50016_.m_49966_();
        int section = sectionOf(y);
        BlockState[] states = sections[section];
        return states == null ? uniform[section] : states[indexOf(x, y, z)];
    }

    /** Sets the state without any block hooks; returns the previous state, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) { // setBlockState
        int y = pos.m_123342_();
        if (y < minY || y >= minY + height) return null;
        int section = sectionOf(y);
        BlockState[] states = sections[section];
        int index = indexOf(pos.m_123341_(), y, pos.m_123343_());
        BlockState previous = states == null ? uniform[section] : states[index];
        if (previous == state) return null;
        writableSection(section)[index] = state;
        unsaved = true;
        return previous;
    }

    /** Sets every block of layer y to state (a generator's fill), without hooks. */
    public void fillLayer(int y, BlockState state) {
        if (y < minY || y >= minY + height) return;
        int section = sectionOf(y);
        if (sections[section] == null && uniform[section] == state) return;
        Arrays.fill(writableSection(section), (y & 15) << 8, ((y & 15) << 8) + 256, state);
        unsaved = true;
    }

    private BlockState[] writableSection(int section) {
        BlockState[] states = sections[section];
        if (states == null) {
            states = new BlockState[4096];
            Arrays.fill(states, uniform[section]);
            sections[section] = states;
        }
        return states;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        if (blockEntities.remove(pos) != null) unsaved = true;
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** One above the highest block of the column that counts for the heightmap type, or the bottom of the chunk. */
    public int m_5885_(Heightmap.Types type, int x, int z) { // getHeight
        for (int section = sections.length - 1; section >= 0; section--) {
            BlockState[] states = sections[section];
            if (states == null) {
                if (type.counts(uniform[section])) return minY + (section << 4) + 16;
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (type.counts(states[y << 8 | (z & 15) << 4 | (x & 15)])) return minY + (section << 4) + y + 1;
            }
        }
        return minY;
    }

    public Map<Structure, StructureStart> m_6633_() { // getAllStarts
        return starts;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
        unsaved = true;
    }

    /** Turns every section whose blocks are all the same back into one uniform state. */
    public void compact() {
        for (int section = 0; section < sections.length; section++) {
            BlockState[] states = sections[section];
            if (states == null) continue;
            boolean same = true;
            for (int i = 1; i < states.length && same; i++) same = states[i] == states[0];
            if (same) {
                uniform[section] = states[0];
                sections[section] = null;
            }
        }
    }

    public void markSaved() {
        unsaved = false;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /** Sections as palette plus indices, the block entities and the structure starts (structure id to box). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("zPos", pos.f_45579_);
        ListTag sectionList = new ListTag();
        for (int section = 0; section < sections.length; section++) {
            CompoundTag sectionTag = new CompoundTag();
            // Y is the index counted from the lowest section, where Minecraft stores the absolute
            // section coordinate: with minY -64 the bottom section is 0 here and -4 there.
            sectionTag.m_128405_("Y", section);
            List<BlockState> palette = new ArrayList<>();
            ListTag paletteTag = new ListTag();
            BlockState[] states = sections[section];
            if (states == null) {
                paletteTag.add(NbtUtils.m_129202_(uniform[section]));
            } else {
                Map<BlockState, Integer> ids = new HashMap<>();
                int[] data = new int[4096];
                byte[] small = new byte[4096];
                for (int i = 0; i < 4096; i++) {
                    Integer id = ids.get(states[i]);
                    if (id == null) {
                        id = palette.size();
                        ids.put(states[i], id);
                        palette.add(states[i]);
                        paletteTag.add(NbtUtils.m_129202_(states[i]));
                    }
                    data[i] = id;
                    small[i] = (byte) (int) id;
                }
                // Minecraft packs indices into a long array under block_states; here up to 256
                // palette entries give one byte per block, read back with & 255 because ids 128 to
                // 255 turn negative as bytes.
                sectionTag.m_128365_("data", palette.size() <= 256 ? new ByteArrayTag(small) : new IntArrayTag(data));
            }
            sectionTag.m_128365_("palette", paletteTag);
            sectionList.add(sectionTag);
        }
        tag.m_128365_("sections", sectionList);
        ListTag entities = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) entities.add(blockEntity.m_187480_());
        tag.m_128365_("block_entities", entities);
        CompoundTag startsTag = new CompoundTag();
        starts.forEach((structure, start) -> {
            ResourceLocation id = BuiltInRegistries.STRUCTURE.m_7981_(structure);
            BoundingBox box = start.m_73601_();
            if (id == null || !start.m_73603_()) return;
            // Only the box is written; Minecraft also saves each start's pieces, so a start loaded
            // here has none.
            startsTag.m_128365_(id.toString(), new IntArrayTag(new int[] {box.m_162395_(), box.m_162396_(), box.m_162398_(),
                    box.m_162399_(), box.m_162400_(), box.m_162401_()}));
        });
        tag.m_128365_("starts", startsTag);
        return tag;
    }

    /** Reads what save wrote; block entities are made by the blocks and then loaded. */
    public static ChunkAccess load(CompoundTag tag, int minY, int height) {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(tag.m_128451_("xPos"), tag.m_128451_("zPos")), minY, height);
        Registry<net.minecraft.world.level.block.Block> blocks = BuiltInRegistries.BLOCK;
        ListTag sectionList = tag.m_128437_("sections", 10);
        for (int i = 0; i < sectionList.size(); i++) {
            CompoundTag sectionTag = sectionList.m_128728_(i);
            int section = sectionTag.m_128451_("Y");
            if (section < 0 || section >= chunk.sections.length) continue;
            ListTag paletteTag = sectionTag.m_128437_("palette", 10);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int p = 0; p < palette.length; p++) palette[p] = NbtUtils.m_247651_(blocks, paletteTag.m_128728_(p));
            if (palette.length == 0) continue;
            if (!sectionTag.m_128441_("data")) {
                chunk.uniform[section] = palette[0];
                continue;
            }
            int[] data = sectionTag.get("data") instanceof IntArrayTag array ? array.getAsArray() : new int[0];
            byte[] small = sectionTag.get("data") instanceof ByteArrayTag array ? array.getAsArray() : null;
            BlockState[] states = new BlockState[4096];
            for (int s = 0; s < 4096; s++) {
                int id = small != null ? (s < small.length ? small[s] & 255 : 0) : s < data.length ? data[s] : 0;
                states[s] = id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
            }
            chunk.sections[section] = states;
        }
        chunk.compact();
        ListTag entities = tag.m_128437_("block_entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entityTag = entities.m_128728_(i);
            BlockPos at = new BlockPos(entityTag.m_128451_("x"), entityTag.m_128451_("y"), entityTag.m_128451_("z"));
            BlockState state = chunk.m_8055_(at);
            BlockEntity blockEntity = state.m_60734_().newBlockEntity(at, state);
            if (blockEntity == null) continue;
            blockEntity.m_142466_(entityTag);
            chunk.blockEntities.put(at, blockEntity);
        }
        CompoundTag startsTag = tag.m_128469_("starts");
        for (String id : startsTag.getAllKeys()) {
            Structure structure = BuiltInRegistries.STRUCTURE.get(new ResourceLocation(id));
            if (structure == null || !(startsTag.get(id) instanceof IntArrayTag array) || array.getAsArray().length != 6) continue;
            int[] b = array.getAsArray();
            chunk.starts.put(structure, new StructureStart(structure, chunk.pos, new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])));
        }
        return chunk;
    }
}
