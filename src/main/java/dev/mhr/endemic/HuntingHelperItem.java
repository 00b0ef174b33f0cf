/*
 * Implements a usable item with two modes fixed by the spider flag. In spider mode it aims from
 * the player's eyes, picks the nearest living entity the aim crosses and asks that entity's
 * RideController to become ready. In the other mode it grants the SCENT effect for 30*60 ticks
 * when the player lacks it. Both modes share one ending: on success the stack shrinks by one
 * unless the player's abilities flag is set, a 20-tick cooldown goes on the item and a sound
 * plays, while on failure a mode-specific message is sent and nothing is spent.
 */
package dev.mhr.endemic;

import dev.mhr.combat.CombatQueries;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HuntingHelperItem extends Item{
 private final boolean spider; public HuntingHelperItem(boolean spider){super(new Properties().m_41487_(10)); this.spider=spider;}
 @Override public InteractionResultHolder<ItemStack> m_7203_(Level level,Player player,InteractionHand hand){
  ItemStack stack=player.m_21120_(hand);
  // These checks run on both sides, so client and server refuse the same cases, including while
  // the cooldown set below is active and while HunterCombatState reports the player incapacitated.
  if(player.m_5833_()||!player.m_6084_()||player.m_20159_()||player.m_36335_().m_41519_(this)||HunterCombatState.incapacitated(player)) return InteractionResultHolder.m_19100_(stack);
  // The client stops here, so targeting, the effect, consumption and the cooldown happen only on
  // the server.
  if(level.f_46443_) return InteractionResultHolder.m_19090_(stack);
  boolean newlyArmed;
  if(spider){
   // If aim finds nothing or the target has no controller, newlyArmed stays false and the failure
   // message is shown; otherwise tryReadyFromSpider alone decides success.
   LivingEntity target=aim(player); RideController c=target==null?null:RideControllers.of(target);
   newlyArmed=c!=null&&c.tryReadyFromSpider();
   if(newlyArmed&&level instanceof ServerLevel server){
    // thread of particles from the eyes to the target
    Vec3 from=player.m_146892_(),to=target.m_20191_().m_82399_();
    // Steps of i/20 place 21 points at fractions 0, 0.05 … 1.0, so both the eyes and the target
    // centre get a particle.
    for(int i=0;i<=20;i++){Vec3 p=from.m_165921_(to,i/20.0); server.m_8767_(ParticleTypes.f_123810_,p.f_82479_,p.f_82480_,p.f_82481_,1,0,0,0,0);}
   }
  } else newlyArmed=!player.m_21023_(EndemicLife.SCENT.get())&&player.m_7292_(new MobEffectInstance(EndemicLife.SCENT.get(),30*60,0,false,true,true));
  // Returning before consumption and cooldown means a refused use costs nothing; an already active
  // SCENT is not refreshed, so using it again while scented fails here.
  if(!newlyArmed){player.m_5661_(Component.m_237115_(spider?"message.mhr.endemic.spider_unavailable":"message.mhr.endemic.scent_active"),true); return InteractionResultHolder.m_19100_(stack);}
  if(!player.m_150110_().f_35937_) stack.m_41774_(1); player.m_36335_().m_41524_(this,20); level.m_5594_(null,player.m_20183_(),SoundEvents.f_11941_,SoundSource.PLAYERS,0.6F,1.4F); return InteractionResultHolder.m_19096_(stack);
 }

 /**
  * Casts a 12-block ray along the look vector, cut short at the first block collider (fluids
  * ignored), gathers living entities other than the player in the segment's box grown by 0.3, and
  * keeps the one whose sweep of radius 0.15 meets the segment at the smallest fraction; for
  * example, hits at 0.6 and 0.25 return the 0.25 entity, and no hit returns null.
  */
 public static LivingEntity aim(Player player){
  Vec3 from=player.m_146892_(),to=from.m_82549_(player.m_20154_().m_82490_(12));
  BlockHitResult block=player.m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
  if(block.m_6662_()!=HitResult.Type.MISS) to=block.m_82450_();
  LivingEntity result=null; double nearest=Double.POSITIVE_INFINITY;
  for(LivingEntity candidate:CombatQueries.candidates(player.m_9236_(),new AABB(from,to).m_82400_(.3),e->e!=player&&e.m_6084_())){
   var hit=CombatQueries.sweep(candidate,from,to,.15); if(hit.isPresent()&&hit.get().fraction()<nearest){nearest=hit.get().fraction(); result=candidate;}
  } return result;
 }
 @Override public void m_7373_(ItemStack stack,Level level,List<Component> tooltip,TooltipFlag flag){tooltip.add(Component.m_237115_(spider?"tooltip.mhr.puppet_spider":"tooltip.mhr.stinkmink"));}
}
