/*
 * Writes a hand-edited dialogues.json before the host starts, opens the quest board four times to
 * check which FIRST_OPEN dialogue each opening shows, then rereads the file as the game rewrote
 * it. The static gameDir and host are shared by the test and the AfterAll hook. openBoard both
 * reads and confirms the dialogue, so each call in the test stands for one separate opening.
 */
package com.mivinor.huntingquest.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5's store: a hand-edited dialogues.json gets its defaults and loses duplicates; the board shows the dialogue the rules pick. */
class DialogueStoreTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @AfterAll
    static void stop() {
        // host is still null if anything before Host.start throws, such as writing the file, so
        // the hook checks it before stopping.
        if (host != null) host.stop();
    }

    /** Opens the board and returns the dialogue it shows, then confirms it. */
    static String openBoard() {
        String shown = host.run("interact hunting_quest:quest_board") + host.run("screen");
        // The dialogue just read is confirmed here, so the next openBoard call starts from a new
        // interaction.
        host.run("click Click to confirm");
        return shown;
    }

    @Test
    void defaultsDuplicatesAndSelection() throws Exception {
        Path file = gameDir.resolve("config/hunting_quest/dialogues.json");
        Files.createDirectories(file.getParent());
        // Two entries share the id veteran, and the later one uses a lowercase category, once,
        // priority 5 and ANY logic. "Welcome!" is not a plain id. rank_three has no
        // requirementLogic, and since the loaded mod alone does not show it, it acts as AND. The
        // CHAT entry must never win a FIRST_OPEN pick.
        Files.writeString(file, """
                [{"id": "veteran", "category": "FIRST_OPEN", "lines": ["Dropped duplicate."], "priority": 50},
                 {"id": "Welcome!", "category": "FIRST_OPEN", "lines": ["Plain welcome."], "once": true, "priority": 1},
                 {"id": "veteran", "category": "first_open", "lines": ["Hello again, veteran."], "once": true, "priority": 5,
                  "requirements": [{"type": "RANK_AT_LEAST", "value": "2"}, {"type": "MOD_LOADED", "value": "hunting_quest"}],
                  "requirementLogic": "ANY"},
                 {"id": "rank_three", "category": "FIRST_OPEN", "lines": ["Rank three talk."], "priority": 9,
                  "requirements": [{"type": "RANK_AT_LEAST", "value": "3"}, {"type": "MOD_LOADED", "value": "hunting_quest"}]},
                 {"id": "chatter", "category": "CHAT", "lines": ["Only chat."], "priority": 100}]""");
        host = Host.start(gameDir);
        host.run("login Alex op");
        host.run("place hunting_quest:guild_core 3 64 3");

        // Highest priority first among FIRST_OPEN dialogues whose requirements hold; once-dialogues
        // are not shown again.
        assertTrue(openBoard().contains("text: Hello again, veteran."));
        // On the first open, veteran (priority 5) passes through ANY on the loaded mod and beats
        // Welcome! (1), while rank_three (9) fails its rank check. veteran is a once dialogue, so
        // this second open falls to Welcome!.
        assertTrue(openBoard().contains("text: Plain welcome."));
        // unlock_all raises the rank, so rank_three at priority 9 now passes and outranks every
        // other entry.
        host.run("/huntingquest progress unlock_all");
        assertTrue(openBoard().contains("text: Rank three talk."));
        // rank_three is not marked once, so it is picked again.
        assertTrue(openBoard().contains("text: Rank three talk."));

        // Ids sanitized, the later of two equal ids kept in its own place, defaults added.
        List<String> ids = new ArrayList<>();
        // The file is read back after startup because the store writes its cleaned list over the
        // user's file.
        for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            ids.add(element.getAsJsonObject().get("id").getAsString());
        }
        // "Welcome!" becomes welcome_. The priority-50 veteran at index 0 is dropped, so the later
        // veteran moves to index 1. The built-in defaults are appended after the user entries.
        assertEquals(List.of("welcome_", "veteran", "rank_three", "chatter", "guild_first_open", "guild_chat_general", "guild_chat_route",
                "guild_chat_supplies", "guild_chat_scout", "guild_chat_weather", "quest_accepted_common", "quest_completed_common",
                "quest_failed_common", "rank_unlocked_common", "event_unlocked_common"), ids);
        // Index 1 holds the surviving veteran, and its first line shows that the later duplicate
        // was kept.
        JsonObject veteran = JsonParser.parseString(Files.readString(file)).getAsJsonArray().get(1).getAsJsonObject();
        assertEquals("Hello again, veteran.", veteran.getAsJsonArray("lines").get(0).getAsString());
    }
}
