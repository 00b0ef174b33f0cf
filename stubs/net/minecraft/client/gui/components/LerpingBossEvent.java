// Stand-in for the host's net.minecraft.client.gui.components.LerpingBossEvent.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(id, name, color, overlay);
        // Progress is set at once here; the game's eases the shown progress toward the new value
        // over time.
        m_142711_(progress);
    }
}
