// Stand-in for the host's net.minecraft.world.level.block.PointedDripstoneBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class PointedDripstoneBlock extends Block {
    public static final DirectionProperty f_154009_ = DirectionProperty.m_156003_("vertical_direction", Direction.UP, Direction.DOWN);
    public static final EnumProperty<DripstoneThickness> f_154010_ = EnumProperty.m_61587_("thickness", DripstoneThickness.class);

    public PointedDripstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // No waterlogged property is registered, unlike Minecraft's pointed dripstone, which has
        // one.
        builder.m_61104_(f_154009_, f_154010_);
    }
}
