/*
 * Replaces the debug hitbox drawing for CombatBody entities with drawings of their rig volumes,
 * and always cancels vanilla drawing for them. ValstraxPart entities draw nothing, Tigrex is
 * skipped during TigrexDebugPass.shadow(), and outline mode hands off to CombatRigContours.
 * Otherwise the entity box is drawn, then pose volumes, then movement and attack volumes for
 * ConfiguredCombatBody, then Valstrax attack volumes. Each box is a unit cube pushed, moved and
 * reshaped on the pose stack, then popped.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.rig.client.CombatRigContours;
import dev.mhr.combat.rig.client.CombatRigDebug;
import dev.mhr.combat.rig.client.RoundedContactDebug;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.client.TigrexDebugPass;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.client.ValstraxCollisionDebug;
import dev.mhr.creature.valstrax.combat.ValstraxPart;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class R47PartDebugMixin {
    @Inject(method = "renderHitbox", at = @At("HEAD"), cancellable = true)
    private static void mhr$animatedParts(PoseStack stack, VertexConsumer lines, Entity entity,
                                          float partial, CallbackInfo ci){
        // Parts are cancelled with no drawing, so they show no hitbox at all.
        if(entity instanceof ValstraxPart){
            ci.cancel();
            return;
        }
        // Entities that are not a CombatBody keep the vanilla hitbox.
        if(!(entity instanceof CombatBody body)) return;
        if(entity instanceof TigrexEntity && TigrexDebugPass.shadow()){
            ci.cancel();
            return;
        }
        if(CombatRigDebug.outlines(entity)){
            CombatRigContours.render(stack,entity,body,partial);
            ci.cancel();
            return;
        }
        boolean valstrax=entity instanceof ValstraxAssaultEntity;
        // The box is shifted by the negated entity position so it sits relative to the entity, and
        // is drawn white; ValstraxAssaultEntity skips it.
        if(!valstrax) LevelRenderer.m_109646_(stack,lines,entity.m_20191_().m_82386_(
                -entity.m_20185_(),-entity.m_20186_(),-entity.m_20189_()),1f,1f,1f,1f);
        // x, y and z give the reference point that each volume's world origin is offset from
        // below.
        double x=Mth.m_14139_(partial,entity.f_19790_,entity.m_20185_());
        double y=Mth.m_14139_(partial,entity.f_19791_,entity.m_20186_());
        double z=Mth.m_14139_(partial,entity.f_19792_,entity.m_20189_());
        boolean configured=entity instanceof ConfiguredCombatBody;
        for(CombatVolume volume:body.poseVolumes(partial)){
            if(!CombatRigDebug.visible(entity,volume.part())) continue;
            // Push, translate to the origin, then multiply by unitCubeToRelative so the 0..1 AABB
            // takes the volume's shape; the pop afterwards stops this volume's transform leaking
            // into the next.
            stack.m_85836_();Vec3 o=volume.worldOrigin();
            stack.m_85837_(o.f_82479_-x,o.f_82480_-y,o.f_82481_-z);
            stack.m_252931_(volume.unitCubeToRelative());
            // Plain CombatBody volumes get fixed 0x40FF00, which the shifts below turn into red
            // 64/255 ≈ 0.25, green 1, blue 0; configured or Valstrax bodies get a per-part colour
            // from CombatRigDebug.
            int colour=!configured&&!valstrax?0x40FF00:CombatRigDebug.colour(entity,volume.part());
            LevelRenderer.m_109646_(stack,lines,new AABB(0,0,0,1,1,1),
                    (colour>>16&255)/255f,(colour>>8&255)/255f,(colour&255)/255f,1f);
            stack.m_85849_();
        }
        if(entity instanceof ConfiguredCombatBody rig){
            // Role 0 walks movement volumes drawn as (0, 1, 1); role 1 walks active attack volumes
            // drawn as (1, 0.15, 0.1).
            for(int role=0;role<2;role++)for(CombatVolume volume:role==0?
                    rig.movementVolumes(partial):rig.activeAttackVolumes(partial)){
                if(!CombatRigDebug.visible(entity,volume.part())) continue;
                // Rounded volumes are drawn by RoundedContactDebug instead of as a cube.
                if(volume.rounded()){
                    RoundedContactDebug.draw(stack,lines,volume,new Vec3(x,y,z),true);
                    continue;
                }
                stack.m_85836_();Vec3 o=volume.worldOrigin();
                stack.m_85837_(o.f_82479_-x,o.f_82480_-y,o.f_82481_-z);
                stack.m_252931_(volume.unitCubeToRelative());
                LevelRenderer.m_109646_(stack,lines,new AABB(0,0,0,1,1,1),
                        role==0?0f:1f,role==0?1f:.15f,role==0?1f:.1f,1f);
                stack.m_85849_();
            }
        }
        // Valstrax attack volumes come from ValstraxCollisionDebug and use the same colour as
        // configured attack volumes.
        if(entity instanceof ValstraxAssaultEntity dragon) for(CombatVolume volume:
                ValstraxCollisionDebug.activeAttackVolumes(dragon,partial)){
            if(!CombatRigDebug.visible(entity,volume.part())) continue;
            stack.m_85836_();Vec3 o=volume.worldOrigin();
            stack.m_85837_(o.f_82479_-x,o.f_82480_-y,o.f_82481_-z);
            stack.m_252931_(volume.unitCubeToRelative());
            LevelRenderer.m_109646_(stack,lines,new AABB(0,0,0,1,1,1),1f,.15f,.1f,1f);
            stack.m_85849_();
        }
        // Reached for every CombatBody path, so vanilla never draws its own box on top.
        ci.cancel();
    }
}
