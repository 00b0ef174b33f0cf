// Stand-in for the host's dev.kosmx.playerAnim.api.layered.ModifierLayer.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T> {
}
