/*
 * Provides the math for placing and testing collision volumes: finite points, axis-aligned boxes,
 * capsules given as a segment plus a radius, an exact squared distance from a segment to a box,
 * and checks on bone matrices. NativeCollisionAsset calls uniformScale and transform to move
 * model-space offsets into world space and builds Capsules from the results. Capsule.intersects
 * compares segmentBoxDistanceSquared with the squared radius. Matrices are 16-element column-major
 * arrays with the translation at indices 12 to 14.
 */
package dev.mhr.combat.nativecollision;

import java.util.ArrayList;
import java.util.Collections;

public final class NativeCollisionGeometry {

    public record Point(double x, double y, double z) {

        public Point {
            // Rejecting NaN and infinities keeps every coordinate used by the box and distance
            // math finite.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Non-finite collision point");
            }
        }

        /**
         * Axis 0 is x, 1 is y, and any other value is z.
         */
        public double coordinate(int axis) {
            return axis == 0 ? x : axis == 1 ? y : z;
        }
    }

    public record Box(Point min, Point max) {

        public Box {
            // Equal min and max are allowed, so flat boxes and single-point boxes are valid.
            for (int axis = 0; axis < 3; axis++) {
                if (min.coordinate(axis) > max.coordinate(axis)) {
                    throw new IllegalArgumentException("Inverted box");
                }
            }
        }
    }

    public record Capsule(Point start, Point end, double radius) {

        public Capsule {
            // A zero-length segment is allowed; it is how a sphere is represented.
            if (start == null || end == null || !Double.isFinite(radius) || radius <= 0.0) {
                throw new IllegalArgumentException("Invalid capsule");
            }
        }

        /**
         * Both endpoints are grown by the radius on every side; start (0,0,0), end (4,0,0) and
         * radius 1 give min (-1,-1,-1) and max (5,1,1).
         */
        public Box bounds() {
            return new Box(
                new Point(
                    Math.min(start.x, end.x) - radius,
                    Math.min(start.y, end.y) - radius,
                    Math.min(start.z, end.z) - radius
                ),
                new Point(
                    Math.max(start.x, end.x) + radius,
                    Math.max(start.y, end.y) + radius,
                    Math.max(start.z, end.z) + radius
                )
            );
        }

        public boolean intersects(Box box) {
            // Touching counts as a hit, because the test uses ≤.
            return segmentBoxDistanceSquared(start, end, box) <= radius * radius;
        }
    }

    private NativeCollisionGeometry() {
    }

    /**
     * Splits t in [0,1] wherever the segment crosses a box face plane, then finds the exact
     * minimum of the squared distance on each piece.
     */
    public static double segmentBoxDistanceSquared(Point start, Point end, Box box) {
        ArrayList<Double> times = new ArrayList<>();
        times.add(0.0);
        times.add(1.0);
        for (int axis = 0; axis < 3; axis++) {
            double delta = end.coordinate(axis) - start.coordinate(axis);
            // When a coordinate does not change along the segment, that axis crosses no plane, and
            // skipping it avoids dividing by zero.
            if (delta == 0.0) continue;
            for (double planeCoordinate : new double[] {box.min.coordinate(axis), box.max.coordinate(axis)}) {
                double time = (planeCoordinate - start.coordinate(axis)) / delta;
                // Only interior crossings are added, since 0 and 1 are already present. Duplicate
                // times make zero-width pieces that just re-check the same point.
                if (time > 0.0 && time < 1.0) times.add(time);
            }
        }
        Collections.sort(times);

        double best = Double.POSITIVE_INFINITY;
        // Within one piece each axis stays below, inside or above the box, so the squared distance
        // is a quadratic in t. The midpoint tells which case each axis is in.
        for (int index = 0; index < times.size() - 1; index++) {
            double a = times.get(index);
            double b = times.get(index + 1);
            double mid = (a + b) / 2.0;
            best = Math.min(best, Math.min(distanceAt(start, end, box, a), distanceAt(start, end, box, b)));

            // For the axes that lie outside, quadraticTerm sums delta² and linearTerm sums
            // delta·(origin − clamped). The derivative of the distance is zero at
            // −linearTerm/quadraticTerm.
            double quadraticTerm = 0.0;
            double linearTerm = 0.0;
            for (int axis = 0; axis < 3; axis++) {
                double origin = start.coordinate(axis);
                double delta = end.coordinate(axis) - origin;
                double coordinate = origin + delta * mid;
                double clamped;
                if (coordinate < box.min.coordinate(axis)) {
                    clamped = box.min.coordinate(axis);
                } else if (coordinate > box.max.coordinate(axis)) {
                    clamped = box.max.coordinate(axis);
                } else {
                    continue;
                }
                quadraticTerm += delta * delta;
                linearTerm += delta * (origin - clamped);
            }
            // A zero quadraticTerm means the distance is constant over the piece, so the endpoint
            // checks already give it. For example, (−2,2,0)→(2,2,0) against [−1,1]³ on [0.25,0.75]
            // is outside only in y, where delta is 0, and gives a distance of 1.
            if (quadraticTerm > 0.0) {
                double value = -linearTerm / quadraticTerm;
                // The vertex is clamped into [a,b] so the minimum stays inside this piece.
                double time = Math.max(a, Math.min(b, value));
                best = Math.min(best, distanceAt(start, end, box, time));
            }
        }
        return best;
    }

    private static double distanceAt(Point start, Point end, Box box, double time) {
        double sum = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            double coordinate = start.coordinate(axis)
                + time * (end.coordinate(axis) - start.coordinate(axis));
            // Inside the box both terms are ≤ 0, so the overhang is 0. With box [−1,1] and a
            // coordinate of 3, the overhang is 2.
            double overhang = Math.max(
                box.min.coordinate(axis) - coordinate,
                Math.max(0.0, coordinate - box.max.coordinate(axis))
            );
            sum += overhang * overhang;
        }
        return sum;
    }

    public static double uniformScale(double[] matrix) {
        if (matrix == null || matrix.length != 16) {
            throw new IllegalArgumentException("Expected column-major matrix");
        }
        for (double value : matrix) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite matrix");
        }
        // The bottom row at indices 3, 7, 11 and 15 must be 0, 0, 0, 1, which means no projection.
        if (matrix[3] != 0.0 || matrix[7] != 0.0
            || matrix[11] != 0.0 || matrix[15] != 1.0) {
            throw new IllegalArgumentException("Expected affine matrix");
        }
        // The scale is the squared length of the first column.
        double scale = 0.0;
        for (int column = 0; column < 3; column++) {
            scale += matrix[column] * matrix[column];
        }
        if (scale <= 0.0 || !Double.isFinite(scale)) {
            throw new IllegalArgumentException("Collapsed/overflowed collision bone");
        }
        // Despite the names row and column, both indices pick columns, since matrix[k*4+component]
        // is column k. Every column must have squared length scale, and distinct columns must be
        // orthogonal, within scale·1e-5. diag(2,2,2) returns 2, while diag(2,3,2) fails with 9
        // against 4.
        for (int row = 0; row < 3; row++) {
            for (int column = row; column < 3; column++) {
                double dot = 0.0;
                for (int component = 0; component < 3; component++) {
                    dot += matrix[row * 4 + component] * matrix[column * 4 + component];
                }
                double expected = row == column ? scale : 0.0;
                if (!Double.isFinite(dot) || Math.abs(dot - expected) > scale * 1.0e-5) {
                    throw new IllegalArgumentException(
                        "Nonuniform scale/shear needs ellipsoid collision support"
                    );
                }
            }
        }
        return Math.sqrt(scale);
    }

    /**
     * Applies the upper 3×4 part, translation included, without checking the matrix;
     * NativeCollisionAsset runs uniformScale on each matrix before this.
     */
    public static Point transform(Point point, double[] matrix) {
        return new Point(
            matrix[0] * point.x + matrix[4] * point.y + matrix[8] * point.z + matrix[12],
            matrix[1] * point.x + matrix[5] * point.y + matrix[9] * point.z + matrix[13],
            matrix[2] * point.x + matrix[6] * point.y + matrix[10] * point.z + matrix[14]
        );
    }
}
