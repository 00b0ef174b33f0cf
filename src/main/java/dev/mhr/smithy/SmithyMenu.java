/*
 * Server-side menu for a weapon-forging table that holds two weapon input slots plus the player's
 * 36 inventory slots. It also keeps three synced data values: the selected recipe index, a status
 * code and a direct-mode flag. Numeric button ids drive selection, mode toggling, moving weapons
 * in and out of the input slots, and forging. Forging first simulates the whole operation on
 * copied stacks in plan, and writes the copies back to the real inventory only if the simulation
 * succeeds.
 */
package dev.mhr.smithy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class SmithyMenu extends AbstractContainerMenu {
    public final Inventory inventory;
    public final BlockPos pos;
    public final SimpleContainer inputs = new SimpleContainer(2);
    /**
     * Index 0 is the position in the sorted recipes() list, 1 is a status code (2 after a failed
     * forge, 1 after a successful one, 0 after other changes), and 2 is the direct-mode flag (1 or
     * 0).
     */
    private final ContainerData data = new SimpleContainerData(3);

    public static SmithyMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buf) {
        return new SmithyMenu(id, inventory, buf.m_130135_());
    }

    public SmithyMenu(int id, Inventory inventory, BlockPos pos) {
        super((MenuType<?>) SmithyModule.MENU.get(), id);
        this.inventory = inventory;
        this.pos = pos.m_7949_();
        // Each input slot accepts only a SwordItem, and only while its m_150661_() returns 0;
        // m_6641_ returns 1 for these slots.
        for (int i = 0; i < 2; i++) {
            m_38897_(new Slot(inputs, i, 200 + i * 24, 172) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return m_150661_() == 0 && stack.m_41720_() instanceof SwordItem;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        // Grid slots map to inventory indices 9 to 35; for example, row 1, col 2 gives index 20 at
        // x 46, y 167. The hotbar loop below maps indices 0 to 8 on y 207, so menu slot indices
        // run 0 to 1 for the inputs, 2 to 28 for the grid and 29 to 37 for the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 10 + col * 18, 149 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 10 + col * 18, 207));
        }
        m_38884_(data);
    }

    public List<SmithyRecipe> recipes() {
        // Sorting by id string means the index stored in data slot 0 points to the same recipe
        // each time this list is rebuilt, as long as the set of recipes does not change.
        return inventory.f_35978_.m_9236_().m_7465_().m_44013_(SmithyModule.TYPE.get()).stream().sorted(Comparator.comparing(recipe -> recipe.id().toString())).toList();
    }

    public int selection() { return data.m_6413_(0); }
    public int status() { return data.m_6413_(1); }
    /**
     * Direct mode requires both a direct-capable selected recipe and the flag being 1.
     */
    public boolean directMode() { SmithyRecipe recipe = selected(); return recipe != null && recipe.direct() && data.m_6413_(2) == 1; }
    public boolean needsInput() { SmithyRecipe recipe = selected(); return recipe != null && recipe.needsInput() && !directMode(); }

    public int owned(SmithyRecipe.Cost cost) {
        int total = 0;
        // Only inventory indices 0 to 35 are summed, so other inventory sections are never
        // counted.
        for (int i = 0; i < 36; i++) if (cost.matches(inventory.m_8020_(i))) total += inventory.m_8020_(i).m_41613_();
        return total;
    }

    public SmithyRecipe selected() {
        List<SmithyRecipe> list = recipes();
        // Returns null when the index is out of range, including the default index 0 when there
        // are no recipes.
        return selection() >= 0 && selection() < list.size() ? list.get(selection()) : null;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Passes only for a player for whom m_6084_ holds, while the block at pos is still TABLE
        // and the distance value to the block centre is at most 64.0.
        return player.m_6084_()
                && player.m_9236_().m_8055_(pos).m_60713_(SmithyModule.TABLE.get())
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    public int owned(Item item) {
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    private int automaticInputSlot(SmithyRecipe recipe) {
        // Automatic selection applies only when the recipe needs an input and input slot 0 is
        // empty. It takes the first accepted inventory stack, in index order, for which m_41793_
        // is false.
        if (recipe == null || !recipe.needsInput() || !inputs.m_8020_(0).m_41619_()) return -1;
        for (int i = 0; i < 36; i++) {
            ItemStack candidate = inventory.m_8020_(i);
            if (recipe.accepts(candidate) && !candidate.m_41793_()) return i;
        }
        return -1;
    }

    // The weapon used as upgrade input: a manually placed input takes
    // precedence, otherwise a fitting weapon from the player inventory,
    // or EMPTY when there is none.
    public ItemStack upgradeInput(SmithyRecipe recipe) {
        if (!inputs.m_8020_(0).m_41619_()) return inputs.m_8020_(0);
        int slot = automaticInputSlot(recipe);
        return slot < 0 ? ItemStack.f_41583_ : inventory.m_8020_(slot);
    }

    // Materials are consumed and the result added on copies of the
    // inventory; either this plan succeeds completely or it fails
    // without mutating real player state.
    private List<ItemStack> plan(SmithyRecipe recipe, boolean direct) {
        if (recipe == null) return null;
        // Direct forging is rejected only for recipes that need an input and cannot be forged
        // directly. Upgrading is rejected for recipes that need no input.
        if (direct && !recipe.direct() && recipe.needsInput()
                || !direct && !recipe.needsInput()) return null;
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < 36; i++) stacks.add(inventory.m_8020_(i).m_41777_());
        ItemStack base = ItemStack.f_41583_;
        if (!direct) {
            base = upgradeInput(recipe).m_41777_();
            // Input slot 1 must be empty for an upgrade.
            if (!recipe.accepts(base) || !inputs.m_8020_(1).m_41619_()) return null;
            int source = automaticInputSlot(recipe);
            // When the weapon comes from the inventory, one item is taken from its copied stack,
            // so that slot can later receive a result.
            if (source >= 0) stacks.get(source).m_41774_(1);
        }
        for (SmithyRecipe.Cost cost : recipe.payment(direct)) {
            int remaining = cost.count();
            // Each cost is taken greedily across all 36 copies in index order. For example, a cost
            // of 5 against stacks of 3 and 4 takes 3, then 2, leaving 2 behind.
            for (ItemStack stack : stacks) {
                if (cost.matches(stack)) {
                    int take = Math.min(remaining, stack.m_41613_());
                    stack.m_41774_(take);
                    remaining -= take;
                }
            }
            if (remaining > 0) return null;
        }
        // Each weapon of the recipe needs its own empty copied slot, and slots emptied by the
        // payment above count. With two weapons and only one empty slot, the second search finds
        // none and the plan fails.
        for (int i = 0; i < recipe.weapons().size(); i++) {
            ItemStack result = recipe.result(i, base);
            int target = -1;
            for (int s = 0; s < 36; s++) {
                if (stacks.get(s).m_41619_()) { target = s; break; }
            }
            if (target < 0) return null;
            stacks.set(target, result);
        }
        return stacks;
    }

    public boolean canForge(SmithyRecipe recipe) {
        // The forge mode is chosen the same way as for button id 1000.
        return recipe != null && canForge(recipe, directMode() || !recipe.needsInput());
    }

    public boolean canForge(SmithyRecipe recipe, boolean direct) {
        return plan(recipe, direct) != null;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Rejects any call while the level's f_46443_ flag is set, from a player other than the
        // inventory's owner, or when m_6875_ fails.
        if (player.m_9236_().f_46443_ || player != inventory.f_35978_ || !m_6875_(player)) return false;
        if (id >= 0 && id < recipes().size()) {
            data.m_8050_(0, id);
            data.m_8050_(1, 0);
            // Selecting a recipe resets the status and turns direct mode on exactly when the
            // recipe supports it.
            data.m_8050_(2, selected().direct() ? 1 : 0);
            m_38946_();
            return true;
        }
        if (id == 1100 && selected() != null && selected().direct() && selected().needsInput()) {
            // Changing the forging method costs no materials; it only
            // changes how the next forge operation consumes them.
            data.m_8050_(2, 1 - data.m_6413_(2));
            // 1 - flag flips between 0 and 1.
            data.m_8050_(1, 0);
            m_38946_();
            return true;
        }
        if (id >= 2000 && id < 2036) {
            SmithyRecipe recipe = selected();
            if (recipe == null || !recipe.needsInput()) return false;
            int from = id - 2000; ItemStack picked = inventory.m_8020_(from);
            // Only a single accepted weapon is moved into input slot zero;
            // a weapon already there swaps back into the picked slot.
            if (!recipe.accepts(picked)) return false;
            for (int slot = 0; slot < 1; slot++) {
                ItemStack current = inputs.m_8020_(slot);
                if (!recipe.accepts(picked) || picked.m_41613_() != 1) return false;
                // After the swap, the picked weapon sits in input slot 0 and the previous input,
                // possibly empty, goes back to inventory slot from.
                inventory.m_6836_(from, current); inputs.m_6836_(slot, picked);
                data.m_8050_(1, 0);
                inventory.m_6596_(); m_38946_(); return true;
            }
            return false;
        }
        if (id >= 3000 && id < 3002) {
            int index = id - 3000;
            // Moves the whole input stack into the first free inventory slot.
            if (inputs.m_8020_(index).m_41619_()) return false;
            int empty = inventory.m_36062_(); if (empty < 0) return false;
            inventory.m_6836_(empty, inputs.m_8016_(index));
            data.m_8050_(1, 0);
            inventory.m_6596_(); m_38946_(); return true;
        }
        if (id != 1000 && id != 1001 && id != 1002) return false;
        SmithyRecipe recipe = selected();
        // 1001 forges directly, 1002 upgrades, 1000 follows the current mode.
        boolean direct = id == 1001 || id == 1000
                && recipe != null && (directMode() || !recipe.needsInput());
        List<ItemStack> planned = plan(recipe, direct);
        if (planned == null) {
            // On failure, only the status changes to 2; the inventory is left as it was.
            data.m_8050_(1, 2);
            m_38946_();
            return false;
        }
        // All 36 planned copies replace the real stacks, which commits the consumed materials and
        // the placed results together.
        for (int i = 0; i < 36; i++) inventory.m_6836_(i, planned.get(i));
        // An upgrade uses up the weapon in input slot 0, whether or not it was the source that
        // plan used.
        if (!direct) inputs.m_6836_(0, ItemStack.f_41583_);
        // The mode flag follows the operation just performed, so a following id 1000 repeats it.
        data.m_8050_(2, direct ? 1 : 0);
        inventory.m_6596_();
        data.m_8050_(1, 1);
        m_38946_();
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.6F, 1.15F);
        return true;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only when f_46443_ is false is the inputs container passed to m_150411_ with this
        // player.
        if (!player.m_9236_().f_46443_) m_150411_(player, inputs);
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // Clicks are ignored entirely when m_6875_ fails; otherwise the status is reset before
        // normal handling.
        if (m_6875_(player)) { data.m_8050_(1, 0); super.m_150399_(slot, button, type, player); }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        // Input stacks go to slots 2 to 37 with the reverse flag set, swords from the inventory go
        // to the inputs, grid stacks go to the hotbar, and hotbar stacks go to the grid. Any
        // failed move returns EMPTY.
        if (index < 2) { if (!m_38903_(stack, 2, 38, true)) return ItemStack.f_41583_; }
        else if (stack.m_41720_() instanceof SwordItem) { if (!m_38903_(stack, 0, 2, false)) return ItemStack.f_41583_; }
        else if (index < 29) { if (!m_38903_(stack, 29, 38, false)) return ItemStack.f_41583_; }
        else if (!m_38903_(stack, 2, 29, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(player, stack);
        return copy;
    }
}
