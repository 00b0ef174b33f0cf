/*
 * Defines the review catalogue for the bear creature and runs each case against its entity. The
 * constructor fills four maps and lists once: the ordered cases, each case's group, the action key
 * behind each move or pose case, and the signed angle behind each turn case. For a session,
 * prepare stages world rules and the actor's position, targetPosition places the main target,
 * start launches the case's action, status, trap or ride, and tick injects damage or messages at
 * fixed elapsed ticks. cancel unwinds demo, ride and movement on the actor passed in.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ArzurosReviewProfile implements CreatureReviewProfile {
    /**
     * Cases in registration order; cases() hands out a copy, so the menu order is the order of the
     * constructor's calls.
     */
    private final List<Case> cases = new ArrayList<>();
    /**
     * Case id to menu group; a later put with the same id would overwrite, so ids must stay
     * unique.
     */
    private final Map<String, Group> groups = new HashMap<>();
    /**
     * Case id to action key for move and pose cases; ids absent here give null, which moveKey and
     * targetPosition treat as "no move" except for the predation and wall overrides.
     */
    private final Map<String, String> moves = new LinkedHashMap<>();
    /**
     * Turn case id to signed degrees, positive for left and negative for right, read by start to
     * compute the turn goal.
     */
    private final Map<String, Float> turns = new LinkedHashMap<>();

    public ArzurosReviewProfile() {
        add("fight", "自然战斗·玩家自由移动", Group.COMBAT, Scene.GROUND, Mode.PLAYER);
        add("fight_npc", "自然战斗·静止受击靶", Group.COMBAT, Scene.GROUND, Mode.OBSERVE);
        add("fight_zombie", "自然战斗·僵尸正常追打", Group.COMBAT, Scene.GROUND, Mode.OBSERVE);
        add("ambient", "无仇恨待机／走路／慢转身", Group.GENERAL, Scene.GROUND, Mode.OBSERVE);
        // Each of these eight cases uses the action key itself as its id, so moves maps the key to
        // itself.
        for (String key : List.of("swipe_prepare", "combo_prepare", "charge_prepare", "slam_prepare",
                "hip_prepare", "turn_attack", "hug_prepare", "grab_prepare")) {
            move(key, ArzurosReviewMenu.title(key) + "·完整连段", key, Group.MOVES);
        }
        // The _area suffix makes start add two flanking targets and a distant control, and makes
        // tick count damaged targets at elapsed 240.
        move("swipe_area", "挥爪范围·三目标及范围外对照", "swipe_prepare", Group.MOVES);
        move("hug_area", "双臂拍击·三目标及范围外对照", "hug_prepare", Group.MOVES);
        move("rage_combo", "愤怒四连抓", "combo_prepare", Group.POWERED_MOVES);
        move("rage_hip", "愤怒后方长顶", "hip_prepare", Group.POWERED_MOVES);
        add("predation", "玩家捕食／带蜂蜜偷蜜",
                Group.DERIVATIONS, Scene.GROUND, Mode.PLAYER);
        add("predation_interrupt", "捕食·外部眩晕打断",
                Group.DERIVATIONS, Scene.GROUND, Mode.OBSERVE);
        for (String key : List.of("sleep", "paralysis", "stun")) {
            // The title lookup uses "paralyze" for the paralysis id, while the id stays
            // "paralysis" so the status switch in start still matches it.
            add(key, ArzurosReviewMenu.title(key.equals("paralysis") ? "paralyze" : key) + "·进入及恢复",
                    Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        }
        add("shock_trap", "麻痹陷阱·完整退出", Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        add("pitfall", "落穴陷阱·完整退出", Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        add("capture", "低血量陷阱＋两次麻醉捕获", Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        add("flash_front", "正面闪光·真实效果及解除", Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        add("flash_back", "背面闪光·无效对照", Group.STATUS, Scene.GROUND, Mode.OBSERVE);
        add("arms", "前肢破坏／硬直", Group.REACTIONS, Scene.GROUND, Mode.PLAYER);
        add("rear", "后躯两次硬直倒地", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE);
        add("death", "死亡动作播完后掉落", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE);
        add("rage", "愤怒进入／解除", Group.STATES, Scene.GROUND, Mode.OBSERVE);
        add("fatigue", "疲劳状态／自然恢复", Group.STATES, Scene.GROUND, Mode.OBSERVE);
        add("forest", "树林绕行追击", Group.ENVIRONMENT, Scene.FOREST, Mode.OBSERVE);
        add("step", "三格高台追击", Group.ENVIRONMENT, Scene.STEP, Mode.OBSERVE);
        add("shallow", "浅水完整战斗", Group.ENVIRONMENT, Scene.SHALLOW_WATER, Mode.OBSERVE);
        add("coast", "深水上岸后追击", Group.ENVIRONMENT, Scene.COAST, Mode.OBSERVE);
        add("wall", "冲撞石墙／急停恢复", Group.ENVIRONMENT, Scene.WALL, Mode.OBSERVE);
        add("ride", "御龙·正常右键／移动许可／攻击", Group.RIDE, Scene.GROUND, Mode.PLAYER);
        add("ride_finisher", "御龙·上背后预置满槽／真实按键绝招", Group.RIDE, Scene.GROUND,
                Mode.PLAYER);
        add("ride_wall", "御龙·三次撞墙／后摇及回避", Group.RIDE, Scene.WALL, Mode.PLAYER);
        add("ride_water_wall", "御龙·水中撞墙及恢复", Group.RIDE, Scene.DEEP_WATER, Mode.PLAYER);
        add("ride_step", "御龙·三格高台跳跃", Group.RIDE, Scene.STEP, Mode.PLAYER);
        add("ride_blocked", "御龙·高墙受阻不反复跳", Group.RIDE, Scene.WALL, Mode.PLAYER);
        add("ride_drop", "御龙·悬崖下落／落地免摔伤", Group.RIDE, Scene.LEDGE, Mode.PLAYER);
        add("ride_forest", "御龙·穿林", Group.RIDE, Scene.FOREST, Mode.PLAYER);
        add("ride_coast", "御龙·深水到岸边", Group.RIDE, Scene.COAST, Mode.PLAYER);
        // Builds sixteen turn cases; for example fast=true and angle=-90 gives id
        // "fast_turn_right_90" with -90.0 stored in turns.
        for (boolean fast : new boolean[] {false, true}) {
            for (int angle : new int[] {45, 90, 135, 180, -45, -90, -135, -180}) {
                String id = (fast ? "fast_turn_" : "slow_turn_") + (angle < 0 ? "right_" : "left_") + Math.abs(angle);
                turns.put(id, (float) angle);
                add(id, (fast ? "快转身" : "慢转身") + (angle < 0 ? "右" : "左") + Math.abs(angle) + "度",
                        Group.GENERAL, Scene.GROUND, Mode.OBSERVE);
            }
        }
        add("walk", "实际走路·步幅匹配", Group.GENERAL, Scene.GROUND, Mode.OBSERVE);
        add("run", "实际追踪奔跑·不是冲撞攻击", Group.GENERAL, Scene.GROUND, Mode.OBSERVE);
        // Registered through move so start plays the "backstep" action like any other move.
        move("backstep", "旧倒放步行诊断·自然AI已停用", "backstep", Group.GENERAL);
        // Pose cases skip add: they record the clip key and pass the clip length and its midpoint
        // instead of -1 and 0, e.g. a 40-tick clip gives 40 and 20.0.
        for (String key : List.of("idle", "upright_idle", "stand_up", "stand_down", "roar")) {
            ArzurosAssets.Action clip = ArzurosAssets.get(key);
            moves.put("pose_" + key, key);
            groups.put("pose_" + key, Group.GENERAL);
            cases.add(new Case("pose_" + key, ArzurosReviewMenu.title(key) + "·姿态片段", Scene.GROUND,
                    Mode.OBSERVE, clip.ticks(), clip.ticks() / 2.0F));
        }
    }

    /**
     * Every non-pose case goes through here with -1 and 0 as the last two Case values.
     */
    private void add(String id, String title, Group group, Scene scene, Mode mode) {
        groups.put(id, group);
        cases.add(new Case(id, title, scene, mode, -1, 0));
    }

    /**
     * Records the action key before registering, and always on flat ground with the observe mode.
     */
    private void move(String id, String title, String key, Group group) {
        moves.put(id, key);
        add(id, title, group, Scene.GROUND, Mode.OBSERVE);
    }

    @Override
    public String id() {
        return "arzuros";
    }

    @Override
    public String title() {
        return "青熊兽";
    }

    @Override
    public List<Case> cases() {
        // Returns a copy so callers cannot change the catalogue.
        return List.copyOf(cases);
    }

    @Override
    public Mob spawn(ServerLevel level) {
        return ArzurosModule.ENTITY.get().m_20615_(level);
    }

    @Override
    public Group group(Case test) {
        // Returns null for an id that was never registered.
        return groups.get(test.id());
    }

    @Override
    public boolean floatingTarget(Case test) {
        return false;
    }

    @Override
    public LivingEntity createTarget(ServerLevel level, Case test) {
        // Only fight_zombie gets a different target type; requireNonNull makes a failed creation
        // throw here instead of later.
        return test.id().equals("fight_zombie") ? Objects.requireNonNull(EntityType.f_20501_.m_20615_(level))
                : CreatureReviewProfile.super.createTarget(level, test);
    }

    @Override
    public void configureTarget(LivingEntity target, Case test) {
        // Changes only the fight_zombie target, and only when it really is a Zombie; every other
        // target keeps the default setup.
        if (test.id().equals("fight_zombie") && target instanceof Zombie zombie) {
            zombie.m_21557_(false);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            zombie.m_21409_(EquipmentSlot.HEAD, 0.0F);
        }
    }

    @Override
    public boolean preserveViewOnReplay() {
        return true;
    }

    @Override
    public Arena arena(Case test) {
        // Every case shares the same arena size.
        return new Arena(28, 14);
    }

    @Override
    public String detail(Case test) {
        // Checks run in order and the first match wins, so pose ids get the pose text even if
        // grouped otherwise, and ride cases are checked by group before the predation prefix.
        if (test.id().equals("fight_zombie")) {
            return "真实僵尸保留正常追打AI，双方互设战斗目标；头盔仅防白天燃烧。保留重力、碰撞和受击控制，不脚本移动目标，不循环复位。";
        }
        if (test.id().equals("fight_npc")) {
            return "静止村民只关闭自主AI，仍保留真实重力、击退、击飞和拘束；不是冻结位置的展示模型。";
        }
        if (test.id().startsWith("pose_")) {
            return "仅供动作／定帧诊断，不代表完整机制验证。青熊兽普通叫声不照搬轰龙的声压攻击。";
        }
        if (group(test) == Group.RIDE) {
            return "空手靠近正常右键。移动需要共享御龙移动键；回避独立。前三次撞墙均播放完整恢复，前两次恢复后20tick内回避可继续，第三次退出。时限与移动速度为MC适配值。";
        }
        if (test.id().startsWith("predation")) {
            return "捕食前置动作不绑目标；5:82手部真实接触才拘束，再进入5:200等待／结算。没有虚构抱起和三次定时扣血；同伴有效控制打断可释放。带蜂蜜成功结算只偷一瓶后进食，不带蜂蜜不假装吃蜜。等待时长与目标姿态是MC适配，原作运行替换仍待核。";
        }
        return "使用正式姿态、碰撞、事件与控制链。目标受重力和击退影响，聊天报告真实扣血及控制；同场地切项不固定玩家位置或视角。";
    }

    private ArzurosEntity bear(CreatureReview.Session session) {
        return (ArzurosEntity) session.actor();
    }

    /**
     * Both predation cases map to grab_prepare and wall maps to charge_prepare; otherwise the
     * moves entry or null, e.g. "rage_hip" gives "hip_prepare" and "fight" gives null.
     */
    private String moveKey(String id) {
        return id.startsWith("predation") ? "grab_prepare" : id.equals("wall") ? "charge_prepare" : moves.get(id);
    }

    @Override
    public void prepare(CreatureReview.Session session) {
        // The rule and time changes below run for every case before any case-specific staging.
        ServerLevel level = session.level();
        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false,
                level.m_7654_());
        level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
        level.m_8615_(6000);
        level.m_8606_(6000, 0, false, false);
        ArzurosEntity actor = bear(session);
        String id = session.test().id();
        String key = moveKey(id);
        // Only cases with a move key get a starting pose, upright or four-legged depending on the
        // key.
        if (key != null) {
            actor.startAction(ArzurosAssets.upright(key, false) ? "upright_idle" : "idle");
        }
        // Coast cases start the actor 17 blocks along +z and a quarter block down from the origin.
        if (id.equals("coast") || id.equals("ride_coast")) {
            actor.m_146884_(session.origin().m_82520_(0.0D, -0.25, 17.0));
        }
        if (id.equals("shallow")) {
            actor.m_146884_(session.origin().m_82520_(0.0D, -1.0, 0.0));
        }
        if (id.equals("ride_drop")) {
            actor.m_146884_(session.origin().m_82520_(0.0D, 3.0, 16.0));
            actor.face(180);
        }
        // Builds a stone barrier 21 blocks wide (-10..10) and 10 high (-2..7) at z+8, 210 blocks
        // placed through the session.
        if (id.equals("ride_water_wall")) {
            for (int across = -10; across <= 10; across++) {
                for (int height = -2; height <= 7; height++) {
                    session.block(BlockPos.m_274446_(session.origin()).m_7918_(across, height, 8),
                            Blocks.f_50069_.m_49966_());
                }
            }
            actor.m_146884_(session.origin().m_82520_(0.0D, -0.25, 0.0));
        }
    }

    @Override
    public Vec3 targetPosition(CreatureReview.Session session) {
        String id = session.test().id();
        ArzurosEntity actor = bear(session);
        // Ride ids are tested first, so ride_coast uses the actor-relative offset and never the
        // coast position below.
        if (id.startsWith("ride")) {
            return actor.m_20182_().m_82520_(2.0D, 0.0D, -2.0D);
        }
        if (id.equals("coast")) {
            return session.origin().m_82520_(0.0D, 0.0D, -6.0);
        }
        if (id.equals("forest")) {
            return session.origin().m_82520_(0.0D, 0.0D, 25.0);
        }
        if (id.equals("step")) {
            return session.origin().m_82520_(0.0D, 3.0D, 14.0);
        }
        if (id.equals("shallow")) {
            return session.origin().m_82520_(0.0D, -1.0, 7.0);
        }
        if (id.equals("wall")) {
            return session.origin().m_82520_(0.0D, 0.0D, 8.0);
        }
        if (id.equals("run") || id.equals("walk")) {
            return session.origin().m_82520_(0.0D, 0.0D, 25.0);
        }
        // Pose ids have moves entries but are excluded, so they fall back to 7 blocks along +z
        // like any case without a key.
        String key = moveKey(id);
        return key != null && !id.startsWith("pose_") ? contactPosition(actor, key)
                : session.origin().m_82520_(0.0D, 0.0D, 7.0);
    }

    // Follows the attack chain (up to four steps) and returns the first hit volume centre at body height.
    static Vec3 contactPosition(ArzurosEntity actor, String key) {
        Vec3 origin = actor.m_20182_();
        float facing = actor.m_146908_();
        // Each phase samples one clip, then advances origin and facing by that clip's full travel
        // and root yaw before following the attack chain.
        for (int phase = 0; phase < 4; phase++) {
            for (CombatRigProfile.Window window : actor.combatRig().windows(key)) {
                // Samples each hit window at its midpoint, e.g. a window from 10 to 20 is sampled
                // at 15.0.
                float age = (window.start() + window.end()) / 2.0F;
                SkeletonPose sampled = ArzurosAssets.sample(key, age);
                // When the clip turns the root itself, the yaw turned since age 0 is taken off the
                // current facing.
                float yaw = facing - (ArzurosAssets.ownsRootYaw(key)
                        ? ArzurosAssets.rootYaw(key, age) - ArzurosAssets.rootYaw(key, 0.0F) : 0.0F);
                // Lifts the pose by its grounding offset, rotates it to world facing and scales
                // model units to blocks.
                Matrix4f transform = new Matrix4f().translation(0.0F, ArzurosGrounding.offset(key, sampled), 0.0F)
                        .rotateY((float) Math.toRadians(180.0F - yaw))
                        .scale(ArzurosAssets.MODEL_TO_BLOCKS);
                // Body position at the sample age is the clip's own travel rotated by the phase
                // facing and added to the phase origin.
                Vec3 at = origin.m_82549_(ArzurosAttackPlan.travel(key, age, 1.0F).m_82524_((float) Math.toRadians(-facing)));
                for (CombatVolume volume : new CombatRigPose(at, transform, sampled.solve())
                        .selected(actor.combatRig(), window.shapes(), actor::combatPartEnabled)) {
                    AABB bounds = volume.bounds();
                    // Accepts the first volume whose vertical span overlaps the band from 0.1 to
                    // 1.8 above the origin height.
                    if (bounds.f_82289_ < origin.f_82480_ + 1.8D && bounds.f_82292_ > origin.f_82480_ + 0.1D) {
                        // Keeps the volume's horizontal centre but pins the height to the origin,
                        // so the target stands on the same level.
                        return new Vec3(bounds.m_82399_().f_82479_, origin.f_82480_, bounds.m_82399_().f_82481_);
                    }
                }
            }
            ArzurosAssets.Action clip = ArzurosAssets.get(key);
            origin = origin.m_82549_(ArzurosAttackPlan.travel(key, clip.ticks(), 1.0F)
                    .m_82524_((float) Math.toRadians(-facing)));
            if (ArzurosAssets.ownsRootYaw(key)) {
                facing -= ArzurosAssets.rootYaw(key, clip.ticks()) - ArzurosAssets.rootYaw(key, 0.0F);
            }
            String next = ArzurosAttackPlan.attack(key);
            // A chain that returns its own key has ended, so no later phase is tried.
            if (next.equals(key)) {
                break;
            }
            key = next;
        }
        // Fallback when no volume in four phases fits the band: 5 blocks along +z from the actor,
        // ignoring facing.
        return actor.m_20182_().m_82520_(0.0D, 0.0D, 5.0);
    }

    @Override
    public void start(CreatureReview.Session session) {
        ArzurosEntity actor = bear(session);
        String id = session.test().id();
        // Every case posts its description first, before any early return.
        session.message(detail(session.test()));
        // A non-negative frame makes the case a static preview of its moves key; nothing else is
        // started.
        if (session.frame() >= 0.0F) {
            actor.previewAt(moves.get(id), session.frame());
            return;
        }
        actor.m_6710_(session.target());
        // Both sides are pointed at each other here and the case returns before any move lookup.
        if (id.equals("fight_zombie")) {
            ((Zombie) session.target()).m_6710_(actor);
            actor.m_21557_(false);
            return;
        }
        if (turns.containsKey(id)) {
            // Slow turns clear the actor's target first, fast turns keep it; the goal is current
            // yaw plus the stored angle, e.g. 30 + (-90) = -60.
            if (!id.startsWith("fast_")) {
                actor.m_6710_(null);
            }
            actor.behavior.turn(actor.m_146908_() + turns.get(id));
            return;
        }
        if (id.equals("ambient")) {
            actor.m_6710_(null);
            actor.m_21557_(false);
            return;
        }
        if (id.equals("walk")) {
            actor.m_6710_(null);
            actor.m_21557_(false);
            Vec3 at = session.target().m_20182_();
            // Walk clears the target and then sends the actor toward the target's position with a
            // speed factor of 0.7.
            actor.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 0.7D);
            return;
        }
        if (id.startsWith("ride")) {
            actor.m_6710_(null);
            session.emptyHand();
            // The finisher victim stands 12 blocks along +z with health and its attribute raised
            // to 10000, so the finisher can be judged without the victim dying.
            if (id.equals("ride_finisher")) {
                LivingEntity victim = session.addTarget("绝招受击目标",
                        actor.m_20182_().m_82520_(0.0D, 0.0D, 12.0));
                AttributeInstance health = victim.m_21051_(Attributes.f_22276_);
                if (health != null) {
                    health.m_22100_(10000.0D);
                    victim.m_21153_(10000.0F);
                }
            }
            // If the ride entry refuses, the exception aborts the case instead of leaving a
            // half-prepared ride.
            if (!actor.readyReviewRide()) {
                throw new IllegalStateException("待御龙入口拒绝");
            }
            return;
        }
        if (id.startsWith("flash")) {
            actor.m_6710_(null);
            actor.m_21557_(false);
            // flash_back scales the same direction by -5 instead of 5, putting the burst on the
            // opposite side of the actor.
            Vec3 point = actor.m_146892_().m_82549_(actor.m_20154_()
                    .m_82490_(id.endsWith("back") ? -5.0 : 5.0));
            HunterToolEffects.burst(session.player(), HunterTools.Kind.FLASH, point, null);
            session.message("实际闪光剩余：" + HunterToolEffects.remaining(actor) + "tick");
            return;
        }
        // No return here: rage_combo and rage_hip go on to play their move below, while plain rage
        // has no key and reaches the empty default branch.
        if (id.startsWith("rage")) {
            actor.hunt.forceRage();
        }
        if (id.endsWith("_area")) {
            Vec3 center = session.target().m_20182_();
            // Flankers sit 1.2 blocks either side of the main target on x; the control stands 24
            // blocks behind the origin, outside the attack's reach.
            session.addTarget("左侧受击者", center.m_82520_(-1.2D, 0.0D, 0.0D));
            session.addTarget("右侧受击者", center.m_82520_(1.2D, 0.0D, 0.0D));
            session.addTarget("范围外对照", session.origin().m_82520_(0.0D, 0.0D, -24.0));
        }
        String key = moveKey(id);
        if (key != null) {
            // The retry allowance must be granted before the demo starts so the grab can bind the
            // main target.
            if (id.startsWith("predation")) {
                actor.grab.allowReviewRetry(session.target());
            }
            if (!actor.playDemo(key)) {
                throw new IllegalStateException("动作入口拒绝：" + key);
            }
            return;
        }
        // Only cases without a move key reach this switch.
        switch (id) {
            case "sleep", "stun", "paralysis" -> {
                StatusType type = id.equals("sleep") ? StatusType.SLEEP
                        : id.equals("stun") ? StatusType.STUN : StatusType.PARALYSIS;
                if (!actor.review.ailment(session.player(), type)) {
                    throw new IllegalStateException("异常入口拒绝");
                }
            }
            case "shock_trap", "pitfall", "capture" -> {
                if (id.equals("capture")) {
                    // Capture lowers health to 0.20 of the m_21233_ value before the trap, then
                    // applies two tranq calls once the trap is accepted.
                    actor.m_21153_(actor.m_21233_() * 0.20F);
                }
                if (!actor.review.trap(session.player(), id.equals("pitfall"))) {
                    throw new IllegalStateException("陷阱入口拒绝");
                }
                if (id.equals("capture")) {
                    actor.tranq(session.player());
                    actor.tranq(session.player());
                }
            }
            // Exerts the actor by its full current stamina value in one step.
            case "fatigue" -> StatusEngine.exert(actor, StatusEngine.stamina(actor));
            case "fight", "fight_npc", "forest", "step", "shallow", "coast", "run" -> actor.m_21557_(false);
            default -> {
            }
        }
    }

    @Override
    public void tick(CreatureReview.Session session) {
        ArzurosEntity actor = bear(session);
        // Once the actor's m_6084_ check fails, no timed event in this method runs.
        if (!actor.m_6084_()) {
            return;
        }
        String id = session.test().id();
        int age = session.elapsed();
        // The stored generation makes the gauge fill and message happen once per session
        // generation while in ride state 2; a replay with a new generation fills it again.
        if (id.equals("ride_finisher") && actor.rideState() == 2
                && actor.getPersistentData().m_128451_("FeedbackFinisherGeneration") != session.generation()) {
            actor.getPersistentData().m_128405_("FeedbackFinisherGeneration", session.generation());
            actor.rideGauge(100);
            session.message("本项测试预置绝招槽已满；请按当前绑定的御龙绝招键，检查是否真正发动。普通新骑乘项仍从空槽开始。");
        }
        // At elapsed 48 the stun is applied only if a grab is holding; the message then reports
        // whether the hold was released.
        if (id.equals("predation_interrupt") && age == 48) {
            boolean holding = actor.grab.holding();
            boolean applied = holding && actor.review.ailment(session.player(), StatusType.STUN);
            session.message("真实捕获=" + holding + "，外部眩晕打断=" + applied + "，释放=" + !actor.grab.holding());
        }
        // At elapsed 240 counts every session target whose m_21223_ value is below its m_21233_
        // value, against the total target count.
        if (id.endsWith("_area") && age == 240) {
            session.message("范围实测："
                    + session.targets().stream().filter(target -> target.m_21223_() < target.m_21233_()).count()
                    + "/" + session.targets().size() + "个目标扣血；范围外目标应无伤。");
        }
        // At elapsed 25 applies ten times the m_21233_ value at the head bone.
        if (id.equals("death") && age == 25) {
            actor.hurtContact(actor.m_269291_().m_269075_(session.player()), actor.m_21233_() * 10.0F, 0,
                    actor.bonePoint("Head_00", 0.0F));
        }
        // Hits part 3 at elapsed 25, 50, up to 200 (eight tries), stopping once bit value 4 of the
        // break mask is set; if it is still unset at 200 the case throws.
        if (id.equals("arms") && age >= 25 && age <= 200 && (age - 25) % 25 == 0
                && (actor.brokenMask() & 4) == 0) {
            boolean accepted = actor.hurtContact(actor.m_269291_().m_269075_(session.player()), 100.0F, 3,
                    actor.m_20182_());
            session.message("正式前肢伤害=" + accepted + "；破坏标记=" + actor.brokenMask());
            if (age == 200 && (actor.brokenMask() & 4) == 0) {
                throw new IllegalStateException("正式伤害未完成前肢破坏，请检查当前伤害结算");
            }
        }
        // Two hits on part 7, at elapsed 25 and 100, each reporting the break mask and the rear
        // stagger count.
        if (id.equals("rear") && (age == 25 || age == 100)) {
            boolean accepted = actor.hurtContact(actor.m_269291_().m_269075_(session.player()), 100.0F, 7,
                    actor.m_20182_());
            session.message("正式部位伤害=" + accepted + "；破坏标记=" + actor.brokenMask()
                    + "，后躯累计=" + actor.rearStaggerCount());
        }
    }

    @Override
    public void cancel(Mob actor) {
        ArzurosEntity bear = (ArzurosEntity) actor;
        // Review-owned effects and the demo end first, the ride is finished only when a ride state
        // is set, and movement is cancelled before the final m_21557_ call.
        bear.review.cancelOwned();
        bear.endDemo();
        if (bear.rideState() != 0) {
            bear.finishRide(false);
        }
        bear.cancelMovement();
        bear.m_21557_(true);
    }
}
