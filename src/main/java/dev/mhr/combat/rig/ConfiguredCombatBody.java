/*
 * Supplies a default CombatBody for entities that provide a rig id, a pose, an action name and an
 * action age. Volumes come from the pose applied to the profile that CombatRigs.require returns
 * for that id, with the level's flag passed as clientSide. Hurt and movement volumes are selected
 * by role and filtered through combatPartEnabled. Bounds are the union of those volumes, or the
 * entity's own box when there are none. Attack volumes come from the action's windows that are
 * active at the current age.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Default combat body implementation resolving a registered collision profile. */
public interface ConfiguredCombatBody extends CombatBody {
    ResourceLocation combatRigId();
    CombatRigPose combatRigPose(float partialTick);
    String combatAction();
    float combatActionAge(float partialTick);

    /**
     * Casts this, so implementing the interface outside a LivingEntity fails with
     * ClassCastException.
     */
    default LivingEntity combatEntity() { return (LivingEntity) this; }
    /** Enabled-part gate; by default every part is enabled while the entity is alive. */
    default boolean combatPartEnabled(String id) { return combatEntity().m_6084_(); }
    /**
     * The profile is looked up on every call, so a reload takes effect at the next query, and an
     * unregistered id throws.
     */
    default CombatRigProfile combatRig() { return CombatRigs.require(combatRigId(), combatEntity().m_9236_().f_46443_); }

    @Override default List<CombatVolume> poseVolumes(float partialTick) {
        return combatRigPose(partialTick).volumes(combatRig(), CombatRigProfile.Role.HURT, this::combatPartEnabled);
    }

    @Override default List<CombatVolume> movementVolumes(float partialTick) {
        return combatRigPose(partialTick).volumes(combatRig(), CombatRigProfile.Role.MOVEMENT, this::combatPartEnabled);
    }

    /**
     * combatBounds is fixed at partial tick 0; the other two bounds use the caller's tick.
     */
    @Override default AABB combatBounds() { return bounds(poseVolumes(0.0F), combatEntity().m_20191_()); }
    @Override default AABB poseBounds(float partialTick) { return bounds(poseVolumes(partialTick), combatEntity().m_20191_()); }
    @Override default AABB movementBounds(float partialTick) { return bounds(movementVolumes(partialTick), combatEntity().m_20191_()); }

    @Override default List<CombatVolume> combatVolumes(AABB query) {
        // Uses the pose at partial tick 0 and keeps each volume whose bounds pass the m_82381_
        // test against query.
        return poseVolumes(0.0F).stream().filter(v -> v.bounds().m_82381_(query)).toList();
    }

    @Override default List<CombatVolume> combatPartVolumes(int part) {
        return poseVolumes(0.0F).stream().filter(v -> v.part() == part).toList();
    }

    /** Volumes of the attack windows active for the current action at its age. */
    default List<CombatVolume> activeAttackVolumes(float partialTick) {
        // Age, profile and pose are read once, so every window is judged against the same
        // snapshot.
        float age = combatActionAge(partialTick);
        CombatRigProfile profile = combatRig();
        CombatRigPose pose = combatRigPose(partialTick);
        ArrayList<CombatVolume> out = new ArrayList<>();
        for (CombatRigProfile.Window w : profile.windows(combatAction()))
            if (w.activeAt(age)) out.addAll(pose.selected(profile, w.shapes(), this::combatPartEnabled));
        return List.copyOf(out);
    }

    /** Union of the volumes' bounds, or the fallback when there are none. */
    static AABB bounds(List<CombatVolume> volumes, AABB fallback) {
        AABB result = null;
        // The first volume's bounds seed the result and each later one is merged in through
        // m_82367_; an empty list leaves null and returns the fallback.
        for (CombatVolume v : volumes) result = result == null ? v.bounds() : result.m_82367_(v.bounds());
        return result == null ? fallback : result;
    }
}
