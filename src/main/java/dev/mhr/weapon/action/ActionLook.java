/*
 * Turns the head toward a yaw/pitch aim on top of an already solved hunter rig. apply scales the
 * blend by trackingWeight, slerps the head's world rotation toward target, moves the result into
 * the neck frame and runs it through constrain. It writes the pose and re-solves only when the
 * head actually moves. target and constrain share the ±75° yaw and ±65° pitch bounds, and
 * constrain also bounds roll to ±40°.
 */
package dev.mhr.weapon.action;

import dev.mhr.animation.CurvedHunterRig;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The authored aiming head joint with anatomic saturation. */
public final class ActionLook {

	public static CurvedHunterRig.Result apply(
			CurvedHunterRig.Result rig,
			float yawDegrees,
			float pitchDegrees,
			float alpha
	) {
		var neck = rig.world().rotation("neck");
		// The weight falls off as the aim swings far past the neck's forward axis, so a look over
		// the shoulder fades out instead of snapping.
		alpha *= trackingWeight(neck, yawDegrees);
		var original = rig.world().rotation("head");
		var target = new Quaternionf(original);
		if (alpha > 0) {
			target.slerp(target(neck, yawDegrees, pitchDegrees), Mth.m_14036_(alpha, 0f, 1f));
		}
		// The neck-relative rotation is conjugate(neck) * head, so constrain measures its limits
		// against the neck rather than the world.
		var local = new Quaternionf(neck).conjugate().mul(target);
		local = constrain(local);
		var constrained = new Quaternionf(neck).mul(local);
		// q and -q are the same rotation, hence the absolute dot. When the change is this small,
		// the original rig is returned and no re-solve is done.
		if (Math.abs(constrained.dot(original)) > 0.9999999f) return rig;
		// The pose stores the head in neck-local space, so local is written rather than
		// constrained.
		rig.pose().rotation("head", local);
		return new CurvedHunterRig.Result(rig.pose(), rig.pose().solve(), rig.torso(), rig.joints());
	}

	public static Quaternionf constrain(Quaternionf local) {
		var forward = new Quaternionf(local).transform(
				new Vector3f(0, 0, 1));
		// This is a swing-twist split: yaw and pitch come from where local +Z points. For example,
		// forward (1,0,1)/√2 gives a yaw of 45°. The remaining twist about that axis gives the
		// roll.
		var yaw = (float) Math.atan2(forward.x, forward.z);
		var pitch = -(float) Math.asin(Mth.m_14036_(forward.y, -1f, 1f));
		var swing = new Quaternionf().rotationYXZ(yaw, pitch, 0);
		var twist = new Quaternionf(swing).conjugate().mul(local);
		var roll = 2f * (float) Math.atan2(twist.z, twist.w);
		roll = Mth.m_14177_(roll * 57.295776F) * 0.017453292F;
		var yawLimited = Mth.m_14036_(yaw, -(float) Math.toRadians(75), (float) Math.toRadians(75));
		var pitchLimited = Mth.m_14036_(pitch,	-(float) Math.toRadians(65), (float) Math.toRadians(65));
		var rollLimited = Mth.m_14036_(roll, -(float) Math.toRadians(40), (float) Math.toRadians(40));
		// Input within all three bounds is returned as is. Otherwise the rotation is rebuilt from
		// the bounded angles in the same YXZ order used for the swing.
		return yawLimited == yaw && pitchLimited == pitch && rollLimited == roll
				? local
				: new Quaternionf().rotationYXZ(yawLimited, pitchLimited, rollLimited);
	}

	public static float trackingWeight(Quaternionf neckWorld, float yawDegrees) {
		var neckDirection = new Quaternionf(neckWorld).conjugate()
				.mul(new Quaternionf().rotationY(Mth.m_14177_(yawDegrees) * 0.017453292F))
				.transform(new Vector3f(0, 0, 1));
		var yawMagnitude = Math.abs((float) Math.atan2(neckDirection.x, neckDirection.z) * 57.295776F);
		// This is a smoothstep falloff between 75° and 120°. At 75° or less normalized is 0 and
		// the weight is 1. At 97.5° normalized is 0.5, the smoothstep is 0.5 and the weight is
		// 0.5. At 120° or more the weight is 0.
		var normalized = Mth.m_14036_((yawMagnitude - 75f) / 45f, 0f, 1f);
		return 1f - normalized * normalized * (3f - 2f * normalized);
	}

	public static Quaternionf target(Quaternionf neckWorld, float yawDegrees, float pitchDegrees) {
		var yaw = Mth.m_14177_(yawDegrees) * 0.017453292F;
		var pitch = Mth.m_14036_(pitchDegrees, -65f, 65f) * 0.017453292F;
		var target = new Quaternionf().rotationYXZ(yaw, pitch, 0);
		var direction = new Quaternionf(neckWorld).conjugate().mul(target)
				.transform(new Vector3f(0, 0, 1));
		var localYaw = (float) Math.atan2(direction.x, direction.z) * 57.295776F;
		var localPitch = -(float) Math.asin(Mth.m_14036_(direction.y, -1f, 1f)) * 57.295776F;
		// Inside the neck-relative limits the world aim is returned unchanged. Otherwise the local
		// angles are bounded and turned back into a world rotation by neck * local.
		if (Math.abs(localYaw) <= 75f && Math.abs(localPitch) <= 65f) return target;
		return new Quaternionf(neckWorld).mul(new Quaternionf().rotationYXZ(
				Mth.m_14036_(localYaw, -75f, 75f) * 0.017453292F,
				Mth.m_14036_(localPitch, -65f, 65f) * 0.017453292F,
				0
		));
	}

	public static float weight(String motion, String animation) {
		return ActionRules.get(motion, animation).lookWeight();
	}

	private ActionLook() {
	}
}
