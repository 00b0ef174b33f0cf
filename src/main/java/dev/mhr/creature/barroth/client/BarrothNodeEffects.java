/*
 * Hooks Barroth and its thrown mud into the shared node effect system with one profile loaded from
 * JSON. The profile is read once and checked against the Barroth skeleton. register then installs
 * one adapter per entity type, telling the effect system which action is playing, its age, a
 * generation counter, the solved pose and the model-to-entity transform.
 */
package dev.mhr.creature.barroth.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.barroth.BarrothAssets;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.barroth.BarrothModule;
import dev.mhr.creature.barroth.BarrothMud;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.Reader;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class BarrothNodeEffects {
    private static final NodeEffectProfile PROFILE;

    static {
        try (Reader reader = BarrothAssets.reader("/assets/mhr/vfx_nodes/barroth/profile.json")) {
            PROFILE = NodeEffectProfile.read(reader, BarrothAssets.WORLD_RATIO);
            // A validation failure is thrown inside the try, so it also becomes the initializer
            // error below.
            PROFILE.validateSkeleton(BarrothAssets.SKELETON);
        } catch (Exception exception) {
            throw new IllegalStateException("Barroth pixel VFX", exception);
        }
    }

    public static void register() {
        NodeEffects.register((EntityType) BarrothModule.ENTITY.get(), new NodeEffects.Adapter<BarrothEntity>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(BarrothEntity entity) {
                // Reports an empty action instead of the entity's action name while paused, while
                // recovering, or during mud_throw with a zero mud mask.
                return entity.previewPaused() || entity.recovering() ||
                        (entity.family().equals("mud_throw") &&
                                entity.mudMask() == 0) ? "" : entity.action();
            }
            @Override public float age(BarrothEntity entity, float partial) {
                return entity.actionAge(partial);
            }
            @Override public long generation(BarrothEntity entity) { return entity.generation(); }
            @Override public SkeletonPose.WorldPose pose(BarrothEntity entity, float age) {
                return entity.poseAt(age).solve();
            }
            @Override public Matrix4f modelToEntity(BarrothEntity entity, float partial) {
                return entity.modelToEntity(partial);
            }
            @Override public ClipContext.Fluid groundFluid(BarrothEntity entity) {
                // Ground probes for this creature stop at any fluid as well as at blocks.
                return ClipContext.Fluid.ANY;
            }
            @Override public Vec3 groundProbeStart(BarrothEntity entity, Vec3 source) {
                // The probe starts at least 0.25 above the source point and at least 0.5 above the
                // entity's Y; a source at Y 10 on an entity at Y 10 starts at 10.5.
                return new Vec3(source.f_82479_, Math.max(source.f_82480_ + .25,
                        entity.m_20186_() + .5), source.f_82481_);
            }
        });
        // Thrown mud only plays its impact effects once it has left the flying stage.
        NodeEffects.register((EntityType) BarrothModule.MUD.get(), new NodeEffects.Adapter<BarrothMud>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(BarrothMud mud) {
                return mud.stage() == 0 ? "" : "mud.impact";
            }
            @Override public float age(BarrothMud mud, float partial) {
                return mud.age(partial);
            }
            // The mud's stage doubles as its generation, so each stage change counts as a new
            // generation.
            @Override public long generation(BarrothMud mud) { return mud.stage(); }
            @Override public SkeletonPose.WorldPose pose(BarrothMud mud, float age) {
                // Every age gets the same pose: the first frame of the idle clip.
                return BarrothAssets.get("idle").clip().sample(0f).solve();
            }
            @Override public Matrix4f modelToEntity(BarrothMud mud, float partial) {
                return new Matrix4f().scale(BarrothAssets.MODEL_TO_BLOCKS);
            }
        });
    }

    private BarrothNodeEffects() {}
}
