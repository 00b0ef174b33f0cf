// Stand-in for the host's net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final Entity entity;

    /** A null source prints what it is sent to System.out. */
    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.entity = entity;
    }

    @Override public boolean m_6761_(int level) { return permission >= level; }

    public Entity m_81373_() { return entity; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player")).create();
    }

    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return level.m_7654_(); }

    private void send(Component message) {
        if (source != null) source.m_213846_(message);
        else System.out.println(message.getString());
    }

    /**
     * The broadcast flag is ignored here; the game's class also relays the message to operators
     * when it is set.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { send(message.get()); }

    public void m_81352_(Component message) { send(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }
}
