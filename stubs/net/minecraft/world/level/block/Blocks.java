// Stand-in for the host's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block f_152496_ = new Block(solid());
    public static final Block f_152497_ = new Block(solid());
    public static final Block f_152499_ = new Block(solid());
    public static final Block f_152537_ = new Block(solid());
    public static final Block f_152550_ = new Block(solid());
    public static final Block f_152553_ = new SlabBlock(solid());
    public static final Block f_152588_ = new PointedDripstoneBlock(solid());
    public static final Block f_220834_ = new Block(solid());
    public static final Block f_220843_ = new Block(solid());
    public static final Block f_220864_ = new Block(solid());
    public static final Block f_49990_ = new Block(air());
    public static final Block f_49992_ = new Block(solid());
    public static final Block f_49994_ = new Block(solid());
    public static final Block f_49999_ = new RotatedPillarBlock(solid());
    public static final Block f_50016_ = new AirBlock(air());
    public static final Block f_50033_ = new Block(solid());
    public static final Block f_50050_ = new LeavesBlock(solid());
    public static final Block f_50062_ = new Block(solid());
    public static final Block f_50069_ = new Block(solid());
    public static final Block f_50081_ = new Block(solid());
    public static final Block f_50087_ = new ChestBlock(solid());
    public static final Block f_50091_ = new Block(solid());
    public static final Block f_50125_ = new Block(solid());
    public static final Block f_50127_ = new Block(solid());
    public static final Block f_50156_ = new Block(solid());
    public static final Block f_50334_ = new Block(solid());
    public static final Block f_50386_ = new Block(solid());
    public static final Block f_50398_ = new Block(solid());
    public static final Block f_50406_ = new SlabBlock(solid());
    public static final Block f_50440_ = new Block(solid());
    public static final Block f_50471_ = new Block(solid());
    public static final Block f_50493_ = new Block(solid());
    public static final Block f_50613_ = new Block(solid());
    public static final Block f_50625_ = new Block(solid());
    public static final Block f_50627_ = new AirBlock(air());
    public static final Block f_50681_ = new Block(solid());
    public static final Block f_50683_ = new CampfireBlock(solid());
    public static final Block f_50705_ = new Block(solid());

    private Blocks() {
    }

    private static BlockBehaviour.Properties solid() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(1.5F);
    }

    private static BlockBehaviour.Properties air() {
        return BlockBehaviour.Properties.m_284310_().m_60910_();
    }
}
