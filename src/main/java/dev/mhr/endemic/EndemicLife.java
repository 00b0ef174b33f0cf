/*
 * Registers endemic content: a stamina capacity attribute, one entity type and spawn egg per kind,
 * two helper items and a scent effect. The per-kind registrations happen when the class loads, so
 * it must load before the shared registers are processed. install wires the attribute register,
 * mod-bus listeners for attributes, spawn placements, creative tabs and the stamina attribute,
 * game-bus handlers, and a client-only HUD.
 */
package dev.mhr.endemic;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.endemic.client.EndemicHud;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EndemicLife {
  public static final DeferredRegister<Attribute> ATTRIBUTES=DeferredRegister.create(ForgeRegistries.ATTRIBUTES,"mhr");
  /**
   * Default 100, within a range of 100 to 200.
   */
  public static final RegistryObject<Attribute> STAMINA_CAPACITY=ATTRIBUTES.register("stamina_capacity",()->new RangedAttribute("attribute.mhr.stamina_capacity",100,100,200).m_22084_(true));
  /**
   * Both maps are filled by the static block below, one entry per kind.
   */
  public static final Map<EndemicKind,RegistryObject<EntityType<EndemicEntity>>> TYPES=new EnumMap<>(EndemicKind.class);
  public static final Map<EndemicKind,RegistryObject<Item>> EGGS=new EnumMap<>(EndemicKind.class);
  /**
   * The boolean is true for the spider and false for the mink.
   */
  public static final RegistryObject<Item> SPIDER=Mhr.ITEMS.register("puppet_spider",()->new HuntingHelperItem(true)),MINK=Mhr.ITEMS.register("stinkmink",()->new HuntingHelperItem(false));
  /**
   * Anonymous subclass because the MobEffect constructor is protected.
   */
  public static final RegistryObject<MobEffect> SCENT=Mhr.EFFECTS.register("stinkmink_scent",()->new MobEffect(MobEffectCategory.BENEFICIAL,0xE5E7D7){});
  // One entity type and spawn egg per endemic kind.
  static{for(var k:EndemicKind.values()){RegistryObject<EntityType<EndemicEntity>> t=Mhr.ENTITIES.register(k.id(),()->EntityType.Builder.<EndemicEntity>m_20704_((type,level)->new EndemicEntity(type,level,k),MobCategory.CREATURE).m_20699_(k.flying()?0.5f:0.65f,k.bird()?0.7f:0.4f).m_20702_(8).m_20717_(3).m_20712_("mhr:"+k.id()));TYPES.put(k,t);EGGS.put(k,Mhr.ITEMS.register(k.id()+"_spawn_egg",()->new ForgeSpawnEggItem(t,k.color,0x344C42,new Item.Properties())));}}
  private EndemicLife(){}
  /**
   * Adds the stamina attribute to one vanilla entity type.
   */
  public static void install(IEventBus b){ATTRIBUTES.register(b);b.addListener(EndemicLife::attributes);b.addListener(EndemicLife::placements);b.addListener(EndemicLife::creative);b.addListener((EntityAttributeModificationEvent e)->e.add(EntityType.f_20532_,STAMINA_CAPACITY.get()));
    MinecraftForge.EVENT_BUS.register(EndemicResources.class);MinecraftForge.EVENT_BUS.register(Spiribirds.class);MinecraftForge.EVENT_BUS.register(StinkminkLure.class);
    // DistExecutor keeps the HUD class from loading on a dedicated server.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->MinecraftForge.EVENT_BUS.register(EndemicHud.class));}
  /**
   * Each endemic type gets mob defaults plus two attribute values, 4 and 0.16.
   */
  private static void attributes(EntityAttributeCreationEvent e){for(var t:TYPES.values())e.put(t.get(),Mob.m_21552_().m_22268_(Attributes.f_22276_,4).m_22268_(Attributes.f_22279_,0.16).m_22265_());}
  /**
   * REPLACE overrides any existing placement rule for these types.
   */
  private static void placements(SpawnPlacementRegisterEvent e){for(var t:TYPES.values())e.register(t.get(),SpawnPlacements.Type.ON_GROUND,Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,EndemicEntity::canSpawn,SpawnPlacementRegisterEvent.Operation.REPLACE);}
  /**
   * Adds nothing when CreatureOnlyRuntime.ENABLED is set; otherwise eggs go to the main tab and
   * helper items to the misc tab.
   */
  private static void creative(BuildCreativeModeTabContentsEvent e){if(CreatureOnlyRuntime.ENABLED)return;if(e.getTab()==Mhr.TAB.get())EGGS.values().forEach(r->e.m_246326_(r.get()));if(e.getTab()==Mhr.MISC.get()){e.m_246326_(SPIDER.get());e.m_246326_(MINK.get());}}
}
