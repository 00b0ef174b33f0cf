// Stand-in for the host's dev.kosmx.playerAnim.core.util.Vec3f.
package dev.kosmx.playerAnim.core.util;

/**
 * This stub keeps x, y and z but has no getters to read them back, unlike the library's Vec3f.
 */
public class Vec3f {
    private final float x;
    private final float y;
    private final float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
