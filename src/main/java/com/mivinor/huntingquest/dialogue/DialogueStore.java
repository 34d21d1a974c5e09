/*
 * Loads, normalizes, caches and saves the dialogue list kept in a JSON file in the config
 * directory, and picks dialogues for a player from it. The first call to all() reads the file,
 * drops nulls and duplicate ids, adds any missing built-in defaults and writes the file back if
 * anything changed. Every read hands out Gson deep copies, so callers can change what they get
 * without touching the cache. Selection filters by category or id, by requirements and by the
 * once-and-seen state. The public methods except hasUniqueIds are synchronized on the class.
 */
package com.mivinor.huntingquest.dialogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.quest.QuestProgression;
import com.mivinor.huntingquest.quest.QuestRequirements;
import com.mivinor.huntingquest.quest.QuestTaskConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DialogueStore {
    /**
     * Turning off HTML escaping keeps characters such as < and = literal in the saved file, and
     * pretty printing keeps it readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Stays null until the first all() or replace; after that it is the only source, and the file
     * is not read again.
     */
    private static List<DialogueConfig> cached;

    private DialogueStore() {
    }

    /**
     * Even a failed read is cached, so after a parse error the list holds only the defaults until
     * replace is called.
     */
    public static synchronized List<DialogueConfig> all() {
        if (cached != null) return cached.stream().map(DialogueStore::copy).toList();
        Path file = file();
        List<DialogueConfig> result = new ArrayList<>();
        boolean loaded = true;
        try {
            if (Files.exists(file)) {
                List<DialogueConfig> parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<List<DialogueConfig>>() {}.getType());
                if (parsed != null) result.addAll(parsed);
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to load Hunting Quest dialogues", exception);
            loaded = false;
        }
        boolean migrated = normalizeLoaded(result);
        migrated |= addMissingDefaults(result);
        // A file that failed to load is not saved over, so a typo never costs the user's dialogues.
        if (migrated && loaded) save(result);
        cached = result;
        return result.stream().map(DialogueStore::copy).toList();
    }

    /**
     * A blank linkedId matches any id. Dialogues with no requirements always pass that check, and
     * once dialogues the player has already seen are skipped.
     */
    public static synchronized Optional<DialogueConfig> select(ServerPlayer player, DialogueCategory category, String linkedId,
                                                              List<QuestTaskConfig> tasks) {
        List<DialogueConfig> candidates = all().stream()
                .filter(dialogue -> dialogue.category.equals(category.name()))
                .filter(dialogue -> linkedId == null || linkedId.isBlank() || dialogue.id.equals(linkedId))
                .filter(dialogue -> dialogue.requirements.isEmpty()
                        || QuestRequirements.matches(player, dialogue.requirements, dialogue.requirementLogic))
                .filter(dialogue -> !dialogue.once || !QuestProgression.seenDialogue(player, dialogue.id))
                .sorted(Comparator.comparingInt((DialogueConfig dialogue) -> dialogue.priority).reversed())
                .toList();
        if (candidates.isEmpty()) return Optional.empty();
        // CHAT spreads choices over all candidates. The seed adds the player key's hash to the
        // counter divided by 20, so the pick changes at most every 20 ticks; a seed of 37 with 3
        // candidates picks index 1. Other categories take the highest priority, with ties kept in
        // file order.
        if (category == DialogueCategory.CHAT && candidates.size() > 1) {
            int seed = Math.abs(player.m_20148_().hashCode() + player.f_8924_.m_129921_() / 20);
            return Optional.of(candidates.get(seed % candidates.size()));
        }
        return Optional.of(candidates.get(0));
    }

    /**
     * Ids are unique after loading, so at most one dialogue can match; blank or null ids return
     * empty.
     */
    public static synchronized Optional<DialogueConfig> selectLinked(ServerPlayer player, String linkedId) {
        if (linkedId == null || linkedId.isBlank()) return Optional.empty();
        return all().stream()
                .filter(dialogue -> dialogue.id.equals(linkedId))
                .filter(dialogue -> dialogue.requirements.isEmpty()
                        || QuestRequirements.matches(player, dialogue.requirements, dialogue.requirementLogic))
                .filter(dialogue -> !dialogue.once || !QuestProgression.seenDialogue(player, dialogue.id))
                .findFirst();
    }

    /**
     * Copies and sanitizes the input, then caches and saves it even when the list is empty.
     * Duplicate ids are not checked here; hasUniqueIds does that for callers.
     */
    public static synchronized void replace(List<DialogueConfig> dialogues) {
        List<DialogueConfig> normalized = dialogues == null ? new ArrayList<>() : dialogues.stream()
                .filter(Objects::nonNull)
                .map(DialogueStore::copy)
                .toList();
        normalized.forEach(DialogueConfig::sanitize);
        cached = new ArrayList<>(normalized);
        save(cached);
    }

    /**
     * Returns false for a null or empty list, any null element or a repeated id. It sanitizes the
     * given objects in place before comparing them.
     */
    public static boolean hasUniqueIds(List<DialogueConfig> dialogues) {
        Set<String> ids = new HashSet<>();
        if (dialogues == null || dialogues.isEmpty()) return false;
        for (DialogueConfig dialogue : dialogues) {
            if (dialogue == null) return false;
            dialogue.sanitize();
            if (!ids.add(dialogue.id)) return false;
        }
        return true;
    }

    /**
     * Only once dialogues are recorded, matching the seen filter used in select and selectLinked.
     */
    public static synchronized void markSeen(ServerPlayer player, DialogueConfig dialogue) {
        if (dialogue != null && dialogue.once) QuestProgression.markDialogueSeen(player, dialogue.id);
    }

    /**
     * Deep copy through a JSON round trip with the same Gson settings.
     */
    private static DialogueConfig copy(DialogueConfig source) {
        return GSON.fromJson(GSON.toJson(source), DialogueConfig.class);
    }

    private static DialogueConfig defaultDialogue(String id, DialogueCategory category, boolean once, String... lineKeys) {
        DialogueConfig dialogue = new DialogueConfig();
        dialogue.id = id;
        dialogue.category = category.name();
        dialogue.once = once;
        dialogue.speaker = "";
        dialogue.speakerKey = "dialogue.hunting_quest.guild_receptionist";
        dialogue.lines = new ArrayList<>();
        dialogue.lineKeys = List.of(lineKeys);
        return dialogue;
    }

    /**
     * Sanitizes ids and keeps one dialogue per id. Ids a, b, a' load as [b, a']. Returns true when
     * nulls were removed, an id changed or a duplicate was dropped, which asks all() to save.
     */
    private static boolean normalizeLoaded(List<DialogueConfig> result) {
        LinkedHashMap<String, DialogueConfig> byId = new LinkedHashMap<>();
        boolean changed = result.removeIf(Objects::isNull);
        for (DialogueConfig dialogue : result) {
            String originalId = dialogue.id;
            dialogue.sanitize();
            if (!Objects.equals(originalId, dialogue.id)) changed = true;
            if (byId.containsKey(dialogue.id)) {
                // The last duplicate wins and moves to the end of the order.
                byId.remove(dialogue.id);
                changed = true;
            }
            byId.put(dialogue.id, dialogue);
        }
        // Duplicates shrink the map below the list size.
        if (byId.size() != result.size()) changed = true;
        result.clear();
        result.addAll(byId.values());
        return changed;
    }

    /**
     * Adds each built-in default whose id is missing. Because this runs on every load, a default
     * deleted from the file comes back and the file is saved again.
     */
    private static boolean addMissingDefaults(List<DialogueConfig> result) {
        List<DialogueConfig> defaults = List.of(
                defaultDialogue("guild_first_open", DialogueCategory.FIRST_OPEN, true,
                        "dialogue.hunting_quest.guild_first_open.1", "dialogue.hunting_quest.guild_first_open.2"),
                defaultDialogue("guild_chat_general", DialogueCategory.CHAT, false,
                        "dialogue.hunting_quest.guild_chat_general.1"),
                defaultDialogue("guild_chat_route", DialogueCategory.CHAT, false,
                        "dialogue.hunting_quest.guild_chat_route.1", "dialogue.hunting_quest.guild_chat_route.2"),
                defaultDialogue("guild_chat_supplies", DialogueCategory.CHAT, false,
                        "dialogue.hunting_quest.guild_chat_supplies.1", "dialogue.hunting_quest.guild_chat_supplies.2"),
                defaultDialogue("guild_chat_scout", DialogueCategory.CHAT, false,
                        "dialogue.hunting_quest.guild_chat_scout.1", "dialogue.hunting_quest.guild_chat_scout.2"),
                defaultDialogue("guild_chat_weather", DialogueCategory.CHAT, false,
                        "dialogue.hunting_quest.guild_chat_weather.1", "dialogue.hunting_quest.guild_chat_weather.2"),
                defaultDialogue("quest_accepted_common", DialogueCategory.QUEST_ACCEPTED, false,
                        "dialogue.hunting_quest.quest_accepted_common.1"),
                defaultDialogue("quest_completed_common", DialogueCategory.QUEST_COMPLETED, false,
                        "dialogue.hunting_quest.quest_completed_common.1"),
                defaultDialogue("quest_failed_common", DialogueCategory.QUEST_FAILED, false,
                        "dialogue.hunting_quest.quest_failed_common.1"),
                defaultDialogue("rank_unlocked_common", DialogueCategory.RANK_UNLOCKED, false,
                        "dialogue.hunting_quest.rank_unlocked_common.1"),
                defaultDialogue("event_unlocked_common", DialogueCategory.EVENT_UNLOCKED, false,
                        "dialogue.hunting_quest.event_unlocked_common.1"));
        // Existing ids are trimmed, and null ids count as "", so a padded id still blocks the
        // matching default.
        Set<String> existing = result.stream()
                .filter(Objects::nonNull)
                .map(dialogue -> dialogue.id == null ? "" : dialogue.id.trim())
                .collect(Collectors.toSet());
        boolean changed = false;
        for (DialogueConfig dialogue : defaults) {
            if (existing.add(dialogue.id)) {
                result.add(dialogue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Creates the hunting_quest folder when needed. Failures are only logged, so the cache can
     * differ from the file.
     */
    private static void save(List<DialogueConfig> dialogues) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(dialogues), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to save default Hunting Quest dialogues", exception);
        }
    }

    /**
     * Resolves to hunting_quest/dialogues.json under the Forge config directory, as an absolute,
     * normalized path.
     */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("hunting_quest").resolve("dialogues.json").toAbsolutePath().normalize();
    }
}
