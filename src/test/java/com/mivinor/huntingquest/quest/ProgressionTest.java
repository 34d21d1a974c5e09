/*
 * Builds a task list in code, writes it as tasks.json before the host starts, and checks which
 * event tasks unlock as progress changes and how the progress commands behave. task both builds a
 * QuestTaskConfig and appends it to the shared TASKS list. Static initializers run in textual
 * order, so TASKS must be declared above MAIN, and every task must exist before boot writes the
 * file. Each test logs in its own player, so their progress tags stay apart, and each reads them
 * through progress and strings.
 */
package com.mivinor.huntingquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13 requirements (seen as event unlocks when the board opens) and J14's progress commands. */
class ProgressionTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static final List<QuestTaskConfig> TASKS = new ArrayList<>();

    static QuestTaskConfig task(String id, int rank, QuestRole role, QuestListing listing, String logic, String... requirements) {
        QuestTaskConfig task = new QuestTaskConfig();
        task.id = id;
        task.rank = rank;
        task.role = role.name();
        task.listing = listing.name();
        task.requirementLogic = logic;
        // requirements are read as type/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < requirements.length; i += 2) task.requirements.add(requirement(requirements[i], requirements[i + 1]));
        TASKS.add(task);
        return task;
    }

    static QuestRequirementConfig requirement(String type, String value) {
        QuestRequirementConfig requirement = new QuestRequirementConfig();
        requirement.type = type;
        requirement.value = value;
        return requirement;
    }

    /**
     * MAIN and URGENT are kept in fields because the tests complete them directly through
     * QuestProgression.complete.
     */
    static final QuestTaskConfig MAIN = task("main", 1, QuestRole.MAIN, QuestListing.STANDARD, "AND");
    static final QuestTaskConfig URGENT = task("urgent", 1, QuestRole.URGENT, QuestListing.STANDARD, "AND");

    static {
        task("main_two", 2, QuestRole.MAIN, QuestListing.STANDARD, "AND");
        // Each event task is gated differently. ev_mods_and also needs monsterexpansion, which
        // this host never loads, so only unlock_all grants it. ev_mods_or passes on hunting_quest
        // alone.
        task("ev_quest", 1, QuestRole.SIDE, QuestListing.EVENT, "AND", "QUEST_COMPLETED", "main");
        task("ev_rank", 1, QuestRole.SIDE, QuestListing.EVENT, "AND", "RANK_AT_LEAST", "2");
        task("ev_advancement", 1, QuestRole.SIDE, QuestListing.EVENT, "AND", "ADVANCEMENT_COMPLETED", "minecraft:story/mine_stone");
        task("ev_mods_and", 1, QuestRole.SIDE, QuestListing.EVENT, "AND", "MOD_LOADED", "hunting_quest", "MOD_LOADED", "monsterexpansion");
        task("ev_mods_or", 1, QuestRole.SIDE, QuestListing.EVENT, "OR", "MOD_LOADED", "monsterexpansion", "MOD_LOADED", "hunting_quest");
    }

    @BeforeAll
    static void boot() throws Exception {
        Path file = gameDir.resolve("config/hunting_quest/tasks.json");
        Files.createDirectories(file.getParent());
        // QuestTaskJson.write turns the list into the file the host loads at startup.
        Files.writeString(file, QuestTaskJson.write(TASKS));
        host = Host.start(gameDir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static CompoundTag progress(String name) {
        return host.player(name).getPersistentData().m_128469_("HuntingQuestProgression");
    }

    static Set<String> strings(String name, String key) {
        ListTag list = progress(name).m_128437_(key, 8);
        // A TreeSet drops duplicates, and the assertions compare these sets with Set.of.
        Set<String> result = new TreeSet<>();
        for (int i = 0; i < list.size(); i++) result.add(list.m_128778_(i));
        return result;
    }

    @Test
    void requirementsUnlockEvents() {
        host.run("login Alex op");
        host.run("place hunting_quest:guild_core 3 64 3");
        host.run("interact hunting_quest:quest_board");
        // On the first open only ev_mods_or holds, because no quest is done, the rank is 1, the
        // advancement is missing and the AND mod pair fails.
        assertEquals(Set.of("ev_mods_or"), strings("Alex", "UnlockedEvents"));

        ServerPlayer alex = host.player("Alex");
        // The advancement is added to the server before it is awarded, so the award and the
        // requirement check can both find it.
        Advancement mineStone = new Advancement(new ResourceLocation("minecraft", "story/mine_stone"), null);
        host.server().m_129889_().add(mineStone);
        alex.m_8960_().award(mineStone);
        QuestProgression.complete(alex, MAIN, TASKS);
        host.run("interact hunting_quest:quest_board");
        // Completing main unlocks ev_quest, and the awarded advancement unlocks ev_advancement.
        assertEquals(Set.of("ev_advancement", "ev_mods_or", "ev_quest"), strings("Alex", "UnlockedEvents"));

        // The rank-1 urgent task raises the rank to 2.
        QuestProgression.complete(alex, URGENT, TASKS);
        // Completing the urgent task takes the rank from 1 to 2, which now satisfies ev_rank's
        // RANK_AT_LEAST 2.
        host.run("interact hunting_quest:quest_board");
        assertEquals(Set.of("ev_advancement", "ev_mods_or", "ev_quest", "ev_rank"), strings("Alex", "UnlockedEvents"));
        assertEquals(2, progress("Alex").m_128451_("UnlockedRank"));
    }

    @Test
    void andOrAllAny() {
        host.run("login Bea");
        ServerPlayer bea = host.player("Bea");
        List<QuestRequirementConfig> oneOfTwo = List.of(requirement("MOD_LOADED", "hunting_quest"), requirement("MOD_LOADED", "monsterexpansion"));
        List<Boolean> results = new ArrayList<>();
        // With one of two mods loaded, AND, ALL and null all fail like AND, while OR and ANY pass
        // in either letter case.
        for (String logic : Arrays.asList("AND", "ALL", null, "OR", "or", "ANY", "any")) results.add(QuestRequirements.matches(bea, oneOfTwo, logic));
        assertEquals(List.of(false, false, false, true, true, true, true), results);
        // An empty requirement list matches even under OR.
        assertTrue(QuestRequirements.matches(bea, List.of(), "OR"));
        // An advancement id the server lacks counts as unmet rather than raising an error.
        assertFalse(QuestRequirements.matches(bea, List.of(requirement("ADVANCEMENT_COMPLETED", "minecraft:unknown")), "AND"));
        host.run("logout Bea");
    }

    @Test
    void progressCommands() {
        host.run("login Otto op");
        host.run("login Sam");
        QuestProgression.complete(host.player("Sam"), MAIN, TASKS);

        // This runs before "as Otto", so the command comes from Sam, who has no op. The targeted
        // form is refused and the rank stays 1.
        String refused = host.run("/huntingquest progress unlock_all Sam");
        assertTrue(refused.contains("[chat] Unknown or incomplete command"), refused);
        assertEquals(1, progress("Sam").m_128451_("UnlockedRank"));

        host.run("as Otto");
        assertTrue(host.run("/huntingquest progress unlock_all Sam").contains("[chat] Unlocked every quest and rank for Sam."));
        // unlock_all sets the rank to 2, the highest rank in TASKS. CompletedTasks still holds
        // only main, while every event is unlocked, including ev_mods_and whose requirements fail.
        assertEquals(2, progress("Sam").m_128451_("UnlockedRank"));
        assertEquals(Set.of("main"), strings("Sam", "CompletedTasks"));
        assertEquals(Set.of("ev_advancement", "ev_mods_and", "ev_mods_or", "ev_quest", "ev_rank"), strings("Sam", "UnlockedEvents"));
        assertTrue(host.run("/huntingquest progress reset Sam").contains("[chat] Reset the quest progress of Sam."));
        // reset removes the whole progression tag, not just its values.
        assertFalse(host.player("Sam").getPersistentData().m_128441_("HuntingQuestProgression"));

        // Without a name, each command targets the player running it, here Otto.
        host.run("/huntingquest progress unlock_all");
        assertEquals(2, progress("Otto").m_128451_("UnlockedRank"));
        assertTrue(host.run("/huntingquest progress reset").contains("[chat] Reset the quest progress of Otto."));
        assertFalse(host.player("Otto").getPersistentData().m_128441_("HuntingQuestProgression"));
    }
}
