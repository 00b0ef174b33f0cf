/*
 * Reorders creative contents and the tab list for the mod's tabs. itemRows buckets stacks of the
 * materials, weapons and misc tabs by a numeric group key and emits the groups in ascending key
 * order, padding so each group starts a fresh nine-slot row; other tabs are copied unchanged.
 * tabRows pulls the mod's tabs out of the sorted list and reinserts them together, in TABS order,
 * at a five-tab boundary.
 */
package dev.mhr.creative;

import dev.mhr.armor.HunterArmor;
import dev.mhr.combat.CureItem;
import dev.mhr.gathering.GatheringBlock;
import dev.mhr.gathering.GatheringModule;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.weapon.HuntingWeaponItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** Layout of the curated hunter creative rows. */
public final class CreativeLayout {
    private static ResourceLocation id(String path) {
        return new ResourceLocation("mhr", path);
    }

    /**
     * Fixed order in which tabRows reinserts the mod's tabs; any not present in the sorted list
     * are skipped.
     */
    private static final List<ResourceLocation> TABS = List.of(id("creatures"), id("materials"), id("weapons"),
            id("misc"), id("buddy"));

    /** Pad each curated section to nine-slot rows and put spawn eggs first. */
    public static List<ItemStack> itemRows(CreativeModeTab tab, Collection<ItemStack> contents) {
        var key = BuiltInRegistries.f_279662_.m_7981_(tab);
        // The materials tab is the one that gets spawn eggs first and the material grouping in
        // group.
        boolean spawnEggs = id("materials").equals(key);
        boolean utility = id("misc").equals(key);
        if (!spawnEggs && !utility && !id("weapons").equals(key)) return new ArrayList<>(contents);

        // A TreeMap orders groups by key, so lower keys come first and Integer.MAX_VALUE gathers
        // leftovers at the end.
        var groups = new TreeMap<Integer, List<ItemStack>>();
        for (ItemStack stack : contents) {
            if (stack.m_41619_()) continue;
            int group = utility ? utilityGroup(stack) : group(stack, spawnEggs);
            groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(stack);
        }

        var rows = new ArrayList<ItemStack>();
        // Padding runs before each group, not after, so the last row stays short: groups of 3 and
        // 5 fill slots 0 to 2, six fillers, then 9 to 13.
        for (var group : groups.values()) {
            while (rows.size() % 9 != 0) rows.add(ItemStack.f_41583_);
            // The sort is stable, so spawn eggs move to the front and the rest keep their incoming
            // order.
            if (spawnEggs) group.sort(Comparator.comparingInt(stack -> stack.m_41720_() instanceof SpawnEggItem ? 0 : 1));
            rows.addAll(group);
        }
        return rows;
    }

    private static int group(ItemStack stack, boolean spawnEggs) {
        if (!spawnEggs) {
            if (stack.m_41720_() instanceof HuntingWeaponItem weapon) return weapon.kind().ordinal();
            // Armor keys are 10 plus the series index, so tigrex_s gives 11; an unlisted series
            // gives indexOf -1, so 9.
            if (stack.m_41720_() instanceof HunterArmor armor) return 10 + List.of("khezu_s", "tigrex_s", "valstrax").indexOf(armor.entry().series());
            return Integer.MAX_VALUE;
        }
        var item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Mod ids are matched by path per monster, keys 0 to 3; electro_sac joins the Khezu group.
        if (item.m_135827_().equals("mhr") && (item.m_135815_().startsWith("khezu_") || item.m_135815_().equals("electro_sac"))) return 0;
        if (item.m_135827_().equals("mhr") && item.m_135815_().startsWith("tigrex/")) return 1;
        if (item.m_135827_().equals("mhr") && item.m_135815_().startsWith("valstrax_")) return 2;
        if (item.m_135827_().equals("mhr") && item.m_135815_().startsWith("felyne/")) return 3;
        if (stack.m_41720_() instanceof GatheringModule.Material) {
            if (stack.m_150930_(GatheringModule.MONSTER_BONE_S.get()) || stack.m_150930_(GatheringModule.TWISTED_REMAINS.get())) return 5;
            return 4;
        }
        return Integer.MAX_VALUE;
    }

    private static int utilityGroup(ItemStack stack) {
        // Gathering blocks sort last at 20, cures first at 0, supplies by their kind's group,
        // anything else at 4.
        if (stack.m_41720_() instanceof BlockItem block && block.m_40614_() instanceof GatheringBlock) return 20;
        if (stack.m_41720_() instanceof HunterSupplies.SupplyItem supply) return supply.kind.group;
        if (stack.m_41720_() instanceof CureItem) return 0;
        return 4;
    }

    /** Places the mod's tabs together, starting at a five-tab row boundary. */
    public static List<CreativeModeTab> tabRows(List<CreativeModeTab> sorted) {
        var other = new ArrayList<CreativeModeTab>();
        var ours = new HashMap<ResourceLocation, CreativeModeTab>();
        int anchor = -1;
        for (CreativeModeTab tab : sorted) {
            var key = BuiltInRegistries.f_279662_.m_7981_(tab);
            if (TABS.contains(key)) {
                if (anchor < 0) anchor = other.size();
                ours.put(key, tab);
            } else other.add(tab);
        }
        if (ours.isEmpty()) return new ArrayList<>(sorted);

        // Rounds the first mod tab's position up to a multiple of five, so anchor 7 gives 10; if
        // that passes the end of the remaining list, say 8 tabs, it rounds down to 5 instead.
        int row = (anchor + 4) / 5 * 5;
        if (row > other.size()) row = anchor / 5 * 5;
        var insert = TABS.stream().map(ours::get).filter(Objects::nonNull).toList();
        other.addAll(row, insert);
        return other;
    }

    private CreativeLayout() {}
}
