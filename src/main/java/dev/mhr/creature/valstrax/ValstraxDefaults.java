/*
 * Holds fixed Valstrax tuning numbers and scales authored attack values to a fifth, turning zero
 * or negative input into zero; energy attacks share that rule.
 */
package dev.mhr.creature.valstrax;

public final class ValstraxDefaults {
    public static final double ARMOR = 15.0;

    public static final int REST_DISTANCE = 64;

    public static final int REST_COOLDOWN = 2400;

    private ValstraxDefaults() {}

    public static float attack(float authored) {
        return authored <= 0f ? 0f : authored / 5f;
    }

    public static float energyAttack(float authored) {
        return attack(authored);
    }
}
