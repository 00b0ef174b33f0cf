/*
 * Declares the den's registry entries under the "mhr" namespace: the structure type, two piece
 * types, an anchor block and its block entity type. Each entry lives in a deferred register, and
 * install attaches all four registers to an event bus. Until install runs on the mod event bus,
 * none of the RegistryObject fields can be resolved with get, and DenStructure.m_213658_ relies on
 * STRUCTURE.
 */
package dev.mhr.worldgen.khezu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class KhezuDens {
  private static final DeferredRegister<StructureType<?>> STRUCTURES =
      DeferredRegister.create(Registries.f_256938_, "mhr");
  private static final DeferredRegister<StructurePieceType> PIECES =
      DeferredRegister.create(Registries.f_256786_, "mhr");
  private static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(ForgeRegistries.BLOCKS, "mhr");
  private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
      DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mhr");

  public static final RegistryObject<StructureType<DenStructure>> STRUCTURE =
      STRUCTURES.register("khezu_den", () -> () -> DenStructure.CODEC);
  public static final RegistryObject<StructurePieceType> CHAMBER =
      PIECES.register("khezu_den_chamber", () -> DenPiece::new);
  public static final RegistryObject<StructurePieceType> PASSAGE =
      PIECES.register("khezu_den_passage", () -> DenPassage::new);
  public static final RegistryObject<Block> MARKER =
      BLOCKS.register("khezu_den_anchor", () -> new DenAnchorBlock(
          BlockBehaviour.Properties.m_284310_()
              .m_60913_(-1.0F, 3_600_000.0F).m_222994_().m_60918_(SoundType.f_154677_)));
  public static final RegistryObject<BlockEntityType<DenAnchorBlock.Entity>> ANCHOR =
      ENTITIES.register("khezu_den_anchor", () -> BlockEntityType.Builder.m_155273_(
          DenAnchorBlock.Entity::new, MARKER.get()).m_58966_(null));

  /**
   * Call once, before registration events fire; the four registers are attached in the order they
   * are declared.
   */
  public static void install(IEventBus bus) {
    STRUCTURES.register(bus);
    PIECES.register(bus);
    BLOCKS.register(bus);
    ENTITIES.register(bus);
  }

  private KhezuDens() {}
}
