/*
 * Divides a source damage amount by five and rounds to nearest, so 12 gives 2.
 */
package dev.mhr.combat;

public final class RiseDamage {
    public static float monster(int sourceDamage) {
        return Math.round(sourceDamage / 5f);
    }

    private RiseDamage() {}
}
