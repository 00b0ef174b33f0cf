/*
 * Maps ride attack input to action names from a bundled branches table, and tells the controller
 * when a playing attack accepts a queued follow-up.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class AknosomRideMoves {
    /**
     * Loaded once; a missing file or branches object fails class initialization.
     */
    private static final JsonObject BRANCHES;
    static {
        try (var reader = AknosomAssets.reader("/data/mhr/aknosom/ride-branches.json")) {
            BRANCHES = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("branches");
        } catch (Exception exception) {
            throw new IllegalStateException("Aknosom native riding branches", exception);
        }
    }

    private AknosomRideMoves() {
    }

    /**
     * A stick under 0.2 on both axes is neutral; otherwise the larger axis wins, with ties going
     * to front or back. Action 1 reads "light" and any other action "strong"; forward 0.5 with
     * sideways -0.7 picks right.
     */
    static String attack(int gamepadAction, float forward, float sideways) {
        String direction = Math.max(Math.abs(forward), Math.abs(sideways)) < 0.2F ? "neutral"
                : Math.abs(forward) >= Math.abs(sideways) ? forward > 0 ? "front" : "back"
                : sideways > 0 ? "left" : "right";
        return BRANCHES.getAsJsonObject(gamepadAction == 1 ? "light" : "strong")
                .get(direction).getAsString();
    }

    /**
     * Thresholds are in action-age ticks; any other action never opens a window.
     */
    static boolean comboWindow(AknosomEntity entity) {
        return switch (entity.action()) {
            case "kick_end" -> entity.actionAge(0.0F) >= 14;
            case "triple" -> entity.actionAge(0.0F) >= 110.0F / 3.0F;
            case "peck_end" -> entity.actionAge(0.0F) >= 47.0F / 3.0F;
            default -> false;
        };
    }
}
