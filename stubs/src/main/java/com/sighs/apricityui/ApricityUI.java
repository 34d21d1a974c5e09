// Stand-in for ApricityUI's com.sighs.apricityui.ApricityUI: the server-side entry that opens an HTML template as a screen on a player's client.
package com.sighs.apricityui;

import com.sighs.apricityui.instance.ApricityContainerScreen;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public final class ApricityUI {
    /** Host: runs client work on that player's client; by default it runs at once on the current client. */
    public static BiConsumer<ServerPlayer, Runnable> onClient = (player, work) -> work.run();

    private ApricityUI() {
    }

    /** A menu for the template on the classpath; a missing template fails here, on the server. */
    public static Menu menu(ServerPlayer player, String template) {
        if (ApricityUI.class.getClassLoader().getResource(template) == null) {
            throw new IllegalArgumentException("No ApricityUI template on the classpath: " + template);
        }
        return new Menu(player, template);
    }

    public static final class Menu {
        private final ServerPlayer player;
        private final String template;

        private Menu(ServerPlayer player, String template) {
            this.player = player;
            this.template = template;
        }

        /** Opens the menu; a non-null handler first receives this menu on the server. */
        public void bind(Consumer<Object> serverHandler) {
            if (serverHandler != null) {
                serverHandler.accept(this);
            }
            onClient.accept(player, () -> Minecraft.m_91087_().m_91152_(new ApricityContainerScreen(template)));
        }
    }
}
