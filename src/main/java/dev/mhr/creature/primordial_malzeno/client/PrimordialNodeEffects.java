/*
 * Loads one node-effect profile from a bundled JSON file when the class initializes, scaled by the
 * world ratio and checked against the rig skeleton. register binds adapters to the shell, entity
 * and bolt types. All three share that profile and delegate anchoring to
 * PrimordialEffectAttachments. Each adapter supplies the effect system with the current action
 * name, its age, a generation counter, a skeleton pose and a model-to-entity matrix. Shells and
 * bolts always use a freshly solved rest pose, while the entity supplies its own animated pose.
 */
package dev.mhr.creature.primordial_malzeno.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.primordial_malzeno.PrimordialBolt;
import dev.mhr.creature.primordial_malzeno.PrimordialEffectAttachments;
import dev.mhr.creature.primordial_malzeno.PrimordialEntity;
import dev.mhr.creature.primordial_malzeno.PrimordialModule;
import dev.mhr.creature.primordial_malzeno.PrimordialRig;
import dev.mhr.creature.primordial_malzeno.PrimordialScale;
import dev.mhr.creature.primordial_malzeno.PrimordialShell;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.EffectQuality;
import dev.mhr.vfx.client.NodeEffects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Registers node VFX adapters for the Primordial entity, its shells and its bolts.
 */
public final class PrimordialNodeEffects {
    private static final NodeEffectProfile PROFILE;

    static {
        // A missing resource throws NullPointerException here rather than IOException, so it is
        // not wrapped below.
        try (InputStream input = Objects.requireNonNull(PrimordialNodeEffects.class
                .getResourceAsStream("/assets/mhr/vfx_nodes/primordial_malzeno/profile.json"));
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            PROFILE = NodeEffectProfile.read(reader, PrimordialScale.WORLD_RATIO);
            PROFILE.validateSkeleton(PrimordialRig.SKELETON);
        } catch (IOException error) {
            // Any read failure aborts class initialization, so no adapter can be registered
            // without a profile.
            throw new IllegalStateException("Primordial generated native VFX", error);
        }
    }

    public static void register() {
        NodeEffects.register(PrimordialModule.SHELL.get(), new NodeEffects.Adapter<PrimordialShell>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public Matrix4f anchor(PrimordialShell e, SkeletonPose.WorldPose pose,
                    Matrix4f model, NodeEffectProfile.Event event,
                    NodeEffectProfile.Layer layer) {
                return PrimordialEffectAttachments.anchor(PROFILE, pose, model, event, layer);
            }
            @Override public int layerParticleLimit(PrimordialShell e, NodeEffectProfile.Layer layer) {
                // The limit is the smaller of the layer's capacity and the quality budget,
                // requested with (1, 1) for mesh layers and (12, 4) for all other kinds.
                return Math.min(layer.capacity(), EffectQuality.decorativeBudget(
                        layer.kind().equals("mesh") ? 1 : 12, layer.kind().equals("mesh") ? 1 : 4));
            }
            @Override public String action(PrimordialShell e) {
                // Before the shell has begun, it reports the idle action whatever effectAction
                // returns.
                return e.begun() ? e.effectAction() : "idle";
            }
            @Override public float age(PrimordialShell e, float partial) {
                return e.effectAge(partial);
            }
            @Override public long generation(PrimordialShell e) {
                // The generation moves from 0 to 1 once the shell begins.
                return e.begun() ? 1L : 0L;
            }
            // Effects attach to the skeleton's rest pose.
            @Override public SkeletonPose.WorldPose pose(PrimordialShell e, float age) {
                // A new pose is solved on each call, and age is ignored.
                return new SkeletonPose(PrimordialRig.SKELETON).solve();
            }
            @Override public Matrix4f modelToEntity(PrimordialShell e, float partial) {
                // Built from two entity angles in degrees, 180 minus the first about Y and the
                // negated second about X, then scaled from model to world units.
                Matrix4f transform = new Matrix4f().rotateY((float) Math.toRadians(180 - e.m_146908_()))
                        .rotateX((float) Math.toRadians(-e.m_146909_()))
                        .scale(PrimordialScale.MODEL_TO_WORLD);
                // Laser shells stretch along Z by beamLength / 25; for example, a length of 50
                // gives a Z scale of 2.
                if (e.kind().equals("laser")) transform.scale(1, 1, e.beamLength(partial) / 25f);
                return transform;
            }
            @Override public boolean cancelOnChange() { return true; }
            @Override public boolean firstFrame(PrimordialShell e, float age) {
                // True only for ages up to 3 after the shell has begun.
                return e.begun() && age <= 3;
            }
        });
        NodeEffects.register(PrimordialModule.ENTITY.get(), new NodeEffects.Adapter<PrimordialEntity>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public Matrix4f anchor(PrimordialEntity e, SkeletonPose.WorldPose pose,
                    Matrix4f model, NodeEffectProfile.Event event,
                    NodeEffectProfile.Layer layer) {
                return PrimordialEffectAttachments.anchor(PROFILE, pose, model, event, layer);
            }
            @Override public int layerParticleLimit(PrimordialEntity e, NodeEffectProfile.Layer layer) {
                return Math.min(layer.capacity(), EffectQuality.decorativeBudget(
                        layer.kind().equals("mesh") ? 1 : 12, layer.kind().equals("mesh") ? 1 : 4));
            }
            @Override public String action(PrimordialEntity e) { return e.action(); }
            @Override public float age(PrimordialEntity e, float partial) { return e.age(partial); }
            @Override public long generation(PrimordialEntity e) { return e.generation(); }
            @Override public SkeletonPose.WorldPose pose(PrimordialEntity e, float age) { return e.effectPose(age); }
            @Override public Matrix4f modelToEntity(PrimordialEntity e, float partial) {
                Matrix4f matrix = e.modelToEntity(partial);
                // Mirrored actions flip X; scale changes the matrix returned by the entity in
                // place.
                return PrimordialRig.action(e.action()).mirror()
                        ? matrix.scale(-1, 1, 1) : matrix;
            }
            @Override public Vec3 groundPoint(PrimordialEntity e, NodeEffectProfile.Event event,
                    Vec3 point) {
                // Keeps the point's horizontal coordinates and sets its height to e.m_20186_()
                // plus 0.03.
                return new Vec3(point.f_82479_, e.m_20186_() + 0.03, point.f_82481_);
            }
            @Override public Vec3 groundProbeStart(PrimordialEntity e, Vec3 point) {
                // The ground probe starts 2 units above the point.
                return point.m_82520_(0, 2, 0);
            }
            @Override public boolean firstFrame(PrimordialEntity e, float age) {
                return e.freshEffectPhase();
            }
        });
        NodeEffects.register(PrimordialModule.BOLT.get(), new NodeEffects.Adapter<PrimordialBolt>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public Matrix4f anchor(PrimordialBolt e, SkeletonPose.WorldPose pose,
                    Matrix4f model, NodeEffectProfile.Event event,
                    NodeEffectProfile.Layer layer) {
                return PrimordialEffectAttachments.anchor(PROFILE, pose, model, event, layer);
            }
            @Override public int layerParticleLimit(PrimordialBolt e, NodeEffectProfile.Layer layer) {
                return Math.min(layer.capacity(), EffectQuality.decorativeBudget(
                        layer.kind().equals("mesh") ? 1 : 12, layer.kind().equals("mesh") ? 1 : 4));
            }
            @Override public String action(PrimordialBolt e) {
                // Nova takes precedence over impact, which takes precedence over the flying state.
                return e.nova() ? "state.nova"
                        : e.impacted() ? "state.bolt_impact" : "state.bolt";
            }
            @Override public float age(PrimordialBolt e, float partial) { return e.effectAge(partial); }
            // The generation moves from 0 to 1 on impact.
            @Override public long generation(PrimordialBolt e) { return e.impacted() ? 1L : 0L; }
            @Override public SkeletonPose.WorldPose pose(PrimordialBolt e, float age) {
                return new SkeletonPose(PrimordialRig.SKELETON).solve();
            }
            @Override public Matrix4f modelToEntity(PrimordialBolt e, float partial) {
                Vec3 v = e.m_20184_();
                // Yaw is atan2(−x, z) of the velocity; for example, velocity (0, 0, 1) gives 0 and
                // (1, 0, 0) gives −π/2.
                float yaw = (float) Math.atan2(-v.f_82479_, v.f_82481_);
                return new Matrix4f().rotateY(yaw).scale(PrimordialScale.MODEL_TO_WORLD);
            }
            @Override public boolean cancelOnChange() { return true; }
            @Override public boolean firstFrame(PrimordialBolt e, float age) { return age <= 3; }
        });
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PrimordialNodeEffects() {}
}
