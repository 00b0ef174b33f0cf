// Stand-in for the host's net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    private final ArmorItem.Type type;
    private final ArmorMaterial material;

    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(properties.m_41499_(material.m_266425_(type)));
        this.material = material;
        this.type = type;
    }

    public EquipmentSlot m_40402_() {
        return type.slot;
    }

    /** Using armor wears it: the piece goes to its slot and the hand gets what the slot held. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand), worn = player.m_6844_(m_40402_());
        // Unlike the game, a worn piece with the curse of binding is swapped out too; the game
        // refuses that swap.
        if (ItemStack.m_150942_(held, worn) && held.m_41613_() == worn.m_41613_()) return InteractionResultHolder.m_19100_(held);
        ItemStack back = worn.m_41619_() ? ItemStack.f_41583_ : worn;
        player.m_8061_(m_40402_(), held.m_41777_());
        return InteractionResultHolder.m_19092_(back, level.f_46443_);
    }

    public int m_40404_() {
        return material.m_7366_(type);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }
    }
}
