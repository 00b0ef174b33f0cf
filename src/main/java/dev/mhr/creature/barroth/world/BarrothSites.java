/*
 * Registers the site's structure type, piece type, anchor block and anchor block-entity type under
 * the mhr namespace. Each is exposed as a RegistryObject that the other site classes resolve with
 * get(). Nothing is registered until install is called with the event bus.
 */
package dev.mhr.creature.barroth.world;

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

public final class BarrothSites {
    private static final DeferredRegister<StructureType<?>> STRUCTURES = DeferredRegister.create(Registries.f_256938_, "mhr");
    private static final DeferredRegister<StructurePieceType> PIECES = DeferredRegister.create(Registries.f_256786_, "mhr");
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "mhr");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mhr");
    public static final RegistryObject<StructureType<BarrothSiteStructure>> STRUCTURE = STRUCTURES.register("barroth_site", () -> () -> BarrothSiteStructure.CODEC);
    /**
     * BarrothSitePiece::new binds to the (context, tag) constructor, which is how saved pieces are
     * rebuilt.
     */
    public static final RegistryObject<StructurePieceType> PIECE = PIECES.register("barroth_site", () -> BarrothSitePiece::new);
    public static final RegistryObject<Block> MARKER = BLOCKS.register("barroth_site_anchor", () ->
            new BarrothSiteAnchor(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0f, 3600000.0f).m_222994_().m_60918_(SoundType.f_56742_)));
    public static final RegistryObject<BlockEntityType<BarrothSiteAnchor.Anchor>> ANCHOR = ENTITIES.register("barroth_site_anchor",
            () -> BlockEntityType.Builder.m_155273_(BarrothSiteAnchor.Anchor::new, MARKER.get()).m_58966_(null));
    /**
     * All four registers must be attached to the bus; any register left out would leave its
     * RegistryObjects unresolved.
     */
    public static void install(IEventBus bus) { STRUCTURES.register(bus); PIECES.register(bus); BLOCKS.register(bus); ENTITIES.register(bus); }
    private BarrothSites() {}
}
