/*
 * Boots a host whose tasks.json holds three rank-1 main tasks: one open, one gated by an FTB
 * Quests completion, and one gated by a GameStages stage. It then checks what the board lists and
 * what the editor's quest picker offers. Each test boots into its own temp folder and reassigns
 * the static host that the AfterAll hook stops. The mod list passed to boot decides which
 * integrations exist. The last test loads apricityui alone and writes the other mods' data files
 * directly, expecting them to change nothing.
 */
package com.mivinor.huntingquest.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.QuestFile;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.darkhax.gamestages.GameStageHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13 FTB_QUEST_COMPLETED and GAME_STAGE requirements, J26 FTB Quests, GameStages and FTB Library present and absent. */
class OtherModsTest {
    /**
     * These mod ids are handed to Host.start, and the absent-mods test passes only apricityui.
     */
    private static final String[] ALL = {"apricityui", "ftbquests", "ftblibrary", "gamestages"};
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A rank-1 task: open, or gated by one requirement. */
    private static String task(String id, String title, String type, String value) {
        // A null type gives an empty requirements array, so the task is always listed. Otherwise
        // one requirement object is built by concatenation, so type and value must not contain
        // quotes.
        String requirements = type == null ? "[]" : "[{\"type\":\"" + type + "\",\"value\":\"" + value + "\"}]";
        // Every task is rank 1, MAIN and STANDARD, so all three land in the single row that
        // board() opens.
        return "{\"id\":\"" + id + "\",\"rank\":1,\"role\":\"MAIN\",\"listing\":\"STANDARD\",\"type\":\"HUNT\",\"title\":\"" + title
                + "\",\"titleKey\":\"\",\"dimension\":\"minecraft:overworld\",\"biome\":\"minecraft:plains\",\"structure\":\"\","
                + "\"destinationMode\":\"RANDOM\",\"target\":\"minecraft:zombie\",\"targetDistance\":64,\"timeOfDay\":-1,\"requiredMod\":\"\","
                + "\"requirementLogic\":\"AND\",\"requirements\":" + requirements + ",\"dialogues\":{},\"builtIn\":false}";
    }

    /** A game folder holding three tasks, Alex logged in beside a guild core. */
    private static void boot(Path dir, String... mods) throws Exception {
        Files.createDirectories(dir.resolve("config/hunting_quest"));
        // The order is open, then cave gated on FTB quest A1, then iron gated on the iron_age
        // stage.
        Files.writeString(dir.resolve("config/hunting_quest/tasks.json"), "[" + task("open", "Open Hunt", null, null) + ","
                + task("cave", "Cave Delve", "FTB_QUEST_COMPLETED", "A1") + "," + task("iron", "Iron Age Hunt", "GAME_STAGE", "iron_age") + "]");
        host = Host.start(dir, mods);
        host.run("login Alex op");
        host.run("place hunting_quest:guild_core 3 64 0");
    }

    /** Opens the board (past any dialogue) and returns its rank-1 main quest list as printed. */
    private static String board() {
        // Escape first closes whatever screen an earlier call left open.
        host.run("key escape");
        String opened = host.run("use 3 64 0");
        // The board may open on a dialogue. Each round confirms it and uses the core again, and
        // the loop stops after five rounds.
        for (int i = 0; i < 5 && opened.contains("QuestDialogueScreen"); i++) {
            host.run("click Click to confirm");
            host.run("tick 2");
            opened = host.run("use 3 64 0");
        }
        host.run("tick 10");
        // Navigation goes main quests, then the rank-1 row, and the ticks between clicks let each
        // screen open.
        host.run("click #main-quest-button");
        host.run("tick 10");
        host.run("click #dynamic-rank-row-1");
        host.run("tick 10");
        String screen = host.run("screen");
        // Open Hunt has no requirement, so its presence proves the list loaded, and the gated
        // tasks can then be judged by their absence.
        assertTrue(screen.contains("\"Open Hunt\""), screen);
        return screen;
    }

    /** The editor's FTB quest picker for the Cave Delve task's requirement, as printed. */
    private static String ftbPicker() {
        host.run("key escape");
        host.run("key open_editor");
        host.run("tick 3");
        host.run("click Cave Delve");
        host.run("click Edit");
        host.run("click Conditions");
        // "..." opens the FTB quest picker for Cave Delve's requirement, and the absent-mods test
        // expects it to be inactive.
        host.run("click ...");
        return host.run("screen");
    }

    @Test
    void ftbQuestGatesTaskUntilCompletedForThePlayersTeam(@TempDir Path dir) throws Exception {
        boot(dir, ALL);
        // The chapter and quest are added after boot, and the quest id A1 matches the cave task's
        // requirement value.
        Chapter caves = QuestFile.get().addChapter("2", "Caves", null);
        QuestFile.get().addQuest("A1", "Find a cave", caves);
        assertFalse(board().contains("Cave Delve"));
        // Completing A1 for Alex makes the next board() call list Cave Delve.
        QuestFile.get().complete("Alex", "A1");
        assertTrue(board().contains("\"Cave Delve\""));
    }

    @Test
    void gameStageGatesTaskUntilThePlayerHasIt(@TempDir Path dir) throws Exception {
        boot(dir, ALL);
        assertFalse(board().contains("Iron Age Hunt"));
        // The stage is granted straight to the live player, and the next opening of the board
        // re-checks it.
        GameStageHelper.addStage(host.player("Alex"), "iron_age");
        assertTrue(board().contains("\"Iron Age Hunt\""));
    }

    @Test
    void editorCatalogListsFtbQuestsWithTheirChapter(@TempDir Path dir) throws Exception {
        boot(dir, ALL);
        QuestFile file = QuestFile.get();
        // A1's chapter sits in group Mining, and B2's chapter has no group.
        file.addQuest("A1", "Find a cave", file.addChapter("2", "Caves", file.addGroup("1", "Mining")));
        file.addQuest("B2", "Chop a tree", file.addChapter("3", "Basics", null));
        String picker = ftbPicker();
        // Each label is the title, three spaces, then the quest id left-padded with zeros to 16
        // characters.
        assertTrue(picker.contains("[Button] \"Find a cave   00000000000000A1\""), picker);
        assertTrue(picker.contains("[Button] \"Chop a tree   00000000000000B2\""), picker);
        // Chapter names stay out of the button labels and appear only in the filter menu, which
        // reads "group / chapter" when a group exists.
        assertFalse(picker.contains("Caves   "), picker);
        String filters = host.run("click Show: All") + host.run("screen");
        assertTrue(filters.contains("Chapter: Mining / Caves") && filters.contains("Chapter: Basics"), filters);
    }

    @Test
    void boardDropsFtbSidebarOtherScreensKeepIt(@TempDir Path dir) throws Exception {
        boot(dir, ALL);
        // The board hides FTB's sidebar, while the editor screen opened next still shows it.
        assertFalse(board().contains("SidebarGroupGuiButton"));
        host.run("key escape");
        host.run("key open_editor");
        host.run("tick 3");
        assertTrue(host.run("screen").contains("[SidebarGroupGuiButton]"));
    }

    @Test
    void absentModsKeepGatedTasksHiddenAndCatalogEmpty(@TempDir Path dir) throws Exception {
        boot(dir, "apricityui");
        // These files mark A1 complete and grant iron_age for Alex, but without the mods loaded
        // the test expects them to be ignored.
        Files.writeString(dir.resolve("ftbquests.json"),
                "{\"chapters\":[{\"id\":\"2\",\"title\":\"Caves\"}],\"quests\":[{\"id\":\"A1\",\"title\":\"Find a cave\",\"chapter\":\"2\"}],\"completed\":{\"Alex\":[\"A1\"]}}");
        Files.writeString(dir.resolve("gamestages.json"), "{\"Alex\":[\"iron_age\"]}");
        String listed = board();
        assertFalse(listed.contains("Cave Delve") || listed.contains("Iron Age Hunt"), listed);
        String editor = ftbPicker();
        // With no FTB Quests, the picker button is inactive and lists no quests.
        assertTrue(editor.contains("[Button] \"...\" inactive") && !editor.contains("Find a cave"), editor);
    }
}
