/*
 * Builds clickable chat menus that let a player drive a single Arzuros for review. Each button
 * runs an /arzuros subcommand that embeds the target's UUID, so later clicks keep acting on the
 * same creature. Without a target, open picks the nearest living one within 32 blocks, or offers a
 * spawn button if there is none. spawn places a paused test creature 8 blocks ahead and then opens
 * its menu. mainRows and actionRows only build components, and send writes them to the command
 * source one chat line per row.
 */
package dev.mhr.creature.arzuros;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class ArzurosReviewMenu {
    /**
     * Action rows per page; it also sets the page count, so 20 actions give 3 pages of 8, 8 and 4.
     */
    static final int PAGE_SIZE = 8;

    private static final SimpleCommandExceptionType BAD_PAGE = new SimpleCommandExceptionType(Component.m_237113_("动作列表页码超出范围，请点主菜单重新打开"));
    private static final SimpleCommandExceptionType BAD_SPAWN = new SimpleCommandExceptionType(Component.m_237113_("正前方没有足够空地，未创建青熊兽；请换空地再点召唤"));

    static int open(CommandSourceStack c) throws CommandSyntaxException {
        // Only the player's position and level are used here; the player lookup can throw
        // CommandSyntaxException, which stops the command before any search.
        ServerPlayer p = c.m_81375_();
        // The box is inflated by 32 blocks, so it is a cube; the squared-distance limit of 1024
        // (32 squared) trims its corners to a sphere. Only living, not-removed entities count, and
        // the one closest by squared distance wins.
        ArzurosEntity best = p.m_284548_().m_6443_(ArzurosEntity.class, p.m_20191_().m_82400_(32.0), e -> e.m_6084_() && !e.m_213877_() && e.m_20280_(p) <= 1024D)
                .stream().min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
        // With no creature nearby this still returns 1 and shows only the spawn and refresh
        // buttons, rather than failing the command.
        if (best == null) {
            send(c, List.of(Component.m_237113_("附近 32 格没有青熊兽。召唤按钮只新增一只，不清怪或改地形。"),
                    row(button("召唤测试青熊兽", "/arzuros spawn_test", "在正前方空地创建一只暂停 AI 的测试青熊兽，并打开它的菜单"),
                            button("刷新菜单", "/arzuros menu", "重新选择附近最近的青熊兽"))));
            return 1;
        }
        return open(c, best);
    }

    static int open(CommandSourceStack c, ArzurosEntity e) throws CommandSyntaxException {
        // The result is discarded; the call is kept so that a source it rejects throws before the
        // menu is sent.
        c.m_81375_();
        send(c, mainRows(e));
        return 1;
    }

    static int actions(CommandSourceStack c, ArzurosEntity e, int page) throws CommandSyntaxException {
        // Same lookup-only call as in open, done before building the page.
        c.m_81375_();
        send(c, actionRows(e, page));
        return 1;
    }

    static int spawn(CommandSourceStack c) throws CommandSyntaxException {
        ServerPlayer p = c.m_81375_();
        ServerLevel level = p.m_284548_();
        // Every spawn failure below reuses BAD_SPAWN, so the player sees one message whether
        // creation, placement or adding to the level failed.
        ArzurosEntity e = ArzurosModule.ENTITY.get().m_20615_(level);
        if (e == null)
            throw BAD_SPAWN.create();
        // Direction comes from pitch 0 and the player's yaw, so the offset is horizontal; scaled
        // by 8, the creature lands 8 blocks straight ahead at the player's foot height.
        e.m_146884_(p.m_20182_().m_82549_(Vec3.m_82498_(0, p.m_146908_()).m_82490_(8D)));
        // The entity's box must lie inside the world border and fit the space there. Both checks
        // run before the entity is added, so a rejected spawn leaves nothing in the world.
        if (!level.m_6857_().m_61935_(e.m_20191_()) || !level.m_45756_(e, e.m_20191_()))
            throw BAD_SPAWN.create();
        // These flags and the tag are set before the level adds the entity, so it enters the world
        // already in its test state.
        e.m_21557_(true);
        e.m_21530_();
        e.m_20049_("arzuros_chat_review");
        e.face(e.behavior.targetYaw(p));
        if (!level.m_7967_(e))
            throw BAD_SPAWN.create();
        // The idle action starts only after the level has accepted the entity.
        e.startAction("idle");
        return open(c, e);
    }

    static List<Component> mainRows(ArzurosEntity e) {
        String id = e.m_20148_().toString();
        // Both prefixes end with a space, so a subcommand name appended to them forms the final
        // argument.
        String test = "/arzuros test " + id + " ";
        String play = "/arzuros play " + id + " ";
        // The title shows the numeric entity id, while every command uses the UUID string from
        // above.
        return List.of(Component.m_237113_("青熊兽测试 #" + e.m_19879_() + "｜点文字执行").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_("（绑定此目标）").m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(id + "；旧按钮不会改选另一只青熊兽"))))),
                row(button("自然战斗", test + "combat", "开启本目标的自然 AI 战斗；需生存/冒险模式"),
                        button("冲撞", test + "impact", "真实冲撞起手与命中，会扣血"),
                        button("捕食／偷蜜", test + "predation", "前置不绑人，实际手部接触后拘束并结算；同伴可打断，只有成功偷到蜂蜜才进食；再点立即重播"),
                        button("恢复AI", "/arzuros resume " + id, "退出演示和定帧，恢复此前 AI 状态")),
                row(button("走路", play + "walk", "走路动作预览"), button("跑步", play + "run", "跑步动作预览"),
                        button("左转", test + "turn_left", "普通左转 90 度"), button("右转", test + "turn_right", "普通右转 90 度"),
                        button("战左", test + "combat_turn_left", "战斗左转 90 度"), button("战右", test + "combat_turn_right", "战斗右转 90 度")),
                row(button("待御龙", "/arzuros ride_ready " + id, "进入待御龙，再靠近正常右键检查"),
                        button("快捷上龙", "/arzuros mount " + id, "走现有御龙交互入口，不强制挂载"),
                        button("状态", "/arzuros status " + id, "查看动作、目标、捕食位、御龙与自然选招记录"),
                        button("刷新", "/arzuros menu " + id, "重开此目标菜单，不换目标")),
                row(button("麻痹陷阱", test + "shock_trap", "真实计时麻痹陷阱，需要落地"),
                        button("落穴", test + "pitfall", "真实计时落穴，需要落地"),
                        button("眩晕", test + "stun", "真实计时眩晕与恢复"),
                        button("睡眠", test + "sleep", "真实计时睡眠与恢复"),
                        button("麻痹", test + "paralysis", "真实计时麻痹与恢复")),
                row(button("全动作/定帧", "/arzuros actions " + id + " 0", "分页浏览全部运行片段；点击播放、起手、接触/中段、末帧"),
                        button("捕食接触帧", freeze(e, "grab", contactAge(e, "grab")), "只定帧，不执行暂停段的伤害或抓取")),
                Component.m_237113_("会真实扣血；按 T 打开聊天后点击。演示不等于自然 AI 验收。").m_130940_(ChatFormatting.YELLOW)
        );
    }

    /**
     * Map keys are copied into a list for indexed access, so page contents follow the iteration
     * order of ACTIONS.
     */
    static List<Component> actionRows(ArzurosEntity e, int page) throws CommandSyntaxException {
        List<String> all = new ArrayList<>(ArzurosAssets.ACTIONS.keySet());
        // Ceiling division: 20 actions give (20 + 7) / 8 = 3 pages. With no actions, pages is 0
        // and every requested page throws BAD_PAGE.
        int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page < 0 || page >= pages)
            throw BAD_PAGE.create();
        String id = e.m_20148_().toString();
        List<Component> rows = new ArrayList<>();
        rows.add(Component.m_237113_("青熊兽动作 " + (page + 1) + "/" + pages + "｜点名称播放；定帧暂停命中").m_130940_(ChatFormatting.GOLD));
        // Page 2 of 20 actions covers i = 16 to 19; the min keeps the last page from running past
        // the list.
        for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
            String action = all.get(i);
            float age = ArzurosAssets.get(action).ticks();
            // The label of the middle button depends on this: "contact" when the action has attack
            // windows, otherwise "middle".
            boolean hasContact = !e.combatRig().windows(action).isEmpty();
            rows.add(row(button(title(action), "/arzuros play " + id + " " + action, action + "；单段演示及现有派生，可能造成真实伤害"),
                    button("起手", freeze(e, action, 0F), "定帧 " + action + " 的起手"),
                    button(hasContact ? "接触" : "中段", freeze(e, action, contactAge(e, action)), hasContact ? "首个实际攻击窗口附近的定帧" : "动作中段定帧，不表示有伤害窗口"),
                    button("末帧", freeze(e, action, Math.nextDown(age)), "动作末帧定帧")));
        }
        // Previous and next appear only when such a page exists; each button is followed by a
        // space before the next one.
        MutableComponent nav = Component.m_237119_();
        if (page > 0)
            nav.m_7220_(button("上一页", "/arzuros actions " + id + " " + (page - 1), "上一页")).m_130946_(" ");
        if (page + 1 < pages)
            nav.m_7220_(button("下一页", "/arzuros actions " + id + " " + (page + 1), "下一页")).m_130946_(" ");
        nav.m_7220_(button("恢复AI", "/arzuros resume " + id, "退出定帧/演示")).m_130946_(" ")
                .m_7220_(button("主菜单", "/arzuros menu " + id, "返回此目标主菜单"));
        rows.add(nav);
        // The caller receives an unmodifiable copy.
        return List.copyOf(rows);
    }

    private static float contactAge(ArzurosEntity e, String action) {
        float age = ArzurosAssets.get(action).ticks();
        // For each attack window this takes half a tick after its start, capped at the action
        // length, and keeps the earliest. For a length of 30 with windows starting at 12 and 5,
        // that gives 12.5 and 5.5, so 5.5. With no windows the midpoint is used, here 15.
        return e.combatRig().windows(action).stream().map(w -> Math.min(age, w.start() + 0.5F)).min(Float::compare).orElse(age * 0.5F);
    }

    private static String freeze(ArzurosEntity e, String action, float sourceTick) {
        // Float.toString always prints a decimal point, for example 0.0 or 5.5.
        return "/arzuros freeze " + e.m_20148_() + " " + action + " " + Float.toString(sourceTick);
    }

    private static MutableComponent button(String label, String command, String hover) {
        // The label is wrapped in brackets and coloured aqua; clicking runs the command as the
        // player, and hovering shows the hint.
        return Component.m_237113_("[" + label + "]").m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }

    /**
     * Joins the parts with single spaces, with no leading or trailing space.
     */
    private static MutableComponent row(Component... buttons) {
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0)
                result.m_130946_(" ");
            result.m_7220_(buttons[i]);
        }
        return result;
    }

    private static void send(CommandSourceStack c, List<Component> rows) {
        for (Component row : rows)
            c.m_288197_(() -> row, false);
    }

    /**
     * Every key in ACTIONS needs a case here. An unlisted key throws IllegalArgumentException,
     * which breaks actionRows for the page containing it.
     */
    static String title(String action) {
        return switch (action) {
            case "idle" -> "待机";
            case "walk" -> "走路";
            case "run" -> "跑步";
            case "upright_idle" -> "直立待机";
            case "stand_up" -> "站起";
            case "stand_down" -> "趴回";
            case "swipe_prepare" -> "挥爪起手";
            case "swipe" -> "挥爪";
            case "combo_prepare" -> "连爪起手";
            // substring(6) drops the six-character "combo_" prefix, leaving the segment number 1
            // to 4.
            case "combo_1", "combo_2", "combo_3", "combo_4" -> "连爪第" + action.substring(6) + "段";
            case "charge_prepare" -> "冲撞起手";
            case "charge" -> "冲撞";
            case "charge_stop" -> "冲撞收招";
            case "slam_prepare" -> "短突进压撞起手";
            case "slam" -> "突进压撞";
            case "turn_left" -> "普通左转";
            case "turn_right" -> "普通右转";
            case "combat_turn_left" -> "战斗左转";
            case "combat_turn_right" -> "战斗右转";
            case "backstep" -> "旧倒放步行候选（非原作后撤）";
            case "hip_prepare" -> "臀撞起手";
            case "hip_attack" -> "臀撞";
            case "hip_long" -> "长臀撞";
            case "turn_attack" -> "回身攻击";
            case "hug_prepare" -> "熊抱起手";
            case "hug" -> "熊抱";
            case "grab_prepare" -> "捕食前置";
            case "grab" -> "捕食接触";
            case "grab_hold" -> "捕食等待／拘束";
            case "grab_end" -> "捕食释放";
            case "eat_start" -> "进食起手";
            case "eat" -> "进食";
            case "eat_end" -> "进食收尾";
            case "fish" -> "捕鱼";
            case "hurt" -> "受击";
            case "down" -> "倒地";
            case "down_idle" -> "倒地持续";
            case "recover" -> "起身恢复";
            case "death" -> "死亡";
            case "roar" -> "咆哮";
            case "sleep_start" -> "睡眠进入";
            case "sleep" -> "睡眠";
            case "wake" -> "醒来";
            case "paralyze_start" -> "麻痹进入";
            case "paralyze" -> "麻痹持续";
            case "stun_start" -> "眩晕进入";
            case "stun" -> "眩晕持续";
            case "flash" -> "闪光反应";
            case "pit_start" -> "落穴进入";
            case "pit_loop" -> "落穴持续";
            case "pit_end" -> "落穴脱出";
            case "pit_sleep_start" -> "落穴睡眠进入";
            case "pit_sleep" -> "落穴睡眠";
            case "pit_paralyze_start" -> "落穴麻痹进入";
            case "pit_paralyze" -> "落穴麻痹";
            case "pit_stun_start" -> "落穴眩晕进入";
            case "pit_stun" -> "落穴眩晕";
            case "jump_start" -> "起跳";
            case "jump_air" -> "空中";
            case "jump_land" -> "落地";
            case "ride_ready_start" -> "待御龙进入";
            case "ride_ready" -> "待御龙";
            case "ride_idle" -> "御龙待机";
            case "ride_run" -> "御龙跑步";
            case "ride_launch" -> "御龙冲撞";
            case "ride_crash" -> "御龙撞墙";
            case "ride_failure" -> "御龙失败";
            case "wall_recoil" -> "撞墙后退";
            case "ride_evade_front" -> "御龙前回避";
            case "ride_evade_back" -> "御龙后回避";
            case "ride_evade_left" -> "御龙左回避";
            case "ride_evade_right" -> "御龙右回避";
            default -> throw new IllegalArgumentException("青熊兽动作缺少中文名称：" + action);
        };
    }

    private ArzurosReviewMenu() {}
}
