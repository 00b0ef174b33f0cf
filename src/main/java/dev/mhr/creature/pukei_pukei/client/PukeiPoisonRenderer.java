/*
 * Supplies the poison projectile's renderer hooks: the creature's texture location and a frustum
 * test with a wide margin, while all visible output comes from the node effects registered for
 * this entity type.
 */
package dev.mhr.creature.pukei_pukei.client;

import dev.mhr.creature.pukei_pukei.PukeiPoison;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws no geometry of its own; the poison is shown through its node effects. */
public final class PukeiPoisonRenderer extends EntityRenderer<PukeiPoison> {
    public PukeiPoisonRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation m_5478_(PukeiPoison entity) {
        // Same location as the creature renderer's TEXTURE, but a new object is built on each
        // call.
        return new ResourceLocation("mhr", "textures/entity/pukei_pukei/pukei_pukei.png");
    }
    @Override public boolean m_5523_(PukeiPoison entity, Frustum frustum, double x, double y, double z) {
        // The fixed 4.0 margin does not scale with PukeiScale, unlike the creature's cull margin.
        return frustum.m_113029_(entity.m_20191_().m_82400_(4.0));
    }
}
