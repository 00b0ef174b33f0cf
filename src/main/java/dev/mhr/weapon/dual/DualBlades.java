/*
 * Runs the twin-blade move set for players. request checks one input per tick and then runs it
 * through execute, buffers it for later, or queues it behind a draw or sheathe. advance runs from
 * the player tick END handler: it ages the active move, applies hit windows, drains demon stamina
 * and the archdemon gauge, and chains or ends moves through finish and recover. Each player's
 * DualState lives in a weak-keyed map; it is loaded lazily from persistent data and saved every
 * ten ticks, on clone and on logout. Forge handlers add dodge avoidance, damage interruption, fall
 * immunity and resets on login, dimension change and respawn.
 */
package dev.mhr.weapon.dual;

import com.google.common.collect.MapMaker;

import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.SphereSweep;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunting.BarrelBombEntity;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.weapon.PairAppearance;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.WeaponTransitions;
import dev.mhr.weapon.action.ActionImpact;
import dev.mhr.weapon.action.ActionRules;
import dev.mhr.wirebug.WirebugNetwork;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Shared-input controller for the twin-blade weapon layer. */
public final class DualBlades {
    /**
     * Action codes are range-checked in request against X..MOVE_CANCEL. STEER and MOVE_CANCEL are
     * handled before the `action>=SWITCH_MODE` toggle branch, so only codes 8–10 reach the
     * toggles.
     */
    public static final int X=0,A=1,XA=2,MODE=3,SHEATH=4,EVADE=5,WIRE_X=6,WIRE_A=7,
            SWITCH_MODE=8,SWITCH_RUSH=9,SWITCH_WIRE=10,STEER=11,MOVE_CANCEL=12;
    private static final String SAVE="MhrDualBlades";
    /**
     * A fixed id lets speed find, compare and remove the same movement modifier on every tick.
     */
    private static final UUID SPEED=UUID.fromString("37064d8a-8900-438c-997a-30fe18efb29d");
    /**
     * Keys are weak, so an entry can disappear once its Player object is collected; logout also
     * removes it explicitly.
     */
    private static final Map<Player,DualState> STATES=new MapMaker().weakKeys().makeMap();

    private DualBlades(){}

    public static boolean equipped(Player player){return PairAppearance.isPair(player.m_21205_());}
    /**
     * The state is created on first access from the tag under SAVE. Stamina is clamped to [0,
     * HunterStamina.maximum] only when a "stamina" key exists. The gauge is clamped to [0,100],
     * and archdemon is restored only if the clamped gauge is above zero.
     */
    public static DualState state(Player player){return STATES.computeIfAbsent(player,p->{
        DualState state=new DualState(HunterStamina.state(p)); CompoundTag saved=p.getPersistentData().m_128469_(SAVE);
        state.preferences(saved);
        if(saved.m_128441_("stamina"))state.energy.value=Mth.m_14036_(saved.m_128457_("stamina"),0,HunterStamina.maximum(p));
        state.gauge=Mth.m_14036_(saved.m_128457_("gauge"),0,100); state.archdemon=saved.m_128471_("archdemon")&&state.gauge>0; return state;});}
    public static boolean busy(Player player){return equipped(player)&&state(player).active();}
    /**
     * A move cancel needs the weapon equipped, a move running, no hit stop, and the move's rule
     * allowing a cancel at the current age.
     */
    public static boolean canMoveCancel(Player player){DualState state=state(player); return equipped(player)&&state.active()&&
            state.hitStop==0&&ActionRules.get("dual_blades",state.move.key()).canMoveCancel(state.age);}
    /**
     * Returns 1 when idle. When player.m_20096_() is false and the rule has inertia, it returns
     * the rule's airSteer; otherwise it returns movementScale. beforeTravel treats a result of 0
     * or less as "root motion only".
     */
    public static float movementScale(Player player){
        if(!busy(player))return 1f;
        ActionRules.Rule rule = ActionRules.get("dual_blades",state(player).move.key());
        return !player.m_20096_()&&rule.inertia()?rule.airSteer():rule.movementScale();
    }
    private static boolean blocked(Player p){return HunterCombatState.incapacitated(p)||p.m_20159_()||p.m_5803_()||p.m_21255_()||p.m_20072_()||p.m_20077_()||p.m_6117_()||HunterRoll.active(p);}

    /**
     * Inputs are rejected when the player is not equipped or is blocked, or when forward or strafe
     * is non-finite or outside [-1,1].
     */
    public static boolean request(Player player,int action,float forward,float strafe){
        if(player.m_9236_().f_46443_||!equipped(player)||blocked(player)||action<X||action>MOVE_CANCEL||!Float.isFinite(forward)||!Float.isFinite(strafe)||Math.abs(forward)>1||Math.abs(strafe)>1)return false;
        // Only one request is accepted per level tick; a second input in the same tick returns
        // false.
        DualState state=state(player); long tick=player.m_9236_().m_46467_(); if(state.lastRequest==tick)return false; state.lastRequest=tick;
        // A changed held item drops the current move and demon mode, and re-derives drawn from
        // WeaponCarry.stored.
        if(state.weapon!=player.m_21205_()){state.interrupt();state.demon=false;state.drawn=!WeaponCarry.stored(player.m_21205_());state.weapon=player.m_21205_();}
        // While a weapon transition is pending, only SHEATH gets through.
        if(WeaponTransitions.pending(player)&&action!=SHEATH)return false;
        if(action==MOVE_CANCEL){ if(!canMoveCancel(player))return false; recover(player,state); return true; }
        // Steering only updates direction for spinning moves that are not the finisher;
        // beforeTravel blends it into the spin path.
        if(action==STEER){ if(!state.move.spinning()||state.move==DualMove.SPINNING_FINISHER)return false; state.forward=forward; state.side=strafe; return true; }
        // Mode toggles are accepted only while idle, out of demon mode and with blades stored, and
        // are saved and synced at once.
        if(action>=SWITCH_MODE){ if(state.active()||state.demon||state.drawn)return false; if(action==SWITCH_MODE)state.feral=!state.feral; if(action==SWITCH_RUSH)state.flight=!state.flight; if(action==SWITCH_WIRE)state.tower=!state.tower; persist(player); sync(player); return true; }
        // Inputs during DRAW or SHEATHE are stored in afterDraw and replayed by finish. A repeat
        // SHEATH during SHEATHE is simply acknowledged.
        if(state.move==DualMove.DRAW||state.move==DualMove.SHEATHE){ if(action==SHEATH&&state.move==DualMove.SHEATHE)return true; state.afterDraw=action; state.bufferForward=forward; state.bufferSide=strafe; return true; }
        // xaChord lets X and A pressed a tick or two apart count as XA. It applies only within 2
        // ticks of a move started by X or A, with the same serial and no hits landed yet.
        boolean xaChord=action==XA&&state.age<=2&&state.primarySerial==state.serial&&(state.primaryInput==X||state.primaryInput==A)&&state.hitTargets.isEmpty(); if(state.active()&&(state.hitStop>0||state.pausedThisTick||(!canBranch(state,action)&&!xaChord))){
            // Input that cannot branch now is buffered if the combo window is close enough. For
            // example, with comboAt 12 and age 5, remaining is 7; it is buffered with bufferLife 9
            // if bufferTicks is at least 7. At age 2, remaining is 10, which exceeds a bufferTicks
            // of 8 and is rejected. BLADE_DANCE never buffers.
            if(state.move==DualMove.BLADE_DANCE)return false; int remaining=Math.max(0,ActionRules.get("dual_blades",state.move.key()).comboAt()-state.age); if(remaining>ActionRules.get("dual_blades",state.move.key()).bufferTicks())return false; state.buffered=action; state.bufferLife=remaining+2; state.bufferForward=forward; state.bufferSide=strafe; return true; }
        // primaryInput is recorded only when execute actually started a new move, which is
        // detected by the serial changing. This is what the XA chord check reads.
        int serial=state.serial; boolean accepted=execute(player,action,forward,strafe); if(accepted&&state.serial!=serial){state.primaryInput=action;state.primarySerial=state.serial;} return accepted;
    }

    /**
     * Branching is allowed when idle, blocked during hit stop and BLADE_DANCE, and otherwise gated
     * by the rule's comboAt. An archdemon spin, when not in demon mode, takes X or A from age 3 so
     * it can drop into the finisher early.
     */
    private static boolean canBranch(DualState s,int action){if(!s.active())return true;if(s.hitStop>0)return false;if(s.move==DualMove.BLADE_DANCE)return false;if(s.move.spinning()&&s.move!=DualMove.SPINNING_FINISHER&&s.archdemon&&!s.demon&&(action==X||action==A))return s.age>=3;
        if(action==EVADE)return s.age>=ActionRules.get("dual_blades",s.move.key()).comboAt();return s.age>=ActionRules.get("dual_blades",s.move.key()).comboAt();}

    private static boolean execute(Player player,int action,float forward,float strafe){
        // previous falls back to the last finished move while comboGrace is running, so a combo
        // continues even after recover has reset the state to IDLE.
        DualState s=state(player); DualMove previous=s.active()?s.move:s.comboGrace>0?s.previous:DualMove.IDLE;
        if(action==SHEATH){if(!s.drawn)return false;s.demon=false;start(player,DualMove.SHEATHE,forward,strafe);return true;}
        // An undrawn attack or mode input plays DRAW first and leaves the action in afterDraw, to
        // run once the draw ends.
        if(!s.drawn&&(action==X||action==A||action==XA||action==MODE)){s.drawn=true;start(player,DualMove.DRAW,forward,strafe);s.afterDraw=action;s.bufferForward=forward;s.bufferSide=strafe;return true;}
        // Entering demon mode needs at least 10 energy; leaving it costs nothing and plays
        // DEMON_RELEASE.
        if(action==MODE){if(!s.demon&&s.energy.value<10)return false;s.drawn=true;s.demon=!s.demon;start(player,s.demon?(s.feral?DualMove.FERAL_MODE:DualMove.DEMON_MODE):DualMove.DEMON_RELEASE,forward,strafe);return true;}
        // An evade costs 15 times the supply stamina multiplier. It needs player.m_20096_() true,
        // and it holds stamina regen off by setting delay to 16.
        if(action==EVADE){float cost=15*HunterSupplies.staminaCost(player);if(!player.m_20096_()||s.energy.value<cost)return false;s.energy.value-=cost;s.energy.delay=16;Blights.evade(player,false);
            // Pulling back past -.3 picks the back roll or back step. When empowered, strafe
            // beyond ±.3 picks a side step, with feral variants in feral demon mode. With no
            // input, forward is passed as 1 so the roll goes straight ahead.
            DualMove move=forward<-.3f?DualMove.ROLL_BACK:DualMove.ROLL;if(s.empowered()){boolean feral=s.demon&&s.feral;if(forward<-.3f)move=feral?DualMove.FERAL_STEP_BACK:DualMove.STEP_BACK;else if(strafe>.3f)move=feral?DualMove.FERAL_STEP_LEFT:DualMove.STEP_LEFT;else if(strafe<-.3f)move=feral?DualMove.FERAL_STEP_RIGHT:DualMove.STEP_RIGHT;else move=feral?DualMove.FERAL_STEP_FRONT:DualMove.STEP_FRONT;}start(player,move,forward==0&&strafe==0?1:forward,strafe);return true;}
        // Wirebug cost: WIRE_A costs 300; WIRE_X costs 120 with tower set and 600 otherwise. The
        // wirebug is reset to IDLE and synced before the move starts.
        if(action==WIRE_X||action==WIRE_A){if(!s.drawn||Wirebugs.state(player).pulling()||Wirebugs.blocked(player))return false;int cost=action==WIRE_A?300:(s.tower?120:600);if(!Wirebugs.state(player).spendSkill(cost))return false;WirebugState wirebug=Wirebugs.state(player);wirebug.phase=WirebugState.Phase.IDLE;if(player instanceof ServerPlayer server)WirebugNetwork.sync(server);start(player,action==WIRE_A?DualMove.SHROUDED_VAULT:s.tower?DualMove.TOWER_VAULT:DualMove.PIERCING_BIND,forward,strafe);return true;}
        if(!s.drawn){s.drawn=true;start(player,forward==0&&strafe==0&&action==X?DualMove.DRAW:DualMove.LUNGING_STRIKE,forward,strafe);return true;}
        // From an archdemon spin out of demon mode, any remaining attack input continues into
        // SPINNING_FINISHER and keeps the locked direction.
        if(previous.spinning()&&previous!=DualMove.SPINNING_FINISHER&&s.archdemon&&!s.demon){continueAction(player,DualMove.SPINNING_FINISHER,forward,strafe);return true;}
        // When player.m_20096_() is false, a second aerial slash is refused while one is still
        // running. Otherwise, A when empowered opens SPINNING_DANCE.
        if(!player.m_20096_()){if(s.active()&&(previous==DualMove.JUMPING_DOUBLESLASH||previous==DualMove.MIDAIR_ROUNDSLASH))return false;
            start(player,action==A&&s.empowered()?DualMove.SPINNING_DANCE:(s.demon?DualMove.MIDAIR_ROUNDSLASH:DualMove.JUMPING_DOUBLESLASH),forward,strafe);return true;}
        DualMove move;
        // XA gives BLADE_DANCE in demon mode. In archdemon with gauge, it cycles the flurry
        // 1→2→3→1. Otherwise it is rejected.
        if(action==XA){if(s.demon)move=DualMove.BLADE_DANCE;else if(s.archdemon&&s.gauge>0)move=previous==DualMove.DEMON_FLURRY_1?DualMove.DEMON_FLURRY_2:previous==DualMove.DEMON_FLURRY_2?DualMove.DEMON_FLURRY_3:DualMove.DEMON_FLURRY_1;else return false;}
        else if(action==A){if(s.demon&&previous==DualMove.LEFT_ROUNDSLASH)move=DualMove.LEFT_DOUBLE_ROUNDSLASH;else if(s.demon&&previous==DualMove.RIGHT_ROUNDSLASH)move=DualMove.RIGHT_DOUBLE_ROUNDSLASH;else if(previous==DualMove.LUNGING_STRIKE&&Math.abs(strafe)>.3)move=strafe>0?DualMove.LEFT_ROUNDSLASH:DualMove.RIGHT_ROUNDSLASH;else move=s.empowered()?(s.flight?DualMove.DEMON_FLIGHT:DualMove.FLURRY_RUSH):DualMove.LUNGING_STRIKE;}
        else{boolean round=previous==DualMove.DOUBLE_SLASH||previous==DualMove.RETURN_STROKE||previous==DualMove.TWOFOLD_DEMON||previous==DualMove.SIXFOLD_DEMON||previous==DualMove.FLURRY_RUSH||previous==DualMove.RISING_SLASH;if(round&&Math.abs(strafe)>.3)move=strafe>0?DualMove.LEFT_ROUNDSLASH:DualMove.RIGHT_ROUNDSLASH;else if(round&&forward<-.3&&!s.demon)move=DualMove.TURN_SLASH;else if(s.demon)move=previous==DualMove.DEMON_FANGS?DualMove.TWOFOLD_DEMON:previous==DualMove.TWOFOLD_DEMON?DualMove.SIXFOLD_DEMON:DualMove.DEMON_FANGS;else move=previous==DualMove.LUNGING_STRIKE||previous==DualMove.TURN_SLASH?DualMove.RISING_SLASH:(previous==DualMove.DOUBLE_SLASH?DualMove.RETURN_STROKE:(previous==DualMove.RETURN_STROKE?DualMove.CIRCLE_SLASH:DualMove.DOUBLE_SLASH));}
        // The X chain runs DOUBLE_SLASH→RETURN_STROKE→CIRCLE_SLASH. In demon mode it runs
        // DEMON_FANGS→TWOFOLD→SIXFOLD and back. Strafe after a roundslash-capable move turns into
        // a side roundslash.
        start(player,move,forward,strafe);return true;
    }

    private static void start(Player player,DualMove move,float forward,float strafe){
        // The locked yaw is kept only when chaining from one attack into another. Draw, sheathe
        // and dodges on either side re-read the player's yaw.
        DualState s=state(player); start(player,move,forward,strafe,s.active()&&s.move!=DualMove.DRAW&&s.move!=DualMove.SHEATHE&&!s.move.dodge()&&!move.dodge()&&move!=DualMove.SHEATHE);
    }

    private static void continueAction(Player player,DualMove move,float forward,float strafe){start(player,move,forward,strafe,true);}

    private static void start(Player player,DualMove move,float forward,float strafe,boolean preserveDirection){
        // Every start clears the buffer, the hit stop and the per-target hit record, and bumps
        // serial. Spin targeting survives only into another spinning move.
        DualState s=state(player); s.previous=s.move; s.move=move; s.age=0; s.serial++; if(!preserveDirection)s.yaw=player.m_146908_(); if(s.drawn&&move!=DualMove.SHEATHE)WeaponCarry.set(player,false); s.forward=forward;s.side=strafe;s.afterDraw=-1;s.buffered=-1;s.hitStop=0;s.bufferLife=0;s.impactFollowup=false;s.pausedThisTick=false;s.hitTargets.clear();s.weapon=player.m_21205_(); if(!move.spinning()){s.spineTarget=null;s.spineEntity=-1;s.spineDirection=Vec3.f_82478_;s.loops=0;}
        // Flurry, rush, flight and spinning-dance moves spend archdemon gauge: 8 for flurries and
        // 5 for the others. Reaching 0 ends archdemon.
        if(s.archdemon&&!s.demon&&(move.flurry()||move==DualMove.FLURRY_RUSH||move==DualMove.DEMON_FLIGHT||move==DualMove.SPINNING_DANCE)){s.gauge=Math.max(0,s.gauge-(move.flurry()?8:5));if(s.gauge==0)s.archdemon=false;}
        // TOWER_VAULT and FLIGHT_FOLLOWUP launch the player and give the wirebug 70 ticks of
        // fallGrace. The finisher keeps horizontal velocity and forces -.45 vertically.
        player.m_6858_(false); player.m_5810_(); if(move==DualMove.TOWER_VAULT){impulse(player,new Vec3(0,.85,0));Wirebugs.state(player).fallGrace=70;} if(move==DualMove.FLIGHT_FOLLOWUP){impulse(player,Vec3.m_82498_(0,s.yaw).m_82490_(.12).m_82520_(0,.72,0));Wirebugs.state(player).fallGrace=70;} if(move==DualMove.SPINNING_FINISHER){impulse(player,new Vec3(player.m_20184_().f_82479_,-.45,player.m_20184_().f_82481_));} player.m_9236_().m_5594_(null,player.m_20183_(),move==DualMove.DEMON_MODE||move==DualMove.FERAL_MODE?SoundEvents.f_12316_:SoundEvents.f_12317_,SoundSource.PLAYERS,.35f,1.2f); sync(player);
    }

    /**
     * Root motion applies only when movementScale is 0 or less. It takes the delta between
     * timing.root at age+1 and at age, rotated by motionYaw into world space. Hit stop freezes
     * horizontal motion.
     */
    public static void beforeTravel(Player player){if(!equipped(player)||blocked(player))return;DualState s=state(player);if(!s.active())return;if(s.hitStop>0||s.pausedThisTick){player.m_20334_(0,player.m_20184_().f_82480_,0);return;}float inputScale=movementScale(player);if(inputScale>0)return;float relativeYaw=motionYaw(s);DualMove.Timing timing=s.move.timing();Vec3 delta=timing.root(s.age+1).m_82546_(timing.root(s.age));Vec3 world=delta.m_82524_(-(float)Math.toRadians(relativeYaw));Vec3 facing=Vec3.m_82498_(0,s.yaw);double direct=0;
        // Spinning moves travel at .35 along spineDirection (or facing, if that is unset), nudged
        // by 0.35 of the steering input. Height tracks the target: for example, a top 5 above the
        // player gives 5.2×.15=.78, which is clamped to .28.
        if(s.move.spinning()&&s.move!=DualMove.SPINNING_FINISHER){Vec3 pathDirection=s.spineDirection.m_82556_()>.1?s.spineDirection:facing;facing=pathDirection.m_82549_(relative(s.yaw,s.forward,s.side).m_82490_(.35)).m_82541_();direct=.35;world=facing.m_82490_(direct);if(s.spineEntity>=0&&player.m_9236_().m_6815_(s.spineEntity) instanceof LivingEntity live&&(player.m_9236_().f_46443_||live.m_20148_().equals(s.spineTarget))){AABB box=live instanceof CombatBody body?body.combatBounds():live.m_20191_();double y=Math.max(-.3,Math.min(.28,(box.f_82292_+.2-player.m_20186_())*.15));player.m_20256_(facing.m_82490_(direct).m_82520_(0,y,0));player.f_19789_=0;return;}}
        // Vertical velocity is kept from the player; only horizontal root motion is substituted.
        if(s.move.aerial())player.f_19789_=0;player.m_20256_(world.m_82520_(0,player.m_20184_().f_82480_,0));
    }

    /**
     * Combines the yaw's look vector scaled by forward with a perpendicular scaled by strafe, then
     * normalises the result.
     */
    private static Vec3 relative(float yaw,float forward,float strafe){Vec3 look=Vec3.m_82498_(0,yaw);return look.m_82490_(forward).m_82520_(look.f_82481_*strafe,0,-look.f_82479_*strafe).m_82541_();}
    /**
     * Only rolls and SHROUDED_VAULT move along input rather than facing. The angle is atan2(-x,z)
     * of the input direction, plus 180 for ROLL_BACK.
     */
    public static float motionYaw(DualState s){if(s.move!=DualMove.ROLL&&s.move!=DualMove.ROLL_BACK&&s.move!=DualMove.SHROUDED_VAULT)return s.yaw;Vec3 local=relative(s.yaw,s.forward==0&&s.side==0?1:s.forward,s.side);float yaw=(float)Math.toDegrees(Math.atan2(-local.f_82479_,local.f_82481_));return yaw+(s.move==DualMove.ROLL_BACK?180:0);}

    /**
     * Setting f_19864_ after the velocity write is done on every impulse.
     */
    private static void impulse(Player player,Vec3 velocity){player.m_20256_(velocity);player.f_19864_=true;}

    /**
     * In the f_46443_ branch, only the hit-stop pause, a capped age step and turning are mirrored;
     * the rest of the tick logic is skipped.
     */
    public static void advance(Player player){DualState s=state(player);s.pausedThisTick=s.hitStop>0;if(player.m_9236_().f_46443_){s.pausedThisTick=s.hitStop>0;if(s.pausedThisTick)s.hitStop--;else if(s.active())s.age=Math.min(s.move.timing().duration(),s.age+1);turn(player,s);return;}
        // Once unequipped or when the m_6084_/m_5833_ checks fail, the move and demon mode are
        // dropped, the speed modifier is updated and any bind is cleared.
        if(!equipped(player)||!player.m_6084_()||player.m_5833_()){if(s.active()||s.demon){s.interrupt();s.demon=false;sync(player);}speed(player,s);clearBind(s);return;}
        if(s.weapon!=player.m_21205_()){s.interrupt();s.demon=false;s.drawn=!WeaponCarry.stored(player.m_21205_());s.weapon=player.m_21205_();sync(player);}
        // Hit stop consumes the whole tick. A pending impact follow-up replaces everything else
        // that tick. Demon mode drains .2×cost energy per tick and releases at 0, playing
        // DEMON_RELEASE only if idle.
        if(blocked(player)){if(s.active()){s.interrupt();sync(player);}if(player.m_20159_())s.demon=false;}turn(player,s);if(s.hitStop>0){s.hitStop--;return;}if(s.impactFollowup){continueAction(player,DualMove.FLIGHT_FOLLOWUP,0,0);return;}if(s.demon){s.energy.value=Math.max(0,s.energy.value-.2f*HunterSupplies.staminaCost(player));if(s.energy.value==0){s.demon=false;if(!s.active())start(player,DualMove.DEMON_RELEASE,0,0);sync(player);}}
        // Out of demon mode, the gauge decays .035 per tick, so a full 100 lasts about 2858 ticks.
        // After hitWindows, a changed move or a new hit stop ends the tick so the buffered input
        // waits. Grounded spins past age 4 finish, buffered input runs when it can branch, and
        // otherwise the move ends at its duration.
        if(!s.demon&&s.gauge>0){s.gauge=Math.max(0,s.gauge-.035f);if(s.gauge==0)s.archdemon=false;}speed(player,s);tickBind(player,s);if(s.comboGrace>0)s.comboGrace--;if(s.bufferLife>0&&--s.bufferLife==0)s.buffered=-1;if(s.active()&&!blocked(player)){s.age++;DualMove moveBeforeHits=s.move;hitWindows(player,s);if(s.move!=moveBeforeHits||s.hitStop>0)return;if(s.move.spinning()&&s.move!=DualMove.SPINNING_FINISHER&&s.age>4&&player.m_20096_())continueAction(player,DualMove.SPINNING_FINISHER,0,0);else if(s.buffered>=0&&canBranch(s,s.buffered)){int action=s.buffered;s.buffered=-1;execute(player,action,s.bufferForward,s.bufferSide);}else if(s.age>=s.move.timing().duration())finish(player,s);}if(player.f_19797_%10==0){persist(player);sync(player);}}

    /**
     * An airborne spin with a spine target loops; the loop count is capped so at most six
     * SPINNING_LOOP repeats run before the finisher.
     */
    private static void finish(Player player,DualState s){DualMove complete=s.move;int queued=s.afterDraw;float forward=s.bufferForward,side=s.bufferSide;s.afterDraw=-1;if((complete==DualMove.SPINNING_DANCE||complete==DualMove.SPINNING_LOOP)&&!player.m_20096_()&&s.spineTarget!=null&&s.loops<6){s.loops++;continueAction(player,DualMove.SPINNING_LOOP,s.forward,s.side);return;}
        // Rules with storesWeapon put the blades away. A queued draw-time action runs only after
        // recover and if no transition is pending.
        if(complete==DualMove.SPINNING_DANCE||complete==DualMove.SPINNING_LOOP){continueAction(player,DualMove.SPINNING_FINISHER,0,0);return;}if(ActionRules.get("dual_blades",complete.key()).storesWeapon()){s.drawn=false;WeaponCarry.set(player,true);}recover(player,s);if((complete==DualMove.DRAW||complete==DualMove.SHEATHE)&&queued>=0&&!WeaponTransitions.pending(player))execute(player,queued,forward,side);}
    /**
     * comboGrace of 12 ticks lets execute keep reading this move as previous after the state
     * returns to IDLE.
     */
    private static void recover(Player p,DualState s){s.previous=s.move;s.comboGrace=12;s.move=DualMove.IDLE;s.age=0;s.spineTarget=null;s.spineEntity=-1;s.spineDirection=Vec3.f_82478_;s.loops=0;s.serial++;s.hitTargets.clear();s.buffered=-1;s.bufferLife=0;sync(p);}
    /**
     * Yaw follows the player's yaw by at most turnDegrees per tick, until turnUntil or always if
     * turnAlways. Dodges, spins and hit stop keep it fixed.
     */
    private static void turn(Player player,DualState state){if(state.active()&&!state.move.dodge()&&!state.move.spinning()&&state.hitStop<=0){ActionRules.Rule rule=ActionRules.get("dual_blades",state.move.key());if(rule.turnAlways()||state.age<rule.turnUntil())state.yaw=Mth.m_14148_(state.yaw,player.m_146908_(),rule.turnDegrees());}}
    /**
     * Demon mode uses a MULTIPLY_TOTAL bonus of .25, or .10 when feral. A modifier with a stale
     * amount is removed before the new one is added, and amount 0 leaves none.
     */
    private static void speed(Player player,DualState s){AttributeInstance attribute=player.m_21051_(Attributes.f_22279_);if(attribute==null)return;double amount=equipped(player)&&s.demon&&!blocked(player)?(s.feral?.10:.25):0;AttributeModifier old=attribute.m_22111_(SPEED);if(old!=null&&old.m_22218_()!=amount)attribute.m_22120_(SPEED);if(amount!=0&&attribute.m_22111_(SPEED)==null)attribute.m_22118_(new AttributeModifier(SPEED,"Dual blade demon movement",amount,AttributeModifier.Operation.MULTIPLY_TOTAL));}
    private record Contact(int part,Vec3 point){}
    /**
     * Radial moves sweep a 1.8-radius sphere only .5 ahead; others sweep radius .9 out to 2.2. For
     * CombatBody targets, the visible volume surface nearest the chest point wins. For plain
     * boxes, the clamped nearest point must not lie more than .2 behind the facing in non-radial
     * moves.
     */
    private static Contact contact(Player player,LivingEntity target,DualState s){Vec3 from=player.m_20182_().m_82520_(0,.9,0),direction=Vec3.m_82498_(0,s.yaw);boolean radial=s.move.spinning()||s.move==DualMove.FLURRY_RUSH||s.move==DualMove.MIDAIR_ROUNDSLASH||s.move.name().contains("ROUNDSLASH");Vec3 to=from.m_82549_(direction.m_82490_(radial?.5:2.2));double radius=radial?1.8:.9;AABB sweep=new AABB(from,to).m_82400_(radius);if(target instanceof CombatBody body){Contact best=null;double distance=Double.MAX_VALUE;for(CombatVolume volume:body.combatVolumes(sweep)){Optional<SphereSweep.Hit> hit=volume.sweepSphere(from,to,radius);if(hit.isPresent()){Vec3 point=volume.surfaceNear(from);double d=point.m_82557_(from);if(d<distance&&visible(player,point)){distance=d;best=new Contact(volume.part(),point);}}}return best;}AABB box=target.m_20191_();if(!box.m_82381_(sweep))return null;Vec3 point=new Vec3(Math.max(box.f_82288_,Math.min(box.f_82291_,from.f_82479_)),Math.max(box.f_82289_,Math.min(box.f_82292_,from.f_82480_)),Math.max(box.f_82290_,Math.min(box.f_82293_,from.f_82481_)));if(!radial&&point.m_82546_(from).m_82526_(direction)<-.2)return null;return visible(player,point)?new Contact(-1,point):null;}
    /**
     * A contact counts only if a block-collider ray from m_146892_ to the point reaches it
     * unobstructed.
     */
    private static boolean visible(Player player,Vec3 point){return player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player)).m_6662_()==HitResult.Type.MISS;}
    /**
     * Excludes the player, targets failing the m_6084_/m_5833_ checks, those matching m_7307_,
     * players for whom m_7099_ is false, and tamed animals for which m_21830_(player) holds.
     */
    private static boolean target(Player player,LivingEntity target){return target!=player&&target.m_6084_()&&!target.m_5833_()&&!player.m_7307_(target)&&(!(target instanceof Player other)||player.m_7099_(other))&&(!(target instanceof TamableAnimal tame)||!tame.m_21830_(player));}

    /**
     * Each hit entry lands at most once per target per move, tracked by index in a BitSet. Demon
     * hits deal ×1.1 (×1.2 feral), force the modifiers' seventh flag true and fill the gauge by
     * 3.2 (1.6 feral) times focus; 100 grants archdemon. PIERCING_BIND marks the target for 100
     * ticks, and later hits on it bank 25% of their damage and deal 12% of base at once. A
     * DEMON_FLIGHT hit stops all further target processing.
     */
    private static void hitWindows(Player player,DualState s){List<DualMove.Hit>hits=s.move.timing().hits();if(hits.stream().noneMatch(h->s.age>=h.start()&&s.age<=h.end()))return;for(LivingEntity target:player.m_9236_().m_6443_(LivingEntity.class,player.m_20191_().m_82377_(24,14,24),e->target(player,e))){Contact contact=contact(player,target,s);if(contact==null)continue;BitSet hit=s.hitTargets.computeIfAbsent(target.m_20148_(),id->new BitSet());for(int index=0;index<hits.size();index++){DualMove.Hit rule=hits.get(index);if(s.age>=rule.start()&&s.age<=rule.end()&&!hit.get(index)){float base=(float)player.m_21133_(Attributes.f_22281_),amount=base*rule.damage()*(s.demon?(s.feral?1.2f:1.1f):1f);var modifiers=rule.combat();if(s.demon)modifiers=new AttackContext.Modifiers(modifiers.element(),modifiers.status(),modifiers.stun(),modifiers.exhaust(),modifiers.part(),modifiers.sever(),true,modifiers.sharpnessCost());if(AttackContext.with(modifiers,()->damage(player,target,contact,amount))){hit.set(index);if(s.demon){s.gauge=Math.min(100,s.gauge+(s.feral?1.6f:3.2f)*ArmorSkills.focus(player));if(s.gauge>=100)s.archdemon=true;}ActionImpact.landed(player,contact.point);if(s.move==DualMove.PIERCING_BIND){s.bindTarget=target.m_20148_();s.boundEntity=target.m_19879_();s.bindTicks=100;s.bindDamage=0;sync(player);}else if(s.bindTicks>0&&target.m_20148_().equals(s.bindTarget)){s.bindDamage+=amount*.25f;damage(player,target,contact,base*.12f,true);}if(s.move==DualMove.DEMON_FLIGHT){s.impactFollowup=true;return;}if(s.move==DualMove.SPINNING_DANCE&&s.spineTarget==null){AABB box=target instanceof CombatBody body?body.combatBounds():target.m_20191_();Vec3 look=player.m_20154_();s.spineDirection=box.m_82362_()>box.m_82385_()?new Vec3(look.f_82479_>=0?1:-1,0,0):new Vec3(0,0,look.f_82481_>=0?1:-1);s.spineTarget=target.m_20148_();s.spineEntity=target.m_19879_();sync(player);}if(blocked(player))return;}}}}}

    private static boolean damage(Player player,LivingEntity target,Contact contact,float amount){return damage(player,target,contact,amount,false);}
    /**
     * Bind damage uses the mhr:dual_silk damage type. The target's f_19802_ is zeroed for the hurt
     * call and then set to the larger of its saved and new values, so back-to-back window hits
     * still register.
     */
    private static boolean damage(Player player,LivingEntity target,Contact contact,float amount,boolean bind){int saved=target.f_19802_;DamageSource source=bind?new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("mhr","dual_silk"))),player,player):player.m_269291_().m_269075_(player);target.f_19802_=0;boolean hurt;try{hurt=target instanceof CombatBody body?body.hurtContact(source,amount,contact.part,contact.point):target.m_6469_(source,amount);}finally{target.f_19802_=Math.max(saved,target.f_19802_);}return hurt;}

    /**
     * The bind is dropped if the target is gone, no longer valid or beyond m_20280_ 1024. When the
     * timer hits 0, it deals attack plus banked damage; for a CombatBody this goes to its first
     * volume, and if it has none nothing is dealt.
     */
    private static void tickBind(Player player,DualState s){if(s.bindTicks<=0)return;Entity entity=s.bindTarget==null?null:((ServerLevel)player.m_9236_()).m_8791_(s.bindTarget);if(!(entity instanceof LivingEntity bound)||!target(player,bound)||bound.m_20280_(player)>1024){clearBind(s);return;}if(--s.bindTicks==0){Vec3 point=bound.m_20191_().m_82399_();if(bound instanceof CombatBody body){List<CombatVolume>volumes=body.combatVolumes(body.combatBounds());if(!volumes.isEmpty()){CombatVolume v=volumes.get(0);damage(player,bound,new Contact(v.part(),v.surfaceNear(player.m_20182_())),(float)player.m_21133_(Attributes.f_22281_)+s.bindDamage,true);}}else damage(player,bound,new Contact(-1,point),(float)player.m_21133_(Attributes.f_22281_)+s.bindDamage,true);if(player instanceof ServerPlayer server){server.m_284548_().m_8767_(ParticleTypes.f_123747_,point.f_82479_,point.f_82480_,point.f_82481_,1,0,0,0,0);server.m_284548_().m_5594_(null,bound.m_20183_(),SoundEvents.f_11928_,SoundSource.PLAYERS,.6f,1.3f);}clearBind(s);sync(player);}}
    /**
     * boundEntity is kept while a spine target exists, since spinning moves reuse it.
     */
    private static void clearBind(DualState s){s.bindTicks=0;s.bindTarget=null;s.bindDamage=0;if(s.spineTarget==null)s.boundEntity=-1;}

    /**
     * Only attacks with a non-null m_7639_ source, outside the f_268738_ tag, are avoided.
     * SHROUDED_VAULT in its first 20 ticks turns a hit into VAULT_COUNTER; dodges avoid for 4
     * ticks and VAULT_COUNTER for 10.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void avoid(LivingAttackEvent event){if(event.getEntity()instanceof Player player&&equipped(player)&&!blocked(player)&&!event.getSource().m_269533_(DamageTypeTags.f_268738_)&&event.getSource().m_7639_()!=null){DualState s=state(player);if(s.move==DualMove.SHROUDED_VAULT&&s.age<=20){event.setCanceled(true);if(!player.m_9236_().f_46443_)continueAction(player,DualMove.VAULT_COUNTER,s.forward,s.side);}else if(s.move.dodge()&&s.age<4||s.move==DualMove.VAULT_COUNTER&&s.age<10)event.setCanceled(true);}}
    /**
     * Running at lowest priority, any positive damage that remains interrupts the current move.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void hurt(LivingDamageEvent event){if(event.getAmount()<=0||!(event.getEntity()instanceof Player player)||player.m_9236_().f_46443_||!equipped(player))return;state(player).interrupt();sync(player);}
    /**
     * The normal attack is cancelled while equipped, so damage comes only from hitWindows; barrel
     * bombs are exempt.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(AttackEntityEvent event){if(equipped(event.getEntity())&&!(event.getTarget()instanceof BarrelBombEntity))event.setCanceled(true);}
    /**
     * Players with a stored state keep ticking after unequipping, so advance can clean up demon
     * mode and the speed modifier.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){if(event.phase==TickEvent.Phase.END&&(equipped(event.player)||STATES.containsKey(event.player)))advance(event.player);}
    @SubscribeEvent public static void fall(LivingFallEvent event){if(event.getEntity()instanceof Player player&&equipped(player)&&state(player).move.aerial())event.setDistance(0);}
    private static void sync(Player player){if(player instanceof ServerPlayer server)DualNetwork.sync(server);}
    private static void persist(Player player){player.getPersistentData().m_128365_(SAVE,state(player).save());}
    private static void reset(Player player){DualState s=state(player);s.interrupt();s.demon=false;clearBind(s);speed(player,s);sync(player);}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){reset(event.getEntity());}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){reset(event.getEntity());}
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event){reset(event.getEntity());}
    /**
     * Only preferences are carried from the original player; combat state starts fresh.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){state(event.getEntity()).preferences(state(event.getOriginal()).save());persist(event.getEntity());}
    /**
     * The state is saved before removal so the next state() call reloads it.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){persist(event.getEntity());STATES.remove(event.getEntity());}
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event){if(event.getEntity()instanceof ServerPlayer viewer&&event.getTarget()instanceof ServerPlayer actor)DualNetwork.syncTo(viewer,actor);}
}
