/*
 * Records what a review ailment or trap applied to one bear so that cancelOwned can later undo it.
 * ailment takes a copy of the bear's ailment data before adding a full threshold of buildup, and
 * keeps the type, copy and trigger count only when the ailment actually became active. trap keeps
 * the hunt's trap revision after a successful trap. cancelOwned rolls the ailment back only while
 * its trigger count is unchanged, then clears the stored ailment and trap state and cancels the
 * review ride.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.combat.status.StatusEffects;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class ArzurosReviewState {
    private final ArzurosEntity bear;
    private StatusType ailment;
    private CompoundTag before;
    private int triggers;
    /**
     * -1 means no trap is recorded; cancelOwned only cancels a trap when this is 0 or more.
     */
    private int trapRevision = -1;

    ArzurosReviewState(ArzurosEntity bear) {
        this.bear = bear;
    }

    boolean ailment(ServerPlayer player, StatusType type) {
        // The copy is taken before the add, so a rollback returns the keys to their state before
        // this buildup.
        CompoundTag previous = bear.getPersistentData().m_128469_("MhrAilments").m_6426_();
        if (!StatusEngine.add(bear, player, type, StatusEngine.threshold(bear, type))
                || !StatusEngine.active(bear, type)) return false;
        this.ailment = type;
        this.before = previous;
        // cancelOwned compares against this count; if the ailment has triggered again since, the
        // rollback is skipped and the newer state is left alone.
        this.triggers = StatusEngine.triggers(bear, type);
        return true;
    }

    boolean trap(ServerPlayer player, boolean pitfall) {
        if (!bear.trap(player, pitfall)) return false;
        trapRevision = bear.hunt.trapRevision();
        return true;
    }

    /**
     * Copies key from source when source has it and removes it from destination otherwise, so keys
     * that did not exist before are deleted rather than left behind.
     */
    private static void restore(CompoundTag destination, CompoundTag source, String key) {
        if (source.m_128441_(key)) destination.m_128365_(key, source.m_128423_(key).m_6426_());
        else destination.m_128473_(key);
    }

    void cancelOwned() {
        if (ailment != null && StatusEngine.triggers(bear, ailment) == triggers) {
            CompoundTag root = bear.getPersistentData().m_128469_("MhrAilments");
            // This ailment owns control while it is active or while it is the one recorded under
            // Recovering.
            boolean ownControl = StatusEngine.active(bear, ailment)
                    || root.m_128461_("Recovering").equals(ailment.key());
            // When another ailment holds control, nothing is cured; the rollback runs only if this
            // ailment owns control or no ailment does.
            if (ownControl || !StatusEngine.controlled(bear)) {
                StatusEngine.cure(bear, ailment);
                // The compound is fetched again after the cure, so the restores write into the
                // data as it stands after cure.
                root = bear.getPersistentData().m_128469_("MhrAilments");
                restore(root, before, ailment.key());
                for (String key : new String[] { "Recovery", "Recovering", "Protection" })
                    restore(root, before, key);
                bear.m_21195_(StatusEffects.effect(ailment));
                // finishAilment runs only when this ailment held control, so another ailment's
                // control state is not ended.
                if (ownControl) bear.finishAilment();
            }
        }
        ailment = null;
        before = null;
        if (trapRevision >= 0) bear.hunt.cancelReviewTrap(trapRevision);
        trapRevision = -1;
        bear.cancelReviewRide();
    }
}
