/*
 * Holds the screen state for managing one FelyneEntity. It has equipment and pack slots that work
 * only on page 0, and a 44-entry integer table that mirrors the cat's role, skills, cooldowns,
 * nearby targets and paging. It also routes numbered buttons to commands on the cat. On the side
 * whose level has f_46443_ set, targets stay empty and reads go to dataClient. Otherwise data
 * computes each entry live from the cat and the menu's own fields. Button presses, slot clicks and
 * quick moves all check m_6875_ first, which defers to cat.mayManage.
 */
package dev.mhr.creature.felyne;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class FelyneMenu extends AbstractContainerMenu {
    public final FelyneEntity cat;
    private final ContainerData data;
    private final List<LivingEntity> targets;
    /**
     * selectedTarget stays -1 until a target button succeeds. page and libraryPage are read back
     * through entries 40 and 41, so page() also works where only dataClient holds them.
     */
    private int selectedTarget = -1, page, libraryPage;
    public static final int LIBRARY_ROWS = 8;
    private SimpleContainerData dataClient;

    public int page() {
        return value(40);
    }

    public int libraryPage() {
        return value(41);
    }

    /**
     * This is a ceiling division, so 17 library actions at 8 rows give (17 + 7) / 8 = 3 pages.
     */
    public int libraryPages() {
        return (FelyneActions.LIBRARY.size() + LIBRARY_ROWS - 1) / LIBRARY_ROWS;
    }

    /**
     * A slot that is active, takable and placeable only while page() is 0, so slot contents can't
     * change on pages 1 and 2.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_6659_() {
            return page() == 0;
        }

        @Override
        public boolean m_8010_(Player player) {
            return m_6659_() && super.m_8010_(player);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return m_6659_() && super.m_5857_(stack);
        }
    }

    public LivingEntity target(int index) {
        // Entity ids are synced as two 16-bit halves (low, high)
        int id = (value(20 + index * 2) & 0xffff) | ((value(21 + index * 2) & 0xffff) << 16);
        // Anything that is not a LivingEntity, including null, gives null.
        Entity e = cat.m_9236_().m_6815_(id);
        return e instanceof LivingEntity living ? living : null;
    }

    /**
     * Returns null unless selectedTarget indexes targets, which is always the case while targets
     * is empty.
     */
    private LivingEntity selected() {
        return selectedTarget >= 0 && selectedTarget < targets.size() ? targets.get(selectedTarget) : null;
    }

    /**
     * The first value read from buf is the cat's entity id, looked up in the player's level. If it
     * no longer resolves to a FelyneEntity, the menu can't be built.
     */
    public static FelyneMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        Entity e = inv.f_35978_.m_9236_().m_6815_(buf.m_130242_());
        if (e instanceof FelyneEntity cat)
            return new FelyneMenu(id, inv, cat);
        throw new IllegalStateException("Felyne no longer tracked");
    }

    public FelyneMenu(int id, Inventory inv, FelyneEntity cat) {
        super(FelyneModule.MENU.get(), id);
        this.cat = cat;
        // Candidates are entities in the cat's box grown by 14 that cat.commandEnemy accepts,
        // sorted nearest first by m_20280_. They are capped at 10 so they fit the id entries 20 to
        // 39.
        this.targets = inv.f_35978_.m_9236_().f_46443_ ? List.of() : cat.m_9236_()
                .m_6443_(LivingEntity.class, cat.m_20191_().m_82400_(14.0), cat::commandEnemy)
                .stream().sorted(Comparator.comparingDouble(cat::m_20280_)).limit(10).toList();
        // Slot order fixes the indices m_7648_ relies on: 0 is the sword or axe, 1 is head armour,
        // 2 is chest armour, 3 to 17 are the cat's pack, 18 to 44 are the player's main rows and
        // 45 to 53 are the row at y 216.
        m_38897_(new PageSlot(cat.inventory, 0, 8, 18) {
            @Override
            public boolean m_5857_(ItemStack s) {
                return m_6659_() && (s.m_41720_() instanceof SwordItem || s.m_41720_() instanceof AxeItem);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        m_38897_(new PageSlot(cat.inventory, 1, 8, 36) {
            @Override
            public boolean m_5857_(ItemStack s) {
                return m_6659_() && s.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.HEAD;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        m_38897_(new PageSlot(cat.inventory, 2, 8, 54) {
            @Override
            public boolean m_5857_(ItemStack s) {
                return m_6659_() && s.m_41720_() instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.CHEST;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // The pack fills a 3 by 5 grid, so row 1, column 2 is inventory index 3 + 5 + 2 = 10.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 5; c++)
                m_38897_(new PageSlot(cat.inventory, 3 + r * 5 + c, 80 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new PageSlot(inv, 9 + r * 9 + c, 8 + c * 18, 158 + r * 18));
        for (int c = 0; c < 9; c++)
            m_38897_(new PageSlot(inv, c, 8 + c * 18, 216));
        // Layout: 0 role, 1 the m_21827_ flag, 2 to 4 choices, 5 to 6 reconfigure flag and secret
        // choice, 7 to 13 cooldowns, 14 to 17 status, behavior and flags, 18 to 19 selection and
        // target count, 20 to 39 target ids, 40 to 41 paging, 42 to 43 cat stats.
        data = new ContainerData() {
            @Override
            public int m_6499_() {
                return 44;
            }

            @Override
            public int m_6413_(int i) {
                return switch (i) {
                    case 0 -> cat.role();
                    case 1 -> cat.m_21827_() ? 1 : 0;
                    case 2, 3, 4 -> cat.choice(i - 1);
                    case 5 -> cat.canReconfigure() ? 1 : 0;
                    case 6 -> cat.secretChoice();
                    // Cooldowns are divided by 20 rounding up, so 21 becomes 2 and 0 stays 0. They
                    // read 0 whenever the player's m_7500_ is true.
                    case 7 -> inv.f_35978_.m_7500_() ? 0 : (cat.cooldown(cat.secretSkill()) + 19) / 20;
                    case 8, 9, 10, 11, 12 -> inv.f_35978_.m_7500_() ? 0 : (cat.cooldown(cat.skill(i - 8)) + 19) / 20;
                    case 13 -> inv.f_35978_.m_7500_() ? 0 : (cat.globalCooldown() + 19) / 20;
                    case 14 -> cat.status();
                    case 15 -> cat.behavior();
                    case 16 -> cat.dialogue() ? 1 : 0;
                    case 17 -> cat.automaticAllowed() ? 1 : 0;
                    case 18 -> selectedTarget;
                    case 19 -> targets.size();
                    // The value is scaled by ten and capped at 32767, the largest signed 16-bit
                    // value, so 12.34 becomes 123.
                    case 42 -> (int) Math.min(32767, Math.round(cat.m_21133_(Attributes.f_22281_) * 10));
                    case 43 -> cat.m_21230_();
                    case 40 -> page;
                    case 41 -> libraryPage;
                    default -> {
                        // Slots from 20 on carry target entity ids, two 16-bit halves each
                        if (i >= 20) {
                            int target = (i - 20) / 2;
                            // Targets past targets.size() send id 0. For id 70000, even index 20
                            // gives 4464 and odd index 21 gives 70000 >>> 16 = 1.
                            int id = target < targets.size() ? targets.get(target).m_19879_() : 0;
                            yield (i % 2 == 0 ? id : id >>> 16) & 0xffff;
                        }
                        yield 0;
                    }
                };
            }

            @Override
            public void m_8050_(int i, int value) {
            }
        };
        // Only one table is registered, and value() reads that same one, so both agree on each
        // side.
        if (inv.f_35978_.m_9236_().f_46443_)
            dataClient = new SimpleContainerData(44);
        m_38884_(dataClient == null ? data : dataClient);
    }

    public int value(int index) {
        return (dataClient == null ? data : dataClient).m_6413_(index);
    }

    @Override
    public boolean m_6875_(Player player) {
        return cat.mayManage(player);
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        if (!m_6875_(player))
            return false;
        // Page buttons are refused while m_142621_ holds a stack, because slots go inactive off
        // page 0.
        if (button >= 60 && button <= 62) {
            if (!this.m_142621_().m_41619_()) {
                player.m_5661_(Component.m_237115_("gui.mhr.felyne.fail.cursor"), true);
                return false;
            }
            this.page = button - 60;
            this.m_38946_();
            return true;
        }
        if (button == 63 || button == 64) {
            if (this.page != 2)
                return false;
            // 63 steps back and 64 steps forward, wrapping around. With 3 pages, 63 on page 0
            // gives floorMod(-1, 3) = 2. libraryPages() must be positive, since floorMod by zero
            // throws.
            this.libraryPage = Math.floorMod(this.libraryPage + (button == 63 ? -1 : 1), libraryPages());
            this.m_38946_();
            return true;
        }
        // Row buttons act on the current library page, so 73 on libraryPage 1 performs action 1 *
        // 8 + 3 = 11.
        if (button >= 70 && button < 78)
            return page == 2 && cat.performLibrary(player, libraryPage * LIBRARY_ROWS + button - 70);
        if (button == 5) { cat.commandWait(!cat.m_21827_()); return true; }
        if (button == 11) { cat.stopCommand(); return true; }
        if (button == 12)
            return selected() == null ? cat.commandAttack(player) : cat.commandAttack(player, selected());
        if (button >= 50 && button < 60) {
            int index = button - 50;
            // A target is selected only if commandEnemy still accepts it. Otherwise selectedTarget
            // keeps its old value.
            if (index < targets.size() && cat.commandEnemy(targets.get(index))) {
                selectedTarget = index;
                return true;
            }
            return false;
        }
        if (button == 13) { cat.toggleDialogue(); return true; }
        if (button >= 20 && button < 26)
            return cat.commandSkill(player, button == 25 ? cat.secretSkill() : cat.skill(button - 20), selected());
        if (button >= 30 && button < 35) return cat.perform(player, button - 30);
        if (button >= 40 && button < 43) { cat.setBehavior(button - 40); return true; }
        // Everything above ignores canReconfigure. Role, skill and secret changes, and any
        // unmatched button, get the configure failure message when it is false.
        if (!cat.canReconfigure()) {
            player.m_5661_(Component.m_237115_("gui.mhr.felyne.fail.configure"), true);
            return false;
        }
        if (button >= 0 && button < 5) { cat.setRole(button); return true; }
        if (button >= 100 && button < 115) {
            // Example: button 107 gives tier 7 / 5 + 1 = 2 and choice 7 % 5 = 2.
            cat.chooseSkill((button - 100) / 5 + 1, (button - 100) % 5);
            return true;
        }
        if (button >= 120 && button < 125) {
            cat.chooseSecret(button - 120);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An empty return means nothing moved, which happens off page 0, for a player failing
        // m_6875_, or for a bad index.
        if (page() != 0 || !m_6875_(player) || index < 0 || index >= f_38839_.size())
            return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_())
            return ItemStack.f_41583_;
        ItemStack original = slot.m_7993_();
        ItemStack copy = original.m_41777_();
        // From the player side, the first empty slot among 0 to 2 that accepts the item is tried,
        // then pack slots 3 to 17. From the cat side, the item goes to the player range with the
        // last flag true.
        if (index >= 18) {
            boolean moved = false;
            for (int i = 0; i < 3; i++)
                if (f_38839_.get(i).m_5857_(original) && !f_38839_.get(i).m_6657_()) {
                    moved = m_38903_(original, i, i + 1, false);
                    break;
                }
            if (!moved && !m_38903_(original, 3, 18, false))
                return ItemStack.f_41583_;
        } else if (!m_38903_(original, 18, f_38839_.size(), true))
            return ItemStack.f_41583_;
        // original is checked after the merge: an emptied slot is cleared, otherwise m_6654_ runs.
        // The copy taken earlier is returned.
        if (original.m_41619_())
            slot.m_5852_(ItemStack.f_41583_);
        else
            slot.m_6654_();
        slot.m_142406_(player, original);
        return copy;
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // Plain clicks get the same page 0 and m_6875_ gate as PageSlot.
        if (page() == 0 && m_6875_(player))
            super.m_150399_(slot, button, type, player);
    }
}
