// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the world in <game folder>/world, its levels by dimension, the player list, registries, advancements, structure templates, commands and the tick counter. The host adds levels and ticks the server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final StructureTemplateManager structureTemplates;
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path gameFolder) {
        this.worldFolder = gameFolder.resolve("world").toAbsolutePath().normalize();
        this.structureTemplates = new StructureTemplateManager(worldFolder.resolve("generated"));
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { // getLevel
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() { // getAllLevels
        return new ArrayList<>(levels.values());
    }

    public PlayerList m_6846_() { // getPlayerList
        return playerList;
    }

    public RegistryAccess m_206579_() { // registryAccess
        return registryAccess;
    }

    public ServerAdvancementManager m_129889_() { // getAdvancements
        return advancements;
    }

    public StructureTemplateManager m_236738_() { // getStructureManager
        return structureTemplates;
    }

    public Commands m_129892_() { // getCommands
        return commands;
    }

    public int m_129921_() { // getTickCount
        return tickCount;
    }

    public Path m_129843_(LevelResource resource) { // getWorldPath
        return worldFolder.resolve(resource.getId()).normalize();
    }

    /** One server tick: the counter advances and every level ticks. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : m_129785_()) level.tick();
    }

    /**
     * All three flags are ignored and the result is always true; Minecraft's saveAllChunks uses
     * suppressLog to skip its save log lines and flush to flush chunk storage.
     */
    public boolean m_129885_(boolean suppressLog, boolean flush, boolean forced) { // saveAllChunks
        for (ServerLevel level : m_129785_()) level.save();
        return true;
    }
}
