/*
 * Adds an operator command, mhr action <entity> <move>, that makes a Khezu start a named move. The
 * move argument suggests names from KhezuActions, but execution checks both the target type and
 * the move name again. Only after both checks pass does it call begin and send a feedback message.
 */
package dev.mhr;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server commands for scripted/player-invoked creature behavior. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class MhrCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Suggestions do not limit what can be typed, so the executes block below has to reject
        // unknown words by itself.
        event.getDispatcher().register(Commands.m_82127_("mhr").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("action").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("move", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(KhezuActions.names(), b))
                                .executes(c -> {
                                    Entity target = EntityArgument.m_91452_(c, "entity");
                                    // Any non-Khezu target gives result 0 and no message, so the
                                    // command fails silently.
                                    if (!(target instanceof KhezuEntity khezu)) {
                                        return 0;
                                    }
                                    String move = StringArgumentType.getString(c, "move");
                                    // Rechecks against the same names() list used for suggestions,
                                    // so begin is only handed a listed move.
                                    if (!KhezuActions.names().contains(move)) {
                                        return 0;
                                    }
                                    khezu.begin(move);
                                    c.getSource().m_288197_(
                                            () -> Component.m_237110_("command.mhr.action",
                                                    Component.m_237115_("entity.mhr.khezu"), move),
                                            false);
                                    // A result of 1 marks one Khezu as handled.
                                    return 1;
                                })))));
    }
}
