/*
 * World-generation feature that places one configured block on the first suitable floor it finds
 * near the origin. Each attempt picks a random column offset on X and Z from the origin and scans
 * down from the origin height. The first position that passes validFloor and the height limits
 * receives the state, with a random FACING when the state has that property.
 */
package dev.mhr.gathering;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public final class GatheringFeature extends Feature<GatheringFeature.Config> {
    /**
     * The codec limits attempts to 1–32 and scan_depth to 1–64. substrate names a block tag, not a
     * block.
     */
    public record Config(BlockState state, ResourceLocation substrate, int attempts, int scanDepth) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.f_61039_.fieldOf("state").forGetter(Config::state),
                ResourceLocation.f_135803_.fieldOf("substrate").forGetter(Config::substrate),
                Codec.intRange(1, 32).fieldOf("attempts").forGetter(Config::attempts),
                Codec.intRange(1, 64).fieldOf("scan_depth").forGetter(Config::scanDepth)).apply(i, Config::new));
    }

    public GatheringFeature() { super(Config.CODEC); }

    public static boolean validFloor(WorldGenLevel level, BlockPos pos, TagKey<Block> substrate) {
        // A floor is valid when pos and the block above it both pass m_46859_ and the block below
        // is in the substrate tag and passes m_60783_ on its top face.
        return level.m_46859_(pos) && level.m_46859_(pos.m_7494_()) && level.m_8055_(pos.m_7495_()).m_204336_(substrate) && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        Config cfg = context.m_159778_();
        RandomSource random = context.m_225041_();
        // The substrate id is resolved as a block tag key on every placement call.
        TagKey<Block> tag = TagKey.m_203882_(Registries.f_256747_, cfg.substrate());
        for (int i = 0; i < cfg.attempts(); i++) {
            // The offsets are m_188503_(7) − 3 on X and Z, and y stays at the origin height.
            BlockPos start = context.m_159777_().m_7918_(random.m_188503_(7) - 3, 0, random.m_188503_(7) - 3);
            // Scan downwards from the origin height for the first suitable floor
            for (int dy = 0; dy < cfg.scanDepth(); dy++) {
                BlockPos pos = start.m_6625_(dy);
                // Positions outside the height limits are skipped the same way as invalid floors;
                // a skip moves the scan one block further down.
                if (pos.m_123342_() <= level.m_141937_() || pos.m_123342_() >= level.m_151558_() - 1 || !validFloor(level, pos, tag)) continue;
                BlockState state = cfg.state();
                // Only states with FACING receive a random one, taken from Direction.m_122407_;
                // other states are placed as configured.
                if (state.m_61138_(GatheringBlock.FACING)) state = state.m_61124_(GatheringBlock.FACING, Direction.m_122407_(random.m_188503_(4)));
                level.m_7731_(pos, state, 2);
                // The method returns as soon as a block is placed, so each call places at most one
                // block. false means every attempt and depth failed.
                return true;
            }
        }
        return false;
    }

}
