/*
 * Connects Aknosom and its fireball to the shared node-effect system. A static block loads one
 * effect profile and checks it against the skeleton. register adds three adapters that share that
 * profile: one for the creature's native-contact channel, one for its current action, and one for
 * fireballs. Each adapter supplies the action name to play, the age within it, a generation
 * number, the pose to attach effects to, and the model-to-entity transform.
 */
package dev.mhr.creature.aknosom.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.aknosom.AknosomAssets;
import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.creature.aknosom.AknosomFireball;
import dev.mhr.creature.aknosom.AknosomModule;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.Reader;

import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;

public final class AknosomNodeEffects {
    private static final NodeEffectProfile PROFILE;
    /**
     * Every fireball gets this pose: the idle clip sampled once at time 0.
     */
    private static final SkeletonPose.WorldPose ENTITY_POSE = AknosomAssets.get("idle").clip()
            .sample(0.0F).solve();

    static {
        try (Reader reader = AknosomAssets.reader("/assets/mhr/vfx_nodes/aknosom/profile.json")) {
            PROFILE = NodeEffectProfile.read(reader, 0.9695009F);
            // Validating here makes a mismatched profile fail at class initialization rather than
            // during rendering.
            PROFILE.validateSkeleton(AknosomAssets.SKELETON);
        } catch (Exception e) {
            throw new IllegalStateException("Aknosom generated VFX profile", e);
        }
    }

    public static void register() {
        NodeEffects.register((EntityType) AknosomModule.ENTITY.get(), "native-contact",
                new NodeEffects.Adapter<AknosomEntity>() {
                    @Override public NodeEffectProfile profile() { return PROFILE; }
                    @Override public String action(AknosomEntity entity) {
                        // Contact effects play while the contact age, read at partial 0, is under
                        // 24; after that, the channel switches to an inactive action.
                        return entity.nativeContactAge(0.0F) < 24.0F
                                ? "state.backkick_dust" : "contact.inactive";
                    }
                    @Override public float age(AknosomEntity entity, float partial) {
                        return entity.nativeContactAge(partial);
                    }
                    @Override public long generation(AknosomEntity entity) {
                        return entity.nativeContactGeneration();
                    }
                    @Override public SkeletonPose.WorldPose pose(AknosomEntity entity, float age) {
                        // Ignores age and uses the world pose at partial 0.
                        return entity.worldPose(0.0F);
                    }
                    @Override public Matrix4f modelToEntity(AknosomEntity entity, float partial) {
                        return entity.modelToEntity(partial);
                    }
                });
        NodeEffects.register((EntityType) AknosomModule.ENTITY.get(), new NodeEffects.Adapter<AknosomEntity>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(AknosomEntity entity) {
                // Action names pass through AknosomAssets.effectAction rather than being used
                // directly.
                return AknosomAssets.effectAction(entity.action());
            }
            @Override public float age(AknosomEntity entity, float partial) {
                return entity.actionAge(partial);
            }
            @Override public long generation(AknosomEntity entity) {
                return entity.generation();
            }
            @Override public SkeletonPose.WorldPose pose(AknosomEntity entity, float age) {
                return entity.effectPose(age).solve();
            }
            @Override public Matrix4f modelToEntity(AknosomEntity entity, float partial) {
                return entity.modelToEntity(partial);
            }
        });
        NodeEffects.register((EntityType) AknosomModule.FIREBALL.get(), new NodeEffects.Adapter<AknosomFireball>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(AknosomFireball entity) {
                // Stages 1 and 2 select embers and impact; any other value, including 0, plays
                // flight.
                return switch (entity.stage()) {
                    case 1 -> "state.embers";
                    case 2 -> "state.impact";
                    default -> "state.flight";
                };
            }
            @Override public float age(AknosomFireball entity, float partial) {
                return entity.age(partial);
            }
            @Override public long generation(AknosomFireball entity) {
                // The stage also serves as the generation, so each stage change reports a
                // different value.
                return entity.stage();
            }
            @Override public SkeletonPose.WorldPose pose(AknosomFireball entity, float age) {
                return ENTITY_POSE;
            }
            @Override public Matrix4f modelToEntity(AknosomFireball entity, float partial) {
                // Scale only, with no rotation or translation, set by the fireball's effect scale.
                return new Matrix4f().scale(entity.effectModelScale());
            }
        });
    }

    private AknosomNodeEffects() {}
}
