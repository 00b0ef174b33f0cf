/*
 * Registers a "mhrfeedback" command whose root and stop subcommands print a clickable chat menu.
 * Its test subcommand looks up an entry and passes the entry's profile id and case id to
 * CreatureReview.start. Entries for the four species in PROFILES are served by TargetProfile,
 * which turns that species' entries into ground cases. It also scripts the setup, start, timed
 * hits and cancellation for each case id. Other entries name a profile id directly. The profiles
 * are handed to CreatureReview in the same registration event, before the command tree is built.
 */
package dev.mhr.review;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.zinogre.ZinogreEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Clickable chat menu for re-testing feedback cases. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class FeedbackReviewCommands {
	/**
	 * id is the command argument and should be unique, because lookup takes the first match;
	 * profile and test pick the review profile and the case inside it.
	 */
	private record Entry(String id, String label, String profile, String test) {}
	/**
	 * own("zinogre", "far", …) gives id "zinogre_far", profile "feedback_zinogre" and case id
	 * "far", which TargetProfile later matches by test.
	 */
	private static Entry own(String species, String test, String title) { return new Entry(species + "_" + test, title, "feedback_" + species, test); }
	/**
	 * List order is menu order. This list must be initialised before PROFILES, because the
	 * TargetProfile constructors in the static block below read it.
	 */
	private static final List<Entry> ENTRIES = List.of(
		own("barroth", "far", "土砂龙·64格回身追击"), own("aknosom", "far", "伞鸟·64格回身追击"), own("aknosom", "charge", "伞鸟·长龙车回归"),
		own("zinogre", "idle", "雷狼·自然待机"), own("zinogre", "walk", "雷狼·实际走路"),
		own("zinogre", "far", "普通·64格自然战斗"), own("zinogre", "far_powered", "强化·64格自然战斗"),
		own("zinogre", "combat", "普通·自然连携"), own("zinogre", "combat_powered", "强化·自然连携"),
		own("zinogre", "rush", "普通·龙车方向演示"), own("zinogre", "rush_powered", "强化·龙车方向演示"), own("zinogre", "slam", "12格背砸回归"),
		new Entry("claw_left", "强化·左雷爪演示", "zinogre", "powered_upper"), new Entry("claw_right", "强化·右雷爪演示", "zinogre", "powered_upper_right_start"),
		own("zinogre", "charge", "充电→强化变身粒子"), own("zinogre", "interrupt", "充电受击中断"), own("zinogre", "hind", "后腿两次硬直倒地"), new Entry("discharge", "解除超带电", "zinogre", "discharge"),
		new Entry("tigrex_leap", "轰龙·飞扑单次声音", "tigrex", "rush_leap"), new Entry("tigrex_combat", "轰龙·自然连招音频", "tigrex", "natural"),
		own("valstrax", "half", "天彗·半血固定袭击"), own("valstrax", "rush", "天彗·地面龙车方向演示"), own("valstrax", "hover", "天彗·腾空派生俯冲演示"),
		new Entry("arzuros_ride", "青熊·新骑乘绝招槽", "arzuros", "ride"), new Entry("arzuros_finisher", "青熊·预置满槽实按绝招", "arzuros", "ride_finisher"),
		own("aknosom", "parts", "伞鸟·部位图标"), new Entry("arzuros_parts", "青熊·前肢破坏提醒", "arzuros", "arms")
	);

	/**
	 * Insertion-ordered, so profiles are registered in the species list's order; each key is a
	 * species and each value's id is "feedback_" plus that species.
	 */
	private static final Map<String, TargetProfile> PROFILES = new LinkedHashMap<>();
	static { for (String species : List.of("barroth", "aknosom", "zinogre", "valstrax")) PROFILES.put(species, new TargetProfile(species)); }

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// Profiles are registered before the command tree, so CreatureReview knows them before any
		// test command can name them.
		PROFILES.values().forEach(CreatureReview::register);
		// The requires check sits on the root node, so every subcommand inherits it.
		event.getDispatcher().register(Commands.m_82127_("mhrfeedback").requires(s -> s.m_6761_(2))
			.executes(c -> menu(c.getSource()))
			.then(Commands.m_82127_("stop").executes(c -> { CreatureReview.stop(c.getSource().m_81375_(), true); return menu(c.getSource()); }))
			.then(Commands.m_82127_("test").then(Commands.m_82129_("case", StringArgumentType.word())
				.suggests((c, b) -> SharedSuggestionProvider.m_82981_(ENTRIES.stream().map(Entry::id), b))
				.executes(c -> { String key = StringArgumentType.getString(c, "case");
					// An id not taken from the suggestions makes orElseThrow throw, which fails
					// the command.
					Entry entry = ENTRIES.stream().filter(e -> e.id.equals(key)).findFirst().orElseThrow();
					// Start runs before the menu is reprinted, and its result, not the menu's,
					// becomes the command result.
					int result = CreatureReview.start(c.getSource(), entry.profile, entry.test, -1);
					menu(c.getSource());
					return result;
				}))));
	}

	/**
	 * Each button runs the test command with its entry's id, so clicking it is the same as typing
	 * that command.
	 */
	private static MutableComponent button(Entry e) { return Component.m_237113_("[" + e.label + "] ").m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mhrfeedback test " + e.id))); }
	/**
	 * Needs a ServerPlayer source. Sends the header, the entry rows and a control row, and always
	 * returns 1.
	 */
	public static int menu(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		player.m_5661_(Component.m_237113_("反馈联合复测：按 T 点击；同项可重播，切项会清理旧演员、攻击与效果。标有自然的走实际AI，标有演示/预置的只验证相应招式或状态。"), false);
		// Three buttons per line. The 25 entries give nine lines, and the last starts at i=24,
		// where min(27, 25) stops after one button.
		for (int i = 0; i < ENTRIES.size(); i += 3) {
			MutableComponent line = Component.m_237119_();
			for (int j = i; j < Math.min(i + 3, ENTRIES.size()); j++) line.m_7220_(button(ENTRIES.get(j)));
			player.m_5661_(line, false);
		}
		// The control row offers stop and the bare root command, which reprints this menu.
		player.m_5661_(Component.m_237119_().m_7220_(Component.m_237113_("[停止并回原位]  ").m_130938_(style -> style.m_131140_(ChatFormatting.YELLOW).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mhrfeedback stop"))))
			.m_7220_(Component.m_237113_("[重新显示全部入口]").m_130938_(style -> style.m_131140_(ChatFormatting.YELLOW).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mhrfeedback")))), false);
		return 1;
	}

	/** Review profile for one species' feedback cases; targets stand on the floor. */
	private static final class TargetProfile implements CreatureReviewProfile {
		/**
		 * species must be assigned before cases, because the constructor's filter calls id(),
		 * which reads species.
		 */
		final String species; final List<Case> cases;
		/**
		 * Keeps only entries whose profile equals this id. Every case is GROUND and uses PLAYER
		 * mode only for test "parts". Duration is -1, so canFreeze is false.
		 */
		TargetProfile(String species) { this.species = species; cases = ENTRIES.stream().filter(e -> e.profile.equals(id())).map(e -> new Case(e.test, e.label, Scene.GROUND, e.test.equals("parts") ? Mode.PLAYER : Mode.OBSERVE, -1, 0)).toList(); }
		public String id() { return "feedback_" + species; }
		public String title() { return "反馈复测·" + species; }
		public List<Case> cases() { return cases; }
		/**
		 * Creates the entity registered under namespace "mhr" with the species name and casts it
		 * to Mob.
		 */
		public Mob spawn(ServerLevel level) { return (Mob) Objects.requireNonNull(BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("mhr", species)).m_20615_(level)); }
		/**
		 * Radius 48 is the largest value Arena accepts; valstrax gets clearance 88, and every
		 * other species gets the minimum of 29.
		 */
		public Arena arena(Case test) { return new Arena(48, 14, species.equals("valstrax") ? 88 : 29); }
		public boolean floatingTarget(Case test) { return false; }
		public boolean preserveViewOnReplay() { return true; }
		/**
		 * Sets the health attribute and the target's value to 10 000 and the resistance base to 1,
		 * skipping either step when the target lacks that attribute.
		 */
		public void configureTarget(LivingEntity target, Case test) { AttributeInstance health=target.m_21051_(Attributes.f_22276_); if(health!=null){health.m_22100_(10_000); target.m_21153_(10_000);} AttributeInstance resistance=target.m_21051_(Attributes.f_22278_); if(resistance!=null) resistance.m_22100_(1); }
		/**
		 * Offsets along Z from the origin: far cases at -44, rush and rush_powered at 24,
		 * everything else at 12. With prepare moving the actor to +20, a far case starts 20 -
		 * (-44) = 64 blocks apart.
		 */
		public Vec3 targetPosition(CreatureReview.Session session) { return session.origin().m_82520_(0, 0, session.test().id().startsWith("far") ? -44 : (session.test().id().equals("rush") || session.test().id().equals("rush_powered") ? 24 : 12)); }
		/**
		 * Yaw and the body field are both zeroed, so the actor faces +Z, away from a far target at
		 * -44.
		 */
		public void prepare(CreatureReview.Session session) { if (session.test().id().startsWith("far")) { session.actor().m_146884_(session.origin().m_82520_(0, 0, 20)); session.actor().m_146922_(0); session.actor().f_20883_=0; } }
		public void start(CreatureReview.Session session) {
			// Every species gets the target here; some branches below clear it again.
			Mob actor=session.actor(); String key=session.test().id(); actor.m_6710_(session.target());
			// Keys containing "powered" (far_powered, combat_powered, rush_powered) start at
			// charge 3 and others at 0; charge and interrupt later override this to 2.
			if (actor instanceof ZinogreEntity zinogre) { zinogre.setCharge(key.contains("powered") ? 3 : 0);
				switch(key) {
					// walk sends the actor, with no target, toward a point 20 blocks along +X from
					// the origin at speed .65.
					case "idle","walk" -> { zinogre.natural(); zinogre.m_21557_(false); zinogre.m_6710_(null); if(key.equals("walk")) zinogre.m_21573_().m_26519_(session.origin().f_82479_+20, session.origin().f_82480_, session.origin().f_82481_, .65); }
					case "rush","rush_powered","slam" -> { zinogre.face(0); zinogre.manual(key.equals("slam") ? "back_slam_start" : "rush_start"); }
					// A refused move throws, so the case fails at once instead of running without
					// the chain.
					case "charge","interrupt" -> { zinogre.natural(); zinogre.m_21557_(false); zinogre.setCharge(2); if(!zinogre.beginMove("charge_start")) throw new IllegalStateException("充电链未进入"); }
					case "hind" -> { zinogre.m_6710_(null); zinogre.m_21557_(true); zinogre.manual("idle"); }
					// Among this species' cases, only far, far_powered, combat and combat_powered
					// reach this branch.
					default -> { zinogre.natural(); zinogre.m_21557_(false); zinogre.m_6710_(session.target()); }
				}
			} else if (actor instanceof BarrothEntity barroth) { barroth.m_21557_(false); barroth.m_6710_(session.target()); }
			else if (actor instanceof AknosomEntity aknosom) { if(key.equals("parts")) { aknosom.m_6710_(null); aknosom.m_21557_(true); } else if(key.equals("charge")) { aknosom.m_6710_(session.target()); if(!aknosom.beginAttack("charge_start", session.target())) throw new IllegalStateException("长龙车未进入"); } else { aknosom.m_21557_(false); aknosom.m_6710_(session.target()); } }
			else if (actor instanceof ValstraxAssaultEntity valstrax) { if(key.equals("rush") || key.equals("hover")) { valstrax.m_21557_(true); if(!valstrax.beginMove(session.target(), key.equals("rush") ? 13 : 60)) throw new IllegalStateException("天彗冲撞链未进入"); } else {
				// far and half start at 51% of max health. For half, tick drops this to 49% at 40
				// ticks, so a max of 1000 goes from 510 to 490, crossing half mid-run.
				valstrax.m_21153_(valstrax.m_21233_()*.51F); valstrax.m_21557_(false); valstrax.m_6710_(session.target()); } }
			// far cases get the message about the 64-block turn; every other case gets the generic
			// message.
			session.message(key.startsWith("far") ? "怪物初始朝南，目标在身后64格。观察完整回身→接近→自然选招，保留目标。" : "本项开始。自然项保留选招；单招/状态演示走真实动作链与接触。按 T 可重播或切换。");
		}
		public void tick(CreatureReview.Session session) {
			// Each scripted event below fires on one exact elapsed value, so a run that ends
			// earlier skips it.
			String key=session.test().id(); int age=session.elapsed();
			if (session.actor() instanceof ZinogreEntity zinogre) {
				// One contact hit lands 10 ticks in, while the charge chain started in start is
				// running. The message then reports whether the hit landed and the resulting
				// charge state.
				if(key.equals("interrupt") && age==10) { boolean hit=zinogre.hurtContact(zinogre.m_269291_().m_269075_(session.player()), 300, 4, zinogre.m_20182_()); session.message("充电中断实际伤害="+hit+"，积蓄="+zinogre.chargePoints()+"，超带电="+zinogre.powered()+"，动作="+zinogre.action()); }
				// Two hits land, at 10 and 180 ticks, with f_19802_ zeroed before each; the
				// message numbers them 1 or 2.
				if(key.equals("hind") && (age==10 || age==180)) { zinogre.f_19802_=0; zinogre.hurtContact(zinogre.m_269291_().m_269075_(session.player()), 300, 4, zinogre.m_20182_()); session.message("第"+(age==10?1:2)+"次后腿硬直，动作="+zinogre.action()+"；两次都应倒地。"); }
			}
			// parts gets two hits of 500, with 0 as the third argument, at 20 and 70 ticks.
			if (session.actor() instanceof AknosomEntity aknosom && key.equals("parts") && (age==20 || age==70)) { aknosom.f_19802_=0; aknosom.hurtContact(aknosom.m_269291_().m_269075_(session.player()), 500, 0, aknosom.m_20182_()); }
			if (session.actor() instanceof ValstraxAssaultEntity valstrax && key.equals("half") && age==40) { valstrax.m_21153_(valstrax.m_21233_()*.49F); session.message("测试预置跨过半血；应在当前攻击安全结束后自然起飞袭击一次。"); }
		}
		/**
		 * Species-specific stops run first, and a ride is ended only when rideState is non-zero.
		 * Then every actor gets m_21557_(true) and loses its target.
		 */
		public void cancel(Mob actor) { if(actor instanceof ZinogreEntity z){ if(z.rideState()!=0)z.finishRide(false); z.cancelMovement(); } if(actor instanceof BarrothEntity b)b.cancelMovement(); if(actor instanceof AknosomEntity a)a.cancelMovement(); if(actor instanceof ValstraxAssaultEntity v)v.cancelReview(); actor.m_21557_(true); actor.m_6710_(null); }
	}
}
