/*
 * Keeps per-player counters for bird kinds in a persistent-data compound under KEY, as entries
 * "c0" to "c3" clamped to CAP. collect raises one counter by its STEP and then calls apply, which
 * rebuilds attribute modifiers from all counters: indices 0 to 2 add value/5 to ATTR, and index 3
 * adds its raw value to the stamina capacity attribute. The event handlers re-apply on login and
 * on clone, copying counters after a non-death clone and clearing them after a death.
 */
package dev.mhr.endemic;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.hunter.HunterStamina;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class Spiribirds{private Spiribirds(){} public static final String KEY="MhrSpiribirds";
 /**
  * Index i is the EndemicKind ordinal; STEP and CAP have four entries but IDS and ATTR three,
  * because index 3 uses STAMINA_ID on the stamina capacity attribute instead.
  */
 private static final int[] STEP={1,1,3,3},CAP={5,10,30,30}; private static final UUID[] IDS={UUID.fromString("e1585e21-83a1-4e31-9932-9f8790e44001"),UUID.fromString("e1585e21-83a1-4e31-9932-9f8790e44002"),UUID.fromString("e1585e21-83a1-4e31-9932-9f8790e44003")}; private static final Attribute[] ATTR={Attributes.f_22281_,Attributes.f_22284_,Attributes.f_22276_}; private static final UUID STAMINA_ID=UUID.fromString("e1585e21-83a1-4e31-9932-9f8790e44004");
 /**
  * Clamps the stored count into 0..CAP[i], so an out-of-range saved value cannot inflate the
  * modifiers.
  */
 public static int value(Player p,int i){return Math.max(0,Math.min(CAP[i],p.getPersistentData().m_128469_(KEY).m_128451_("c"+i)));}
 public static float staminaMaximum(Player p){if(CreatureOnlyRuntime.ENABLED) return 100F; var a=p.m_21051_(EndemicLife.STAMINA_CAPACITY.get()); return a==null?100:(float)a.m_22135_();}
 /**
  * Returns false with no change once the counter is at its cap. Example: index 2 at 28 with step 3
  * becomes 30, applies, then passes (30-28)/5 = 0.4 to m_5634_; index 3 instead restores v-old
  * stamina.
  */
 public static boolean collect(Player p,EndemicKind k){if(CreatureOnlyRuntime.ENABLED||p.m_9236_().f_46443_||!p.m_6084_()||p.m_5833_()||!k.bird())return false; int i=k.ordinal(),old=value(p,i),v=Math.min(CAP[i],old+STEP[i]); if(old==v)return false; var t=p.getPersistentData().m_128469_(KEY);t.m_128405_("c"+i,v);p.getPersistentData().m_128365_(KEY,t); apply(p); if(i==2)p.m_5634_((v-old)/5F); if(i==3)HunterStamina.restore(p,v-old); return true;}
 public static void apply(Player p){
  if(CreatureOnlyRuntime.ENABLED)return;
  // Each modifier is removed by its fixed UUID before being re-added, so repeated apply calls
  // never stack, and a zero count leaves no modifier at all.
  var s=p.m_21051_(EndemicLife.STAMINA_CAPACITY.get()); if(s!=null){s.m_22120_(STAMINA_ID); if(value(p,3)>0)s.m_22118_(new AttributeModifier(STAMINA_ID,"mhr.spiribird",value(p,3),AttributeModifier.Operation.ADDITION));}
  // Example: a count of 10 on index 1 adds 10/5 = 2.0.
  for(int i=0;i<3;i++){var a=p.m_21051_(ATTR[i]);if(a==null)continue;a.m_22120_(IDS[i]);double v=value(p,i)/5D;if(v>0)a.m_22118_(new AttributeModifier(IDS[i],"mhr.spiribird",v,AttributeModifier.Operation.ADDITION));}
 }
 @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){apply(e.getEntity());}
 /**
  * After a death the counters are removed, so the apply call then strips every spiribird modifier.
  */
 @SubscribeEvent public static void clone(PlayerEvent.Clone e){if(!e.isWasDeath())e.getEntity().getPersistentData().m_128365_(KEY,e.getOriginal().getPersistentData().m_128469_(KEY).m_6426_());else e.getEntity().getPersistentData().m_128473_(KEY);apply(e.getEntity());}
}
