// Stand-in for the host's net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item f_41852_ = register("air");
    public static final Item f_42009_ = register("chest");
    public static final Item f_42038_ = register("f_42038_");
    public static final Item f_42383_ = register("iron_sword");
    public static final Item f_42401_ = register("string");
    public static final Item f_42402_ = register("feather");
    public static final Item f_42403_ = register("gunpowder");
    public static final Item f_42407_ = register("leather_helmet");
    public static final Item f_42408_ = register("leather_chestplate");
    public static final Item f_42468_ = register("iron_helmet");
    public static final Item f_42469_ = register("iron_chestplate");
    public static final Item f_42472_ = register("diamond_helmet");
    public static final Item f_42500_ = register("bone");
    public static final Item f_42501_ = register("sugar");
    public static final Item f_42516_ = register("paper");
    public static final Item f_42517_ = register("book");
    public static final Item f_42526_ = register("cod");
    public static final Item f_42527_ = register("salmon");
    public static final Item f_42530_ = register("cooked_cod");
    public static final Item f_42531_ = register("cooked_salmon");
    public static final Item f_42583_ = register("rotten_flesh");
    public static final Item f_42589_ = register("potion");
    public static final Item f_42590_ = register("glass_bottle");
    public static final Item f_42593_ = register("blaze_powder");
    public static final Item f_42614_ = register("writable_book");
    public static final Item f_42655_ = register("lead");
    public static final Item f_42656_ = register("name_tag");
    public static final Item f_42689_ = register("f_42689_");
    public static final Item f_42736_ = register("splash_potion");
    public static final Item f_42740_ = register("shield");
    public static final Item f_42787_ = register("honey_bottle");

    static {
        // Vanilla items the mod's data names and its code does not.
        for (String id : java.util.List.of("leather", "clay_ball", "iron_ingot")) register(id);
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("mud"), new BlockItem(Blocks.f_220864_, new Item.Properties()));
    }

    private Items() {
    }

    /**
     * Each item is a plain Item with default properties, unlike the host, where for example
     * iron_sword is a SwordItem and potion a PotionItem; also only these items and mud are
     * registered, not every vanilla item.
     */
    private static Item register(String id) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(id), new Item(new Item.Properties()));
    }
}
