package com.mivinor.huntingquest.client.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.client.editor.screen.QuestManagerScreen;
import com.mivinor.huntingquest.network.SaveQuestTasksPacket;
import com.mivinor.huntingquest.quest.QuestDestinationMode;
import com.mivinor.huntingquest.quest.QuestRole;
import com.mivinor.huntingquest.quest.QuestTaskConfig;
import com.mivinor.huntingquest.quest.QuestTaskJson;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: the quest manager and editor screens, driven as a player, and what the server saves. */
class QuestEditorTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        // An older task with only inline dialogue text; the file lacks requiredMod, so the built-ins are merged in.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), """
                [{"id": "old_patrol", "rank": 1, "role": "SIDE", "listing": "STANDARD", "type": "HUNT", "title": "Old Patrol",
                  "titleKey": "", "dimension": "minecraft:overworld", "biome": "minecraft:plains", "structure": "", "targetDistance": 64,
                  "destinationMode": "RANDOM", "timeOfDay": -1, "builtIn": false, "dialogues": {},
                  "dialogueText": {"completed": {"en_us": "Old thanks, hunter."}}}]""");
        host = Host.start(gameDir);
        run("login Bob", "login Alex op");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static String t(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** A label up to its argument, e.g. "Biome:". */
    static String prefix(String key) {
        return t(key, "\u0001").split("\u0001")[0].strip();
    }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String printed = host.run(line);
            assertFalse(printed.contains("error:"), line + " -> " + printed);
            out.append(printed);
        }
        return out.toString();
    }

    static Screen screen() {
        return host.client("Alex").f_91080_;
    }

    static Path file() {
        return gameDir.resolve("config/hunting_quest/tasks.json");
    }

    static List<QuestTaskConfig> tasks() throws Exception {
        return QuestTaskJson.read(Files.readString(file()));
    }

    static QuestTaskConfig saved(String id) throws Exception {
        return tasks().stream().filter(task -> task.id.equals(id)).findFirst().orElse(null);
    }

    static String title(String id) {
        return t("task.hunting_quest.builtin." + id + ".title");
    }

    /** Replaces the manager's search text. */
    static String search(String text) {
        run("click " + t("screen.hunting_quest.editor.search"));
        for (int i = 0; i < 30; i++) host.run("key backspace");
        return run("type " + text, "screen");
    }

    /** Opens the manager and selects the task shown under that title. */
    static void select(String title) {
        run("as Alex", "/huntingquest editor");
        search(title);
        run("click " + title);
    }

    static void tab(String key) {
        // The navigation draws each tab's name cut to its width.
        run("click " + t("screen.hunting_quest.editor.tab." + key).substring(0, 5));
    }

    @Test
    void opensByCommandAndByKey() {
        run("as Alex", "/huntingquest editor");
        assertInstanceOf(QuestManagerScreen.class, screen());
        run("key escape");
        assertNull(screen());
        run("key open_editor", "tick");
        assertInstanceOf(QuestManagerScreen.class, screen());
    }

    @Test
    void createHuntTaskThroughTabsAndPickers() throws Exception {
        run("as Alex", "/huntingquest editor", "click " + t("screen.hunting_quest.editor.create"),
                "click " + t("screen.hunting_quest.editor.task_name"), "type Bone Patrol");
        tab("target");
        run("click " + prefix("screen.hunting_quest.editor.entity"), "type skel", "click minecraft:skeleton",
                "click " + t("screen.hunting_quest.editor.target_count"), "key backspace", "type 5");
        tab("destination");
        run("click " + prefix("screen.hunting_quest.editor.biome"), "type desert", "click minecraft:desert");
        tab("reward");
        run("click " + prefix("screen.hunting_quest.editor.reward"), "type diamond", "click minecraft:diamond");
        String out = run("click " + t("screen.hunting_quest.editor.save"));
        assertTrue(out.contains(prefix("message.hunting_quest.editor_saved")), out);
        assertInstanceOf(QuestManagerScreen.class, screen());

        QuestTaskConfig task = tasks().stream().filter(saved -> saved.title.equals("Bone Patrol")).findFirst().orElseThrow();
        assertEquals(List.of("HUNT", "minecraft:skeleton", 5, "minecraft:desert", "minecraft:diamond"),
                List.of(task.type, task.target, task.targetCount, task.biome, task.rewardItem));
    }

    @Test
    void editCountDuplicateToggleDelete() throws Exception {
        select(title("r1_main_drowned"));
        run("click " + t("screen.hunting_quest.editor.edit"));
        tab("target");
        run("click " + t("screen.hunting_quest.editor.target_count"), "key backspace", "type 7", "click " + t("screen.hunting_quest.editor.save"));
        assertEquals(7, saved("r1_main_drowned").targetCount);

        select(title("r1_main_spider"));
        run("click " + t("screen.hunting_quest.editor.duplicate"));
        List<String> ids = tasks().stream().map(task -> task.id).toList();
        QuestTaskConfig copy = tasks().get(ids.indexOf("r1_main_spider") + 1);
        assertEquals(t("screen.hunting_quest.editor.duplicate_title", title("r1_main_spider")), copy.title);
        assertEquals("minecraft:spider", copy.target);
        assertFalse(copy.builtIn);

        select(title("r1_main_slime"));
        run("click " + t("screen.hunting_quest.editor.toggle"));
        assertFalse(saved("r1_main_slime").enabled);

        select(title("r1_side_wheat"));
        run("click " + t("screen.hunting_quest.editor.delete"));
        assertNull(saved("r1_side_wheat"));
    }

    @Test
    void taskOnDisabledMapRefused() throws Exception {
        // The manager offers the first map for a preset destination; the server has it disabled.
        run("as Alex", "/huntingquest editor", "click " + t("screen.hunting_quest.editor.maps"), "click " + t("screen.hunting_quest.editor.toggle"),
                "click " + t("gui.done"), "click " + t("screen.hunting_quest.editor.create"));
        tab("destination");
        run("click " + prefix("screen.hunting_quest.editor.destination_mode"), "click " + QuestDestinationMode.PRESET_MAP.displayName().getString());
        String before = Files.readString(file());
        String out = run("click " + t("screen.hunting_quest.editor.save"));
        assertTrue(out.contains(t("message.hunting_quest.editor_invalid", t("message.hunting_quest.preset_map_invalid"))), out);
        assertEquals(before, Files.readString(file()));
        run("click " + t("screen.hunting_quest.editor.maps"), "click " + t("screen.hunting_quest.editor.toggle"), "key escape");
    }

    @Test
    void huntOfAnUnregisteredCreatureRefused() throws Exception {
        // The pickers offer registered creatures only, so the client sends the save itself.
        QuestTaskConfig task = QuestTaskConfig.defaults().get(0);
        task.target = "minecraft:unicorn";
        String before = Files.readString(file());
        Minecraft previous = Minecraft.m_91087_();
        Minecraft.setInstance(host.client("Alex"));
        try {
            HuntingQuest.CHANNEL.sendToServer(new SaveQuestTasksPacket(QuestTaskJson.write(List.of(task))));
        } finally {
            Minecraft.setInstance(previous);
        }
        String out = host.run("");
        assertTrue(out.contains(t("message.hunting_quest.editor_invalid", t("message.hunting_quest.validation.entity", "minecraft:unicorn"))), out);
        assertEquals(before, Files.readString(file()));
    }

    @Test
    void playerWithoutPermissionGetsReadOnlyManager() {
        run("as Bob", "/huntingquest editor");
        assertInstanceOf(QuestManagerScreen.class, host.client("Bob").f_91080_);
        for (var child : host.client("Bob").f_91080_.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(t("screen.hunting_quest.editor.create"))) {
                assertFalse(widget.f_93623_, "Create");
            }
        }
        run("key escape");
    }

    @Test
    void searchAndFilterNarrowRows() {
        run("as Alex", "/huntingquest editor");
        String shown = search("taiga");
        assertTrue(shown.contains(title("r1_main_skeleton")), shown);
        assertFalse(shown.contains(title("r1_main_zombie")), shown);
        search("");
        run("click " + t("screen.hunting_quest.editor.filter_button", t("screen.hunting_quest.editor.filter.all")),
                "click " + t("screen.hunting_quest.editor.filter.gather"));
        shown = run("screen");
        assertTrue(shown.contains(title("r1_side_apple")), shown);
        assertFalse(shown.contains(title("r1_main_zombie")), shown);
    }

    @Test
    void urgentTaskDemotesTheOtherUrgentOfItsRank() throws Exception {
        select(title("r1_main_zombie"));
        run("click " + t("screen.hunting_quest.editor.edit"), "click " + prefix("screen.hunting_quest.editor.role"),
                "click " + QuestRole.URGENT.displayName().getString(), "click " + t("screen.hunting_quest.editor.save"));
        assertEquals("URGENT", saved("r1_main_zombie").role);
        assertEquals("SIDE", saved("r1_urgent_golem").role);
        // The manager's own list shows the demotion too.
        String shown = search(title("r1_urgent_golem"));
        assertTrue(shown.contains("  " + QuestRole.SIDE.displayName().getString() + "  "), shown);
    }

    @Test
    void deletedDialogueStaysDeleted() throws Exception {
        select("Old Patrol");
        run("click " + t("screen.hunting_quest.editor.edit"));
        tab("dialogue");
        assertTrue(run("screen").contains("Old thanks, hunter."));
        run("click x", "click " + t("screen.hunting_quest.editor.save"));
        assertEquals(List.of(), saved("old_patrol").dialogueEntries);
    }
}
