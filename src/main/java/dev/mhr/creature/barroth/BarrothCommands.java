/*
 * Registers a /barroth command for permission level 2. Each subcommand takes an entity selector,
 * requires it to be a Barroth via monster, then calls one entity method: play or freeze an action,
 * resume, prepare or mount a ride, clear mud, or print status. Subcommands return 1, or 0 when the
 * entity method reports false.
 */
package dev.mhr.creature.barroth;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class BarrothCommands {
  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    // Level 2 restricts the whole tree to operators.
    event.getDispatcher().register(Commands.m_82127_("barroth").requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("play").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
            .then(Commands.m_82129_("action", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(BarrothAssets.ACTIONS.keySet(), b))
                .executes(c -> {
                  var e = monster(EntityArgument.m_91452_(c, "entity"));
                  return e.playDemo(StringArgumentType.getString(c, "action")) ? 1 : 0;
                }))))
        .then(Commands.m_82127_("freeze").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
            .then(Commands.m_82129_("action", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(BarrothAssets.ACTIONS.keySet(), b))
                .then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0)).executes(c -> {
                  monster(EntityArgument.m_91452_(c, "entity"))
                      .previewAt(StringArgumentType.getString(c, "action"),
                          FloatArgumentType.getFloat(c, "tick"));
                  return 1;
                })))))
        .then(
            Commands.m_82127_("resume").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                .executes(c -> {
                  var e = monster(EntityArgument.m_91452_(c, "entity"));
                  // A paused preview is unpaused first, and the demo is ended in every case.
                  if (e.previewPaused())
                    e.resumePreview();
                  e.endDemo();
                  return 1;
                })))
        .then(Commands.m_82127_("ride_ready").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
            .executes(c -> monster(EntityArgument.m_91452_(c, "entity")).readyRide() ? 1 : 0)))
        .then(Commands.m_82127_("mount").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
            .executes(c -> {
              // The ride is readied regardless of its result, then the executing player interacts
              // with it; a non-player source makes the player lookup fail with a command error.
              var e = monster(EntityArgument.m_91452_(c, "entity"));
              e.readyRide();
              return e.rideController().interact(c.getSource().m_81375_()) ? 1 : 0;
            })))
        .then(
            Commands.m_82127_("clear_mud").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                .executes(c -> {
                  monster(EntityArgument.m_91452_(c, "entity")).clearMud();
                  return 1;
                })))
        .then(Commands.m_82127_("status").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
            .executes(c -> {
              var e = monster(EntityArgument.m_91452_(c, "entity"));
              // The false flag sends the status line only to the executor instead of broadcasting
              // it to other operators.
              c.getSource().m_288197_(
                  () -> Component.m_237113_("土砂龙 action=" + e.action() + " tick=" + e.actionAge(0)
                      + " health=" + e.m_21223_() + " mud=" + e.mudMask() + " ride=" + e.rideState()
                      + " parts=" + e.getParts().length),
                  false);
              return 1;
            }))));
  }

  /**
   * The exception escapes from executes, so a selector matching a different entity type fails the
   * command.
   */
  private static BarrothEntity monster(Entity e) {
    if (e instanceof BarrothEntity b) return b;
    throw new IllegalArgumentException("Target must be mhr:barroth");
  }

  private BarrothCommands() {
  }
}
