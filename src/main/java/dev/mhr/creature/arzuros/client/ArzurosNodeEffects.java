/*
 * Connects the Arzuros entity type to the shared node-effect system by registering an adapter that
 * answers each of that system's queries (profile, current action, action age, generation, solved
 * effect pose, model-to-entity matrix) straight from the entity. Loading the class first runs the
 * profile's skeleton check.
 */
package dev.mhr.creature.arzuros.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.arzuros.ArzurosAssets;
import dev.mhr.creature.arzuros.ArzurosEntity;
import dev.mhr.creature.arzuros.ArzurosModule;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import org.joml.Matrix4f;

/** Registers the Arzuros node effect profile with the shared client effect system. */
public final class ArzurosNodeEffects {
    private static final NodeEffectProfile PROFILE = ArzurosAssets.effectProfile();

    static {
        // Runs once at class initialization, so the check happens before register can hand PROFILE
        // to NodeEffects.
        PROFILE.validateSkeleton(ArzurosAssets.SKELETON);
    }

    public static void register() {
        NodeEffects.register(ArzurosModule.ENTITY.get(), new NodeEffects.Adapter<>() {
            public NodeEffectProfile profile() {
                return PROFILE;
            }

            public String action(ArzurosEntity monster) {
                return monster.action();
            }

            public float age(ArzurosEntity monster, float partial) {
                return monster.actionAge(partial);
            }

            public long generation(ArzurosEntity monster) {
                return monster.generation();
            }

            // Solves the effect pose at the age the effect system passes in, not at a render
            // partial tick.
            public SkeletonPose.WorldPose pose(ArzurosEntity monster, float age) {
                return monster.effectPose(age).solve();
            }

            public Matrix4f modelToEntity(ArzurosEntity monster, float partial) {
                return monster.modelToEntity(partial);
            }
        });
    }

    private ArzurosNodeEffects() {
    }
}
