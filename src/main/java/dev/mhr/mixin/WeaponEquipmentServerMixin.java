/*
 * Server side of the weapon equipment rules. Intercepts hotbar selection, clicks on the player's
 * own menu, off-hand swaps and drops, and creative slot sets, and hands each to WeaponTransitions.
 * Vanilla handling is cancelled only when WeaponTransitions returns true. Each hook first requires
 * f_9743_.f_8924_.m_18695_(). Where a lambda is passed, it calls the matching handler on f_8906_
 * with the same packet, so WeaponTransitions can trigger that handling itself.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.WeaponTransitions;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class WeaponEquipmentServerMixin{
    @Shadow public ServerPlayer f_9743_;

    @Inject(method="handleSetCarriedItem", at=@At("HEAD"), cancellable=true)
    private void mhr$slot(ServerboundSetCarriedItemPacket packet, CallbackInfo ci){
        // With select false, vanilla applies the slot change as sent.
        if(f_9743_.f_8924_.m_18695_()&&WeaponTransitions.select(f_9743_,packet.m_134498_()))
            ci.cancel();
    }

    @Inject(method="handleContainerClick", at=@At("HEAD"), cancellable=true)
    private void mhr$inventory(ServerboundContainerClickPacket packet, CallbackInfo ci){
        // Only clicks whose container id matches the player's open menu f_36096_.f_38840_ are
        // checked; clicks on other ids go straight to vanilla.
        if(f_9743_.f_8924_.m_18695_()&&packet.m_133959_()==f_9743_.f_36096_.f_38840_
                &&WeaponTransitions.inventory(f_9743_,packet.m_133962_(),packet.m_133963_(),
                packet.m_133966_(),()->f_9743_.f_8906_.m_5914_(packet)))
            ci.cancel();
    }

    @Inject(method="handlePlayerAction", at=@At("HEAD"), cancellable=true)
    private void mhr$hand(ServerboundPlayerActionPacket packet, CallbackInfo ci){
        ServerboundPlayerActionPacket.Action action=packet.m_134285_();
        if(!f_9743_.f_8924_.m_18695_()) return;
        // Other actions, such as block digging, always pass through.
        if((action==ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
                ||action==ServerboundPlayerActionPacket.Action.DROP_ITEM
                ||action==ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS)
                &&WeaponTransitions.handOperation(f_9743_,()->f_9743_.f_8906_.m_7502_(packet)))
            ci.cancel();
    }

    @Inject(method="handleSetCreativeModeSlot", at=@At("HEAD"), cancellable=true)
    private void mhr$creative(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci){
        // Requires f_8941_.m_9295_() as well; otherwise vanilla handles the packet.
        if(!f_9743_.f_8924_.m_18695_()||!f_9743_.f_8941_.m_9295_()) return;
        // the selected hotbar slot or the armor slots
        if((packet.m_134561_()==36+f_9743_.m_150109_().f_35977_||
                packet.m_134561_()>=5&&packet.m_134561_()<=8)&&
                WeaponTransitions.handOperation(f_9743_,()->f_9743_.f_8906_.m_5964_(packet)))
            ci.cancel();
    }
}
