/*
 * Drives whole quest runs through one shared host to check how they end: the death limit,
 * abandoning at the banner, group invites and rewards, leaving, and recovery after a restart. A
 * guild core placed by the spawn at boot serves every test. Because all players log in at the
 * spawn, the AfterEach hook logs everyone out so no one is drawn into the next group. Quests start
 * through QuestRunTest.start, and the camp is found by scanning blocks around where the player
 * stands after 110 ticks.
 */
package com.mivinor.huntingquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9 failure and leaving, J10 group quests, J11 recovery after a restart: quests that end badly or together. */
class QuestEndingsTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(gameDir);
        // A guild core by the spawn, so its receptionist can switch a player to group mode.
        host.run("login Op op");
        host.run("place hunting_quest:guild_core 3 64 3");
        // Op only places the core, and logging out keeps it from being near later quests.
        host.run("logout Op");
    }

    @AfterEach
    void everyoneLeaves() {
        // Everyone logs in at the spawn: a player left over would join the next test's group.
        for (ServerPlayer player : new ArrayList<>(host.server().m_6846_().getPlayers())) host.run("logout " + player.m_36316_().getName());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static String start(String player, String taskId) {
        // This uses QuestRunTest's helper so both test classes start quests in the same way.
        return QuestRunTest.start(host, player, taskId);
    }

    static String text(String key, Object... args) {
        // The message text is built from the same key and arguments the game uses, so the chat
        // assertions compare exact strings.
        return Component.m_237110_(key, args).getString();
    }

    static ServerLevel overworld() {
        return host.server().m_129880_(Level.f_46428_);
    }

    static List<BlockPos> find(BlockPos center, int r, Block... kinds) {
        return QuestRunTest.find(overworld(), center, r, kinds);
    }

    static String use(BlockPos pos) {
        return host.run("use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    /** Live zombies within 96 blocks (each player's hunting ground lies thousands of blocks from the others'). */
    static int zombies(BlockPos at) {
        int count = 0;
        for (Entity entity : overworld().m_8583_()) {
            // Only live zombies count, and squared distance is compared with 96 * 96 so no square
            // root is needed.
            if (entity.m_6095_() == EntityType.ZOMBIE && entity.m_6084_() && entity.m_20183_().m_123331_(at) < 96 * 96) count++;
        }
        return count;
    }

    static int ingots(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            // Stack sizes are summed over every inventory slot holding iron ingots.
            if (player.m_150109_().m_8020_(i).m_41720_() == BuiltInRegistries.ITEM.get(new ResourceLocation("iron_ingot"))) count += player.m_150109_().m_8020_(i).m_41613_();
        }
        return count;
    }

    /** Leader in group mode (the receptionist), invitee beside; the leader starts the zombie hunt and the invitee gets the invite. */
    static String groupStart(String leader, String invitee) {
        host.run("login " + leader);
        // The leader uses the receptionist here to enter group mode before the invitee logs in
        // beside them.
        host.run("interact hunting_quest:guild_npc");
        host.run("login " + invitee);
        host.run("as " + leader);
        // The returned host output includes lines for other players, which carry the invite
        // screen.
        return start(leader, "r1_main_zombie");
    }

    @Test
    void thirdDeathFailsAndReturnsProtectionHoldsButNotAgainstTheVoid() {
        host.run("login Ann");
        Vec3 origin = host.player("Ann").m_20182_();
        start("Ann", "r1_main_zombie");
        host.run("tick 110");
        BlockPos at = host.player("Ann").m_20183_();
        // The anchor is taken within 8 blocks of where she stands after arriving.
        BlockPos anchor = find(at, 8, Blocks.f_50724_).get(0);
        host.run("tick 200"); // past the arrival's protection
        // The first death reports 1 of 3.
        assertTrue(host.run("die").contains("[chat] " + text("message.hunting_quest.death_count", 1, 3)));
        // Back at the camp, protected: an explosion beside her does nothing.
        ServerPlayer ann = host.player("Ann");
        // She respawns on the block above the anchor.
        assertEquals(anchor.m_7494_(), ann.m_20183_());
        // A power-2 blast 4 blocks above the anchor must leave her health at a full 20.
        host.run("explode " + anchor.m_123341_() + " " + (anchor.m_123342_() + 4) + " " + anchor.m_123343_() + " 2");
        assertEquals(20.0F, ann.m_21223_());
        // The void still kills her.
        host.run("tp " + at.m_123341_() + " -200 " + at.m_123343_());
        // Falling into the void is counted as death 2, so the protection does not cover it.
        assertTrue(host.run("tick 10").contains("[chat] " + text("message.hunting_quest.death_count", 2, 3)));
        // Pending dialogues are captured before the third death, so the failure's queued dialogue
        // shows up as growth.
        Set<String> dialogues = QuestProgression.pendingDialogues(host.player("Ann"));
        String third = host.run("die");
        assertTrue(third.contains("[chat] " + text("message.hunting_quest.death_count", 3, 3)), third);
        assertTrue(third.contains("[chat] " + text("message.hunting_quest.death_limit_reached")), third);
        assertTrue(third.contains("[chat] " + text("message.hunting_quest.quest_failed")), third);
        assertTrue(QuestProgression.pendingDialogues(host.player("Ann")).size() > dialogues.size(), "the failed dialogue is queued");
        host.run("tick 30");
        ann = host.player("Ann");
        // After failing she is back at her exact starting position, and the camp blocks around the
        // arrival point are gone.
        assertEquals(origin, ann.m_20182_());
        assertNull(ann.m_8961_());
        assertTrue(find(at, 8, Blocks.f_50724_, Blocks.f_50428_, Blocks.f_50087_).isEmpty());
    }

    @Test
    void bannerTwiceAbandonsButNotOnceTheWindowHasPassed() {
        host.run("login Cy");
        Vec3 origin = host.player("Cy").m_20182_();
        start("Cy", "r1_main_zombie");
        host.run("tick 110");
        BlockPos at = host.player("Cy").m_20183_();
        BlockPos banner = find(at, 8, Blocks.f_50428_).get(0);
        String hint = "[actionbar] " + text("message.hunting_quest.abandon_confirm_hint");
        // The first use only shows the confirm hint.
        assertTrue(use(banner).contains(hint));
        host.run("tick 100");
        // After 100 ticks the first use has lapsed, so this use counts as a new first one.
        assertTrue(use(banner).contains(hint), "after 100 ticks the second use only repeats the hint");
        host.run("tick 50");
        // Fifty ticks after that use, the second use abandons, which places the window between 50
        // and 100 ticks.
        assertTrue(use(banner).contains("[chat] " + text("message.hunting_quest.quest_abandoned")));
        host.run("tick 20");
        assertEquals(origin, host.player("Cy").m_20182_());
        assertTrue(find(at, 8, Blocks.f_50724_, Blocks.f_50428_, Blocks.f_50087_).isEmpty());
        // Abandoning also removes the quest's zombies.
        assertEquals(0, zombies(at));
    }

    @Test
    void inviteAcceptedByBothPutsBothOnOneQuestAndRewardsEach() {
        String invited = groupStart("Dee", "Eli");
        assertTrue(invited.contains("Eli [screen] Quest Invitation (QuestInviteScreen)"), invited);
        host.run("as Eli");
        String joined = host.run("click Join");
        // The leader is told when the invitee joins.
        assertTrue(joined.contains("Dee [chat] " + text("message.hunting_quest.invite_accepted", "Eli", 2, 2)), joined);
        host.run("tick 110");
        ServerPlayer dee = host.player("Dee"), eli = host.player("Eli");
        // Both players are within 4 blocks of each other and more than 4000 blocks from the world
        // origin, and both are measured as squared distances.
        assertTrue(dee.m_20238_(eli.m_20182_()) < 4 * 4 && dee.m_20182_().m_82557_(Vec3.f_82478_) > 4000 * 4000);
        host.run("as Dee");
        host.run("kill minecraft:zombie");
        host.run("kill minecraft:zombie");
        // The third kill finishes the hunt for the whole group.
        String done = host.run("kill minecraft:zombie");
        assertTrue(done.contains("Eli [chat] Quest complete!") && done.contains("\n[chat] Quest complete!"), done);
        // Each member gets the full reward of 8 ingots, not a share.
        assertEquals(8, ingots(dee));
        assertEquals(8, ingots(eli));
    }

    @Test
    void groupGatherTakesFromEachMemberOnlyWhatItGathered() {
        // Both carry wheat from before the quest, and each gathers 6 of the 12 asked for.
        host.run("login Ola");
        host.run("interact hunting_quest:guild_npc");
        host.run("give minecraft:wheat 5");
        host.run("login Pim");
        host.run("give minecraft:wheat 5");
        host.run("as Ola");
        start("Ola", "r1_side_wheat");
        host.run("as Pim");
        host.run("click Join");
        host.run("tick 110");
        host.run("give minecraft:wheat 6");
        host.run("as Ola");
        host.run("give minecraft:wheat 6");
        // One tick after both hold 6 new wheat, the 12 are met. Each member keeps the 5 they
        // started with, so only the gathered wheat is taken.
        assertTrue(host.run("tick").contains("[chat] Quest complete!"));
        assertEquals(5, QuestRunTest.count(host.player("Ola"), Items.f_42405_));
        assertEquals(5, QuestRunTest.count(host.player("Pim"), Items.f_42405_));
    }

    @Test
    void escapeRejectsForEveryone() {
        groupStart("Fay", "Gus");
        host.run("as Gus");
        // Pressing escape on the invite counts as a rejection and closes the screen.
        String rejected = host.run("key escape");
        assertTrue(rejected.contains("Fay [chat] " + text("message.hunting_quest.invite_rejected", "Gus")), rejected);
        assertTrue(rejected.contains("[screen] closed"), rejected);
        host.run("tick 40");
        // The rejection cancels the leader's start as well, so neither player is in a quest
        // workflow.
        assertFalse(QuestManager.isPlayerInQuestWorkflow(host.player("Fay")));
        assertFalse(QuestManager.isPlayerInQuestWorkflow(host.player("Gus")));
    }

    @Test
    void busyMemberRefusesAndAnUnansweredInviteExpires() {
        host.run("login Kim");
        start("Kim", "r1_main_zombie");
        String refused = groupStart("Hal", "Jo");
        // Kim is busy and still at the spawn, so the start is refused as a whole and no invite is
        // sent.
        assertTrue(refused.contains("[chat] " + text("message.hunting_quest.quest_already_active")), refused);
        assertFalse(refused.contains("QuestInviteScreen"), refused);
        host.run("tick 110"); // Kim is away on her quest now
        assertTrue(start("Hal", "r1_main_zombie").contains("Jo [screen] Quest Invitation (QuestInviteScreen)"));
        assertFalse(host.run("tick 599").contains("expired"));
        // The invite expires on exactly the 600th tick, not the 599th.
        assertTrue(host.run("tick").contains("[chat] " + text("message.hunting_quest.invite_expired")));
        host.run("as Jo");
        // Joining after the expiry does not start the quest for the leader.
        host.run("click Join");
        host.run("tick 40");
        assertFalse(QuestManager.isPlayerInQuestWorkflow(host.player("Hal")));
    }

    @Test
    void leavingByDimensionThenLastMemberLoggingOutCleansTheCamp() {
        groupStart("Lea", "Max");
        Vec3 origin = host.player("Lea").m_20182_();
        host.run("as Max");
        host.run("click Join");
        host.run("tick 110");
        BlockPos at = host.player("Lea").m_20183_();
        // Teleporting into another dimension counts as leaving. The leaver sees quest_left in
        // their own output, and the leader is told who left.
        String left = host.run("tp 0 100 0 hunting_quest:quest_map_ancient_forest");
        assertTrue(left.contains("\n[chat] " + text("message.hunting_quest.quest_left")), left);
        assertTrue(left.contains("Lea [chat] " + text("message.hunting_quest.member_left", "Max")), left);
        // The hunt's three zombies stay while one member remains.
        assertEquals(3, zombies(at));
        // When the last member logs out, the camp and its zombies are cleared.
        host.run("logout Lea");
        assertTrue(find(at, 8, Blocks.f_50724_, Blocks.f_50428_, Blocks.f_50087_, Blocks.f_50683_).isEmpty());
        assertEquals(0, zombies(at));
        host.run("login Lea");
        // On her next login she is back where she started, with no quest running.
        assertEquals(origin, host.player("Lea").m_20182_());
        assertFalse(QuestManager.isPlayerInQuestWorkflow(host.player("Lea")));
    }

    @Test
    void restartMidQuestBringsThePlayerBack() {
        host.run("login Ned");
        Vec3 origin = host.player("Ned").m_20182_();
        start("Ned", "r1_main_zombie");
        host.run("tick 110");
        BlockPos at = host.player("Ned").m_20183_();
        // The recovery record survives a death (Clone).
        host.run("die");
        assertTrue(host.player("Ned").getPersistentData().m_128441_("HuntingQuestRecovery"));
        // After the restart, her login reports the recovery, puts her back at her starting
        // position, removes the recovery record and leaves no zombies at the camp.
        host.run("restart");
        String back = host.run("login Ned");
        assertTrue(back.contains("[chat] " + text("message.hunting_quest.recovered_after_restart")), back);
        ServerPlayer ned = host.player("Ned");
        assertEquals(origin, ned.m_20182_());
        assertNull(ned.m_8961_());
        assertFalse(ned.getPersistentData().m_128441_("HuntingQuestRecovery"));
        assertEquals(0, zombies(at));
    }
}
