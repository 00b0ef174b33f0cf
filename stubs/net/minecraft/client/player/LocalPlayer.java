// Stand-in for the host's net.minecraft.client.player.LocalPlayer: the client's own player; where it stands comes from the server, its movement keys go there.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();
    private final String name;

    /** The player of the profile the client logged in with (its name is the user's). */
    public LocalPlayer(ClientLevel level, ClientPacketListener connection, String name) {
        super(level);
        this.f_108617_ = connection;
        this.name = name;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    @Override
    public Component m_5446_() {
        return m_7755_();
    }

    /** The movement keys read into the input, which Forge's event may change, then sent to the server's player. */
    @Override
    public void m_8107_() {
        Options options = Minecraft.m_91087_().f_91066_;
        Input input = f_108618_;
        input.f_108567_ = (options.f_92085_.m_90857_() ? 1 : 0) - (options.f_92087_.m_90857_() ? 1 : 0);
        input.f_108566_ = (options.f_92086_.m_90857_() ? 1 : 0) - (options.f_92088_.m_90857_() ? 1 : 0);
        input.f_108572_ = options.f_92089_.m_90857_();
        input.f_108573_ = false;
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        float left = input.f_108566_, forward = input.f_108567_;
        boolean jumping = input.f_108572_;
        f_108617_.onServer(server -> {
            server.f_9743_.m_21570_(left);
            server.f_9743_.m_21564_(forward);
            server.f_9743_.m_6862_(jumping);
        });
        super.m_8107_();
    }

    /** Closes the open menu: the server's player closes it (which the menu hears), then the client's. */
    @Override
    public void m_6915_() {
        f_108617_.onServer(server -> server.f_9743_.m_9230_());
        super.m_6915_();
    }

    /** Drops the selected stack (or one of it): the client takes it from the hand, the server does the drop; whether anything went. */
    public boolean m_108700_(boolean fullStack) {
        f_108617_.m_104955_(new ServerboundPlayerActionPacket(fullStack ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.f_121853_, Direction.DOWN));
        return !m_21205_().m_41620_(fullStack ? m_21205_().m_41613_() : 1).m_41619_();
    }
}
