/*
 * Maps rider input to move names: when a heavy input is accepted, which attack a direction picks,
 * and the finisher for phases 1 to 3.
 */
package dev.mhr.hunting;

import dev.mhr.creature.khezu.KhezuActions;

public final class RidingMoves {

  public static boolean acceptsHeavy(String action, double tick) {
    // && binds before ||: leap_land accepts from tick 1/3, and bomb_breath from 20 ticks past its
    // phase(1).
    return action.equals("leap_land")
        && tick >= 0.3333333432674408
        || action.equals("bomb_breath")
        && tick >= 20.0D + KhezuActions.get("bomb_breath").phase(1);
  }

  public static String attack(boolean heavy, float forward, float sideways) {
    // Forward 0.5 with sideways 0.3 counts as front, picking ground_flicker when heavy or leap
    // when not.
    boolean front = Math.abs(forward) + Math.abs(sideways) < 0.15F
        || forward > 0.15F && forward >= Math.abs(sideways);
    return heavy ? front ? "ground_flicker" : "short_discharge"
        : front ? "leap" : "bomb_breath";
  }

  public static String finisher(int phase) {
    return switch (phase) {
      case 1 -> "walking_discharge";
      case 2 -> "leap";
      case 3 -> "discharge";
      default -> throw new IllegalArgumentException("phase");
    };
  }

  private RidingMoves() {}
}
