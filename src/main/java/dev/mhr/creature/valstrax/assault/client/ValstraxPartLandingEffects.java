/*
 * Registers a node-effect adapter named "native-part-landing" for the Valstrax assault entity. The
 * landing effect profile is read from JSON once at class load and checked against a one-bone
 * skeleton. The adapter reports the entity's current sound motion as the action name, source
 * seconds converted to ticks as the age, and the action generation. It supplies an identity pose
 * and a yaw-and-scale model transform. Each anchor the profile computes is then tested against the
 * ground below it.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class ValstraxPartLandingEffects {
    /**
     * The only bone is a root (parent -1) at the origin, so profile offsets are measured from the
     * entity-space origin.
     */
    private static final Skeleton SKELETON = new Skeleton("mhr:valstrax-native-part-landing", List.of(
            new Skeleton.Bone("EffectEntity", -1, 0.0F, 0.0F, 0.0F)));
    private static final NodeEffectProfile PROFILE = profile();

    /**
     * Only IOException is wrapped. A missing resource ends in the requireNonNull
     * NullPointerException during class initialisation.
     */
    private static NodeEffectProfile profile() {
        try (InputStream source = Objects.requireNonNull(ValstraxPartLandingEffects.class
                .getResourceAsStream("/assets/mhr/vfx_nodes/valstrax_contact/landing-profile.json"));
             var reader = new InputStreamReader(source, StandardCharsets.UTF_8)) {
            NodeEffectProfile result = NodeEffectProfile.read(reader, ValstraxScale.SOURCE_TO_WORLD);
            result.validateSkeleton(SKELETON);
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Valstrax native landing profile", exception);
        }
    }

    static void register() {
        NodeEffects.register(ValstraxAssault.ENTITY.get(), "native-part-landing",
                new NodeEffects.Adapter<ValstraxAssaultEntity>() {
            @Override
            public NodeEffectProfile profile() {
                return PROFILE;
            }

            @Override
            public String action(ValstraxAssaultEntity entity) {
                // Returns an empty action name unless all three entity checks pass. Lowercasing
                // with Locale.ROOT keeps the name matching the profile under any default locale.
                return entity.m_6084_() && entity.partReaction() && !entity.reviewFrozen()
                        ? entity.sourceSoundMotion().toLowerCase(Locale.ROOT) : "";
            }

            @Override
            public float age(ValstraxAssaultEntity entity, float partialTick) {
                // Converts seconds to ticks at 20 per second, so 0.5 s becomes age 10.
                return entity.sourceSoundSeconds(partialTick) * 20.0F;
            }

            @Override
            public long generation(ValstraxAssaultEntity entity) {
                return entity.actionGeneration();
            }

            @Override
            public boolean firstFrame(ValstraxAssaultEntity entity, float age) {
                // Depends only on the entity's stage age at partial tick 0, with a threshold of
                // 1.5, and not on the age argument.
                return entity.stageAge(0.0F) <= 1.5F;
            }

            @Override
            public SkeletonPose.WorldPose pose(ValstraxAssaultEntity entity, float age) {
                // Builds new identity matrix and quaternion arrays on every call, matching the
                // single bone in SKELETON.
                return SkeletonPose.WorldPose.fromMatrices(SKELETON, new Matrix4f[] {
                        new Matrix4f()}, new Quaternionf[] {new Quaternionf()});
            }

            @Override
            public Matrix4f modelToEntity(ValstraxAssaultEntity entity, float partialTick) {
                // Rotates about Y by 180 minus the value m_14189_ returns for the two yaw fields,
                // converted to radians by 0.017453292 (π/180). It then scales source units by
                // SOURCE_TO_WORLD/16.
                return new Matrix4f()
                        .rotateY((180.0F - Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()))
                                * 0.017453292F)
                        .scale(ValstraxScale.SOURCE_TO_WORLD / 16.0F);
            }

            @Override
            public Matrix4f anchor(ValstraxAssaultEntity entity, SkeletonPose.WorldPose pose,
                                   Matrix4f modelToEntity, NodeEffectProfile.Event event,
                                   NodeEffectProfile.Layer layer) {
                var matrix = PROFILE.anchor(pose, modelToEntity, event, layer);
                // The translation column of the anchor matrix is added to the entity position to
                // get the world point where the effect would land.
                Vec3 landing = entity.m_20182_().m_82520_(matrix.m30(), matrix.m31(), matrix.m32());
                // Traces from 0.015 above that point down to 0.5×SOURCE_TO_WORLD below it. The
                // trace hits block colliders and ignores fluids.
                BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(
                        landing.m_82520_(0.0D, 0.015D, 0.0D),
                        landing.m_82520_(0.0D, -0.5D * ValstraxScale.SOURCE_TO_WORLD, 0.0D),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        entity));
                // With no ground within reach, the anchor is moved 10000 units up instead of being
                // left at the point.
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    matrix.translate(0.0F, 10000.0F, 0.0F);
                }
                return matrix;
            }
        });
    }

    private ValstraxPartLandingEffects() { }
}
