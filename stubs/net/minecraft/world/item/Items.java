// Stand-in for the host's net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item f_41852_ = register("air");
    public static final Item f_42009_ = register("f_42009_");
    public static final Item f_42038_ = register("f_42038_");
    public static final Item f_42383_ = register("f_42383_");
    public static final Item f_42401_ = register("f_42401_");
    public static final Item f_42402_ = register("f_42402_");
    public static final Item f_42403_ = register("f_42403_");
    public static final Item f_42407_ = register("f_42407_");
    public static final Item f_42408_ = register("f_42408_");
    public static final Item f_42468_ = register("f_42468_");
    public static final Item f_42469_ = register("f_42469_");
    public static final Item f_42472_ = register("f_42472_");
    public static final Item f_42500_ = register("f_42500_");
    public static final Item f_42501_ = register("f_42501_");
    public static final Item f_42516_ = register("f_42516_");
    public static final Item f_42517_ = register("f_42517_");
    public static final Item f_42526_ = register("f_42526_");
    public static final Item f_42527_ = register("f_42527_");
    public static final Item f_42530_ = register("f_42530_");
    public static final Item f_42531_ = register("f_42531_");
    public static final Item f_42583_ = register("f_42583_");
    public static final Item f_42589_ = register("f_42589_");
    public static final Item f_42590_ = register("f_42590_");
    public static final Item f_42593_ = register("f_42593_");
    public static final Item f_42614_ = register("f_42614_");
    public static final Item f_42655_ = register("f_42655_");
    public static final Item f_42656_ = register("f_42656_");
    public static final Item f_42689_ = register("f_42689_");
    public static final Item f_42736_ = register("f_42736_");
    public static final Item f_42740_ = register("f_42740_");
    public static final Item f_42787_ = register("f_42787_");

    private Items() {
    }

    private static Item register(String id) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(id), new Item(new Item.Properties()));
    }
}
