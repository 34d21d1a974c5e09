/*
 * Writes truncated JSON into both tasks.json and dialogues.json, starts the host, and checks that
 * the game falls back to its built-in tasks and dialogues while leaving both files exactly as
 * written.
 */
package com.mivinor.huntingquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12 and J5's store: a tasks.json or dialogues.json that does not parse gives the defaults, and the file is left as the user wrote it. */
class MalformedTaskFileTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @AfterAll
    static void stop() {
        if (host != null) host.stop();
    }

    @Test
    void malformedFilesGiveDefaultsAndAreKept() throws Exception {
        Path file = gameDir.resolve("config/hunting_quest/tasks.json");
        Path dialogues = gameDir.resolve("config/hunting_quest/dialogues.json");
        Files.createDirectories(file.getParent());
        // Both contents stop mid-array, so neither parses.
        Files.writeString(file, "[{\"id\": \"broken\", \"rank\": ");
        Files.writeString(dialogues, "[{\"id\": \"mine\", \"category\": \"FIRST_OPEN\", \"lines\": [\"Mine.\"]");
        host = Host.start(gameDir);
        host.run("login Alex op");
        assertTrue(host.run("/huntingquest progress unlock_all").contains("[chat] Unlocked"));
        // The built-in task list takes the rank to 3, which shows the defaults replaced the one
        // broken task.
        assertEquals(3, host.player("Alex").getPersistentData().m_128469_("HuntingQuestProgression").m_128451_("UnlockedRank"));
        host.run("place hunting_quest:guild_core 3 64 3");
        host.run("use 3 64 3");
        String shown = host.run("screen");
        // The screen must show the first line of the built-in guild_first_open dialogue, resolved
        // through the same translation key, rather than the user's "Mine." entry.
        assertTrue(shown.contains(Component.m_237115_("dialogue.hunting_quest.guild_first_open.1").getString()), shown);
        // Both files must still match the broken text character for character.
        assertEquals("[{\"id\": \"broken\", \"rank\": ", Files.readString(file));
        assertEquals("[{\"id\": \"mine\", \"category\": \"FIRST_OPEN\", \"lines\": [\"Mine.\"]", Files.readString(dialogues));
    }
}
