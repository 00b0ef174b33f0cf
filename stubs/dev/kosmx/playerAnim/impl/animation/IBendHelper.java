// Stand-in for the host's dev.kosmx.playerAnim.impl.animation.IBendHelper.
package dev.kosmx.playerAnim.impl.animation;

public class IBendHelper {
}
