/*
 * Registers the Tigrex ground spawn check, replacing any earlier one, and gathers the world facts
 * that TigrexSpawnPolicy.evaluate judges. Spawner, spawn-egg and command spawns skip every check.
 * For other spawns the check first tests m_45527_ at pos, territory occupancy in this dimension,
 * and that a 5 by 5 grid of positions is loaded. It then measures the body box, nine support
 * columns and nearby Tigrex counts, and hands them over with a random roll.
 */
package dev.mhr.creature.tigrex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TigrexSpawning {
   @SubscribeEvent
   public static void register(SpawnPlacementRegisterEvent event) {
      event.register(TigrexModule.ENTITY.get(), SpawnPlacements.Type.ON_GROUND,
         Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, TigrexSpawning::check,
         SpawnPlacementRegisterEvent.Operation.REPLACE);
   }

   private static boolean check(EntityType<TigrexEntity> type, ServerLevelAccessor world,
                                MobSpawnType reason, BlockPos pos, RandomSource random) {
      if (reason == MobSpawnType.SPAWNER || reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) return true;
      if (!world.m_45527_(pos)) return false;
      if (TigrexTerritories.get(world.m_6018_()).occupied(world.m_6018_().m_46472_().m_135782_().toString(), pos, null)) return false;
      // Offsets of -10 to 10 in steps of 5 give 25 positions; a single failing m_46805_ rejects
      // the spawn.
      for (int dx = -10; dx <= 10; dx += 5) for (int dz = -10; dz <= 10; dz += 5)
         if (!world.m_46805_(pos.m_7918_(dx, 0, dz))) return false;
      TigrexSpawnPolicy.Rules rules = TigrexSpawnPolicy.Rules.defaults();
      // The body box is 12 wide, 7.5 tall and 20 long, centered on pos in x and z and starting at
      // its y.
      AABB body = new AABB(pos.m_123341_() - 6, pos.m_123342_(), pos.m_123343_() - 10,
         pos.m_123341_() + 6, pos.m_123342_() + 7.5D, pos.m_123343_() + 10);
      boolean clear = world.m_45772_(body);
      boolean dry = !world.m_46855_(body);
      int sturdy = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE; boolean leaves = false;
      // Nine columns at x -3, 0, 3 and z -6, 0, 6; each searches the three blocks below pos, top
      // down, and counts the first one with a sturdy top face.
      for (int dx : new int[] { -3, 0, 3 }) for (int dz : new int[] { -6, 0, 6 }) {
         boolean supported = false;
         for (int dy = 0; dy >= -2; dy--) {
            BlockPos support = pos.m_7918_(dx, dy - 1, dz);
            BlockState state = world.m_8055_(support);
            if (state.m_60783_(world, support, Direction.UP)) {
               supported = true; sturdy++; min = Math.min(min, support.m_123342_());
               max = Math.max(max, support.m_123342_()); leaves |= state.m_204336_(BlockTags.f_13035_);
               break;
            }
         }
         // A column without support rejects at once, so a sample that reaches the policy always
         // has sturdy at 9, which meets the default supportSamples of 9.
         if (!supported) return false;
      }
      // With the defaults the separation box grows by 192 and the region box by 384; only entities
      // that fail m_213877_ are counted.
      int nearby = world.m_6018_().m_6443_(TigrexEntity.class, new AABB(pos).m_82400_(rules.minimumSeparation()), living -> !living.m_213877_()).size();
      int region = world.m_6018_().m_6443_(TigrexEntity.class, new AABB(pos).m_82400_(rules.regionRadius()), living -> !living.m_213877_()).size();
      // The enabled, peaceful, biome, loaded and open-sky facts are passed as fixed passing
      // values, so those rejections never come from this path.
      var sample = new TigrexSpawnPolicy.Sample(true, false, true, true, true, clear, dry, leaves, sturdy, min, max, nearby, region);
      return TigrexSpawnPolicy.evaluate(rules, sample, random.m_188503_(rules.attemptsDenominator())) == TigrexSpawnPolicy.Rejection.ACCEPT;
   }

   private TigrexSpawning() {}
}
