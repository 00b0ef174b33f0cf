/*
 * Turns Khezu action ids into Chinese display titles and exposes the move catalog loaded from
 * /data/mhr/khezu/moves.json. get and names hand lookups straight to that catalog. title first
 * matches id families whose suffix is built in (ride evasion, turns, large flinches, downs) by
 * prefix, then falls back to one fixed table. Any id no rule recognises raises
 * IllegalArgumentException, so callers may pass only ids that title knows.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.ActionCatalog;

import java.util.Set;

public final class KhezuActions {
    /**
     * Built when the class first initialises and shared by every caller.
     */
    private static final ActionCatalog CATALOG = new ActionCatalog("/data/mhr/khezu/moves.json");

    /**
     * Passes the id through unchecked, so the handling of an unknown action is left to
     * ActionCatalog.get.
     */
    public static ActionCatalog.Move get(String action) { return CATALOG.get(action); }
    public static java.util.Set<String> names() { return CATALOG.names(); }

    /**
     * The prefix branches are tried in order before the fixed table, so an id such as
     * "turn_left_90" never reaches the final switch.
     */
    public static String title(String action) {
        // "ride_evade_" is 11 characters, so the direction is the remainder; "ride_evade_left"
        // yields "御龙回避·左", and any other direction throws.
        if (action.startsWith("ride_evade_")) return "御龙回避·" + switch (action.substring(11)) {
            case "front" -> "前"; case "back" -> "后"; case "left" -> "左"; case "right" -> "右"; default -> throw new IllegalArgumentException(action);
        };
        // Turns accept any final segment as the angle, so unlike the other families these ids
        // never throw here.
        if (action.startsWith("turn_") || action.startsWith("quick_turn_")) {
            // The angle is the text after the last underscore, for example "90" from
            // "quick_turn_d_left_90".
            String angle = action.substring(action.lastIndexOf('_') + 1);
            // Only the quick_turn_d_ and turn_b_ prefixes add a mirrored-stance note; every other
            // turn gets an empty suffix.
            String stance = action.startsWith("quick_turn_d_") ? "（镜像战斗站姿）" : action.startsWith("turn_b_") ? "（镜像待机站姿）" : "";
            // Any id without "_left_" is titled as a right turn. Tracing gives
            // "quick_turn_d_left_90" → "战斗快转左90度（镜像战斗站姿）" and "turn_right_neutral" → "平静慢转右近零角基准".
            return (action.startsWith("quick_") ? "战斗快转" : "平静慢转")
                    + (action.contains("_left_") ? "左" : "右")
                    + (angle.equals("neutral") ? "近零角基准" : angle + "度") + stance;
        }
        // "flinch_large_" is 13 characters, so the rest can be a two-part side, for example
        // "back_left" → "部位大硬直·左后".
        if (action.startsWith("flinch_large_")) return "部位大硬直·" + switch (action.substring(13)) {
            case "front" -> "正面"; case "left" -> "左侧"; case "right" -> "右侧";
            case "back_left" -> "左后"; case "back_right" -> "右后"; default -> throw new IllegalArgumentException(action);
        };
        // Only the final segment picks the phase, so "down_left_loop" becomes "左倒地·挣扎".
        if (action.startsWith("down_left_") || action.startsWith("down_right_")) {
            String side = action.startsWith("down_left_") ? "左倒地·" : "右倒地·";
            return side + switch (action.substring(action.lastIndexOf('_') + 1)) {
                case "start" -> "倒下"; case "loop" -> "挣扎"; case "end" -> "起身"; default -> throw new IllegalArgumentException(action);
            };
        }
        // Exact matches for every remaining id; the order of the cases has no effect.
        return switch (action) {
            case "idle" -> "待机";
            case "walk" -> "行走";
            case "run" -> "奔跑追击";
            case "roar" -> "咆哮";
            case "idle_b" -> "待机站姿（镜像支撑）";
            case "idle_c" -> "战斗待机站姿";
            case "idle_d" -> "战斗待机（镜像支撑）";
            case "hurt_neck" -> "头部失衡·原生颈反应";
            case "hurt_wing" -> "翼部失衡反应";
            case "fly_hurt_low" -> "空中小硬直";
            case "fly_hurt_high" -> "空中大硬直";
            case "fall_start" -> "失衡坠落起手";
            case "fall_turn" -> "坠落翻转";
            case "fall_loop" -> "坠落待接地";
            case "fall_land_native" -> "失衡坠落着地";
            case "wall_fall_start" -> "攀墙失衡脱落";
            case "ceiling_fall_start" -> "吊顶失衡脱落";
            case "ceiling_fall_turn" -> "吊顶脱落翻身";
            case "run_stop_left" -> "左脚跑停";
            case "run_stop_right" -> "右脚跑停";
            case "backstep_left" -> "左式后撤步";
            case "backstep_right" -> "右式后撤步";
            case "backstep_left_wide" -> "左式侧后撤（大角度）";
            case "backstep_right_wide" -> "右式侧后撤（大角度）";
            case "bite" -> "前咬";
            case "stretch" -> "伸颈啃咬";
            case "straight_bite" -> "直线伸颈咬";
            case "side_bite" -> "侧向啃咬";
            case "reverse_side_bite" -> "反向侧咬";
            case "retreat_bite" -> "后撤侧咬";
            case "electric_bite" -> "带电啃咬";
            case "tail_sweep" -> "甩尾";
            case "balls" -> "吐电球";
            case "double_balls" -> "二连电球";
            case "bomb_breath" -> "爆雷吐息";
            case "backjump_breath" -> "后跳吐息";
            case "triple_mines" -> "三连落雷弹";
            case "discharge" -> "身体放电";
            case "short_discharge" -> "短促放电";
            case "double_discharge" -> "二连放电";
            case "walking_discharge" -> "前进放电";
            case "ground_flicker" -> "地面电光";
            case "feint_discharge" -> "佯攻放电";
            case "tired_discharge" -> "疲劳放电";
            case "leap" -> "前扑起跳";
            case "leap_air" -> "前扑腾空";
            case "leap_land" -> "前扑落地";
            case "electric_leap" -> "带电前扑起跳";
            case "electric_leap_air" -> "带电前扑腾空";
            case "electric_leap_land" -> "带电前扑落地";
            case "takeoff" -> "起飞攀附";
            case "cling" -> "攀附待机";
            case "drip" -> "吊顶滴液";
            case "ceiling_bite" -> "吊顶伸颈咬";
            case "ceiling_balls" -> "吊顶电球";
            case "ceiling_leap" -> "吊顶扑落起手";
            case "ceiling_leap_air" -> "吊顶扑落腾空";
            case "ceiling_leap_land" -> "吊顶扑落着地";
            case "wall_balls" -> "攀墙电球";
            case "wall_launch_breath" -> "离墙吐息";
            case "wall_discharge" -> "攀墙放电";
            case "wall_flicker" -> "攀墙电光";
            case "wall_leap" -> "攀墙起扑";
            case "wall_leap_air" -> "离墙腾空";
            case "fall" -> "坠落";
            case "fall_land" -> "坠落着地";
            case "land" -> "落地恢复";
            case "tired" -> "疲劳喘息";
            case "stagger" -> "受击硬直";
            case "ride_crash" -> "御龙撞墙反弹转身";
            case "topple" -> "倒地与起身";
            case "death" -> "死亡";
            case "ceiling_catch" -> "吊顶捕食与吞入";
            case "ceiling_throw" -> "捕食接吐出（完整链）";
            case "ceiling_throw_far" -> "远距吐出动作";
            case "ceiling_after_throw" -> "吐出后电球与恢复";
            case "ceiling_after_throw_far" -> "远距吐出后电球";
            case "ceiling_catch_fail" -> "捕食落空恢复";
            case "sleep_start" -> "入睡";
            case "sleep_loop" -> "熟睡";
            case "sleep_end" -> "醒来";
            case "trap_start" -> "陷阱入场";
            case "trap_loop" -> "陷阱拘束";
            case "captured" -> "麻醉捕获";
            case "ride_ready_start" -> "进入待御龙";
            case "ride_ready" -> "待御龙";
            case "ride_start" -> "上背御龙";
            case "ride_run" -> "御龙奔跑";
            case "ride_launch" -> "御龙冲撞";
            case "terrain_jump_start" -> "地形跃升起手";
            case "terrain_jump_rise" -> "地形跃升";
            case "terrain_jump_air" -> "地形跨越腾空";
            case "terrain_jump_land" -> "地形跨越落地";
            case "terrain_jump_down_start" -> "地形下跳起手";
            case "terrain_jump_down_rise" -> "地形下跳离地";
            case "terrain_jump_down_air" -> "地形下跳腾空";
            case "terrain_jump_down_land" -> "地形下跳落地";
            // The message carries the unmatched id.
            default -> throw new IllegalArgumentException("缺少奇怪龙中文动作名称：" + action);
        };
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private KhezuActions() {}
}
