// Stand-in for the host's net.minecraft.world.level.block.CropBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class CropBlock extends Block {
    private static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public BlockState m_52289_(int age) {
        // Clamps age to 0 to 7 here, while Minecraft sets it as given and an out-of-range age
        // throws.
        return m_49966_().m_61124_(AGE, Math.max(0, Math.min(7, age)));
    }

    public boolean m_52307_(BlockState state) {
        return state.m_61143_(AGE) >= 7;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AGE);
    }
}
