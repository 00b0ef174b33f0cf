/*
 * Registers nine hunter weapons (three series times three categories) through a deferred item
 * register, along with a creative tab that lists them with the hunter armour, and wires up the
 * weapon event handlers. install must be given the mod event bus for the deferred registers to
 * take effect. It puts gameplay handlers on the Forge bus on both sides. Only on the client, it
 * adds further handlers to the Forge bus and setup handlers to the mod bus.
 */
package dev.mhr.weapon;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.weapon.action.ActionMotion;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.action.client.ActionClient;
import dev.mhr.weapon.action.client.ActionClips;
import dev.mhr.weapon.action.client.ActionImpactClient;
import dev.mhr.weapon.action.client.ActionPlayback;
import dev.mhr.weapon.action.client.WeaponSelectionClient;
import dev.mhr.weapon.client.ValstraxWeaponGlow;
import dev.mhr.weapon.client.WeaponCarryLayer;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.client.DualClient;
import dev.mhr.weapon.dual.client.DualEffects;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the nine hunter weapons and their creative tab. */
public final class WeaponModule {
    /**
     * ITEMS and TABS must stay declared above the weapon fields, because static fields initialise
     * in textual order and weapon() registers through ITEMS.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "mhr");

    /**
     * Registry names take the form series_suffix, so this one is khezu_greatsword. Each supplier
     * builds a HuntingWeaponItem, whose constructor reads WeaponBalance.
     */
    public static final RegistryObject<HuntingWeaponItem> KHEZU_GREATSWORD = weapon("khezu", "greatsword", HuntingWeaponItem.Kind.GREAT_SWORD, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> KHEZU_DUAL_BLADES = weapon("khezu", "dual_blades", HuntingWeaponItem.Kind.DUAL_BLADE, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> TIGREX_GREATSWORD = weapon("tigrex", "greatsword", HuntingWeaponItem.Kind.GREAT_SWORD, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> TIGREX_DUAL_BLADES = weapon("tigrex", "dual_blades", HuntingWeaponItem.Kind.DUAL_BLADE, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> VALSTRAX_GREATSWORD = weapon("valstrax", "greatsword", HuntingWeaponItem.Kind.GREAT_SWORD, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> VALSTRAX_DUAL_BLADES = weapon("valstrax", "dual_blades", HuntingWeaponItem.Kind.DUAL_BLADE, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> KHEZU_LONGSWORD = weapon("khezu", "longsword", HuntingWeaponItem.Kind.LONG_SWORD, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> TIGREX_LONGSWORD = weapon("tigrex", "longsword", HuntingWeaponItem.Kind.LONG_SWORD, HuntingWeaponItem.Side.NONE);
    public static final RegistryObject<HuntingWeaponItem> VALSTRAX_LONGSWORD = weapon("valstrax", "longsword", HuntingWeaponItem.Kind.LONG_SWORD, HuntingWeaponItem.Side.NONE);
    /**
     * PairClient walks this list in this order, and the tab sorts from it.
     */
    public static final List<RegistryObject<HuntingWeaponItem>> ALL = List.of(KHEZU_GREATSWORD, KHEZU_DUAL_BLADES, TIGREX_GREATSWORD, TIGREX_DUAL_BLADES, VALSTRAX_GREATSWORD, VALSTRAX_DUAL_BLADES, KHEZU_LONGSWORD, TIGREX_LONGSWORD, VALSTRAX_LONGSWORD);

    /**
     * When CreatureOnlyRuntime.ENABLED is set, this field stays null and nothing is registered
     * into TABS.
     */
    public static final RegistryObject<CreativeModeTab> TAB = CreatureOnlyRuntime.ENABLED ? null
            : TABS.register("weapons", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.mhr.weapons"))
            .withTabsBefore(new ResourceLocation("mhr", "creatures"))
            .m_257737_(() -> new ItemStack(TIGREX_GREATSWORD.get()))
            .m_257501_((parameters, output) -> {
                // Sorting by Kind follows enum order: Great Swords, then Dual Blades, then Long
                // Swords. The sort is stable for this ordered stream, so each kind keeps the
                // khezu, tigrex, valstrax order from ALL.
                ALL.stream().sorted(Comparator.comparing(weapon -> weapon.get().kind()))
                        .forEach(weapon -> output.m_246326_(weapon.get()));
                // Armour entries follow the weapons in the same tab.
                dev.mhr.armor.HunterArmor.display(output);
            }).m_257652_());

    private static RegistryObject<HuntingWeaponItem> weapon(String series, String suffix, HuntingWeaponItem.Kind kind, HuntingWeaponItem.Side side) {
        // The supplier runs only when the register fires, not at this call.
        return ITEMS.register(series + "_" + suffix, () -> new HuntingWeaponItem(series, kind, side));
    }
    /**
     * ITEMS and TABS attach to the mod bus passed in. The classes registered below get their
     * static event handlers on the Forge game bus.
     */
    public static void install(IEventBus bus) { ITEMS.register(bus); TABS.register(bus);
        MinecraftForge.EVENT_BUS.register(WeaponGuard.class);
        MinecraftForge.EVENT_BUS.register(WeaponTransitions.class);
        MinecraftForge.EVENT_BUS.register(ActionMotion.class);
        MinecraftForge.EVENT_BUS.register(HunterActions.class);
        MinecraftForge.EVENT_BUS.register(DualBlades.class);
        // The client-only classes are referenced inside this lambda, so a dedicated server never
        // loads them. The Forge-bus group handles in-game events, while the bus.register group
        // receives mod lifecycle events, such as the client setup that PairClient listens for.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            MinecraftForge.EVENT_BUS.register(ActionClient.class);
            MinecraftForge.EVENT_BUS.register(ActionImpactClient.class);
            MinecraftForge.EVENT_BUS.register(ActionPlayback.class);
            MinecraftForge.EVENT_BUS.register(WeaponSelectionClient.class);
            MinecraftForge.EVENT_BUS.register(ValstraxWeaponGlow.class);
            MinecraftForge.EVENT_BUS.register(DualClient.class);
            MinecraftForge.EVENT_BUS.register(DualEffects.class);
            bus.register(PairClient.class);
            bus.register(ActionClient.Setup.class);
            bus.register(ActionClips.class);
            bus.register(ValstraxWeaponGlow.Models.class);
            bus.register(WeaponCarryLayer.class);
            bus.register(DualClient.Setup.class);
        });
    }
    private WeaponModule() {}
}
