/*
 * Renders Primordial Malzeno bolts through the base EntityRenderer and reports one fixed texture
 * for every bolt.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.primordial_malzeno.PrimordialBolt;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renderer for Primordial Malzeno bolts; draws only what the base renderer draws. */
public final class PrimordialBoltRenderer
		extends EntityRenderer<PrimordialBolt> {

	/**
	 * Every bolt gets this texture whatever its state; m_5478_ returns it.
	 */
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("mhr",
					"textures/entity/primordial_malzeno/bloodlust/"
							+ "page-08-128.png");

	public PrimordialBoltRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(PrimordialBolt entity) {
		return TEXTURE;
	}

	@Override
	public void m_7392_(PrimordialBolt bolt, float yaw, float partial,
			PoseStack pose, MultiBufferSource buffers, int light) {
		// All arguments pass through unchanged, so partial tick, pose and light are handled
		// exactly as the base renderer handles them.
		super.m_7392_(bolt, yaw, partial, pose, buffers, light);
	}
}
