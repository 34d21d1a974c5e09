/*
 * Drives the quest map commands, the editor session and its hotbar tools through a running host as
 * the operator Alex. It checks command replies, blocks in the ancient_forest dimension and the
 * map.json written on finish. All tests share one static host and game folder and run in
 * method-name order, so each sees what the earlier ones left:
 * finishingAgainLeavesTheGroundUnderEarlierPlacements reads the structure placement that
 * editToolsAndFinishWriteTheMap saved. The helpers level, block, top and flat read the dimension
 * directly, to find ground heights and level patches before a tool is aimed at them.
 */
package com.mivinor.huntingquest.questmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Map commands (J17), the editor session (J18) and its tools (J19), driven as an op in the host. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class QuestMapEditorTest {
    /**
     * Every test edits this one map, so each test closes the session it opened (finish, reset or
     * leaving the dimension) before the next one starts.
     */
    private static final String MAP = "ancient_forest";
    @TempDir
    static Path game;
    static Host host;

    @BeforeAll
    static void boot() {
        // Started once for the whole class, so the game folder and the maps in it persist from
        // test to test.
        host = Host.start(game);
        // Alex logs in as an operator because the map commands refuse a player without that level,
        // as the Bob check shows.
        host.run("login Alex op");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }


    private static ServerLevel level() {
        // Resolves the hunting_quest:quest_map_ancient_forest dimension from the running server
        // again on every call.
        return host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("hunting_quest", "quest_map_" + MAP)));
    }

    private static String block(int x, int y, int z) {
        // Returns the registry id of the block, such as minecraft:torch, so assertions compare
        // plain strings.
        return BuiltInRegistries.BLOCK.m_7981_(level().m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    private static int top(int x, int z) {
        // Walks down from y 200 past air and returns the y of the first non-air block, which is
        // the ground block itself, so callers add 1 to stand on it or place above it.
        int y = 200;
        while (level().m_8055_(new BlockPos(x, y, z)).m_60795_()) y--;
        return y;
    }

    /** The x of a 3x3 patch starting at (x, z) whose ground is level, searched along x. */
    private static int flat(int x, int z) {
        // Tries x, x+3, x+6 and so on while below 270, so flat(40, 40) checks patches starting at
        // 40, 43, 46; each patch spans x..x+2 and z..z+2.
        for (; x < 270; x += 3) {
            int y = top(x, z);
            boolean level = true;
            // The patch is level only when all nine columns share the ground height of its corner
            // column.
            for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) level &= top(x + dx, z + dz) == y;
            if (level) return x;
        }
        // Finding no level patch below x 270 fails the test, rather than letting tools be aimed at
        // uneven ground.
        throw new AssertionError("no level ground near " + z);
    }

    @Test
    void commandsAnswerAndRefuse() {
        assertTrue(host.run("/huntingquest map list").contains("5 quest map(s):"));
        // With no session open, every map subcommand refuses: finish reports no session, setspawn
        // calls even an existing map "not found", and a bad name or a ".." folder is turned away.
        assertTrue(host.run("/huntingquest map finish").contains("You are not editing a quest map"));
        assertTrue(host.run("/huntingquest map setspawn " + MAP).contains("Quest map " + MAP + " not found."));
        assertTrue(host.run("/huntingquest map reset nowhere").contains("Quest map nowhere not found."));
        assertTrue(host.run("/huntingquest map import ..").contains("Map import failed: unsafe folder"));
        assertTrue(host.run("/huntingquest map edit nowhere").contains("Could not start editing quest map nowhere."));
        // Bob logs in without op to test the permission gate, and "as Alex" afterwards hands the
        // following commands back to the operator.
        host.run("login Bob");
        assertFalse(host.run("/huntingquest map list").contains("quest map(s)"), "permission 2 is needed");
        host.run("logout Bob", "as Alex");

        assertTrue(host.run("/huntingquest map edit " + MAP, "tick 5").contains("Editing quest map " + MAP + "."));
        // Alex stands one above the ground at 0,0, so spawn, objective and camp are all saved at
        // that point, and the camp reply echoes it as 0, y, 0.
        int y = top(0, 0) + 1;
        assertTrue(host.run("tp 0 " + y + " 0", "/huntingquest map setspawn " + MAP).contains("Saved point player_spawn on quest map " + MAP + "."));
        assertTrue(host.run("/huntingquest map setobjective " + MAP).contains("Saved point target"));
        assertTrue(host.run("/huntingquest map setcamp " + MAP).contains("Base camp set at 0, " + y + ", 0."));
        // The total of 2 counts the target point that setobjective saved just above.
        assertTrue(host.run("tp 9 " + (top(9, 9) + 1) + " 9", "/huntingquest map addtarget " + MAP).contains("Target point added (2 in total)."));
        assertTrue(host.run("/huntingquest map finish").contains("Finished editing quest map " + MAP + "."));
        // Once the session is finished, the map answers "not found" again, just as before the edit
        // was opened.
        assertTrue(host.run("/huntingquest map setcamp " + MAP).contains("Quest map " + MAP + " not found."));
        // Bounds change the draft only; the reset cancels the edit and drops it.
        host.run("/huntingquest map edit " + MAP, "tick 5", "tp 9 " + (top(9, 9) + 1) + " 9");
        assertTrue(host.run("/huntingquest map setmax " + MAP).contains("maximum corner set to 9"));
        // A minimum corner at 20 would lie past the maximum of 9 set just before, so it is
        // refused.
        assertTrue(host.run("tp 20 " + (top(20, 20) + 1) + " 20", "/huntingquest map setmin " + MAP).contains("The minimum corner may not lie beyond"));
        assertTrue(host.run("/huntingquest map reset " + MAP).contains("Quest map " + MAP + " was cleared and will be reset."));
        assertFalse(QuestMapEditorSession.isEditing(host.player("Alex")));
        // The setmax to 9 never reached the stored map, whose maxX is still the full 287.
        assertEquals(287, QuestMapStore.find(MAP).orElseThrow().maxX);
        host.run("tick 5");
        // Leaving the map's dimension cancels an edit.
        host.run("/huntingquest map edit " + MAP, "tick 5", "tp 0 70 0 minecraft:overworld");
        assertFalse(QuestMapEditorSession.isEditing(host.player("Alex")));
        // The cancelled session also puts Alex back in survival mode.
        assertEquals(GameType.SURVIVAL, host.player("Alex").f_8941_.m_9290_());
        host.run("tick 5");
    }

    @Test
    void editToolsAndFinishWriteTheMap() throws Exception {
        // The bread in slot 4 belongs to Alex; the save-and-exit check near the end expects it
        // back unchanged, with slot 4 selected again.
        host.run("slot 4", "give minecraft:bread 3");
        assertTrue(host.run("/huntingquest map edit " + MAP, "tick 5").contains("Editing quest map " + MAP + "."));
        // Editing moves Alex into the map's own dimension and into creative mode.
        assertEquals("hunting_quest:quest_map_" + MAP, host.player("Alex").m_284548_().m_46472_().m_135782_().toString());
        assertEquals(GameType.CREATIVE, host.player("Alex").f_8941_.m_9290_());

        // g is the ground block; tools are used on the ground, so the camp lands one block above
        // it, at g + 1.
        int g = top(10, 10);
        assertTrue(host.run("tp 10 " + (g + 1) + " 10", "slot 0", "use 10 " + g + " 10").contains("Base camp set at 10, " + (g + 1) + ", 10."));
        // Slot 1 adds target points, and two uses give a total of two, because the reset in the
        // earlier test left the map with none.
        assertTrue(host.run("slot 1", "use 16 " + top(16, 16) + " 16", "use 22 " + top(22, 22) + " 22").contains("(2 in total)"));
        // A sneaking use on an existing point removes it, which leaves the single objective that
        // map.json reports below.
        assertTrue(host.run("sneak on", "use 22 " + top(22, 22) + " 22", "sneak off").contains("Target point removed (1 left)."));
        // A point outside the map's square is refused.
        assertTrue(host.run("use 300 " + top(0, 0) + " 0").contains("use: FAIL"));

        // Resource selection: a torch in a 2x2x2 box, named in the name screen.
        int x = flat(40, 40), y = top(x, 40);
        // Slot 2 takes the corners (x, y+1, 40) and (x+1, y+2, 41), a 2x2x2 box around the torch,
        // and the sneaking use on no block opens the name screen.
        host.run("place minecraft:torch " + x + " " + (y + 1) + " 40", "slot 2",
                "use " + x + " " + (y + 1) + " 40", "use " + (x + 1) + " " + (y + 2) + " 41", "sneak on", "use", "sneak off");
        assertTrue(host.run("screen").contains("QuestResourceNameScreen"));
        assertTrue(host.run("type Lone Torch", "click Done").contains("Saved resource template Lone Torch."));
        // The name Lone Torch is stored as lone_torch, the id that map.json later refers to.
        assertTrue(Files.isRegularFile(game.resolve("config/hunting_quest/resources/lone_torch.nbt")));
        // A row of three ground blocks along z, saved as a structure template too.
        int sx = flat(60, 60), sy = top(sx, 60);
        // Corners at z 60 and z 62 on the same ground level select a 1x1x3 row of ground blocks,
        // named row.
        host.run("use " + sx + " " + sy + " 60", "use " + sx + " " + sy + " 62", "sneak on", "use", "sneak off", "type row", "click Done");
        Path structure = game.resolve("world/generated/hunting_quest/structures/row.nbt");
        Files.createDirectories(structure.getParent());
        // Copies the template compound out of the saved resource into the world's generated
        // structures folder; after that, the structure placer lists it as hunting_quest:row.
        NbtIo.m_128944_(NbtIo.m_128937_(game.resolve("config/hunting_quest/resources/row.nbt").toFile()).m_128469_("template"), structure.toFile());

        // Resource placer: library, preview one block down into the ground, place; the cleanup tool
        // takes it away and the ground around the torch stays.
        int px = flat(80, 80), py = top(px, 80);
        // Slot 3 used on nothing opens the resource library list.
        assertTrue(host.run("slot 3", "use").contains("QuestSelectionListScreen"));
        // Aiming at ground level py would put the torch at py + 1; one preview_down press sinks it
        // to py, into the ground, before the sneaking use places it.
        host.run("click Lone Torch", "use " + px + " " + py + " 80", "key key.hunting_quest.preview_down", "tick 1", "sneak on", "use", "sneak off");
        assertEquals("minecraft:torch", block(px, py, 80));
        // The neighbour at px+1 is on the same level patch, so it shows which block the ground
        // should be.
        String ground = block(px + 1, py, 80);
        // Slot 6 is the cleanup tool; used one block above the torch, it removes the nearest
        // placement.
        assertTrue(host.run("slot 6", "use " + px + " " + (py + 1) + " 80").contains("Removed the nearest map point."));
        // All three spots must hold ground again, so cleanup restores what the placement replaced
        // instead of clearing it to air.
        assertEquals(ground, block(px, py, 80));
        assertEquals(ground, block(px + 1, py, 80));
        assertEquals(ground, block(px, py, 81));
        // Placed without preview_down, the torch stands on the ground at py + 1; this is the
        // placement that map.json keeps.
        host.run("slot 3", "use " + px + " " + py + " 80", "sneak on", "use", "sneak off");
        assertEquals("minecraft:torch", block(px, py + 1, 80));

        // Structure placer: the row turned a quarter lies along x; cleanup removes exactly it.
        int tx = flat(100, 100), ty = top(tx, 100) + 1;
        // A turn pressed while another tool is in hand is dropped, not sent once the placer is.
        host.run("slot 0", "key key.hunting_quest.preview_rotate", "tick 1");
        // The row showing in the list confirms that the copy into the generated structures folder
        // made it available.
        assertTrue(host.run("slot 4", "use", "screen").contains("hunting_quest:row"));
        // The placer is aimed at the ground at ty-1, so the preview sits at ty, and one rotate
        // press turns the row from running along z to running along x.
        host.run("click hunting_quest:row", "use " + tx + " " + (ty - 1) + " 100", "key key.hunting_quest.preview_rotate", "tick 1");
        assertTrue(host.run("sneak on", "use", "sneak off").contains("Placed structure hunting_quest:row."));
        // The turned row fills tx, tx+1 and tx+2 at height ty and z 100.
        for (int dx = 0; dx < 3; dx++) assertFalse(level().m_8055_(new BlockPos(tx + dx, ty, 100)).m_60795_(), "row at +" + dx);
        // Aimed one block off the middle of the row, the cleanup tool still finds the row as the
        // nearest placement.
        host.run("slot 6", "use " + (tx + 1) + " " + ty + " 101");
        // These spots were air above level ground before the row was placed, so removing it leaves
        // air.
        for (int dx = 0; dx < 3; dx++) assertEquals("minecraft:air", block(tx + dx, ty, 100), "row removed at +" + dx);
        // Placed again, this time sunk into the ground.
        host.run("slot 4", "use " + tx + " " + (ty - 1) + " 100", "key key.hunting_quest.preview_down", "tick 1", "sneak on", "use", "sneak off");

        // Entity target: picker, then the chosen type is stored.
        assertTrue(host.run("tp 31 " + (top(31, 31) + 1) + " 31", "slot 5", "use 30 " + top(30, 30) + " 30").contains("QuestEntityPickerScreen"));
        // Typing filters the picker list before the zombie entry is clicked.
        String picked = host.run("type zombie", "click minecraft:zombie");
        assertTrue(picked.contains("Added a target point for"), picked);

        // Save & exit: the visuals go, the player comes back as before.
        host.run("slot 8", "use");
        // Using slot 8 returns Alex to the overworld in survival mode.
        assertEquals("minecraft:overworld", host.player("Alex").m_284548_().m_46472_().m_135782_().toString());
        assertEquals(GameType.SURVIVAL, host.player("Alex").f_8941_.m_9290_());
        String inventory = host.run("inv");
        // The editor's tool items, whose ids contain map_, are gone, and the bread is back in slot
        // 4, which is selected again.
        assertTrue(inventory.contains("minecraft:bread x3") && inventory.contains("*slot 4") && !inventory.contains("map_"), inventory);
        // The second torch, at py + 1, disappears on finish; only its record in map.json remains.
        assertEquals("minecraft:air", block(px, py + 1, 80), "placed resources are authoring visuals");

        JsonObject map = JsonParser.parseString(Files.readString(game.resolve("config/hunting_quest/maps/library/" + MAP + "/map.json"))).getAsJsonObject();
        assertEquals(10, map.getAsJsonObject("campPoint").get("x").getAsInt());
        // One objective point remains: two were added and one was removed.
        assertEquals(1, map.getAsJsonArray("objectivePoints").size());
        assertEquals("minecraft:zombie", map.getAsJsonArray("entityPoints").get(0).getAsJsonObject().get("entity").getAsString());
        // Index 0 is the second torch placement, because the cleanup tool took the first one away.
        assertEquals("lone_torch", map.getAsJsonArray("resourcePlacements").get(0).getAsJsonObject().get("template").getAsString());
        // Likewise, the sunk row is the only structure left.
        assertEquals("hunting_quest:row", map.getAsJsonArray("structurePlacements").get(0).getAsJsonObject().get("structure").getAsString());
    }

    @Test
    void finishingAgainLeavesTheGroundUnderEarlierPlacements() throws Exception {
        // The sunk row went back to ground at the last finish; this session never recorded those
        // blocks, so its finish leaves them as they are.
        JsonObject map = JsonParser.parseString(Files.readString(game.resolve("config/hunting_quest/maps/library/" + MAP + "/map.json"))).getAsJsonObject();
        // Reads the sunk row's position from the map.json the previous test wrote, so this test
        // relies on running after it.
        JsonObject row = map.getAsJsonArray("structurePlacements").get(0).getAsJsonObject();
        int x = row.get("x").getAsInt(), y = row.get("y").getAsInt(), z = row.get("z").getAsInt();
        String ground = block(x, y, z);
        assertFalse(level().m_8055_(new BlockPos(x, y, z)).m_60795_(), "the row lay in the ground");
        // A new session is opened and finished at once, without touching that spot.
        host.run("/huntingquest map edit " + MAP, "tick 5", "/huntingquest map finish");
        assertEquals(ground, block(x, y, z));
    }

    @Test
    void largeStructureRemovedReadsBackItsSpilledJournal() throws Exception {
        // A 24x16x24 piece of the ground saved and placed one block above where it came from: its
        // box records more than 8,192 blocks, so part of the journal is spilled to disk before the
        // cleanup tool takes it away.
        host.run("/huntingquest map edit " + MAP, "tick 5");
        // The selection spans y..y+15 and the placement at y lifts it to y+1..y+16, the range
        // recorded in before.
        int y = top(150, 150) - 7;
        Map<BlockPos, String> before = new HashMap<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(150, y + 1, 150), new BlockPos(173, y + 16, 173))) {
            before.put(pos.m_7949_(), block(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        }
        host.run("tp 160 " + (y + 20) + " 160", "slot 2", "use 150 " + y + " 150", "use 173 " + (y + 15) + " 173", "sneak on", "use", "sneak off", "type slab", "click Done");
        // The same copy into generated structures as for the row, so slab can be placed as a
        // structure.
        NbtIo.m_128944_(NbtIo.m_128937_(game.resolve("config/hunting_quest/resources/slab.nbt").toFile()).m_128469_("template"),
                game.resolve("world/generated/hunting_quest/structures/slab.nbt").toFile());
        host.run("slot 4", "use", "click hunting_quest:slab", "use 150 " + y + " 150", "sneak on", "use", "sneak off");
        assertTrue(Files.list(game.resolve("world/data/hunting_quest/runtime_maps/" + MAP + "/spill")).findAny().isPresent());
        // Used on the middle of the box, cleanup has to restore all 9,216 positions, including
        // those in the spilled part of the journal.
        assertTrue(host.run("slot 6", "use 160 " + (y + 8) + " 160").contains("Removed the nearest map point."));
        before.forEach((pos, id) -> assertEquals(id, block(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), "restored " + pos));
        host.run("/huntingquest map finish");
    }
}
