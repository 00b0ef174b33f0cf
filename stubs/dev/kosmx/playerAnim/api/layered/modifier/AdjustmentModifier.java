// Stand-in for the host's dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier.
package dev.kosmx.playerAnim.api.layered.modifier;

import java.util.Optional;
import java.util.function.Function;

import dev.kosmx.playerAnim.core.util.Vec3f;

public class AdjustmentModifier extends AbstractModifier {
    private final Function<String, Optional<PartModifier>> source;

    public AdjustmentModifier(Function<String, Optional<PartModifier>> source) {
        // The source is never called; no part moves.
        this.source = source;
    }

    public record PartModifier(Vec3f rotation, Vec3f offset) {
    }
}
