/*
 * Tests whether a living target stands under the monster's torso, using the body and back hurt
 * volumes of its combat rig. underBody uses the live pose, cached per entity and rebuilt when the
 * game tick, generation, yaw or position changes. underBodyAt uses a rest pose (idle or
 * idle_powered) that is built once per rig and powered flag, and moves the target into that pose's
 * frame. Both then call belowTorso, which checks a padded vertical column around the target
 * against each volume.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ZinogreTactics {
    private record BodySnapshot(long tick, int generation, float yaw, Vec3 origin, List<CombatVolume> volumes) {
    }

    private static final Map<ZinogreEntity, BodySnapshot> BODIES = new WeakHashMap<>();
    private static final Map<CombatRigProfile, Map<Boolean, List<CombatVolume>>> LANDING_BODIES =
        new WeakHashMap<>();
    /**
     * Action names counted as body responses, alongside the side_ and shoulder_ prefixes tested in
     * bodyResponse.
     */
    private static final Set<String> BODY_RESPONSES = Set.of(
        "back_slam_start", "tail_start", "somersault_start", "rush_start"
    );

    static boolean bodyResponse(String first) {
        return first.startsWith("side_") || first.startsWith("shoulder_")
            || first.equals("somersault_right_start") || BODY_RESPONSES.contains(first);
    }

    static boolean underBody(ZinogreEntity host, LivingEntity target) {
        if (target == null) {
            return false;
        }
        return belowTorso(body(host), target.m_20182_(), target.m_20205_(), host.m_20186_());
    }

    /**
     * Synchronized because the static cache is shared; the pose is sampled at partial 0, so the
     * cache holds at most one snapshot per entity per tick.
     */
    private static synchronized List<CombatVolume> body(ZinogreEntity host) {
        BodySnapshot snapshot = BODIES.get(host);
        if (snapshot == null || snapshot.tick() != host.m_9236_().m_46467_()
            || snapshot.generation() != host.generation()
            || snapshot.yaw() != host.m_146908_()
            || !snapshot.origin().equals(host.m_20182_())) {
            snapshot = new BodySnapshot(host.m_9236_().m_46467_(), host.generation(), host.m_146908_(),
                host.m_20182_(), host.combatRigPose(0.0F).volumes(host.combatRig(), CombatRigProfile.Role.HURT,
                part -> part.equals("body") || part.equals("back")));
            BODIES.put(host, snapshot);
        }
        return snapshot.volumes();
    }

    static boolean underBodyAt(ZinogreEntity host, Vec3 target, float width, Vec3 origin, float heading) {
        // The cached rest volumes have no world placement, so the target is expressed relative to
        // origin and turned by heading (given in degrees) into their frame, and ground is taken as
        // 0.
        return belowTorso(landingBody(host), target.m_82546_(origin).m_82524_((float)Math.toRadians(heading)),
            width, 0.0);
    }

    private static synchronized List<CombatVolume> landingBody(ZinogreEntity host) {
        // This cache is never refreshed; it holds one list per powered flag for each rig profile
        // and is released only when the rig profile is no longer referenced.
        return LANDING_BODIES.computeIfAbsent(host.combatRig(), ignored -> new HashMap<>())
            .computeIfAbsent(host.powered(), powered -> {
                // The matrix turns the model by PI about Y and scales model units to blocks,
                // matching the frame in which the volumes are then built.
                Matrix4f matrix = new Matrix4f().rotationY((float)Math.PI).scale(ZinogreAssets.MODEL_TO_BLOCKS);
                CombatRigPose pose = new CombatRigPose(Vec3.f_82478_, matrix,
                    ZinogrePoses.sample(powered ? "idle_powered" : "idle", 0.0F).solve());
                return pose.volumes(host.combatRig(), CombatRigProfile.Role.HURT,
                    part -> part.equals("body") || part.equals("back"));
            });
    }

    private static boolean belowTorso(List<CombatVolume> torso, Vec3 target, float width, double ground) {
        for (CombatVolume volume : torso) {
            AABB bounds = volume.bounds();
            // A volume is skipped when the target is more than 0.2 above its top or more than 1.5
            // below ground; for example, with a top of 3.0, a target at y 3.3 is skipped.
            if (!(target.f_82480_ > bounds.f_82292_ + 0.2) && !(target.f_82480_ < ground - 1.5)) {
                // The column pads the target's width by 0.1 on each side and spans from 0.2 below
                // the lower of ground and the target up to 0.2 above the volume top; with width
                // 0.6 at x 10, it covers x 9.6 to 10.4.
                AABB column = new AABB(
                    target.f_82479_ - width / 2.0 - 0.1, Math.min(ground, target.f_82480_) - 0.2,
                    target.f_82481_ - width / 2.0 - 0.1, target.f_82479_ + width / 2.0 + 0.1,
                    bounds.f_82292_ + 0.2, target.f_82481_ + width / 2.0 + 0.1);
                if (volume.intersects(CombatVolume.box(column))) {
                    return true;
                }
            }
        }
        return false;
    }

    private ZinogreTactics() {
    }
}
