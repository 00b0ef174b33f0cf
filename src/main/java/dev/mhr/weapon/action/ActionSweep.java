/*
 * Builds a swept collision shape for a player's current move by solving the hunter pose at five
 * points across the last tick, turning each pose into a world-space segment and linking
 * consecutive samples. Sweep.contact then tests one victim against that shape. It draws on
 * WeaponBindings, ActionMotion and ActionRig for the pose, and on the state's age, yaw and root
 * motion to place each sample.
 */
package dev.mhr.weapon.action;

import dev.mhr.animation.CurvedHunterRig;
import dev.mhr.animation.HunterRig;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.weapon.HuntingWeaponItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Swept hit volume of the current action, built from the solved hunter pose. */
public final class ActionSweep {
	public record Segment(Vec3 from, Vec3 to) {
	}

	public record Contact(int part, Vec3 point) {
	}

	public record Sweep(List<Segment> segments, double radius, AABB bounds) {
		/**
		 * Returns the hit closest to a segment's start across all segments, or null if nothing
		 * touches; CombatBody victims report the hit volume's part, others fall back to their
		 * bounding box grown by the radius, with part -1.
		 */
		public Contact contact(LivingEntity victim) {
			Contact result = null;
			double best = Double.MAX_VALUE;
			// Volumes are fetched once for the whole sweep's bounds, not per segment.
			List<CombatVolume> volumes = victim instanceof CombatBody body ? body.combatVolumes(bounds) : null;
			for (Segment segment : segments) {
				if (volumes != null) {
					for (CombatVolume volume : volumes) {
						if (volume.sweepSphere(segment.from, segment.to, radius).isPresent()) {
							Vec3 impact = volume.surfaceNear(segment.from);
							double distance = impact.m_82557_(segment.from);
							if (distance < best) {
								best = distance;
								result = new Contact(volume.part(), impact);
							}
						}
					}
					// A CombatBody never reaches the bounding-box test, even when no volume was
					// hit.
					continue;
				}
				AABB hit = victim.m_20191_().m_82400_(radius);
				// A segment starting inside the box contacts at its start point; otherwise the box
				// is clipped against the segment.
				Optional<Vec3> point = hit.m_82390_(segment.from) ? Optional.of(segment.from)
						: hit.m_82371_(segment.from, segment.to);
				if (point.isPresent()) {
					double distance = point.get().m_82557_(segment.from);
					if (distance < best) {
						best = distance;
						result = new Contact(-1, point.get());
					}
				}
			}
			return result;
		}
	}

	/**
	 * Samples five sub-tick poses across the last tick and links them into
	 * swept segments.
	 */
	public static Sweep sample(Player player, ActionState state) {
		// The held item must be a HuntingWeaponItem, or the cast throws.
		HuntingWeaponItem weapon = (HuntingWeaponItem) player.m_21205_().m_41720_();
		boolean mirror = player.m_5737_() == HumanoidArm.LEFT;
		WeaponBindings.Binding binding = WeaponBindings.get(weapon, mirror);
		ActionMotion.Clip clip = ActionMotion.server(state.weapon, state.move);
		ArrayList<Segment> segments = new ArrayList<>();
		String side = mirror ? "left" : "right";
		Vec3 previousBase = null;
		Vec3 previousTip = null;
		AABB bounds = null;
		boolean kick = state.move.equals("kick") || state.move.equals("soaring_contact");
		boolean tackle = state.move.contains("tackle");
		// Kicks and tackles use a fixed 0.4 radius and body bones instead of the weapon's.
		double radius = kick || tackle ? 0.4 : binding.radius();
		for (int index = 0; index <= 4; index++) {
			// Samples age-1, -0.75, -0.5, -0.25 and age; at age 0 the first four clamp to 0, so
			// those poses coincide.
			float age = Math.max(0.0F, state.age - 1 + index * 0.25F);
			CurvedHunterRig.Result pose = ActionRig.solve(clip, age, new HunterRig.Geometry(5.0F, -5.0F, 2.0F, false),
					binding, player.m_20096_(), new Quaternionf(), false, false, mirror);
			Vector3f pixelBase;
			Vector3f pixelTip;
			if (kick) {
				pixelBase = pose.world().position(side + "_calf");
				pixelTip = pose.world().position(side + "_foot");
			} else if (tackle) {
				pixelBase = pose.world().position("chest");
				pixelTip = pose.world().position(side + "_shoulder");
			} else {
				pixelBase = pose.world().position(side + "_weapon");
				pixelTip = pose.world().rotation(side + "_weapon")
						.transform(new Vector3f(binding.tip()).sub(binding.grip()).mul(binding.scale())).add(pixelBase);
			}
			// Offsets each sample by how far root motion at that sub-tick age lies from the
			// current age's, rotated by yaw in radians, since the player position used is the
			// current one.
			Vec3 root = state.data().root(age).m_82546_(state.data().root(state.age))
					.m_82524_(-state.yaw * 0.017453292F);
			Vec3 base = world(player, pixelBase, state.yaw).m_82549_(root);
			Vec3 tip = world(player, pixelTip, state.yaw).m_82549_(root);
			segments.add(new Segment(base, tip));
			// Each later sample adds base, tip and midpoint trails back to the previous one, so
			// five samples yield 5 + 4 × 3 = 17 segments.
			if (previousBase != null) {
				segments.add(new Segment(previousBase, base));
				segments.add(new Segment(previousTip, tip));
				segments.add(new Segment(previousBase.m_165921_(previousTip, .5), base.m_165921_(tip, .5)));
			}
			AABB step = new AABB(base, tip).m_82400_(radius);
			bounds = bounds == null ? step : bounds.m_82367_(step);
			previousBase = base;
			previousTip = tip;
		}
		return new Sweep(List.copyOf(segments), radius, bounds);
	}

	private static Vec3 world(Player player, Vector3f pixel, float yaw) {
		// Pixels become blocks: divide by 16, measure y downward from 1.5 blocks above the player,
		// negate z, then rotate by yaw.
		Vec3 local = new Vec3(pixel.x / 16.0F, 1.5 - pixel.y / 16.0F, -pixel.z / 16.0F)
				.m_82524_(-yaw * 0.017453292F);
		return player.m_20182_().m_82549_(local);
	}

	private ActionSweep() {
	}
}
