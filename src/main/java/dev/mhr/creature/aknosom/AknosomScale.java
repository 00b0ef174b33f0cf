/*
 * Holds fixed float scale constants for Aknosom; the spacing plan multiplies backstep clip root
 * motion by MODEL to get world distances.
 */
package dev.mhr.creature.aknosom;

public final class AknosomScale {
    public static final float SOURCE_UNIT = 0.9245377f;
    public static final float WORLD_RATIO = 0.9695009f;
    public static final float MONSTER_UNIT = 0.6934033f;
    public static final float MODEL = 0.08667541f;
    public static final float BODY_RATIO = 1.3868066f;
    public static final float SHELL_MODEL = 0.15023737f;

    private AknosomScale() {
    }
}
