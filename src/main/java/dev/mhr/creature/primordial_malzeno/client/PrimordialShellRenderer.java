/*
 * Supplies the texture for free shell shards; only the texture lookup is overridden, so drawing is
 * left to the EntityRenderer base.
 */
package dev.mhr.creature.primordial_malzeno.client;

import dev.mhr.creature.primordial_malzeno.PrimordialShell;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Shared Primordial material for free shards. */
public final class PrimordialShellRenderer extends EntityRenderer<PrimordialShell> {
    public PrimordialShellRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ResourceLocation m_5478_(PrimordialShell entity) {
        // Uses the bloodlust page, unlike the normal page that the body and tail renderers use.
        return new ResourceLocation("mhr",
                "textures/entity/primordial_malzeno/bloodlust/page-08-128.png");
    }
}
