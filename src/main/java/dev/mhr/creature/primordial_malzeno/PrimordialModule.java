/*
 * Registers the creature's content with Forge: sounds named by the bundled resource list, four
 * entity types, a spawn egg and, unless creature-only mode is on, eight material items. The static
 * blocks fill the deferred registers during class initialization, which always runs before install
 * can attach them to the given bus. install then adds the review profile, bloodblight hooks, a
 * combat rig validator, the attribute event and the creative tab entry.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.review.CreatureReview;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PrimordialModule {
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    /**
     * Keeps sound names in listing order, each registered as mhr:primordial_malzeno/<name> with
     * the value 64f passed alongside.
     */
    public static final Map<String, RegistryObject<SoundEvent>> SOUND_EVENTS = new LinkedHashMap<>();
    static {
        for (String name : CreatureResources.soundNames("primordial_malzeno")) {
            SOUND_EVENTS.put(name, SOUNDS.register("primordial_malzeno/" + name,
                    () -> SoundEvent.m_262856_(new ResourceLocation("mhr",
                            "primordial_malzeno/" + name), 64f)));
        }
    }
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS=DeferredRegister.create(ForgeRegistries.ITEMS,"mhr");
    /**
     * The main body's two size values come from PrimordialScale's core width and height.
     */
    public static final RegistryObject<EntityType<PrimordialEntity>> ENTITY = ENTITIES.register("primordial_malzeno",
            () -> EntityType.Builder.m_20704_(PrimordialEntity::new, MobCategory.CREATURE)
            .m_20699_(PrimordialScale.CORE_WIDTH, PrimordialScale.CORE_HEIGHT).m_20702_(24).m_20717_(1).m_20719_()
            .m_20712_("mhr:primordial_malzeno"));
    /**
     * Passes the same value, twice BOLT_RADIUS, for both size values.
     */
    public static final RegistryObject<EntityType<PrimordialBolt>> BOLT = ENTITIES.register("primordial_malzeno_bolt",
            () -> EntityType.Builder.<PrimordialBolt>m_20704_(PrimordialBolt::new, MobCategory.MISC)
            .m_20699_(PrimordialScale.BOLT_RADIUS * 2, PrimordialScale.BOLT_RADIUS * 2).m_20702_(16).m_20717_(1).m_20712_("mhr:primordial_malzeno_bolt"));
    public static final RegistryObject<EntityType<PrimordialTail>> TAIL = ENTITIES.register("primordial_malzeno_tail",
            () -> EntityType.Builder.m_20704_(PrimordialTail::new, MobCategory.MISC)
            .m_20699_(PrimordialScale.distance(2f), PrimordialScale.distance(0.8f)).m_20702_(16).m_20717_(1)
            .m_20712_("mhr:primordial_malzeno_tail"));
    /**
     * Passes 0.2 times WORLD_RATIO for both size values.
     */
    public static final RegistryObject<EntityType<PrimordialShell>> SHELL = ENTITIES.register("primordial_malzeno_shell",
            () -> EntityType.Builder.<PrimordialShell>m_20704_(PrimordialShell::new, MobCategory.MISC)
            .m_20699_(0.2f*PrimordialScale.WORLD_RATIO,0.2f*PrimordialScale.WORLD_RATIO).m_20702_(24).m_20717_(1)
            .m_20716_().m_20712_("mhr:primordial_malzeno_shell"));
    public static final RegistryObject<Item> EGG = ITEMS.register("primordial_malzeno/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY,0xe5e6e1,0x452f65,new Item.Properties()));
    public static final Map<String, RegistryObject<Item>> MATERIALS = new LinkedHashMap<>();
    static { if (!CreatureOnlyRuntime.ENABLED) for(String s:List.of("pureplate","scale","beautifang","shieldwing","silverhorn","parasite","tail","bloodstone")) MATERIALS.put(s,ITEMS.register("primordial_malzeno/"+s,()->new Item(new Item.Properties().m_41497_(s.equals("bloodstone")?Rarity.EPIC:Rarity.RARE)))); }

    public static void install(IEventBus bus) {
        CreatureReview.register(new PrimordialReviewProfile());
        ENTITIES.register(bus); ITEMS.register(bus); SOUNDS.register(bus);
        PrimordialBloodblight.install(bus);
        // Rejects a rig whose bones fail the skeleton and model hash check, or any attack window
        // that ends after its action's clip: a window ending at tick 40 on a 36-tick clip throws.
        CombatRigs.register(new ResourceLocation("mhr", "primordial_malzeno"), profile -> {
            profile.validateBones(PrimordialRig.SKELETON.names(), PrimordialRig.DATA.modelHash());
            for (CombatRigProfile.Window w : profile.windows()) {
                if (w.end() > PrimordialRig.action(w.action()).ticks()) {
                    throw new IllegalArgumentException("Attack exceeds native clip " + w.action());
                }
            }
        });
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(ENTITY.get(), PrimordialEntity.attributes().m_22265_()));
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // The egg is added only to the tab whose key location prints as mhr:creatures.
            if(e.getTabKey().m_135782_().toString().equals("mhr:creatures")) e.m_246326_(EGG.get());
        });
    }
    private PrimordialModule() {}
}
