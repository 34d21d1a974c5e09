// Stand-in for FTB Quests' quest file: groups, chapters, quests and each team's completions, kept in <game folder>/ftbquests.json.
package dev.ftb.mods.ftbquests.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * File format (ids are hex codes; "group" and "chapter" may be left out; teams are player names):
 * {"groups": [{"id": "1", "title": "Mining"}],
 *  "chapters": [{"id": "2", "title": "Caves", "group": "1"}],
 *  "quests": [{"id": "A1", "title": "Find a cave", "chapter": "2"}],
 *  "completed": {"Steve": ["A1"]}}
 */
public class QuestFile {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static QuestFile current;
    private static Path currentPath;
    private static String currentText;

    private final Path path;
    private final ChapterGroup defaultGroup = new ChapterGroup(0L, "", true);
    private final Map<Long, QuestObject> objects = new LinkedHashMap<>();
    private final Map<String, TeamData> teams = new LinkedHashMap<>();

    private QuestFile(Path path) {
        this.path = path;
    }

    /** The file of the current game folder, read again whenever the file on disk has changed. */
    public static synchronized QuestFile get() {
        // FTB Quests itself keeps quests as SNBT files under config/ftbquests and loads them at
        // start or on reload; this stub reads one JSON file in the game folder and parses it again
        // whenever its text changes.
        Path path = FMLPaths.GAMEDIR.get().resolve("ftbquests.json");
        String text = read(path);
        if (current == null || !path.equals(currentPath) || !text.equals(currentText)) {
            current = new QuestFile(path);
            current.load(text);
            currentPath = path;
            currentText = text;
        }
        return current;
    }

    private static String read(Path path) {
        try {
            return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A code's id: hex digits, with or without a leading '#'; 0 when it is not a code. */
    public long getID(Object code) {
        if (code instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseUnsignedLong(String.valueOf(code).trim().replaceFirst("^#", ""), 16);
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    public Quest getQuest(long id) {
        return objects.get(id) instanceof Quest quest ? quest : null;
    }

    /** A team per player, named after the player. */
    public TeamData getOrCreateTeamData(Entity entity) {
        // FTB Quests ties progress to the player's team; here each player gets its own team keyed
        // by name, and any other entity is keyed by its UUID.
        String team = entity instanceof Player player ? player.m_36316_().getName() : entity.m_20148_().toString();
        return teams.computeIfAbsent(team, ignored -> new TeamData());
    }

    /** Groups, chapters and quests. */
    public Collection<QuestObject> getAllObjects() {
        return new ArrayList<>(objects.values());
    }

    public ChapterGroup addGroup(String code, String title) {
        ChapterGroup group = new ChapterGroup(getID(code), title, false);
        objects.put(group.id, group);
        save();
        return group;
    }

    /** A null group means the default group. */
    public Chapter addChapter(String code, String title, ChapterGroup group) {
        Chapter chapter = new Chapter(getID(code), title, group == null ? defaultGroup : group);
        objects.put(chapter.id, chapter);
        save();
        return chapter;
    }

    public Quest addQuest(String code, String title, Chapter chapter) {
        Quest quest = new Quest(getID(code), title, chapter);
        objects.put(quest.id, quest);
        save();
        return quest;
    }

    /** Completes the quest for the player's team. */
    public void complete(String playerName, String questCode) {
        teams.computeIfAbsent(playerName, ignored -> new TeamData()).completed.add(getID(questCode));
        save();
    }

    private void load(String text) {
        if (text.isBlank()) {
            return;
        }
        JsonObject json = GSON.fromJson(text, JsonObject.class);
        for (JsonElement element : array(json, "groups")) {
            JsonObject group = element.getAsJsonObject();
            long id = getID(string(group, "id"));
            objects.put(id, new ChapterGroup(id, string(group, "title"), false));
        }
        for (JsonElement element : array(json, "chapters")) {
            JsonObject chapter = element.getAsJsonObject();
            ChapterGroup group = objects.get(getID(string(chapter, "group"))) instanceof ChapterGroup found ? found : defaultGroup;
            long id = getID(string(chapter, "id"));
            objects.put(id, new Chapter(id, string(chapter, "title"), group));
        }
        for (JsonElement element : array(json, "quests")) {
            JsonObject quest = element.getAsJsonObject();
            Chapter chapter = objects.get(getID(string(quest, "chapter"))) instanceof Chapter found ? found : null;
            long id = getID(string(quest, "id"));
            objects.put(id, new Quest(id, string(quest, "title"), chapter));
        }
        if (json.has("completed")) {
            for (Map.Entry<String, JsonElement> team : json.getAsJsonObject("completed").entrySet()) {
                TeamData data = teams.computeIfAbsent(team.getKey(), ignored -> new TeamData());
                team.getValue().getAsJsonArray().forEach(code -> data.completed.add(getID(code.getAsString())));
            }
        }
    }

    /** Writes the whole file. */
    public void save() {
        JsonObject json = new JsonObject();
        JsonArray groups = new JsonArray();
        JsonArray chapters = new JsonArray();
        JsonArray quests = new JsonArray();
        for (QuestObject object : objects.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", object.getCodeString());
            entry.addProperty("title", object.title);
            if (object instanceof Chapter chapter) {
                if (!chapter.group.isDefaultGroup()) {
                    entry.addProperty("group", chapter.group.getCodeString());
                }
                chapters.add(entry);
            } else if (object instanceof Quest quest) {
                if (quest.chapter != null) {
                    entry.addProperty("chapter", quest.chapter.getCodeString());
                }
                quests.add(entry);
            } else {
                groups.add(entry);
            }
        }
        json.add("groups", groups);
        json.add("chapters", chapters);
        json.add("quests", quests);
        JsonObject completed = new JsonObject();
        teams.forEach((team, data) -> {
            JsonArray codes = new JsonArray();
            data.completed.forEach(id -> codes.add(String.format("%016X", id)));
            completed.add(team, codes);
        });
        json.add("completed", completed);
        String text = GSON.toJson(json);
        try {
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        synchronized (QuestFile.class) {
            if (current == this) {
                currentText = text;
            }
        }
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : "";
    }
}
