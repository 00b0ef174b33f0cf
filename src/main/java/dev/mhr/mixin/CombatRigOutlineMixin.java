/*
 * Answers the outline query on the base Entity class from CombatRigDebug.outlines for that entity,
 * ignoring the player argument.
 */
package dev.mhr.mixin;

import dev.mhr.combat.rig.client.CombatRigDebug;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.extensions.IForgeEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class CombatRigOutlineMixin implements IForgeEntity {
    /** IForgeEntity already owns {@code Entity.hasCustomOutlineRendering(Player)}. */
    public boolean hasCustomOutlineRendering(Player player) {
        return CombatRigDebug.outlines((Entity) (Object) this);
    }
}
