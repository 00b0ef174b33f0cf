/*
 * Draws a severed tail entity in its fixed rest pose, keeping only tail bones and fading with its
 * corpse lifecycle. The base renderer then adds its own output.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.primordial_malzeno.PrimordialScale;
import dev.mhr.creature.primordial_malzeno.PrimordialTail;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Severed tail, drawn in its rest pose with only the tail bones. */
public final class PrimordialTailRenderer extends EntityRenderer<PrimordialTail> {
    private final PrimordialMesh mesh = new PrimordialMesh();
    /**
     * f_114477_ is 1.0F here, half the body renderer's value.
     */
    public PrimordialTailRenderer(EntityRendererProvider.Context context){ super(context); f_114477_ = 1.0F; }
    @Override public ResourceLocation m_5478_(PrimordialTail e){return new ResourceLocation("mhr","textures/entity/primordial_malzeno/normal/page-08-128.png");}
    /**
     * Order matters: the pose is raised by restHeight, turned by 180 minus the yaw argument, then
     * scaled from model to world units, so the turn pivots at the raised origin. The push and pop
     * keep these transforms out of the super call.
     */
    @Override public void m_7392_(PrimordialTail e,float y,float t,PoseStack s,MultiBufferSource b,int l){s.m_85836_();s.m_252880_(0f,PrimordialTail.restHeight(e.form()),0f);s.m_252781_(Axis.f_252436_.m_252977_(180f-y));s.m_85841_(PrimordialScale.MODEL_TO_WORLD,PrimordialScale.MODEL_TO_WORLD,PrimordialScale.MODEL_TO_WORLD);mesh.render(e.form(),PrimordialTail.rest(e.form()),s,b,l,OverlayTexture.f_118083_,e.corpseLifecycle().alpha(t),PrimordialTail::tailBone);s.m_85849_();super.m_7392_(e,y,t,s,b,l);}
}
