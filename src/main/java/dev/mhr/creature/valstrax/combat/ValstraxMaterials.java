/*
 * Registers six Valstrax material items under the mhr namespace, lists them in the mhr:materials
 * creative tab, and builds carve reward profiles. When CreatureOnlyRuntime.ENABLED is set nothing
 * is registered and every item field stays null, so code outside install must not call get on them
 * in that mode.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ValstraxMaterials {
	/**
	 * Must stay declared above the item fields: static initialisers run in source order, so item()
	 * would otherwise meet a null register.
	 */
	private static final DeferredRegister<net.minecraft.world.item.Item> ITEMS =
		DeferredRegister.create(ForgeRegistries.ITEMS,"mhr");
	public static final RegistryObject<net.minecraft.world.item.Item> SCALE=item("scale");
	public static final RegistryObject<net.minecraft.world.item.Item> SHELL=item("carapace");
	public static final RegistryObject<net.minecraft.world.item.Item> CLAW=item("claw");
	public static final RegistryObject<net.minecraft.world.item.Item> TAIL=item("tail");
	public static final RegistryObject<net.minecraft.world.item.Item> WING=item("wing");
	public static final RegistryObject<net.minecraft.world.item.Item> GEM=item("gem");

	private static RegistryObject<net.minecraft.world.item.Item> item(String name) {
		// Creature-only mode returns null here, and install then returns early, so the tab
		// listener never reads these nulls.
		return CreatureOnlyRuntime.ENABLED
			? null
			: ITEMS.register("valstrax_"+name,()->new net.minecraft.world.item.Item(
				new net.minecraft.world.item.Item.Properties()));
	}

	public static void install(IEventBus bus) {
		if(CreatureOnlyRuntime.ENABLED)return;
		ITEMS.register(bus);
		// Runs for every tab build but fills only the tab whose key reads mhr:materials, in the
		// fixed order scale, carapace, claw, tail, wing, gem.
		bus.addListener((BuildCreativeModeTabContentsEvent e)->{
			if(!e.getTabKey().m_135782_().toString().equals("mhr:materials"))return;
			for(RegistryObject o:new RegistryObject[]{SCALE,SHELL,CLAW,TAIL,WING,GEM})
				e.m_246326_((net.minecraft.world.item.Item)o.get());
		});
	}

	/** Reward profile for a tail carve or a body carve. */
	public static HuntRewards.Profile rewards(boolean tail) {
		// A tail carve passes 1 and "tail" with the fourth argument false, and a body carve passes
		// 4 and "carve" with it true.
		return new LootHuntProfile(new ResourceLocation("mhr:valstrax"),
			tail?1:4,false,!tail,tail?"tail":"carve");
	}

	private ValstraxMaterials(){}
}
