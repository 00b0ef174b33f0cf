// Stand-in for the host's dev.kosmx.playerAnim.core.util.Vec3f.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
