/*
 * Sets up the mod's content and wiring when the mod is loaded. The static fields queue entity
 * types, items, mob effects, particle types and creative tabs in deferred registers. The
 * constructor attaches those registers to the mod event bus, then installs config, creature,
 * combat, equipment and network subsystems in a fixed order. CreatureOnlyRuntime.ENABLED drives a
 * reduced mode: the gated fields stay null and the matching installs, networks and event classes
 * are skipped. Other code reads the static RegistryObjects, so their get() is only usable once
 * Forge has run registration.
 */
package dev.mhr;

import dev.mhr.animation.HunterAnimationConfig;
import dev.mhr.animation.client.HunterAnimationCompatibility;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.armor.HunterArmor;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CureItem;
import dev.mhr.combat.ElementDamage;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.LaunchedEffect;
import dev.mhr.combat.SoundCatalog;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.combat.status.StatusEffects;
import dev.mhr.compat.bettercombat.HunterCombatClient;
import dev.mhr.creature.aknosom.AknosomModule;
import dev.mhr.creature.arzuros.ArzurosModule;
import dev.mhr.creature.barroth.BarrothModule;
import dev.mhr.creature.felyne.FelyneModule;
import dev.mhr.creature.ibushi.IbushiModelModule;
import dev.mhr.creature.primordial_malzeno.PrimordialModule;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.dodge.RollNetwork;
import dev.mhr.dodge.client.RollClient;
import dev.mhr.endemic.EndemicLife;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.entity.ThunderBallEntity;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.gathering.GatheringModule;
import dev.mhr.guild.GuildModule;
import dev.mhr.hunter.HunterHudNetwork;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunter.QuestHud;
import dev.mhr.hunter.client.HunterHud;
import dev.mhr.hunting.HuntItems;
import dev.mhr.hunting.HuntNetwork;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.MonsterNoticeNetwork;
import dev.mhr.hunting.TranqEntity;
import dev.mhr.hunting.TrapEntity;
import dev.mhr.progression.HuntProgress;
import dev.mhr.smithy.SmithyModule;
import dev.mhr.vfx.ground.GroundImpactNetwork;
import dev.mhr.weapon.WeaponModule;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.dual.DualNetwork;
import dev.mhr.wirebug.WirebugNetwork;
import dev.mhr.wirebug.Wirebugs;
import dev.mhr.wirebug.client.WirebugClient;
import dev.mhr.wirebug.client.WirebugRender;
import dev.mhr.worldgen.khezu.KhezuDens;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import software.bernie.geckolib.GeckoLib;

@Mod("mhr")
public final class Mhr {
    /**
     * Namespace shared by every register below, and used by MhrConfig.applyHealth to pick this
     * mod's entity types by the namespace of their registry key.
     */
    public static final String ID = "mhr";

    /**
     * Each DeferredRegister only gathers suppliers; nothing is created until the constructor
     * attaches the register to the mod bus, so calling get() on any RegistryObject before
     * registration fails.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, ID);
    /** Lightning particle types. */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, ID);
    /**
     * All three particle types are built with the same false constructor flag and differ only by
     * registry name.
     */
    public static final RegistryObject<SimpleParticleType> ARC =
            PARTICLES.register("electric_arc", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AURA =
            PARTICLES.register("electric_aura", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FLASH =
            PARTICLES.register("electric_flash", () -> new SimpleParticleType(false));
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, ID);

    /**
     * The registry key mhr:khezu is the one MhrConfig matches to its "khezu" health entry, so
     * changing this name also detaches the creature from its configured health.
     */
    public static final RegistryObject<EntityType<KhezuEntity>> KHEZU = ENTITIES.register("khezu",
            () -> EntityType.Builder.<KhezuEntity>m_20704_(KhezuEntity::new, MobCategory.MONSTER)
                    // Hitbox sizes are passed through KhezuScale.
                    .m_20699_(KhezuScale.previous(3.15f), KhezuScale.previous(4.35f)).m_20702_(16).m_20717_(1)
                    .m_20712_(ID + ":" + "khezu"));

    /**
     * The key thunder_ball has no MhrConfig health entry, so applyHealth never changes this
     * entity's health.
     */
    public static final RegistryObject<EntityType<ThunderBallEntity>> THUNDER_BALL = ENTITIES.register(
            "thunder_ball",
            () -> EntityType.Builder.<ThunderBallEntity>m_20704_(ThunderBallEntity::new, MobCategory.MISC)
                    .m_20699_(KhezuScale.previous(1.2f), KhezuScale.previous(1.2f))
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_(ID + ":" + "thunder_ball"));

    /**
     * The egg receives the KHEZU RegistryObject itself, not KHEZU.get(), so the entity type does
     * not have to be resolved while the item is built; the two hex values are the egg's two
     * colours.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("khezu_spawn_egg",
            () -> new ForgeSpawnEggItem(KHEZU, 0xdad8d8, 0xd6adad, new Item.Properties()));
    /**
     * Under CreatureOnlyRuntime.ENABLED this field holds null and the item is never queued, so any
     * caller must check the same flag before calling get().
     */
    public static final RegistryObject<Item> HIDE =
            CreatureOnlyRuntime.ENABLED ? null : ITEMS.register("khezu_hide", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ELECTRO_SAC =
            CreatureOnlyRuntime.ENABLED ? null : ITEMS.register("electro_sac", () -> new Item(new Item.Properties()));

    /**
     * The trap and tranq entity types use the same null-when-gated rule as the hunting items that
     * spawn-related code would pair with them.
     */
    public static final RegistryObject<EntityType<TrapEntity>> TRAP_ENTITY = CreatureOnlyRuntime.ENABLED ? null : ENTITIES.register("shock_trap", () -> EntityType.Builder
            .<TrapEntity>m_20704_(TrapEntity::new, MobCategory.MISC).m_20699_(1.8f, 0.56f)
            .m_20702_(8).m_20712_(ID + ":shock_trap"));
    public static final RegistryObject<EntityType<TranqEntity>> TRANQ_ENTITY = CreatureOnlyRuntime.ENABLED ? null : ENTITIES.register("tranq_bomb", () -> EntityType.Builder
            .<TranqEntity>m_20704_(TranqEntity::new, MobCategory.MISC).m_20699_(0.25f, 0.25f)
            .m_20702_(8).m_20712_(ID + ":tranq_bomb"));
    /**
     * Both item suppliers are constructor references into HuntItems, so the item classes
     * themselves choose their properties.
     */
    public static final RegistryObject<Item> SHOCK_TRAP =
            CreatureOnlyRuntime.ENABLED ? null : ITEMS.register("shock_trap", HuntItems.Trap::new);
    public static final RegistryObject<Item> TRANQ_BOMB =
            CreatureOnlyRuntime.ENABLED ? null : ITEMS.register("tranq_bomb", HuntItems.Tranq::new);
    public static final RegistryObject<Item> CARVING_KNIFE =
            CreatureOnlyRuntime.ENABLED ? null : ITEMS.register("carving_knife", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<MobEffect> LAUNCHED = EFFECTS.register("launched", LaunchedEffect::new);
    /**
     * An empty anonymous subclass is used because the MobEffect constructor is protected.
     */
    public static final RegistryObject<MobEffect> CARVING =
            EFFECTS.register("carving", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xc5c2ad) {});
    /** Roots the target by zeroing its movement speed. */
    public static final RegistryObject<MobEffect> PARALYSIS =
            EFFECTS.register("paralysis", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xcbdc5f) {}
                    .m_19472_(Attributes.f_22279_, "c75f7687-a8c4-4d88-bace-3f5f56d5d11a", -1D,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
    /** Roots the target by zeroing its movement speed. */
    public static final RegistryObject<MobEffect> KNOCKDOWN =
            EFFECTS.register("knockdown", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x998a81) {}
                    .m_19472_(Attributes.f_22279_, "56f3241c-87fa-45bf-ae81-1236bace4041", -1D,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
    /** Roots the target by zeroing its movement speed. */
    public static final RegistryObject<MobEffect> ROAR_STUN =
            EFFECTS.register("roar_stun", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xbbc1c5) {}
                    .m_19472_(Attributes.f_22279_, "ad438b68-17f6-485c-af03-807912ad4432", -1D,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
    /**
     * This is the one creative tab registered in both modes; its icon and its single entry are
     * both the spawn egg.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("creatures",
            () -> CreativeModeTab.builder()
                    .withTabsBefore(CreativeModeTabs.f_256731_)
                    .m_257941_(Component.m_237115_("itemGroup.mhr"))
                    .m_257737_(() -> new ItemStack(EGG.get()))
                    .m_257501_((p, out) -> out.m_246326_(EGG.get()))
                    .m_257652_());

    /**
     * Null in the reduced mode, which keeps its HIDE.get() and ELECTRO_SAC.get() calls from
     * running when those items were never registered; it is ordered after the tab with id
     * mhr:weapons.
     */
    public static final RegistryObject<CreativeModeTab> MATERIALS = CreatureOnlyRuntime.ENABLED ? null : TABS.register("materials",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.mhr.materials"))
                    .withTabsBefore(new ResourceLocation(ID, "weapons"))
                    .m_257737_(() -> new ItemStack(HIDE.get()))
                    .m_257501_((p, out) -> {
                        out.m_246326_(HIDE.get());
                        out.m_246326_(ELECTRO_SAC.get());
                    }).m_257652_());
    /**
     * Holds the traps, the whetstone and the three cures, then lets HunterSupplies and HunterTools
     * append their own entries at the end, in that order.
     */
    public static final RegistryObject<CreativeModeTab> MISC = CreatureOnlyRuntime.ENABLED ? null : TABS.register("misc",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.mhr.misc"))
                    .withTabsBefore(new ResourceLocation(ID, "weapons"))
                    .m_257737_(() -> new ItemStack(SHOCK_TRAP.get()))
                    .m_257501_((p, out) -> {
                        out.m_246326_(SHOCK_TRAP.get());
                        out.m_246326_(TRANQ_BOMB.get());
                        out.m_246326_(EquipmentModule.WHETSTONE.get());
                        out.m_246326_(CureItem.ANTIDOTE.get());
                        out.m_246326_(CureItem.HERBAL_MEDICINE.get());
                        out.m_246326_(CureItem.NULBERRY.get());
                        HunterSupplies.display(out);
                        HunterTools.display(out);
                    }).m_257652_());
    /**
     * The icon comes from FelyneModule, which the constructor installs only under the same flag
     * that guards this tab.
     */
    public static final RegistryObject<CreativeModeTab> BUDDY = CreatureOnlyRuntime.ENABLED ? null : TABS.register("buddy",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.mhr.buddy"))
                    .withTabsBefore(new ResourceLocation(ID, "misc"))
                    .m_257737_(() -> new ItemStack(FelyneModule.MATATABI.get()))
                    .m_257501_((p, out) -> {})
                    .m_257652_());

    /**
     * The order matters: the registers must be attached while the mod is being constructed, or
     * they miss the registry events. Only the client-side event classes are delayed behind
     * DistExecutor.
     */
    public Mhr() {
        if (!CreatureOnlyRuntime.ENABLED) {
            // Installed before anything else, and only in the full mode.
            HuntProgress.install();
        }
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attaching here makes Forge create each queued entry during its registry events; the
        // RegistryObjects above stay empty until then.
        ENTITIES.register(bus);
        ITEMS.register(bus);
        EFFECTS.register(bus);
        TABS.register(bus);
        PARTICLES.register(bus);
        SoundCatalog.install(bus);
        // The attribute listener goes on the mod bus, the same bus that fires
        // EntityAttributeCreationEvent.
        bus.addListener(this::attributes);
        // Registers the server health config and the join listener; until that config loads,
        // MhrConfig.health returns the defaults.
        MhrConfig.install();
        if (!CreatureOnlyRuntime.ENABLED) {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, HunterAnimationConfig.SPEC,
                    "mhr-animation-client.toml");
        }
        // Creature modules all receive the mod bus; only Pukei-Pukei and Felyne are skipped in the
        // reduced mode.
        ValstraxAssault.install(bus);
        TigrexModule.install(bus);
        CombatRigs.install(bus);
        AknosomModule.install(bus);
        ArzurosModule.install(bus);
        if (!CreatureOnlyRuntime.ENABLED) {
            PukeiPukeiModule.install(bus);
        }
        IbushiModelModule.install(bus);
        BarrothModule.install(bus);
        ZinogreModule.install(bus);
        PrimordialModule.install(bus);
        if (!CreatureOnlyRuntime.ENABLED) {
            FelyneModule.install(bus);
        }
        KhezuDens.install(bus);
        if (!CreatureOnlyRuntime.ENABLED) {
            WeaponModule.install(bus);
            ArmorSkills.install();
            HunterArmor.install(bus);
            EquipmentModule.install(bus);
        }
        // Elements and status effects are installed unconditionally.
        ElementDamage.install(bus);
        StatusEffects.install(bus);
        Blights.install();
        if (!CreatureOnlyRuntime.ENABLED) {
            CureItem.install();
        }
        if (!CreatureOnlyRuntime.ENABLED) {
            EndemicLife.install(bus);
            HunterSupplies.install();
        }
        if (!CreatureOnlyRuntime.ENABLED) {
            HunterTools.install(bus);
        }
        if (!CreatureOnlyRuntime.ENABLED) {
            SmithyModule.install(bus);
            GatheringModule.install(bus);
            GuildModule.install(bus);
        }
        // GeckoLib is initialised before the network channels are registered.
        GeckoLib.initialize();
        // These four channels exist in both modes; roll, dual, action and HUD channels are added
        // only in the full mode.
        HuntNetwork.register();
        MonsterNoticeNetwork.register();
        GroundImpactNetwork.register();
        WirebugNetwork.register();
        if (!CreatureOnlyRuntime.ENABLED) {
            RollNetwork.register();
            DualNetwork.register();
            ActionNetwork.register();
            HunterHudNetwork.register();
            // Registering a Class object on the Forge event bus subscribes its static handler
            // methods, not an instance.
            MinecraftForge.EVENT_BUS.register(HunterRoll.class);
            MinecraftForge.EVENT_BUS.register(HunterHudNetwork.class);
            MinecraftForge.EVENT_BUS.register(HunterStamina.class);
            MinecraftForge.EVENT_BUS.register(QuestHud.class);
            MinecraftForge.EVENT_BUS.register(Wirebugs.class);
            // The doubled lambda runs only on the physical client, so none of the client classes
            // it names has to load on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                MinecraftForge.EVENT_BUS.register(RollClient.class);
                MinecraftForge.EVENT_BUS.register(HunterHud.class);
                MinecraftForge.EVENT_BUS.register(WirebugClient.class);
                MinecraftForge.EVENT_BUS.register(WirebugRender.class);
                MinecraftForge.EVENT_BUS.register(HunterCombatClient.class);
                MinecraftForge.EVENT_BUS.register(HunterAnimationCompatibility.class);
                // These nested Setup and Registration classes go on the mod event bus, unlike the
                // classes above, which go on the game event bus.
                bus.register(RollClient.Setup.class);
                bus.register(HunterHud.Registration.class);
                bus.register(WirebugClient.Setup.class);
                bus.register(HunterAnimationCompatibility.Setup.class);
            });
        }
    }

    // Default attributes; the configured maximum health is applied later by MhrConfig.
    private void attributes(EntityAttributeCreationEvent e) {
        // KHEZU.get() is valid here because Forge fires this event after entity types are
        // registered; Khezu is the one type this handler supplies attributes for.
        e.put(KHEZU.get(), KhezuEntity.attributes().m_22265_());
    }
}
