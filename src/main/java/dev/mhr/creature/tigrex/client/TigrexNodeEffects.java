/*
 * Hooks the Tigrex into the shared node-effect system by registering an adapter under its entity
 * type. The adapter gives NodeEffects the creature's effect profile, its current action name, a
 * clock and generation for that action, and a world-space skeleton pose sampled at a given clock.
 * It also supplies the yaw-and-scale transform from model to entity space.
 */
package dev.mhr.creature.tigrex.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.tigrex.TigrexCombatRig;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.creature.tigrex.TigrexVfx;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Creature-specific structured VFX registration for the Tigrex. */
public final class TigrexNodeEffects {
    public static void register() {
        NodeEffects.register((EntityType) TigrexModule.ENTITY.get(), new NodeEffects.Adapter<TigrexEntity>() {
            @Override public NodeEffectProfile profile() { return TigrexVfx.PROFILE; }
            @Override public String action(TigrexEntity entity) { return TigrexVfx.action(entity); }
            // Age is actionTime times 20, and pose divides by 20 again, so actionTime 1.5 gives
            // age 30 and poseAtTime(1.5).
            @Override public float age(TigrexEntity entity, float partial) { return entity.actionTime(partial) * 20f; }
            @Override public long generation(TigrexEntity entity) { return entity.generation(); }
            @Override public SkeletonPose.WorldPose pose(TigrexEntity entity, float age) {
                final var bones = TigrexEntity.RIG.matrices(entity.poseAtTime(age / 20.0));
                return TigrexCombatRig.worldPose(bones);
            }
            @Override public Matrix4f modelToEntity(TigrexEntity entity, float partial) {
                // With partial at or below zero the yaw is m_146908_ unchanged; otherwise it comes
                // from Mth.m_14189_ over f_19859_ and m_146908_.
                final float yaw = partial <= 0f ? entity.m_146908_() : Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_());
                return new Matrix4f().rotateY((float) Math.toRadians(180f - yaw)).scale(TigrexEntity.SCALE);
            }
            /** Start the ground probe above both the effect point and the entity's base. */
            @Override public Vec3 groundProbeStart(TigrexEntity entity, Vec3 point) {
                // Example: point y 64.0 and m_20186_ 70.0 give max(64.25, 70.5) = 70.5.
                return new Vec3(point.f_82479_, Math.max(point.f_82480_ + 0.25,
                    entity.m_20186_() + 0.5), point.f_82481_);
            }
            @Override public boolean cancelOnChange() { return true; }
        });
    }

    private TigrexNodeEffects() {}
}
