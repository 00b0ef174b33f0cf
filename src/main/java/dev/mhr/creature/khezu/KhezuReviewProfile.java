/*
 * Builds the fixed list of Khezu review cases and runs each case through a review session. The
 * constructor orders the list as hand-written live scenarios, then mechanism checks, then a fixed
 * batch of locomotion clips, then every other registered action sorted by name. Within a session,
 * prepare lays out blocks and places or attaches the host, ready reports whether the attachment
 * matches the case's scene, targetPosition places the target, start triggers the behaviour, tick
 * fires timed follow-up steps, and cancel unwinds grabs, rides and targets. group and detail
 * classify and describe a case from its id alone.
 */
package dev.mhr.creature.khezu;

import dev.mhr.Mhr;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The only instance field is the case list, which is built once and never changed, so the single
 * INSTANCE serves every session; the constructor is private.
 */
public final class KhezuReviewProfile implements CreatureReviewProfile {
    public static final KhezuReviewProfile INSTANCE = new KhezuReviewProfile();

    /**
     * Immutable after construction; order here is the order cases are returned by cases().
     */
    private final List<Case> cases;

    private KhezuReviewProfile() {
        var entries = new ArrayList<Case>();
        // The last two arguments are the slots actionCase fills with a move's duration and impact
        // frame; live scenarios pass -1 and 0 because they do not replay a single clip.
        entries.add(new Case("fight", "自然 AI 实战", Scene.GROUND,
                Mode.PLAYER, -1, 0));
        entries.add(new Case("capture_player", "捕食吞入／吐出（潜行不能脱离）", Scene.CEILING, Mode.PLAYER,
                -1, 0));
        entries.add(new Case("wall_contact", "追击撞墙／防穿模", Scene.GROUND, Mode.OBSERVE, -1, 0));
        entries.add(new Case("combat_turn", "自然快转→追击→攻击", Scene.GROUND, Mode.OBSERVE, -1, 0));
        entries.add(new Case("ride", "御龙实操（自动空手，右键上背）",
                Scene.GROUND, Mode.PLAYER, -1, 0));
        entries.add(new Case("attach_ceiling", "自动起飞挂顶", Scene.CEILING, Mode.OBSERVE, -1, 0));
        entries.add(new Case("attach_wall", "自动起飞攀墙", Scene.WALL, Mode.OBSERVE, -1, 0));
        // Mechanism cases use the same -1 and 0 clip values as the live scenarios above, so this
        // helper only saves repeating them.
        mechanism(entries, "ambient", "无仇恨散步／慢转身", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "fight_npc", "自然AI·真实受击生物", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "discharge_area", "身体放电·近侧／边缘／范围外对照", Scene.GROUND,
                Mode.OBSERVE);
        mechanism(entries, "tail_area", "甩尾·多目标实际接触", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_sleep", "睡眠·进入／持续／苏醒", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_stun", "眩晕·倒地及恢复", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_paralysis", "麻痹·完整进入退出", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_flash", "闪光弹·奇怪龙免疫对照", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_shock", "麻痹陷阱·完整退出", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "status_pitfall", "落穴拘束逻辑（专用姿态待核对）", Scene.GROUND,
                Mode.OBSERVE);
        mechanism(entries, "capture_complete", "低血量陷阱＋两次麻醉捕获", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "death_complete", "真实死亡·播完后掉落清理", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "rage_cycle", "愤怒状态·进入／维持／退出", Scene.GROUND, Mode.OBSERVE);
        mechanism(entries, "forest", "森林绕行及战斗", Scene.FOREST, Mode.OBSERVE);
        mechanism(entries, "step", "三格台阶·自然追击", Scene.STEP, Mode.OBSERVE);
        mechanism(entries, "shallow", "浅水完整战斗", Scene.SHALLOW_WATER, Mode.OBSERVE);
        mechanism(entries, "coast", "深水上岸后追击", Scene.COAST, Mode.OBSERVE);
        mechanism(entries, "ride_wall", "御龙·三次撞墙／不可取消后摇", Scene.WALL, Mode.PLAYER);
        mechanism(entries, "ride_step", "御龙·三格台阶", Scene.STEP, Mode.PLAYER);
        mechanism(entries, "ride_drop", "御龙·悬崖下降及免摔伤", Scene.LEDGE, Mode.PLAYER);
        mechanism(entries, "ride_blocked", "御龙·不可达高墙不重复跳", Scene.WALL, Mode.PLAYER);
        mechanism(entries, "ride_coast", "御龙·入水及上岸", Scene.COAST, Mode.PLAYER);
        mechanism(entries, "ride_water_wall", "御龙·水中撞墙及释放", Scene.DEEP_WATER, Mode.PLAYER);
        // These locomotion clips are added first, in this order, so they lead the action section
        // instead of landing in the alphabetical remainder.
        for (String action : java.util.List.of("turn_left_90", "turn_right_90",
                "quick_turn_left_180", "quick_turn_right_180", "walk", "run", "run_stop_left",
                "run_stop_right", "backstep_left", "backstep_right"))
            entries.add(actionCase(action));
        // Adds every registered action whose name is not already a case id, sorted by name; for
        // example "walk" is skipped here because the loop above already added it, so no id appears
        // twice.
        KhezuActions.names().stream()
                .filter(action -> entries.stream().noneMatch(test -> test.id().equals(action)))
                .sorted().map(this::actionCase).forEach(entries::add);
        // List.copyOf gives an unmodifiable list, so callers of cases() cannot reorder or extend
        // it.
        cases = List.copyOf(entries);
    }

    private static void mechanism(List<Case> entries, String id, String title, Scene scene, Mode mode) {
        entries.add(new Case(id, title, scene, mode, -1, 0));
    }

    /**
     * Requires the action to be registered, since the move returned by KhezuActions.get is used
     * directly for its duration and impact frame; diagnostic clips get a suffix on the title and
     * the scene comes from the action's name prefix.
     */
    private Case actionCase(String action) {
        var move = KhezuActions.get(action);
        return new Case(action, title(action) + (isDiagnostic(action) ? "（姿态诊断，非完整机制）" : ""),
                surface(action), Mode.OBSERVE, move.duration(), move.impact());
    }

    /**
     * Matches clip ids by prefix or by one of five exact names; mechanism ids such as ride_wall
     * also start with ride_, which is why detail checks the group before using the diagnostic
     * text.
     */
    private static boolean isDiagnostic(String action) {
        return action.startsWith("ride_") || action.startsWith("sleep_")
                || action.startsWith("trap_")
                || Set.of("death", "captured", "stagger", "topple", "tired").contains(action);
    }

    /**
     * The ceiling test comes first: ceiling_ prefixes, drip, attach_ceiling and capture_player use
     * the ceiling scene, wall_ prefixes and attach_wall use the wall scene, and everything else
     * stands on the ground.
     */
    private static Scene surface(String action) {
        return action.startsWith("ceiling_") || action.equals("drip")
                || action.equals("attach_ceiling") || action.equals("capture_player") ? Scene.CEILING
                : action.startsWith("wall_") || action.equals("attach_wall") ? Scene.WALL
                : Scene.GROUND;
    }

    @Override public String id() { return "khezu"; }
    @Override public String title() { return "奇怪龙"; }
    @Override public List<Case> cases() { return cases; }
    /**
     * Same answer for every case: replays keep the view, and no target is marked floating.
     */
    @Override public boolean preserveViewOnReplay() { return true; }
    @Override public boolean floatingTarget(Case test) { return false; }

    /**
     * Applied to every target whatever the case; the attribute lookup may return null, so the
     * value is only set when that attribute instance exists.
     */
    @Override
    public void configureTarget(LivingEntity target, Case test) {
        if (target instanceof Mob mob) mob.m_21557_(false);
        var speed = target.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(0);
    }

    /**
     * The checks run in order and the first match wins, so status_flash is STATUS before any later
     * test and capture_complete is STATUS, not a derivation.
     */
    @Override
    public Group group(Case test) {
        var id = test.id();
        if (id.startsWith("status_") || id.equals("capture_complete"))
            return Group.STATUS;
        if (id.startsWith("death_")) return Group.REACTIONS;
        if (id.equals("rage_cycle")) return Group.STATES;
        if (id.equals("fight") || id.equals("fight_npc") || id.equals("combat_turn"))
            return Group.COMBAT;
        // A ride_ id counts as a live ride only when its case cannot freeze; a ride_ action clip
        // that can freeze falls through to the later checks instead.
        if (id.equals("ride") || (id.startsWith("ride_") && !test.canFreeze()))
            return Group.RIDE;
        if (Set.of("forest", "step", "shallow", "coast", "wall_contact",
                "attach_wall", "attach_ceiling").contains(id))
            return Group.ENVIRONMENT;
        // Checked before the moves test, so an id containing catch or throw is a derivation even
        // if it would also match bite, breath or discharge.
        if (id.contains("catch") || id.contains("throw")
                || id.equals("capture_player")) return Group.DERIVATIONS;
        if (id.endsWith("_area") || KhezuEntity.isBite(id)
                || KhezuEntity.isBreath(id) || KhezuEntity.isDischarge(id)
                || id.contains("leap") || id.equals("tail_sweep")
                || id.equals("roar")) return Group.MOVES;
        return Group.GENERAL;
    }

    @Override
    public String detail(Case test) {
        // Single ride_ clips get the diagnostic text; live ride cases get the ride text below.
        if (isDiagnostic(test.id()) && group(test) != Group.RIDE)
            return "单段动作或保持姿态，只供诊断；完整异常、死亡、捕获和御龙请点对应机制组。";
        // Live ride cases reach here, including ride_ mechanism ids that isDiagnostic also
        // matches.
        if (group(test) == Group.RIDE)
            return "空手靠近正常右键。方向键＋御龙移动键才正常移动；回避独立。"
                    + "前两撞完整后摇后20tick内回避继续，第三撞后结束；速度、时限为MC适配。";
        if (test.id().equals("status_flash"))
            return "走正式闪光入口；当前物种免疫配置应拒绝致盲，不照搬轰龙眩光动画。";
        // Default text for every case not caught above.
        return "真实碰撞／伤害／控制与恢复。受击者可受重力和击退，聊天报告结果；"
                + "同场景切项保留观察者位置和视角。";
    }

    /**
     * Fails fast with a NullPointerException if the registered type yields null, rather than
     * handing null to the session.
     */
    @Override public Mob spawn(ServerLevel level) {
        return Objects.requireNonNull(Mhr.KHEZU.get().m_20615_(level));
    }

    /**
     * Samples ceiling_catch at its impact frame with position zero, yaw 0 and surface angle 180,
     * the same argument order targetPosition uses, and takes the first box.
     */
    @Override public Arena arena(Case test) {
        AABB head = RigPoseLibrary.bounds(RigPoseLibrary.sample("ceiling_catch",
                KhezuActions.get("ceiling_catch").impact()),
                Vec3.f_82478_, 0, 180)[0];
        // Height is round(KhezuScale.world(7) minus the box's centre y plus 1), clamped to 6..24;
        // for example world(7) = 14 and a centre y of -3 gives 18, while a result of 30 would be
        // cut to 24.
        int height = Math.max(6, Math.min(24,
                (int) Math.round(KhezuScale.world(7) - head.m_82399_().f_82480_ + 1)));
        // Width 32 and depth 40 are the same for every case; only the height depends on the
        // sampled pose.
        return new Arena(32, height, 40);
    }

    /**
     * Throws ClassCastException if the session's actor is not a KhezuEntity; every session method
     * below relies on this cast.
     */
    private static KhezuEntity host(CreatureReview.Session session) {
        return (KhezuEntity) session.actor();
    }

    @Override
    public void prepare(CreatureReview.Session session) {
        // Every case starts facing yaw 0; ride_drop later turns the host to 180.
        var host = host(session);
        host.face(0);
        var level = session.level();
        // Clears two boolean game rules and makes two level calls with 6000, so every case starts
        // from the same world state.
        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
        level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
        level.m_8615_(6000);
        level.m_8606_(6000, 0, false, false);
        var id = session.test().id();
        // Per-scene host offsets are relative to the origin: coast puts the host 18 ahead and a
        // quarter block down, ride_coast 8 behind, shallow one block down.
        if (id.equals("coast")) host.m_146884_(session.origin().m_82520_(0, -.25, 18));
        if (id.equals("ride_coast")) host.m_146884_(session.origin().m_82520_(0, 0, -8));
        if (id.equals("shallow")) host.m_146884_(session.origin().m_82520_(0, -1, 0));
        if (id.equals("ride_drop")) {
            host.m_146884_(session.origin().m_82520_(0, 3, 18));
            host.face(180);
        }
        // Digs a 23 by 23 basin seven deep below the origin: the floor at depth -7 and the rim
        // where across or ahead is ±11 take one block type, the inside takes the other.
        if (id.equals("ride_water_wall")) {
            var base = BlockPos.m_274446_(session.origin());
            for (int across = -11; across <= 11; across++)
                for (int ahead = -11; ahead <= 11; ahead++)
                    for (int depth = -7; depth < 0; depth++) {
                        session.block(base.m_7918_(across, depth, ahead),
                                depth == -7 || Math.abs(across) == 11
                                        || Math.abs(ahead) == 11
                                        ? Blocks.f_50069_.m_49966_()
                                        : Blocks.f_49990_.m_49966_());
                    }
            // Then raises a wall 23 wide and 17 tall (heights -6 to 10) at 8 ahead, and starts the
            // host 17 behind the origin, 25 blocks short of that wall.
            for (int across = -11; across <= 11; across++)
                for (int height = -6; height <= 10; height++)
                    session.block(base.m_7918_(across, height, 8),
                            Blocks.f_50069_.m_49966_());
            host.m_146884_(session.origin().m_82520_(0, 0, -17));
        }
        // The wall is placed just past the host's pose reach, 57 wide and 18 tall; targetPosition
        // puts the target 3 beyond it, so the chase must meet the wall.
        if (session.test().id().equals("wall_contact")) {
            var base = BlockPos.m_274446_(session.origin());
            int distance = wallDistance(host);
            for (int horizontal = -28; horizontal <= 28; horizontal++)
                for (int height = 0; height < 18; height++)
                    session.block(base.m_7918_(horizontal, height, distance),
                            Blocks.f_50069_.m_49966_());
        }
        // Attached scenes must enter through reviewAttach; if it refuses, the case is aborted with
        // an exception instead of running unattached.
        if (attachedTest(session.test())) {
            // The scene's wall stands 10 ahead, past the wall probe's world(16) from the origin.
            if (session.test().scene() == Scene.WALL) host.m_146884_(session.origin().m_82520_(0, 0, 1));
            if (!host.reviewAttach(session.target()))
                throw new IllegalStateException("自动场地无法启动真实攀附入口");
        } else if (session.test().id().equals("fall") || session.test().id().endsWith("_air"))
            host.m_146884_(session.origin().m_82520_(0, 8, 0));
    }

    /**
     * Ride cases in wall or ceiling scenes are ridden, not attached, so they are excluded.
     */
    private static boolean attachedTest(Case test) {
        return (test.scene() == Scene.CEILING || test.scene() == Scene.WALL)
                && !test.id().startsWith("ride_");
    }

    @Override
    public boolean ready(CreatureReview.Session session) {
        // Expected attachment value is 2 for ceiling, 1 for wall and 0 for everything else.
        int expected = attachedTest(session.test())
                ? session.test().scene() == Scene.CEILING ? 2 : 1
                : 0;
        var host = host(session);
        // Returns false until the host's attachment matches, so this can be asked repeatedly while
        // attaching is still in progress.
        if (host.attachment() != expected) return false;
        if (expected != 0) {
            host.m_21557_(true);
            // Also requires the surface angle within 0.1 of expected times 90, that is 180 degrees
            // on a ceiling and 90 on a wall.
            return Math.abs(host.surfaceAngle(0) - expected * 90) < .1;
        }
        return true;
    }

    /**
     * Maps free-running case ids to the clip actually played: the three catch variants use
     * ceiling_catch and both attach cases use cling; any other id plays itself.
     */
    private static String action(Case test) {
        var id = test.id();
        return switch (id) {
            case "capture_player", "ceiling_throw", "ceiling_catch_fail" -> "ceiling_catch";
            case "attach_ceiling", "attach_wall" -> "cling";
            default -> id;
        };
    }

    @Override
    public Vec3 targetPosition(CreatureReview.Session session) {
        var host = host(session);
        var id = session.test().id();
        // Live ride targets follow the host's current position, 3 across and 2 back, not the
        // origin.
        if (id.startsWith("ride_") && !session.test().canFreeze())
            return host.m_20182_().m_82520_(3, 0, -2);
        if (id.equals("forest")) return session.origin().m_82520_(0, 0, 26);
        if (id.equals("step")) return session.origin().m_82520_(0, 3, 14);
        if (id.equals("shallow")) return session.origin().m_82520_(0, -1, 6);
        if (id.equals("coast")) return session.origin().m_82520_(0, 0, -8);
        // The discharge target stands KhezuScale.world(4) to the side of the origin.
        if (id.equals("discharge_area"))
            return session.origin().m_82520_(KhezuScale.world(4), 0, 0);
        // Samples tail_sweep 5 frames after its impact frame at the host's position and yaw, takes
        // box 7, and keeps the origin's height so the target stands on the ground under it.
        if (id.equals("tail_area")) {
            AABB tail = RigPoseLibrary.bounds(RigPoseLibrary.sample("tail_sweep",
                    KhezuActions.get("tail_sweep").impact() + 5), host.m_20182_(),
                    host.m_146908_(), 0)[7];
            return new Vec3(tail.m_82399_().f_82479_,
                    session.origin().f_82480_, tail.m_82399_().f_82481_);
        }
        if (Set.of("ambient", "fight_npc", "capture_complete", "death_complete",
                "rage_cycle").contains(id) || id.startsWith("status_"))
            return session.origin().m_82520_(0, 0, 8);
        if (id.equals("fight")) return session.origin().m_82520_(7, 0, 9);
        // The target stands 3 blocks behind the wall built in prepare, since both use
        // wallDistance.
        if (id.equals("wall_contact")) return session.origin().m_82520_(0, 0,
                wallDistance(host) + 3.0);
        if (id.equals("combat_turn")) return session.origin().m_82520_(-16, 0, -12);
        if (id.equals("ride")) return session.origin().m_82520_(0, 0, 4);
        if (id.startsWith("attach_")) return session.origin().m_82520_(0, 0, -8);
        // A frozen frame samples the case id itself; a free run samples the mapped clip, so
        // capture_player samples ceiling_catch.
        String action = session.frame() >= 0 ? id : action(session.test());
        var head = RigPoseLibrary.bounds(RigPoseLibrary.sample(action,
                KhezuActions.get(action).impact()), host.m_20182_(), host.m_146908_(),
                host.surfaceAngle(0))[0];
        // Box 0 of the sampled pose at its impact frame, lowered by half the target's m_20206_()
        // value.
        var position = head.m_82399_().m_82520_(0, -session.target().m_20206_() * .5, 0);
        // ceiling_catch_fail shifts the target 7 to the side in free runs so the catch misses.
        if (id.equals("ceiling_catch_fail") && session.frame() < 0)
            position = position.m_82520_(7, 0, 0);
        // Never placed below the origin's height, which keeps ceiling poses from putting the
        // target under the floor.
        if (position.f_82480_ < session.origin().f_82480_)
            position = new Vec3(position.f_82479_, session.origin().f_82480_, position.f_82481_);
        return position;
    }

    @Override
    public void start(CreatureReview.Session session) {
        var host = host(session);
        var id = session.test().id();
        // Every case first sends its detail text, then exactly one branch below applies and
        // returns.
        session.message(detail(session.test()));
        if (id.equals("ambient")) {
            host.reviewResume();
            host.m_21557_(false);
            host.m_6710_(null);
            return;
        }
        if (Set.of("fight_npc", "forest", "step", "shallow", "coast").contains(id)) {
            host.reviewResume();
            host.m_21557_(false);
            host.m_6710_(session.target());
            return;
        }
        if (id.startsWith("ride_") && !session.test().canFreeze()) {
            session.emptyHand();
            host.reviewResume();
            if (!host.hunt.tryReadyFromSpider())
                throw new IllegalStateException("正式待御龙入口拒绝");
            return;
        }
        // Area cases add three extra targets: 1.2 beyond the main target, 1.8 to its side as the
        // edge control, and 27 behind the origin as the out-of-range control; tick reports how
        // many were hit.
        if (id.endsWith("_area")) {
            var at = session.target().m_20182_();
            session.addTarget("相邻受击者", at.m_82520_(0, 0, 1.2));
            session.addTarget("边缘对照", at.m_82520_(1.8, 0, 0));
            session.addTarget("范围外对照", session.origin().m_82520_(0, 0, -27));
            host.reviewPlay(id.equals("discharge_area") ? "discharge" : "tail_sweep", -1);
            host.m_6710_(session.target());
            return;
        }
        if (id.equals("status_flash")) {
            host.reviewResume();
            host.m_21557_(false);
            // The burst point is 4 units out from m_146892_() along m_20154_(); the message then
            // prints what HunterToolEffects.remaining reports for the host.
            HunterToolEffects.burst(session.player(), HunterTools.Kind.FLASH,
                    host.m_146892_().m_82549_(host.m_20154_().m_82490_(4)), null);
            session.message("正式闪光剩余="
                    + HunterToolEffects.remaining(host) + "tick（奇怪龙应为0）");
            return;
        }
        if (Set.of("status_sleep", "status_paralysis", "status_stun").contains(id)) {
            var status = id.equals("status_sleep") ? StatusType.SLEEP
                    : id.equals("status_paralysis") ? StatusType.PARALYSIS
                    : StatusType.STUN;
            host.m_21557_(false);
            // Passes the status's own threshold as the amount, and aborts the case if
            // StatusEngine.add returns false.
            if (!StatusEngine.add(host, session.player(), status,
                    StatusEngine.threshold(host, status)))
                throw new IllegalStateException("正式异常入口拒绝");
            return;
        }
        if (id.equals("status_shock") || id.equals("status_pitfall")
                || id.equals("capture_complete")) {
            // capture_complete first sets the host to .15 of its m_21233_() figure, then traps,
            // then calls tranq twice.
            if (id.equals("capture_complete"))
                host.m_21153_(host.m_21233_() * .15F);
            if (!host.hunt.trap(session.player()))
                throw new IllegalStateException("正式陷阱入口拒绝");
            if (id.equals("status_pitfall"))
                session.message("当前两类陷阱共用拘束动作，本项只核查拘束和退出；落穴专用姿态尚未还原。");
            if (id.equals("capture_complete")) {
                host.hunt.tranq(session.player());
                host.hunt.tranq(session.player());
            }
            return;
        }
        // death_complete does nothing more here; tick deals the blow 20 ticks in.
        if (id.equals("death_complete")) {
            host.m_21557_(false);
            return;
        }
        if (id.equals("rage_cycle")) {
            host.reviewRage(true);
            return;
        }
        if (id.equals("fight")) {
            host.reviewResume();
            host.m_21557_(false);
            host.m_6710_(session.player());
            return;
        }
        if (id.equals("wall_contact") || id.equals("combat_turn")) {
            host.reviewResume();
            host.m_21557_(false);
            host.m_6710_(session.target());
            return;
        }
        if (id.equals("ride")) {
            session.emptyHand();
            host.reviewResume();
            if (!host.hunt.tryReadyFromSpider())
                throw new IllegalStateException("自动御龙准备未能进入待御龙状态");
            return;
        }
        // Fallback for action clips: a frame of 0 or more plays the raw id at that frame,
        // otherwise the mapped clip plays freely with the target set.
        String action = session.frame() >= 0 ? id : action(session.test());
        host.reviewPlay(action, session.frame());
        if (session.frame() < 0) host.m_6710_(session.target());
        // Only free-running ids ending in _air get this extra call, matching the 8-block lift in
        // prepare.
        if (session.frame() < 0 && id.endsWith("_air"))
            host.m_20242_(false);
    }

    @Override
    public void tick(CreatureReview.Session session) {
        var host = host(session);
        // Once m_6084_() is false no timed step below runs.
        if (!host.m_6084_()) return;
        var id = session.test().id();
        int tick = session.elapsed();
        // Each step fires only when elapsed equals its tick exactly: 20 for the death hit, 240 for
        // ending rage, 160 for the area report.
        if (id.equals("death_complete") && tick == 20)
            host.hurtPart(0, host.m_269291_().m_269075_(session.player()),
                    host.m_21233_() * 20);
        if (id.equals("rage_cycle") && tick == 240) {
            host.reviewRage(false);
            session.message("调试愤怒解除，检查同姿态恢复；自然怒值触发需另测。");
        }
        // Counts targets whose m_21223_() is below their m_21233_(), for example 2/4 when the main
        // and adjacent targets were hit but the edge and out-of-range controls were not.
        if (id.endsWith("_area") && tick == 160)
            session.message("实际扣血目标："
                    + session.targets().stream()
                    .filter(target -> target.m_21223_() < target.m_21233_()).count()
                    + "/" + session.targets().size() + "；范围外应无伤。");
    }

    /**
     * Called with a bare Mob, so it unwinds the grab and any ride before resuming, then clears the
     * navigation and the target.
     */
    @Override
    public void cancel(Mob actor) {
        var host = (KhezuEntity) actor;
        host.grab.release();
        host.hunt.exitRide();
        host.reviewResume();
        host.m_21557_(true);
        host.m_21573_().m_26573_();
        host.m_6710_(null);
    }

    /**
     * Volumes with no parts left fall back to 8; the reach is rounded up and 3 added, so a reach
     * of 9.2 gives 10 + 3 = 13.
     */
    private static int wallDistance(KhezuEntity host) {
        // Forward reach of the pose volumes, leaving out parts 3 to 6.
        return (int) Math.ceil(host.poseVolumes(0).stream()
                .filter(volume -> volume.part() != 3
                        && volume.part() != 4
                        && volume.part() != 5
                        && volume.part() != 6)
                .mapToDouble(volume -> volume.bounds().f_82293_ - host.m_20189_())
                .max().orElse(8)) + 3;
    }

    /**
     * Titles come from KhezuActions, so action cases show the registered title.
     */
    private static String title(String action) {
        return KhezuActions.title(action);
    }
}
