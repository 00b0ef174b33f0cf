// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of its connection to the integrated server in the same process.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PlayMessages;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;

    /** Connects to the server's end of the player's connection; what the server sends is handled on the render thread. */
    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
        server.connectClient(packet -> minecraft.execute(() -> handle(packet)));
    }

    /** Sends a packet: the server's listener handles it on the server's thread. */
    public void m_104955_(Packet<?> packet) {
        // Only these four types reach the server and any other packet is dropped; the real send
        // writes every packet to the connection.
        onServer(listener -> {
            if (packet instanceof ServerboundSetCarriedItemPacket p) listener.m_7798_(p);
            else if (packet instanceof ServerboundContainerClickPacket p) listener.m_5914_(p);
            else if (packet instanceof ServerboundPlayerActionPacket p) listener.m_7502_(p);
            else if (packet instanceof ServerboundSetCreativeModeSlotPacket p) listener.m_5964_(p);
        });
    }

    /** The server's part of a player action, run on the server's thread with the player's end of the connection. */
    public void onServer(Consumer<ServerGamePacketListenerImpl> work) {
        server.f_9743_.f_8924_.execute(() -> work.accept(server));
    }

    private void handle(Packet<?> packet) {
        LocalPlayer player = minecraft.f_91074_;
        if (packet instanceof ClientboundSetCarriedItemPacket p) player.m_150109_().f_35977_ = p.slot();
        else if (packet instanceof ClientboundSoundPacket p) minecraft.f_91073_.m_7785_(p.x(), p.y(), p.z(), p.sound(), p.source(), p.volume(), p.pitch(), false);
        else if (packet instanceof ClientboundLevelParticlesPacket p) particles(p);
        else if (packet instanceof ClientboundBossEventPacket p) bossEvent(p);
        else if (packet instanceof ClientboundContainerSetDataPacket p && player.f_36096_.f_38840_ == p.containerId()) player.f_36096_.m_7511_(p.id(), p.value());
        else if (packet instanceof PlayMessages.OpenContainer p) MenuScreens.create(p.type(), minecraft, p.windowId(), p.name(), p.additionalData());
    }

    /**
     * Bars added here are always pink with a plain progress overlay; the real client takes the
     * color and overlay from the server's event.
     */
    private void bossEvent(ClientboundBossEventPacket p) {
        var events = minecraft.f_91063_.gui().bossEvents;
        if (p.remove()) events.remove(p.id());
        else events.put(p.id(), new LerpingBossEvent(p.id(), p.name(), p.progress(), BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS));
    }

    private void particles(ClientboundLevelParticlesPacket p) {
        var random = minecraft.f_91073_.f_46441_;
        // Offsets and speeds use the difference of two uniform draws, from -1 to 1; the real
        // handler uses Gaussian draws.
        java.util.function.DoubleSupplier spread = () -> random.m_188500_() - random.m_188500_();
        if (p.count() == 0) {
            minecraft.f_91073_.m_7106_(p.particle(), p.x(), p.y(), p.z(), p.maxSpeed() * p.xDist(), p.maxSpeed() * p.yDist(), p.maxSpeed() * p.zDist());
            return;
        }
        for (int i = 0; i < p.count(); i++) {
            minecraft.f_91073_.m_7106_(p.particle(), p.x() + spread.getAsDouble() * p.xDist(), p.y() + spread.getAsDouble() * p.yDist(),
                    p.z() + spread.getAsDouble() * p.zDist(), spread.getAsDouble() * p.maxSpeed(), spread.getAsDouble() * p.maxSpeed(),
                    spread.getAsDouble() * p.maxSpeed());
        }
    }

    /**
     * What the server's trackers send each tick, read from the player's level: entities that joined get a copy made from their
     * type, that left are removed; each copy takes its entity's place, turn, motion, riding and synced data, a living one its health
     * and hurt time; the local player also takes its effects, inventory, carried stack and item use.
     */
    public void receive() {
        ClientLevel level = minecraft.f_91073_;
        ServerPlayer self = server.f_9743_;
        Set<Integer> present = new HashSet<>();
        for (Entity entity : self.m_284548_().m_8583_()) {
            if (entity instanceof PartEntity) continue;
            Entity copy = entity == self ? minecraft.f_91074_ : level.m_6815_(entity.m_19879_());
            if (copy == null) {
                copy = entity.m_6095_().m_20615_(level);
                if (copy == null) continue;
                copy.m_20234_(entity.m_19879_());
                copy.m_20084_(entity.m_20148_());
                copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                entity.m_20088_().sendTo(copy.m_20088_());
                if (!level.m_7967_(copy)) continue;
            }
            present.add(copy.m_19879_());
            track(entity, copy);
        }
        // A copy whose entity was not seen this pass is discarded; the real client removes one
        // only when a remove-entities packet names it.
        for (Entity copy : level.m_104735_()) {
            if (!present.contains(copy.m_19879_())) copy.m_142687_(Entity.RemovalReason.DISCARDED);
        }
        local(self, minecraft.f_91074_);
    }

    private void track(Entity entity, Entity copy) {
        // Place and turn are set at once; the real client moves its copies smoothly toward each
        // position the server sends.
        copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        copy.m_146922_(entity.m_146908_());
        copy.m_146926_(entity.m_146909_());
        copy.m_20256_(entity.m_20184_());
        copy.m_6853_(entity.m_20096_());
        copy.m_20124_(entity.m_20089_());
        copy.m_6842_(entity.m_20145_());
        entity.m_20088_().sendTo(copy.m_20088_());
        Entity vehicle = entity.m_20202_() == null ? null : minecraft.f_91073_.m_6815_(entity.m_20202_().m_19879_());
        if (copy.m_20202_() != vehicle) {
            copy.m_8127_();
            if (vehicle != null) copy.m_20329_(vehicle);
        }
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
            livingCopy.f_20883_ = living.f_20883_;
            livingCopy.m_5616_(living.f_20885_);
            livingCopy.m_21153_(living.m_21223_());
            livingCopy.f_20916_ = living.f_20916_;
        }
    }

    private static void local(ServerPlayer self, LocalPlayer player) {
        for (MobEffectInstance effect : self.m_21220_()) {
            MobEffectInstance held = player.m_21124_(effect.m_19544_());
            if (held == null || held.m_19564_() != effect.m_19564_() || held.m_19557_() < effect.m_19557_()) {
                // Ambient is always false and visible always true, whatever the server's effect
                // has; the real update-effect packet carries both flags.
                player.m_147215_(new MobEffectInstance(effect.m_19544_(), effect.m_19557_(), effect.m_19564_(), false, true, effect.m_19575_()), null);
            }
        }
        for (MobEffectInstance effect : List.copyOf(player.m_21220_())) {
            if (!self.m_21023_(effect.m_19544_())) player.m_21195_(effect.m_19544_());
        }
        // A menu the server closed closes the client's screen, as the host's container-close packet does.
        if (self.f_36096_ == self.f_36095_ && player.f_36096_ != player.f_36095_) {
            player.f_36096_ = player.f_36095_;
            Minecraft.m_91087_().m_91152_(null);
        }
        Inventory from = self.m_150109_(), to = player.m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            ItemStack stack = from.m_8020_(slot), held = to.m_8020_(slot);
            if (!ItemStack.m_150942_(stack, held) || stack.m_41613_() != held.m_41613_()) to.m_6836_(slot, stack.m_41777_());
        }
        ItemStack carried = self.f_36096_.m_142621_(), held = player.f_36096_.m_142621_();
        if (self.f_36096_.f_38840_ == player.f_36096_.f_38840_ && (!ItemStack.m_150942_(carried, held) || carried.m_41613_() != held.m_41613_())) {
            player.f_36096_.m_142503_(carried.m_41777_());
        }
        // The local player uses an item while the server's player does (an item use the server started too).
        if (self.m_6117_() && !player.m_6117_()) player.m_6672_(self.m_7655_());
        else if (!self.m_6117_() && player.m_6117_()) player.m_5810_();
    }
}
