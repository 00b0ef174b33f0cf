/*
 * Registers three commands, mhr_valstrax_attack, mhr_valstrax_move and mhr_valstrax_jet, all
 * behind the same requires check with level 2. Each one looks for an available
 * ValstraxAssaultEntity in a 64.0 region around the caller and asks it to start an action. A
 * command returns 1 when the entity accepts and 0 otherwise. The attack and jet commands also send
 * a translated failure message.
 */
package dev.mhr.creature.valstrax.assault;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhr.creature.valstrax.combat.ValstraxMoves;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed for modid mhr, so register runs when the command event fires.
 */
@Mod.EventBusSubscriber(modid = "mhr")
public final class ValstraxJetCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bite and punch subcommands share attack and differ only in the punch flag.
        event.getDispatcher().register(Commands.m_82127_("mhr_valstrax_attack")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("bite").executes(c -> attack(c.getSource(), false)))
                .then(Commands.m_82127_("punch").executes(c -> attack(c.getSource(), true))));

        LiteralArgumentBuilder<CommandSourceStack> move = Commands.m_82127_("mhr_valstrax_move")
                .requires(source -> source.m_6761_(2));
        // Adds one literal per move; Locale.ROOT keeps the lowercased names independent of the
        // server's default locale.
        for (ValstraxMoves.Move value : ValstraxMoves.all()) {
            move.then(Commands.m_82127_(value.name().toLowerCase(Locale.ROOT)).executes(context -> {
                ServerPlayer player = context.getSource().m_81375_();
                // Takes the first available entity in list order, not the nearest, unlike the jet
                // and attack commands.
                ValstraxAssaultEntity dragon = context.getSource().m_81372_()
                        .m_45976_(ValstraxAssaultEntity.class, player.m_20191_().m_82400_(64.0D))
                        .stream().filter(ValstraxAssaultEntity::available).findFirst().orElse(null);
                // Returns 0 without any message, whether no entity was found or beginMove rejected
                // the move id.
                return dragon != null && dragon.beginMove(player, value.id()) ? 1 : 0;
            }));
        }
        event.getDispatcher().register(move);

        event.getDispatcher().register(Commands.m_82127_("mhr_valstrax_jet")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Distances are measured from the command source's position rather than from a
                    // player.
                    Vec3 center = source.m_81371_();
                    ValstraxAssaultEntity nearest = source.m_81372_().m_45976_(ValstraxAssaultEntity.class,
                                    new AABB(center, center).m_82400_(64.0D)).stream()
                            .filter(ValstraxAssaultEntity::available)
                            .min(Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(center)))
                            .orElse(null);
                    if (nearest != null && nearest.beginJetDemo()) {
                        // Success feedback uses the command.mhr.valstrax.jet translation key.
                        source.m_288197_(() -> Component.m_237115_("command.mhr.valstrax.jet"), false);
                        return 1;
                    }
                    // Reached both when nothing is available and when beginJetDemo declines.
                    source.m_81352_(Component.m_237115_("command.mhr.valstrax.space"));
                    return 0;
                }));
    }

    private static int attack(CommandSourceStack source, boolean punch)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Vec3 center = player.m_20182_();
        // Picks the available entity closest to the player.
        ValstraxAssaultEntity dragon = source.m_81372_().m_45976_(ValstraxAssaultEntity.class,
                        new AABB(center, center).m_82400_(64.0D)).stream()
                .filter(ValstraxAssaultEntity::available)
                .min(Comparator.comparingDouble(entity -> entity.m_20280_(player))).orElse(null);
        // The same target message covers both a missing entity and a refused attack.
        if (dragon == null || !dragon.beginGroundAttack(player, punch)) {
            source.m_81352_(Component.m_237115_("command.mhr.valstrax.target"));
            return 0;
        }
        return 1;
    }
}
