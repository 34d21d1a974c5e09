/*
 * Imports a world saved by this game into the quest map library, then follows the new map through
 * a restart, an edit and a reset. The test starts its own host and stops it itself. The source
 * region files come from the overworld after a restart, and block reads the
 * hunting_quest:quest_map_torchland dimension, which the server has only after a later restart.
 */
package com.mivinor.huntingquest.questmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The importer (J21): a saved world becomes a library map with its own dimension. */
class QuestMapImporterTest {
    @TempDir
    Path game;
    Host host;


    private String block(int x, int y, int z) {
        return BuiltInRegistries.BLOCK.m_7981_(host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("hunting_quest", "quest_map_torchland"))).m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    private static void copy(Path from, Path to) throws Exception {
        // Copies only the top-level entries of from; Files.copy throws if a file of the same name
        // already exists in to.
        Files.createDirectories(to);
        try (var files = Files.list(from)) {
            for (Path file : files.toList()) Files.copy(file, to.resolve(file.getFileName()));
        }
    }

    @Test
    void anImportedWorldLoadsAfterRestartAndIsEditedAndReset() throws Exception {
        // A host for this test alone, since the test restarts it and stops it itself.
        host = Host.start(game);
        // The source: this game's own overworld with a torch in it, saved by a restart.
        host.run("login Alex op", "place minecraft:torch 3 64 3", "restart", "login Alex op");
        Path source = game.resolve("config/hunting_quest/maps/import/torchland");
        copy(game.resolve("world/region"), source.resolve("region"));
        // The content does not matter; the check below only needs icon.png to be copied into the
        // library.
        Files.write(source.resolve("icon.png"), new byte[]{1, 2, 3});

        assertTrue(host.run("/huntingquest map import torchland").contains("Imported quest map torchland."));
        // Importing the same id a second time is refused.
        assertTrue(host.run("/huntingquest map import torchland").contains("Map import failed: map id already exists: torchland"));
        Path library = game.resolve("config/hunting_quest/maps/library/torchland");
        assertTrue(Files.isRegularFile(library.resolve("terrain/region/r.0.0.mca")));
        assertTrue(Files.isRegularFile(library.resolve("icon.png")));
        assertTrue(Files.readString(library.resolve("map.json")).contains("\"dimension\": \"hunting_quest:quest_map_torchland\""));
        assertTrue(Files.readString(game.resolve("world/datapacks/hunting_quest_maps/data/hunting_quest/dimension/quest_map_torchland.json"))
                .contains("minecraft:flat"));
        // The dimension exists only from the next start.
        assertTrue(host.run("/huntingquest map edit torchland").contains("Could not start editing quest map torchland."));

        host.run("restart", "login Alex op");
        assertTrue(host.run("/huntingquest map edit torchland", "tick 3").contains("Editing quest map torchland."));
        assertEquals("minecraft:torch", block(3, 64, 3));
        // Kept from before the edit, to compare with the revision after finish.
        String revision = Files.readString(library.resolve("terrain/revision.txt"));
        host.run("tp 3 65 4", "place minecraft:torch 5 64 5");
        assertTrue(host.run("/huntingquest map finish").contains("Finished editing quest map torchland."));
        assertNotEquals(revision, Files.readString(library.resolve("terrain/revision.txt")), "finishing saves the template");

        // A change made outside an edit is undone by a reset, from the next start.
        host.run("tp 3 65 4 hunting_quest:quest_map_torchland", "break 3 64 3", "tp 0 64 0 minecraft:overworld");
        assertEquals("minecraft:air", block(3, 64, 3));
        assertTrue(host.run("/huntingquest map reset torchland").contains("will be reset"));
        host.run("restart", "login Alex op");
        // Both torches come back: the original one, and the one at 5,64,5 that the finish saved
        // into the template.
        assertEquals("minecraft:torch", block(3, 64, 3));
        assertEquals("minecraft:torch", block(5, 64, 5));
        host.stop();
    }
}
