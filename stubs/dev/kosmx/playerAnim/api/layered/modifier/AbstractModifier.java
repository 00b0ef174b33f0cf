// Stand-in for the host's dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractModifier implements IAnimation {
    @Override
    public boolean isActive() {
        // Always false; the library asks its wrapped animation.
        return false;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return value0;
    }

    @Override
    public void setupAnim(float tickDelta) {
    }
}
