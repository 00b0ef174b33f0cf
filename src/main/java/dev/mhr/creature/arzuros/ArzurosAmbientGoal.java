/*
 * Runs idle wandering for the Arzuros while no other owner has control and it has no valid attack
 * target. m_8036_ and m_8045_ share one test: the control owner is NATURAL, there is no valid
 * target, and either locomotion is on or the behavior wants ambient turning. Picks are paced by
 * nextDecision, a deadline measured against creature.f_19797_. m_8056_ pushes that deadline back,
 * and each pick sets the next one 80 to 140 further out.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.entity.ai.MonsterControlArbiter;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

final class ArzurosAmbientGoal extends Goal {
    private final ArzurosEntity creature;
    private int nextDecision;

    ArzurosAmbientGoal(ArzurosEntity creature) {
        this.creature = creature;
        // Claims MOVE and LOOK so other goals that use either flag are kept out while this goal
        // runs.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return !creature.m_21525_() && creature.controlOwner() == MonsterControlArbiter.Owner.NATURAL
                && !creature.validAttackTarget(creature.m_5448_())
                && (creature.locomotion() || creature.behavior.ambientTurning());
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Math.max keeps a deadline that is already later; otherwise the first pick waits 40 past
        // the current f_19797_. For example, at 100 with an old deadline of 90, the deadline
        // becomes 140.
        nextDecision = Math.max(nextDecision, creature.f_19797_ + 40);
    }

    @Override
    public void m_8037_() {
        // Pick a new wander destination only once the previous path is done and the cooldown has elapsed.
        if (!creature.locomotion() || creature.behavior.travelPending()
                || !creature.m_21573_().m_26571_() || creature.f_19797_ < nextDecision) return;
        // Sets the next deadline before trying a destination, so a failed or rejected pick still
        // waits the full interval. m_188503_(61) adds a random 0 to 60 on top of the base 80.
        nextDecision = creature.f_19797_ + 80 + creature.m_217043_().m_188503_(61);
        Vec3 target = LandRandomPos.m_148488_(creature, 10, 3);
        // A null pick is ignored, and so is any pick 3.0 or closer by this measure, so the bear
        // makes no tiny hops.
        if (target != null && target.m_82546_(creature.m_20182_()).m_165924_() > 3.0)
            creature.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.7);
    }

    @Override
    public void m_8041_() {
        creature.m_21573_().m_26573_();
    }
}
