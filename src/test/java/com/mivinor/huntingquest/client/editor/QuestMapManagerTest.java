/*
 * Opens the map manager from the quest manager as a player on one shared host, and checks the map
 * library's files and which buttons are active. The operator Alex toggles a map and sends an
 * import, while Bob, who has no operator rights, finds both buttons turned off. Since every test
 * runs on the same host, each one presses Escape at the end to close its screens and leave the
 * next test starting with none open. Whether a map is enabled is read straight from its map.json,
 * so the assertions check what the server saved and not only what the screen shows.
 */
package com.mivinor.huntingquest.client.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mivinor.huntingquest.client.editor.screen.QuestMapImportScreen;
import com.mivinor.huntingquest.client.editor.screen.QuestMapManagerScreen;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16: the map manager opened from the quest manager, driven as a player. */
class QuestMapManagerTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(gameDir);
        // Only Alex logs in as an operator; Bob stays without permission for the read-only test.
        run("login Bob", "login Alex op");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static String t(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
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

    static Screen screen(String player) {
        return host.client(player).f_91080_;
    }

    /**
     * Finds the first widget whose label equals the given text exactly and returns its active
     * flag; orElseThrow fails the test when no widget has that label.
     */
    static boolean active(String player, String label) {
        return screen(player).children().stream().filter(child -> child instanceof AbstractWidget widget
                && widget.getMessage().getString().equals(label)).map(child -> ((AbstractWidget) child).f_93623_).findFirst().orElseThrow();
    }

    static boolean enabled(String map) throws Exception {
        // Each library map has its own folder named by its id, with a map.json whose "enabled"
        // field holds the saved state.
        Path file = gameDir.resolve("config/hunting_quest/maps/library/" + map + "/map.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("enabled").getAsBoolean();
    }

    @Test
    void toggleRoundTripWithIconCard() throws Exception {
        // A plain 64 by 64 image written as PNG bytes into the map's folder serves as its icon;
        // this needs the ashen_caldera folder to exist already when the host starts.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Files.write(gameDir.resolve("config/hunting_quest/maps/library/ashen_caldera/icon.png"), png.toByteArray());

        run("as Alex", "/huntingquest editor", "click " + t("screen.hunting_quest.editor.maps"), "click Ashen");
        Screen before = screen("Alex");
        // Six cards and the details; Ashen Caldera's card and details show its icon instead of the map item.
        assertEquals(4, run("screen").split("minecraft:filled_map", -1).length - 1);
        String out = run("click " + t("screen.hunting_quest.editor.toggle"));
        assertTrue(out.contains(t("message.hunting_quest.map.disabled", "Ashen Caldera")), out);
        assertFalse(enabled("ashen_caldera"));
        // The server's answer rebuilt the screen (selecting the first map again); Edit is off for a disabled map.
        assertInstanceOf(QuestMapManagerScreen.class, screen("Alex"));
        // Confirms the server's answer replaced the screen with a new instance instead of updating
        // the old one.
        assertNotSame(before, screen("Alex"));
        run("click Ashen");
        assertFalse(active("Alex", t("screen.hunting_quest.map.enter_edit")));

        out = run("click " + t("screen.hunting_quest.editor.toggle"));
        assertTrue(out.contains(t("message.hunting_quest.map.enabled", "Ashen Caldera")), out);
        assertTrue(enabled("ashen_caldera"));
        // One Escape closes the map manager and the next closes the quest manager.
        run("key escape", "key escape");
    }

    @Test
    void importScreenSendsImport() {
        run("as Alex", "/huntingquest editor", "click " + t("screen.hunting_quest.editor.maps"), "click " + t("screen.hunting_quest.map.import"));
        assertInstanceOf(QuestMapImportScreen.class, screen("Alex"));
        // The import button stays off until a folder name has been typed.
        assertFalse(active("Alex", t("screen.hunting_quest.map.import")), "no folder yet");
        run("click " + t("screen.hunting_quest.map.import_folder"), "type no_such_world",
                "click " + t("screen.hunting_quest.map.import_id"), "type my_map");
        String out = run("click " + t("screen.hunting_quest.map.import"));
        // The server ran the import of that folder (issue 9's importer answers), and the screen went back.
        assertTrue(out.contains(t("command.hunting_quest.map.import_failed", "")) && out.contains("no_such_world"), out);
        assertInstanceOf(QuestMapManagerScreen.class, screen("Alex"));
        run("key escape", "key escape");
    }

    @Test
    void importAndToggleNeedPermission() {
        run("as Bob", "/huntingquest editor", "click " + t("screen.hunting_quest.editor.maps"));
        // Both buttons are checked for the player without operator rights, so neither import nor
        // toggle can be started from his screen.
        assertFalse(active("Bob", t("screen.hunting_quest.map.import")));
        assertFalse(active("Bob", t("screen.hunting_quest.editor.toggle")));
        run("key escape", "key escape");
    }
}
