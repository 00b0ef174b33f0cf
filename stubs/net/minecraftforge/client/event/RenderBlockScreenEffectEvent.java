// Stand-in for the host's net.minecraftforge.client.event.RenderBlockScreenEffectEvent.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's also holds block, overlay type, pose stack.
 */
@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    private final Player player;

    public RenderBlockScreenEffectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
