/*
 * Defines a harmful Bloodblight mob effect and the health rules tied to it. While the effect is
 * active, a drain pulse runs once per second, taking half a point from red recoverable health
 * first and then from real health. Healing is cancelled or halved, and in creature-only mode
 * healing also uses up red health. Players with the effect leech health when they hit monsters. A
 * thread-local flag marks that leech heal so the heal handler lets it through in full.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.MonsterCombatant;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "mhr")
public final class PrimordialBloodblight {
  /**
   * install must be called with the mod event bus so the effect is registered before EFFECT.get()
   * is used.
   */
  private static final DeferredRegister<MobEffect> EFFECTS =
      DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "mhr");
  public static final RegistryObject<MobEffect> EFFECT = EFFECTS.register(
      "primordial_malzeno/bloodblight",
      () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB72B51) {
        @Override
        public boolean m_6584_(final int duration, final int amplifier) {
          // The effect's tick hook fires only when the remaining duration is a multiple of 20
          // ticks, which makes drain run once a second.
          return duration % 20 == 0;
        }

        @Override
        public void m_6742_(final LivingEntity entity, final int amplifier) {
          drain(entity);
        }
      });
  /**
   * True only inside afterHit's heal call, so heal() can tell a leech heal from ordinary healing.
   * Being per-thread, the flag affects only the thread that set it.
   */
  private static final ThreadLocal<Boolean> LEECH = ThreadLocal.withInitial(() -> false);

  public static void install(final IEventBus bus) {
    EFFECTS.register(bus);
  }

  public static boolean active(final LivingEntity entity) {
    return EFFECT.isPresent() && entity.m_21023_(EFFECT.get());
  }

  public static void apply(final LivingEntity entity, final LivingEntity source) {
    // Does nothing on the client side, on dead entities, or on creative or spectator players.
    if (entity.m_9236_().f_46443_ || !entity.m_6084_() || entity instanceof Player player
        && (player.m_7500_() || player.m_5833_())) {
      return;
    }
    // 20 × 20 = 400 ticks, or 20 seconds at amplifier 0, with the source entity recorded as the
    // one that applied the effect.
    entity.m_147207_(
        new MobEffectInstance(EFFECT.get(), 20 * 20, 0, false, true, true), source);
  }

  private static void drain(final LivingEntity entity) {
    if (entity.m_9236_().f_46443_ || !entity.m_6084_()) {
      return;
    }
    var amount = 0.5F;
    if (entity instanceof Player player) {
      // Red health soaks the drain first: red 0.3 absorbs 0.3 and the remaining 0.2 comes off real
      // health. Red 1.0 absorbs the whole 0.5.
      final var red = ArmorSkills.recoverable(player);
      final var consumed = Math.min(red, amount);
      ArmorSkills.setRecoverable(player, red - consumed);
      amount -= consumed;
    }
    if (amount > 0.0F) {
      final var next = entity.m_21223_() - amount;
      if (next > 0.0F) {
        entity.m_21153_(next);
      } else {
        // A drain that would reach zero health goes through the damage path instead of setting
        // health, so the entity dies through normal damage handling.
        entity.m_6469_(entity.m_269291_().m_269425_(), amount);
      }
    }
  }

  @SubscribeEvent(priority = EventPriority.LOW)
  public static void heal(final LivingHealEvent event) {
    if (!active(event.getEntity()) || LEECH.get()) {
      return;
    }
    // Cancels the heal when natural recovery is on and halves it otherwise; leech heals skip both.
    if (ArmorSkills.naturalRecovery()) {
      event.setCanceled(true);
    } else {
      event.setAmount(event.getAmount() * 0.5F);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void creatureOnlyRedRecovery(final LivingHealEvent event) {
    if (!CreatureOnlyRuntime.ENABLED || !active(event.getEntity())
        || !(event.getEntity() instanceof Player player)) {
      return;
    }
    ArmorSkills.setRecoverable(player,
        ArmorSkills.recoverable(player)
            - Math.min(event.getAmount(), player.m_21233_() - player.m_21223_()));
  }

  public static void afterHit(final AttackContext.Hit hit, final float committedHealth) {
    // Leech applies only when a player with the effect hits something else that is a monster.
    if (!(hit.source().m_7639_() instanceof Player player)
        || !active(player) || hit.target() == player
        || !(hit.target() instanceof MonsterCombatant || hit.target() instanceof Monster)) {
      return;
    }
    final var actual = committedHealth;
    if (actual <= 0.0F) {
      return;
    }
    LEECH.set(true);
    try {
      // Heals 20% of the committed health, capped at 3: 10 gives 2 and 20 gives 3. LEECH is
      // removed in finally so a thrown heal cannot leave it set.
      player.m_5634_(Math.min(3.0F, actual * 0.2F));
    } finally {
      LEECH.remove();
    }
  }

  private PrimordialBloodblight() {
  }
}
