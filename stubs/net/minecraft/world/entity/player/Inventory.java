// Stand-in for the host's net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    private final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        f_35978_ = player;
    }

    private List<ItemStack> list(int[] slot) {
        if (slot[0] < items.size()) return items;
        slot[0] -= items.size();
        if (slot[0] < armor.size()) return armor;
        slot[0] -= armor.size();
        return slot[0] < f_35976_.size() ? f_35976_ : null;
    }

    public int m_6643_() {
        return items.size() + armor.size() + f_35976_.size();
    }

    public ItemStack m_8020_(int slot) {
        int[] s = {slot};
        List<ItemStack> list = list(s);
        return list == null ? ItemStack.f_41583_ : list.get(s[0]);
    }

    public void m_6836_(int slot, ItemStack stack) {
        int[] s = {slot};
        List<ItemStack> list = list(s);
        if (list != null) list.set(s[0], stack);
    }

    public ItemStack m_8016_(int slot) {
        ItemStack old = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return old;
    }

    public int m_36062_() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).m_41619_()) return i;
        return -1;
    }

    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int free = m_36062_();
        if (free < 0) return false;
        items.set(free, stack.m_41777_());
        stack.m_41764_(0);
        return true;
    }

    public void m_6596_() {
    }

    public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        Collections.fill(armor, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }

    /** A mouse-wheel step through the hotbar, wrapping at its ends. */
    public void m_35988_(double delta) {
        f_35977_ = Math.floorMod(f_35977_ - (int) Math.signum(delta), 9);
    }
}
