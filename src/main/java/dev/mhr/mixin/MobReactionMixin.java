/*
 * Stops a mob's goals and brain once when MobReactions takes control, then skips serverAiStep on
 * every tick the control lasts. mhr$reacting latches the first controlled tick, so the stop runs
 * once per control period. It is cleared on the first tick without control, so the next reaction
 * stops everything again.
 */
package dev.mhr.mixin;

import dev.mhr.combat.MobReactions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suspends a mob's AI while a reaction controls it. */
@Mixin(Mob.class)
public abstract class MobReactionMixin {
    @Shadow
    @Final
    protected GoalSelector f_21345_;
    @Unique
    private boolean mhr$reacting;

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void mhr$knockdown(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (MobReactions.controlled(mob)) {
            if (!this.mhr$reacting) {
                this.f_21345_.m_25386_().forEach(goal -> goal.m_8041_());
                mob.m_6274_().m_21933_((ServerLevel) mob.m_9236_(), mob);
                this.mhr$reacting = true;
            }
            // Called on every controlled tick, not only the first, before vanilla AI is skipped.
            MobReactions.stopIntent(mob);
            ci.cancel();
        } else {
            this.mhr$reacting = false;
        }
    }
}
