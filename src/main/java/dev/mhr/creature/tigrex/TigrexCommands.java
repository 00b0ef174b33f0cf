/*
 * Registers the "/tigrex" command tree, open to sources with permission level 2, and registers the
 * review profile at the same time. The bare command opens the review menu with clickable links.
 * Subcommands turn on attack-volume outlines with a diagnosis, turn them off, start a review case
 * by id or title, and stop the active review.
 */
package dev.mhr.creature.tigrex;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhr.combat.rig.CombatRigNetwork;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class TigrexCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Runs on every RegisterCommandsEvent, so the profile is registered again each time
        // commands are rebuilt.
        CreatureReview.register(TigrexReviewProfile.INSTANCE);
        event.getDispatcher().register(Commands.m_82127_("tigrex")
                .requires(source -> source.m_6761_(2))
                .executes(context -> menu(context.getSource().m_81375_()))
                .then(Commands.m_82127_("判定")
                        .executes(context -> diagnose(context.getSource().m_81375_())))
                .then(Commands.m_82127_("关闭判定")
                        .executes(context -> {
                            CombatRigNetwork.debug(context.getSource().m_81375_(), false, "all");
                            return 1;
                        }))
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("项目", StringArgumentType.greedyString())
                                .suggests((context, builder) ->
                                        SharedSuggestionProvider.m_82970_(TigrexReviewProfile.INSTANCE.cases()
                                                .stream().map(test -> test.title()).toList(), builder))
                                .executes(context -> start(context.getSource().m_81375_(),
                                        StringArgumentType.getString(context, "项目")))))
                .then(Commands.m_82127_("clear")
                        .executes(context -> {
                            clear(context.getSource().m_81375_());
                            return 1;
                        })));
    }

    public static int menu(ServerPlayer player) throws CommandSyntaxException {
        int result = CreatureReview.menu(player.m_20203_(), "tigrex", 0);
        // The links run the 判定 and 关闭判定 subcommands when clicked.
        player.m_213846_(Component.m_237113_("[开启攻击判定／查看本段统计]")
                .m_130938_(style -> style.m_131140_(ChatFormatting.YELLOW)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND, "/tigrex 判定")))
                .m_7220_(Component.m_237113_(" [关闭判定]")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GRAY)
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/tigrex 关闭判定")))));
        // The review menu's own result is passed back as the command result.
        return result;
    }

    public static int diagnose(ServerPlayer player) {
        CombatRigNetwork.debug(player, true, "all", "outline");
        var session = CreatureReview.active(player);
        // The diagnosis appears only when the player's active review actor is a TigrexEntity;
        // otherwise the player is told to choose a test case first.
        String message = session != null && session.actor() instanceof TigrexEntity actor
                ? actor.attackDiagnosis()
                : "先选择轰龙测试项目，再点击查看本段统计。";
        player.m_213846_(Component.m_237113_("红色=当前有效攻击体积；其它轮廓不是攻击。" + message));
        return 1;
    }

    public static int start(ServerPlayer player, String name)
            throws CommandSyntaxException {
        // Matches either id or title. An unknown name throws IllegalArgumentException rather than
        // a command syntax error.
        CreatureReviewProfile.Case test = TigrexReviewProfile.INSTANCE.cases().stream()
                .filter(candidate -> candidate.id().equals(name) || candidate.title().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("未知轰龙测试项目：" + name));
        return CreatureReview.start(player.m_20203_(), "tigrex", test.id(), -1f);
    }

    public static void clear(ServerPlayer player) {
        CreatureReview.stop(player, true);
    }

    private TigrexCommands() {}
}
