/*
 * Overrides the fall distance a mob may plan with. It returns 6 for mobs that are a
 * MonsterTerrainNavigation.Host and that MonsterEnvironment.groundedMonster accepts. Any other mob
 * falls through to vanilla's getMaxFallDistance.
 */
package dev.mhr.mixin;

import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterTerrainNavigation;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets grounded terrain-navigating monsters plan drops of up to six blocks. */
@Mixin(Mob.class)
public abstract class MonsterFallDistanceMixin {
    @Inject(method = "getMaxFallDistance", at = @At("HEAD"), cancellable = true)
    private void mhr$plannedDescent(CallbackInfoReturnable<Integer> callback) {
        if (this instanceof MonsterTerrainNavigation.Host
                && MonsterEnvironment.groundedMonster((Mob) (Object) this)) {
            // Setting the return value at HEAD cancels vanilla's computation.
            callback.setReturnValue(6);
        }
    }
}
