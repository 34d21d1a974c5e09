/*
 * Drives the guild core, its two spawned entities and the quest board through a scripted game
 * host, acting as a player by text commands and checking what the host prints, the world's
 * entities and the client's open screen. Each test calls boot for its own player, which starts a
 * fresh host in a folder named after that player and places a core, so tests share no world state.
 * The helpers below turn language keys into displayed text, confirm dialogue screens, list guild
 * entities and read the board's document outline. Row names read from that outline are compared
 * with titles worked out from the task store.
 */
package com.mivinor.huntingquest.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.client.QuestDialogueScreen;
import com.mivinor.huntingquest.dialogue.DialogueConfig;
import com.mivinor.huntingquest.dialogue.DialogueStore;
import com.mivinor.huntingquest.entity.QuestBoardEntity;
import com.mivinor.huntingquest.quest.QuestListing;
import com.mivinor.huntingquest.quest.QuestManager;
import com.mivinor.huntingquest.quest.QuestRole;
import com.mivinor.huntingquest.quest.QuestTaskStore;
import com.sighs.apricityui.instance.ApricityContainerScreen;
import host.Host;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 guild core, J3 group mode, J4 the quest board (with and without ApricityUI). */
class GuildBoardTest {
    /**
     * Must match the coordinates in boot's place command, since tests both place the core there by
     * command and replace it through this position.
     */
    private static final BlockPos CORE = new BlockPos(3, 64, 3);

    /**
     * One temporary directory for the whole class; boot resolves a subfolder per player name, so
     * "Ada" and "Bea" each get their own game folder.
     */
    @TempDir
    static Path dir;
    /**
     * Reassigned by every boot call, so it always refers to the host of the test that ran last.
     */
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A fresh game folder, a player and a core placed north-east of it (the player looks south). */
    private static void boot(String player, String... mods) {
        // The extra names are passed on as mods to load; the ApricityUI board tests pass
        // "apricityui", the rest pass none.
        host = Host.start(dir.resolve(player), mods);
        host.run("login " + player + " op");
        host.run("place hunting_quest:guild_core 3 64 3");
    }

    private static String text(String key) {
        // Resolving the key here lets assertions match the text the game prints without spelling
        // out its wording.
        return Component.m_237115_(key).getString();
    }

    private static String confirm() {
        return host.run("click " + text("screen.hunting_quest.dialogue.confirm"));
    }

    /** Confirms the board's dialogues (first-open, pending notices) until the board itself opens; returns what the last click printed. */
    private static String throughDialogues(String player) {
        String printed = "";
        // Capped at five clicks so a dialogue that keeps coming back cannot loop forever; if the
        // board opens first, the loop stops and later iterations never run.
        for (int i = 0; i < 5 && host.client(player).f_91080_ instanceof QuestDialogueScreen; i++) printed = confirm();
        return printed;
    }

    private static ServerLevel overworld() {
        return host.server().m_129880_(Level.f_46428_);
    }

    private static List<String> guildEntities() {
        List<String> found = new ArrayList<>();
        for (Entity entity : overworld().m_8583_()) {
            if (entity.m_6095_() == HuntingQuest.GUILD_NPC.get() || entity.m_6095_() == HuntingQuest.QUEST_BOARD.get()) {
                found.add(entity.m_5446_().getString());
            }
        }
        // Sorted so the result can be compared with a fixed list no matter what order the level
        // iterates its entities in.
        return found.stream().sorted().toList();
    }

    private static String outline(String player) {
        // Fails the test outright when the open screen is not the ApricityUI board, for example
        // while a dialogue is still in front of it.
        ApricityContainerScreen board = assertInstanceOf(ApricityContainerScreen.class, host.client(player).f_91080_);
        return String.join("\n", board.getLinkedDocument().outline());
    }

    @Test
    void coreSpawnsNpcAndBoardThatSurviveRestartAndGoWithTheCore() {
        boot("Ada");
        String listed = host.run("entities");
        // The board stands 1.1 out from the core towards the player, a block up; the NPC beside it.
        assertTrue(listed.contains("hunting_quest:quest_board \"Quest Board\" at 3.5 65.0 2.4"), listed);
        assertTrue(listed.contains("hunting_quest:guild_npc \"Guild Receptionist\" at 5.7 64.0 2.2"), listed);
        host.run("restart");
        host.run("login Ada");
        host.run("tick 5");
        // Checked after a restart and five ticks, so exactly one receptionist and one board must
        // come back from the save and not be spawned a second time.
        assertEquals(List.of("Guild Receptionist", "Quest Board"), guildEntities());
        for (Entity entity : overworld().m_8583_()) {
            // The board keeps the position of its core in its saved data; a Z of 3 matches CORE
            // after the reload.
            if (entity instanceof QuestBoardEntity) assertEquals(3, entity.m_20240_(new CompoundTag()).m_128451_("CoreZ"));
        }
        assertTrue(host.run("break 3 64 3").contains("broke hunting_quest:guild_core"));
        // Breaking the core must take both entities with it, leaving the world with none.
        assertTrue(host.run("entities").contains("no entities"));
    }

    @Test
    void replacingTheCoreRemovesThemAndALoneBoardRemovesItself() {
        boot("Bea");
        // The same block in another facing is no replacement.
        overworld().m_7731_(CORE, HuntingQuest.GUILD_CORE.get().m_49966_().m_61124_(GuildCoreBlock.f_54117_, Direction.EAST), 3);
        host.run("tick 2");
        // Both entities are still there after two ticks, so only a real change of block counts as
        // losing the core.
        assertEquals(2, guildEntities().size());
        overworld().m_7731_(CORE, Blocks.f_50069_.m_49966_(), 3);
        // Checked with no tick in between, so the removal happens as the block is set.
        assertEquals(List.of(), guildEntities());
        // A board whose core is gone (bound, or unbound with no core near) removes itself on its tick.
        for (BlockPos bound : new BlockPos[] {CORE, null}) {
            QuestBoardEntity board = HuntingQuest.QUEST_BOARD.get().m_20615_(overworld());
            // Placed at the spot where a core-spawned board would stand, so only the missing core
            // explains its removal.
            board.m_7678_(3.5, 65, 2.4, 0, 0);
            if (bound != null) board.setCorePos(bound);
            overworld().m_7967_(board);
            // One tick is enough for the lone board to notice and remove itself, for both the
            // bound and the unbound case.
            host.run("tick");
            assertTrue(board.isRemoved());
        }
    }

    @Test
    void npcTogglesGroupMode() {
        boot("Cal");
        String first = host.run("interact hunting_quest:guild_npc");
        assertTrue(first.contains("[chat] " + text("message.hunting_quest.group_mode")), first);
        // Each interaction flips the mode stored for the player, so the second one below has to
        // bring back solo mode.
        assertTrue(QuestManager.isGroupMode(host.player("Cal")));
        String second = host.run("interact hunting_quest:guild_npc");
        assertTrue(second.contains("[chat] " + text("message.hunting_quest.solo_mode")), second);
        assertFalse(QuestManager.isGroupMode(host.player("Cal")));
    }

    @Test
    void withoutApricityUiTheBoardNeedsIt() {
        boot("Dan");
        // The first-open dialogue and any notice come first; confirming the last opens the board.
        host.run("use 3 64 3");
        String last = throughDialogues("Dan");
        // Without the UI mod, confirming the last dialogue prints the required-mod message in chat
        // and does not open a board.
        assertTrue(last.contains("[chat] " + text("message.hunting_quest.aui_required")), last);
        String board = host.run("interact hunting_quest:quest_board");
        assertTrue(board.contains("[chat] " + text("message.hunting_quest.aui_required")), board);
    }

    @Test
    void firstOpenDialogueOnceThenTheBoardBindsListsAndStarts() {
        boot("Eve", "apricityui");
        host.run("use 3 64 3");
        assertInstanceOf(QuestDialogueScreen.class, host.client("Eve").f_91080_);
        // Only the first 30 characters are checked, so the match does not depend on where the
        // screen wraps the line.
        assertTrue(host.run("screen").contains(text("dialogue.hunting_quest.guild_first_open.1").substring(0, 30)));
        confirm();
        assertTrue(host.run("screen").contains(text("dialogue.hunting_quest.event_unlocked_common.1").substring(0, 30)));
        confirm();
        host.run("tick");
        assertTrue(outline("Eve").contains("div#root-view.view.active-view"), outline("Eve"));
        // Closed and opened again: the once-only first-open dialogue is not shown twice.
        host.run("key escape");
        host.run("tick");
        host.run("use 3 64 3");
        host.run("tick");
        // A single tick after using the core opens the board straight away, with no dialogue in
        // front of it this time.
        assertTrue(outline("Eve").contains("div#root-view.view.active-view"));

        host.run("click #main-quest-button");
        host.run("tick 6");
        host.run("click #dynamic-rank-row-1");
        host.run("tick 12");
        // List equality, so both the order and the number of rows must match the task store's
        // rank-1 titles.
        assertEquals(rankOneTitles(), rowNames(outline("Eve")));
        host.run("click #dynamic-quest-row-1");
        host.run("tick 6");
        String paper = outline("Eve");
        // Row 1 is matched to index 1 of the title list, so the row ids count from zero.
        assertTrue(paper.contains("div#paper-title \"" + rankOneTitles().get(1) + "\""), paper);
        assertTrue(paper.contains("span#paper-target \"Skeleton x"), paper);

        host.run("click #accept-task");
        host.run("tick 7");
        // Seven ticks after Accept the player is not yet in the workflow and one more tick puts
        // them in, which pins the delay to exactly eight ticks.
        assertFalse(QuestManager.isPlayerInQuestWorkflow(host.player("Eve")));
        host.run("tick");
        assertTrue(QuestManager.isPlayerInQuestWorkflow(host.player("Eve")));
    }

    @Test
    void chatAndBack() {
        boot("Fay", "apricityui");
        host.run("use 3 64 3");
        throughDialogues("Fay");
        host.run("tick");
        host.run("click #chat-button");
        String chat = host.run("tick 6");
        assertTrue(chat.contains("[screen] Dialogue (QuestDialogueScreen)"), chat);
        assertTrue(host.run("screen").contains(text("dialogue.hunting_quest.guild_receptionist")));
        // Confirming the chat line brings the board back; Back from the root closes it.
        confirm();
        host.run("tick");
        assertTrue(outline("Fay").contains("div#root-view.view.active-view"));
        // Back on the root view closes the whole screen, and the host reports that as "[screen]
        // closed".
        assertTrue(host.run("click #back-button").contains("[screen] closed"));
    }

    @Test
    void defaultDialoguesAreDrawnWholeAtTheDefaultWindow() {
        boot("Gil", "apricityui");
        host.run("use 3 64 3");
        String firstOpen = drawn();
        assertTrue(firstOpen.contains(whole("guild_first_open")), firstOpen);
        throughDialogues("Gil");
        // The chat pick moves on with each 20 server ticks, so a chat in each of five such spans shows the five chat dialogues.
        List<String> chats = DialogueStore.all().stream().filter(dialogue -> dialogue.category.equals("CHAT")).map(dialogue -> dialogue.id).toList();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < chats.size(); i++) {
            // Waits until the server tick count reaches the next multiple of 20; at tick 47 that
            // is 20 - 47 % 20 = 13 ticks, ending at 60.
            host.run("tick " + (20 - host.server().m_129921_() % 20));
            host.run("click #chat-button");
            host.run("tick 6");
            String drawn = drawn();
            chats.stream().filter(id -> drawn.contains(whole(id))).forEach(shown::add);
            // Confirming returns to the board, so the next round can click the chat button again.
            confirm();
        }
        // Compared as sets, so seeing a chat dialogue twice or in any order still passes, but
        // every chat dialogue has to show up at least once.
        assertEquals(Set.copyOf(chats), Set.copyOf(shown));
    }

    /** The open screen's drawn text with its lines joined by spaces, as a dialogue's wrapped lines read when all are drawn. */
    private static String drawn() {
        // Each drawn line starts with the 8-character prefix "  text: ", which substring(8) cuts
        // off.
        return String.join(" ", host.run("screen").lines().filter(line -> line.startsWith("  text: ")).map(line -> line.substring(8)).toList());
    }

    private static String whole(String dialogueId) {
        DialogueConfig dialogue = DialogueStore.all().stream().filter(candidate -> candidate.id.equals(dialogueId)).findFirst().orElseThrow();
        // Newlines become spaces so the full text can be matched against drawn(), which joins
        // wrapped lines with spaces; orElseThrow fails the test on an unknown id.
        return dialogue.textComponent().getString().replace('\n', ' ');
    }

    /** Titles of the rank-1 standard tasks but the urgent one, from the task store and the English text. */
    private static List<String> rankOneTitles() {
        // The filter keeps the rank-1 tasks listed as standard and leaves out the urgent one, in
        // store order, which is the order the board's rows are expected in.
        return QuestTaskStore.get().gameplayTasks().stream()
                .filter(task -> task.rank == 1 && task.questListing() == QuestListing.STANDARD && task.questRole() != QuestRole.URGENT)
                .map(task -> text("task.hunting_quest.builtin." + task.id + ".title")).toList();
    }

    private static List<String> rowNames(String outline) {
        List<String> names = new ArrayList<>();
        // Captures the quoted text of each dynamic-row-name span in the order the rows appear in
        // the outline.
        Matcher matcher = Pattern.compile("span\\.dynamic-row-name \"([^\"]*)\"").matcher(outline);
        while (matcher.find()) names.add(matcher.group(1));
        return names;
    }
}
