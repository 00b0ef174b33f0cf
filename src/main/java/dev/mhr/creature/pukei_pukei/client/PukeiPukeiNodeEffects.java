/*
 * Binds the creature and its poison projectile to the node effect system through one shared
 * profile. The profile is read and checked against the skeleton once, at class initialization, and
 * any failure stops loading with an IllegalStateException. register() installs one adapter per
 * entity type. Each adapter translates entity state into the action name, age, generation, pose
 * and model-to-entity transform that the effect system asks for. The creature adapter forwards to
 * live entity state, while the poison adapter derives everything from its stage and a fixed pose.
 */
package dev.mhr.creature.pukei_pukei.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.pukei_pukei.PukeiPoison;
import dev.mhr.creature.pukei_pukei.PukeiPukeiAssets;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import dev.mhr.creature.pukei_pukei.PukeiScale;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.Reader;

/** Connects PukeiPukei and its poison projectile to the graph VFX package. */
public final class PukeiPukeiNodeEffects {
    /**
     * Assigned only in the static block below, so every adapter returns the same instance.
     */
    private static final NodeEffectProfile PROFILE;
    /**
     * Static initializers run in textual order, so this pose is solved before the profile is read,
     * and a failure here is not wrapped by the block below.
     */
    private static final SkeletonPose.WorldPose ENTITY_POSE =
            PukeiPukeiAssets.get("idle").clip().sample(0.0f).solve();

    static {
        try (Reader reader = PukeiPukeiAssets.reader("/assets/mhr/vfx_nodes/pukei_pukei/profile_mc.json")) {
            PROFILE = NodeEffectProfile.read(reader);
            // Validation runs before any adapter can hand the profile out, so a profile naming
            // unknown bones fails at load time rather than during rendering.
            PROFILE.validateSkeleton(PukeiPukeiAssets.SKELETON);
        } catch (Exception exception) {
            throw new IllegalStateException("PukeiPukei generated VFX profile", exception);
        }
    }

    /**
     * Calling this first forces the static initialization above, so a bad profile surfaces at
     * registration.
     */
    public static void register() {
        NodeEffects.register(PukeiPukeiModule.ENTITY.get(), new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(PukeiPukeiEntity entity) { return entity.action(); }
            @Override public float age(PukeiPukeiEntity entity, float partial) { return entity.actionAge(partial); }
            @Override public long generation(PukeiPukeiEntity entity) { return entity.generation(); }
            @Override public SkeletonPose.WorldPose pose(PukeiPukeiEntity entity, float age) {
                // Solved from the effect age passed in, not from the render partial tick, so
                // effects follow the action clock.
                return entity.effectPose(age).solve();
            }
            @Override public org.joml.Matrix4f modelToEntity(PukeiPukeiEntity entity, float partial) {
                return entity.modelToEntity(partial);
            }
        });
        NodeEffects.register(PukeiPukeiModule.POISON.get(), new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            // Stage 1 maps to the cloud state; every other stage value, for example 0 or 2, maps
            // to flight.
            @Override public String action(PukeiPoison entity) { return entity.stage() == 1 ? "state.cloud" : "state.flight"; }
            @Override public float age(PukeiPoison entity, float partial) { return entity.age(partial); }
            // The stage doubles as the generation, so moving from stage 0 to stage 1 reports a new
            // generation along with the new action name.
            @Override public long generation(PukeiPoison entity) { return entity.stage(); }
            // Every poison shares the idle pose sampled at time 0.
            @Override public SkeletonPose.WorldPose pose(PukeiPoison entity, float age) { return ENTITY_POSE; }
            @Override public org.joml.Matrix4f modelToEntity(PukeiPoison entity, float partial) {
                // A new pure scale matrix on each call, with no entity rotation or partial-tick
                // interpolation, unlike the creature adapter.
                return new org.joml.Matrix4f().scale(PukeiScale.MODEL_TO_BLOCKS);
            }
        });
    }

    private PukeiPukeiNodeEffects() {}
}
