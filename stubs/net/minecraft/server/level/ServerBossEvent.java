// Stand-in for the host's net.minecraft.server.level.ServerBossEvent.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    // A player's screen shows the bar while the player is added and the bar is visible, as the host's packets tell it: a
    // client in this process is sent the bar, its changes and its removal.
    public void m_6543_(ServerPlayer player) { if (players.add(player) && visible) show(player, true); }
    public void m_6539_(ServerPlayer player) { if (players.remove(player)) show(player, false); }
    public void m_7706_() { for (ServerPlayer player : List.copyOf(players)) m_6539_(player); }
    public void m_8321_(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) show(player, visible);
    }

    @Override public void m_142711_(float progress) {
        super.m_142711_(progress);
        if (visible) for (ServerPlayer player : players) send(player, false);
    }

    @Override public void m_6456_(Component name) {
        super.m_6456_(name);
        if (visible) for (ServerPlayer player : players) send(player, false);
    }

    private void show(ServerPlayer player, boolean shown) {
        if (shown) player.bossBars.add(this);
        else player.bossBars.remove(this);
        send(player, !shown);
    }

    private void send(ServerPlayer player, boolean remove) {
        if (player.f_8906_ != null) player.f_8906_.m_9829_(new ClientboundBossEventPacket(m_18860_(), remove, m_18861_(), m_142717_()));
    }
}
