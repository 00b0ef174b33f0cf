/*
 * Registers the valstrax command tree when commands are registered, after adding the Valstrax
 * review profile to CreatureReview. Every command requires m_6761_(2) on the source. The bare
 * command and review open menu page 0, clear stops review for m_81375_ with true, test <name>
 * starts a named review, and move <id> starts the review named "move_" plus the id.
 */
package dev.mhr.creature.valstrax.assault;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.mhr.review.CreatureReview;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ValstraxReviewCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // This runs on every command registration, before any subcommand can ask CreatureReview
        // for "valstrax".
        CreatureReview.register(ValstraxReviewProfile.INSTANCE);
        // The move id must be at least 1 and is turned into a name such as "move_3". Both start
        // paths pass -1.0F.
        event.getDispatcher().register(Commands.m_82127_("valstrax")
                .requires(source -> source.m_6761_(2))
                .executes(context -> CreatureReview.menu(context.getSource(), "valstrax", 0))
                .then(Commands.m_82127_("review")
                        .executes(context -> CreatureReview.menu(
                                context.getSource(), "valstrax", 0)))
                .then(Commands.m_82127_("clear")
                        .executes(context -> {
                            CreatureReview.stop(context.getSource().m_81375_(), true);
                            // Returns 1 whatever stop does.
                            return 1;
                        }))
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(context -> CreatureReview.start(
                                        context.getSource(), "valstrax",
                                        StringArgumentType.getString(context, "name"), -1.0F))))
                .then(Commands.m_82127_("move")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(context -> CreatureReview.start(
                                        context.getSource(), "valstrax",
                                        "move_" + IntegerArgumentType.getInteger(
                                                context, "id"), -1.0F)))));
    }

    private ValstraxReviewCommand() {
    }
}
