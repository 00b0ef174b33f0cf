/*
 * Answers whether a block position counts as shallow water for Barroth by delegating to the shared
 * monster environment check.
 */
package dev.mhr.creature.barroth;

import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class BarrothWater {
    public static boolean shallow(BlockGetter level, BlockPos pos) {
        return MonsterEnvironment.shallowWater(level, pos);
    }

    private BarrothWater() {}
}
