/*
 * Tracks weapon sharpness as a remaining count in item NBT, measured against seven colored bands
 * from the active SharpnessRules. That count is turned into a level, a damage multiplier and a
 * bounce test against per-entity hitzones.
 */
package dev.mhr.equipment;

import dev.mhr.smithy.SmithyRecipe;
import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponBalance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class Sharpness {
  public static final String KEY = "HunterArtsSharpness";
  public static final String CAPACITY_KEY = "HunterArtsSharpnessCapacity";

  /**
   * Indexed by level, in the same order as bands and NAMES.
   */
  public static final int[] COLORS = {
    0xD94444, 0xEF923D, 0xE8CA46, 0x70BB54, 0x559FE1, 0xECEAF2, 0xA474DB
  };
  public static final String[] NAMES = {"red", "orange", "yellow", "green", "blue", "white", "purple"};

  public static boolean managed(ItemStack stack) {
    return SharpnessRules.active().manages(stack);
  }

  public static int[] bands(ItemStack stack) {
    return SharpnessRules.active().bands(stack);
  }

  /**
   * Sum of the bands, at least 1 so it can serve as a divisor.
   */
  public static int capacity(ItemStack stack) {
    int total = 0;
    for (int n : bands(stack)) total += n;
    return Math.max(1, total);
  }

  public static int remaining(ItemStack stack) {
    return remaining(stack, SharpnessRules.active());
  }

  /**
   * Untagged stacks count as full. A stored count is rescaled from the capacity it was saved
   * under, or a legacy capacity, to the current one, using long arithmetic: 30 saved under 60 with
   * capacity now 100 gives 50.
   */
  public static int remaining(ItemStack stack, SharpnessRules rules) {
    int capacity = rules.capacity(stack);
    if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY)) return capacity;
    int old = stack.m_41783_().m_128441_(CAPACITY_KEY)
        ? stack.m_41783_().m_128451_(CAPACITY_KEY)
        : rules.legacyCapacities.getOrDefault(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString(),
            rules.capacityBaseline ? rules.legacyDefaultCapacity : capacity);
    old = Math.max(1, old);
    int left = Math.max(0, Math.min(old, stack.m_41783_().m_128451_(KEY)));
    return (int) ((long) left * capacity / old);
  }

  public static int level(ItemStack stack) {
    return level(remaining(stack), bands(stack));
  }

  /**
   * Returns the first nonzero band whose running total reaches remaining; with bands 10, 20, 30
   * and zeros, 25 gives 1 and 0 gives 0. Counts above the total fall back to 0. At least seven
   * bands are needed.
   */
  public static int level(int remaining, int[] bands) {
    int sum = 0;
    for (int i = 0; i < 7; i++) {
      sum += bands[i];
      if (remaining <= sum && bands[i] > 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Converts untagged weapons from item damage: durability, times 1.5 at smithy stage 1, minus
   * damage, as a share of capacity. Durability 200, damage 50 and capacity 60 give 45. Tagged
   * stacks only have their damage reset.
   */
  public static void migrate(ItemStack stack) {
    if (!managed(stack)) return;
    if (!stack.m_41782_() || !stack.m_41783_().m_128441_(KEY)) {
      HuntingWeaponItem item = (HuntingWeaponItem) stack.m_41720_();
      int old = WeaponBalance.stats(item.series(), item.kind()).durability();
      if (SmithyRecipe.stage(stack) == 1) {
        old = old * 3 / 2;
      }
      set(stack, (int) ((long) capacity(stack) * Math.max(0, old - stack.m_41773_()) / old));
    } else if (stack.m_41773_() != 0) {
      stack.m_41721_(0);
    }
  }

  /**
   * Clamps to 0 through capacity, saves that capacity for later rescaling, and zeroes item damage.
   */
  public static void set(ItemStack stack, int value) {
    int capacity = capacity(stack);
    stack.m_41784_().m_128405_(KEY, Math.max(0, Math.min(capacity, value)));
    stack.m_41784_().m_128405_(CAPACITY_KEY, capacity);
    stack.m_41721_(0);
  }

  public static void consume(ItemStack stack, int count) {
    set(stack, remaining(stack) - count);
  }

  public static double multiplier(ItemStack stack) {
    return SharpnessRules.active().multipliers[level(stack)];
  }

  public static double hitzone(LivingEntity target) {
    return SharpnessRules.active().hitzones.getOrDefault(
        ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()).toString(),
        SharpnessRules.active().defaultHitzone);
  }

  /**
   * Bounces when multiplier times hitzone is at or below the threshold.
   */
  public static boolean bounces(ItemStack stack, LivingEntity target) {
    return multiplier(stack) * hitzone(target) <= SharpnessRules.active().bounceThreshold;
  }
}
