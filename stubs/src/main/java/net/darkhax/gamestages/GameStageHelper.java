// Stand-in for GameStages' net.darkhax.gamestages.GameStageHelper: each player's stages, kept in <game folder>/gamestages.json.
package net.darkhax.gamestages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLPaths;

/** File format: player name -> stages, e.g. {"Steve": ["iron_age", "nether"]}. */
public final class GameStageHelper {
    /**
     * Keys stages by player name in one JSON file in the game folder, reparsed when its path or
     * text changes and rewritten whole on each added stage; GameStages itself keeps them in
     * per-player save data.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Map<String, Set<String>> stages = new LinkedHashMap<>();
    private static Path loadedPath;
    private static String loadedText;

    private GameStageHelper() {
    }

    public static synchronized boolean hasStage(Player player, String stage) {
        return stages().getOrDefault(player.m_36316_().getName(), Set.of()).contains(stage);
    }

    public static synchronized void addStage(Player player, String stage) {
        stages().computeIfAbsent(player.m_36316_().getName(), ignored -> new LinkedHashSet<>()).add(stage);
        loadedText = GSON.toJson(stages);
        try {
            Files.writeString(loadedPath, loadedText, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The current game folder's stages, read again whenever the file on disk has changed. */
    private static Map<String, Set<String>> stages() {
        Path path = FMLPaths.GAMEDIR.get().resolve("gamestages.json");
        String text;
        try {
            text = Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (!path.equals(loadedPath) || !text.equals(loadedText)) {
            Map<String, Set<String>> read = text.isBlank() ? null
                    : GSON.fromJson(text, new TypeToken<LinkedHashMap<String, LinkedHashSet<String>>>() { }.getType());
            stages = read == null ? new LinkedHashMap<>() : read;
            loadedPath = path;
            loadedText = text;
        }
        return stages;
    }
}
