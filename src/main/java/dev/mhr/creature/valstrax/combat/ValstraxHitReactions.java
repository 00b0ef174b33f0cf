/*
 * Chooses the reaction to a melee hit from the assault stage and the stance. DIVE and RECOVER
 * always give flight, a bite with the wing-tip stance gives a trip, and otherwise the wing-tip
 * stance gives flight and any other stance gives a launch.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.HitReaction;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

public final class ValstraxHitReactions {
    /**
     * Reads the entity's current stage and stance and defers to the overload below.
     */
    public static HitReaction melee(ValstraxAssaultEntity entity) {
        return melee(entity.stage(), entity.stance());
    }

    public static HitReaction melee(
            ValstraxAssaultEntity.Stage stage, ValstraxCombatRules.Stance stance) {
        if (stage == ValstraxAssaultEntity.Stage.DIVE
                || stage == ValstraxAssaultEntity.Stage.RECOVER) {
            return HitReaction.FLIGHT;
        }
        // A wing-tip hit during the bite trips instead of sending into flight
        if (stage == ValstraxAssaultEntity.Stage.BITE
                && stance == ValstraxCombatRules.Stance.WING_TIP) {
            return HitReaction.TRIP;
        }
        return stance == ValstraxCombatRules.Stance.WING_TIP
                ? HitReaction.FLIGHT : HitReaction.LAUNCH;
    }

    private ValstraxHitReactions() {}
}
