/*
 * Boots the mod once for the whole class through Host in a temporary game folder. It then checks
 * that startup took effect on disk, in the registries, the network channel and the creative tab,
 * and in the loaded quest map levels and the map list command, with all three tests sharing the
 * one running host.
 */
package com.mivinor.huntingquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.huntingquest.world.BoundedNoiseChunkGenerator;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the host starts the mod as Forge and Minecraft would, in a fresh game folder. */
class ModStartTest {
    private static final List<String> BUILT_IN_MAPS =
            List.of("ancient_forest", "ashen_caldera", "frostfang_highlands", "sunscorched_gorge", "windswept_plains");

    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(gameDir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(HuntingQuest.MOD_ID, path);
    }

    @Test
    void filesAndConfig() throws Exception {
        for (String map : BUILT_IN_MAPS) {
            assertTrue(Files.isRegularFile(gameDir.resolve("config/hunting_quest/maps/library/" + map + "/map.json")), map);
        }
        String config = Files.readString(gameDir.resolve("config/hunting_quest-common.toml"));
        // (?s) lets .* cross line breaks, so each pattern only asks that the section header
        // appears and the setting with true follows somewhere later.
        assertTrue(config.matches("(?s).*\\[tasks].*enableBuiltInTasks = true.*"), config);
        assertTrue(config.matches("(?s).*\\[world].*generateVillageGuildCores = true.*"), config);
    }

    @Test
    void registriesChannelAndCreativeTab() {
        // assertSame requires the very instance held by the mod's field, not just some entry under
        // that name.
        assertSame(HuntingQuest.GUILD_CORE.get(), BuiltInRegistries.BLOCK.get(id("guild_core")));
        assertSame(HuntingQuest.GUILD_CORE_ITEM.get(), BuiltInRegistries.ITEM.get(id("guild_core")));
        for (String tool : List.of("camp", "target", "resource", "resource_placer", "structure_placer", "entity_target", "cleanup", "save_exit")) {
            assertTrue(BuiltInRegistries.ITEM.m_7804_(id("map_" + tool + "_tool")), tool);
        }
        assertSame(HuntingQuest.GUILD_NPC.get(), BuiltInRegistries.f_256780_.get(id("guild_npc")));
        assertSame(HuntingQuest.QUEST_BOARD.get(), BuiltInRegistries.f_256780_.get(id("quest_board")));
        for (String sound : List.of("music.loading", "quest_start", "music.quest_complete", "quest_complete_impact")) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.m_7804_(id(sound)), sound);
        }
        assertSame(BoundedNoiseChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.get(id("bounded_noise")));

        Set<Integer> ids = new TreeSet<>();
        // 0 to 30 is 31 ids; leaving out 11, 20 and 21 gives the 28 expected, compared as sets so
        // registration order is ignored.
        IntStream.rangeClosed(0, 30).filter(i -> i != 11 && i != 20 && i != 21).forEach(ids::add);
        assertNotNull(HuntingQuest.CHANNEL, "common setup's enqueued work ran");
        assertEquals(ids, new TreeSet<>(HuntingQuest.CHANNEL.messageIds()));

        // Finds the creative tab by its key and requires the guild core item among the stacks it
        // shows.
        CreativeModeTab functional = CreativeModeTabs.m_257478_().stream()
                .filter(tab -> tab.key().equals(CreativeModeTabs.f_256791_)).findFirst().orElseThrow();
        assertTrue(functional.m_260957_().stream().anyMatch(stack -> stack.m_41720_() == HuntingQuest.GUILD_CORE_ITEM.get()));
    }

    @Test
    void questMapDimensionsAndCommand() {
        for (String map : BUILT_IN_MAPS) {
            // Each built-in map must already be a loaded level, hunting_quest:quest_map_<map>,
            // driven by the bounded noise generator rather than the flat one QuestMapImporter
            // declares for imported maps.
            ServerLevel level = host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id("quest_map_" + map)));
            assertNotNull(level, map);
            assertInstanceOf(BoundedNoiseChunkGenerator.class, level.m_7726_().m_8481_(), map);
        }
        host.run("login Alex op");
        String listing = host.run("/huntingquest map list");
        // A fresh folder holds only the five built-in maps, so the header counts five and each
        // name appears as its own chat line followed by " | ".
        assertTrue(listing.contains("[chat] 5 quest map(s):"), listing);
        for (String map : BUILT_IN_MAPS) assertTrue(listing.contains("[chat] " + map + " | "), listing);
    }
}
