/*
 * Places hunting weapons on the rig for drawing and sheathing. mount builds a chest-space
 * transform from the ActionRules carry entry, mirrored for the chosen side, and world carries it
 * through the rig's chest. transfer blends each weapon between that mount and the hand bone over
 * time, moving the hand with CurvedHunterRig.reach before re-attaching the weapon to it. Kinds
 * without a carry rule are returned unchanged by transfer and rejected by mount.
 */
package dev.mhr.weapon.action;

import dev.mhr.animation.CurvedHunterRig;
import dev.mhr.animation.HunterRig;
import dev.mhr.weapon.HuntingWeaponItem;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Weapon carry mounts in chest space and the hand transfer during draw and sheathe. */
public final class ActionCarry {
    public record Transform(Vector3f position, Quaternionf rotation) {}

    public static boolean supported(HuntingWeaponItem.Kind kind) { return ActionRules.carry(kind.catalogKey()) != null; }

    public static Transform mount(HuntingWeaponItem.Kind kind, boolean left) {
        // Left is +1 and right -1: the x offset and the Z rotation are mirrored, and the right
        // side also gets a half turn about Y.
        float side = left ? 1f : -1f;
        ActionRules.Carry rule = ActionRules.carry(kind.catalogKey());
        if (rule == null) throw new IllegalArgumentException("No target carry mount for " + kind);
        Vector3f p = new Vector3f(rule.position());
        p.x *= side;
        Quaternionf rotation = new Quaternionf().rotationZ(side * rule.angleDegrees() * Mth.DEG_TO_RAD)
                .rotateY(left ? 0f : (float) Math.PI);
        return new Transform(p, rotation);
    }

    public static Transform world(CurvedHunterRig.Result rig, Transform local) {
        return new Transform(rig.world().matrix("chest").transformPosition(new Vector3f(local.position)),
                rig.world().rotation("chest").mul(local.rotation));
    }

    /**
     * Smoothstep: 0 at or below lower, 1 at or above upper, 3t²-2t³ between; with bounds 0 and 1,
     * value 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float lower, float upper, float value) {
        float t = Mth.m_14036_((value - lower) / (upper - lower), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    /**
     * handle holds the lower and upper bounds as its first two elements.
     */
    private static float smooth(float[] handle, float value) { return smooth(handle[0], handle[1], value); }

    /** Moves the weapon between its carry mount and the hand while drawing or sheathing. */
    public static CurvedHunterRig.Result transfer(CurvedHunterRig.Result rig,
                                                  HunterRig.Geometry geometry,
                                                  HuntingWeaponItem.Kind kind, boolean mainLeft,
                                                  String key, float time) {
        if (!supported(kind) || (!key.equals("draw") && !key.equals("sheathe"))) return rig;
        ActionRules.Carry rule = ActionRules.carry(kind.catalogKey());
        boolean draw = key.equals("draw");
        // seat is how far the weapon has moved from the mount to the hand, and reach is how far
        // the hand has moved toward the weapon. Sheathing uses 1 minus its own curves, so it runs
        // the same path in reverse.
        float seat = draw ? smooth(rule.drawHand(), time) : 1f - smooth(rule.sheatheHand(), time);
        float reach = draw ? smooth(rule.reachIn(), time) : 1f - smooth(rule.reachOut(), time);
        for (boolean left : new boolean[] {false, true}) {
            // Dual blades process both sides; other kinds only the side given by mainLeft.
            if (kind != HuntingWeaponItem.Kind.DUAL_BLADE && left != mainLeft) continue;
            String side = left ? "left" : "right";
            Transform local = mount(kind, left);
            Transform back = world(rig, local);
            Quaternionf rotation = new Quaternionf(back.rotation);
            Vector3f grip = new Vector3f(back.position);
            // Axial weapons first slide along the mount's local -Y by liftPixels (escape), then
            // blend position and rotation toward the hand (align), both driven by raw time rather
            // than seat.
            if (rule.axial()) {
                float axial = draw ? time : 1f - time;
                float escape = smooth(rule.lift(), axial);
                float align = smooth(rule.free(), axial);
                grip.add(back.rotation.transform(new Vector3f(0f, -rule.liftPixels() * escape, 0f)))
                        .lerp(rig.world().position(side + "_hand"), align);
                rotation.slerp(rig.world().rotation(side + "_weapon"), align);
            } else {
                rotation.slerp(rig.world().rotation(side + "_weapon"), seat);
                grip.lerp(rig.world().position(side + "_hand"), seat);
            }
            // The target starts at the current hand and moves toward the grip by reach, so reach 1
            // puts it on the grip.
            Vector3f target = rig.world().position(side + "_hand").lerp(grip, reach);
            // Pull the hand toward the grip before attaching the weapon to it.
            rig = CurvedHunterRig.reach(rig, geometry, left, target);
            // Once the hand has fully arrived and the weapon has left the mount, the grip snaps to
            // the solved hand so the weapon sits exactly in it.
            if (reach > 0.999f && seat > 0.001f) grip = rig.world().position(side + "_hand");
            // The weapon is stored relative to the hand: its world position goes through the
            // inverted hand matrix, and its rotation is premultiplied by the conjugate hand
            // rotation.
            rig.pose().position(side + "_weapon", rig.world().matrix(side + "_hand").invert().transformPosition(grip));
            rig.pose().rotation(side + "_weapon", rig.world().rotation(side + "_hand").conjugate().mul(rotation));
            // Re-solving after each side means the second side reads world transforms that already
            // include the first side's changes.
            rig = new CurvedHunterRig.Result(rig.pose(), rig.pose().solve(), rig.torso(), rig.joints());
        }
        return rig;
    }

    private ActionCarry() {}
}
