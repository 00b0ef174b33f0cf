// Stand-in for the host's net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        f_35978_ = player;
    }

    private List<ItemStack> list(int[] slot) {
        if (slot[0] < items.size()) return items;
        slot[0] -= items.size();
        if (slot[0] < f_35975_.size()) return f_35975_;
        slot[0] -= f_35975_.size();
        return slot[0] < f_35976_.size() ? f_35976_ : null;
    }

    /** The held stack: the selected one of the nine hotbar slots. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? items.get(f_35977_) : ItemStack.f_41583_;
    }

    /** Every stack ticks with its slot in its own list, the selected hotbar slot told apart. */
    public void m_36068_() {
        for (List<ItemStack> list : List.of(items, f_35975_, f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
            }
        }
    }

    public int m_6643_() {
        return items.size() + f_35975_.size() + f_35976_.size();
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

    /**
     * Unlike the host's, the selected and off-hand stacks get no first turn, and no pickup pop
     * time is set.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // As the host's: first onto stacks of the same item and tags, up to their stack size, then into a free slot.
        for (ItemStack held : items) {
            if (stack.m_41619_()) return true;
            if (!held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41619_()) return true;
        int free = m_36062_();
        if (free < 0) return false;
        items.set(free, stack.m_41777_());
        stack.m_41764_(0);
        return true;
    }

    /**
     * The host's counts each change; nothing is counted here.
     */
    public void m_6596_() {
    }

    public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        Collections.fill(f_35975_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }

    /** A mouse-wheel step through the hotbar, wrapping at its ends. */
    public void m_35988_(double delta) {
        f_35977_ = Math.floorMod(f_35977_ - (int) Math.signum(delta), 9);
    }
}
