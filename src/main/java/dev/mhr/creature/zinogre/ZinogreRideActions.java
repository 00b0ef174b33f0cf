/*
 * Maps ride-mode input to sequences of named Zinogre actions. direction turns stick values into
 * one of five directions, and branch and follow pick an action list from a command number and that
 * direction. combo decides when an input during a running action may chain, and rootMotion marks
 * the actions that move the body.
 */
package dev.mhr.creature.zinogre;

import java.util.ArrayList;
import java.util.List;

final class ZinogreRideActions {
    enum Direction { FRONT, BACK, LEFT, RIGHT, NEUTRAL }

    /**
     * Both axes must stay within 0.2 for NEUTRAL. Otherwise the larger axis wins, and a tie goes
     * to forward or back. Example: (0.3, -0.5) gives RIGHT.
     */
    static Direction direction(float forward, float sideways) {
        if (Math.max(Math.abs(forward), Math.abs(sideways)) <= 0.2F) return Direction.NEUTRAL;
        if (Math.abs(forward) >= Math.abs(sideways)) return forward > 0 ? Direction.FRONT : Direction.BACK;
        return sideways > 0 ? Direction.LEFT : Direction.RIGHT;
    }

    static List<String> heavy(boolean left) {
        return left
                ? List.of("punch_heavy_start", "punch_heavy_hold", "ride_heavy_left")
                : List.of("ride_heavy_right_pre", "ride_heavy_right_hold", "ride_heavy_right");
    }

    /**
     * Command 1 gives a right punch when the direction is front or neutral, and the tail sequence
     * otherwise. Command 2 uses the direction, with front and neutral picking a side attack toward
     * the target. Any other command gives an empty list.
     */
    static List<String> branch(int command, Direction direction, boolean targetLeft) {
        if (command == 1)
            return direction == Direction.FRONT || direction == Direction.NEUTRAL
                    ? List.of("punch_right") : ZinogreMoves.sequence("tail_start");
        if (command != 2) return List.of();
        return switch (direction) {
            case LEFT -> join(List.of("ride_spin_left"), heavy(true));
            case RIGHT -> join(List.of("ride_spin_right"), heavy(false));
            case BACK -> List.of("backstep_native_right", "roar");
            default -> ZinogreMoves.sequence(targetLeft ? "side_left" : "side_right");
        };
    }

    /**
     * Chaining windows by clip age. Punches accept command 1 or 2 between 21.33 and 50. The tail
     * slam accepts command 2 from 20 on. Side attacks accept command 2 between 16.67 and 30. Every
     * other action never chains.
     */
    static boolean combo(String action, float age, int command) {
        if (action.equals("punch_left") || action.equals("punch_right"))
            return (command == 1 || command == 2) && age >= 21.333334F && age <= 50.0F;
        if (action.equals("tail_slam")) return command == 2 && age >= 20.0F;
        return (action.equals("side_left") || action.equals("side_right")) && command == 2 && age >= 50.0F / 3.0F && age <= 30.0F;
    }

    /**
     * Command 1 always restarts the step-in punch chain. A side attack always continues into the
     * heavy strike on its own side. Anything else falls back to branch.
     */
    static List<String> follow(String action, int command, Direction direction, boolean targetLeft) {
        if (command == 1) return List.of("ride_step_in", "ride_punch_pre", "punch_right");
        if (action.equals("side_left") || action.equals("side_right"))
            return heavy(action.equals("side_left"));
        return branch(command, direction, targetLeft);
    }

    static List<String> finisher() {
        return join(
                List.of("ride_battle_turn", "ride_step_in", "ride_punch_pre", "punch_right"),
                heavy(true), ZinogreMoves.sequence("back_slam_start"), List.of("roar"));
    }

    @SafeVarargs
    private static List<String> join(List<String>... parts) {
        ArrayList<String> result = new ArrayList<>();
        for (List<String> part : parts) result.addAll(part);
        // Returns an unmodifiable copy, matching the List.of results returned elsewhere.
        return List.copyOf(result);
    }

    /**
     * Matches by exact name or by prefix, so any action with a ride_spin_, ride_heavy_ or
     * backstep_native_ prefix counts.
     */
    static boolean rootMotion(String action) {
        return action.equals("ride_step_in") || action.startsWith("ride_spin_")
                || action.equals("ride_punch_pre") || action.startsWith("ride_heavy_")
                || action.startsWith("backstep_native_");
    }

    private ZinogreRideActions() {}
}
