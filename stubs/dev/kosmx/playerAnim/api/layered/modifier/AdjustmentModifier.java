// Stand-in for the host's dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AdjustmentModifier {
}
