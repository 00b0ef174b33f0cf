/*
 * Registers the Arzuros entity type, its spawn egg and one sound event per bundled sound name,
 * using deferred registers under the "mhr" namespace. install() then connects the review profile,
 * validates the combat rig, attaches the three registers to the mod bus, and adds listeners for
 * spawn placement, attributes and the creative tab. The sound entries are added in the static
 * initializer, which runs before install() attaches the registers.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.review.CreatureReview;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ArzurosModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");

    public static final RegistryObject<EntityType<ArzurosEntity>> ENTITY = ENTITIES.register("arzuros",
            () -> EntityType.Builder.m_20704_(ArzurosEntity::new, MobCategory.MONSTER)
                    .m_20699_(ArzurosAssets.MOVEMENT_WIDTH, ArzurosAssets.MOVEMENT_HEIGHT).m_20702_(16).m_20717_(1)
                    .m_20712_("mhr:arzuros"));

    /**
     * Its two colours are the egg's base and spot colours, and it reports "mhr" as its creator
     * mod.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("arzuros/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0x476B87, 0xC6B883, new Item.Properties()) {
                @Override public String getCreatorModId(ItemStack stack) { return "mhr"; }
            });

    /**
     * A LinkedHashMap keeps the sounds in the order soundNames returns them.
     */
    public static final Map<String, RegistryObject<SoundEvent>> EVENTS = new LinkedHashMap<>();

    static {
        // A failure while reading the sound names turns into an IllegalStateException, so the
        // class fails to load rather than registering only some sounds.
        try {
            for (String name : CreatureResources.soundNames("arzuros"))
                EVENTS.put(name, SOUNDS.register("arzuros/" + name,
                        () -> SoundEvent.m_262856_(new ResourceLocation("mhr", "arzuros/" + name), 64.0F)));
        } catch (Exception ex) { throw new IllegalStateException("Arzuros sound registry", ex); }
    }

    public static void install(IEventBus bus) {
        CreatureSoundNetwork.register();
        CreatureReview.register(new ArzurosReviewProfile());
        // The rig must match the skeleton's bone names and geometry fingerprint. Every collision
        // window must name a known action and end within that clip, so a window ending at tick 40
        // on a 30-tick clip throws.
        CombatRigs.register(new ResourceLocation("mhr", "arzuros"), profile -> {
            profile.validateBones(ArzurosAssets.SKELETON.names(), ArzurosAssets.GEOMETRY_FINGERPRINT);
            for (CombatRigProfile.Window w : profile.windows())
                if (!ArzurosAssets.ACTIONS.containsKey(w.action()) || w.end() > ArzurosAssets.get(w.action()).ticks())
                    throw new IllegalArgumentException("Arzuros collision window outside clip " + w.action());
        });
        // The registers are attached only after ENTITY, EGG and every sound have been added to
        // them.
        ENTITIES.register(bus); ITEMS.register(bus); SOUNDS.register(bus);
        // REPLACE drops any earlier predicate. A spawn needs the block below to pass m_280296_,
        // the fluid at the position to pass m_76178_, and the default Mob check.
        bus.addListener((SpawnPlacementRegisterEvent event) -> event.register(ENTITY.get(),
                SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (EntityType<ArzurosEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos,
                        RandomSource random) -> level.m_8055_(pos.m_7495_()).m_280296_()
                        && level.m_6425_(pos).m_76178_() && Mob.m_217057_(type, level, reason, pos, random),
                SpawnPlacementRegisterEvent.Operation.REPLACE));
        // The attribute set comes from ArzurosEntity.attributes(), and the entity type cannot
        // spawn without one.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(), ArzurosEntity.attributes().m_22265_()));
        // The egg appears only in the tab whose key is exactly "mhr:creatures".
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> { if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) event.m_246326_(EGG.get()); });
    }
}
