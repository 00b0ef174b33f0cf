/*
 * Registers the operator-only "zinogre" command tree whenever commands are registered, after first
 * handing ZinogreReviewProfile to CreatureReview. The bare root and "spawn" both end in the
 * CreatureReview menu under the "zinogre" key. The "menu", "action", "test" and "status" branches
 * each take an entity argument, which monster() narrows to a ZinogreEntity. Results and refusals
 * are reported through message(), and bad input is reported through the shared WRONG exception.
 */
package dev.mhr.creature.zinogre;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.review.CreatureReview;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ZinogreCommands {
    /**
     * Single error shared by every failure path here: an entity that is not a Zinogre, an action
     * name missing from ZinogreAssets.ACTIONS, and an unknown test case.
     */
    private static final SimpleCommandExceptionType WRONG = new SimpleCommandExceptionType(Component.m_237113_("请选择雷狼龙"));

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Runs on every RegisterCommandsEvent, so CreatureReview receives the profile once per
        // registration pass, before any menu call can need it.
        CreatureReview.register(ZinogreReviewProfile.INSTANCE);
        // The requires check sits on the root literal, so no subcommand can be reached without it.
        event.getDispatcher().register(Commands.m_82127_("zinogre")
                .requires(source -> source.m_6761_(2))
                .executes(context -> CreatureReview.menu(context.getSource(), "zinogre", 0))
                .then(Commands.m_82127_("spawn").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    var player = source.m_81375_();
                    // If creation fails, the command returns 0 and sends no message.
                    ZinogreEntity zinogre = ZinogreModule.ENTITY.get().m_20615_(source.m_81372_());
                    if (zinogre == null) return 0;
                    // The look vector loses its vertical part, is normalised, then scaled to 10.
                    // For example, look (0.6, -0.8, 0) becomes (0.6, 0, 0), then (1, 0, 0), then a
                    // point 10 blocks along +x from the player.
                    Vec3 position = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(10));
                    zinogre.m_146884_(position);
                    // Adding 180 to the player's yaw turns the monster back toward the player who
                    // is looking at it.
                    zinogre.face(player.m_146908_() + 180);
                    zinogre.m_21557_(true);
                    // The idle action is set before the entity joins the world on the next line.
                    zinogre.manual("idle");
                    source.m_81372_().m_7967_(zinogre);
                    return menu(source, zinogre);
                }))
                .then(Commands.m_82127_("menu").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                        .executes(context -> menu(context.getSource(), monster(EntityArgument.m_91452_(context, "entity"))))))
                .then(Commands.m_82127_("action").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("action", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(ZinogreAssets.ACTIONS.keySet(), builder))
                                .executes(context -> {
                                    // Non-Zinogre targets throw before the action name is checked.
                                    ZinogreEntity zinogre = monster(EntityArgument.m_91452_(context, "entity"));
                                    String action = StringArgumentType.getString(context, "action");
                                    // The name check comes before the state check, so a misspelt
                                    // action still errors on a locked monster.
                                    if (!ZinogreAssets.ACTIONS.containsKey(action)) throw WRONG.create();
                                    // A dead or control-locked monster gets a message and returns
                                    // 1, so the command counts as run even though nothing plays.
                                    if (!zinogre.m_6084_() || zinogre.controlLocked()) return message(context.getSource(), "当前状态锁定，请先结束陷阱／异常");
                                    var player = context.getSource().m_81375_();
                                    zinogre.m_6710_(player);
                                    // atan2(monster.x - player.x, player.z - monster.z) gives the
                                    // yaw in degrees. For a player 5 blocks toward +z with the
                                    // same x, this is atan2(0, 5) = 0°.
                                    zinogre.face((float) Math.toDegrees(Math.atan2(zinogre.m_20185_() - player.m_20185_(), player.m_20189_() - zinogre.m_20189_())));
                                    // Plays exactly one action; the player was made the target
                                    // just before.
                                    zinogre.manual(action);
                                    return message(context.getSource(), "单次动作链：" + action + "。不会自动连播；真实接触才扣血。");
                                }))))
                .then(Commands.m_82127_("test").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("case", StringArgumentType.word())
                                .executes(context -> test(context.getSource(), monster(EntityArgument.m_91452_(context, "entity")),
                                        StringArgumentType.getString(context, "case"))))))
                .then(Commands.m_82127_("status").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                        .executes(context -> {
                            ZinogreEntity zinogre = monster(EntityArgument.m_91452_(context, "entity"));
                            // Builds one chat line from the live entity and hunt state, with
                            // action age sampled through actionAge(0).
                            return message(context.getSource(), "雷狼龙 action=" + zinogre.action()
                                    + " age=" + zinogre.actionAge(0) + " hp=" + zinogre.m_21223_()
                                    + " charge=" + zinogre.chargeLevel() + "/" + zinogre.chargeCount() + " powered=" + zinogre.powered()
                                    + " superEnraged=" + zinogre.superEnraged() + " rage=" + zinogre.enraged() + " ride="
                                    + zinogre.rideState() + " trap=" + zinogre.hunt.trapped() + " broken=" + zinogre.brokenMask());
                        }))));
    }

    /**
     * Pattern match narrows the argument; any other entity type throws WRONG, which Brigadier
     * reports as a failed command.
     */
    private static ZinogreEntity monster(Entity entity) throws CommandSyntaxException {
        if (entity instanceof ZinogreEntity monster) return monster;
        throw WRONG.create();
    }

    private static ZinogreEntity nearest(CommandSourceStack source) throws CommandSyntaxException {
        var entities = source.m_81372_().m_45976_(ZinogreEntity.class,
                new AABB(source.m_81371_(), source.m_81371_()).m_82400_(64));
        return entities.stream().min(Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(source.m_81371_()))).orElseThrow(WRONG::create);
    }

    /**
     * Always returns 1, so callers can return it directly as the command result, refusals
     * included.
     */
    private static int message(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    private static MutableComponent button(String label, String command) {
        return Component.m_237113_("[" + label + "] ").m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(command))));
    }

    public static int menu(CommandSourceStack source, ZinogreEntity entity) throws CommandSyntaxException {
        return CreatureReview.menu(source, "zinogre", 0);
    }

    /**
     * Each case acts and then falls through to the shared "executed" message. The ride and trap
     * cases return early with their own message only when the entity refuses.
     */
    private static int test(CommandSourceStack source, ZinogreEntity entity, String key) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        switch (key) {
            // Calls m_21557_(false), the reverse of the stop case, then sets the player as target
            // and hands control to natural().
            case "combat" -> {
                entity.m_21557_(false);
                entity.m_6710_(player);
                entity.natural();
            }
            // Undoes combat: clears the target, calls m_21557_(true) and parks the monster in
            // idle.
            case "stop" -> {
                entity.m_6710_(null);
                entity.m_21557_(true);
                entity.manual("idle");
            }
            // Charge 0 and 3 are the two ends used to flip between the normal and powered states.
            case "normal" -> entity.setCharge(0);
            case "powered" -> entity.setCharge(3);
            case "down" -> entity.beginMonsterKnockdown();
            case "ride" -> {
                if (!entity.readyRide()) return message(source, "当前不能待御龙；请结束陷阱／异常。成功后靠近，正常右键骑乘。");
            }
            case "pitfall", "shock_trap" -> {
                // The key picks the trap kind: "pitfall" makes a pit, and "shock_trap" makes a
                // shock trap. trap() returns false when it refuses.
                if (!entity.trap(player, key.equals("pitfall"))) return message(source, "未触发：超带电免疫电陷阱，或当前不在可用地面状态。");
            }
            case "paralysis", "sleep", "stun" -> {
                // Paralysis is the fall-through of the nested ternary, so only "sleep" and "stun"
                // are tested explicitly.
                StatusType status = key.equals("sleep") ? StatusType.SLEEP : key.equals("stun") ? StatusType.STUN : StatusType.PARALYSIS;
                // Adds buildup equal to the entity's own threshold for that status.
                StatusEngine.add(entity, player, status, StatusEngine.threshold(entity, status));
            }
            // Any other case name throws WRONG instead of sending the success message.
            default -> throw WRONG.create();
        }
        return message(source, "已执行：" + key);
    }

    private ZinogreCommands() {}
}
