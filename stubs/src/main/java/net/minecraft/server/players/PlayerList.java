// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players logged in to a server, by UUID.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        return players.get(id);
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer player : players.values()) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        // A copy in this stub, unlike Minecraft, whose getPlayers returns its live player list.
        return new ArrayList<>(players.values());
    }

    public void add(ServerPlayer player) {
        players.put(player.m_20148_(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.m_20148_(), player);
    }
}
