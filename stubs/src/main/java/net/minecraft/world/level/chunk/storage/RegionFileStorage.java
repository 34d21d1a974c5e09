// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.RegionFileStorage: per-chunk NBT kept in region files r.X.Z.mca (32x32 chunks each); here each file is one GZIP NBT compound holding its chunks under "x,z".
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/**
 * Unlike Minecraft, write only changes the cached compound and nothing reaches disk until flush;
 * every region read or written stays in memory for the storage's lifetime.
 */
public class RegionFileStorage {
    private final Path folder;
    private final Map<Long, CompoundTag> regions = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    private static long regionKey(int regionX, int regionZ) {
        return (long) regionX & 0xFFFFFFFFL | ((long) regionZ & 0xFFFFFFFFL) << 32;
    }

    private Path file(int regionX, int regionZ) {
        return folder.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    private CompoundTag region(ChunkPos pos) throws IOException {
        int regionX = pos.f_45578_ >> 5;
        int regionZ = pos.f_45579_ >> 5;
        long key = regionKey(regionX, regionZ);
        CompoundTag region = regions.get(key);
        if (region == null) {
            Path file = file(regionX, regionZ);
            region = Files.isRegularFile(file) ? NbtIo.m_128937_(file.toFile()) : new CompoundTag();
            regions.put(key, region);
        }
        return region;
    }

    /** The chunk's stored tag, or null when none is stored. */
    public CompoundTag read(ChunkPos pos) throws IOException {
        String name = pos.f_45578_ + "," + pos.f_45579_;
        CompoundTag region = region(pos);
        return region.m_128425_(name, 10) ? region.m_128469_(name) : null;
    }

    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        region(pos).m_128365_(pos.f_45578_ + "," + pos.f_45579_, tag);
        dirty.add(regionKey(pos.f_45578_ >> 5, pos.f_45579_ >> 5));
    }

    /** Writes every region changed since the last flush. */
    public void flush() throws IOException {
        for (long key : dirty) {
            int regionX = (int) key;
            int regionZ = (int) (key >>> 32);
            Files.createDirectories(folder);
            NbtIo.m_128944_(regions.get(key), file(regionX, regionZ).toFile());
        }
        dirty.clear();
    }
}
