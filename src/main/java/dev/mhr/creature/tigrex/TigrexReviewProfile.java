/*
 * Registers the Tigrex review cases once, in the private constructor of a single shared instance,
 * and answers the review session's hooks for each case. Each case is keyed by its string id, which
 * also indexes the group, detail, move and turn tables. A session calls spawn, configureTarget,
 * prepare, targetPosition, start, then tick each step and cancel at the end. prepare edits
 * terrain, targetPosition places the target, start picks the behaviour and tick applies timed
 * damage and reports. Audit cases also keep per-actor floor and chunk-ticket state, which is
 * created in start, grown in tick and released in cancel.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Review cases and scene setup for the Tigrex. */
public final class TigrexReviewProfile implements CreatureReviewProfile {
    /**
     * The only instance; the constructor is private, so every case table below is built exactly
     * once.
     */
    public static final TigrexReviewProfile INSTANCE = new TigrexReviewProfile();

    /**
     * The order of this list is the registration order in the constructor, and cases() hands out
     * an immutable copy of it.
     */
    private final List<Case> cases = new ArrayList<>();
    /**
     * Keyed by case id, like details, moves and turnAngles. Registering an id twice would add a
     * second Case here but overwrite these map entries.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /**
     * The text shown by start through session.message; a later put for the same id replaces the
     * text written by add.
     */
    private final Map<String, String> details = new LinkedHashMap<>();
    /**
     * Holds the starting action for cases registered through move. Several ids share one action
     * (leap and leap_far, tail and tail_area, roar and roar_area), and start and targetPosition
     * look it up by id.
     */
    private final Map<String, TigrexEntity.Action> moves = new LinkedHashMap<>();
    /**
     * Signed degrees for the generated turn cases: negative for left, positive for right.
     */
    private final Map<String, Float> turnAngles = new LinkedHashMap<>();
    /**
     * Ticket type used to keep audit chunks loaded. It is keyed by the actor's UUID and ordered by
     * its string form; extendAuditFloor adds tickets at level 3 and cancel removes them with the
     * same level and UUID.
     */
    private static final TicketType<UUID> AUDIT_CHUNKS = TicketType.m_9462_("tigrex_combat_audit", Comparator.comparing(UUID::toString));
    /**
     * floor records every block position already counted or placed, and chunks records every chunk
     * that already has a ticket. Set.add returning false is what stops repeat work.
     */
    private static final class AuditArena { final Set<BlockPos> floor = new HashSet<>(); final Set<ChunkPos> chunks = new HashSet<>(); }
    /**
     * Keyed by the Tigrex UUID. start creates an entry for audit cases and cancel removes it;
     * extendAuditFloor does nothing while no entry exists.
     */
    private final Map<UUID, AuditArena> auditArenas = new HashMap<>();

    private TigrexReviewProfile() {
        add("idle", "待机", Group.GENERAL, Scene.GROUND, Mode.OBSERVE, "保持待机，核对足部和翼面；不自动连播。");
        add("ambient", "非战斗AI：散步与慢转身", Group.GENERAL, Scene.GROUND, Mode.OBSERVE, "启用真实无目标AI，不强制动作队列；有停留、散步、起停和慢转向。观察者自由走动，不锁视角。");
        add("run", "跑步：起步、循环与停步", Group.GENERAL, Scene.GROUND, Mode.OBSERVE, "源步频与真实位移一起播放，随后收步；观察者位置和视角不锁定。");
        add("combat_run", "攻击奔跑：全身接触与收步", Group.MOVES, Scene.GROUND, Mode.OBSERVE, "攻击性追跑使用全身扫掠，起步／循环／收步共用命中预算；普通跑步对照不带伤害。该项是独立接触演示，自然AI入口另见自然战斗。");
        add("fight", "玩家对战（生存）", Group.COMBAT, Scene.GROUND, Mode.PLAYER, "真实自然选招与伤害；自动切生存并补满生命，停止后恢复原模式。");
        add("natural", "自然战斗", Group.COMBAT, Scene.GROUND, Mode.OBSERVE, "真实AI对战受击生物，不是固定动作队列。");
        add("audit_static", "命中率：静止测试实体", Group.COMBAT, Scene.GROUND, Mode.OBSERVE, "普通村民不主动移动，保留受击位移和重力；统计完整自然选招，全部落空保留。");
        add("audit_zombie", "命中率：主动攻击僵尸", Group.COMBAT, Scene.GROUND, Mode.OBSERVE, "普通僵尸真实追击和近战；记录命中、控制进入保持解除及受控期间是否仍攻击。");
        add("rage_fight", "愤怒战斗", Group.COMBAT, Scene.GROUND, Mode.OBSERVE, "调试入口预置愤怒，之后走自然AI；不是正式怒值触发的替代证据。");
        add("turn", "慢转身", Group.GENERAL, Scene.GROUND, Mode.OBSERVE, "本物种源步伐与根转角，平静慢转。");
        add("quick_turn", "快转身", Group.GENERAL, Scene.GROUND, Mode.OBSERVE, "战斗快转不要求愤怒；实体转角只消费一次。");
        // Generates 2 speeds × 5 angles × 2 sides = 20 turn cases. For example, quick=true,
        // side=-1, angle=135 gives key quick_turn_left_135 with a stored angle of -135.
        for (boolean quick : List.of(false, true)) for (int angle : new int[] {30, 60, 90, 135, 180})
            for (int side : new int[] {-1, 1}) {
                String key = (quick ? "quick_turn_" : "turn_") + (side < 0 ? "left_" : "right_") + angle;
                add(key, (quick ? "快转身：" : "慢转身：") + (side < 0 ? "左" : "右") + angle + "度", Group.GENERAL,
                        Scene.GROUND, Mode.OBSERVE, "混合源0／90／180度步伐与根轨迹；同场景切项不移动观察者。");
                turnAngles.put(key, (float) (angle * side));
            }
        move("bite", "前咬连二连咬", TigrexEntity.Action.BITE_PREPARE, Group.DERIVATIONS);
        move("heavy", "二连咬", TigrexEntity.Action.HEAVY_PREPARE, Group.MOVES);
        move("check_bite", "试探咬：头颈判定", TigrexEntity.Action.CHECK_PREPARE, Group.MOVES);
        move("back_tail", "后扫尾：整尾判定", TigrexEntity.Action.BACK_TAIL, Group.MOVES);
        move("drift", "普通漂移", TigrexEntity.Action.DRIFT, Group.DERIVATIONS);
        move("drift_angry", "怒态漂移", TigrexEntity.Action.DRIFT_ANGRY, Group.DERIVATIONS);
        move("drift_attack", "漂移转接终结技", TigrexEntity.Action.DRIFT_ATTACK, Group.DERIVATIONS);
        move("drift_run", "漂移延续奔跑：全身判定", TigrexEntity.Action.DRIFT_RUN, Group.DERIVATIONS);
        move("drift_bite", "漂移后派生咬", TigrexEntity.Action.DRIFT_BITE, Group.DERIVATIONS);
        move("drift_tail", "漂移后派生大回旋", TigrexEntity.Action.DRIFT_TAIL, Group.DERIVATIONS);
        move("drift_stop", "漂移后急停", TigrexEntity.Action.DRIFT_STOP, Group.DERIVATIONS);
        move("drift_tired_straight", "疲劳龙车：直线失衡倒地", TigrexEntity.Action.DRIFT_TIRED_STRAIGHT, Group.DERIVATIONS);
        move("rush_bite", "龙车派生咬", TigrexEntity.Action.RUSH_BITE, Group.DERIVATIONS);
        move("rush_spin", "龙车派生大回旋", TigrexEntity.Action.RUSH_TAIL, Group.DERIVATIONS);
        move("rush_roar", "龙车派生吼叫", TigrexEntity.Action.RUSH_ROAR, Group.DERIVATIONS);
        move("rush_leap", "龙车派生飞扑", TigrexEntity.Action.RUSH_LEAP_PREPARE, Group.DERIVATIONS);
        move("drift_leap", "漂移派生飞扑", TigrexEntity.Action.RUSH_DRIFT_LEAP_PREPARE, Group.DERIVATIONS);
        move("rock_mr", "进阶推石", TigrexEntity.Action.ROCK_MR_PREPARE, Group.MOVES);
        move("slam_long", "远距下拍", TigrexEntity.Action.SLAM_LONG_PREPARE, Group.DERIVATIONS);
        move("rock_near", "近身推石：前肢与弹体", TigrexEntity.Action.ROCK_PREPARE, Group.MOVES);
        // Four close-range cases whose only difference is where targetPosition puts the target
        // relative to the actor.
        for (String side : List.of("feet", "left", "right", "back")) {
            String id = "position_" + side;
            String sideName = switch (side) { case "feet" -> "脚下"; case "left" -> "左侧"; case "right" -> "右侧"; default -> "背后"; };
            add(id, "近身AI：" + sideName, Group.COMBAT, Scene.GROUND, Mode.OBSERVE, "目标仅初始布置，之后真实转身、撤步、接近和选招；不固定观察者。");
        }
        move("rush", "龙车连携", TigrexEntity.Action.RUSH_PREPARE, Group.DERIVATIONS);
        move("tail", "大回旋", TigrexEntity.Action.TAIL, Group.MOVES);
        move("leap", "飞扑连携", TigrexEntity.Action.LEAP_PREPARE, Group.DERIVATIONS);
        move("leap_far", "飞扑：远距离拉近与落地", TigrexEntity.Action.LEAP_PREPARE, Group.DERIVATIONS);
        // These two puts come after move has written its shared detail, so they replace it for
        // leap and leap_far only.
        details.put("leap", "起跳、空中持续、真实触地、原作落地滑步及接招；最后一段下落仍检查真实接触，不以动画到时冒充落地。");
        details.put("leap_far", "目标摆在22格外；起跳时锁定方向和距离，检查抛物线拉近与落地滑步，不在空中追踪转向。");
        move("rock", "推石", TigrexEntity.Action.ROCK_PREPARE, Group.MOVES);
        move("slam", "下拍连携", TigrexEntity.Action.SLAM_PREPARE, Group.DERIVATIONS);
        move("backstep", "龙车后急停后撤", TigrexEntity.Action.BACKSTEP, Group.DERIVATIONS);
        move("roar", "吼叫", TigrexEntity.Action.ROAR_PREPARE, Group.MOVES);
        move("tail_area", "大回旋：多目标范围与外圈对照", TigrexEntity.Action.TAIL, Group.MOVES);
        move("roar_area", "吼叫：伤害与声压范围对照", TigrexEntity.Action.ROAR_PREPARE, Group.MOVES);
        add("flash", "闪光弹：正面命中与恢复", Group.STATUS, Scene.GROUND, Mode.OBSERVE, "真实闪光工具爆发、正面与遮挡判定；不手工添加控制效果。");
        add("flash_back", "闪光弹：背面无效对照", Group.STATUS, Scene.GROUND, Mode.OBSERVE, "在轰龙身后爆发，核对视角限制；没有硬直是本项预期。");
        add("bite_far", "前咬落空：远距不接二连咬", Group.DERIVATIONS, Scene.GROUND, Mode.OBSERVE, "远距真实目标，检查前咬结束后不无条件接近身派生。");
        add("wall", "撞墙急停", Group.ENVIRONMENT, Scene.WALL, Mode.OBSERVE, "真实龙车撞实心墙，检查中间路径阻挡和命中窗关闭。");
        add("rush_step", "龙车：两格上坡", Group.ENVIRONMENT, Scene.GROUND, Mode.OBSERVE, "真实两格高台，核对自动上坡；三格及以上不能当普通台阶穿过去。");
        add("rush_drop", "龙车：两格下坡", Group.ENVIRONMENT, Scene.GROUND, Mode.OBSERVE, "有真实下层地面的两格落差，核对连续下坡与落地，不瞬移。");
        add("rush_cliff", "龙车：悬崖急停", Group.ENVIRONMENT, Scene.GROUND, Mode.OBSERVE, "三格落差对照，龙车和收招都应留在崖边，不继续冲出去。");
        add("fang", "石柱卡牙", Group.ENVIRONMENT, Scene.GROUND, Mode.OBSERVE, "本会话放置标签内的独立砂岩墙柱；真实龙车撞柱，不强制播放卡牙。");
        // One ground status case each for sleep, paralysis and stun; start sends all three to
        // ailment with their own id.
        for (String state : List.of("sleep", "paralysis", "stun")) add(state, switch(state){case "sleep" -> "睡眠：进入与恢复"; case "paralysis" -> "麻痹：进入与恢复"; default -> "眩晕：倒地与恢复";}, Group.STATUS, Scene.GROUND, Mode.OBSERVE, "共享异常积蓄触发和持续计时，不直接换动画。");
        add("trap", "陷阱：触发与脱出", Group.STATUS, Scene.GROUND, Mode.OBSERVE, "走当前正式捕获陷阱入口；落穴／电陷阱差别及异常组合尚未完成原作语义核对。");
        add("capture", "捕获：濒死＋陷阱＋麻醉", Group.STATUS, Scene.GROUND, Mode.OBSERVE, "预置低血量后使用正式陷阱与两次麻醉，保留捕获后的奖励交互。");
        add("left_claw", "左爪受击：破坏与连续硬直", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE, "间隔施加正式部位伤害；左侧独立累计，不手写破坏标记。");
        add("right_claw", "右爪受击：破坏与连续硬直", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE, "间隔施加正式部位伤害；右侧独立累计，不继承左侧计数。");
        add("leg", "后腿受击：第三次硬直倒地", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE, "正式腿部伤害，观察间隔硬直与击倒保护；不是每帧强制倒地。");
        add("interrupt", "前咬起手中受击打断", Group.REACTIONS, Scene.GROUND, Mode.OBSERVE, "在实际前咬起手施加部位伤害，检查旧攻击与事件取消。");
        // death_status starts paralysis and death_attack starts a bite; all four are then killed
        // by the same timed hit in tick.
        for (String state : List.of("death", "death_attack", "death_trap", "death_status"))
            add(state, switch(state){case "death_attack" -> "攻击中死亡"; case "death_trap" -> "陷阱中死亡"; case "death_status" -> "异常中死亡"; default -> "死亡：完整动作后掉落";}, Group.REACTIONS, Scene.GROUND, Mode.OBSERVE, "正式致死伤害，死亡动画结束后一次地面掉落，不需要剥取；重播创建新演员。");
        add("rage", "愤怒展示", Group.STATES, Scene.GROUND, Mode.OBSERVE, "调试预置：怒态→维持→解除；使用本物种独立怒纹页，不全身自发光。");
        add("rage_damage", "真实受击触发愤怒", Group.STATES, Scene.GROUND, Mode.OBSERVE, "正式部位伤害累计怒值；检查状态同步与咆哮，不直接置怒态。");
        add("fatigue", "疲劳：进入与恢复", Group.STATES, Scene.GROUND, Mode.OBSERVE, "共享耐力消耗触发疲劳；具体形态及恢复仍待人工审核。");
        add("forest", "森林：绕树追击", Group.ENVIRONMENT, Scene.FOREST, Mode.OBSERVE, "使用真实导航追击树后目标，不瞬移或拆树。");
        add("ledge", "高低差：接近与落地", Group.ENVIRONMENT, Scene.LEDGE, Mode.OBSERVE, "三格台阶目标，检查地形导航与离地／落地恢复。");
        add("shallow", "浅水：移动与战斗", Group.ENVIRONMENT, Scene.SHALLOW_WATER, Mode.OBSERVE, "真实水体与目标；场地存在不等于水域动作已经验收。");
        add("coast", "海岸：深水到岸边", Group.ENVIRONMENT, Scene.COAST, Mode.OBSERVE, "从本会话深水区域追向岸边，核对安全受阻／恢复，不新增游泳能力。");
        add("ride", "御龙", Group.RIDE, Scene.GROUND, Mode.PLAYER, "已准备空手与近身位置，请正常右键。方向键＋当前绑定的御龙移动键才平移；回避和冲撞独立。");
        add("ride_evade", "御龙：四向回避动作", Group.RIDE, Scene.GROUND, Mode.PLAYER, "正常右键御龙后，分别按前后左右方向＋回避键，检查原片段与位移一致；回避不再播放跑步，动作中不能连按覆盖。未按方向默认后撤。");
        add("ride_wall", "御龙撞墙", Group.RIDE, Scene.WALL, Mode.PLAYER, "前两次撞墙先完整播放撞击恢复动作，再在窗口内按御龙回避键恢复；提前按回避、攻击或终结不能跳过后摇、不扣回避次数。第三次撞墙或窗口超时结束。");
        add("ride_coast", "御龙：海岸与上岸", Group.RIDE, Scene.COAST, Mode.PLAYER, "正常骑乘后自主进入水域与上岸，检查移动许可、镜头和步频。");
        add("ride_ledge", "御龙：三格台阶跳跃", Group.RIDE, Scene.LEDGE, Mode.PLAYER, "正常骑乘与MOVE移动；核对起跳、越过实体障碍、落地和恢复，不瞬移登台。");
        add("ride_ledge_four", "御龙：四格台阶跳跃", Group.RIDE, Scene.STEP, Mode.PLAYER, "四格可达平台；上方有障碍或过高时安全停下，不反复穿墙跳跃。");
        add("ride_drop", "御龙：下坡与悬崖落地", Group.RIDE, Scene.GROUND, Mode.PLAYER, "前方三格落差；自行驶下或在边缘停止，检查重力落地与恢复移动。");
        add("ride_drop_one", "御龙：一格下行不播落地", Group.RIDE, Scene.GROUND, Mode.PLAYER, "真实一格落差：保持行走步频与重力，不触发跳落、长落地或吼叫；可自由转向往返。");
        add("ride_step_one", "御龙：一格上行对照", Group.RIDE, Scene.GROUND, Mode.PLAYER, "一格台阶保持普通行走；与三格起跳项分别测试，不能一律跳跃或一律自动抬高。");
        add("ride_blocked", "御龙：受阻跳跃与换向", Group.RIDE, Scene.STEP, Mode.PLAYER, "高台上方加实体顶棚；不可达时停止重复跳，换方向仍能移动。");
        add("ride_water_wall", "御龙：水中三次撞墙", Group.RIDE, Scene.WALL, Mode.PLAYER, "真实浅水和墙体，开光影与碰撞显示检查三次冲撞、回避恢复及退出。");
    }

    /**
     * Every case goes through here, so groups and details always have an entry for each registered
     * id.
     */
    private void add(String id, String title, Group group, Scene scene, Mode mode, String detail) { cases.add(new Case(id, title, scene, mode, -1, 0)); groups.put(id, group); details.put(id, detail); }
    /**
     * Move cases are always ground scenes in observe mode with one shared detail; recording the
     * action lets start launch it and targetPosition simulate it.
     */
    private void move(String id, String title, TigrexEntity.Action action, Group group) { add(id, title, group, Scene.GROUND, Mode.OBSERVE, "真实招式与受击目标；按运行阶段接招。攻略推导的条件仍属候选，不表示外部回调完整复现。"); moves.put(id, action); }
    @Override public String id() { return "tigrex"; }
    @Override public String title() { return "轰龙"; }
    @Override public List<Case> cases() { return List.copyOf(cases); }
    @Override public Group group(Case test) { return groups.get(test.id()); }
    @Override public String detail(Case test) { return details.get(test.id()); }
    /**
     * Audit cases get a larger arena, 48 instead of 32. start reads its radius() to size the
     * initial floor square.
     */
    @Override public Arena arena(Case test) { return new Arena(test.id().startsWith("audit_") ? 48 : 32, 18, 40); }
    @Override public boolean floatingTarget(Case test) { return false; }
    @Override public boolean preserveViewOnReplay() { return true; }
    /**
     * Only audit_zombie uses a separate entity type; requireNonNull turns a failed creation into
     * an exception rather than a null target.
     */
    @Override public LivingEntity createTarget(ServerLevel level, Case test) { return test.id().equals("audit_zombie") ? Objects.requireNonNull(EntityType.f_20501_.m_20615_(level)) : CreatureReviewProfile.super.createTarget(level, test); }
    @Override public void configureTarget(LivingEntity target, Case test) {
        if (target instanceof Mob mob) mob.m_21557_(false);
        // The attribute held in speed is zeroed for every case except audit_zombie, and skipped
        // when the target lacks it.
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_); if (speed != null && !test.id().equals("audit_zombie")) speed.m_22100_(0);
        if (test.id().equals("audit_zombie")) target.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42472_));
        // Audit targets get 5000 through the same two calls that start applies to the Tigrex.
        if (test.id().startsWith("audit_")) { target.m_21051_(Attributes.f_22276_).m_22100_(5000); target.m_21153_(5000); }
    }
    /**
     * The persistent flag is set before the session places the entity, so it is already present
     * when the entity is added to the level.
     */
    @Override public Mob spawn(ServerLevel level) { TigrexEntity entity = Objects.requireNonNull(TigrexModule.ENTITY.get().m_20615_(level)); entity.getPersistentData().m_128379_("MhrTigrexManualSpawn", true); return entity; }

    /**
     * Casts the session actor; any actor that is not a TigrexEntity throws ClassCastException.
     */
    private static TigrexEntity host(CreatureReview.Session session) { return (TigrexEntity) session.actor(); }
    /**
     * Runs before targetPosition and start, so the moved actor position and the placed blocks are
     * already in place when the target is positioned. Each check is independent and several may
     * apply to one id.
     */
    @Override public void prepare(CreatureReview.Session session) {
        TigrexEntity entity = host(session);
        if (session.test().id().equals("forest")) entity.m_146884_(session.origin().m_82520_(0, 0, -10));
        if (Set.of("run", "combat_run").contains(session.test().id())) entity.m_146884_(session.origin().m_82520_(0, 0, -12));
        if (session.test().id().equals("ride_drop")) prepareRushTerrain(session, -3);
        if (session.test().id().equals("ride_drop_one")) prepareRushTerrain(session, -1);
        if (session.test().id().equals("ride_step_one")) prepareRushTerrain(session, 1);
        // Fills a 21 × 17 area (x −10..10, z −7..9) at the origin's block level with the same
        // block.
        if (session.test().id().equals("ride_water_wall")) for (int x = -10; x <= 10; x++) for (int z = -7; z < 10; z++) session.block(BlockPos.m_274446_(session.origin()).m_7918_(x, 0, z), Blocks.f_49990_.m_49966_());
        // Builds a four-high slab over x −8..8, z 8..24, plus a roof layer at y 6. This leaves a
        // two-block gap at y 4 and 5 above the slab.
        if (session.test().id().equals("ride_blocked")) for (int x = -8; x <= 8; x++) for (int z = 8; z <= 24; z++) { for (int y = 0; y < 4; y++) session.block(BlockPos.m_274446_(session.origin()).m_7918_(x, y, z), Blocks.f_50069_.m_49966_()); session.block(BlockPos.m_274446_(session.origin()).m_7918_(x, 6, z), Blocks.f_50069_.m_49966_()); }
        // The dy chosen here must match the height offset in targetPosition: step +2, drop −2,
        // cliff −3.
        if (Set.of("rush_step", "rush_drop", "rush_cliff").contains(session.test().id())) prepareRushTerrain(session, session.test().id().equals("rush_step") ? 2 : session.test().id().equals("rush_drop") ? -2 : -3);
        // Same four-high slab as ride_blocked but without the roof, with the actor pulled back to
        // z −6.
        if (session.test().id().equals("ride_ledge_four")) { entity.m_146884_(session.origin().m_82520_(0,0,-6)); for (int x=-8;x<=8;x++) for (int z=8;z<=24;z++) for (int y=0;y<4;y++) session.block(BlockPos.m_274446_(session.origin()).m_7918_(x,y,z), Blocks.f_50069_.m_49966_()); }
        if (session.test().id().equals("coast")) entity.m_146884_(session.origin().m_82520_(0,0,18));
        // Five ten-high columns at x −4, −2, 0, 2 and 4, all at z 16.
        if (session.test().id().equals("fang")) for (int x = -4; x <= 4; x += 2) for (int y = 0; y < 10; y++) session.block(BlockPos.m_274446_(session.origin()).m_7918_(x, y, 16), Blocks.f_50613_.m_49966_());
    }
    /**
     * Checks run in order and the first match wins. Ids not matched here fall through to the move
     * simulation or the default eight blocks ahead.
     */
    @Override public Vec3 targetPosition(CreatureReview.Session session) {
        String id = session.test().id();
        // Measured from the actor, which prepare already moved to z −12, so the target ends at
        // origin z −4.
        if (Set.of("run", "combat_run").contains(id)) return host(session).m_20182_().m_82520_(0, 0, 8);
        if (id.equals("drift_run")) return session.origin().m_82520_(0, 0, 20);
        // Offsets are added to the actor's position: +5 x for left, −5 x for right, −6 z for back,
        // and 1 z in front for feet.
        if (id.startsWith("position_")) return host(session).m_20182_().m_82549_(switch(id){case "position_left" -> new Vec3(5, 0, 0); case "position_right" -> new Vec3(-5, 0, 0); case "position_back" -> new Vec3(0, 0, -6); default -> new Vec3(0, 0, 1);});
        // Takes only the horizontal part of rockOrigin and puts it at the origin's height.
        if (id.equals("rock_near")) return host(session).rockOrigin().m_82542_(1, 0, 1).m_82520_(0, session.origin().f_82480_, 0);
        if (Set.of("rush_step", "rush_drop", "rush_cliff").contains(id)) return session.origin().m_82520_(0, id.equals("rush_step") ? 2 : id.equals("rush_drop") ? -2 : -3, 26);
        // Every id starting with ride puts the target under the L_hand bone's horizontal position,
        // at origin height.
        if (id.startsWith("ride")) return host(session).bonePoint("L_hand", new Vector3f(), 0).m_82542_(1, 0, 1).m_82520_(0, session.origin().f_82480_, 0);
        if (id.equals("coast")) return session.origin().m_82520_(0,0,-10);
        if (id.equals("ledge")) return session.origin().m_82520_(0, 3, 20);
        if (Set.of("rush", "wall", "fang", "forest", "bite_far").contains(id)) return session.origin().m_82520_(0, 0, 26);
        if (id.equals("rock")) return session.origin().m_82520_(0,0,18);
        if (id.equals("leap")) return session.origin().m_82520_(0,0,14);
        if (id.equals("leap_far")) return session.origin().m_82520_(0,0,22);
        TigrexEntity.Action action = moves.get(id);
        if (action != null && !id.equals("backstep")) {
            // Follow up to five chained phases and place the target at the first hit volume that reaches the origin line.
            String first = action.clip;
            Vec3 travel = Vec3.f_82478_;
            float yaw = 0;
            // Runs at most five phases, starting from the action's clip and following
            // TigrexBehavior.next; a null next clip ends the chain early.
            for (int phase = 0; phase < 5 && first != null; phase++, first = TigrexBehavior.next(first)) {
                TigrexBehavior.Phase sample = TigrexBehavior.phase(first);
                // Each combat window is sampled at 13 evenly spaced points, p/12 of the way from
                // its start to its end. The result is divided by 20 to give the time passed to the
                // rig.
                for (CombatRigProfile.Window window : host(session).combatRig().windows(first)) for (int p = 0; p <= 12; p++) {
                    double tick = (TigrexStrikes.start(first, window) + (TigrexStrikes.end(first, window) - TigrexStrikes.start(first, window)) * p / 12) / 20;
                    // Root motion is taken only for phases that move the root. It is then rotated
                    // by 180 − yaw and scaled so that the local offset becomes a world offset.
                    Vector3f root = TigrexBehavior.movesRoot(first) ? TigrexEntity.RIG.rootDelta(TigrexBehavior.travelSource(first, sample.source()), 0, tick, sample.loop(), false) : new Vector3f();
                    new org.joml.Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).scale(TigrexEntity.SCALE).transformDirection(root);
                    // For drift_run, only the length of the root motion is kept, laid along the
                    // current yaw heading.
                    if (first.equals("drift_run")) { Vec3 v = Vec3.m_82498_(0, yaw).m_82490_(root.length()); root.set((float) v.f_82479_, 0, (float) v.f_82481_); }
                    // The candidate pose origin is the session origin, plus travel from finished
                    // phases, plus this sample's in-phase root offset.
                    Vec3 origin = session.origin().m_82549_(travel).m_82520_(root.x, 0, root.z);
                    float angle = yaw + (TigrexBehavior.movesRoot(first) ? TigrexEntity.RIG.rootTurn(sample.source(), 0, tick, false) : 0);
                    Matrix4f[] matrices = TigrexEntity.RIG.entitySpace(TigrexEntity.RIG.matrices(TigrexEntity.RIG.sampleRuntime(sample.source(), tick, sample.loop(), false)), angle, TigrexEntity.SCALE);
                    List<CombatVolume> volumes = TigrexCombatRig.pose(origin, matrices).selected(host(session).combatRig(), window.shapes(), host(session)::combatPartEnabled);
                    if (volumes.isEmpty()) continue;
                    boolean tail = id.equals("tail") || id.equals("tail_area");
                    // Keeps volumes whose center x is at most the origin x + 0.01 and whose
                    // vertical span overlaps origin y to y + 1.8. For tail cases only part 6
                    // counts, and the volume chosen is the one with the largest m_82557_ value
                    // from the pose origin. Other cases choose the lowest volume.
                    var hit = volumes.stream().filter(v -> !tail || v.part() == 6).filter(b -> b.bounds().m_82399_().f_82479_ <= session.origin().f_82479_ + 0.01).filter(b -> b.bounds().f_82289_ < session.origin().f_82480_ + 1.8 && b.bounds().f_82292_ > session.origin().f_82480_).min(Comparator.comparingDouble(b -> tail ? -b.bounds().m_82399_().m_82557_(origin) : b.bounds().f_82289_));
                    // The center is returned at origin height only if it lies inside
                    // session.volume(); otherwise sampling goes on.
                    if (!hit.isEmpty()) { var bounds = hit.orElseThrow().bounds(); Vec3 point = new Vec3(bounds.m_82399_().f_82479_, session.origin().f_82480_, bounds.m_82399_().f_82481_); if (session.volume().m_82390_(point)) return point; }
                }
                // Once a phase is done, its full root travel and turn carry over so the next phase
                // starts from the right place and heading.
                if (TigrexBehavior.movesRoot(first)) { double duration = TigrexEntity.RIG.duration(sample.source()); Vector3f root = TigrexEntity.RIG.rootDelta(TigrexBehavior.travelSource(first, sample.source()), 0, duration, sample.loop(), false); new org.joml.Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).scale(TigrexEntity.SCALE).transformDirection(root); if (first.equals("drift_run")) { Vec3 v = Vec3.m_82498_(0, yaw).m_82490_(root.length()); root.set((float) v.f_82479_, 0, (float) v.f_82481_); } travel = travel.m_82520_(root.x, 0, root.z); yaw += TigrexEntity.RIG.rootTurn(sample.source(), 0, duration, false); }
            }
            // No sampled volume qualified, so the fallback is eight blocks ahead; backstep and ids
            // that are not moves get the same point.
            return session.origin().m_82520_(0, 0, 8);
        }
        return session.origin().m_82520_(0,0,8);
    }
    /**
     * Sets the target and posts the case detail before dispatching. Most branches return, but the
     * _area branch falls through to the move lookup.
     */
    @Override public void start(CreatureReview.Session session) {
        TigrexEntity entity = host(session);
        String id = session.test().id(); entity.m_6710_(session.target()); session.message(detail(session.test()));
        // The initial square of (2r + 1)² floor positions is only recorded, not placed. This makes
        // extendAuditFloor skip it; with r = 48 that is 97 × 97 = 9409 positions.
        if (id.startsWith("audit_")) {
            entity.m_21051_(Attributes.f_22276_).m_22100_(5000); entity.m_21153_(5000);
            if (session.target() instanceof Mob mob && id.equals("audit_zombie")) mob.m_6710_(entity);
            AuditArena arena = new AuditArena(); BlockPos floor = BlockPos.m_274446_(session.origin()).m_7495_(); int radius = arena(session.test()).radius();
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) arena.floor.add(floor.m_7918_(x, 0, z));
            // The arena is stored before the audit begins so that tick and cancel can find it
            // under the actor's UUID.
            auditArenas.put(entity.m_20148_(), arena); TigrexCombatAudit.start(entity, session.target()); entity.reviewAttack(TigrexEntity.Action.IDLE); entity.m_21557_(false); return;
        }
        // Generated turns aim at the current yaw plus the stored signed angle, and the quick_
        // prefix selects the quick form.
        if (turnAngles.containsKey(id)) { entity.beginTurn(entity.m_146908_() + turnAngles.get(id), id.startsWith("quick_")); return; }
        if (id.equals("run")) { entity.reviewRun(); return; }
        if (id.equals("combat_run")) { entity.reviewRun(true); return; }
        if (id.equals("ambient")) { entity.reviewAttack(TigrexEntity.Action.IDLE); entity.m_6710_(null); entity.m_21557_(false); return; }
        // Adds side targets at ±0.9 x around the main target and a control target at origin z −28;
        // roar_area adds a fourth at −4 x. Both _area ids are also moves, so the attack starts
        // just below.
        if (id.endsWith("_area")) {
            Vec3 center = session.target().m_20182_(); session.addTarget("近侧受击者", center.m_82520_(-0.9, 0, 0)); session.addTarget("远侧受击者", center.m_82520_(0.9, 0, 0)); session.addTarget("范围外对照", session.origin().m_82520_(0, 0, -28));
            if (id.equals("roar_area")) session.addTarget("声压对照", center.m_82520_(-4, 0, 0));
            session.message(session.targets().size() + "个独立目标；聊天分别报告真实扣血、控制与解除。范围外目标应无伤，吼叫另有侧方声压对照。");
        }
        // The burst point is 5 units along m_20154_ from m_146892_, or −5 for flash_back, which
        // puts it on the opposite side. The remaining flash time is read right after the burst.
        if (id.startsWith("flash")) { entity.reviewAttack(TigrexEntity.Action.IDLE); entity.m_21557_(false); Vec3 point = entity.m_146892_().m_82549_(entity.m_20154_().m_82490_(id.equals("flash_back") ? -5 : 5)); HunterToolEffects.burst(session.player(), HunterTools.Kind.FLASH, point, null); session.message("正式闪光状态=" + HunterToolEffects.remaining(entity) + " ticks；正面有效时检查受光硬直→失去目标搜索→解除甩头，不应只停住。"); return; }
        TigrexEntity.Action selected = moves.get(id);
        if (selected != null) { entity.reviewAttack(selected); return; }
        if (id.startsWith("position_")) { entity.reviewAttack(TigrexEntity.Action.IDLE); entity.m_21557_(false); return; }
        // Plain turn and quick_turn pass a fixed 100, not an offset from the current yaw as the
        // generated turns do.
        switch (id) {
            case "fight", "natural", "forest", "ledge", "shallow", "coast" -> { entity.reviewAttack(TigrexEntity.Action.IDLE); entity.m_21557_(false); }
            case "rage_fight" -> { entity.reviewEnraged(true); entity.m_21557_(false); }
            case "turn", "quick_turn" -> entity.beginTurn(100, id.equals("quick_turn"));
            case "wall", "fang", "rush_step", "rush_drop", "rush_cliff" -> entity.reviewAttack(TigrexEntity.Action.RUSH_PREPARE);
            case "bite_far", "interrupt", "death_attack" -> entity.reviewAttack(TigrexEntity.Action.BITE_PREPARE);
            case "sleep","paralysis","stun" -> ailment(session, id);
            case "death_status" -> ailment(session, "paralysis");
            case "trap", "death_trap", "capture" -> {
                // Health is set to 0.15 of m_21233_ before trapping. A refused trap throws, and
                // capture then applies tranq twice.
                if(id.equals("capture")) entity.m_21153_(entity.m_21233_()*0.15F);
                if(!entity.trap(session.player())) throw new IllegalStateException("正式陷阱入口拒绝触发");
                if(id.equals("capture")){ entity.tranq(session.player()); entity.tranq(session.player()); }
            }
            case "rage" -> entity.reviewEnraged(true);
            // Exerts an amount equal to the stamina currently reported, then starts the tired
            // action.
            case "fatigue" -> { StatusEngine.exert(entity, StatusEngine.stamina(entity)); entity.reviewAttack(TigrexEntity.Action.TIRED); }
            case "ride", "ride_evade", "ride_wall", "ride_coast", "ride_ledge", "ride_ledge_four", "ride_drop", "ride_drop_one", "ride_step_one", "ride_blocked", "ride_water_wall" -> {
                // The player's hand is emptied before the ride entry is tried; a refusal throws
                // instead of leaving the case half set up.
                session.emptyHand();
                if(!entity.riding.tryReadyFromLaunch(session.player())) throw new IllegalStateException("正式待御龙入口拒绝触发");
            }
            default -> entity.reviewAttack(TigrexEntity.Action.IDLE);
        }
    }
    /**
     * Maps sleep and paralysis directly, and any other id to STUN. It adds exactly the threshold
     * amount for that type and throws if StatusEngine.add refuses.
     */
    private static void ailment(CreatureReview.Session session, String id) {
        StatusType type = switch(id){case "sleep" -> StatusType.SLEEP; case "paralysis" -> StatusType.PARALYSIS; default -> StatusType.STUN;};
        TigrexEntity entity=host(session); if(!StatusEngine.add(entity,session.player(),type,StatusEngine.threshold(entity,type))) throw new IllegalStateException("正式异常入口拒绝："+id);
    }
    /**
     * Accepts dy of 1, −1, 2, −2 or −3 only, and shapes x −12..12, z 12..31 ahead of the origin.
     * Raising stacks dy blocks from the origin level. Lowering clears y −1 down to dy and lays a
     * floor at dy − 1; for example, dy = −2 clears −1 and −2 and floors −3, so the standing height
     * is origin −2, as in targetPosition.
     */
    public static void prepareRushTerrain(CreatureReview.Session session, int dy) {
        if (dy != 1 && dy != -1 && dy != 2 && dy != -2 && dy != -3) throw new IllegalArgumentException("Unsupported review slope");
        BlockPos origin = BlockPos.m_274446_(session.origin());
        for (int x = -12; x <= 12; x++) for (int z = 12; z <= 31; z++) {
            if (dy > 0) for (int y = 0; y < dy; y++) session.block(origin.m_7918_(x, y, z), Blocks.f_50069_.m_49966_());
            else { for (int y = -1; y >= dy; y--) session.block(origin.m_7918_(x, y, z), Blocks.f_50016_.m_49966_()); session.block(origin.m_7918_(x, dy - 1, z), Blocks.f_50069_.m_49966_()); }
        }
    }
    /**
     * Does nothing once m_6084_ is false; t counts the session's elapsed ticks and drives every
     * timed step below.
     */
    @Override public void tick(CreatureReview.Session session) {
        TigrexEntity entity = host(session); if (!entity.m_6084_()) return; String id = session.test().id(); int t = session.elapsed();
        // Every 10 ticks the floor is extended, and the zombie is pointed at the Tigrex again
        // every tick. The audit is stopped if either entity drops 0.2 below origin height;
        // otherwise it ticks and reports every 100 ticks.
        if (id.startsWith("audit_")) { if (t % 10 == 0) extendAuditFloor(session); if (session.target() instanceof Mob mob && id.equals("audit_zombie")) mob.m_6710_(entity); TigrexCombatAudit audit = TigrexCombatAudit.get(entity); if (audit != null) if (entity.m_20186_() < session.origin().f_82480_ - 0.2 || session.target().m_20186_() < session.origin().f_82480_ - 0.2) { TigrexCombatAudit.stop(entity); session.message("场地不再是平地，本次统计无效；请重播，不把掉出场地当成平地命中率。"); } else { audit.tick(); if (t % 100 == 0) session.message(audit.report()); } }
        // Four fixed snapshots, at ticks 10, 100, 180 and 245, report the remaining flash time and
        // the current flash action.
        if (id.equals("flash") && (t==10||t==100||t==180||t==245)) { int left=HunterToolEffects.remaining(entity); String action=switch(entity.action()){case FLASH_START -> "受光硬直"; case FLASH_HOLD -> "失明搜索"; case FLASH_END -> "解除甩头"; default -> "已退出反应／被其他状态接管";}; session.message("闪光：剩余="+left+"刻，动作="+action); }
        // At tick 160, counts targets whose m_21223_ is below m_21233_, including the out-of-range
        // control.
        if (id.endsWith("_area") && t==160){ long hit=session.targets().stream().filter(e->e.m_21223_()<e.m_21233_()).count(); session.message("范围检查："+hit+"/"+session.targets().size()+" 个目标实际扣血；请分别检查近侧和范围外对照，不把播放特效算命中。"); }
        if (id.equals("rage") && t == 240) { entity.reviewEnraged(false); session.message("调试怒态已解除；检查原图页恢复。"); }
        // At tick 40, every death case takes a part-0 hit of ten times m_21233_ at the head bone.
        if (id.startsWith("death") && t == 40) entity.hurtContact(entity.m_269291_().m_269075_(session.player()), entity.m_21233_() * 10, 0, entity.bonePoint("head", new Vector3f(), 0));
        // Ticks 25, 50, 75 and 100 give four part-1 hits of 0.12 × m_21233_ at the body bone.
        if (id.equals("rage_damage") && t > 10 && t <= 110 && t % 25 == 0) entity.hurtContact(entity.m_269291_().m_269075_(session.player()), entity.m_21233_() * 0.12F, 1, entity.bonePoint("body", new Vector3f(), 0));
        boolean limb = Set.of("left_claw", "right_claw", "leg").contains(id);
        // The && tests bind before ||. Limb cases are hit at t = 20, 140, … up to 740, seven hits
        // in all, and interrupt is hit once at t = 8. Part 3 uses R_hand, part 4 uses L_foot, and
        // part 2 (left_claw and interrupt) uses L_hand.
        if (limb && t % 120 == 20 && t < 760 || id.equals("interrupt") && t == 8) { int part = id.equals("right_claw") ? 3 : id.equals("leg") ? 4 : 2; String bone = part == 3 ? "R_hand" : part == 4 ? "L_foot" : "L_hand"; boolean accepted = entity.hurtContact(entity.m_269291_().m_269075_(session.player()), 130, part, entity.bonePoint(bone, new Vector3f(), 0)); session.message("正式部位伤害" + (accepted ? "已结算" : "被当前保护拒绝") + "；破坏标记=" + entity.brokenParts()); }
    }
    /**
     * Around both the actor and the target, this adds a chunk ticket once per chunk and places
     * floor blocks one below origin height. The square is 81 × 81, clipped to 47 blocks of the
     * origin in x and z; positions already in arena.floor are skipped.
     */
    private void extendAuditFloor(CreatureReview.Session session) {
        TigrexEntity entity = host(session); AuditArena arena = auditArenas.get(entity.m_20148_()); if (arena == null) return; int y = (int)Math.floor(session.origin().f_82480_) - 1;
        for (Vec3 point : List.of(entity.m_20182_(), session.target().m_20182_())) {
            ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(point)); if (arena.chunks.add(chunk)) ((ServerLevel) entity.m_9236_()).m_7726_().m_8387_(AUDIT_CHUNKS, chunk, 3, entity.m_20148_());
            BlockPos base = new BlockPos((int)Math.floor(point.f_82479_), y, (int)Math.floor(point.f_82481_));
            for (int x = -40; x <= 40; x++) for (int z = -40; z <= 40; z++) { BlockPos block = base.m_7918_(x, 0, z); if (Math.abs(block.m_123341_() - session.origin().f_82479_) > 47 || Math.abs(block.m_123343_() - session.origin().f_82481_) > 47) continue; if (arena.floor.add(block)) session.block(block, Blocks.f_50069_.m_49966_()); }
        }
    }
    /**
     * The arena is removed first, so a later extendAuditFloor returns early. Every ticketed chunk
     * is then released with the same level and UUID before the audit and the review are stopped.
     */
    @Override public void cancel(Mob mob) { AuditArena arena = auditArenas.remove(mob.m_20148_()); if (arena != null && mob.m_9236_() instanceof ServerLevel level) arena.chunks.forEach(c -> level.m_7726_().m_8438_(AUDIT_CHUNKS, c, 3, mob.m_20148_())); TigrexCombatAudit.stop((TigrexEntity) mob); ((TigrexEntity) mob).cancelReview(); mob.m_21557_(true); }
}
