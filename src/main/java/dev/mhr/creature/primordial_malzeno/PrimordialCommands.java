/*
 * Registers the /primordial command tree for sources with permission level 2. Bare /primordial
 * opens the review menu. Subcommands set the form, play a demo chain, freeze on an action tick,
 * resume, ready a ride or print status. Each subcommand resolves one entity argument and goes
 * through actor, which accepts only a PrimordialEntity.
 */
package dev.mhr.creature.primordial_malzeno;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.mhr.review.CreatureReview;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class PrimordialCommands {
	/**
	 * Any other entity type makes the command fail with an IllegalArgumentException instead of a
	 * cast error.
	 */
	private static PrimordialEntity actor(Entity entity) {
		if (entity instanceof PrimordialEntity primordial) return primordial;
		throw new IllegalArgumentException("目标必须是原初爵银龙");
	}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("primordial")
				.requires(source -> source.m_6761_(2))
				.executes(context -> CreatureReview.menu(context.getSource(), "primordial_malzeno", 0))
				.then(Commands.m_82127_("form").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.then(Commands.m_82129_("form", IntegerArgumentType.integer(0, 3)).executes(context -> {
							actor(EntityArgument.m_91452_(context, "entity")).setForm(IntegerArgumentType.getInteger(context, "form"));
							return 1;
						}))))
				.then(Commands.m_82127_("play").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.then(Commands.m_82129_("action", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PrimordialRig.ACTIONS.keySet(), builder))
								.executes(context -> {
									PrimordialEntity e = actor(EntityArgument.m_91452_(context, "entity"));
									e.demo(PrimordialReviewProfile.chain(StringArgumentType.getString(context, "action")));
									return 1;
								}))))
				.then(Commands.m_82127_("freeze").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.then(Commands.m_82129_("action", StringArgumentType.word())
								.then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0))
										.executes(context -> {
											actor(EntityArgument.m_91452_(context, "entity")).previewAt(
													StringArgumentType.getString(context, "action"),
													FloatArgumentType.getFloat(context, "tick"));
											return 1;
										})))))
				.then(Commands.m_82127_("resume").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.executes(context -> {
							actor(EntityArgument.m_91452_(context, "entity")).endDemo();
							return 1;
						})))
				.then(Commands.m_82127_("ride").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.executes(context -> actor(EntityArgument.m_91452_(context, "entity")).readyRide() ? 1 : 0)))
				.then(Commands.m_82127_("status").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
						.executes(context -> {
							PrimordialEntity e = actor(EntityArgument.m_91452_(context, "entity"));
							// Shows the action, its age, form, health, rideState and remaining
							// phases to the caller; false keeps it from being broadcast to other
							// operators.
							context.getSource().m_288197_(() -> Component.m_237113_(
									"原初爵银龙 " + e.action() + " tick=" + e.age(0) + " form=" + e.form()
											+ " hp=" + e.m_21223_() + " ride=" + e.rideState()
											+ " next=" + e.actions.remainingPhases()), false);
							return 1;
						}))));
	}
}
