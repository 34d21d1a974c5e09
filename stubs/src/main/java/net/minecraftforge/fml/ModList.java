// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods, as the host lists them.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private List<IModInfo> mods = List.of();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the host with every mod it counts as loaded. */
    public void setMods(List<IModInfo> loaded) {
        mods = List.copyOf(loaded);
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }
}
