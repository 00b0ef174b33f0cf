/*
 * Registers the review cases for the Valstrax assault creature and drives each one. The
 * constructor builds one immutable case list: named mechanism cases, a turn sweep, terrain and
 * environment scenes, status cases, and one case per move plus one per move phase. The review
 * framework reads group, detail, arena and targetPosition per case, then runs prepare, start and
 * repeated tick calls on a session. Every branch keys on case id strings and prefixes, so renaming
 * an id must be mirrored in the constructor, group, detail, prepare, targetPosition and start.
 * Dragon-energy state is forced through fixture, which edits the entity's saved tag and loads it
 * back.
 */
package dev.mhr.creature.valstrax.assault;

import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Review cases for the Valstrax assault creature. */
public final class ValstraxReviewProfile implements CreatureReviewProfile {
	public static final String REVISION = "20261001-valstrax-feedback-r3";
	/**
	 * The constructor is private, so every caller shares this one instance and its case list.
	 */
	public static final ValstraxReviewProfile INSTANCE = new ValstraxReviewProfile();
	/**
	 * Filled once in the constructor and never changed afterwards; cases() hands it out directly.
	 */
	private final List<Case> cases;

	private ValstraxReviewProfile() {
		ArrayList<Case> entries = new ArrayList<>();
		// mechanism cases all use the ground scene, a frame of -1 and an impact of 0.
		entries.add(mechanism("combat", "自然战斗（生存实测）", Mode.PLAYER));
		entries.add(mechanism("idle", "待机／材质观察", Mode.OBSERVE));
		entries.add(mechanism("left", "普通左转90°", Mode.OBSERVE));
		entries.add(mechanism("right", "普通右转90°", Mode.OBSERVE));
		entries.add(mechanism("back", "普通回身180°", Mode.OBSERVE));
		// Three styles times ten angles give 30 ids such as turn_jet_-135. The angle sits in the
		// third underscore-separated field, and start reads that field back. A negative angle gets
		// the left-turn label and its absolute value.
		for (String style : new String[]{"normal", "combat", "jet"})
			for (int angle : new int[]{-180, -135, -90, -45, -20, 20, 45, 90, 135, 180}) {
				entries.add(mechanism("turn_" + style + "_" + angle,
					(style.equals("normal") ? "普通" : style.equals("jet") ? "龙气翼形战斗" : "战斗")
						+ (angle < 0 ? "左转" : "右转") + Math.abs(angle) + "°",
					Mode.OBSERVE));
			}
		entries.add(mechanism("intake", "吸气／龙气解放", Mode.OBSERVE));
		entries.add(mechanism("overload", "炸膛（预置59点累积后真实胸部伤害）", Mode.OBSERVE));
		entries.add(mechanism("foreleg", "前腿破坏倒地（真实部位伤害）", Mode.OBSERVE));
		entries.add(mechanism("power-down", "高血倒地解除龙气（预置强化）", Mode.OBSERVE));
		entries.add(mechanism("power-low", "30%血倒地保留龙气（预置强化）", Mode.OBSERVE));
		entries.add(mechanism("power-timeout", "到期解除龙气（计时加速至3秒）", Mode.OBSERVE));
		entries.add(mechanism("power-rage", "愤怒＋龙气解放共存（预置状态）", Mode.OBSERVE));
		entries.add(mechanism("laser-repeat", "龙气炮收招硬直复读（真实头部伤害）", Mode.OBSERVE));
		entries.add(mechanism("wings", "翼形切换", Mode.OBSERVE));
		entries.add(mechanism("flight", "起飞／落地", Mode.OBSERVE));
		entries.add(mechanism("assault", "完整袭击（非龙气状态）", Mode.OBSERVE));
		entries.add(mechanism("ride", "御龙实操（自动空手，右键上背）", Mode.PLAYER));
		entries.add(mechanism("parts", "部位实测（生存攻击，默认不主动反击）", Mode.PLAYER));
		entries.add(mechanism("death", "死亡播完／直接掉落", Mode.OBSERVE));
		// Same frame and impact defaults as mechanism; only the scene differs.
		entries.add(new Case("terrain_step", "自然追击／三格台阶",
			Scene.STEP, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(new Case("terrain_wall", "御龙撞墙（自动空手）",
			Scene.WALL, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(new Case("ride_step3", "御龙三格高台／正常移动输入",
			Scene.STEP, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(new Case("ride_step4", "御龙四格高台／正常移动输入",
			Scene.LEDGE, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(new Case("ride_ceiling", "御龙高台／低顶拒绝对照",
			Scene.CEILING, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(new Case("ride_descent", "御龙下崖／下落动作与落地免伤",
			Scene.GROUND, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(mechanism("ride_evade", "御龙四向回避／完整动作与收招",
			Mode.PLAYER));
		// Ids are the lowercased scene names, for example environment_shallow_water; group and
		// start match only the environment_ prefix.
		for (Scene scene : new Scene[]{Scene.FOREST, Scene.COAST, Scene.SHALLOW_WATER,
				Scene.DEEP_WATER, Scene.CEILING}) entries.add(new Case(
					"environment_" + scene.name().toLowerCase(Locale.ROOT),
					"自然战斗／" + sceneTitle(scene), scene, Mode.PLAYER, -1.0F, 0.0F));
		entries.add(mechanism("flash_ground", "闪光地面实投（发放闪光弹）", Mode.PLAYER));
		entries.add(mechanism("flash_air", "闪光空中实投（发放闪光弹）", Mode.PLAYER));
		entries.add(mechanism("aoe_burst", "龙气炮与延迟爆破／多目标范围对照", Mode.OBSERVE));
		// Names stay upper case because start takes substring(7) of status_PARALYSIS to get
		// PARALYSIS and passes it to StatusType.valueOf. Each entry must therefore equal a
		// StatusType constant name.
		for (String status : new String[]{"PARALYSIS", "SLEEP", "STUN", "POISON", "BLAST"}) {
			String id = "status_" + status;
			String label = switch (status) {
				case "PARALYSIS" -> "麻痹";
				case "SLEEP" -> "睡眠";
				case "STUN" -> "眩晕";
				case "POISON" -> "毒";
				default -> "爆破";
			};
			entries.add(mechanism(id, "真实异常机制／" + label + "（调试施加积蓄）", Mode.OBSERVE));
		}
		// Each move adds one move_ case and then one phase_ case per phase. Moves with ids of
		// 10000 or more get an extra title prefix. moveTitle throws for an unlisted id, so a move
		// added to ValstraxMoves without a title here makes building INSTANCE fail.
		for (ValstraxMoves.Move move : ValstraxMoves.all()) {
			String rank = move.id() >= 10000 ? "大师位独立预览／非默认AI：" : "";
			entries.add(mechanism("move_" + move.id(), rank + move.id() + "：" + moveTitle(move.id()),
				Mode.OBSERVE));
			for (int index = 0; index < move.phases().length; index++) {
				ValstraxMoves.Phase phase = move.phases()[index];
				ValstraxMeleeWindows.Window[] windows = ValstraxMeleeWindows.windows(phase.source());
				// Impact tick: first melee window start scaled onto the phase length, else the phase's hit start.
				float impact = windows.length == 0 ? phase.ticks() * phase.hitStart()
					: windows[0].start() / 60.0F
						/ ValstraxAssaultRig.INSTANCE.duration(phase.clip()) * phase.ticks();
				// Clamps the impact into 0..ticks. With a first window start of 30, a clip
				// duration of 1.0 and 40 phase ticks, impact is 30/60/1.0*40 = 20. Without
				// windows, 40 ticks and a hitStart of 0.25 give 10. A start past the clip end is
				// pinned to 40.
				impact = Math.max(0.0F, Math.min(phase.ticks(), impact));
				// The id carries the zero-based phase index, which phase() parses back, while the
				// title shows index+1. The case stores the phase length as its frame and the
				// computed impact.
				entries.add(new Case("phase_" + move.id() + "_" + index,
					rank + moveTitle(move.id()) + " · 第" + (index + 1) + "段（分段诊断，可定帧）",
					Scene.GROUND, Mode.OBSERVE, phase.ticks(), impact));
			}
		}
		// List.copyOf makes the list unmodifiable, so handing it out through cases() cannot alter
		// it.
		cases = List.copyOf(entries);
	}

	/**
	 * Shared defaults for cases that need no special scene, frame or impact.
	 */
	private static Case mechanism(String id, String title, Mode mode) {
		return new Case(id, title, Scene.GROUND, mode, -1.0F, 0.0F);
	}

	/**
	 * Only the five environment scenes reach this from the constructor; any other scene gets the
	 * default label.
	 */
	private static String sceneTitle(Scene scene) {
		return switch (scene) {
			case FOREST -> "森林";
			case COAST -> "海岸";
			case SHALLOW_WATER -> "浅水";
			case DEEP_WATER -> "深水";
			case CEILING -> "低顶";
			default -> "地形";
		};
	}

	/**
	 * Titles exist only for the listed ids; any other id throws IllegalArgumentException while the
	 * case list is being built.
	 */
	private static String moveTitle(int id) {
		return switch (id) {
			case 1 -> "正面龙气弹"; case 2 -> "翼臂横扫"; case 4 -> "左侧跳·彗龙翼形";
			case 5 -> "左侧跳·喷气翼形"; case 6 -> "右侧跳·彗龙翼形"; case 7 -> "右侧跳·喷气翼形";
			case 8 -> "左翼下拍"; case 10 -> "短前咬"; case 11 -> "前咬";
			case 12 -> "右翼下拍"; case 13 -> "龙车起手与突进"; case 14 -> "左转再突进";
			case 15 -> "右转再突进"; case 17 -> "龙车左转收招"; case 18 -> "龙车右转收招";
			case 24 -> "转身下戳"; case 28 -> "左翼突刺接大回旋"; case 29 -> "右翼突刺接大回旋";
			case 32 -> "左翼接右翼二连突刺"; case 33 -> "右翼接左翼二连突刺";
			case 34 -> "侧面龙气爆破"; case 35 -> "侧面爆破接正面爆破·起手";
			case 37 -> "正面爆破·派生"; case 39 -> "前爪拍地接翼尖下戳";
			case 41 -> "奔跑前咬"; case 42 -> "后跳爆破"; case 43 -> "空翻爆破";
			case 50 -> "左急转龙车收招"; case 51 -> "右急转龙车收招";
			case 57 -> "左漂移续龙车"; case 58 -> "右漂移续龙车";
			case 59 -> "腾空起手"; case 60 -> "腾空俯冲"; case 61 -> "回身俯冲";
			case 62 -> "腾空龙气弹"; case 63 -> "上方龙气弹"; case 64 -> "彗星袭击起飞";
			case 65 -> "彗星袭击落地"; case 66 -> "彗星袭击盘旋";
			case 67 -> "彗星袭击空中等待"; case 69 -> "空中回身";
			case 70 -> "愤怒前爪拍地接连续下戳"; case 71 -> "连续下戳追加段";
			case 72 -> "愤怒转身连续下戳"; case 73 -> "转身下戳追加段";
			case 74 -> "龙气炮·彗龙翼形起手"; case 75 -> "龙气炮·喷气翼形起手";
			case 76 -> "下落爆破"; case 77 -> "腾空上升派生";
			case 79 -> "彗星袭击前快速转向"; case 83 -> "左翼强化下拍"; case 84 -> "右翼强化下拍";
			case 10037 -> "大师位龙气炮第二段";
			case 10038 -> "大师位龙气炮第一段·彗龙翼形";
			case 10047 -> "大师位龙气炮第一段·喷气翼形";
			default -> throw new IllegalArgumentException("未登记的天彗龙招式中文名：" + id);
		};
	}

	@Override public String id() { return "valstrax"; }
	@Override public String title() { return "神秘红光天彗龙 · 单物种试改R2（上位规则）"; }
	@Override public List<Case> cases() { return cases; }
	/**
	 * Returns false for every case alike.
	 */
	@Override public boolean floatingTarget(Case test) { return false; }
	@Override public boolean preserveViewOnReplay() { return true; }

	@Override
	public void configureTarget(LivingEntity target, Case test) {
		if (target instanceof Mob mob) mob.m_21557_(false);
		AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
		if (speed != null) speed.m_22100_(0.0D);
	}

	@Override
	public Group group(Case test) {
		String id = test.id();
		if (id.equals("combat")) return Group.COMBAT;
		if (id.equals("ride") || id.equals("terrain_wall") || id.startsWith("ride_")) return Group.RIDE;
		if (id.startsWith("flash_") || id.startsWith("status_")) return Group.STATUS;
		if (id.startsWith("turn_") || id.startsWith("environment_")) return Group.ENVIRONMENT;
		if (id.startsWith("aoe_")) return Group.MOVES;
		if (id.startsWith("terrain_") || id.equals("left") || id.equals("right") || id.equals("back"))
			return Group.ENVIRONMENT;
		if (id.equals("parts") || id.equals("foreleg") || id.equals("death")) return Group.REACTIONS;
		if (id.equals("laser-repeat")) return Group.DERIVATIONS;
		if (id.startsWith("power-") || id.equals("intake") || id.equals("overload") || id.equals("wings"))
			return Group.STATES;
		if (id.startsWith("move_") || id.equals("assault")) return Group.MOVES;
		return Group.GENERAL;
	}

	@Override
	public String detail(Case test) {
		if (test.id().startsWith("phase_")) return "分段诊断：观察会连续播放；起手、接触、末帧按钮会主动定格。它不是完整招式或自然派生验收。";
		if (test.id().equals("terrain_wall")) return "空手右键上背；先播完撞墙后摇，再在恢复窗口按回避；第三次撞墙结束。提前回避不能跳过后摇。";
		if (test.id().equals("ride_descent")) return "空手右键上背，朝前方崖沿移动；核对真实下落、落地动作与乘客免摔伤，不锁位置与视角。";
		if (test.id().equals("ride_evade")) return "上背后用方向＋回避，核对四向进入、循环和收招；地面位移为源御龙回避链的水平适配，不声称原作完整程序位移。";
		if (test.id().startsWith("ride_")) return "空手右键上背，移动键加方向接近高台；三／四格可达平台与低顶拒绝对照，不传送上台。";
		if (test.id().startsWith("flash_")) return "真实投掷闪光弹：在头部前方近距离引爆；背面、遮挡和重复闪光衰减保留。空中项自动起飞，可自由瞄准。";
		if (test.id().equals("terrain_step")) return "自然追击的三格台阶场景，不等于御龙三格以上高台已通过。";
		if (test.id().equals("combat")) return "真实自然AI；可自由走位，观察合法派生、转身、追击和选招，不是强制连播。";
		if (test.id().startsWith("move_")) return "指定动作演示，非自然选招证明；目标启用真实重力，扣血和控制反馈由共用框架记录。";
		return "同场地切项或重播保留你的位置和视角；首次进入或更换地形时才重新摆位。";
	}

	/**
	 * requireNonNull throws NullPointerException if the entity factory returns null, instead of
	 * handing the framework a null actor.
	 */
	@Override public Mob spawn(ServerLevel level) {
		return Objects.requireNonNull(ValstraxAssault.ENTITY.get().m_20615_(level));
	}

	/**
	 * Every case uses the same arena dimensions.
	 */
	@Override public Arena arena(Case test) { return new Arena(40, 24, 88); }

	/**
	 * Casts without checking, so a session whose actor is another type throws ClassCastException.
	 */
	private static ValstraxAssaultEntity host(CreatureReview.Session session) {
		return (ValstraxAssaultEntity) session.actor();
	}

	/**
	 * Valid only for phase_ ids: phase_74_3 yields {74, 3}. Move ids are positive, so no minus
	 * sign splits oddly.
	 */
	private static int[] phase(Case test) {
		String[] fields = test.id().split("_");
		return new int[]{Integer.parseInt(fields[1]), Integer.parseInt(fields[2])};
	}

	@Override
	public void prepare(CreatureReview.Session session) {
		String id = session.test().id();
		if (id.equals("ride_descent")) {
			var origin = net.minecraft.core.BlockPos.m_274446_(session.origin());
			for (int horizontal = -18; horizontal <= 18; horizontal++)
				for (int depth = 8; depth <= 30; depth++) {
					for (int vertical = -1; vertical >= -15; vertical--)
						session.block(origin.m_7918_(horizontal, vertical, depth),
							net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
					session.block(origin.m_7918_(horizontal, -16, depth),
						net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
				}
		}
		// Both cover 17 by 17 columns, x -8..8 and z 8..24. ride_step4 places only the layer at
		// y=3, while ride_ceiling fills y 0 to 3. ride_ceiling also adds a roof layer at y=7 that
		// reaches back to z=5.
		if (id.equals("ride_step4") || id.equals("ride_ceiling")) {
			var origin = net.minecraft.core.BlockPos.m_274446_(session.origin());
			for (int x = -8; x <= 8; x++) for (int z = 8; z <= 24; z++) {
				for (int y = id.equals("ride_step4") ? 3 : 0; y < 4; y++) session.block(origin.m_7918_(x, y, z),
					net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
			}
			if (id.equals("ride_ceiling")) for (int x = -8; x <= 8; x++) for (int z = 5; z <= 24; z++)
				session.block(origin.m_7918_(x, 7, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		}
		// Phase cases are put into powered state with a 3600 timer here, and playback is set at
		// the stored impact. start later replays the same phase at session.frame().
		if (session.test().id().startsWith("phase_")) {
			int[] phase = phase(session.test());
			fixture(host(session), true, 3600, 0.0F);
			host(session).reviewPhase(null, phase[0], phase[1], session.test().impact());
		}
	}

	/** Overwrites the dragon-energy state through a save/load round trip of the entity NBT. */
	private static void fixture(ValstraxAssaultEntity dragon, boolean powered,
		int timer, float intakeDamage) {
		// Only Powered, PoweredTicks and IntakeDamage are written under ValstraxAssault, and the
		// rest of the tag is read back as it came out. power-rage in start repeats the same
		// pattern to add Rage.
		CompoundTag saved = new CompoundTag();
		dragon.m_7380_(saved);
		CompoundTag state = saved.m_128469_("ValstraxAssault");
		state.m_128379_("Powered", powered);
		state.m_128405_("PoweredTicks", timer);
		state.m_128350_("IntakeDamage", intakeDamage);
		dragon.m_7378_(saved);
	}

	@Override
	public Vec3 targetPosition(CreatureReview.Session session) {
		String id = session.test().id();
		if (id.startsWith("phase_")) {
			ValstraxMoves.Phase definition = host(session).movePhase();
			ValstraxMeleeWindows.Window[] windows = ValstraxMeleeWindows.windows(definition.source());
			int part = definition.part();
			if (windows.length > 0) {
				int mask = definition.mirror() ? ValstraxMeleeWindows.mirror(windows[0].mask())
					: windows[0].mask();
				if (mask != 0) part = Integer.numberOfTrailingZeros(mask);
			}
			var center = host(session).partBounds(part, 0.0F).orElseThrow().m_82399_();
			return new Vec3(center.f_82479_, session.origin().f_82480_, center.f_82481_);
		}
		// Ride and parts cases aim at part 0, shifted one block along z.
		if (id.equals("ride") || id.equals("terrain_wall") || id.startsWith("ride_") || id.equals("parts")) {
			var head = host(session).partBounds(0, 0.0F).orElseThrow().m_82399_();
			return new Vec3(head.f_82479_, session.origin().f_82480_, head.f_82481_ + 1.0);
		}
		// All other cases aim 8 blocks ahead of the origin along z, or 19 for terrain_step.
		return session.origin().m_82520_(0.0, 0.0, id.equals("terrain_step") ? 19.0 : 8.0);
	}

	@Override
	public void start(CreatureReview.Session session) {
		ValstraxAssaultEntity dragon = host(session);
		String id = session.test().id();
		if (id.startsWith("turn_")) {
			String[] fields = id.split("_");
			// turn_jet_-135 splits into turn, jet and -135. Only the jet style starts powered, and
			// the second reviewTurn flag is true for both combat and jet.
			fixture(dragon, fields[1].equals("jet"), 3600, 0.0F);
			dragon.reviewTurn(Float.parseFloat(fields[2]), !fields[1].equals("normal"),
				fields[1].equals("jet"));
			return;
		}
		if (id.startsWith("environment_")) {
			dragon.m_21557_(false); dragon.m_6710_(session.target()); return;
		}
		if (id.startsWith("ride_")) {
			session.emptyHand();
			require(dragon.ride.tryReadyFromSpider(), "待御龙状态");
			return;
		}
		if (id.startsWith("flash_")) {
			session.emptyHand();
			session.player().m_21008_(InteractionHand.MAIN_HAND,
				new ItemStack(HunterTools.item(HunterTools.Kind.FLASH), 5));
			dragon.m_21557_(false);
			if (id.equals("flash_air")) require(dragon.beginJetDemo(), "起飞净空");
			session.message("已装备5枚闪光弹，右键真实投掷；本项不自动施加闪光。");
			return;
		}
		if (id.startsWith("status_")) {
			// Seven characters cut off the status_ prefix; the status is added at exactly the
			// dragon's threshold for that type.
			StatusType type = StatusType.valueOf(id.substring(7));
			require(StatusEngine.add(dragon, session.player(), type,
				StatusEngine.threshold(dragon, type)), "真实异常积蓄");
			session.message("通过正式异常积蓄接口触发；属于调试准备，不冒充武器命中。");
			return;
		}
		if (id.equals("aoe_burst")) {
			fixture(dragon, true, 3600, 0.0F);
			require(dragon.beginMove(session.target(), 74), "龙气炮与延迟爆破");
			return;
		}
		// Replays the phase from the frame the session currently holds, not the impact prepare
		// used.
		if (id.startsWith("phase_")) {
			int[] phase = phase(session.test());
			dragon.reviewPhase(null, phase[0], phase[1], session.frame());
			return;
		}
		if (id.startsWith("move_")) {
			int move = Integer.parseInt(id.substring(5));
			// Ids 64 to 67 and 79 start unpowered; every other id, including 74 and 10037, starts
			// powered with a 3600 timer.
			fixture(dragon, move < 64 || move > 67 && move != 79, 3600, 0.0F);
			require(dragon.beginMove(session.target(), move), "运行招式" + move);
			return;
		}
		switch (id) {
			case "left", "right", "back" -> {
				// left, right and back map to -90, 90 and 180. The turn target is 12 units from
				// the dragon along the vector built from that offset.
				float offset = id.equals("left") ? -90.0F : id.equals("right") ? 90.0F : 180.0F;
				require(dragon.beginGroundTurn(dragon.m_20182_().m_82549_(
					Vec3.m_82498_(0.0F, offset).m_82490_(12.0)), false, false), "转身");
			}
			case "combat", "terrain_step" -> {
				dragon.m_21557_(false);
				dragon.m_6710_(session.target());
			}
			case "intake" -> dragon.restPose(ValstraxAssaultEntity.Stage.INTAKE_START);
			case "overload" -> {
				// Presets an unpowered state with a zero timer and 59 intake damage, then lands
				// one 8-damage hit with part argument 8. require fails if hurtContact reports
				// false.
				fixture(dragon, false, 0, 59.0F);
				dragon.restPose(ValstraxAssaultEntity.Stage.INTAKE_START);
				require(dragon.hurtContact(dragon.m_269291_().m_269075_(session.player()),
					8.0F, 8, dragon.m_20182_()), "炸膛胸部伤害");
			}
			case "foreleg" -> {
				fixture(dragon, true, 3600, 0.0F);
				// Up to five 150-damage hits with part argument 4, zeroing f_19802_ before each so
				// every hit is applied. The loop stops as soon as the stage becomes DOWN, and the
				// check after it throws if five hits were not enough.
				for (int index = 0; index < 5 && dragon.stage() != ValstraxAssaultEntity.Stage.DOWN; index++) {
					dragon.f_19802_ = 0;
					dragon.hurtContact(dragon.m_269291_().m_269075_(session.player()), 150.0F, 4, dragon.m_20182_());
				}
				require(dragon.stage() == ValstraxAssaultEntity.Stage.DOWN, "前腿破坏倒地");
			}
			case "power-down", "power-low" -> {
				fixture(dragon, true, 3600, 0.0F);
				// power-low sets health to 30% of m_21233_ and power-down to 80%, both while
				// powered, before the knockdown starts.
				dragon.m_21153_(dragon.m_21233_() * (id.equals("power-low") ? 0.3F : 0.8F));
				dragon.beginMonsterKnockdown();
			}
			// Same powered preset, but with a timer of 60 instead of 3600.
			case "power-timeout" -> fixture(dragon, true, 60, 0.0F);
			case "power-rage" -> {
				// fixture runs first so the second round trip starts from the powered state and
				// only adds Rage 1200.
				fixture(dragon, true, 3600, 0.0F);
				CompoundTag saved = new CompoundTag();
				dragon.m_7380_(saved);
				saved.m_128469_("ValstraxAssault").m_128405_("Rage", 1200);
				dragon.m_7378_(saved);
			}
			case "laser-repeat" -> {
				fixture(dragon, true, 3600, 0.0F);
				// Starts phase 3 of move 74 at frame -1, then deals 260 with part argument 0.
				// Passes only if the dragon ends in FLINCH or FLINCH_WING.
				dragon.reviewPhase(session.target(), 74, 3, -1.0F);
				require(dragon.hurtContact(dragon.m_269291_().m_269075_(session.player()),
					260.0F, 0, dragon.m_20182_()), "收招头部硬直");
				require(dragon.stage() == ValstraxAssaultEntity.Stage.FLINCH
						|| dragon.stage() == ValstraxAssaultEntity.Stage.FLINCH_WING,
					"炮后摇硬直");
			}
			case "wings" -> dragon.restPose(ValstraxAssaultEntity.Stage.MODE_WI);
			case "flight" -> require(dragon.beginJetDemo(), "起飞所需净空");
			case "assault" -> require(dragon.beginCombatAssault(session.target()), "袭击所需净空");
			case "ride", "terrain_wall" -> {
				session.emptyHand();
				require(dragon.ride.tryReadyFromSpider(), "待御龙状态");
			}
			case "death" -> {
				dragon.m_21153_(0.0F);
				dragon.m_6667_(dragon.m_269291_().m_269264_());
			}
			// idle and any other id not handled above get no setup here.
			default -> { }
		}
	}

	@Override
	public void tick(CreatureReview.Session session) {
		ValstraxAssaultEntity dragon = host(session);
		String id = session.test().id();
		if (id.startsWith("flash_") && session.elapsed() % 20 == 0) {
			int remaining = HunterToolEffects.remaining(dragon);
			if (remaining > 0)
				session.message("闪光生效，剩余" + remaining + "tick；当前动作：" + dragon.stage());
		}
		// Once per session, lay out comparison targets and a wall around the first delayed burst that fits the arena.
		if (id.equals("aoe_burst") && !dragon.getPersistentData().m_128471_("ReviewAoePlaced")) {
			for (dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy energy : session.level()
				.m_6443_(dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy.class,
					session.volume(), candidate -> candidate.owner() == dragon && candidate.sourceBurst()
						&& candidate.kind() == 2)) {
				Vec3 center = energy.m_20182_();
				double radius = energy.blastRadius();
				Vec3[] points = {center.m_82520_(radius * 0.30, 0, 0),
					center.m_82520_(-radius * 0.30, 0, 0), center.m_82520_(0, 0, -radius * 0.85),
					center.m_82520_(radius + 2.0, 0, 0), center.m_82520_(0, 0, radius * 0.75)};
				String[] labels = {"范围内A", "范围内B", "边缘目标（含实体宽度）", "范围外对照", "隔墙对照"};
				boolean fits = true;
				for (Vec3 point : points) if (!session.volume().m_82390_(point.m_82520_(0.0, 2.0, 0.0))) fits = false;
				if (!fits) continue;
				for (int index = 0; index < points.length; index++)
					session.addTarget(labels[index], new Vec3(points[index].f_82479_,
						session.origin().f_82480_, points[index].f_82481_));
				var wall = net.minecraft.core.BlockPos.m_274446_(center.m_82520_(0.0, 0.0, radius * 0.45));
				for (int horizontal = -1; horizontal <= 1; horizontal++) for (int height = 0; height < 4; height++) {
					var block = new net.minecraft.core.BlockPos(wall.m_123341_() + horizontal,
						(int) session.origin().f_82480_ + height, wall.m_123343_());
					// A wall block is placed only inside the volume and where the m_60795_ check
					// on the current state passes.
					if (session.volume().m_82390_(Vec3.m_82512_(block))
						&& session.level().m_8055_(block).m_60795_())
						session.block(block, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
				}
				// Setting the flag and returning stops further bursts from adding duplicate
				// targets.
				dragon.getPersistentData().m_128379_("ReviewAoePlaced", true);
				session.message("按本次真实延迟爆破中心与半径布置5个对照目标；逐目标扣血／控制由聊天报告。");
				return;
			}
		}
	}

	@Override
	public void cancel(Mob actor) {
		((ValstraxAssaultEntity) actor).cancelReview();
		actor.m_21557_(true);
	}

	/**
	 * Turns a false result into IllegalStateException carrying the step label, which aborts the
	 * calling case setup at that point.
	 */
	private static void require(boolean success, String step) {
		if (!success) throw new IllegalStateException("天彗龙自动准备失败：" + step);
	}
}
