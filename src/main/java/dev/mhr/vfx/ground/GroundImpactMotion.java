/*
 * Pure static maths for the ground-impact effect. It gives the floor's sink-and-restore curve over
 * a 66-tick life, the debris parabola and its size, a seeded value in [0,1), and a
 * point-to-segment squared distance used by `blast`.
 */
package dev.mhr.vfx.ground;

public final class GroundImpactMotion {
    /**
     * LIFETIME equals HOLD plus RESTORE: the floor holds until tick 48 and then returns over 18
     * ticks.
     */
    public static final int HOLD = 48, RESTORE = 18, LIFETIME = 66;
    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    public static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    /**
     * Deterministic mixing of the seed; the top 53 bits are scaled into [0,1).
     */
    public static double unit(long seed) { seed = (seed ^ (seed >>> 30)) * -4658895280553007687L; seed = (seed ^ (seed >>> 27)) * -7723592293110705685L; return ((seed ^ (seed >>> 31)) >>> 11) * 0x1.0p-53; }
    /**
     * Example: power 1 gives 0.58 at the centre and 0.348 at radial 1 or more; the result never
     * exceeds 0.82.
     */
    public static double depth(double power, double radial) { return Math.min(0.82, (0.28 + 0.30 * power) * (1 - 0.4 * Math.min(1, radial))); }
    public static double floorY(double age, double depth) { return floorY(age, depth, 0); }
    public static double floorY(double age, double depth, double previousDepth) {
        if (age <= 0) return previousDepth;
        if (age >= LIFETIME) return 0;
        // Takes the deeper of the new depth and the existing one, so a repeat hit never raises the
        // floor.
        double entry = -Math.max(depth, -previousDepth);
        // The drop completes by age 3. Example: depth 0.58 from 0 gives -0.58 at age 3 and -0.29
        // at age 57.
        double down = previousDepth + (entry - previousDepth) * smooth(age / 3);
        return down * (1 - smooth((age - HOLD) / RESTORE));
    }
    public static double launchSpeed(double power, double random) { return 0.24 + 0.17 * power + 0.16 * random; }
    /**
     * With gravity 0.024 per tick², this is the time at which `flightY` returns to 0; e.g. speed
     * 0.4 lasts about 16.7 ticks.
     */
    public static double flightTime(double speed) { return speed / 0.024; }
    public static double flightY(double age, double speed) { return Math.max(0, speed * age - 0.024 * age * age); }
    /**
     * Grows over 2 ticks and shrinks over the last 5 ticks of flight.
     */
    public static double debrisScale(double age, double flight, double size) { return age <= 0 || age >= flight ? 0 : size * smooth(age / 2) * (1 - smooth((age - flight + 5) / 5)); }
    public static double segmentDistanceSquared(double x, double y, double z, double ax, double ay, double az, double bx, double by, double bz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az, l = dx * dx + dy * dy + dz * dz;
        // The projection is clamped to the segment; a near-zero-length segment measures from a.
        double t = l < 1.0E-12 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / l));
        x -= ax + t * dx; y -= ay + t * dy; z -= az + t * dz; return x * x + y * y + z * z;
    }
    private GroundImpactMotion() {}
}
