// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public void m_38946_() {
    }

    public void m_182423_() {
        stateId = stateId + 1 & 32767;
    }

    public int m_182424_() {
        return stateId;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
        } else if (type == ClickType.PICKUP) {
            ItemStack inSlot = slot.m_7993_();
            if (carried.m_41619_()) {
                if (!inSlot.m_41619_() && slot.m_8010_(player)) {
                    int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                    carried = inSlot.m_41620_(take);
                    slot.m_142406_(player, carried);
                    slot.m_6654_();
                }
            } else if (slot.m_5857_(carried)) {
                if (inSlot.m_41619_() || ItemStack.m_150942_(inSlot, carried)) {
                    int room = slot.m_6641_() - inSlot.m_41613_();
                    int put = Math.min(button == 0 ? carried.m_41613_() : 1, Math.min(room, carried.m_41741_() - inSlot.m_41613_()));
                    if (put > 0) {
                        if (inSlot.m_41619_()) slot.m_5852_(carried.m_41620_(put));
                        else {
                            inSlot.m_41769_(put);
                            carried.m_41774_(put);
                            slot.m_6654_();
                        }
                    }
                } else if (carried.m_41613_() <= slot.m_6641_() && slot.m_8010_(player)) {
                    ItemStack old = inSlot;
                    slot.m_5852_(carried);
                    carried = old;
                }
            }
        }
    }

    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.m_7993_();
                if (pass == 0 && !target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int max = Math.min(slot.m_6641_(), stack.m_41741_());
                    int put = Math.min(stack.m_41613_(), max - target.m_41613_());
                    if (put > 0) {
                        target.m_41769_(put);
                        stack.m_41774_(put);
                        slot.m_6654_();
                        moved = true;
                    }
                } else if (pass == 1 && target.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_6641_())));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
