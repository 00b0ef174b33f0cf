package dev.mhr.mixin;

import dev.mhr.vfx.ground.client.GroundImpactClient;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports blocks masked by a ground impact as air to chunk rendering reads, so the displaced
 * blocks are left out of the chunk mesh.
 */
@Mixin(RenderChunkRegion.class)
public abstract class GroundImpactRenderRegionMixin {
    /**
     * Assumed to be the level the region's reads come from, since it is passed to
     * GroundImpactClient.masked.
     */
    @Shadow
    @Final
    protected Level f_112908_;

    /**
     * Runs at RETURN so GroundImpactClient.masked sees the state the region would otherwise
     * report.
     */
    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void mhr$displaced(BlockPos position, CallbackInfoReturnable<BlockState> state) {
        // Unmasked positions keep the original state.
        if (GroundImpactClient.masked(this.f_112908_, position, state.getReturnValue())) {
            state.setReturnValue(Blocks.f_50016_.m_49966_());
        }
    }
}
