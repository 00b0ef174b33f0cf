/*
 * Registers, under the "mhr" namespace, three gathering blocks with matching block items, five
 * plain material items, one block entity type shared by the three blocks, a world-gen feature and
 * a common config value for the respawn delay. The four deferred registers are filled by the
 * static field initializers below. None of it reaches the game registries until install attaches
 * the registers to the mod event bus. install also adds the creative tab listener and registers
 * the config spec as mhr-gathering.toml.
 */
package dev.mhr.gathering;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GatheringModule {
  private static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(ForgeRegistries.BLOCKS, "mhr");
  private static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
  private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
      DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mhr");
  private static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>>
      FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, "mhr");

  /**
   * The first constructor argument is true only for the bonepile; the second repeats the registry
   * name.
   */
  public static final RegistryObject<Block> MINING =
      BLOCKS.register("mining_outcrop", () -> new GatheringBlock(false, "mining_outcrop"));
  public static final RegistryObject<Block> RICH_MINING =
      BLOCKS.register("rich_mining_outcrop", () -> new GatheringBlock(false, "rich_mining_outcrop"));
  public static final RegistryObject<Block> BONEPILE =
      BLOCKS.register("bonepile", () -> new GatheringBlock(true, "bonepile"));

  /**
   * Each block item reads its block through get() inside the supplier, so the supplier must not
   * run before the block register has been filled.
   */
  public static final RegistryObject<Item> MINING_ITEM =
      ITEMS.register("mining_outcrop", () -> new BlockItem(MINING.get(), new Item.Properties()));
  public static final RegistryObject<Item> RICH_MINING_ITEM =
      ITEMS.register("rich_mining_outcrop", () -> new BlockItem(RICH_MINING.get(), new Item.Properties()));
  public static final RegistryObject<Item> BONEPILE_ITEM =
      ITEMS.register("bonepile", () -> new BlockItem(BONEPILE.get(), new Item.Properties()));

  /**
   * All five materials go through material(), so they share the Material class and its grey
   * description line.
   */
  public static final RegistryObject<Item> IRON_ORE = material("iron_ore");
  public static final RegistryObject<Item> EARTH_CRYSTAL = material("earth_crystal");
  public static final RegistryObject<Item> MACHALITE_ORE = material("machalite_ore");
  public static final RegistryObject<Item> MONSTER_BONE_S = material("monster_bone_s");
  public static final RegistryObject<Item> TWISTED_REMAINS = material("twisted_remains");

  /**
   * GatheringNode's constructor looks this type up through NODE, so NODE must be registered before
   * any node is created; the type is bound to the three gathering blocks only.
   */
  public static final RegistryObject<BlockEntityType<GatheringNode>> NODE =
      ENTITIES.register(
          "gathering_node",
          () ->
              BlockEntityType.Builder.m_155273_(GatheringNode::new, MINING.get(), RICH_MINING.get(), BONEPILE.get())
                  .m_58966_(null));
  public static final RegistryObject<net.minecraft.world.level.levelgen.feature.Feature<GatheringFeature.Config>>
      FEATURE = FEATURES.register("gathering_node", GatheringFeature::new);

  /**
   * Both fields are final but are assigned in the static block below, which must define the value
   * before it builds the spec.
   */
  public static final ForgeConfigSpec SPEC;
  public static final ForgeConfigSpec.IntValue RESPAWN_TICKS;

  static {
    var builder = new ForgeConfigSpec.Builder();
    // The range is 20 to 1,728,000 ticks with a default of 4800; at 20 ticks per second the
    // default is 240 seconds and the upper bound 86,400 seconds, one day.
    RESPAWN_TICKS =
        builder
            .comment("Loaded server game ticks until a harvested node replenishes. Minecraft adaptation; default four minutes.")
            .defineInRange("respawnTicks", 4800, 20, 1_728_000);
    SPEC = builder.build();
  }

  /**
   * Each call registers a new entry whose supplier is the Material constructor, so every material
   * name must be unique within ITEMS.
   */
  private static RegistryObject<Item> material(String name) {
    return ITEMS.register(name, Material::new);
  }

  public static final class Material extends Item {
    public Material() {
      super(new Properties());
    }

    @Override
    public void m_7373_(
        ItemStack stack,
        Level level,
        List<net.minecraft.network.chat.Component> text,
        TooltipFlag flag) {
      // Appends one grey line built from m_5524_() plus ".desc" after any lines already in text,
      // so each material needs an entry under that extended key.
      text.add(Component.m_237115_(m_5524_() + ".desc").m_130940_(ChatFormatting.GRAY));
    }
  }

  /**
   * Must run once with the mod event bus; each register attaches to the bus, and until then none
   * of the RegistryObjects above can be resolved.
   */
  public static void install(IEventBus bus) {
    BLOCKS.register(bus);
    ITEMS.register(bus);
    ENTITIES.register(bus);
    FEATURES.register(bus);
    bus.addListener(GatheringModule::tab);
    ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "mhr-gathering.toml");
  }

  /**
   * Matches on the tab key's location as a string, so only the tabs named mhr:materials and
   * mhr:misc receive entries, and any other tab gets nothing.
   */
  private static void tab(BuildCreativeModeTabContentsEvent event) {
    if (event.getTabKey().m_135782_().toString().equals("mhr:materials")) {
      // Materials are added in this fixed order, which is the order they appear in the tab.
      for (var item : List.of(IRON_ORE, EARTH_CRYSTAL, MACHALITE_ORE, MONSTER_BONE_S, TWISTED_REMAINS)) {
        event.m_246326_(item.get());
      }
    }
    if (event.getTabKey().m_135782_().toString().equals("mhr:misc")) {
      event.m_246326_(MINING_ITEM.get());
      event.m_246326_(RICH_MINING_ITEM.get());
      event.m_246326_(BONEPILE_ITEM.get());
    }
  }

  private GatheringModule() {}
}
