/*
 * Starts a Host server in a temporary directory with a common config it writes and the hq.villages
 * property set to chunk 5,5. It logs in an operator above the village centre and counts guild NPCs
 * and quest boards from the output of the entities command. With the option on, the guild core
 * block must stand at 88,64,88, and the 1/1 count must hold after a hand-posted chunk load and
 * after a restart. With the option off, or when the ground was flooded before the option was
 * turned on, the count must be 0/0.
 */
package com.mivinor.huntingquest.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mivinor.huntingquest.HuntingQuest;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: a village start in chunk 5,5 (centre 88, 88 on the flat ground) gets one guild core with its NPC and board. */
class VillageGuildCoreTest {
    @TempDir
    Path dir;

    /**
     * Writes the config before Host.start, so the server sees the flag when it starts. The system
     * property stays set for the rest of the JVM.
     */
    private Host boot(boolean cores) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/hunting_quest-common.toml"), "[world]\ngenerateVillageGuildCores = " + cores + "\n");
        System.setProperty("hq.villages", "5,5");
        Host host = Host.start(dir);
        host.run("login Alex op");
        host.run("tp 88 70 88");
        return host;
    }

    /** How many guild NPCs and boards stand near the village centre, as "npcs/boards". */
    private static String guild(Host host) {
        String seen = host.run("entities 40");
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches even when an id ends the text. For example, "x
        // hunting_quest:guild_npc" gives ["x ", ""], so 2 - 1 = 1.
        return seen.split("hunting_quest:guild_npc", -1).length - 1 + "/" + (seen.split("hunting_quest:quest_board", -1).length - 1);
    }

    private static ServerLevel overworld(Host host) {
        return host.server().m_129880_(Level.f_46428_);
    }

    @Test
    void oneCorePerVillageAcrossLoadsAndRestarts() throws Exception {
        Host host = boot(true);
        assertSame(HuntingQuest.GUILD_CORE.get(), overworld(host).m_8055_(new BlockPos(88, 64, 88)).m_60734_());
        assertEquals("1/1", guild(host));
        // Posts a second load of chunk 5,5 by hand, so a count still at 1/1 shows that a repeated
        // load adds no second core.
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld(host).m_6325_(5, 5), overworld(host)));
        assertEquals("1/1", guild(host));
        host.run("restart");
        host.run("login Alex op");
        host.run("tp 88 70 88");
        assertEquals("1/1", guild(host));
        host.stop();
    }

    @Test
    void optionFalsePlacesNone() throws Exception {
        Host host = boot(false);
        assertEquals("0/0", guild(host));
        host.stop();
    }

    @Test
    void floodedVillagePlacesNone() throws Exception {
        Host host = boot(false);
        ServerLevel level = overworld(host);
        // Covers x and z from 64 to 112 on layer 63, a 49 by 49 square around 88,88, so the water
        // spans all of chunk 5,5 (blocks 80 to 95).
        for (int x = 64; x <= 112; x++) {
            for (int z = 64; z <= 112; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.WATER.m_49966_(), 2);
        }
        host.stop();
        host = boot(true); // the flooded chunk loads again from disk, with its village start
        // The option is on this time, so 0/0 here comes from the flooded ground and not from the
        // setting.
        assertEquals("0/0", guild(host));
        host.stop();
    }
}
