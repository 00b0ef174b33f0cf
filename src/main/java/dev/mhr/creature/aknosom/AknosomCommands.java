/*
 * Registers the /aknosom command tree for driving one creature by hand: start an attack on a
 * target, play any action, or trigger ride, rage, trap, tranquilizer, knockdown, AI resume and
 * status reports. Each subcommand resolves its entity argument through bird, which rejects
 * anything but the creature.
 */
package dev.mhr.creature.aknosom;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class AknosomCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 is required for the whole tree.
        var root = Commands.m_82127_("aknosom").requires(source -> source.m_6761_(2));
        // Only actions whose role is attack are suggested, but any typed word reaches beginAttack;
        // the result is 1 when the attack starts, else 0.
        root.then(Commands.m_82127_("attack").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).then(Commands.m_82129_("action", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82981_(AknosomAssets.ACTIONS.keySet().stream().filter(a -> AknosomAssets.role(a).equals("attack")), b)).then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(c -> bird(EntityArgument.m_91452_(c, "entity")).beginAttack(StringArgumentType.getString(c, "action"), living(EntityArgument.m_91452_(c, "target"))) ? 1 : 0)))));
        // Suggests every action key and reports 1 only if playDemo accepts the action.
        root.then(Commands.m_82127_("play").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).then(Commands.m_82129_("action", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82970_(AknosomAssets.ACTIONS.keySet(), b)).executes(c -> bird(EntityArgument.m_91452_(c, "entity")).playDemo(StringArgumentType.getString(c, "action")) ? 1 : 0))));
        for (String command : new String[]{"ride_ready", "mount", "rage", "pitfall", "shock", "tranq", "down", "ai", "status"}) {
            // One lambda serves each simple subcommand, switching on the captured name.
            root.then(Commands.m_82127_(command).then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
                var bird = bird(EntityArgument.m_91452_(c, "entity"));
                switch (command) {
                    case "ride_ready" -> { return bird.readyRide() ? 1 : 0; }
                    // Makes the creature rideable first, then mounts the player running the
                    // command; a non-player source fails.
                    case "mount" -> { bird.readyRide(); return bird.rideController().interact(c.getSource().m_81375_()) ? 1 : 0; }
                    case "rage" -> bird.hunt.forceRage();
                    // Pitfall and shock call the same trap method, differing only in the boolean.
                    case "pitfall" -> { return bird.trap(c.getSource().m_81375_(), true) ? 1 : 0; }
                    case "shock" -> { return bird.trap(c.getSource().m_81375_(), false) ? 1 : 0; }
                    case "tranq" -> bird.tranq(c.getSource().m_81375_());
                    case "down" -> bird.beginMonsterKnockdown();
                    // Clears a paused preview, re-enables AI and returns to idle.
                    case "ai" -> { if (bird.previewPaused()) bird.resumePreview(); bird.m_21557_(false); bird.playDemo("idle"); }
                    // Status, the only name left, reports action, phase time, health, rage, ride
                    // state and broken-part mask to the sender alone.
                    default -> c.getSource().m_288197_(() -> Component.m_237113_("伞鸟 动作=" + bird.action() + " 阶段时间=" + bird.actionAge(0.0F)
                            + " 生命=" + bird.m_21223_() + " 愤怒=" + bird.enraged() + " 御龙=" + bird.rideState()
                            + " 破坏部位=" + bird.brokenMask()), false);
                }
                // Subcommands without their own result count as success.
                return 1;
            })));
        }
        event.getDispatcher().register(root);
    }

    /**
     * Any other entity throws, aborting the command.
     */
    private static AknosomEntity bird(Entity entity) {
        if (entity instanceof AknosomEntity bird) return bird;
        throw new IllegalArgumentException("Target must be mhr:aknosom");
    }
    /**
     * Non-living attack targets are rejected the same way.
     */
    private static LivingEntity living(Entity entity) {
        if (entity instanceof LivingEntity living) return living;
        throw new IllegalArgumentException("Attack target must be living");
    }
    private AknosomCommands() {}
}
