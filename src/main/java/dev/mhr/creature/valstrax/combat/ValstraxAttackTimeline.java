/*
 * Holds hard-coded frame tables keyed by lowercased animation source names: the frame at which a
 * shot fires, the frame of a secondary hit, and the two strike windows of the double punch.
 * Unlisted sources get positive infinity, which no finite frame ever reaches.
 */
package dev.mhr.creature.valstrax.combat;

import java.util.Locale;

public final class ValstraxAttackTimeline {
    public static float shotFrame(String source) {
        return switch (source.toLowerCase(Locale.ROOT)) {
            case "em086_05_02079" -> 20;
            case "em086_05_02085" -> 40;
            case "em086_05_02082", "em086_05_02415" -> 60;
            case "em086_05_02293" -> 90;
            case "em086_05_02145", "em086_05_02286", "em086_05_02374" -> 0;
            default -> Float.POSITIVE_INFINITY;
        };
    }
    public static boolean doublePunch(String source) {
        return source.equalsIgnoreCase("em086_05_02141") || source.equalsIgnoreCase("em086_05_02403");
    }
    public record Strike(int slot, int part, float damage, boolean slam) {}
    /**
     * Frames 10 to 17 give slot 0 on part 5 with body/22 damage and no slam. Frames 59 to 69 give
     * slot 1 on part 3 with body/24 damage and a slam. Any other frame, such as 30, gives null.
     * Damage is read from the catalog on every call.
     */
    public static Strike doubleStrike(float frame) {
        if (frame >= 10 && frame <= 17) return new Strike(0, 5, ValstraxAttackDamage.body(22), false);
        if (frame >= 59 && frame <= 69) return new Strike(1, 3, ValstraxAttackDamage.body(24), true);
        return null;
    }
    public static float secondaryFrame(String source) {
        return switch (source.toLowerCase(Locale.ROOT)) {
            case "em086_05_02121" -> 67f;
            case "em086_05_02141", "em086_05_02403" -> 68f;
            case "em086_05_02278", "em086_05_02279" -> 10f;
            default -> Float.POSITIVE_INFINITY;
        };
    }

    private ValstraxAttackTimeline() {}
}
