/*
 * Registers the operator-only "khezu" command tree used to review and demonstrate the Khezu
 * creature in game. Every branch that names an entity resolves it through monster(), so a wrong or
 * dead target ends in the same INVALID error. The tree then either delegates to the shared
 * CreatureReview menu and test runner, or calls the entity's review hooks directly to play,
 * freeze, resume, attach or release. play() applies the guards for actions that need a ceiling or
 * wall surface before they can run live. Most handlers report back through say(), which sends
 * plain chat feedback and returns 1 as the success count.
 */
package dev.mhr.creature.khezu;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mhr.Mhr;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.review.CreatureReview;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Forge event-bus subscription is what makes register run when the server builds its command
 * dispatcher.
 */
@Mod.EventBusSubscriber(modid = "mhr")
public final class KhezuCommands {
	/**
	 * One shared error covers every rejection: a non-Khezu target, a dead target, an unknown
	 * action, an out-of-range tick, or an action that the entity's review hook refuses.
	 */
	private static final SimpleCommandExceptionType INVALID =
		new SimpleCommandExceptionType(Component.m_237113_("目标不是奇怪龙，或当前状态/动作不允许操作"));

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// The review profile is registered before the tree, so the "khezu" id used by the menu and
		// test branches can be resolved once commands run.
		CreatureReview.register(KhezuReviewProfile.INSTANCE);
		// The whole tree sits behind a permission check at level 2. The bare command and "menu"
		// both open page 0. The "test" branch passes -1F, the same value play uses for a live
		// demonstration rather than a frozen frame.
		event.getDispatcher().register(Commands.m_82127_("khezu").requires(s -> s.m_6761_(2))
			.executes(c -> open(c.getSource()))
			.then(Commands.m_82127_("page").then(Commands.m_82129_("page", IntegerArgumentType.integer(0))
				.executes(c -> CreatureReview.menu(c.getSource(), "khezu", IntegerArgumentType.getInteger(c, "page")))))
			.then(Commands.m_82127_("test").then(Commands.m_82129_("case", StringArgumentType.word())
				.executes(c -> CreatureReview.start(c.getSource(), "khezu", StringArgumentType.getString(c, "case"), -1F))))
			.then(Commands.m_82127_("stop").executes(c -> {
				// Stops whatever review the executing player is running; the call fails with a
				// syntax exception when the source is not a player.
				CreatureReview.stop(c.getSource().m_81375_(), true);
				return 1;
			}))
			.then(Commands.m_82127_("menu").executes(c -> open(c.getSource()))
				.then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> menu(c.getSource(),
						monster(EntityArgument.m_91452_(c, "entity")), 0))
					.then(Commands.m_82129_("page", IntegerArgumentType.integer(0))
						.executes(c -> menu(c.getSource(), monster(EntityArgument.m_91452_(c, "entity")),
							IntegerArgumentType.getInteger(c, "page"))))))
			.then(Commands.m_82127_("spawn_test").executes(c -> spawn(c.getSource())))
			.then(Commands.m_82127_("play").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
				.then(Commands.m_82129_("action", StringArgumentType.word())
					.suggests((c, b) -> SharedSuggestionProvider.m_82970_(KhezuActions.names(), b))
					.executes(c -> play(c.getSource(), monster(EntityArgument.m_91452_(c, "entity")),
						StringArgumentType.getString(c, "action"), -1F)))))
			.then(Commands.m_82127_("freeze").then(Commands.m_82129_("entity", EntityArgument.m_91449_())
				.then(Commands.m_82129_("action", StringArgumentType.word())
					.suggests((c, b) -> SharedSuggestionProvider.m_82970_(KhezuActions.names(), b))
					.then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0F))
						.executes(c -> play(c.getSource(), monster(EntityArgument.m_91452_(c, "entity")),
							StringArgumentType.getString(c, "action"), FloatArgumentType.getFloat(c, "tick")))))))
			.then(Commands.m_82127_("resume").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
				// Only clears the review state; unlike "fight", it neither toggles the AI flag nor
				// assigns a target.
				monster(EntityArgument.m_91452_(c, "entity")).reviewResume();
				return 1;
			})))
			// 恢复自然 AI 并以执行者为目标；命令不改变玩家的游戏模式。
			.then(Commands.m_82127_("fight").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
				KhezuEntity host = monster(EntityArgument.m_91452_(c, "entity"));
				ServerPlayer player = c.getSource().m_81375_();
				host.reviewResume();
				host.m_21557_(false);
				host.m_6710_(player);
				return say(c.getSource(), "已恢复自然AI；玩家需自行切换生存模式才会被攻击，命令不改变模式");
			})))
			// 尝试进入吊顶；条件不足时提示原因。
			.then(Commands.m_82127_("ceiling").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
				KhezuEntity host = monster(EntityArgument.m_91452_(c, "entity"));
				// reviewAttach decides by itself whether a ceiling or wall is usable, and its
				// boolean only selects which hint text is sent.
				return say(c.getSource(), host.reviewAttach(c.getSource().m_81375_())
					? "沿现有攀附入口起飞；吊顶时再点捕食动画，可造成真实伤害"
					: "需要生存目标和上方6–24格实心顶/前方墙；不自动建墙、不改变玩家模式");
			})))
			.then(Commands.m_82127_("release").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
				// Releasing with nothing held does nothing, because release() checks for a prey
				// first.
				monster(EntityArgument.m_91452_(c, "entity")).grab.release();
				return 1;
			})))
			.then(Commands.m_82127_("ride_ready")
				.then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
					KhezuEntity host = monster(EntityArgument.m_91452_(c, "entity"));
					// The review state is cleared first so that tryReadyFromSpider judges the hunt
					// state without a leftover demo or freeze.
					host.reviewResume();
					return say(c.getSource(), host.hunt.tryReadyFromSpider()
						? "进入待御龙，靠近后右键骑乘"
						: "当前状态不能进入待御龙");
				})))
			.then(Commands.m_82127_("status").then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> {
				KhezuEntity host = monster(EntityArgument.m_91452_(c, "entity"));
				// The line is a one-shot debug dump; the prey is shown by UUID, or as "none" when
				// nothing is held.
				return say(c.getSource(), "奇怪龙 action=" + host.action() + " tick=" + host.animationTicks()
					+ " NoAI=" + host.m_21525_() + " demo=" + host.demoActive() + " freeze=" + host.previewPaused()
					+ " surface=" + host.attachment() + " hunt=" + host.hunt.state() + " prey=" + (host.grab.prey() == null
					? "none" : host.grab.prey().m_20148_()));
			}))));
	}

	private static KhezuEntity monster(Entity entity) throws CommandSyntaxException {
		// The target must be a Khezu and must also pass the liveness check, so a corpse selected
		// by the selector is rejected as well.
		if (entity instanceof KhezuEntity host && host.m_6084_()) return host;
		throw INVALID.create();
	}

	/**
	 * Feedback is sent with the broadcast flag false, so other operators do not see it.
	 */
	private static int say(CommandSourceStack source, String text) {
		source.m_288197_(() -> Component.m_237113_(text), false);
		return 1;
	}

	private static int open(CommandSourceStack source) throws CommandSyntaxException {
		return CreatureReview.menu(source, "khezu", 0);
	}

	// 在玩家前方10格召唤单只测试样本。
	private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		KhezuEntity monster = Mhr.KHEZU.get().m_20615_(player.m_284548_());
		if (monster == null) throw INVALID.create();
		// The offset is a unit direction built from pitch 0 and the player's yaw, scaled by 10, so
		// the spawn point stays level with the player's feet wherever the player is looking.
		monster.m_146884_(player.m_20182_().m_82549_(Vec3.m_82498_(0F, player.m_146908_()).m_82490_(10D)));
		// Placement is checked before the entity is added: the bounding box must lie inside the
		// world border and collide with nothing, otherwise nothing is spawned.
		if (!player.m_284548_().m_6857_().m_61935_(monster.m_20191_())
			|| !player.m_284548_().m_45756_(monster, monster.m_20191_())) {
			return say(source, "前方空间不足，未召唤；请换空地");
		}
		// 标记为测试单位：关闭 AI 并设为常驻，面向玩家。
		monster.m_21557_(true);
		monster.m_21530_();
		// Adding 180 to the player's yaw turns the monster back toward the player.
		monster.face(player.m_146908_() + 180F);
		// The "khezu_review" tag marks the entity as a review sample.
		monster.m_20049_("khezu_review");
		// If the level refuses to add the entity, the command fails instead of opening a menu for
		// an entity that is not in the world.
		if (!player.m_284548_().m_7967_(monster)) throw INVALID.create();
		return menu(source, monster, 0);
	}

	private static int play(CommandSourceStack source, KhezuEntity host, String action, float tick)
		throws CommandSyntaxException {
		// A negative tick means a live demo, and a tick of 0 or more freezes that frame. A tick
		// above the action's duration is rejected, as is an unknown action name, or a tick that is
		// NaN or infinite.
		if (!KhezuActions.names().contains(action) || !Float.isFinite(tick)
			|| tick > KhezuActions.get(action).duration()) throw INVALID.create();
		// The surface guards apply only to live playback. For example, "freeze <e> ceiling_catch
		// 5" skips this check because 5 is not below 0, while "play <e> ceiling_catch" (-1) needs
		// attachment() to be 2.
		if ((action.startsWith("ceiling_") || action.equals("drip"))
			&& host.attachment() != 2 && tick < 0F) {
			return say(source, "先在有实心顶的场地进入吊顶，防止把地面演示误称为捕食实测；定帧可查看源姿态");
		}
		// Wall actions require attachment() to be 1, and again only when the tick is negative.
		if (action.startsWith("wall_") && host.attachment() != 1 && tick < 0F) {
			return say(source, "需先攀附墙面；可点定帧查看姿态");
		}
		try {
			host.reviewPlay(action, tick);
		// 动作被拒绝时转为命令错误。
		} catch (IllegalStateException denied) {
			throw INVALID.create();
		}
		// The reply says whether hits and damage apply (live demo) or are paused (frozen frame),
		// based on the sign of the tick.
		return say(source, tick < 0F ? "演示 " + title(action) + "：命中和伤害真实生效；点恢复AI退出"
			: "定帧 " + title(action) + " @ " + tick + "；暂停命中、声音与特效事件");
	}

	/**
	 * Always opens the shared Khezu review menu at the given page.
	 */
	public static int menu(CommandSourceStack source, KhezuEntity host, int page) throws CommandSyntaxException {
		return CreatureReview.menu(source, "khezu", page);
	}

	private static MutableComponent button(String label, String command) {
		return Component.m_237113_("[" + label + "]").m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
			.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
	}

	private static MutableComponent row(Component... parts) {
		MutableComponent row = Component.m_237119_();
		for (Component part : parts) row.m_7220_(part).m_130946_(" ");
		return row;
	}

	private static String title(String action) { return KhezuActions.title(action); }

	private KhezuCommands() {}
}
