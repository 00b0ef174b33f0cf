// Stand-in for the host's net.minecraft.server.level.ServerBossEvent.
package net.minecraft.server.level;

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

    // A player's screen shows the bar while the player is added and the bar is visible, as the host's packets tell it.
    public void m_6543_(ServerPlayer player) { if (players.add(player) && visible) player.bossBars.add(this); }
    public void m_6539_(ServerPlayer player) { if (players.remove(player)) player.bossBars.remove(this); }
    public void m_7706_() { players.forEach(p -> p.bossBars.remove(this)); players.clear(); }
    public void m_8321_(boolean visible) {
        this.visible = visible;
        for (ServerPlayer p : players) if (visible) p.bossBars.add(this); else p.bossBars.remove(this);
    }
}
