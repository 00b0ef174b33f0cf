// Stand-in for the host's net.bettercombat.client.animation.AttackAnimationSubStack.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;

public class AttackAnimationSubStack {
    public final ModifierLayer<IAnimation> base = new ModifierLayer<>();
    public final AdjustmentModifier adjustmentModifier;

    public AttackAnimationSubStack(AdjustmentModifier adjustmentModifier) {
        this.adjustmentModifier = adjustmentModifier;
    }
}
