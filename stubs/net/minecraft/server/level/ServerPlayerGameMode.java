// Stand-in for the host's net.minecraft.server.level.ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    public GameType m_9290_() { return gameType; }

    public boolean m_9295_() { return gameType == GameType.CREATIVE; }

    boolean change(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        return true;
    }
}
