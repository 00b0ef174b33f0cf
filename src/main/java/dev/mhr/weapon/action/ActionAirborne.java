/*
 * Turns each tick's ground flag, vertical velocity and fall distance into an airborne stage and a
 * tick age, and maps the stage to an animation key from ActionRules. advance must be called once
 * per tick; key and time are read between ticks.
 */
package dev.mhr.weapon.action;

/** Airborne phase derived from ground contact and vertical motion. */
public final class ActionAirborne {
    public enum Stage {GROUND, TAKEOFF, RISE, FALL, LAND}

    private Stage stage = Stage.GROUND;
    private boolean grounded = true;
    private int age;

    public Stage stage() { return stage; }
    public boolean active() { return stage != Stage.GROUND; }
    public String key() {
        ActionRules.Airborne rule = ActionRules.airborne();
        return switch (stage) {
            case TAKEOFF, RISE -> rule.rise();
            case FALL -> rule.fall();
            case LAND -> rule.landing();
            default -> "idle";
        };
    }
    /** Age of the current phase, including the fractional tick. */
    public float time(float partial) { return age + partial; }

    public void advance(boolean ground, double velocityY, float fallDistance, boolean actionOwnsPose) {
        ActionRules.Airborne rule = ActionRules.airborne();
        // GROUND is forced while an action owns the pose, but grounded still tracks the input, so
        // a landing is only detected by a later ground transition.
        if (actionOwnsPose) { stage = Stage.GROUND; age = 0; grounded = ground; return; }
        if (!ground) {
            // Age restarts on the first airborne tick, so rising shows TAKEOFF from age 0 until
            // age reaches takeoffTicks, then RISE.
            if (grounded || stage == Stage.GROUND || stage == Stage.LAND) age = 0;
            else age++;
            Stage next = velocityY > 0.0
                    ? (age < rule.takeoffTicks() ? Stage.TAKEOFF : Stage.RISE)
                    : Stage.FALL;
            // Entering FALL from TAKEOFF or RISE restarts the age so fall time begins at 0.
            if (next == Stage.FALL && stage != Stage.FALL) age = 0;
            stage = next;
        } else if (!grounded) {
            stage = Stage.LAND;
            age = 0;
        } else if (stage == Stage.LAND) {
            // LAND ends after landingTicks grounded ticks, or early once fallDistance exceeds
            // 0.03.
            if (++age >= rule.landingTicks() || fallDistance > 0.03f) { stage = Stage.GROUND; age = 0; }
        } else { stage = Stage.GROUND; age = 0; }
        grounded = ground;
    }
}
