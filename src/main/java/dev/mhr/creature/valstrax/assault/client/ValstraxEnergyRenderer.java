/*
 * Renders the dragon-energy entity by dispatching to a per-phase effect. The static EFFECTS table
 * maps each ValstraxEnergyVfx phase to its end-age function and a draw function. The render method
 * hands the table the entity's current phase and effect age. When the renderer is created, the
 * constructor requests the shell, beam, lightning and jet textures from the texture manager.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEnergyVfx;
import dev.mhr.vfx.client.EntityEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public final class ValstraxEnergyRenderer
        extends EntityRenderer<ValstraxDragonEnergy> {
    private static final ResourceLocation GLOW =
            new ResourceLocation("mhr", "textures/effect/valstrax/jet/glow.png");

    /**
     * All five phases share the same end-age function. FLIGHT and DISSIPATE wrap their draw calls
     * in lambdas so that each can pass one extra client value, read at draw time rather than at
     * registration.
     */
    private static final EntityEffects<ValstraxDragonEnergy> EFFECTS = new EntityEffects<ValstraxDragonEnergy>()
            .register(ValstraxEnergyVfx.WARNING, ValstraxEnergyVfx::endAge,
                    ValstraxResidualLightning::render)
            .register(ValstraxEnergyVfx.BURST, ValstraxEnergyVfx::endAge,
                    ValstraxCombatEffects::shell)
            .register(ValstraxEnergyVfx.BEAM, ValstraxEnergyVfx::endAge,
                    ValstraxBeamEffects::beam)
            .register(ValstraxEnergyVfx.FLIGHT, ValstraxEnergyVfx::endAge,
                    (e, p, s, b) -> ValstraxShellEffects.flight(e, p, s, b,
                            Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                                    .m_82546_(e.m_20318_(p))))
            .register(ValstraxEnergyVfx.DISSIPATE, ValstraxEnergyVfx::endAge,
                    (e, p, s, b) -> ValstraxShellEffects.dissipate(e, p, s, b,
                            Minecraft.m_91087_().m_91290_().m_253208_()));

    public ValstraxEnergyRenderer(EntityRendererProvider.Context context) {
        super(context);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        ValstraxCombatEffects.preloadShellTextures(textures);
        // Paths are relative to textures/effect/valstrax/ in the mhr namespace.
        for (String path : new String[] {
                "beam_noise.png", "motion/tex_0004_cm_05_0004_alba.png", "beam_lightning.png"}) {
            textures.m_118506_(new ResourceLocation("mhr",
                    "textures/effect/valstrax/" + path));
        }
        ValstraxShellEffects.preload(textures);
        ValstraxJetEffects.preload(textures);
    }

    @Override
    public ResourceLocation m_5478_(ValstraxDragonEnergy entity) {
        return GLOW;
    }

    @Override
    public void m_7392_(ValstraxDragonEnergy e, float yaw, float partial,
                        PoseStack stack, MultiBufferSource buffers, int light) {
        // Timing comes from effectAge(partial), and all drawing for the current phase is left to
        // EFFECTS.
        EFFECTS.render(ValstraxEnergyVfx.phase(e), e, e.effectAge(partial), partial, stack, buffers);
    }
}
