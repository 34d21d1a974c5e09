// Stand-in for Minecraft's net.minecraft.world.level.GameType: the four game modes and their lowercase names.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String m_46405_() { // getName
        return name().toLowerCase(Locale.ROOT);
    }

    public static GameType m_46402_(String name, GameType fallback) { // byName
        for (GameType type : values()) {
            if (type.m_46405_().equals(name)) return type;
        }
        return fallback;
    }
}
