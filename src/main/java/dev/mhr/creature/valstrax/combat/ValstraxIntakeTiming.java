/*
 * Sets how long an intake loop lasts from the number of successful intakes: 40 for none or a
 * negative count, 80 for one, and 160 for two or more. complete is true only for a finite elapsed
 * value strictly past that length, so one intake completes at 80.5 but not at 80.
 */
package dev.mhr.creature.valstrax.combat;

public final class ValstraxIntakeTiming {
    public static int loopTicks(int successfulIntakes) {
        return switch (Math.max(0, successfulIntakes)) {
            case 0 -> 40;
            case 1 -> 80;
            default -> 160;
        };
    }

    public static boolean complete(float elapsedTicks, int successfulIntakes) {
        return Float.isFinite(elapsedTicks)
                && elapsedTicks > loopTicks(successfulIntakes);
    }

    private ValstraxIntakeTiming() {}
}
