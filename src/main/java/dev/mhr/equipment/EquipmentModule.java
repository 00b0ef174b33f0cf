/*
 * Registers the equipment module's particle, whetstone item, two status effects and three sounds,
 * and wires its network and event handlers in install. Particles and sounds use this class's own
 * deferred registers, which install attaches to the mod bus. The item and effects go through the
 * shared registers on Mhr. The whetstone hands sharpening off to SharpnessCombat, and occupied
 * lets other code check whether an entity is under either of the two effects.
 */
package dev.mhr.equipment;

import dev.mhr.Mhr;
import dev.mhr.equipment.client.ClientEvents;
import dev.mhr.equipment.client.EquipmentClient;
import dev.mhr.equipment.client.MetalSpark;
import dev.mhr.equipment.client.QuickInventoryPanel;
import dev.mhr.equipment.client.QuickItemClient;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EquipmentModule {
  public static final String ID = "mhr";
  public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, ID);
  /**
   * PARTICLES must be declared above this line, because static fields initialise in order and
   * registering against a later field would hit null.
   */
  public static final RegistryObject<SimpleParticleType> SPARK = PARTICLES.register("metal_spark", () -> new SimpleParticleType(true));

  public static final RegistryObject<Item> WHETSTONE = Mhr.ITEMS.register("whetstone",
      () -> new Item(new Item.Properties().m_41487_(1)) {
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
          // Work happens only when f_46443_ is false and the player is a ServerPlayer. If
          // Sharpness.managed accepts the stack from m_21205_, sharpening starts; otherwise the
          // player gets the whetstone_use message.
          if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            if (Sharpness.managed(sp.m_21205_())) SharpnessCombat.start(sp);
            else sp.m_5661_(Component.m_237115_("message.mhr.whetstone_use"), true);
          }
          return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }
      });

  public static final RegistryObject<MobEffect> SHARPENING = Mhr.EFFECTS.register("sharpening",
      () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xE8D5AC) {});

  public static final RegistryObject<MobEffect> BOUNCING = Mhr.EFFECTS.register("weapon_bounce",
      () -> new MobEffect(MobEffectCategory.HARMFUL, 0xD6C5AC) {});

  private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, ID);
  /**
   * Registers a sound whose registry name and id are both ID:name. SOUNDS sits above this helper
   * so it is already set when the fields below call it.
   */
  private static RegistryObject<SoundEvent> sound(String name) {
    return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation(ID, name)));
  }
  public static final RegistryObject<SoundEvent> SCRAPE = sound("sharpen_scrape");
  public static final RegistryObject<SoundEvent> FINISH = sound("sharpen_finish");
  public static final RegistryObject<SoundEvent> BOUNCE = sound("weapon_bounce");

  public static void install(IEventBus bus) {
    SOUNDS.register(bus);
    PARTICLES.register(bus);
    EquipmentNetwork.register();
    MinecraftForge.EVENT_BUS.register(QuickItems.class);
    MinecraftForge.EVENT_BUS.register(SharpnessCombat.class);
    // The client classes are named only inside this nested supplier, so they are loaded only when
    // running on the client. The last three go on the mod bus and the rest on the game bus.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
      MinecraftForge.EVENT_BUS.register(ClientEvents.class);
      MinecraftForge.EVENT_BUS.register(EquipmentClient.class);
      MinecraftForge.EVENT_BUS.register(QuickInventoryPanel.class);
      MinecraftForge.EVENT_BUS.register(QuickItemClient.class);
      bus.register(EquipmentClient.Setup.class);
      bus.register(MetalSpark.Registration.class);
      bus.register(QuickItemClient.Registration.class);
    });
  }

  /**
   * True while the entity has either the SHARPENING or the BOUNCING effect, as reported by
   * m_21023_.
   */
  public static boolean occupied(LivingEntity entity) {
    return entity.m_21023_(SHARPENING.get()) || entity.m_21023_(BOUNCING.get());
  }
}
