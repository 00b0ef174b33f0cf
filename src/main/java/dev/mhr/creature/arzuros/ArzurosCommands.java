/*
 * Registers an operator-gated "arzuros" command tree that lets a reviewer open menus, play or
 * freeze animations, resume AI, prepare or trigger riding, print state and run scripted test cases
 * on one bear. Every branch that takes an entity resolves it through monster(), so a
 * non-ArzurosEntity fails before anything changes. Branches then drive the bear's review, demo,
 * preview and ride calls and report through success(), which sends a chat message and returns 1.
 * Refusals surface as Brigadier syntax exceptions from the static exception types. Most mutating
 * branches cancel review-owned control and end the running demo before checking locks, so
 * leftovers from an earlier review step are cleared first.
 */
package dev.mhr.creature.arzuros;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mhr.combat.status.StatusType;
import dev.mhr.review.CreatureReview;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ArzurosCommands {
    /**
     * Dynamic so the rejected key is put into the message; action() is the only place that raises
     * it.
     */
    private static final DynamicCommandExceptionType BAD_ACTION = new DynamicCommandExceptionType(value ->
            Component.m_237113_("未知青熊兽动作：" + value));
    private static final SimpleCommandExceptionType BAD_ENTITY = new SimpleCommandExceptionType(
            Component.m_237113_("目标必须是青熊兽 mhr:arzuros"));
    /**
     * Shared refusal for every branch where the bear declines: playDemo, readyReviewRide, ride
     * interaction, trap or ailment returning false, or the explicit lock checks.
     */
    private static final SimpleCommandExceptionType LOCKED = new SimpleCommandExceptionType(
            Component.m_237113_("青熊兽当前受倒地、陷阱、异常、御龙或终结状态控制；捕食演示可直接重播或切换，不需等待"));
    private static final SimpleCommandExceptionType BAD_PLAYER = new SimpleCommandExceptionType(
            Component.m_237113_("战斗测试需要有效的生存/冒险玩家目标；请自行切换模式并站到青熊兽附近"));
    /**
     * Serves as both the suggestion list and the whitelist in test(); an entry matched by no
     * earlier branch of test() ends on the charge_prepare demo, as "impact" does.
     */
    private static final List<String> CASES = List.of(
            "combat", "predation", "impact", "turn_left", "turn_right", "combat_turn_left",
            "combat_turn_right", "shock_trap", "pitfall", "stun", "sleep", "paralysis");

    /**
     * Thin adapter over the dispatcher overload, so the same tree can be registered without the
     * event.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) { register(event.getDispatcher()); }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate passes 2 to the source check and gates every subcommand below,
        // including the bare command and menu.
        dispatcher.register(Commands.m_82127_("arzuros")
                .requires(source -> source.m_6761_(2))
                // 无参与 menu 使用同一界面
                .executes(context -> CreatureReview.menu(context.getSource(), "arzuros", 0))
                .then(Commands.m_82127_("menu")
                        .executes(context -> CreatureReview.menu(context.getSource(), "arzuros", 0))
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> ArzurosReviewMenu.open(context.getSource(),
                                        monster(EntityArgument.m_91452_(context, "entity"))))))
                .then(Commands.m_82127_("actions")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> ArzurosReviewMenu.actions(context.getSource(),
                                        monster(EntityArgument.m_91452_(context, "entity")), 0))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(0))
                                        .executes(context -> ArzurosReviewMenu.actions(context.getSource(),
                                                monster(EntityArgument.m_91452_(context, "entity")),
                                                IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.m_82127_("spawn_test")
                        .executes(context -> ArzurosReviewMenu.spawn(context.getSource())))
                .then(Commands.m_82127_("play")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .then(Commands.m_82129_("action", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                ArzurosAssets.ACTIONS.keySet(), builder))
                                        .executes(context -> {
                                            // play validates the key against
                                            // ArzurosAssets.ACTIONS, the same set offered as
                                            // suggestions, before asking the bear to play it.
                                            ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                            String action = action(StringArgumentType.getString(context, "action"));
                                            // playDemo does its own acceptance check; unlike
                                            // freeze, no review control is cancelled first.
                                            if (!bear.playDemo(action)) throw LOCKED.create();
                                            // The message appends the bear's m_20148_ value so the
                                            // printed resume line can be used to target this bear.
                                            return success(context.getSource(), "播放青熊兽 "
                                                    + ArzurosReviewMenu.title(action)
                                                    + "；可能造成真实伤害。点菜单【恢复AI】，或 /arzuros resume "
                                                    + bear.m_20148_());
                                        }))))
                .then(Commands.m_82127_("freeze")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .then(Commands.m_82129_("action", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                ArzurosAssets.ACTIONS.keySet(), builder))
                                        .then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0))
                                                .executes(context -> {
                                                    ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                                    String action = action(StringArgumentType.getString(context, "action"));
                                                    // The argument type already rejects values below 0;
                                                    // the upper bound depends on the action, so with
                                                    // ticks() of 40 the accepted range is 0 to 40
                                                    // inclusive.
                                                    float tick = FloatArgumentType.getFloat(context, "tick");
                                                    if (!Float.isFinite(tick) || tick > ArzurosAssets.get(action).ticks()) {
                                                        throw new SimpleCommandExceptionType(Component.m_237113_(
                                                                "帧超出动作范围：0.." + ArzurosAssets.get(action).ticks()))
                                                                .create();
                                                    }
                                                    // Cancelled before the lock check so control started
                                                    // by an earlier review command does not count as a
                                                    // lock here.
                                                    bear.review.cancelOwned();
                                                    if (!bear.m_6084_() || bear.controlLocked() || bear.rideState() != 0) {
                                                        throw LOCKED.create();
                                                    }
                                                    // Only reached after the liveness, controlLocked and
                                                    // rideState 0 checks pass.
                                                    bear.previewAt(action, tick);
                                                    return success(context.getSource(),
                                                            "青熊兽已定帧；暂停命中和事件。点菜单【恢复AI】，或 /arzuros resume "
                                                                    + bear.m_20148_());
                                                })))))
                .then(Commands.m_82127_("resume")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> {
                                    // resume works even when nothing is running: it cancels review
                                    // control, unpauses only when a freeze is active, then always
                                    // ends the demo.
                                    ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                    bear.review.cancelOwned();
                                    if (bear.previewPaused()) {
                                        bear.resumePreview();
                                    }
                                    bear.endDemo();
                                    return success(context.getSource(),
                                            "已退出本次演示和定帧，恢复此前 AI 状态；只清理本次审核触发的控制，不清自然异常或陷阱");
                                })))
                .then(Commands.m_82127_("ride_ready")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> {
                                    ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                    // The demo is ended before readyReviewRide, and no review
                                    // control is cancelled here, unlike mount.
                                    bear.endDemo();
                                    if (!bear.readyReviewRide()) throw LOCKED.create();
                                    return success(context.getSource(), "青熊兽进入待御龙；请靠近后正常右键验证");
                                })))
                .then(Commands.m_82127_("mount")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> {
                                    ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                    // The executing source must yield a player, since the ride
                                    // interaction is run as that player.
                                    ServerPlayer player = context.getSource().m_81375_();
                                    bear.review.cancelOwned();
                                    bear.endDemo();
                                    // Short-circuit: with rideState already 1 readyReviewRide is
                                    // skipped; otherwise it must succeed, and then
                                    // interact(player) must also return true.
                                    if ((bear.rideState() != 1 && !bear.readyReviewRide()) || !bear.rideController().interact(player)) {
                                        throw LOCKED.create();
                                    }
                                    return success(context.getSource(), "已通过御龙交互入口骑乘；此指令不代替普通右键验收");
                                })))
                .then(Commands.m_82127_("status")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(context -> {
                                    ArzurosEntity bear = monster(EntityArgument.m_91452_(context, "entity"));
                                    // Read-only report; a null attack target prints "none" instead
                                    // of an id.
                                    LivingEntity target = bear.m_5448_();
                                    return success(context.getSource(),
                                            "青熊兽 action=" + bear.action()
                                                    + " tick=" + bear.actionAge(0)
                                                    + " blend=" + bear.transitionProgress(0)
                                                    + " generation=" + bear.generation()
                                                    + " health=" + bear.m_21223_()
                                                    + " NoAI=" + bear.m_21525_()
                                                    + " demo=" + bear.demoActive()
                                                    + " freeze=" + bear.previewPaused()
                                                    + " target=" + (target == null ? "none" : target.m_19879_())
                                                    + " prey=" + bear.grabbedId()
                                                    + " ride=" + bear.rideState() + " rideTime=" + bear.rideTime()
                                                    + " rage=" + bear.enraged()
                                                    + " trap=" + bear.hunt.trapped()
                                                    + " captured=" + bear.hudCaptured()
                                                    + " broken=" + bear.brokenMask()
                                                    + " choices=" + bear.aiChoices());
                                })))
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .then(Commands.m_82129_("case", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(CASES, builder))
                                        .executes(context -> test(context.getSource(),
                                                monster(EntityArgument.m_91452_(context, "entity")),
                                                StringArgumentType.getString(context, "case")))))));
    }

    /**
     * Branch order decides the path: whitelist, common reset and lock check, then turns, traps,
     * ailments, and last the cases that need a player in range.
     */
    private static int test(CommandSourceStack source, ArzurosEntity bear, String testCase) throws CommandSyntaxException {
        if (!CASES.contains(testCase)) {
            throw new SimpleCommandExceptionType(Component.m_237113_("未知测试项：" + testCase + "；可选 " + CASES)).create();
        }
        // Applies to every case: review control is cleared, the lock check runs, and only then is
        // the demo ended.
        bear.review.cancelOwned();
        if (!bear.m_6084_() || bear.controlLocked() || bear.rideState() != 0) throw LOCKED.create();
        bear.endDemo();
        // Matches all four turn cases, which are played directly with the case name as the action
        // key.
        if (testCase.contains("turn_")) {
            if (!bear.playDemo(testCase)) throw LOCKED.create();
            return success(source, "单次 " + ArzurosReviewMenu.title(testCase)
                    + "；不自动连播。点菜单【恢复AI】，或 /arzuros resume " + bear.m_20148_());
        }
        // Fetched only after the turn branch, so turn cases never need a player source.
        ServerPlayer player = source.m_81375_();
        if (testCase.equals("shock_trap") || testCase.equals("pitfall")) {
            // The boolean is true only for "pitfall"; "shock_trap" passes false.
            if (!bear.review.trap(player, testCase.equals("pitfall"))) throw LOCKED.create();
            return success(source, "已进入真实计时陷阱；自动退出，不修改血量或强制捕获");
        }
        if (List.of("stun", "sleep", "paralysis").contains(testCase)) {
            // The default arm can only be "paralysis" because the enclosing check admits just
            // three names.
            StatusType type = switch (testCase) {
                case "stun" -> StatusType.STUN;
                case "sleep" -> StatusType.SLEEP;
                default -> StatusType.PARALYSIS;
            };
            if (!bear.review.ailment(player, type)) throw LOCKED.create();
            return success(source, "已通过异常框架触发 " + (type == StatusType.STUN ? "眩晕"
                    : type == StatusType.SLEEP ? "睡眠" : "麻痹") + "；正常计时和恢复，点另一项立即切换，不是孤立播放状态动作");
        }
        // Only combat, predation and impact reach here; the player must be a valid attack target
        // and the m_20280_ value must not exceed 1024.0.
        if (!bear.validAttackTarget(player) || bear.m_20280_(player) > 1024.0) throw BAD_PLAYER.create();
        // Movement is cancelled before retargeting so the bear starts from a standstill facing the
        // new target.
        bear.cancelMovement();
        bear.m_6710_(player);
        if (testCase.equals("combat")) {
            // combat passes false to m_21557_ and restarts from idle, leaving move selection to
            // the AI instead of forcing a demo.
            bear.m_21557_(false);
            bear.startAction("idle");
            return success(source, "自然 AI 战斗已开启；不会固定选招，status 可查看实际选择记录");
        }
        // Only predation grants a retry against this player before the grab demo starts.
        if (testCase.equals("predation")) bear.grab.allowReviewRetry(player);
        bear.face(bear.behavior.targetYaw(player));
        // predation starts grab_prepare and impact starts charge_prepare, each after turning
        // toward the player.
        if (!bear.playDemo(testCase.equals("predation") ? "grab_prepare" : "charge_prepare")) throw LOCKED.create();
        return success(source, testCase.equals("predation")
                ? "捕食前置→真实手部接触→拘束结算已启动；前置不提前绑人，没有三次定时伤害。"
                + "同伴有效控制可打断；成功偷一瓶蜂蜜后才进食；再次点击立即重播"
                : "冲撞起手已启动；请在正前方实测命中速度与距离。会真实扣血，不直接给玩家套击飞");
    }

    /**
     * Pattern match both checks and casts; any other entity, including another living mob, raises
     * BAD_ENTITY.
     */
    private static ArzurosEntity monster(Entity entity) throws CommandSyntaxException {
        if (entity instanceof ArzurosEntity bear) return bear;
        throw BAD_ENTITY.create();
    }

    /**
     * Returns the key unchanged, so callers use the exact typed string as the action name.
     */
    private static String action(String key) throws CommandSyntaxException {
        if (!ArzurosAssets.ACTIONS.containsKey(key)) throw BAD_ACTION.create(key);
        return key;
    }

    /**
     * Passes false as the second argument and returns 1 as the command's success count for
     * Brigadier.
     */
    private static int success(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private ArzurosCommands() {}
}
