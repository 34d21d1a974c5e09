// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: data kept per level as <name>.dat (GZIP NBT, under "data") in the level's data folder.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save

    public void m_77762_() { // setDirty
        this.dirty = true;
    }

    /** Writes the data to file when it changed since the last write. */
    public void save(Path file) throws IOException {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        Files.createDirectories(file.getParent());
        NbtIo.m_128944_(root, file.toFile());
        dirty = false;
    }
}
