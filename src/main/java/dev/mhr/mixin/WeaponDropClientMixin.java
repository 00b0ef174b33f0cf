/*
 * When WeaponTransitions.needsSheathe holds for the local player, the drop key skips the local
 * drop and only sends the drop action to the server, returning false. all selects DROP_ALL_ITEMS
 * over DROP_ITEM.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.WeaponTransitions;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class WeaponDropClientMixin{
    @Inject(method="drop", at=@At("HEAD"), cancellable=true)
    private void mhr$drop(boolean all, CallbackInfoReturnable<Boolean> ci){
        LocalPlayer p=(LocalPlayer)(Object)this;
        if(!WeaponTransitions.needsSheathe(p)) return;
        ServerboundPlayerActionPacket.Action action=all?
                ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS:
                ServerboundPlayerActionPacket.Action.DROP_ITEM;
        // The server's handlePlayerAction hook in WeaponEquipmentServerMixin routes these drop
        // actions through WeaponTransitions.handOperation.
        p.f_108617_.m_104955_(new ServerboundPlayerActionPacket(action,BlockPos.f_121853_,Direction.DOWN));
        // Cancels vanilla with false, so nothing is dropped or predicted locally.
        ci.setReturnValue(false);
    }
}
