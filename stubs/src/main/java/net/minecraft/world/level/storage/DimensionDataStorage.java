// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's SavedData by name, read from and written to its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) { // computeIfAbsent
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        T data = null;
        Path file = folder.resolve(name + ".dat");
        if (Files.isRegularFile(file)) {
            try {
                data = loader.apply(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
            } catch (IOException exception) {
                // A read failure throws here, while Minecraft's storage logs the error and falls
                // back to the factory's new data.
                throw new IllegalStateException("Unable to read saved data " + file, exception);
            }
        }
        if (data == null) data = factory.get();
        cache.put(name, data);
        return data;
    }

    public void save() throws IOException {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            entry.getValue().save(folder.resolve(entry.getKey() + ".dat"));
        }
    }
}
