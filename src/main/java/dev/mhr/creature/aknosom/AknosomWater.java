/*
 * Exposes Aknosom's shallow-water test, which simply delegates to the shared MonsterEnvironment
 * check at the given feet position.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class AknosomWater {
    public static boolean shallow(BlockGetter world, BlockPos feet) {
        return MonsterEnvironment.shallowWater(world, feet);
    }
    private AknosomWater() {}
}
