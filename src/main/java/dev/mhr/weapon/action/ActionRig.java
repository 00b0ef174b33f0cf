/*
 * Samples an exported clip at a fractional frame and poses the hunter rig from it. solve
 * interpolates the body, spine and weapon rotations, optionally mirrors them left for right, and
 * hands them to CurvedHunterRig.solve. It then places each weapon relative to its hand by blending
 * the authored grip position toward the hand. sourcePosition turns an authored socket vector into
 * a world position through the chest.
 */
package dev.mhr.weapon.action;

import dev.mhr.animation.CurvedHunterRig;
import dev.mhr.animation.HunterRig;
import dev.mhr.animation.PoseSampling;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Samples exported native motion by fractional frame and socket transfer. */
public final class ActionRig {

	private static Quaternionf quat(float[] value) {
		return new Quaternionf(value[0], value[1], value[2], value[3]).normalize();
	}

	private static Quaternionf sample(float[][] channel, float frame) {
		int lower = (int) frame;
		int upper = Math.min(channel.length - 1, lower + 1);
		// The upper index stops at the last frame, so a frame at or past the end holds the final
		// sample.
		return quat(channel[lower]).slerp(quat(channel[upper]), frame - lower).normalize();
	}

	private static Quaternionf mirror(Quaternionf value) {
		// Reflecting across the plane normal to X keeps x and negates y and z. The quaternion is
		// changed in place and also returned.
		return value.set(value.x, -value.y, -value.z, value.w);
	}

	public static CurvedHunterRig.Result solve(
			ActionMotion.Clip clip,
			float tick,
			HunterRig.Geometry geometry,
			WeaponBindings.Binding binding,
			boolean locomotion,
			Quaternionf motionFacing,
			boolean reverse,
			boolean dualBlades,
			boolean mirrored
	) {
		float frame = PoseSampling.frame(tick, clip.duration(), clip.frames().length,
				clip.loop());
		int lower = (int) frame;
		int upper = Math.min(clip.frames().length - 1, lower + 1);
		float transition = frame - lower;
		// Index pairs 2/3, 4/5, 6/7 and 8/9 are swapped when mirrored, so each paired channel
		// reads its partner; 0, 1 and 10 keep their own index.
		var bodyMap = new int[] {0, 1, 3, 2, 5, 4, 7, 6, 9, 8, 10};
		var bodySample = new Quaternionf[11];
		for (int joint = 0; joint < bodySample.length; joint++) {
			int source = mirrored ? bodyMap[joint] : joint;
			bodySample[joint] = quat(clip.frames()[lower][source]).slerp(
					quat(clip.frames()[upper][source]), transition
			);
			if (mirrored)
				mirror(bodySample[joint]);
		}
		var spineSample = new Quaternionf[3];
		for (int joint = 0; joint < 3; joint++) {
			spineSample[joint] = quat(clip.spine()[lower][joint]).slerp(
					quat(clip.spine()[upper][joint]), transition
			);
			if (mirrored)
				mirror(spineSample[joint]);
		}
		var right = sample(clip.rightWeapon(), frame).mul(binding.basis());
		var left = dualBlades
				? sample(clip.leftWeapon(), frame).mul(binding.basis())
				: new Quaternionf(right);
		if (mirrored) {
			var previousRight = mirror(new Quaternionf(right));
			var previousLeft = mirror(new Quaternionf(left));
			right = previousLeft;
			left = previousRight;
			// With a single weapon, left is a copy of right, so after swapping both get a half
			// turn about Y.
			if (!dualBlades) {
				right.rotateY((float) Math.PI);
				left.rotateY((float) Math.PI);
			}
		}
		float groundedAuthoredContact=0f;
		// The support weight is linearly interpolated. For example, 0.2 and 0.6 with transition
		// 0.25 give 0.3. It stays 0 for dual blades and for sources whose name contains
		// "LongSword".
		if(!dualBlades&&!clip.source().contains("LongSword"))
		{
			groundedAuthoredContact=clip.support()[lower]*(1-transition)+
					clip.support()[upper]*transition;
		}
		var result = CurvedHunterRig.solve(bodySample, spineSample, motionFacing,
				geometry, locomotion, left, right,
				groundedAuthoredContact,
				new Vector3f(binding.support()).sub(binding.grip()).mul(binding.scale()),
				mirrored);
		for (boolean authoredLeft : new boolean[]{false, true}) {
			var hand = authoredLeft ? "left" : "right";
			var source = authoredLeft != mirrored ? "left" : "right";
			var socket = clip.sockets().get(source);
			// A single weapon is placed only once: on the right hand from the right socket when
			// unmirrored, and on the left hand from the right socket when mirrored. Dual blades
			// place both hands.
			if(dualBlades||authoredLeft==mirrored) {
				var nativeGrip = sourcePosition(clip, socket.grip(), frame, mirrored, result);
				// reverse leaves the authored grip (weight 0). Without sourceAttachment the weapon
				// sits fully on the hand (weight 1). Otherwise the contact channel decides the
				// blend.
				float attached = reverse ? 0f : clip.sourceAttachment()
						? socket.contact()[lower] * (1f - transition)
						+ socket.contact()[upper] * transition
						: 1f;
				nativeGrip.lerp(result.world().position(hand + "_hand"), attached);
				// The weapon is stored in its hand's local space by inverting the hand's world
				// matrix; the final solve then carries it through the rig.
				result.pose().position(hand + "_weapon",
						result.world().matrix(hand + "_hand")
								.invert().transformPosition(nativeGrip));
			}
		}
		return new CurvedHunterRig.Result(
				result.pose(), result.pose().solve(), result.torso(), result.joints()
		);
	}
	/**
	 * Interpolates the local vector and the third spine rotation at the same fraction. It undoes
	 * that spine rotation, flips x when mirrored, and maps the result through the chest's solved
	 * world matrix.
	 */
	public static Vector3f sourcePosition(ActionMotion.Clip clip, float[][] local, float frame, boolean mirrored, CurvedHunterRig.Result result) {
		int a = (int) frame;
		int b = Math.min(local.length - 1, a + 1);
		var value = new Vector3f(local[a])
				.lerp(new Vector3f(local[b]), frame - a);
		var spine = quat(clip.spine()[a][2]).slerp(quat(clip.spine()[b][2]), frame - a);
		spine.conjugate().transform(value);
		if (mirrored)
			value.x = -value.x;
		return result.world().matrix("chest")
				.transformPosition(value);
	}
	private ActionRig() {
	}
}
