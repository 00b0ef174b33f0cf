/*
 * Registers the Valstrax lure content (block, items, effect, projectile entity, arrival sound) and
 * runs the server-side life of lure requests. A sticky-ball hit calls impact, which applies the
 * LURE effect and calls mark. mark validates owner and target, then stores a ValstraxLureRequest
 * and an owner cooldown in the level's ValstraxLureData. At the end of each tick in one dimension,
 * tickLevel re-validates every stored request and passes the result and the backend's progress to
 * request.decide. Depending on its answer, the ValstraxArrivalBackend begins, cancels or finishes
 * the arrival. backend and settings are set only by install, and ready() reports false until then.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ValstraxSummoning {
	/**
	 * 400 ticks, which is 20 seconds at 20 ticks per second; used as the LURE effect duration in
	 * impact and as the default expiry.
	 */
	public static final int MARK_TICKS=20*20;
	private static final DeferredRegister<SoundEvent> SOUNDS=DeferredRegister.create(ForgeRegistries.SOUND_EVENTS,"mhr");
	public static final RegistryObject<SoundEvent> ARRIVAL_SOUND=SOUNDS.register("valstrax.arrival",()->SoundEvent.m_262824_(new ResourceLocation("mhr","valstrax.arrival")));

	public record Settings(int warningTicks,int expiryTicks,int cooldownTicks,int maxPending,double separation,double maxOwnerDistance){
		public Settings{
			// Expiry must come after the warning and stay within 24000 ticks, maxPending must be 1
			// to 64, and both distances must be finite and within 16 to 256 blocks; any violation
			// throws instead of clamping.
			if(warningTicks<20||expiryTicks<=warningTicks||expiryTicks>24000||cooldownTicks<0||maxPending<1||maxPending>64||!Double.isFinite(separation)||separation<16||separation>256||!Double.isFinite(maxOwnerDistance)||maxOwnerDistance<16||maxOwnerDistance>256)throw new IllegalArgumentException("Invalid Valstrax summon settings");
		}
		/**
		 * An 80-tick warning, 400-tick expiry, 1200-tick cooldown, 8 pending requests, 96-block
		 * separation and 128-block owner range.
		 */
		public static Settings defaults(){return new Settings(80,MARK_TICKS,1200,8,96,128);}
	}
	private ValstraxSummoning(){}
	private static final DeferredRegister<Block> BLOCKS=DeferredRegister.create(ForgeRegistries.BLOCKS,"mhr");
	private static final DeferredRegister<Item> ITEMS=DeferredRegister.create(ForgeRegistries.ITEMS,"mhr");
	private static final DeferredRegister<MobEffect> EFFECTS=DeferredRegister.create(ForgeRegistries.MOB_EFFECTS,"mhr");
	private static final DeferredRegister<EntityType<?>> ENTITIES=DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,"mhr");
	public static final RegistryObject<Block> OLD_SCALE_DEPOSIT=BLOCKS.register("valstrax_old_scale_deposit",ValstraxOldScaleBlock::new);
	public static final RegistryObject<Item> DEPOSIT_ITEM=ITEMS.register("valstrax_old_scale_deposit",()->new BlockItem(OLD_SCALE_DEPOSIT.get(),new Item.Properties()));
	public static final RegistryObject<Item> OLD_SCALE=ITEMS.register("valstrax_old_scale",()->new Item(new Item.Properties()));
	public static final RegistryObject<Item> STICKY_BALL=ITEMS.register("valstrax_sticky_ball",ValstraxStickyBallItem::new);
	public static final RegistryObject<MobEffect> LURE=EFFECTS.register("valstrax/dragon_lure",()->new MobEffect(MobEffectCategory.NEUTRAL,0xED172B){});
	public static final RegistryObject<EntityType<ValstraxStickyBallEntity>> PROJECTILE=ENTITIES.register("valstrax_sticky_ball",()->EntityType.Builder.<ValstraxStickyBallEntity>m_20704_(ValstraxStickyBallEntity::new,MobCategory.MISC).m_20699_(.25F,.25F).m_20702_(8).m_20717_(1).m_20712_("mhr:valstrax_sticky_ball"));
	/**
	 * Set only by install; ready() stays false while backend is null.
	 */
	private static ValstraxArrivalBackend backend;
	private static Supplier<Settings> settings;
	/**
	 * A second call throws, so the registers are never bound twice; the registers go on the given
	 * mod bus while the tick listener goes on the Forge game bus.
	 */
	public static void install(IEventBus modBus,ValstraxArrivalBackend arrivalBackend,Supplier<Settings> config){if(backend!=null)throw new IllegalStateException("Valstrax summoning installed twice");backend=Objects.requireNonNull(arrivalBackend);settings=Objects.requireNonNull(config);BLOCKS.register(modBus);ITEMS.register(modBus);EFFECTS.register(modBus);ENTITIES.register(modBus);SOUNDS.register(modBus);MinecraftForge.EVENT_BUS.addListener(ValstraxSummoning::tick);}
	public static boolean ready(){return backend!=null&&backend.ready();}
	/**
	 * The owner is resolved from its UUID and may be null; a null owner passes the first check,
	 * and every owner-dependent fact handed to the policy becomes false. The last argument is
	 * always true for a non-player candidate.
	 */
	public static boolean mayHit(ServerLevel level,UUID ownerId,Entity candidate){ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(ownerId);if(candidate.m_20147_()||owner!=null&&owner.m_7307_(candidate))return false;return ValstraxLurePolicy.allows(candidate instanceof LivingEntity,candidate.m_6084_(),candidate.m_5833_(),candidate instanceof Player p&&p.m_7500_(),owner!=null&&owner.m_6084_()&&!owner.m_5833_(),owner!=null&&owner.m_9236_()==level&&candidate.m_9236_()==level,candidate instanceof Player,candidate.m_20148_().equals(ownerId),level.m_7654_().m_129799_(),!(candidate instanceof Player p)||owner!=null&&owner.m_7099_(p));}
	/**
	 * Passes only in the dimension equal to Level.f_46428_; all block checks use the block
	 * position of target.m_146892_(), not the target's feet.
	 */
	static boolean outdoors(ServerLevel level,LivingEntity target){BlockPos head=BlockPos.m_274446_(target.m_146892_());return level.m_46472_().equals(Level.f_46428_)&&level.m_46805_(head)&&level.m_6857_().m_61937_(head)&&level.m_45527_(head)&&!target.m_20072_()&&!target.m_20077_();}
	/**
	 * A repeated requestId returns true only when owner and target match the stored request, so a
	 * retried mark does not create a second one. Cooldowns hold the tick they end, so an entry
	 * equal to now no longer blocks. Owner range compares squared distances, so 128 blocks becomes
	 * 16384. Other requests whose target can't be found count as infinitely far. The request is
	 * stored only if the target carries LURE at that moment, and storing it sets the owner's
	 * cooldown to now plus cooldownTicks.
	 */
	static boolean mark(ServerLevel level,UUID requestId,UUID owner,LivingEntity target,boolean refundable){if(!ready()||!mayHit(level,owner,target)||!outdoors(level,target))return false;ValstraxLureData data=ValstraxLureData.get(level);ValstraxLureRequest prior=data.requests.get(requestId);if(prior!=null)return prior.owner.equals(owner)&&prior.target.equals(target.m_20148_());var cfg=settings.get();long now=level.m_46467_();if(data.requests.size()>=cfg.maxPending||data.cooldowns.getOrDefault(owner,0L)>now)return false;ServerPlayer player=level.m_7654_().m_6846_().m_11259_(owner);if(player==null||player.m_20280_(target)>cfg.maxOwnerDistance*cfg.maxOwnerDistance)return false;for(var other:data.requests.values())if(ValstraxLurePolicy.conflicts(other.owner.equals(owner),other.target.equals(target.m_20148_()),(level.m_8791_(other.target)==null?Double.MAX_VALUE:level.m_8791_(other.target).m_20280_(target)),cfg.separation))return false;ValstraxLureRequest request=new ValstraxLureRequest(requestId,owner,target.m_20148_(),refundable,now,now+cfg.warningTicks,now+cfg.expiryTicks,ValstraxLureRequest.Stage.MARKED,null);if(!target.m_21023_(LURE.get()))return false;data.requests.put(requestId,request);data.cooldowns.put(owner,now+cfg.cooldownTicks);data.m_77762_();return true;}
	/**
	 * Records the refund in the data of the level returned by m_129783_, not necessarily the level
	 * passed in.
	 */
	static void refund(ServerLevel level,UUID owner){ValstraxLureData.get(level.m_7654_().m_129783_()).refund(owner);}
	/**
	 * A hit counts when either the effect applied or the 1 point of damage landed. A summon is
	 * tried only if the effect applied, and impact marks are never refundable. The message key
	 * tells the owner which step failed: marked on success, no_arrival when the target is
	 * outdoors, and need_open_sky otherwise. Returns true for any counted hit, even without a
	 * summon.
	 */
	static boolean impact(ServerLevel level,UUID requestId,UUID ownerId,LivingEntity target,Entity projectile){if(!mayHit(level,ownerId,target))return false;ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(ownerId);boolean applied=target.m_7292_(new MobEffectInstance(LURE.get(),MARK_TICKS,0,false,false,true));boolean damaged=target.m_6469_(level.m_269111_().m_269390_(projectile,owner),1);if(!applied&&!damaged)return false;boolean summoned=applied&&target.m_6084_()&&mark(level,requestId,ownerId,target,false);if(owner!=null)owner.m_5661_(Component.m_237115_(summoned?"message.mhr.valstrax.marked":outdoors(level,target)?"message.mhr.valstrax.no_arrival":"message.mhr.valstrax.need_open_sky"),true);return true;}
	/**
	 * The sound is centred on the backend's actor when found, else on the target. The owner always
	 * hears it, other players only within 96 blocks (9216 squared); if neither entity is found,
	 * only the owner does.
	 */
	private static void arrivalMusic(ServerLevel level,ValstraxLureRequest request){Entity actor=level.m_8791_(request.actor());Entity target=level.m_8791_(request.target);Entity center=actor!=null?actor:target;for(ServerPlayer listener:level.m_6907_())if(listener.m_20148_().equals(request.owner)||center!=null&&listener.m_20280_(center)<=96*96)listener.m_6330_(ARRIVAL_SOUND.get(),SoundSource.RECORDS,1,1);}
	/**
	 * Runs once per tick, in the END phase, for server levels in the same dimension that outdoors
	 * requires.
	 */
	private static void tick(TickEvent.LevelTickEvent event){if(event.phase==TickEvent.Phase.END&&event.level instanceof ServerLevel level&&level.m_46472_().equals(Level.f_46428_))tickLevel(level);}
	/**
	 * Every tick each request is re-checked with mark's conditions plus the LURE effect still
	 * being present. The backend is polled only for ARRIVING requests; any other stage is treated
	 * as ACTIVE. A begin that returns no actor cancels the request. Terminal requests are dropped
	 * through the iterator so the map can shrink during the walk. On every 20th tick, expired
	 * cooldowns are pruned and pending refunds are retried.
	 */
	static void tickLevel(ServerLevel level){ValstraxLureData data=ValstraxLureData.get(level);long now=level.m_46467_();var iterator=data.requests.values().iterator();while(iterator.hasNext()){var request=iterator.next();Entity candidate=level.m_8791_(request.target);LivingEntity target=candidate instanceof LivingEntity living?living:null;ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(request.owner);boolean valid=ready()&&target!=null&&mayHit(level,request.owner,target)&&outdoors(level,target)&&target.m_21023_(LURE.get())&&owner!=null&&owner.m_20280_(target)<=Math.pow(settings.get().maxOwnerDistance,2);var progress=request.stage()==ValstraxLureRequest.Stage.ARRIVING?backend.progress(level,request):ValstraxArrivalBackend.Progress.ACTIVE;switch(request.decide(now,valid,progress!=ValstraxArrivalBackend.Progress.FAILED,progress==ValstraxArrivalBackend.Progress.IMPACT_COMPLETED)){case BEGIN_ARRIVAL->{var actor=backend.begin(level,request,target);if(actor.isPresent())request.commit(actor.get());else cancel(level,data,request);data.m_77762_();}case CANCEL->cancel(level,data,request);case FINISH->{request.finish();backend.complete(level,request);arrivalMusic(level,request);data.m_77762_();}}if(request.terminal()){iterator.remove();data.m_77762_();}}if(now%20==0){if(data.cooldowns.values().removeIf(until->until<=now))data.m_77762_();deliverRefunds(level,data);}}
	/**
	 * The backend cancel, refund and cooldown change happen only when request.cancel() returns
	 * true. The cooldown is replaced with one second from now, so a mark at tick 1000 cancelled at
	 * tick 1100 frees the owner at 1120 instead of 2200.
	 */
	private static void cancel(ServerLevel level,ValstraxLureData data,ValstraxLureRequest request){if(!request.cancel())return;backend.cancel(level,request);if(request.refundable)data.refund(request.owner);data.cooldowns.put(request.owner,level.m_46467_()+20);data.m_77762_();}
	/**
	 * Owners who can't be found or fail m_6084_ keep their balance for a later pass. At most 16
	 * balls are offered per owner per pass, and the inventory call shrinks the stack by what fit.
	 * For example, 20 owed, 16 offered and 6 left over gives 10 delivered and 10 still owed. An
	 * entry is removed only once its balance reaches zero.
	 */
	private static void deliverRefunds(ServerLevel level,ValstraxLureData data){var iterator=data.refunds.entrySet().iterator();while(iterator.hasNext()){var entry=iterator.next();ServerPlayer player=level.m_7654_().m_6846_().m_11259_(entry.getKey());if(player==null||!player.m_6084_())continue;var stack=new ItemStack(STICKY_BALL.get(),Math.min(16,entry.getValue()));int offered=stack.m_41613_();player.m_150109_().m_36054_(stack);int delivered=offered-stack.m_41613_();if(delivered==0)continue;int remaining=entry.getValue()-delivered;if(remaining==0)iterator.remove();else entry.setValue(remaining);player.f_36096_.m_38946_();data.m_77762_();}}
}
