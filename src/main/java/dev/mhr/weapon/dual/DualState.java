/*
 * Holds one player's dual blade state: current move and its age, demon gauge and flags, buffered
 * input, hit stop, bind and spine targets. save writes the subset sent in snapshots. readSnapshot
 * applies an incoming copy without rewinding local progress of the same action. interrupt returns
 * to idle and bumps serial so later snapshots count as a new action.
 */
package dev.mhr.weapon.dual;

import dev.mhr.hunter.HunterStamina;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DualState {
  public final HunterStamina.State energy;
  public DualState() { this(new HunterStamina.State()); }
  public DualState(HunterStamina.State energy) { this.energy = energy; }
  /**
   * The entity id fields use -1 for none. serial grows on every interrupt and identifies one run
   * of a move.
   */
  public DualMove move = DualMove.IDLE, previous = DualMove.IDLE; public int age, comboGrace, serial, loops, bindTicks, boundEntity=-1, spineEntity=-1;
  public float gauge, yaw, forward, side, bindDamage;
  public boolean drawn, demon, archdemon, feral, flight, tower;
  public int impactSequence;
  public boolean pausedThisTick, impactFollowup;
  public int afterDraw=-1, primaryInput=-1, primarySerial=-1, hitStop;
  public int buffered=-1, bufferLife; public float bufferForward, bufferSide;
  public long lastRequest=Long.MIN_VALUE;
  public ItemStack weapon=ItemStack.f_41583_; public UUID bindTarget, spineTarget; public Vec3 spineDirection=Vec3.f_82478_;
  public final Map<UUID,BitSet> hitTargets = new HashMap<>();
  /**
   * This reads as demon or (archdemon and gauge above zero), because && binds tighter than ||.
   */
  public boolean active(){return !move.idle();} public boolean empowered(){return demon||archdemon&&gauge>0;}

  /**
   * Gauge, stamina, demon flags and bind state survive an interrupt. Only move progress,
   * buffering, per-target hits and spine data reset.
   */
  public void interrupt(){impactFollowup=false;pausedThisTick=false;move=DualMove.IDLE;previous=DualMove.IDLE;age=0;comboGrace=0;buffered=-1;bufferLife=0;hitTargets.clear();spineTarget=null;spineEntity=-1;spineDirection=Vec3.f_82478_;loops=0;serial++;primarySerial=-1;primaryInput=-1;afterDraw=-1;hitStop=0;}
  /**
   * previous, comboGrace, the input buffer and hitTargets are left out. The spine direction keeps
   * only X and Z.
   */
  public CompoundTag save(){CompoundTag n=new CompoundTag();n.m_128405_("move",move.ordinal());n.m_128405_("age",age);n.m_128405_("serial",serial);n.m_128405_("hitStop",hitStop);n.m_128405_("impactSequence",impactSequence);n.m_128350_("stamina",energy.value);n.m_128350_("gauge",gauge);n.m_128350_("yaw",yaw);n.m_128350_("forward",forward);n.m_128350_("side",side);n.m_128379_("drawn",drawn);n.m_128379_("demon",demon);n.m_128379_("archdemon",archdemon);n.m_128379_("feral",feral);n.m_128379_("flight",flight);n.m_128379_("tower",tower);n.m_128405_("boundEntity",boundEntity);n.m_128405_("bindTicks",bindTicks);n.m_128405_("spineEntity",spineEntity);n.m_128347_("spineX",spineDirection.f_82479_);n.m_128347_("spineZ",spineDirection.f_82481_);return n;}
  /**
   * When serial, move and impactSequence all match, the larger age and the smaller hit stop win.
   * For example, local age 12 with hit stop 0 against a snapshot at age 10 with hit stop 3 keeps
   * age 12 and hit stop 0.
   */
  public void readSnapshot(CompoundTag n){boolean wasPaused=pausedThisTick;int oldSerial=serial,oldAge=age,oldImpact=impactSequence,oldStop=hitStop;DualMove oldMove=move;read(n);if(serial==oldSerial&&move==oldMove&&impactSequence==oldImpact){age=Math.max(oldAge,age);hitStop=Math.min(oldStop,hitStop);pausedThisTick=wasPaused||hitStop>0;}}
  /**
   * Incoming values are bounded: age to the move's duration, hit stop to 0 through 8, stamina to 0
   * through 130 and gauge to 0 through 100.
   */
  public void read(CompoundTag n){move=DualMove.decode(n.m_128451_("move"));age=Mth.m_14045_(n.m_128451_("age"),0,move.timing().duration());hitStop=Mth.m_14045_(n.m_128451_("hitStop"),0,8);impactSequence=n.m_128451_("impactSequence");pausedThisTick=hitStop>0;serial=n.m_128451_("serial");energy.value=Mth.m_14036_(n.m_128457_("stamina"),0,130);gauge=Mth.m_14036_(n.m_128457_("gauge"),0,100);yaw=n.m_128457_("yaw");forward=n.m_128457_("forward");side=n.m_128457_("side");drawn=n.m_128471_("drawn");demon=n.m_128471_("demon");archdemon=n.m_128471_("archdemon");preferences(n);boundEntity=n.m_128451_("boundEntity");bindTicks=n.m_128451_("bindTicks");spineEntity=n.m_128451_("spineEntity");spineDirection=new Vec3(n.m_128459_("spineX"),0,n.m_128459_("spineZ"));}
  public void preferences(CompoundTag n){feral=n.m_128471_("feral");flight=n.m_128471_("flight");tower=n.m_128471_("tower");}
}
