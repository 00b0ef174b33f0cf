/*
 * Maps rider input to attack ids: commands 1 and 2 each choose by stick direction, command 2 also
 * by powered state and target side, and any other command yields nothing. finisher and
 * strongBranch give fixed sequences and clip-frame branch tests.
 */
package dev.mhr.creature.valstrax.combat;

public final class ValstraxRideActions {
    public static boolean front(float forward, float side) {
        // No input counts as front; otherwise forward must be positive and at least the sideways
        // magnitude, e.g. (1, 1) is front but (0.5, 1) is not.
        return forward == 0 && side == 0 || forward > 0 && Math.abs(forward) >= Math.abs(side);
    }

    public static int[] attacks(int command, float forward, float side, boolean powered, boolean targetLeft) {
        if (command == 1) return new int[] {front(forward, side) ? 10 : 32};
        if (command != 2) return new int[0];
        if (front(forward, side)) return new int[] {39};

        return powered ? new int[] {74} : new int[] {13, targetLeft ? 50 : 51};
    }

    public static int[] finisher(boolean jetStance) {
        return jetStance ? new int[] {24, 13, 77, 61} : new int[] {13, 77, 61};
    }

    public static boolean strongBranch(int attack, String clip, float frame) {
        return attack == 10 && clip.equalsIgnoreCase("em086_05_02185") && frame >= 1
                || attack == 32 && (clip.equalsIgnoreCase("em086_05_02312") && frame >= 1 || clip.equalsIgnoreCase("em086_05_02304"));
    }

    private ValstraxRideActions() {
    }
}
