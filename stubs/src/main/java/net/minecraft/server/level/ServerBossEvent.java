// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: a boss bar shown to a set of players.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void m_6543_(ServerPlayer player) { // addPlayer
        if (players.add(player)) player.bossEvents.add(this);
    }

    public void m_6539_(ServerPlayer player) { // removePlayer
        if (players.remove(player)) player.bossEvents.remove(this);
    }

    public void m_7706_() { // removeAllPlayers
        for (ServerPlayer player : players) player.bossEvents.remove(this);
        players.clear();
    }

    /**
     * Only the flag is stored; Minecraft's setVisible also adds or removes the bar on each
     * player's client when it changes.
     */
    public void m_8321_(boolean visible) { // setVisible
        this.visible = visible;
    }

    // Read by the host.
    public boolean isVisible() { return visible; }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
}
