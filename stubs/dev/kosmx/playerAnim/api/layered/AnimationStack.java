// Stand-in for the host's dev.kosmx.playerAnim.api.layered.AnimationStack.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.core.util.Pair;

public class AnimationStack {
    private final List<Pair<Integer, IAnimation>> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Pair<>(priority, layer));
        layers.sort(Comparator.comparingInt(Pair::getLeft));
    }

    /** Whether a layer animates the player now. */
    public boolean isActive() {
        return layers.stream().anyMatch(layer -> layer.getRight().isActive());
    }
}
