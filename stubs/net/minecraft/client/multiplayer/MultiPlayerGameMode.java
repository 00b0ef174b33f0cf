// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: the player's actions, sent to the server through the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private int f_105200_;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public boolean m_105205_() {
        return true;
    }

    public void m_105287_() {
        m_105297_();
    }

    /** Tells the server the selected hotbar slot when it changed. */
    private void m_105297_() {
        int selected = minecraft.f_91074_.m_150109_().f_35977_;
        if (selected != f_105200_) {
            f_105200_ = selected;
            connection.m_104955_(new ServerboundSetCarriedItemPacket(selected));
        }
    }

    /** The attack, on the server's copy of the entity, after the player's own. */
    public void m_105223_(Player player, Entity target) {
        m_105297_();
        int id = target.m_19879_();
        connection.onServer(server -> {
            Entity onServer = server.f_9743_.m_9236_().m_6815_(id);
            if (onServer != null) server.f_9743_.m_5706_(onServer);
        });
        player.m_5706_(target);
    }

    /** The held item used by the server's player, and by the local player (Forge's right-click event, then the item's use, which may start its use). */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        m_105297_();
        connection.onServer(server -> {
            ServerPlayer p = server.f_9743_;
            p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21120_(hand), hand);
        });
        ItemStack stack = player.m_21120_(hand);
        if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(player.m_9236_(), player, hand);
        if (result.m_19095_() != stack) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** A released use: the server's player stops using its item. */
    public void m_105277_(Player player) {
        m_105297_();
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.f_121853_, Direction.DOWN));
        player.m_5810_();
    }

    /** A click on a slot of the open menu, sent as the menu's click. */
    public void m_171799_(int containerId, int slot, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (containerId != menu.f_38840_) return;
        connection.m_104955_(new ServerboundContainerClickPacket(containerId, menu.m_182424_(), slot, button, type, menu.m_142621_().m_41777_(),
                new Int2ObjectOpenHashMap<>()));
    }

    /** A button of the open menu: the server's menu handles it for the player, then sends its changes; the plain host prints the outcome. */
    public void m_105208_(int containerId, int buttonId) {
        connection.onServer(server -> {
            ServerPlayer p = server.f_9743_;
            AbstractContainerMenu menu = p.f_36096_;
            boolean handled = menu.f_38840_ == containerId && !p.m_5833_() && menu.m_6366_(p, buttonId);
            if (handled) menu.m_38946_();
            System.out.println("Button " + buttonId + " of " + menu.getClass().getSimpleName() + ": " + handled);
        });
    }

    public void m_105276_() {
    }
}
