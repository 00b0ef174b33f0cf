// Stand-in for the host's dev.kosmx.playerAnim.api.TransformType.
package dev.kosmx.playerAnim.api;

public class TransformType {
}
