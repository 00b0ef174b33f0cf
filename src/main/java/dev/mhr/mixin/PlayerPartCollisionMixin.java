/*
 * Adjusts Entity collision for players and combat bodies. For a player, the movement that
 * vanilla's collide produced is passed through TigrexHeadContact.constrain before it is returned.
 * Collision checks against part entities, and between two combat bodies, return false before
 * vanilla runs. Every other pair falls through to vanilla's canCollideWith.
 */
package dev.mhr.mixin;

import dev.mhr.combat.CombatBody;
import dev.mhr.creature.tigrex.TigrexHeadContact;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class PlayerPartCollisionMixin {
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void mhr$tigrexHead(Vec3 movement, CallbackInfoReturnable<Vec3> callback) {
        if (((Object) this) instanceof Player player) {
            // Works on the already-collided movement, not the requested one.
            callback.setReturnValue(TigrexHeadContact.constrain(
                    player, callback.getReturnValue()));
        }
    }

    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true)
    private void mhr$escape(Entity other, CallbackInfoReturnable<Boolean> callback) {
        // Nothing collides with part entities, and combat bodies do not collide with each other.
        if (other instanceof PartEntity<?>
                || this instanceof CombatBody && other instanceof CombatBody) {
            // Cancels the vanilla check.
            callback.setReturnValue(false);
        }
    }
}
