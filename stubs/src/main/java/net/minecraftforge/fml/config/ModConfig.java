// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a registered config spec, its type and file name; load() reads it from the config folder.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    /** Called by the host: reads the file under config/, writing defaults for missing values. */
    public void load() {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
