// Stand-in for the host's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block f_152496_ = register("tuff", new Block(solid()));
    /**
     * Unlike in Minecraft, this block and the others here built without register stay out of the
     * block registry, so they have no id there.
     */
    public static final Block f_152497_ = new Block(solid());
    public static final Block f_152499_ = register("powder_snow", new Block(solid()));
    public static final Block f_152537_ = new Block(solid());
    public static final Block f_152550_ = register("deepslate", new Block(solid()));
    public static final Block f_152553_ = new SlabBlock(solid());
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock(solid()));
    public static final Block f_220834_ = register("muddy_mangrove_roots", new Block(solid()));
    public static final Block f_220843_ = register("packed_mud", new Block(solid()));
    public static final Block f_220864_ = register("mud", new Block(solid()));
    /**
     * Water here is a plain block with air's properties rather than Minecraft's liquid block.
     */
    public static final Block f_49990_ = register("water", new Block(air()));
    public static final Block f_49992_ = register("sand", new Block(solid()));
    public static final Block f_49994_ = register("gravel", new Block(solid()));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(solid()));
    public static final Block f_50016_ = register("air", new AirBlock(air()));
    public static final Block f_50033_ = new Block(solid());
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(solid()));
    public static final Block f_50062_ = register("sandstone", new Block(solid()));
    public static final Block f_50069_ = register("stone", new Block(solid()));
    public static final Block f_50081_ = new Block(solid());
    public static final Block f_50087_ = register("chest", new ChestBlock(solid()));
    public static final Block f_50091_ = new Block(solid());
    public static final Block f_50125_ = register("snow", new Block(solid()));
    public static final Block f_50127_ = register("snow_block", new Block(solid()));
    public static final Block f_50156_ = new Block(solid());
    public static final Block f_50334_ = register("andesite", new Block(solid()));
    public static final Block f_50386_ = new Block(solid());
    public static final Block f_50398_ = new Block(solid());
    public static final Block f_50406_ = new SlabBlock(solid());
    public static final Block f_50440_ = register("grass_block", new Block(solid()));
    public static final Block f_50471_ = new Block(solid());
    public static final Block f_50493_ = register("dirt", new Block(solid()));
    public static final Block f_50613_ = new Block(solid());
    public static final Block f_50625_ = new Block(solid());
    public static final Block f_50627_ = register("cave_air", new AirBlock(air()));
    public static final Block f_50681_ = new Block(solid());
    public static final Block f_50683_ = register("campfire", new CampfireBlock(solid()));
    public static final Block f_50705_ = new Block(solid());

    static {
        // Vanilla blocks the mod's data names and its code does not.
        for (String id : java.util.List.of("granite", "diorite", "coarse_dirt")) register(id, new Block(solid()));
    }

    private Blocks() {
    }

    /** The vanilla blocks the stand-in names are in the host's block registry under their minecraft ids. */
    private static Block register(String id, Block block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(id), block);
    }

    private static BlockBehaviour.Properties solid() {
        // Every solid block here gets the same strength of 1.5 for both destroy time and blast
        // resistance, unlike Minecraft's values for each block.
        return BlockBehaviour.Properties.m_284310_().m_60978_(1.5F);
    }

    private static BlockBehaviour.Properties air() {
        return BlockBehaviour.Properties.m_284310_().m_60910_();
    }
}
