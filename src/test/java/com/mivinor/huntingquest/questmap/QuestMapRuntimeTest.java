/*
 * Checks that block changes inside a quest map's dimension are journaled and put back by a reset.
 * The cases are a break overwritten twice, two maps sharing one dimension, an edit cut off by a
 * restart, and a journal large enough to spill into files. All tests share one static host, each
 * test works on a different map, and the helpers take the map id to read the right dimension.
 */
package com.mivinor.huntingquest.questmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map runtime (J20): edits inside a reserved map are journaled and put back. */
class QuestMapRuntimeTest {
    @TempDir
    static Path game;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(game);
        host.run("login Alex op");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }


    private static ServerLevel level(String map) {
        return host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("hunting_quest", "quest_map_" + map)));
    }

    private static String block(String map, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.m_7981_(level(map).m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    /**
     * Ground height: the first non-air block when going down from y 200.
     */
    private static int top(String map, int x, int z) {
        int y = 200;
        while (level(map).m_8055_(new BlockPos(x, y, z)).m_60795_()) y--;
        return y;
    }

    private static String edit(String map) {
        // Opens an edit and runs five ticks, and returns the reply so callers can check it.
        return host.run("/huntingquest map edit " + map, "tick 5");
    }

    @Test
    void aBreakIsPutBackByResetAndTheFirstStateWins() {
        String map = "windswept_plains";
        assertTrue(edit(map).contains("Editing quest map " + map));
        int y = top(map, 5, 5);
        String ground = block(map, 5, y, 5);
        // The spot is broken, given a torch, then broken again and ends as air, but the journal
        // keeps the first state, the ground, and the reset restores that.
        host.run("tp 5 " + (y + 1) + " 6", "break 5 " + y + " 5", "place minecraft:torch 5 " + y + " 5", "break 5 " + y + " 5");
        assertEquals("minecraft:air", block(map, 5, y, 5));
        // Walking off the map puts the player back inside it.
        host.run("tp 400 100 400", "tick 1");
        // The map's square ends at x 287, so x 400 lies outside it and Alex is moved back below
        // 288.
        assertTrue(host.player("Alex").m_20185_() < 288, "player put back inside the bounds");
        assertTrue(host.run("/huntingquest map reset " + map, "tick 5").contains("will be reset"));
        assertEquals(ground, block(map, 5, y, 5));
        // After the reset the map is free and listed as AVAILABLE again.
        assertTrue(host.run("/huntingquest map list").contains(map + " | Windswept Plains | AVAILABLE"));
    }

    @Test
    void twoMapsInOneDimensionKeepTheirOwnPlayersAndJournals() throws Exception {
        // Ancient Forest cut to its west half, and a second map on the east half of its dimension.
        String manifest = """
                {"id": "%s", "displayName": "%s", "dimension": "hunting_quest:quest_map_ancient_forest", "enabled": true, "builtIn": %s,
                 "minX": %d, "minY": -2147483648, "minZ": -288, "maxX": %d, "maxY": 2147483647, "maxZ": 287}""";
        Path library = game.resolve("config/hunting_quest/maps/library");
        // Narrows ancient_forest to x -288..-1 and gives twin_grove x 0..287 in the same
        // dimension, both with the full int range in y.
        Files.writeString(library.resolve("ancient_forest/map.json"), manifest.formatted("ancient_forest", "West", true, -288, -1));
        Files.createDirectories(library.resolve("twin_grove"));
        Files.writeString(library.resolve("twin_grove/map.json"), manifest.formatted("twin_grove", "East", false, 0, 287));
        // Bob logs in as op so he can edit, and "as Alex" chooses who runs the next commands.
        host.run("login Bob op", "as Alex");
        edit("ancient_forest");
        host.run("as Bob");
        edit("twin_grove");
        host.run("tick 1");
        // One tick after both edits open, each player has been kept inside the x range of his own
        // map.
        assertTrue(host.player("Alex").m_20185_() < 0, "Alex stays in the west map");
        assertTrue(host.player("Bob").m_20185_() > 0, "Bob stays in the east map");
        // Alex's break is journaled by his own map and put back by its reset.
        int y = top("ancient_forest", -140, 5);
        String ground = block("ancient_forest", -140, y, 5);
        // Bob resets twin_grove first, so only ancient_forest is still being edited when Alex
        // breaks the block at x -140.
        host.run("/huntingquest map reset twin_grove", "as Alex", "tp -140 " + (y + 1) + " 6", "break -140 " + y + " 5");
        // Only ancient_forest's own journal holds Alex's break, so its reset is what must restore
        // it.
        host.run("/huntingquest map reset ancient_forest", "tick 5", "logout Bob");
        assertEquals(ground, block("ancient_forest", -140, y, 5));
    }

    @Test
    void anEditCutByARestartIsResetAndThePlayerRecovered() {
        String map = "frostfang_highlands";
        edit(map);
        int y = top(map, 7, 7);
        String ground = block(map, 7, y, 7);
        host.run("tp 7 " + (y + 1) + " 8", "break 7 " + y + " 7", "tick 25");
        // The map is put back after the restart even before the editor returns.
        host.run("restart", "tick 5");
        assertEquals(ground, block(map, 7, y, 7));
        // The login reply names the dimension Alex appears in.
        assertTrue(host.run("login Alex op").contains("minecraft:overworld"), "the editor is back where it started");
        assertFalse(QuestMapEditorSession.isEditing(host.player("Alex")));
        assertTrue(host.run("/huntingquest map list").contains(map + " | Frostfang Highlands | AVAILABLE"));
    }

    @Test
    void aLargeJournalSpillsToFilesAndIsReadBackOnReset() throws Exception {
        String map = "sunscorched_gorge";
        edit(map);
        // The blast centre is 14 below the ground at 40,40, and the box from 26 to 54 covers a
        // radius of 14 around it on every axis.
        int y = top(map, 40, 40) - 14;
        List<BlockPos> solid = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(26, y - 14, 26), new BlockPos(54, y + 14, 54))) {
            // Only positions that were solid before the blast are checked afterwards.
            if (!level(map).m_8055_(pos).m_60795_()) solid.add(pos.m_7949_());
        }
        host.run("tp 40 " + (y + 30) + " 40");
        assertTrue(host.run("explode 40 " + y + " 40 14").contains("exploded"));
        Path spill = game.resolve("world/data/hunting_quest/runtime_maps/" + map + "/spill");
        try (Stream<Path> files = Files.list(spill)) {
            assertTrue(files.count() >= 1, "journal spilled past 8,192 blocks");
        }
        assertEquals("minecraft:air", block(map, 40, y, 40));
        // The 200 ticks give the reset room to read back the spilled files before the blocks are
        // checked.
        host.run("/huntingquest map reset " + map, "tick 200");
        for (BlockPos pos : solid) assertFalse(level(map).m_8055_(pos).m_60795_(), "restored " + pos);
        // The spill folder is gone once its contents have been read back.
        assertFalse(Files.exists(spill));
    }
}
