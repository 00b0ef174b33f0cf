/*
 * Forge game-bus handlers that tie player interactions, attacks, jumps and item use to the mod's
 * control effects, resize knocked-down players, and adjust follow ranges of listed mod monsters
 * when they join a level. The shared helper interact picks one result for both entity-interaction
 * events, trying roll, carving, corpse, capture and ride rules in that order, and PASS lets other
 * handling go on. A player's persistent data carries the MhrAerialHit and MhrWasDown tags between
 * ticks, and the nested Setup class listens on the mod bus to register Khezu spawn rules.
 */
package dev.mhr;

import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr")
public final class CommonEvents {
    // Raises the mod monsters' old default follow ranges to 128 blocks.
    @SubscribeEvent
    public static void restorePursuitRange(EntityJoinLevelEvent event) {
        // Only Mob entities are handled, and the method returns early whenever the level's
        // f_46443_ flag is set.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)) {
            return;
        }

        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // A null key or an m_135827_ value other than mhr ends the handler, so mobs from elsewhere
        // keep their ranges.
        if (id == null || !id.m_135827_().equals("mhr")) {
            return;
        }
        if (!java.util.Set.of("khezu", "tigrex", "valstrax", "aknosom", "arzuros", "barroth", "zinogre", "primordial_malzeno").contains(id.m_135815_())) {
            return;
        }

        AttributeInstance range = mob.m_21051_(Attributes.f_22277_);
        // Only an exact match on one of the listed values is replaced: a listed monster at 40.0
        // becomes 128.0, while 50.0 or a value already at 128.0 is left untouched.
        if (range != null && java.util.Set.of(24.0, 40.0, 56.0, 80.0, 96.0).contains(range.m_22115_())) {
            range.m_22100_(128.0);
        }
    }

    /**
     * Runs at highest priority so that a non-PASS result cancels the interaction and reports that
     * result before lower-priority listeners act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void partInteraction(PlayerInteractEvent.EntityInteract event) {
        InteractionResult result = interact(event.getTarget(), event);
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    /**
     * Same handling as partInteraction for the position-specific event, so both paths give one
     * answer for the same click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void partInteractionAt(PlayerInteractEvent.EntityInteractSpecific event) {
        InteractionResult result = interact(event.getTarget(), event);
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins; for example, a rolling player gets
     * FAIL even when aiming at a carvable corpse.
     */
    private static InteractionResult interact(Entity target, PlayerInteractEvent event) {
        if (dev.mhr.dodge.HunterRoll.active(event.getEntity())) {
            return InteractionResult.FAIL;
        }

        // Clicks on a multipart piece are redirected to its parent, so every later check sees the
        // whole creature.
        if (target instanceof net.minecraftforge.entity.PartEntity<?> part) {
            target = part.getParent();
        }

        if (!CreatureOnlyRuntime.ENABLED
                && target instanceof dev.mhr.hunting.CarveTarget corpse
                && (!(target instanceof LivingEntity living) || !living.m_6084_())) {
            // Off-hand clicks fail rather than pass, so the off hand cannot fall through to other
            // interaction on a corpse.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return InteractionResult.FAIL;
            }
            // Carving starts only when the level flag is clear and the player is a ServerPlayer,
            // yet SUCCESS is returned in both cases.
            if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer player) {
                dev.mhr.hunting.Carving.start(player, corpse);
            }
            return InteractionResult.SUCCESS;
        }

        // A corpse whose lifecycle forbids interaction blocks every check below, riding included.
        if (target instanceof dev.mhr.hunting.CorpseBody body && !body.corpseLifecycle().canInteract()) {
            return InteractionResult.FAIL;
        }

        if (!CreatureOnlyRuntime.ENABLED
                && target instanceof dev.mhr.hunting.CaptureTarget
                && target instanceof LivingEntity alive
                && alive.m_6084_()
                && event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity().m_21205_().m_150930_(Mhr.TRANQ_BOMB.get())
                && !disabled(event.getEntity())) {
            // The bomb's m_7203_ runs only when the m_41519_ check is false; SUCCESS is returned
            // anyway, so a blocked throw still consumes the click.
            if (!event.getEntity().m_36335_().m_41519_(Mhr.TRANQ_BOMB.get())) {
                Mhr.TRANQ_BOMB.get().m_7203_(event.getLevel(), event.getEntity(), event.getHand());
            }
            return InteractionResult.SUCCESS;
        }

        RideController ride = RideControllers.of(target);
        if (ride != null && ride.ready()) {
            if (event.getHand() != InteractionHand.MAIN_HAND || disabled(event.getEntity())) {
                return InteractionResult.FAIL;
            }
            // With the level flag set the click just reports SUCCESS; ride.interact runs only for
            // a ServerPlayer, and a false result becomes FAIL.
            if (event.getLevel().f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return event.getEntity() instanceof ServerPlayer p && ride.interact(p)
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }

        return InteractionResult.PASS;
    }

    /**
     * Single check behind every disabled-player rule in this class: interactions, riding, capture,
     * attacks, jumps and item use.
     */
    public static boolean disabled(LivingEntity entity) {
        return dev.mhr.combat.ControlEffects.controlled(entity);
    }

    @SubscribeEvent
    public static void dimensions(EntityEvent.Size event) {
        // The f_19797_ > 0 test skips the resize while that counter is zero; reactionTick calls
        // m_6210_ when the knockdown state changes.
        if (event.getEntity() instanceof Player player && player.f_19797_ > 0
                && player.m_21023_(Mhr.KNOCKDOWN.get())) {
            event.setNewSize(net.minecraft.world.entity.EntityDimensions.m_20395_(0.60F, 0.65F));
            event.setNewEyeHeight(0.45F);
        }
    }

    @SubscribeEvent
    public static void reactionTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The aerial-hit tag is removed whenever the m_20096_ check is true.
        if (player.m_20096_()) {
            player.getPersistentData().m_128473_("MhrAerialHit");
        }
        boolean down = player.m_21023_(Mhr.KNOCKDOWN.get());
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // MhrWasDown holds the knockdown state seen on the previous tick, so m_6210_ runs only on
        // a change instead of every tick.
        if (data.m_128471_("MhrWasDown") != down) {
            data.m_128379_("MhrWasDown", down);
            player.m_6210_();
        }
        if (disabled(player)) {
            player.m_6858_(false);
            player.m_5810_();
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Cancels a player's attack while disabled or while m_21023_ reports the CARVING effect.
        if (disabled(event.getEntity()) || event.getEntity().m_21023_(Mhr.CARVING.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void attack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Two independent checks, either of which cancels: a down-invulnerable target ignores hits
        // whose m_7639_ is non-null unless the source is in the tag f_268738_.
        if (dev.mhr.combat.ControlEffects.downInvulnerable(event.getEntity())
                && event.getSource().m_7639_() != null
                && !event.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
        // Hits dealt by a disabled living attacker are dropped, except while StatusEngine reports
        // internal damage.
        if (!dev.mhr.combat.status.StatusEngine.internalDamage()
                && event.getSource().m_7640_() instanceof LivingEntity living
                && disabled(living)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (disabled(event.getEntity())) {
            // Both outer components are set to zero and only a non-positive middle value survives:
            // 0.42 becomes 0.0, while -0.3 stays -0.3.
            event.getEntity().m_20334_(0.0, Math.min(0.0, event.getEntity().m_20184_().f_82480_), 0.0);
        }
    }

    @SubscribeEvent
    public static void item(PlayerInteractEvent.RightClickItem event) {
        // Disabled players cannot use items by right-clicking.
        if (disabled(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Registered on the mod event bus, apart from the game-bus handlers above.
     */
    @Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void spawns(SpawnPlacementRegisterEvent event) {
            // REPLACE overrides any placement already registered for Khezu, and the predicate
            // hands each spawn decision to KhezuSpawning.allowed.
            event.register((EntityType) Mhr.KHEZU.get(),
                    SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, random) ->
                            dev.mhr.entity.KhezuSpawning.allowed(level, reason, pos, random),
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        }
    }
}
