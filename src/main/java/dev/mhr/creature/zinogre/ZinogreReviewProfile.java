/*
 * Registers the zinogre review cases and runs each one. The constructor fills one ordered case
 * list plus maps keyed by case id: group, detail text, and the action to play manually. The
 * CreatureReviewProfile hooks then use the case id to set the arena size, target placement, scene
 * setup, start-up calls and events at fixed elapsed ticks. Most cases either play a mapped action
 * or switch the entity to natural AI and give it a target. Hit-rate cases share one Accuracy
 * sample per entity: start creates it, tick or the zombie's attack hook updates it, and it is
 * removed when the tally ends or on cancel.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.review.CreatureReview;
import dev.mhr.review.CreatureReviewProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ZinogreReviewProfile implements CreatureReviewProfile {
    /**
     * Single shared profile; the constructor is private, so every case is registered exactly once
     * here.
     */
    public static final ZinogreReviewProfile INSTANCE = new ZinogreReviewProfile();
    /**
     * Kept in registration order, which is the order cases() reports them in.
     */
    private final List<Case> cases = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /**
     * Only cases that replay a fixed action have an entry here; start() checks this map before its
     * switch, so a mapped id never reaches the switch.
     */
    private final Map<String, String> actions = new LinkedHashMap<>();
    private final Map<String, String> details = new LinkedHashMap<>();
    /**
     * One running hit-rate sample per entity; weak keys mean a removed entity's entry does not
     * keep it reachable.
     */
    private final Map<ZinogreEntity, Accuracy> accuracy = new WeakHashMap<>();
    /**
     * attempts and hits are the tally, health is the target's health when the current attack
     * began, attacking marks an open attempt, move names it, and fixed is the position pinned
     * every tick.
     */
    private static final class Accuracy {int attempts,hits;float health;boolean attacking;String move;Vec3 fixed;}

    /**
     * Registration order is the listing order. Ids must stay unique, because the maps would
     * overwrite an entry while the list would hold the case twice.
     */
    private ZinogreReviewProfile() {
        add("fight","自然战斗（自由移动／真实选招）",Group.COMBAT,Scene.GROUND,Mode.PLAYER,"使用真实选招，不是固定连播；同场景切项或重播保留玩家位置和视角。");
        add("accuracy_fixed","普通·固定靶自然AI命中率",Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"固定靶不走位，所有自然攻击尝试（含失手／中断）都计数，25次后显示是否达到90%；不强选招、不调整雷狼龙到命中位置。控制物理请另测独立招式。");
        add("accuracy_powered","强化·固定靶自然AI命中率",Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"强化形态同样统计25次完整自然攻击；真实扣血才算命中，不把特效和控制标记算伤害。");
        add("accuracy_zombie","僵尸攻击静止雷狼龙命中率",Group.REACTIONS,Scene.GROUND,Mode.OBSERVE,"真实僵尸自然接近并出手，统计30次实际攻击接受率；雷狼龙不走位，受击状态保留，不扩大受击框或强制扣血。");
        add("natural_zombie","真实实战：雷狼龙与僵尸双方自然AI",Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"双方都保留正常导航、选招、受击位移和控制；不锁位置、不手工循环动作，只记录双方实际交战过程。与静止靶命中率分开。");
        // Each move() call registers a "move_" case that plays the named action against a real
        // target.
        move("punch_left","左前掌击");move("punch_right","右前掌击");
        move("headbutt_start","头撞完整招式");move("side_left","左侧撞");
        move("side_right","右侧撞");move("tail_start","尾砸");
        add("control_noai_palm","掌击控制：无AI测试实体真实倒地",Group.MOVES,Scene.GROUND,Mode.OBSERVE,"目标关闭AI但保留重力；不锁位置，检查实际位移、倒地、落地与解除。不是固定靶命中率统计。");
        // The control cases reuse existing attack actions, so they are mapped by hand after add().
        actions.put("control_noai_palm","punch_left");
        add("control_noai_launch","头撞控制：无AI测试实体真实击飞",Group.MOVES,Scene.GROUND,Mode.OBSERVE,"真实头撞扣血后击飞NoAI实体；保留冲量与重力，检查腾空、落地及控制解除。");
        actions.put("control_noai_launch","headbutt_start");
        // Each gait becomes a "locomotion_" case whose action is the gait name itself.
        for(var gait:List.of("idle","walk","run","backstep")){
            var id="locomotion_"+gait;
            add(id,switch(gait){case "idle"->"待机循环";case "walk"->"步行动作循环（无攻击判定）";case "run"->"奔跑动作循环（无攻击判定）";default->"后撤步：位移与恢复";},
                Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"使用正式动作时钟，不定格、不锁观察者；完整移动与转向另测自然巡游。");
            actions.put(id,gait);
        }
        add("wander","自然巡游：走路＋慢转身",Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"清除战斗目标，通过真实导航走向侧后方；不把动作循环冒充实际巡游。");
        move("back_slam_start","背砸：起手→落背→起身");move("rush_start","突进：起跑→冲刺→收招");
        add("aoe_back_slam","背砸范围：多目标／边缘／范围外",Group.MOVES,Scene.GROUND,Mode.OBSERVE,"按实际落地命中框准备多只真实受击者和边缘、范围外对照，分别报告扣血与控制。");
        actions.put("aoe_back_slam","back_slam_start");
        // Two speeds times eight angles give sixteen cases. The signed angle is the last id
        // segment, so "turn_quick_-135" is titled as a left turn of 135 degrees and start() parses
        // it back.
        for(var quick:new boolean[]{false,true})for(var angle:new int[]{-180,-135,-90,-45,45,90,135,180})
            add("turn_"+(quick?"quick_":"normal_")+angle,
                    (quick?"战斗快转":"平静转身")+(angle<0?"左":"右")+Math.abs(angle)+"°",
                    Group.COMBAT,Scene.GROUND,Mode.OBSERVE,"按原作左右0/90/180度动作树混合，身体与步伐连续播放，不是定帧或只转实体。");
        add("flash","闪光：正面爆发→硬直→恢复",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"调用正式闪光工具爆发，不直接添加状态；检查正面、距离和解除。");
        add("flash_back","闪光：背面无效对照",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"相同工具在背后爆发，应被正式朝向判定拒绝。");
        add("flash_item","闪光弹：自行投掷实测",Group.STATUS,Scene.GROUND,Mode.PLAYER,"暂存手中物品并提供正式闪光弹；自己移动瞄准投掷，同场景不重置视角。");
        move("jump_attack_start","跃扑：起跳→命中→落地");move("somersault_start","左空翻完整动作");
        move("upper_start","左上勾完整动作");
        move("somersault_right_start","右空翻：起手→回旋→落地→收招");
        move("upper_right_start","右上勾：起手→勾爪→派生→收招");
        move("shoulder_left_start","左短肩撞：起手→贴身撞击");
        move("shoulder_right_start","右短肩撞：起手→贴身撞击");
        move("punch_heavy_start","左重爪完整招式");
        move("punch_heavy_right_start","右重爪完整招式");
        // Iterates over a snapshot because add() appends to cases inside the loop. Every move_
        // case except the one playing upper_start gets a powered_ twin with the same action;
        // start() sets charge 3 from the prefix.
        for(var test:List.copyOf(cases))if(test.id().startsWith("move_")&&!actions.get(test.id()).equals("upper_start")){
            var id="powered_"+actions.get(test.id());
            add(id,"强化·"+test.title(),Group.POWERED_MOVES,Scene.GROUND,Mode.OBSERVE,
                    "单独预置强化形态，使用完整招式与真实受击目标；普通招式按钮明确清除强化。");
            actions.put(id,actions.get(test.id()));
        }
        // powered_upper is registered separately with its own text but still maps to upper_start,
        // so the powered prefix again selects charge 3.
        add("powered_upper","强化升龙：三道爪落雷与出手时机",Group.POWERED_MOVES,Scene.GROUND,Mode.OBSERVE,"250-18已认可外观不变；落雷与当前攻击有效窗同步，不再固定第3tick。当前为MC时序适配，原shell生成帧和位置仍待核对；注意动作、雷光及受击是否同时。");actions.put("powered_upper","upper_start");
        add("powered_thunder_ball","强化·单发雷球",Group.POWERED_MOVES,Scene.GROUND,Mode.OBSERVE,"出手与原动作源帧60的50-21事件同步，不再按整段时长乘比例；准备远距真实目标，检查完整球体、发射瞬间、接触和音效。原shell程序生成帧尚未证明。");actions.put("powered_thunder_ball","thunder_ball");
        add("double_ball","强化雷球：首发→第二发（双发分支）",Group.DERIVATIONS,Scene.GROUND,Mode.OBSERVE,"首段源帧110退出；两段分别跟随源帧60/30的50-21/50-22事件发射。不是两个动作都乘37%；原作分支选择和shell生成程序仍待核对。");
        add("single_ball","雷球：单发分支不接第二发",Group.DERIVATIONS,Scene.GROUND,Mode.OBSERVE,"对照源 ThunderBallShotSingle 分支，首发后不会无条件追加第二发；原作分支选择条件仍须逐项核对。");
        // Each state yields a plain case, applied directly in start(), and a pit_ case, which
        // traps first and applies the state at tick 35.
        for(var state:List.of("sleep","paralysis","stun")){
            var title=state.equals("sleep")?"睡眠":state.equals("paralysis")?"麻痹":"眩晕";
            add(state,title+"：进入→持续→恢复",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"通过共享异常积蓄机制触发；不是播放状态动画。");
            add("pit_"+state,"落穴＋"+title,Group.STATUS,Scene.GROUND,Mode.OBSERVE,"先触发落穴，进入后施加异常；检查陷阱中专属动作和恢复所有权。");
        }
        add("pitfall","落穴：进入→挣扎→脱出",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"使用正式陷阱入口及计时。");
        add("shock_trap","未强化：麻痹陷阱",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"检查蓄电变化及陷阱解除。");
        add("shock_immune","强化状态：电陷阱免疫",Group.STATUS,Scene.GROUND,Mode.OBSERVE,"正式陷阱入口应拒绝触发，而不是强制播放挣扎。");
        add("hurt","实际受击→部位硬直",Group.REACTIONS,Scene.GROUND,Mode.OBSERVE,"正式部位伤害触发硬直。");
        add("interrupt","充电中受击打断",Group.REACTIONS,Scene.GROUND,Mode.OBSERVE,"进入充电起手后施加部位伤害，确认旧链不继续。");
        add("knockdown","强化部位受击→倒地→起身",Group.REACTIONS,Scene.GROUND,Mode.OBSERVE,"实际部位硬直解除强化并触发当前运行击倒机制。");
        // All four share the lethal hit at tick 50; they differ only in what start() puts the
        // entity into first.
        for(var mode:List.of("death","death_attack","death_trap","death_status"))
            add(mode,switch(mode){case "death_attack"->"攻击中死亡";case "death_trap"->"陷阱中死亡";case "death_status"->"异常中死亡";default->"死亡动画结束→掉落→清理";},
                    Group.REACTIONS,Scene.GROUND,Mode.OBSERVE,"正式致死结算；动画完整结束后一次掉落并移除，不再要求剥取。");
        add("charge","蓄电→强化→持续保持",Group.STATES,Scene.GROUND,Mode.OBSERVE,"预置临界充能，最后一次充电走正式动作链；完成后保持观察常驻形态。");
        add("discharge","强化→解除→恢复普通",Group.STATES,Scene.GROUND,Mode.OBSERVE,"先展示强化，再通过同一退电入口解除。");
        add("rage","愤怒进入／咆哮／维持",Group.STATES,Scene.GROUND,Mode.OBSERVE,"使用狩猎状态入口，不把咆哮动画当成愤怒。");
        add("roar_small","普通小吼：原动作／原声",Group.STATES,Scene.GROUND,Mode.OBSERVE,"原作SmallRoar独立动作；源片段无特效轨道，不复制愤怒大吼的声压圈。");
        actions.put("roar_small","roar_small");
        add("roar_powered","强化大吼：动作／声音／像素声波",Group.STATES,Scene.GROUND,Mode.OBSERVE,"强化AngryRoar的D分支，不复用普通小吼。");
        actions.put("roar_powered","roar_powered");
        add("fatigue","疲劳状态与恢复",Group.STATES,Scene.GROUND,Mode.OBSERVE,"共享耐力消耗机制进入疲劳。");
        add("forest","森林：绕树追击／出招",Group.ENVIRONMENT,Scene.FOREST,Mode.OBSERVE,"目标在树后；观察真实导航、转身与攻击阻挡。");
        add("jump","高低差：接近→越障→落地",Group.ENVIRONMENT,Scene.LEDGE,Mode.OBSERVE,"目标在三格高台；使用共享地形导航，不强制传送。");
        add("shallow","浅水战斗",Group.ENVIRONMENT,Scene.SHALLOW_WATER,Mode.OBSERVE,"实际水体、接地、追击和水面效果。");
        add("coast","海岸：深水→浅水→上岸",Group.ENVIRONMENT,Scene.COAST,Mode.OBSERVE,"受控水域与岸坡，检查本物种离水恢复；不模拟海浪。");
        add("ride","御龙：空手右键／移动许可／方向招式",Group.RIDE,Scene.GROUND,Mode.PLAYER,"只按方向键不应移动；按当前绑定的御龙移动键＋方向移动。攻击、回避与冲撞按共享键位。");
        add("ride_coast","御龙：海岸与上岸",Group.RIDE,Scene.COAST,Mode.PLAYER,"自动准备岸边待御龙生物；正常右键骑乘后自行操作。");
        add("ride_ledge","御龙：三格高台／跳跃／落地",Group.RIDE,Scene.LEDGE,Mode.PLAYER,"按共享移动键＋方向接近高台，真实碰撞越障，不传送。");
        add("ride_ledge_four","御龙：四格高台／落点检查",Group.RIDE,Scene.LEDGE,Mode.PLAYER,"共享地形跳跃能力上限对照；需要足够净空和可达落点。");
        add("ride_wall","御龙：三次撞墙／回避恢复／冲击",Group.RIDE,Scene.WALL,Mode.PLAYER,"按正式冲撞键撞墙，再按回避键恢复、转向后再次冲撞；第三次结束，超时或未撞中另行退出。");
        add("ride_descent","御龙：高台下坡／跳下免摔伤",Group.RIDE,Scene.LEDGE,Mode.PLAYER,"在高台上准备待御龙生物；自行向低处移动，观察下落、落地和骑手生命。");
    }
    /**
     * Every case is created with the same trailing values -1 and 0; only scene and mode vary per
     * case.
     */
    private void add(String id,String title,Group group,Scene scene,Mode mode,String detail){
        cases.add(new Case(id,title,scene,mode,-1,0));groups.put(id,group);details.put(id,detail);
    }
    private void move(String action,String title){
        var id="move_"+action;
        add(id,title,Group.MOVES,Scene.GROUND,Mode.OBSERVE,"自动准备真实受击生物，播放完整招式并报告实际扣血；不是独立子片段。");
        actions.put(id,action);
    }
    @Override public String id(){return "zinogre";}
    @Override public String title(){return "雷狼龙";}
    /**
     * Returns a copy so callers cannot change the registered list.
     */
    @Override public List<Case> cases(){return List.copyOf(cases);}
    @Override public Group group(Case test){return groups.get(test.id());}
    @Override public String detail(Case test){return details.get(test.id());}
    /**
     * Fails immediately if the entity type yields no entity, rather than passing null to the
     * review session.
     */
    @Override public Mob spawn(ServerLevel level){return Objects.requireNonNull(ZinogreModule.ENTITY.get().m_20615_(level));}
    /**
     * Hit-rate cases get 48 as the first Arena value instead of 32; the other two values are the
     * same for all cases.
     */
    @Override public Arena arena(Case test){return new Arena(test.id().startsWith("accuracy_")?48:32,16,40);}
    @Override public boolean floatingTarget(Case test){return false;}
    @Override public boolean preserveViewOnReplay(){return true;}
    /**
     * Only the two zombie cases get a custom target; all others use the interface default.
     */
    @Override public LivingEntity createTarget(ServerLevel level,Case test){
        if(!test.id().equals("accuracy_zombie")&&!test.id().equals("natural_zombie"))return CreatureReviewProfile.super.createTarget(level,test);
        // The override reads the zinogre's health before the attack call and again after it. An
        // attempt is counted only while a sample exists, and a hit only when the call returned
        // true and health actually dropped.
        return new Zombie(EntityType.f_20501_,level){@Override public boolean m_7327_(Entity target){var before=target instanceof ZinogreEntity z?z.m_21223_():0;var hit=super.m_7327_(target);if(target instanceof ZinogreEntity z){var sample=accuracy.get(z);if(sample!=null){sample.attempts++;if(hit&&z.m_21223_()<before)sample.hits++;}}return hit;}};
    }
    /**
     * The m_21557_ flag is first cleared for any Mob target, then set again only for accuracy_ and
     * control_noai_ targets.
     */
    @Override public void configureTarget(LivingEntity target,Case test){if(target instanceof Mob mob)mob.m_21557_(false);
        // Zombie targets get a head item and keep their normal speed. Every other target has its
        // f_22279_ base zeroed, and fixed or control targets also get 10000 for the f_22276_ base
        // and for health.
        if(test.id().equals("accuracy_zombie")||test.id().equals("natural_zombie"))target.m_8061_(EquipmentSlot.HEAD,new ItemStack(Items.f_42468_));
        else{var speed=target.m_21051_(Attributes.f_22279_);if(speed!=null)speed.m_22100_(0);if(test.id().startsWith("accuracy_")||test.id().startsWith("control_noai_")){if(target instanceof Mob mob)mob.m_21557_(true);target.m_21051_(Attributes.f_22276_).m_22100_(10000);target.m_21153_(10000);}}}
    private static ZinogreEntity host(CreatureReview.Session s){return(ZinogreEntity)s.actor();}
    /**
     * Every case starts with the zinogre facing 0; coast and ride_descent then move it, and
     * ride_descent turns it to 180.
     */
    @Override public void prepare(CreatureReview.Session s){var z=host(s);z.face(0);
        // Builds a 65 by 25 plane of blocks three above the origin (x -32..32, z offset 8..32),
        // giving the four-block ledge case its raised surface.
        if(s.test().id().equals("ride_ledge_four"))for(int x=-32;x<=32;x++)for(int y=8;y<=32;y++)s.block(BlockPos.m_274446_(s.origin()).m_7918_(x,3,y),Blocks.f_50069_.m_49966_());
        if(s.test().id().equals("coast"))z.m_146884_(s.origin().m_82520_(0,0,18));
        if(s.test().id().equals("ride_descent")){z.m_146884_(s.origin().m_82520_(0,3,13));z.face(180);}
    }
    /**
     * Checks run in order: fixed scene offsets first, then prefixes. The ride test comes before
     * the "ball" test, and any id without an action falls back to eight blocks ahead.
     */
    @Override public Vec3 targetPosition(CreatureReview.Session s){var z=host(s);var id=s.test().id();
        if(id.equals("forest"))return s.origin().m_82520_(0,0,25);
        if(id.equals("jump"))return s.origin().m_82520_(0,3,16);
        if(id.equals("coast"))return s.origin().m_82520_(0,0,-10);
        if(id.startsWith("accuracy_")||id.equals("natural_zombie"))return s.origin().m_82520_(0,0,7);
        if(id.startsWith("ride"))return s.origin().m_82520_(0,0,3);
        // Matches powered_thunder_ball, double_ball and single_ball, placing their target twelve
        // blocks out for the ranged shot.
        if(id.contains("ball"))return s.origin().m_82520_(0,0,12);
        var action=actions.get(id);if(action==null)return s.origin().m_82520_(0,0,8);
        // 沿招式各段累计根运动，预测每个攻击窗口中点时命中体的位置。
        var travel=Vec3.f_82478_;var matrix=z.modelToEntity(0);
        // needed starts at infinity, so the first volume always sets best; a later volume replaces
        // it only when strictly lower.
        var best=(Vec3)null;double needed=Double.POSITIVE_INFINITY;
        float duration=0;
        // travel and matrix carry the root motion and the turn left by all earlier moves in the
        // sequence, so each window is predicted from where that move begins.
        for(var move:ZinogreMoves.sequence(action)){ZinogreAssets.get(move);
            for(var window:z.combatRig().windows(move)){
                // Samples the middle of each active window; a window from tick 10 to 20 is sampled
                // at 15.
                float tick=(window.start()+window.end())*.5F;
                var rootTravel=ZinogreMoves.rootTravel(move,tick,matrix);
                var actorPosition=z.m_20182_().m_82549_(rootTravel).m_82549_(travel);
                // 转身只作用于预测用的矩阵副本，实体本身不变。
                var predictionMatrix=new Matrix4f(matrix).rotateY((float)Math.toRadians(-ZinogrePoses.turn(move,tick)));
                var volumes=new CombatRigPose(actorPosition,predictionMatrix,
                        ZinogrePoses.sample(move,tick).solve()).selected(z.combatRig(),window.shapes(),z::combatPartEnabled);
                for(var volume:volumes){var bounds=volume.bounds();
                    // 选择命中体底部高出目标头顶最少的位置。
                    double verticalNeed=Math.max(0,bounds.f_82289_-s.origin().f_82480_-s.target().m_20206_());
                    if(verticalNeed<needed){needed=verticalNeed;best=new Vec3(bounds.m_82399_().f_82479_,s.origin().f_82480_,bounds.m_82399_().f_82481_);}
                }
            }
            // duration is passed into predictedTicks and afterwards accumulates verticalDelta,
            // clamped at zero, so later moves are timed from that running value.
            float moveDuration=ZinogreMoves.predictedTicks(move,duration);
            travel=travel.m_82549_(ZinogreMoves.rootTravel(move,moveDuration,matrix));
            duration=Math.max(0,duration+ZinogrePoses.verticalDelta(move,0,moveDuration));
            // The turn is applied to the shared matrix only after all windows of this move, so it
            // affects only the moves that follow.
            matrix.rotateY((float)Math.toRadians(-ZinogrePoses.turn(move,moveDuration)));
        }
        // No attack volume in any window leaves best null, and the default eight-block offset is
        // used.
        return best==null?s.origin().m_82520_(0,0,8):best;
    }
    /**
     * Every case first targets the session target and shows its detail text; later branches may
     * replace the target.
     */
    @Override public void start(CreatureReview.Session s){var z=host(s);var id=s.test().id();z.m_6710_(s.target());s.message(detail(s.test()));
        if(id.startsWith("turn_")){
            // The angle is the text after the last underscore, so a negative angle such as "-90"
            // parses directly.
            var angle=Integer.parseInt(id.substring(id.lastIndexOf('_')+1));
            z.manualTurn(angle,id.startsWith("turn_quick_"));
            return;
        }
        // Powered ids and roar_powered start at charge 3 and every other mapped action at 0, which
        // clears any earlier powered state. AoE cases place their extra targets before the action
        // plays.
        if(actions.containsKey(id)){z.setCharge(id.startsWith("powered_")||id.equals("roar_powered")?3:0);if(id.startsWith("aoe_"))areaTargets(s);z.manual(actions.get(id));return;}
        switch(id){
            // A fresh sample replaces any old one. The zombie case pins the idle zinogre and lets
            // the zombie attack; the other cases pin the target and let the zinogre pick attacks
            // naturally.
            case "accuracy_fixed","accuracy_powered","accuracy_zombie"->{var sample=new Accuracy();accuracy.put(z,sample);
                if(id.equals("accuracy_zombie")){sample.fixed=z.m_20182_();z.manual("idle");((Mob)s.target()).m_6710_(z);}
                else{sample.fixed=s.target().m_20182_();z.setCharge(id.equals("accuracy_powered")?3:0);z.natural();z.m_21557_(false);z.m_6710_(s.target());}}
            // Clears the combat target so the navigation call to x+12, z-10 at factor .65 drives
            // the walk instead of a chase.
            case "wander"->{z.natural();z.m_21557_(false);z.m_6710_(null);z.m_21573_().m_26519_(s.origin().f_82479_+12,s.origin().f_82480_,s.origin().f_82481_-10,.65);}
            // The burst point lies five blocks along the look direction from the eye position, in
            // front for flash and behind for flash_back.
            case "flash","flash_back"->{z.manual("idle");z.m_21557_(false);var point=z.m_146892_().m_82549_(z.m_20154_().m_82490_(id.equals("flash_back")?-5:5));
                HunterToolEffects.burst(s.player(),HunterTools.Kind.FLASH,point,null);
                var active=HunterToolEffects.activeKind(z)==HunterTools.Kind.FLASH;
                // Throws when the outcome matches the opposite case: flash must leave FLASH active
                // and flash_back must not.
                if(active==id.equals("flash_back"))throw new IllegalStateException("闪光正反面判定与期望不符");s.message(active?"正式闪光已生效，观察持续与解除。":"背面闪光被正式朝向规则拒绝。");}
            // Empties the hand, fills the selected hotbar slot with five flash items and syncs the
            // player's menu, so the player can throw them at a zinogre that hunts the player.
            case "flash_item"->{s.emptyHand();s.player().m_150109_().m_6836_(s.player().m_150109_().f_35977_,new ItemStack(HunterTools.item(HunterTools.Kind.FLASH),5));s.player().f_36095_.m_38946_();z.natural();z.m_21557_(false);z.m_6710_(s.player());}
            case "fight","forest","jump","shallow","coast"->{z.natural();z.m_21557_(false);z.m_6710_(s.target());}
            case "double_ball"->{z.setCharge(3);z.manual("thunder_ball_double");}
            case "single_ball"->{z.setCharge(3);z.manual("thunder_ball");}
            // The pit_ cases and death_trap all begin inside a pitfall; a refused trap stops the
            // case at once.
            case "pitfall","pit_sleep","pit_paralysis","pit_stun","death_trap"->{if(!z.trap(s.player(),true))throw new IllegalStateException("正式落穴入口拒绝触发");}
            case "shock_trap"->{if(!z.trap(s.player(),false))throw new IllegalStateException("正式电陷阱入口拒绝触发");}
            // Charge 3 must make the shock trap refuse; acceptance is treated as a failure.
            case "shock_immune"->{z.setCharge(3);if(z.trap(s.player(),false))throw new IllegalStateException("强化电陷阱免疫未生效");s.message("已确认正式电陷阱入口拒绝强化目标。");}
            case "sleep","paralysis","stun"->ailment(s,id);
            case "death_status"->ailment(s,"paralysis");
            case "interrupt"->z.manual("charge_start");
            // Both start powered; knockdown is hit at tick 8 and discharge is released at tick
            // 100.
            case "knockdown","discharge"->z.setCharge(3);
            // Starts at charge 2 so the charge action completes the final step into the powered
            // state.
            case "charge"->{z.setCharge(2);z.manual("charge_start");}
            case "rage"->z.hunt.forceRage();
            // Spends the whole current stamina value at once to push the entity into fatigue.
            case "fatigue"->StatusEngine.exert(z,StatusEngine.stamina(z));
            case "death_attack"->z.manual("punch_left");
            case "ride","ride_coast","ride_ledge","ride_ledge_four","ride_wall","ride_descent"->
                {s.emptyHand();if(!z.readyRide())throw new IllegalStateException("正式待御龙入口拒绝触发");}
        }
    }
    /**
     * Predicts the back-slam landing pose and places extra victims inside its hit volumes, plus an
     * edge control and an out-of-range control.
     */
    private static void areaTargets(CreatureReview.Session s){
        var z=host(s);var center=s.target().m_20182_();
        var matrix=z.modelToEntity(0);
        var travel=Vec3.f_82478_;float y=0;
        // Sums root travel over every move before back_slam_end, each run for its predicted
        // length, to find where the landing move starts.
        for(var move:ZinogreMoves.sequence("back_slam_start")){
            if(move.equals("back_slam_end"))break;
            float tick=ZinogreMoves.predictedTicks(move,y);
            travel=travel.m_82549_(ZinogreMoves.rootTravel(move,tick,matrix));
            y=Math.max(0,y+ZinogrePoses.verticalDelta(move,0,tick));
        }
        // The landing is sampled at tick 2 of back_slam_end, adding that move's own early travel.
        var actor=z.m_20182_().m_82549_(travel).m_82549_(
                ZinogreMoves.rootTravel("back_slam_end",2,matrix));
        var rig=new CombatRigPose(actor,matrix,
                ZinogrePoses.sample("back_slam_end",2).solve());
        // The primary target is counted first, so at most four more in-range targets are added.
        var bodies=new ArrayList<Vec3>();bodies.add(center);
        for(var window:z.combatRig().windows("back_slam_end")){
            var volumes=rig.selected(z.combatRig(),window.shapes(),z::combatPartEnabled);
            for(var volume:volumes){var box=volume.bounds();
                for(double offset:new double[]{-.6,0,.6}){
                    var point=new Vec3(box.m_82399_().f_82479_+offset,s.origin().f_82480_,
                            box.m_82399_().f_82481_);
                    // A point is kept only if its squared distance to every placed body exceeds 1.
                    // For a box centred at x=2.0, 1.4 is kept, 2.0 is rejected (0.36 away), and
                    // 2.6 is kept (1.44 away).
                    if(bodies.stream().allMatch(old->old.m_82557_(point)>1)&&bodies.size()<5){
                        s.addTarget("范围内受击者"+bodies.size(),point);bodies.add(point);
                    }
                }
            }
        }
        // Fewer than two bodies means no extra victim fitted, so the area test would not mean
        // anything.
        if(bodies.size()<2)throw new IllegalStateException("本招未准备足够的独立范围目标");
        // The edge control sits three blocks along x from the primary target.
        s.addTarget("边缘对照",center.m_82520_(3,0,0));
        s.addTarget("范围外对照",s.origin().m_82520_(27,0,27));
    }
    /**
     * Any id other than sleep or paralysis maps to stun. Adding exactly the threshold amount
     * triggers the state in one call, and refusal throws.
     */
    private static void ailment(CreatureReview.Session s,String id){var z=host(s);
        var type=switch(id){case "sleep"->StatusType.SLEEP;case "paralysis"->StatusType.PARALYSIS;default->StatusType.STUN;};
        if(!StatusEngine.add(z,s.player(),type,StatusEngine.threshold(z,type)))throw new IllegalStateException("异常积蓄入口拒绝："+id);
    }
    /**
     * Nothing runs once the zinogre is no longer alive.
     */
    @Override public void tick(CreatureReview.Session s){var z=host(s);var id=s.test().id();var age=s.elapsed();if(!z.m_6084_())return;
        // A missing sample means the tally already finished or never started, so the accuracy case
        // does nothing more.
        if(id.startsWith("accuracy_")){var sample=accuracy.get(z);if(sample==null)return;
            // Re-pins the zinogre every tick. At 30 attempts it reports the ratio; hits*10 >=
            // attempts*9 is a 90% check in integer terms, so 27/30 passes (270>=270) and 26/30
            // fails. The zombie is then stopped and the sample dropped.
            if(id.equals("accuracy_zombie")){z.m_146884_(sample.fixed);z.m_20256_(Vec3.f_82478_);z.m_6853_(true);if(sample.attempts>=30){s.message("僵尸真实出手："+sample.hits+"/"+sample.attempts+"，"+(sample.hits*10>=sample.attempts*9?"达到90%":"未达到90%"));((Mob)s.target()).m_21557_(true);accuracy.remove(z);}}
            else{s.target().m_146884_(sample.fixed);s.target().m_20256_(Vec3.f_82478_);s.target().m_6853_(true);
                // An attempt opens when an attack starts outside recovery, recording the target's
                // health and the action name.
                if(!sample.attacking&&z.attacking()&&!z.recovering()){sample.attacking=true;sample.health=s.target().m_21223_();sample.move=z.action();}
                // The attempt closes when recovery begins or the attack ends, and counts as a hit
                // only if the target's health fell. After 25 attempts the same 90% check is
                // reported and the zinogre is stopped.
                if(sample.attacking&&(z.recovering()||!z.attacking())){sample.attempts++;if(s.target().m_21223_()<sample.health)sample.hits++;sample.attacking=false;s.message("自然攻击 "+sample.move+"：命中"+sample.hits+"/出手"+sample.attempts);if(sample.attempts>=25){s.message("固定靶统计："+(sample.hits*10>=sample.attempts*9?"达到90%":"未达到90%"));z.m_21557_(true);accuracy.remove(z);}}}}
        // Every tick both sides are kept active and re-targeted at each other if either lost its
        // target.
        if(id.equals("natural_zombie")){z.m_21557_(false);if(z.m_5448_()!=s.target())z.m_6710_(s.target());((Mob)s.target()).m_21557_(false);if(((Mob)s.target()).m_5448_()!=z)((Mob)s.target()).m_6710_(z);return;}
        // "pit_sleep".substring(4) gives "sleep", so the state lands 35 ticks into the trap.
        if(age==35&&Set.of("pit_sleep","pit_paralysis","pit_stun").contains(id))ailment(s,id.substring(4));
        // At tick 8, 110 damage hits part 4, or part 0 for knockdown, through the real part-damage
        // path.
        if(age==8&&(id.equals("hurt")||id.equals("knockdown")||id.equals("interrupt"))){int part=id.equals("knockdown")?0:4;if(!z.hurtContact(z.m_269291_().m_269075_(s.player()),110,part,z.m_20182_()))throw new IllegalStateException("真实部位受击未结算");s.message("实际部位受击：当前动作="+z.action()+"，生命="+z.m_21223_());}
        // Ten times max health guarantees a lethal hit at tick 50 whatever state the death variant
        // started in.
        if(age==50&&id.startsWith("death")){if(!z.hurtContact(z.m_269291_().m_269075_(s.player()),z.m_21233_()*10,0,z.m_20182_()))throw new IllegalStateException("致死伤害未接受");s.message("致死结算已触发：完整死亡动画结束后掉落并清理，不剥取、不复活。");}
        if(age==100&&id.equals("discharge"))z.discharge();
    }
    /**
     * Drops any running sample, ends an active ride, and stops movement before returning to
     * preview with the flag set and no target.
     */
    @Override public void cancel(Mob actor){var z=(ZinogreEntity)actor;accuracy.remove(z);if(z.rideState()!=0)z.finishRide(false);z.cancelMovement();z.resumePreview();z.m_21557_(true);z.m_6710_(null);}
}
