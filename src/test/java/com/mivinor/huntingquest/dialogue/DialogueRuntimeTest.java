/*
 * Loads a custom dialogues file and uses a guild core on one shared host to check how the board's
 * first-open dialogue pages, confirms and applies its effects. The first test follows Gus through
 * the pages, counts the diamonds, experience levels and speed effect he receives, then shows the
 * same dialogue again to prove the effects are not applied twice. The second test uses a new
 * player, Hal, to show that a higher-priority dialogue is chosen only once its rank requirement is
 * met.
 */
package com.mivinor.huntingquest.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: board dialogues shown page by page, acknowledged, their effects applied once; requirements gate the choice. */
class DialogueRuntimeTest {
    // A first-open dialogue that is not once-only (so it comes back) with two pages and every kind of effect,
    // and a higher-priority one whose requirement a new player fails.
    private static final String DIALOGUES = """
            [{"id": "guild_first_open", "category": "FIRST_OPEN", "speaker": "Mara", "lines": ["The road is long.\\n\\nTake these."],
              "effects": ["give minecraft:diamond 2", "experience 3", "effect minecraft:speed 30 1", "message message.hunting_quest.camp_ready"]},
             {"id": "veteran_first_open", "category": "FIRST_OPEN", "priority": 100, "lines": ["Welcome back, veteran."],
              "requirements": [{"type": "RANK_AT_LEAST", "value": "2"}]}]
            """;

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(dir.resolve("config/hunting_quest"));
        // Written before the host starts so that the startup load picks up these two dialogues.
        Files.writeString(dir.resolve("config/hunting_quest/dialogues.json"), DIALOGUES);
        host = Host.start(dir);
        host.run("login Gus op");
        // One core for both tests; Gus and Hal each use it at the same spot.
        host.run("place hunting_quest:guild_core 3 64 3");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static String text(String key) {
        return Component.m_237115_(key).getString();
    }

    private static int diamonds(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            // Adds up the stack sizes of every inventory slot holding diamonds, so the two
            // diamonds count the same whether they sit in one slot or several.
            if (player.m_150109_().m_8020_(i).m_150930_(BuiltInRegistries.ITEM.get(new ResourceLocation("diamond")))) count += player.m_150109_().m_8020_(i).m_41613_();
        }
        return count;
    }

    @Test
    void pagesThenAcknowledgementAppliesTheEffectsOnce() {
        host.run("as Gus");
        host.run("use 3 64 3");
        String first = host.run("screen");
        // The blank line inside the single text string acts as a page break: the first page shows
        // "The road is long." and not "Take these.", and Continue shows the second page.
        assertTrue(first.contains("text: Mara") && first.contains("text: The road is long.") && !first.contains("Take these."), first);
        assertTrue(first.contains(text("screen.hunting_quest.dialogue.continue")), first);
        host.run("click " + text("screen.hunting_quest.dialogue.continue"));
        assertTrue(host.run("screen").contains("text: Take these."));
        String confirmed = host.run("click " + text("screen.hunting_quest.dialogue.confirm"));
        assertTrue(confirmed.contains("[chat] " + text("message.hunting_quest.camp_ready")), confirmed);
        ServerPlayer gus = host.player("Gus");
        assertEquals(2, diamonds(gus));
        // The "experience 3" effect grants levels, so the player ends at level 3.
        assertEquals(3, gus.experienceLevel);
        // The "effect minecraft:speed 30 1" effect gives 30 seconds, which is 600 ticks at 20
        // ticks a second, with amplifier 1.
        assertTrue(gus.getActiveEffects().stream().anyMatch(effect -> effect.getEffect() == BuiltInRegistries.MOB_EFFECT.get(new ResourceLocation("speed"))
                && effect.getAmplifier() == 1 && effect.getDuration() == 600));

        // The event notice next, then the same dialogue again: acknowledged again, its effects stay applied once.
        host.run("click " + text("screen.hunting_quest.dialogue.confirm"));
        assertTrue(host.run("screen").contains("text: The road is long."));
        host.run("click " + text("screen.hunting_quest.dialogue.continue"));
        String again = host.run("click " + text("screen.hunting_quest.dialogue.confirm"));
        // Confirming the dialogue a second time sends no chat message and gives nothing, since
        // each effect is applied only once per player.
        assertFalse(again.contains(text("message.hunting_quest.camp_ready")), again);
        assertEquals(2, diamonds(gus));
        assertEquals(3, gus.experienceLevel);
    }

    @Test
    void aDialogueWhoseRequirementsFailIsNotChosen() {
        host.run("login Hal op");
        host.run("use 3 64 3");
        // A new player fails RANK_AT_LEAST 2, so the veteran dialogue is skipped despite its
        // priority of 100 and Mara's dialogue is shown.
        assertTrue(host.run("screen").contains("text: Mara"));
        // Once all progress is unlocked the requirement is met and priority 100 wins over Mara's
        // dialogue.
        host.run("/huntingquest progress unlock_all Hal");
        host.run("use 3 64 3");
        assertTrue(host.run("screen").contains("text: Welcome back, veteran."));
    }
}
