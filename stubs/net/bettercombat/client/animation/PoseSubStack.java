// Stand-in for the host's net.bettercombat.client.animation.PoseSubStack.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class PoseSubStack {
    public final ModifierLayer<IAnimation> base = new ModifierLayer<>();
    private KeyframeAnimation lastPose;

    public void setPose(KeyframeAnimation animation, boolean isLeftHanded) {
        // Only stored; the real one plays it on base.
        lastPose = animation;
    }
}
