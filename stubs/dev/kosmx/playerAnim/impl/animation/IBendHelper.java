// Stand-in for the host's dev.kosmx.playerAnim.impl.animation.IBendHelper.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.core.util.Pair;
import net.minecraft.client.model.geom.ModelPart;

public interface IBendHelper {
    /**
     * INSTANCE bends nothing in this stub, unlike the library's, which bends the part when its
     * bend support is loaded.
     */
    IBendHelper INSTANCE = (part, bend) -> {};

    void bend(ModelPart modelPart, Pair<Float, Float> pair);
}
