/*
 * Maps a mount's stick input to one of five directions, then pairs an attack slot with that
 * direction to pick a branch. From the branch it gives the action that opens the attack and the
 * action and frame from which a follow-up may start. direction feeds branch, and branch feeds
 * opening, comboOpen and the two name lookups, so all of them agree on which direction counts as
 * front.
 */
package dev.mhr.creature.tigrex;

public final class TigrexRideMoves {
   public static enum Direction { NEUTRAL, FRONT, BACK, LEFT, RIGHT }

   enum Branch { NONE, LEAP, ROCK, RUSH, SPIN, ROAR }

   public static Direction direction(float forward, float sideways) {
      // Input with both axes under 0.2 in size counts as NEUTRAL; for example (0.1, -0.15) is
      // NEUTRAL.
      if (Math.max(Math.abs(forward), Math.abs(sideways)) < 0.2F) return Direction.NEUTRAL;
      // Ties go to the forward axis: (0.5, -0.5) gives FRONT and (-0.5, 0.5) gives BACK.
      if (Math.abs(forward) >= Math.abs(sideways)) return forward > 0.0F ? Direction.FRONT : Direction.BACK;
      return sideways > 0.0F ? Direction.LEFT : Direction.RIGHT;
   }

   static Branch branch(int slot, Direction direction) {
      // NEUTRAL is grouped with FRONT, so a released stick picks LEAP or RUSH; any slot other than
      // 1 or 2 yields NONE.
      boolean front = direction == Direction.FRONT || direction == Direction.NEUTRAL;
      if (slot == 1) return front ? Branch.LEAP : Branch.ROCK;
      else if (slot == 2) return front ? Branch.RUSH : Branch.SPIN;
      return Branch.NONE;
   }

   static TigrexEntity.Action opening(Branch branch) {
      return switch (branch) {
         case LEAP -> TigrexEntity.Action.LEAP_PREPARE; case ROCK -> TigrexEntity.Action.ROCK_PREPARE;
         case RUSH -> TigrexEntity.Action.RUSH_PREPARE; case SPIN -> TigrexEntity.Action.TAIL;
         // branch never returns ROAR, but opening still maps it; NONE reaches default and throws.
         case ROAR -> TigrexEntity.Action.ROAR_PREPARE; default -> throw new IllegalArgumentException("No mounted attack");
      };
   }

   static boolean comboOpen(Branch branch, TigrexEntity.Action action, double frame) {
      return switch (branch) {
         case LEAP -> action == TigrexEntity.Action.LEAP_LAND && frame >= 1.0D;
         case ROCK -> action == TigrexEntity.Action.ROCK && frame >= 40.0D;
         case RUSH -> action == TigrexEntity.Action.RUSH_STOP && frame >= 100.0D;
         case SPIN -> action == TigrexEntity.Action.TAIL && frame >= 190.0D;
         default -> false;
      };
   }

   public static String lightName(Direction direction) { return branch(1, direction) == Branch.LEAP ? "飞扑" : "推石"; }
   public static String heavyName(Direction direction) { return branch(2, direction) == Branch.RUSH ? "龙车" : "大回旋"; }

   private TigrexRideMoves() {}
}
