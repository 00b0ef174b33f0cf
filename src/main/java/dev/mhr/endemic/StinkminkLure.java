/*
 * Lets a player carrying the SCENT effect draw an eligible monster's target for a limited time.
 * The lure is recorded in the mob's persistent data under KEY, holding the owner UUID, an expiry
 * game time and any previous target. owner turns that record back into a player still in range,
 * attract writes it, and release deletes it and restores the earlier target. Every tenth tick the
 * tick handler keeps, drops or starts a lure, and the target handler redirects target changes to
 * the owner.
 */
package dev.mhr.endemic;

import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class StinkminkLure{private StinkminkLure(){} private static final String KEY="MhrStinkminkLure";
 /**
  * A mob qualifies only as a living MonsterCombatant outside its knockdown pose, with a
  * RideController that is neither controlled nor ready, and not controlled according to
  * StatusEngine.
  */
 public static boolean eligible(Mob mob){RideController c=RideControllers.of(mob);return mob instanceof MonsterCombatant m&&mob.m_6084_()&&!m.nativeKnockdownPose()&&c!=null&&!c.controlled()&&!c.ready()&&!StatusEngine.controlled(mob);}
 /**
  * Returns null when no owner is stored, the expiry time has been reached, or the player is
  * missing, fails the liveness checks, is in another level, or is 96 or more blocks away (squared
  * distance against 9216).
  */
 public static Player owner(Mob mob){var tag=mob.getPersistentData().m_128469_(KEY); if(!tag.m_128403_("Owner")||tag.m_128454_("Until")<=mob.m_9236_().m_46467_())return null; var p=mob.m_9236_().m_46003_(tag.m_128342_("Owner")); return p!=null&&p.m_6084_()&&!p.m_5833_()&&p.m_9236_()==mob.m_9236_()&&p.m_20280_(mob)<96*96?p:null;}
 /**
  * Needs scent, line of sight and squared distance within 576 (24 blocks); an unexpired owner
  * blocks a new lure, so the first player keeps the mob for 30*60 = 1800 ticks.
  */
 public static boolean attract(Mob mob,Player p){if(mob.m_9236_().f_46443_||!eligible(mob)||!p.m_6084_()||p.m_5833_()||p.m_9236_()!=mob.m_9236_()||!p.m_21023_(EndemicLife.SCENT.get())||p.m_20280_(mob)>24*24||!mob.m_142582_(p))return false; if(owner(mob)!=null)return false; var tag=new CompoundTag();tag.m_128362_("Owner",p.m_20148_());tag.m_128356_("Until",mob.m_9236_().m_46467_()+30*60); if(mob.m_5448_()!=null)tag.m_128362_("Previous",mob.m_5448_().m_20148_()); mob.getPersistentData().m_128365_(KEY,tag); mob.m_6710_(p); return true;}
 /**
  * The record is deleted first; the target is reset only if the mob still targets the recorded
  * owner, falling back to the previous entity when it is found alive on a server level, otherwise
  * to no target.
  */
 public static void release(Mob mob){var tag=mob.getPersistentData().m_128469_(KEY);mob.getPersistentData().m_128473_(KEY); if(tag.m_128403_("Owner")&&mob.m_5448_()!=null&&mob.m_5448_().m_20148_().equals(tag.m_128342_("Owner"))){Entity prior=tag.m_128403_("Previous")&&mob.m_9236_() instanceof ServerLevel sl?sl.m_8791_(tag.m_128342_("Previous")):null;mob.m_6710_(prior instanceof LivingEntity l&&l.m_6084_()?l:null);mob.m_21573_().m_26573_();}}
 /**
  * Ineligible mobs lose any record. With no valid owner, a stale record is released and the
  * nearest scented player in a box grown by 24 is offered to attract. With an owner, the target is
  * reasserted and, beyond 8 blocks (squared 64) when m_20096_ holds, the mob paths toward them at
  * speed 1.
  */
 @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent e){if(!(e.getEntity() instanceof Mob mob)||mob.m_9236_().f_46443_||!(mob instanceof MonsterCombatant)||mob.f_19797_%10!=0)return;var p=owner(mob); if(!eligible(mob)){if(mob.getPersistentData().m_128441_(KEY))release(mob);return;} if(p==null){if(mob.getPersistentData().m_128441_(KEY))release(mob);p=mob.m_9236_().m_6443_(Player.class,mob.m_20191_().m_82400_(24),q->q.m_21023_(EndemicLife.SCENT.get())&&!q.m_5833_()&&q.m_6084_()).stream().min(Comparator.comparingDouble(q->q.m_20280_(mob))).orElse(null);if(p!=null)attract(mob,p);}
  else{mob.m_6710_(p);if(mob.m_20280_(p)>64&&mob.m_20096_())mob.m_21573_().m_5624_(p,1);}}
 /**
  * LOW priority lets higher-priority handlers set a target first, so an active owner overrides
  * theirs.
  */
 @SubscribeEvent(priority=EventPriority.LOW) public static void target(LivingChangeTargetEvent e){if(!(e.getEntity() instanceof Mob mob)||mob.m_9236_().f_46443_||!eligible(mob))return;var p=owner(mob); if(p!=null)e.setNewTarget(p);}
}
