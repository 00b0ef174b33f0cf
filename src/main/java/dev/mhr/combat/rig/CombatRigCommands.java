/*
 * Registers the mhr_hitboxes server command tree, gated by the m_6761_(2) check on the source. Its
 * debug subcommands send hitbox display settings to the player running them through
 * CombatRigNetwork, and differ only in the enabled flag, part filter and mode they send. inspect,
 * pose, step and resume act on a chosen entity and refuse entities that lack the interface they
 * need.
 */
package dev.mhr.combat.rig;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr")
public final class CombatRigCommands {
  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("mhr_hitboxes").requires(s -> s.m_6761_(2));
    // Turns outlines on for every part.
    root.then(Commands.m_82127_("on").executes(c -> {
      CombatRigNetwork.debug(c.getSource().m_81375_(), true, "all", "outline");
      return 1;
    }));
    root.then(Commands.m_82127_("off").executes(c -> {
      // Uses the three-argument overload, so the mode sent is empty.
      CombatRigNetwork.debug(c.getSource().m_81375_(), false, "all");
      return 1;
    }));
    LiteralArgumentBuilder<CommandSourceStack> mode = Commands.m_82127_("mode");
    // One literal per mode; each keeps debug on and sends an empty part filter.
    for (var name : List.of("outline", "wireframe")) mode.then(Commands.m_82127_(name)
        .executes(c -> {
          CombatRigNetwork.debug(c.getSource().m_81375_(), true, "", name);
          return 1;
        }));
    root.then(mode);
    // The part filter is a single word, which CombatRigNetwork.debug rejects with an exception
    // unless it is 1 to 64 allowed characters; the mode sent is empty.
    root.then(Commands.m_82127_("part").then(Commands.m_82129_("part",
        StringArgumentType.word()).executes(c -> {
      CombatRigNetwork.debug(c.getSource().m_81375_(), true,
          StringArgumentType.getString(c, "part"));
      return 1;
    })));
    root.then(Commands.m_82127_("inspect").then(Commands.m_82129_("entity",
        EntityArgument.m_91449_()).executes(c -> {
      var entity = EntityArgument.m_91452_(c, "entity");
      if (!(entity instanceof CombatBody body)) {
        throw new IllegalArgumentException("Entity does not expose a combat body");
      }
      // Looks up the profile by the entity type's registry key; when none is found, a fixed
      // message replaces the per-part summary.
      Optional<CombatRigProfile> profile = CombatRigs.find(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()), false);
      List<CombatVolume> volumes = body.poseVolumes(0);
      // Counts the volumes at partial 0 for each profile part by matching part index, giving for
      // example provider / [head=2, tail=1].
      String summary = profile.<String>map(p -> p.provider() + " / " + p.parts().stream()
          .map(part -> part.id() + "=" + volumes.stream().filter(v -> v.part() == part.index())
          .count()).toList()).orElse("Legacy species has not registered semantic metadata");
      if (entity instanceof ConfiguredCombatBody configured) {
        summary += " / " + configured.combatAction() + " tick "
            + configured.combatActionAge(0);
      }
      var text = summary;
      c.getSource().m_288197_(() -> Component.m_237113_(text), false);
      // The command result is the number of volumes at partial 0.
      return volumes.size();
    })));
    root.then(Commands.m_82127_("pose").then(Commands.m_82129_("entity",
        EntityArgument.m_91449_()).then(Commands.m_82129_("action", StringArgumentType.word())
        .then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0, 20_000)).executes(c -> {
          preview(EntityArgument.m_91452_(c, "entity")).previewAt(
              StringArgumentType.getString(c, "action"), FloatArgumentType.getFloat(c, "tick"));
          return 1;
        })))));
    root.then(Commands.m_82127_("step").then(Commands.m_82129_("entity",
        EntityArgument.m_91449_()).then(Commands.m_82129_("ticks",
        FloatArgumentType.floatArg(-20_000, 20_000)).executes(c -> {
          var p = preview(EntityArgument.m_91452_(c, "entity"));
          // Steps relative to the entity's current action age; ticks may be negative, moving the
          // pose backwards.
          p.previewAt(p.combatAction(), p.combatActionAge(0)
              + FloatArgumentType.getFloat(c, "ticks"));
          return 1;
        }))));
    root.then(Commands.m_82127_("resume").then(Commands.m_82129_("entity",
        EntityArgument.m_91449_()).executes(c -> {
      preview(EntityArgument.m_91452_(c, "entity")).resumePreview();
      return 1;
    })));
    event.getDispatcher().register(root);
  }

  /**
   * Entities implementing CombatRigPreview are used directly; any other entity fails the command
   * with an exception.
   */
  private static CombatRigPreview preview(Entity entity) {
    if (entity instanceof CombatRigPreview p) return p;
    throw new IllegalArgumentException("This legacy adapter retains its original animation "
        + "controller; pose stepping is available for configured species");
  }
}
