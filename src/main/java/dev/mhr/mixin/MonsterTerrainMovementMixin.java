/*
 * Wraps Entity.move for mobs. Before the move, MonsterEnvironment.prepareMove may rewrite the
 * requested motion, and the mob's grounded state is recorded. After a self-driven server move that
 * started grounded, MonsterEnvironment.settleSmallDrop runs. The two hooks share
 * mhr$groundedBefore, which is written at the head of a call and read at its return.
 */
package dev.mhr.mixin;

import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MonsterTerrainMovementMixin {
    /**
     * Set while settleSmallDrop runs, so any move it makes passes through both hooks unchanged
     * instead of being rewritten or settling again.
     */
    @Unique
    private boolean mhr$settling;
    @Unique
    private boolean mhr$groundedBefore;

    @ModifyVariable(
            method = "move",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 mhr$terrainMovement(Vec3 requested, MoverType type, Vec3 original) {
        if (((Object) this) instanceof Mob mob && !this.mhr$settling) {
            this.mhr$groundedBefore = MonsterEnvironment.groundedMonster(mob)
                    && (mob.m_20096_() || MonsterEnvironment.supported(mob));
            return MonsterEnvironment.prepareMove(mob, type, requested);
        }
        return requested;
    }

    @Inject(
            method = "move",
            at = @At("RETURN")
    )
    private void mhr$followSupport(MoverType type, Vec3 requested, CallbackInfo callback) {
        if (this.mhr$settling || !this.mhr$groundedBefore || type != MoverType.SELF
                || !(((Object) this) instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        this.mhr$settling = true;
        try {
            MonsterEnvironment.settleSmallDrop(mob);
        } finally {
            // Cleared in finally, so an exception does not leave every later move of this mob
            // unmodified.
            this.mhr$settling = false;
        }
    }
}
