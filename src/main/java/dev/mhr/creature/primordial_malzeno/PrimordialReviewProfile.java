/*
 * Registers the review cases for one creature and runs each case when a review session starts. The
 * constructor fills three tables keyed by case id: the ordered case list, the group for each id,
 * and, for move cases, the list of phases to play. start reads those tables to choose the form,
 * target and demo for the actor. chain supplies phase lists by move key, and cancel stops any demo
 * that is running.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

public final class PrimordialReviewProfile implements CreatureReviewProfile {
    /**
     * Cases are kept in registration order. cases() hands out an immutable copy, so callers cannot
     * change this list.
     */
    private final List<Case> cases = new ArrayList<>();
    /**
     * Holds the group for each case id. group returns null for an id that was never registered.
     */
    private final Map<String, Group> groups = new HashMap<>();
    /**
     * Holds phase lists only for cases registered through move, in insertion order. start plays a
     * list only when the case id is a key here.
     */
    private final Map<String, List<String>> moves = new LinkedHashMap<>();

    public PrimordialReviewProfile() {
        add("fight_warden", "自然实战·坚守者", Group.COMBAT, Mode.OBSERVE);
        add("fight_player", "自然实战·玩家", Group.COMBAT, Mode.PLAYER);
        add("wander", "非战斗·行走、转向与停步", Group.ENVIRONMENT, Mode.OBSERVE);
        // Adds form_0 to form_3, each titled by the entry at the same index. start later parses
        // the trailing digit back as the form number.
        for (int f = 0; f < 4; f++) add("form_" + f, List.of("常态", "血气觉醒", "血气烈昂", "血气蚀烈").get(f), Group.STATES, Mode.OBSERVE);
        move("wing_left", "左翼刺击", Group.MOVES, List.of("wing_prepare_left", "wing_stab_left"));
        move("wing_right", "右翼刺击", Group.MOVES, List.of("wing_prepare_right", "wing_stab_right"));
        move("shield_left", "左翼盾击→甩尾", Group.DERIVATIONS, List.of("shield_start_left", "shield_left", "shield_tail_left"));
        move("shield_right", "右翼盾击→甩尾", Group.DERIVATIONS, List.of("shield_start_right", "shield_right", "shield_tail_right"));
        move("tail", "尾扫", Group.MOVES, List.of("tail_prepare", "tail_sweep"));
        move("claw", "常态连爪→咬击", Group.MOVES, List.of("claw_left_1", "claw_left_2", "claw_bite"));
        move("qurio", "后跳血球→完整落地", Group.POWERED_MOVES, PrimordialMoveLogic.chain("qurio", "left", 1));
        move("shadow", "瞬移→空中二连尾刺", Group.DERIVATIONS, PrimordialMoveLogic.chain("shadow", "left", 2));
        move("wing_double_left", "强化左翼二连刺→横挥", Group.POWERED_MOVES, chain("wing_double_left"));
        move("wing_double_right", "强化右翼二连刺→横挥", Group.POWERED_MOVES, chain("wing_double_right"));
        move("back_tail_left", "左侧绕后反应·背身尾击", Group.MOVES, chain("back_tail_left"));
        move("back_tail_right", "右侧绕后反应·背身尾击", Group.MOVES, chain("back_tail_right"));
        move("air_tail", "空中二连尾刺", Group.POWERED_MOVES, chain("air_tail"));
        move("flying_rush", "倒挂金钩→空中突进", Group.POWERED_MOVES, chain("flying_rush"));
        move("air", "空中交叉翼击·完整落地", Group.POWERED_MOVES, List.of("air_cross_0", "air_cross_1", "air_cross_2", "air_cross_3", "air_cross_4", "air_cross_5", "air_cross_6"));
        move("nova", "血气爆发→落地→疲惫", Group.POWERED_MOVES, List.of("nova_prepare", "nova_charge", "nova_blast", "nova_land_0", "nova_land_1", "nova_land_2", "exhaust"));
        move("laser", "啮生虫光炮·完整起落", Group.POWERED_MOVES, chain("laser"));
        move("wind_satellites", "气波→浮游弹追踪", Group.POWERED_MOVES, chain("wind_satellites"));
        move("floor_wave", "掀地板·真实地面冲击波", Group.MOVES, chain("floor_wave"));
        move("slamming", "啮生虫连续砸地", Group.POWERED_MOVES, chain("slamming"));
        move("capture", "捕食·命中或落空分支", Group.MOVES, chain("capture"));
        // Plays the same phase chain as the shadow key but keeps its own id, title and group.
        move("shadow_mines", "瞬移→地雷→二连尾刺", Group.POWERED_MOVES, chain("shadow"));
        move("roar", "咆哮·真实控制", Group.MOVES, List.of("roar"));
        move("down", "倒地·进入、保持与恢复", Group.REACTIONS, List.of("down_start"));
        add("ride", "待御龙·空手右键", Group.RIDE, Mode.PLAYER);
        add("ride_wall", "御龙·撞墙与回避续接", Group.RIDE, Mode.PLAYER);
    }

    /**
     * Every case gets Scene.GROUND except ride_wall, which gets Scene.WALL. A repeated id adds a
     * second case but overwrites the group of the first.
     */
    private void add(String id, String title, Group group, Mode mode) {
        groups.put(id, group);
        cases.add(new Case(id, title, id.equals("ride_wall") ? Scene.WALL : Scene.GROUND, mode, -1, 0));
    }
    /**
     * Stores the phases before calling add, so each entry in the move table also has a case. Every
     * move case runs in OBSERVE mode.
     */
    private void move(String id, String title, Group group, List<String> phases) {
        moves.put(id, phases); add(id, title, group, Mode.OBSERVE);
    }

    /** Phase chain for a move key; unknown keys play as a single phase of the same name. */
    public static List<String> chain(String key) {
        // Example: "roar" has no branch here, so it returns ["roar"]. wing_double_left and
        // wing_double_right share the wing_double key and differ only in side.
        return switch (key) {
            case "wing_left" -> List.of("wing_prepare_left", "wing_stab_left");
            case "wing_right" -> List.of("wing_prepare_right", "wing_stab_right");
            case "shield_left" -> List.of("shield_start_left", "shield_left", "shield_tail_left");
            case "shield_right" -> List.of("shield_start_right", "shield_right", "shield_tail_right");
            case "tail" -> List.of("tail_prepare", "tail_sweep");
            case "claw" -> List.of("claw_left_1", "claw_left_2", "claw_bite");
            case "qurio" -> PrimordialMoveLogic.chain("qurio", "left", 1);
            case "shadow" -> PrimordialMoveLogic.chain("shadow", "left", 2);
            case "wing_double_left" -> PrimordialMoveLogic.chain("wing_double", "left", 2);
            case "wing_double_right" -> PrimordialMoveLogic.chain("wing_double", "right", 2);
            case "back_tail_left" -> PrimordialMoveLogic.chain("back_tail", "left", 0);
            case "back_tail_right" -> PrimordialMoveLogic.chain("back_tail", "right", 0);
            case "air_tail" -> PrimordialMoveLogic.chain("air_tail", "left", 2);
            case "flying_rush" -> PrimordialMoveLogic.chain("flying_rush", "left", 2);
            case "air" -> List.of("air_cross_0", "air_cross_1", "air_cross_2", "air_cross_3", "air_cross_4", "air_cross_5", "air_cross_6");
            case "nova" -> List.of("nova_prepare", "nova_charge", "nova_blast", "nova_land_0", "nova_land_1", "nova_land_2", "exhaust");
            case "laser" -> PrimordialNativeCombo.chain("Attack", 10032, "left");
            case "wind_satellites" -> joined(PrimordialNativeCombo.chain("Attack", 10022, "left"), PrimordialNativeCombo.chain("Attack", 10024, "left"));
            case "floor_wave" -> PrimordialNativeCombo.chain("Attack", 5007, "left");
            case "slamming" -> joined(PrimordialNativeCombo.chain("Attack", 10058, "left"), PrimordialNativeCombo.chain("Attack", 10060, "left"));
            case "capture" -> PrimordialNativeCombo.chain("Attack", 24, "left");
            default -> List.of(key);
        };
    }

    /**
     * Joins the lists in order, first then second, and returns an unmodifiable list. List.copyOf
     * throws NullPointerException on a null element.
     */
    private static List<String> joined(List<String> first, List<String> second) {
        ArrayList<String> all = new ArrayList<>(first); all.addAll(second); return List.copyOf(all);
    }

    @Override public String id() { return "primordial_malzeno"; }
    @Override public String title() { return "原初爵银龙"; }
    @Override public List<Case> cases() { return List.copyOf(cases); }
    /**
     * requireNonNull turns a null result into an immediate NullPointerException instead of a
     * failure later on.
     */
    @Override public Mob spawn(ServerLevel level) { return Objects.requireNonNull(PrimordialModule.ENTITY.get().m_20615_(level)); }
    @Override public Group group(Case test) { return groups.get(test.id()); }
    @Override public boolean floatingTarget(Case test) { return false; }
    @Override public boolean preserveViewOnReplay() { return true; }
    @Override public Arena arena(Case test) { return new Arena(36, 20, 56); }
    @Override public LivingEntity createTarget(ServerLevel level, Case test) {
        // Only fight_warden gets its own target. Every other case uses the interface's default
        // target.
        return test.id().equals("fight_warden") ? Objects.requireNonNull(EntityType.f_217015_.m_20615_(level)) : CreatureReviewProfile.super.createTarget(level, test);
    }
    @Override public Vec3 targetPosition(CreatureReview.Session session) {
        // Moves the target along z only. back_tail_left and back_tail_right place it at -5, qurio
        // and flying_rush at 14, and every other case at 6.
        return session.origin().m_82520_(0, 0, session.test().id().startsWith("back_tail") ? -5 : (session.test().id().equals("qurio") || session.test().id().equals("flying_rush") ? 14 : 6));
    }

    @Override public void start(CreatureReview.Session session) {
        PrimordialEntity e = (PrimordialEntity) session.actor(); String id = session.test().id();
        // Ends any running demo first, so a replay does not carry on with the phases of the
        // previous case.
        e.endDemo(); e.m_21557_(false);
        // substring(5) drops the "form_" prefix, so form_3 sets form 3. The case then shows a
        // fixed combat_idle preview and returns without setting a target.
        if (id.startsWith("form_")) { e.setForm(Integer.parseInt(id.substring(5))); e.previewAt("combat_idle", 0); return; }
        if (id.equals("wander")) { e.m_6710_(null); return; }
        e.m_6710_(session.target());
        if (id.startsWith("fight")) {
            if (session.target() instanceof Warden w) { w.m_21557_(false); w.m_219459_(e); }
        } else if (id.startsWith("ride")) e.readyRide();
        else if (id.equals("down")) e.beginMonsterKnockdown();
        else {
            // shadow belongs to DERIVATIONS, so it is named here to get the same form change as
            // the powered moves. nova uses form 3 and the others use form 2. Example: laser sets
            // form 2, while tail keeps the current form.
            if (groups.get(id) == Group.POWERED_MOVES || id.equals("shadow")) e.setForm(id.equals("nova") ? 3 : 2);
            if (moves.containsKey(id)) e.demo(moves.get(id));
        }
    }

    @Override public String detail(Case test) {
        // Any id starting with form gets the first text. Every other case shares the second.
        return test.id().startsWith("form") ? "最新认可四形态原件；定帧检查材质、翼膜和轮廓。"
                : "真实动作、碰撞、伤害与计时；原作名义帧率及MC数值适配会另列证据，不把动作连播当作自然AI验证。";
    }
    @Override public void cancel(Mob actor) { if (actor instanceof PrimordialEntity e) e.endDemo(); }
}
