/*
 * Stops the client from changing hotbar slot or clicking equipment on its own while a
 * HuntingWeaponItem is involved, and forwards each request to the server to decide. Slot changes
 * compare the shadowed f_105200_ against the inventory's f_35977_. Inventory clicks are sent raw
 * when the player needs to sheathe and the click affects equipment. In both cases the vanilla
 * handler is cancelled, so local state stays as it was until the server answers.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.WeaponTransitions;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class WeaponEquipmentClientMixin{
    @Shadow private int f_105200_;

    @Inject(method="ensureHasSentCarriedItem", at=@At("HEAD"), cancellable=true)
    private void mhr$slot(CallbackInfo ci){
        LocalPlayer p=Minecraft.m_91087_().f_91074_;
        // Only slot values 0 to 8 are checked; anything else falls through to vanilla.
        if(p!=null&&f_105200_>=0&&f_105200_<9){
            int requested=p.m_150109_().f_35977_;
            if(requested==f_105200_) return;
            ItemStack old=p.m_150109_().m_8020_(f_105200_);
            // The rule applies only when leaving a slot that holds a HuntingWeaponItem.
            if(!(old.m_41720_() instanceof HuntingWeaponItem)) return;
            // keep the old slot locally and let the server decide the switch
            if(!WeaponCarry.stored(old)||WeaponTransitions.animating(p)){
                // Example: an unstored weapon in slot 2 and a press of 5 leaves f_35977_ at 2
                // locally while the packet asks the server for 5, where WeaponTransitions.select
                // handles it.
                p.m_150109_().f_35977_=f_105200_;
                p.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(requested));
                ci.cancel();
            }
        }
    }

    @Inject(method="handleInventoryMouseClick", at=@At("HEAD"), cancellable=true)
    private void mhr$inventory(int container, int slot, int button, ClickType type, Player player, CallbackInfo ci){
        LocalPlayer p=Minecraft.m_91087_().f_91074_;
        // Only clicks by the local player itself are intercepted; the click is not applied locally
        // first.
        if(p!=null&&p==player&&WeaponTransitions.needsSheathe(p)
                &&WeaponTransitions.affectsEquipment(p,slot,button,type)){
            // The packet carries the menu's m_182424_, a copy of the m_142621_ stack and an empty
            // changed-slot map, so the client claims no slot changes; the server's
            // handleContainerClick hook applies the click.
            p.f_108617_.m_104955_(new ServerboundContainerClickPacket(container,
                    p.f_36096_.m_182424_(),slot,button,type,p.f_36096_.m_142621_().m_41777_(),
                    new Int2ObjectOpenHashMap<>()));
            ci.cancel();
        }
    }
}
