// Stand-in for the host's net.minecraft.server.level.ServerPlayer (messages sent to the player are printed to System.out).
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_;
    public int f_8940_;
    /** The boss bars the host has shown on this player's screen. */
    public final Set<BossEvent> bossBars = new LinkedHashSet<>();
    private PlayerAdvancements advancements;
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, BlockPos.f_121853_, 0.0F);
        this.f_8924_ = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override public Component m_7755_() { return Component.m_237113_(name); }
    @Override public Component m_5446_() { return m_7755_(); }

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    /** The stand-in's server has one level, so the player only moves within it. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        f_8906_.m_9774_(x, y, z, yRot, xRot);
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** The player's advancement progress, begun when the player joins. */
    public PlayerAdvancements m_8960_() {
        if (advancements == null) advancements = new PlayerAdvancements(f_8924_.m_129889_(), this);
        return advancements;
    }

    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    /** The open menu is told it closes, and the player's own inventory menu is open again. */
    public void m_9230_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    @Override public void m_6915_() { m_9230_(); }

    /** Each tick the open menu sends its changes to the client. */
    @Override public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
    }

    /**
     * A change of game mode gives its abilities, as the host's does: a creative player builds without using items up, a
     * spectator flies through blocks.
     */
    public boolean m_143403_(GameType type) {
        if (!f_8941_.change(type)) return false;
        m_150110_().f_35937_ = type == GameType.CREATIVE;
        m_150110_().f_35935_ = f_19794_ = type == GameType.SPECTATOR;
        return true;
    }

    /** A spectator takes no damage but what passes invulnerability. */
    @Override public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || m_5833_() && !source.m_276093_(DamageTypes.f_268724_);
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), permissionLevel, this);
    }

    @Override public void m_213846_(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }

    @Override public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[" + name + (actionBar ? " action bar] " : "] ") + message.getString());
    }
}
