/*
 * Keeps, for each level, an insertion-ordered set of living entities that implement CombatBody,
 * updated from join, leave and level-unload events. Levels are keyed by identity. A level's entry
 * is removed when its last body leaves or when the level unloads. Every method synchronizes on the
 * class, and bodies() returns a copy, so callers can iterate while events change the index.
 */
package dev.mhr.combat;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks the combat bodies present in each loaded level. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class CombatBodyIndex {
   private static final Map<Level, Set<LivingEntity>> LEVELS = new IdentityHashMap<>();

   /**
    * Runs after all higher-priority handlers, so a join they cancel is not delivered here or
    * indexed.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static synchronized void join(EntityJoinLevelEvent event) {
      if (event.getEntity() instanceof LivingEntity entity && entity instanceof CombatBody) {
         LEVELS.computeIfAbsent(event.getLevel(), ignored -> new LinkedHashSet<>()).add(entity);
      }
   }

   @SubscribeEvent
   public static synchronized void leave(EntityLeaveLevelEvent event) {
      Set<LivingEntity> bodies = LEVELS.get(event.getLevel());
      if (bodies != null) {
         bodies.remove(event.getEntity());
         if (bodies.isEmpty()) LEVELS.remove(event.getLevel());
      }
   }

   @SubscribeEvent
   public static synchronized void unload(LevelEvent.Unload event) {
      LEVELS.remove(event.getLevel());
   }

   public static synchronized List<LivingEntity> bodies(Level level) {
      Set<LivingEntity> bodies = LEVELS.get(level);
      // An empty list for an unknown level, otherwise an immutable copy in join order.
      return bodies == null ? List.of() : List.copyOf(bodies);
   }

   private CombatBodyIndex() {}
}
