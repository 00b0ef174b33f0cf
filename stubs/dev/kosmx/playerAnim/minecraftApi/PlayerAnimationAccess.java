// Stand-in for the host's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationAccess {
}
