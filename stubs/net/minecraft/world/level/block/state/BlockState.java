// Stand-in for the host's net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
    };
    private static final FluidState NO_FLUID = new FluidState(null, 0.0F);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_263177_(owner).m_203656_(tag);
    }

    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    public boolean m_60795_() {
        // True only for two fixed blocks, whereas Minecraft reads an air flag set in the block's
        // properties.
        return owner == Blocks.f_50016_ || owner == Blocks.f_50627_;
    }

    public FluidState m_60819_() {
        // Only one fixed block reports a fluid here, with a fixed tag and height; Minecraft asks
        // the block.
        if (owner == Blocks.f_49990_) return new FluidState(FluidTags.f_13131_, 8.0F / 9.0F);
        return NO_FLUID;
    }

    public boolean m_155947_() {
        return owner instanceof EntityBlock;
    }

    public RenderShape m_60799_() {
        return owner.m_7514_(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return ((BlockBehaviour) owner).properties.destroyTime;
    }

    public SoundType m_60827_() {
        return ((BlockBehaviour) owner).properties.soundType;
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5939_(this, level, pos, context);
    }

    public boolean m_280296_() {
        return !m_60812_(null, BlockPos.f_121853_).m_83281_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: this tests whether the collision shape's bounds fill the cube,
        // while Minecraft checks that face's support shape.
        return fullCube(level, pos);
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return fullCube(level, pos);
    }

    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return ((BlockBehaviour) owner).properties.canOcclude && fullCube(level, pos);
    }

    private boolean fullCube(BlockGetter level, BlockPos pos) {
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        AABB b = shape.m_83215_();
        return b.f_82288_ <= 0.0D && b.f_82289_ <= 0.0D && b.f_82290_ <= 0.0D && b.f_82291_ >= 1.0D && b.f_82292_ >= 1.0D && b.f_82293_ >= 1.0D;
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    public boolean m_60629_(BlockPlaceContext context) {
        return m_247087_();
    }

    public boolean m_247087_() {
        // Derived from air or any fluid here; Minecraft reads a replaceable flag from the block's
        // properties.
        return m_60795_() || !m_60819_().m_76178_();
    }

    public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
        // Fixed at 0.6 for every block; Minecraft uses the block's own friction, so ice, for
        // example, differs.
        return 0.6F;
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return m_60827_();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return owner.m_49965_().state(changed);
    }

    @Override
    public String toString() {
        return owner + values.toString();
    }
}
