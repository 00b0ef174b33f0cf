/*
 * Drives pixel node effects for the Khezu and its thunder ball by giving NodeEffects one adapter
 * per effect source. A static initializer loads a shared effect profile, a landing profile and a
 * skeleton from resources and checks both profiles against that skeleton. Every adapter turns its
 * host's bone matrices into a world pose through pose(Matrix4f[]). The adapters also supply the
 * action name, effect age, generation and model-to-entity transform. The landing adapter also
 * snaps each anchor to the ground below it or sends it out of view.
 */
package dev.mhr.creature.khezu.client;

import dev.mhr.Mhr;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CreatureScale;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.creature.khezu.KhezuCaptureSocket;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.entity.ThunderBallEntity;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class KhezuNodeEffects {
  private static final NodeEffectProfile PROFILE;
  private static final Skeleton SKELETON;
  private static final NodeEffectProfile LANDING;

  static {
    // A missing resource gives a null stream, so the reader constructor fails; that failure and
    // any parse or validation error become an IllegalStateException. The class then cannot
    // initialise at all.
    try (InputStream profile =
             KhezuNodeEffects.class.getResourceAsStream("/assets/mhr/vfx_nodes/khezu/profile.json");
         InputStream skeleton =
             KhezuNodeEffects.class.getResourceAsStream("/assets/mhr/vfx_nodes/khezu/skeleton.json")) {
      // The main profile uses the Khezu's world ratio, while the landing profile uses a plain
      // one-source-unit-to-blocks scale.
      PROFILE = NodeEffectProfile.read(new InputStreamReader(profile, StandardCharsets.UTF_8),
          KhezuScale.WORLD_RATIO);
      try (InputStream landing = KhezuNodeEffects.class.getResourceAsStream(
          "/assets/mhr/vfx_nodes/khezu/landing-profile.json")) {
        LANDING = NodeEffectProfile.read(new InputStreamReader(landing, StandardCharsets.UTF_8),
            CreatureScale.sourceToBlocks(1.0F));
      }
      SKELETON = Skeleton.read(new InputStreamReader(skeleton, StandardCharsets.UTF_8));
      // Both profiles are checked after the skeleton is read, so a bone named in either profile
      // that the skeleton lacks fails at load time rather than while rendering.
      PROFILE.validateSkeleton(SKELETON);
      LANDING.validateSkeleton(SKELETON);
    } catch (final Exception failure) {
      throw new IllegalStateException("Khezu pixel effects", failure);
    }
  }

  /**
   * Extra matrices beyond the skeleton's bone count are dropped; a shorter array is passed through
   * unchanged.
   */
  public static SkeletonPose.WorldPose pose(Matrix4f[] matrices) {
    if (matrices.length > SKELETON.size()) {
      matrices = Arrays.copyOf(matrices, SKELETON.size());
    }
    final var orientations = new Quaternionf[matrices.length];
    for (var index = 0; index < matrices.length; index++) {
      // The raw rotation still holds the matrix's scale, and normalizing leaves a unit orientation
      // for each bone.
      orientations[index] = matrices[index].getUnnormalizedRotation(new Quaternionf()).normalize();
    }
    return SkeletonPose.WorldPose.fromMatrices(SKELETON, matrices, orientations);
  }

  public static void register() {
    NodeEffects.register(Mhr.KHEZU.get(), new NodeEffects.Adapter<>() {
      @Override
      public NodeEffectProfile profile() {
        return PROFILE;
      }

      @Override
      public String action(final KhezuEntity host) {
        // An empty action while the preview is paused stops new effects from being keyed to the
        // frozen action.
        return host.previewPaused() ? "" : host.action();
      }

      @Override
      public float age(final KhezuEntity host, final float partial) {
        // The partial tick is scaled by action speed, so age runs at animation speed: ticks 10,
        // partial 0.5 and speed 2 give 11.
        return (float) host.animationTicks() + partial * host.actionSpeed();
      }

      @Override
      public long generation(final KhezuEntity host) {
        return host.generation();
      }

      @Override
      public SkeletonPose.WorldPose pose(final KhezuEntity host, final float age) {
        // This undoes the age formula to recover the partial tick: (11 − 10) / 2 = 0.5. The clamp
        // to −1..1 bounds ages that sit away from the current tick.
        return KhezuNodeEffects.pose(KhezuCaptureSocket.effectMatrices(host,
            Mth.m_14036_((float) (age - host.animationTicks()) / host.actionSpeed(), -1.0F, 1.0F)));
      }

      @Override
      public Matrix4f modelToEntity(final KhezuEntity host, final float partial) {
        // A zero offset keeps this transform to the pose yaw and surface tilt only.
        return RigPoseLibrary.worldMatrix(Vec3.f_82478_, host.poseYaw(partial), host.surfaceAngle(partial));
      }
    });
    NodeEffects.register(Mhr.KHEZU.get(), "native-part-landing", new NodeEffects.Adapter<>() {
      @Override
      public NodeEffectProfile profile() {
        return LANDING;
      }

      @Override
      public String action(final KhezuEntity host) {
        return host.previewPaused() ? "" : host.action();
      }

      @Override
      public float age(final KhezuEntity host, final float partial) {
        return (float) host.animationTicks() + partial * host.actionSpeed();
      }

      @Override
      public long generation(final KhezuEntity host) {
        return host.generation();
      }

      @Override
      public SkeletonPose.WorldPose pose(final KhezuEntity host, final float age) {
        // Landing marks always sample the pose at partial 0, whatever age is asked for.
        return KhezuNodeEffects.pose(host.poseMatrices(0.0F));
      }

      @Override
      public Matrix4f modelToEntity(final KhezuEntity host, final float partial) {
        // Yaw is turned from degrees to radians and negated. Pose units are divided by 16 before
        // the source-to-blocks scale is applied.
        return new Matrix4f().rotateY(-host.poseYaw(partial) * 0.017453292F)
            .scale(CreatureScale.sourceToBlocks(1.0F) / 16.0F);
      }

      @Override
      public Matrix4f anchor(final KhezuEntity host, final SkeletonPose.WorldPose pose,
          final Matrix4f model, final NodeEffectProfile.Event event, final NodeEffectProfile.Layer layer) {
        final Matrix4f matrix = LANDING.anchor(pose, model, event, layer);
        // The anchor's translation is an offset from the entity's position, so adding it gives the
        // world point to test.
        final Vec3 point = host.m_20182_().m_82520_(matrix.m30(), matrix.m31(), matrix.m32());
        final double distance = 0.5D * CreatureScale.sourceToBlocks(1.0F);
        // The ray starts 0.015 blocks above the anchor and reaches half a source unit below it. It
        // hits only collision shapes, ignores fluids and skips the Khezu itself.
        final BlockHitResult hit = host.m_9236_().m_45547_(new ClipContext(point.m_82520_(0.0D, 0.015D, 0.0D),
            point.m_82520_(0.0D, -distance, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
        // No ground below the anchor: move the effect far out of sight.
        if (hit.m_6662_() == HitResult.Type.MISS) {
          matrix.translate(0.0F, 10000.0F, 0.0F);
        }
        return matrix;
      }
    });
    NodeEffects.register(Mhr.THUNDER_BALL.get(), new NodeEffects.Adapter<>() {
      @Override
      public NodeEffectProfile profile() {
        return PROFILE;
      }

      @Override
      public String action(final ThunderBallEntity projectile) {
        // Mode 3 gives an empty action, which stops the flight effect.
        return projectile.mode() == 3 ? "" : "projectile.flight";
      }

      @Override
      public float age(final ThunderBallEntity projectile, final float partial) {
        return projectile.f_19797_ + partial;
      }

      @Override
      public long generation(final ThunderBallEntity projectile) {
        // The mode stands in for the generation, so each change of mode counts as a new generation
        // for the effects.
        return projectile.mode();
      }

      @Override
      public SkeletonPose.WorldPose pose(final ThunderBallEntity projectile, final float age) {
        // The ball has no rig of its own, so it borrows the idle pose at time zero to supply the
        // bones the shared profile expects.
        return KhezuNodeEffects.pose(RigPoseLibrary.matrices(RigPoseLibrary.sample("idle", 0.0D)));
      }

      @Override
      public Matrix4f modelToEntity(final ThunderBallEntity projectile, final float partial) {
        return new Matrix4f().scale(KhezuScale.MODEL_TO_BLOCKS);
      }
    });
  }

  private KhezuNodeEffects() {
  }
}
