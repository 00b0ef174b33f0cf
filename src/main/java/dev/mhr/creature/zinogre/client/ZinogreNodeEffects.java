/*
 * Loads the Zinogre's base and thunder effect profiles and registers every effect adapter for the
 * Zinogre and its thunder entity. register() first delegates to ZinogreMotionEffects and then adds
 * four adapters: charge state, charge collection, powered strikes, and the thunder projectile. The
 * charge adapters share the native profile taken from ZinogreMotionEffects and pose it on that
 * class's extended skeleton. Powered strikes use the base profile directly on the body pose. Each
 * Zinogre adapter returns an empty action key to show nothing.
 */
package dev.mhr.creature.zinogre.client;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.zinogre.ZinogreAssets;
import dev.mhr.creature.zinogre.ZinogreEntity;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.creature.zinogre.ZinogreThunder;
import dev.mhr.creature.zinogre.ZinogreThunderEffects;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ZinogreNodeEffects {
    private static final NodeEffectProfile PROFILE;
    private static final NodeEffectProfile THUNDER_PROFILE;
    /**
     * Reading sourceProfile forces ZinogreMotionEffects to initialize first, so a failure loading
     * its profiles surfaces while this class initializes.
     */
    private static final NodeEffectProfile SOURCE = ZinogreMotionEffects.sourceProfile();

    static {
        try (var input = ZinogreAssets.reader("/assets/mhr/vfx_nodes/zinogre/profile.json")) {
            PROFILE = NodeEffectProfile.read(input, ZinogreAssets.WORLD_RATIO);
            // Validated against the plain body skeleton, which is why powered-strike passes
            // solvedEffectPose straight through instead of going through attachments.
            PROFILE.validateSkeleton(ZinogreAssets.SKELETON);
        } catch (Exception error) {
            throw new IllegalStateException("Zinogre effect profile", error);
        }
        try (var input = ZinogreAssets.reader("/assets/mhr/vfx_nodes/zinogre_native_v3/profile.json")) {
            // The same native file is read a second time through ZinogreThunderEffects.read,
            // giving a profile separate from SOURCE.
            THUNDER_PROFILE = ZinogreThunderEffects.read(input);
        } catch (Exception error) {
            throw new IllegalStateException("Zinogre shell effect profile", error);
        }
    }

    public static void register() {
        ZinogreMotionEffects.register();
        NodeEffects.register(ZinogreModule.ENTITY.get(), "charge-state", new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return SOURCE; }
            @Override public String action(ZinogreEntity entity) {
                // Powered takes priority, then any positive chargeLevel gives "state.electrified";
                // an entity where m_6084_ is false, or one that is hudCaptured, shows nothing.
                return entity.m_6084_() && !entity.hudCaptured()
                    ? entity.powered() ? "state.powered" : entity.chargeLevel() > 0 ? "state.electrified" : ""
                    : "";
            }
            @Override public float age(ZinogreEntity entity, float partial) { return entity.chargeAge(partial); }
            @Override public long generation(ZinogreEntity entity) { return entity.chargeGeneration(); }
            @Override public SkeletonPose.WorldPose pose(ZinogreEntity entity, float age) {
                // The pose time is age minus chargeAge(0), clamped to 0..1, so an age of 0.4 with
                // chargeAge(0) at 0 uses 0.4, and an age of 3 uses 1.
                return ZinogreMotionEffects.attachments(entity.solvedPose(Math.max(0, Math.min(1, age - entity.chargeAge(0)))),
                    false, entity.powered());
            }
            @Override public Matrix4f modelToEntity(ZinogreEntity entity, float partial) { return entity.modelToEntity(partial); }
            @Override public boolean cancelOnChange() { return true; }
        });
        NodeEffects.register(ZinogreModule.ENTITY.get(), "charge-collection", new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return SOURCE; }
            // Collection effects exist only during "charge_loop" and are cancelled as soon as the
            // action changes.
            @Override public String action(ZinogreEntity entity) { return entity.m_6084_() && entity.action().equals("charge_loop") ? "state.charging" : ""; }
            @Override public float age(ZinogreEntity entity, float partial) { return entity.effectAge(partial); }
            @Override public long generation(ZinogreEntity entity) { return entity.generation(); }
            @Override public SkeletonPose.WorldPose pose(ZinogreEntity entity, float age) {
                return ZinogreMotionEffects.attachments(entity.solvedEffectPose(age), false, entity.powered());
            }
            @Override public Matrix4f modelToEntity(ZinogreEntity entity, float partial) { return entity.modelToEntity(partial); }
            @Override public boolean cancelOnChange() { return true; }
        });
        NodeEffects.register(ZinogreModule.ENTITY.get(), "powered-strike", new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(ZinogreEntity entity) {
                // Every action while powered maps to a "powered." key, so "upper" looks up
                // "powered.upper".
                return entity.m_6084_() && entity.powered() ? "powered." + entity.action() : "";
            }
            @Override public float age(ZinogreEntity entity, float partial) { return entity.effectAge(partial); }
            @Override public long generation(ZinogreEntity entity) { return entity.generation(); }
            @Override public SkeletonPose.WorldPose pose(ZinogreEntity entity, float age) {
                return entity.solvedEffectPose(age);
            }
            @Override public Matrix4f modelToEntity(ZinogreEntity entity, float partial) { return entity.modelToEntity(partial); }
            @Override public Vec3 groundPoint(ZinogreEntity entity, NodeEffectProfile.Event event, Vec3 point) {
                // Events with ids starting "uppercut_native_" keep their own x and z and are
                // lifted to 2 × WORLD_RATIO above m_20186_.
                if (event.id().startsWith("uppercut_native_")) {
                    return new Vec3(point.f_82479_, entity.m_20186_() + 2F * ZinogreAssets.WORLD_RATIO, point.f_82481_);
                }
                // All other events snap to a hand: R_Hand_00 during "upper_follow" and L_Hand_00
                // otherwise, at the same height.
                var hand = entity.bonePoint(entity.action().equals("upper_follow") ? "R_Hand_00" : "L_Hand_00", 0);
                return new Vec3(hand.f_82479_, entity.m_20186_() + 2F * ZinogreAssets.WORLD_RATIO, hand.f_82481_);
            }
            @Override public boolean cancelOnChange() { return true; }
        });
        // Registered without a name, unlike the named Zinogre adapters.
        NodeEffects.register(ZinogreModule.THUNDER.get(), new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return THUNDER_PROFILE; }
            @Override public String action(ZinogreThunder entity) { return entity.effectAction(); }
            @Override public float age(ZinogreThunder entity, float partial) { return entity.effectAge(partial); }
            @Override public long generation(ZinogreThunder entity) { return entity.effectGeneration(); }
            @Override public SkeletonPose.WorldPose pose(ZinogreThunder entity, float age) {
                // An unchanged SkeletonPose is solved each time, so thunder effects sit on the
                // rest pose rather than following any animation.
                return new SkeletonPose(ZinogreAssets.SKELETON).solve();
            }
            @Override public Matrix4f modelToEntity(ZinogreThunder entity, float partial) {
                // Yaw is 180 minus m_146908_ and pitch is m_146909_, applied in YXZ order and then
                // scaled from model units to blocks.
                return new Matrix4f().rotationYXZ((float) Math.toRadians(180 - entity.m_146908_()), (float) Math.toRadians(entity.m_146909_()), 0)
                    .scale(ZinogreAssets.MODEL_TO_BLOCKS);
            }
            @Override public boolean cancelOnChange() { return true; }
        });
    }

    private ZinogreNodeEffects() {}
}
