// Stand-in for the host's dev.kosmx.playerAnim.core.data.KeyframeAnimation.
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
}
