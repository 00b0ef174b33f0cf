// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        SimpleContainer crafting = new SimpleContainer(5);
        m_38897_(new Slot(crafting, 0, 154, 28));
        for (int i = 1; i < 5; i++) m_38897_(new Slot(crafting, i, 98 + (i - 1) % 2 * 18, 18 + (i - 1) / 2 * 18));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Moves nothing; the game's shift-click moves the stack between crafting, armor, main,
        // hotbar and offhand slots.
        return ItemStack.f_41583_;
    }
}
