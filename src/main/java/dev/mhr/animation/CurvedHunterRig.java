/*
 * Poses the hunter skeleton from ten legacy body channels and a three-part spine, bending forearms
 * and calves along arcs instead of hard hinges. solve turns the four bend channels into
 * CurvedJoint shapes and lets HunterRig.adapt build the base pose. It then rewrites the torso from
 * a CurvedTorso and can run two-handed grip IK, aim weapons, plant feet and lift the root onto the
 * ground. The Arm helper does the arm IK by bisecting the bend angle and swinging the upper arm,
 * and reach reuses it on an existing Result. Each stage calls pose.solve() again, so later stages
 * read world transforms that include earlier edits.
 */
package dev.mhr.animation;

import java.util.Arrays;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Curve deformation followed by animation-owned anatomical IK. */
public final class CurvedHunterRig {
    /**
     * The joints are the four bend shapes in BENDS order, which the floor test and reach read
     * back.
     */
    public record Result(SkeletonPose pose, SkeletonPose.WorldPose world, CurvedTorso torso,
            CurvedJoint[] joints) {}

    /**
     * input needs at least ten channels, indexed like HunterRig.PARTS for 0 to 5 and BENDS for 6
     * to 9; spine holds pelvis, waist and chest. A contact above 0 with a non-null gripOffset
     * enables the two-handed grip stage.
     */
    public static Result solve(Quaternionf[] input, Quaternionf[] spine, Quaternionf facing,
            HunterRig.Geometry geometry, boolean grounded, Quaternionf leftWeapon,
            Quaternionf rightWeapon, float contact, Vector3f gripOffset, boolean mainLeft) {
        // Channels are copied so the bend clamping below never alters the caller's array.
        Quaternionf[] source = new Quaternionf[input.length];
        for (int i = 0; i < source.length; i++) source[i] = new Quaternionf(input[i]);
        CurvedJoint[] joints = new CurvedJoint[4];
        // Each bend channel (6 to 9) is replaced by its CurvedJoint rotation, which drops twist
        // about the limb and caps the angle, so the base pose and the curve agree.
        for (int i = 2; i < 6; i++) {
            joints[i - 2] = CurvedJoint.of(source[i + 4], i, geometry.slim());
            source[i + 4] = joints[i - 2].rotation;
        }
        CurvedTorso torso = new CurvedTorso(spine[0], spine[1], spine[2]);
        SkeletonPose pose = HunterRig.adapt(source, facing, geometry, leftWeapon, rightWeapon);
        // The spine bone sits at sample 12 of 24, the curve's midpoint at y 6; the chest position
        // and rotation are the step from sample 12 to end sample 24, expressed in the spine's
        // frame.
        pose.rotation("pelvis", spine[0]).position("spine", torso.centers[12])
            .rotation("spine", torso.rotations[12]);
        pose.position("chest", new Quaternionf(torso.rotations[12]).conjugate()
            .transform(new Vector3f(torso.centers[24]).sub(torso.centers[12])));
        pose.rotation("chest", new Quaternionf(torso.rotations[12]).conjugate()
            .mul(torso.rotations[24]));
        // Source channels are absolute, so the head and arms are made relative to the chest
        // (spine[2]) and the legs to the pelvis (spine[0]); each bend bone moves to its joint
        // anchor.
        pose.rotation("head", new Quaternionf(spine[2]).conjugate().mul(source[0]));
        for (int i = 2; i < 6; i++) pose.rotation(HunterRig.PARTS[i],
                new Quaternionf(spine[i < 4 ? 2 : 0]).conjugate().mul(source[i]))
            .position(HunterRig.BENDS[i - 2], joints[i - 2].anchor);
        SkeletonPose.WorldPose world = pose.solve();

        // Two-handed grip: the main-hand target must be reachable by the main arm, and the
        // weapon's grip offset from it must stay reachable by the other arm.
        if (contact > 0 && gripOffset != null) {
            String main = mainLeft ? "left" : "right", other = mainLeft ? "right" : "left";
            int mi = mainLeft ? 2 : 3, oi = mainLeft ? 3 : 2;
            Arm primary = new Arm(mi, main, source, world, geometry);
            Arm secondary = new Arm(oi, other, source, world, geometry);
            // offset runs from the main hand to the support hand: the grip offset turned by facing
            // times the main weapon rotation.
            Quaternionf weaponRot = new Quaternionf(facing).mul(mainLeft ? leftWeapon : rightWeapon);
            Vector3f offset = weaponRot.transform(new Vector3f(gripOffset));
            Vector3f original = world.position(main + "_hand"), target = new Vector3f(original);
            // The support hand lands at target plus offset, so keeping it inside the other arm's
            // range is the same as keeping target inside that range around its shoulder minus
            // offset.
            Vector3f supportBase = new Vector3f(secondary.shoulder).sub(offset);
            Vector3f previous = new Vector3f();
            // Alternating projections onto the two spherical shells, at most 64 rounds, ending
            // once a round moves target by less than 1e-5 units (squared 1e-10).
            for (int i = 0; i < 64; i++) {
                previous.set(target);
                project(target, primary.shoulder, primary.min, primary.max);
                project(target, supportBase, secondary.min, secondary.max);
                if (previous.distanceSquared(target) < 1.0e-10f) break;
            }
            // A contact below 1 pulls the main hand back toward its animated spot; contact .25
            // moves it three quarters of the way back to the original.
            target.lerp(original, 1 - contact);
            // The support hand blends from its own animated position toward the grip by contact.
            Vector3f support = world.position(other + "_hand").lerp(new Vector3f(target).add(offset), contact);
            primary.apply(target, pose, joints, world);
            secondary.apply(support, pose, joints, world);
            world = pose.solve();
        }
        // Each weapon bone gets a local rotation that undoes its hand's world rotation, so the
        // weapon ends at facing times its weapon rotation however the arm moved; null weapons are
        // skipped.
        for (boolean left : new boolean[] {true, false}) {
            Quaternionf weapon = left ? leftWeapon : rightWeapon;
            if (weapon == null) continue;
            String prefix = left ? "left" : "right";
            pose.rotation(prefix + "_weapon", world.rotation(prefix + "_hand").conjugate()
                .mul(new Quaternionf(facing).mul(weapon)));
        }
        world = pose.solve();
        // Grounded poses plant the feet, then sample every part's box through the same deformation
        // and move the root against the largest world y found.
        if (grounded) {
            plantFeet(pose, world, joints);
            float floor = -100;
            for (int part = 0; part < 6; part++) {
                Vector3f position = world.position(part == 1 ? "pelvis" : HunterRig.PARTS[part]);
                Quaternionf rotation = world.rotation(part == 1 ? "pelvis" : HunterRig.PARTS[part]);
                // These bounds match the limb boxes given to CurvedJoint.of; part 0 is the head (x
                // and z ±4, y -8 to 0) and part 1 the torso, whose points are bent by CurvedTorso.
                float minX = part < 2 ? -4 : part == 2 ? -1 : part == 3 ? (geometry.slim() ? -2 : -3) : -2;
                float maxX = part < 2 ? 4 : part == 2 ? (geometry.slim() ? 2 : 3)
                        : part == 3 ? 1 : 2, minY = part == 0 ? -8 : part < 4 && part > 1 ? -2 : 0,
                    maxY = part == 0 ? 0 : part < 4 && part > 1 ? 10 : 12,
                    depth = part == 0 ? 4 : 2;
                // Edges are sampled every .5 in y at the four x/z corners, so curved sections are
                // probed along their length; the 1e-3 slack keeps maxY itself in the loop despite
                // float stepping.
                for (float y = minY; y <= maxY + 1.0e-3; y += .5f)
                    for (float x : new float[] {minX, maxX})
                        for (float z : new float[] {-depth, depth}) {
                            Vector3f cube = new Vector3f(x, y, z);
                            if (part == 1) cube = torso.point(cube);
                            else if (part >= 2) cube = joints[part - 2].point(cube);
                            floor = Math.max(floor, rotation.transform(cube).add(position).y);
                        }
            }
            // Root height is 24 minus the largest sampled y, so a largest y of 20 gives a root y
            // of 4.
            pose.position("root", new Vector3f(0, 24 - floor, 0));
            world = pose.solve();
        }
        return new Result(pose, world, torso, joints);
    }

    /**
     * Flattens each sole by how close its foot sits to the foot with the larger y; it mutates the
     * calf joints in place and rewrites the foot bones.
     */
    private static void plantFeet(SkeletonPose pose, SkeletonPose.WorldPose world, CurvedJoint[] joints) {
        // Skipped when the pelvis's local y axis has a world y below .25, so a body tipped far
        // over keeps its feet as animated.
        if (world.rotation("pelvis").transform(new Vector3f(0, 1, 0)).y < .25f) return;
        float leftHeight = world.position("left_foot").y, rightHeight = world.position("right_foot").y;
        float floor = Math.max(leftHeight, rightHeight);
        for (int i = 0; i < 2; i++) {
            String side = i == 0 ? "left" : "right";
            Quaternionf upper = world.rotation(side + "_thigh");
            Quaternionf calf = new Quaternionf(upper).mul(joints[i + 2].rotation);
            float upright = calf.transform(new Vector3f(0, 1, 0)).y;
            // lowest adds twice the vertical spread of the calf's x and z axes to the foot height,
            // the drop of a corner of a footprint two units out when the calf tilts; gap is how
            // far that falls short of floor.
            float lowest = (i == 0 ? leftHeight : rightHeight)
                + 2 * (Math.abs(calf.transform(new Vector3f(1, 0, 0)).y)
                + Math.abs(calf.transform(new Vector3f(0, 0, 1)).y));
            float gap = floor - lowest;
            // The first smooth argument runs from 0 at gap .5 to 1 at gap 2, so support drops as
            // the foot rises from the reference. The second runs 0 to 1 as the calf's up component
            // goes from -.1 to .2.
            float support = 1 - PoseSampling.smooth((gap - .5f) / 1.5f);
            support *= PoseSampling.smooth((upright + .1f) / .3f);
            // plant stores a sole rotation on the joint, and the foot bone then gets that rotation
            // relative to the calf bend.
            joints[i + 2].plant(upper, support);
            pose.rotation(side + "_foot", new Quaternionf(joints[i + 2].rotation).conjugate()
                .mul(joints[i + 2].soleRotation()));
        }
    }

    /**
     * Moves vector along its ray from origin so the distance lies inside (min, max) by a 1e-5
     * margin; origin 0, vector (10,0,0) and max 8 give (8 - 1e-5, 0, 0). A vector within 1e-8 of
     * origin has no direction and is left alone.
     */
    private static void project(Vector3f vector, Vector3f origin, float min, float max) {
        Vector3f delta = new Vector3f(vector).sub(origin);
        float length = delta.length();
        if (length > 1.0e-8f) vector.set(origin).fma(Math.max(min + 1.0e-5f, Math.min(max - 1.0e-5f,
            length)) / length, delta);
    }

    /**
     * Re-aims one arm of an existing Result at a clamped world target. The pose is copied, but the
     * joints array is a shallow clone, so unchanged CurvedJoint objects are shared with source.
     */
    public static Result reach(Result source, HunterRig.Geometry geometry, boolean left, Vector3f target) {
        int part = left ? 2 : 3; String side = left ? "left" : "right";
        // Arm reads only the bend channel input[part + 4], so every other entry stays identity.
        Quaternionf[] rotations = new Quaternionf[10]; Arrays.setAll(rotations, i -> new Quaternionf());
        rotations[part + 4] = source.joints[part - 2].rotation;
        Arm arm = new Arm(part, side, rotations, source.world, geometry);
        Vector3f clamped = new Vector3f(target); project(clamped, arm.shoulder, arm.min, arm.max);
        SkeletonPose pose = source.pose.copy(); CurvedJoint[] joints = source.joints.clone();
        arm.apply(clamped, pose, joints, source.world);
        return new Result(pose, pose.solve(), source.torso, joints);
    }

    /**
     * Arm IK helper: the upper arm's world origin and rotation come from a solved pose and the
     * bend axis from the current bend channel; only the bend angle and the upper-arm swing vary.
     */
    private static final class Arm {
        final int index; final String side; final Vector3f shoulder, hand, axis, cross;
        final Quaternionf initial; final boolean slim; final float min, max, limit, radius;
        Arm(int index, String side, Quaternionf[] input, SkeletonPose.WorldPose world, HunterRig.Geometry geometry) {
            this.index = index; this.side = side; slim = geometry.slim();
            shoulder = world.position(HunterRig.PARTS[index]);
            initial = world.rotation(HunterRig.PARTS[index]);
            // hand is a palm point given relative to the hinge height, so end() maps it the way
            // rawPoint maps points past the arc.
            hand = new Vector3f(geometry.palmX(index == 2), 5, 0);
            CurvedJoint base = CurvedJoint.of(input[index + 4], index, slim);
            axis = base.axis; cross = base.cross; radius = base.radius;
            // limit is the largest angle CurvedJoint allows for this arm, found by asking for a
            // half turn about the axis; max is the reach with the arm straight and min the reach
            // fully bent.
            limit = CurvedJoint.of(new Quaternionf().rotationAxis(3.1415927F, axis), index, slim).angle;
            max = end(0).length(); min = end(limit).length();
        }
        CurvedJoint joint(float angle) { return CurvedJoint.of(new Quaternionf().rotationAxis(angle, axis),
            index, slim); }
        Vector3f end(float angle) {
            CurvedJoint joint = joint(angle);
            return joint.rotation.transform(new Vector3f(hand)).add(joint.anchor);
        }
        /**
         * Writes out in closed form the squared distance from the upper-arm origin to the palm,
         * with hinge 4 built in, so the bisection builds no joints.
         */
        float lengthSquared(float angle) {
            float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle), arc = radius * angle;
            float relativeY = hand.y - arc / 2;
            float x = hand.x * cos - axis.z * relativeY * sin + axis.x * axis.x * hand.x * (1 - cos)
                + cross.x * radius * (1 - cos);
            float y = relativeY * cos + axis.z * hand.x * sin + 4 - arc / 2 + radius * sin;
            float z = axis.x * relativeY * sin + axis.z * axis.x * hand.x * (1 - cos)
                + cross.z * radius * (1 - cos);
            return x * x + y * y + z * z;
        }
        void apply(Vector3f target, SkeletonPose pose, CurvedJoint[] joints, SkeletonPose.WorldPose world) {
            Vector3f offset = new Vector3f(target).sub(shoulder);
            if (offset.lengthSquared() < 1.0e-10) return;
            // Bisects [0, limit] for 25 rounds, treating reach as shrinking as the bend grows: too
            // long means bend more. A limit of 2.44 rad narrows to about 7e-8.
            float low = 0, high = limit, distance = offset.lengthSquared();
            for (int i = 0; i < 25; i++) {
                float mid = (low + high) / 2;
                if (lengthSquared(mid) > distance) low = mid; else high = mid;
            }
            CurvedJoint joint = joint((low + high) / 2);
            // before is the shoulder-to-palm direction for the new bend under the current
            // upper-arm rotation; swing is the shortest turn taking it onto the direction to the
            // target, applied on top of initial.
            Vector3f before = initial.transform(end(joint.angle));
            Quaternionf swing = new Quaternionf().rotationTo(before.normalize(),
                new Vector3f(offset).normalize());
            Quaternionf world0 = swing.mul(initial);
            // The upper arm's local rotation is taken under the shoulder bone's world rotation.
            pose.rotation(HunterRig.PARTS[index], world.rotation(side + "_shoulder").conjugate().mul(world0));
            pose.rotation(HunterRig.BENDS[index - 2], joint.rotation)
                .position(HunterRig.BENDS[index - 2], joint.anchor);
            // Storing the joint lets the Result carry the new bend shape.
            joints[index - 2] = joint;
        }
    }

    private CurvedHunterRig() {
    }
}
