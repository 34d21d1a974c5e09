// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    GameType gameType = GameType.SURVIVAL;

    public GameType m_9290_() { // getGameModeForPlayer
        return gameType;
    }
}
