package com.mivinor.huntingquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: a tasks.json that does not parse gives the built-ins, and they replace the file. */
class MalformedTaskFileTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @AfterAll
    static void stop() {
        if (host != null) host.stop();
    }

    @Test
    void malformedFileReplacedByDefaults() throws Exception {
        Path file = gameDir.resolve("config/hunting_quest/tasks.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"id\": \"broken\", \"rank\": ");
        host = Host.start(gameDir);
        host.run("login Alex op");
        assertTrue(host.run("/huntingquest progress unlock_all").contains("[chat] Unlocked"));
        assertEquals(3, host.player("Alex").getPersistentData().m_128469_("HuntingQuestProgression").m_128451_("UnlockedRank"));
        assertEquals(39, JsonParser.parseString(Files.readString(file)).getAsJsonArray().size());
    }
}
