/*
 * Turns a solved hunter skeleton into humanoid model part transforms and places a held hunting
 * weapon against the posed arm. solve builds a Rig from HunterRig.adapt and, when grounded, solves
 * it a second time with the root shifted so the lowest sampled box corner sits at y = 24. apply
 * writes that rig's world rotations, positions and limb bends onto the model parts, then records
 * the entity, rig and weapon flags for that model in APPLIED. held reads that record, so it only
 * acts after apply has run for the same model and entity; clear drops the record.
 */
package dev.mhr.animation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.AttachmentTransform;
import dev.mhr.animation.HunterRig;
import dev.mhr.animation.ModelAngles;
import dev.mhr.animation.RigidJointMesh;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.LimbBend;
import dev.mhr.weapon.HuntingWeaponItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HumanoidRigRenderer {
	public record Rig(SkeletonPose pose, SkeletonPose.WorldPose world, HunterRig.Geometry geometry) {}

	public static HunterRig.Geometry geometry(HumanoidModel<?> model) {
		// Slim is chosen only for a PlayerModel whose f_102812_ part has an m_233566_() f_171406_
		// value above 2.25, so any other HumanoidModel gets slim = false.
		boolean slim = model instanceof PlayerModel && model.f_102812_.m_233566_().f_171406_ > 2.25F;
		return new HunterRig.Geometry(
			model.f_102812_.m_233566_().f_171405_,
			model.f_102811_.m_233566_().f_171405_,
			model.f_102812_.m_233566_().f_171406_,
			slim);
	}

	/** Solves the pose and, when grounded, lifts the root so the lowest box corner rests at y = 24. */
	public static Rig solve(
		Quaternionf[] ratio,
		Quaternionf body,
		HunterRig.Geometry geometry,
		boolean grounded,
		Quaternionf attackLeft,
		Quaternionf attackRight) {
		SkeletonPose pose = HunterRig.adapt(
			ratio, body, geometry, attackLeft, attackRight);
		SkeletonPose.WorldPose world = pose.solve();
		if (!grounded) return new Rig(pose, world, geometry);
		// The largest world y among the sampled corners is treated as the lowest point, and -100
		// is the starting value for that maximum.
		float lowestLocal = -100.0F;
		// Samples the six parts in HunterRig.PARTS order, and tests four corners at every y level,
		// with bits 0 and 1 of c choosing the x side and the z side.
		for (int part = 0; part < 6; part++) {
			Vector3f origin = world.position(HunterRig.PARTS[part]);
			Quaternionf rotation = world.rotation(HunterRig.PARTS[part]);
			// For parts 2 to 5 the y levels sit one unit either side of the hinge (4 for parts 2
			// and 3, 6 for parts 4 and 5) as well as at both ends, so the bend is sampled near the
			// joint.
			float[] elbows = part == 0 ? new float[]{-8.0F, 0.0F}
				: part == 1 ? new float[]{0.0F, 12.0F}
					: part < 4 ? new float[]{-2.0F, 3.0F, 4.0F, 5.0F, 10.0F}
						: new float[]{0.0F, 5.0F, 6.0F, 7.0F, 12.0F};
			// Parts 2 and 3 mirror each other and slim narrows their outer side by one unit: part
			// 2 spans -1..3, or -1..2 when slim, and part 3 spans -3..1, or -2..1.
			float x0 = part < 2 ? -4.0F : part == 2 ? -1.0F
				: part == 3 ? geometry.slim() ? -2 : -3 : -2.0F;
			float x1 = part < 2 ? 4.0F : part == 2 ? geometry.slim() ? 2 : 3
				: part == 3 ? 1.0F : 2.0F;
			float z = part == 0 ? 4.0F : 2.0F;
			for (float y : elbows) for (int c = 0; c < 4; c++) {
				Vector3f p = new Vector3f((c & 1) == 0 ? x0 : x1, y, (c & 2) == 0 ? -z : z);
				if (part >= 2) {
					float hinge = part < 4 ? 4.0F : 6.0F;
					// Corners on the hinge are counted both unbent and bent.
					if (y == hinge) lowestLocal = Math.max(lowestLocal,
						rotation.transform(new Vector3f(p)).add(origin).y);
					// The flag y >= hinge puts corners at the hinge on the bent side, and
					// ratio[part + 4] means a grounded solve reads ratio indices 6 to 9, so ratio
					// needs at least ten entries.
					RigidJointMesh.transform(p, hinge, ratio[part + 4], y >= hinge);
				}
				lowestLocal = Math.max(lowestLocal, rotation.transform(p).add(origin).y);
			}
		}
		// Example: if the greatest corner y is 22.5, the root is set to y = 1.5.
		pose.position("root", new Vector3f(0.0F, 24.0F - lowestLocal, 0.0F));
		// Solves again because the root moved; the earlier world pose still holds the ungrounded
		// positions.
		return new Rig(pose, pose.solve(), geometry);
	}

	/**
	 * Without an entry, held returns at once for this model until apply runs again.
	 */
	public static void clear(HumanoidModel<?> model) {
		APPLIED.remove(model);
	}

	public static void apply(
		HumanoidModel<?> model, net.minecraft.world.entity.LivingEntity entity,
		Rig rig, boolean armsOnly, boolean driveLeftWeapon,
		boolean driveRightWeapon, float gripWeight) {
		// The order must match HunterRig.PARTS and the index rules below: 0 and 1 are never bent,
		// 2 and 3 bend at hinge 4, and 4 and 5 bend at hinge 6.
		ModelPart[] parts = {
			model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_,
			model.f_102814_, model.f_102813_
		};
		for (int part = 0; part < parts.length; part++) {
			// Arms-only mode leaves head, body and legs untouched.
			if (armsOnly && (part < 2 || part > 3)) continue;
			ModelPart item = parts[part];
			Vector3f position = rig.world.position(HunterRig.PARTS[part]);
			Vector3f angles = ModelAngles.zyx(rig.world.rotation(HunterRig.PARTS[part]));
			// In arms-only mode only rotations are written to the two remaining parts, and their
			// placement is left as it is.
			if (!armsOnly) item.m_104227_(position.x, position.y, position.z);
			item.f_104203_ = angles.x; item.f_104204_ = angles.y; item.f_104205_ = angles.z;
			// The bend rotation comes from the local pose joint BENDS[part - 2], not from the
			// world pose, and uses the same hinge heights as the corner sampling in solve.
			if (part >= 2) LimbBend.set(item, part < 4 ? 4.0F : 6.0F,
				rig.pose.rotation(HunterRig.SKELETON.index(HunterRig.BENDS[part - 2])));
		}
		// Runs after the loop so it reads f_102808_ once that part has been posed.
		model.f_102809_.m_104315_(model.f_102808_);
		// Overwrites any earlier record for this model, so held always sees the entity, rig and
		// flags from the latest apply call.
		APPLIED.put(model, new Applied(entity, rig, driveLeftWeapon, driveRightWeapon, gripWeight));
	}

	/** Places a held hunting weapon relative to the posed upper arm and forearm. */
	public static void held(
		HumanoidModel<?> model, net.minecraft.world.entity.LivingEntity entity,
		net.minecraft.world.entity.HumanoidArm arm, PoseStack poseStack) {
		Applied applied = APPLIED.get(model);
		boolean left = arm == net.minecraft.world.entity.HumanoidArm.LEFT;
		// Leaves the pose stack untouched when there is no record, when the record is for another
		// entity, when this side's weapon flag is off, or when the item of the m_21205_ stack is
		// not a HuntingWeaponItem.
		if (applied == null || applied.entity != entity
			|| !(left ? applied.leftWeapon : applied.rightWeapon)
			|| !(entity.m_21205_().m_41720_() instanceof HuntingWeaponItem weapon)) return;
		// Non-dual-blade weapons are placed only for the arm equal to m_5737_(), while dual blades
		// pass for both arms.
		if (weapon.kind() != HuntingWeaponItem.Kind.DUAL_BLADE
			&& arm != entity.m_5737_()) return;
		ModelPart item = left ? model.f_102812_ : model.f_102811_;
		LimbBend.Bend bend = LimbBend.get(item);
		// A null bend means no LimbBend was set on this part, so there is no elbow to follow.
		if (bend == null) return;
		HunterRig.Geometry geometry = applied.rig.geometry;
		// Rebuilds the part's rotation from its angle fields, passing f_104205_, f_104204_ and
		// f_104203_ as the Z, Y and X angles.
		org.joml.Quaternionf rotation = new org.joml.Quaternionf().rotationZYX(item.f_104205_, item.f_104204_, item.f_104203_);
		org.joml.Matrix4f skin = new org.joml.Matrix4f()
			.translation(item.f_104200_, item.f_104201_, item.f_104202_).rotate(rotation);
		// Rotates about the point (0, hinge, 0) rather than the part origin, by moving up to the
		// hinge, rotating and moving back.
		org.joml.Matrix4f elbow = new org.joml.Matrix4f()
			.translation(0, bend.hinge(), 0).rotate(bend.rotation())
			.translate(0, -bend.hinge(), 0);
		// The hand point (palmX, 9, 0) lies past hinge 4 on the bent side, so it goes through the
		// elbow rotation and then the part placement.
		org.joml.Vector3f hand = skin.mul(elbow, new org.joml.Matrix4f())
			.transformPosition(new org.joml.Vector3f(geometry.palmX(left), 9, 0));
		// Arm transform followed by the vanilla held-item layer offset.
		org.joml.Matrix4f inherited = new org.joml.Matrix4f()
			.translation(item.f_104200_ + geometry.itemShift(left), item.f_104201_, item.f_104202_)
			.rotate(rotation).mul(elbow).rotateX(-1.5707964F).rotateY(3.1415927F)
			.translate(left ? -1.0F : 1.0F, 2.0F, -10.0F);
		String side = left ? "left" : "right";
		// The conjugate of the upper-arm rotation times the weapon rotation gives the weapon
		// socket's rotation relative to the upper arm in the solved rig.
		org.joml.Quaternionf localSocket = applied.rig.world.rotation(side + "_upper_arm").conjugate()
			.mul(applied.rig.world.rotation(side + "_weapon"));
		// Puts that relative rotation on top of the part's current model rotation, so the target
		// orientation follows whatever angles the arm carries now.
		org.joml.Quaternionf desired = new org.joml.Quaternionf(rotation).mul(localSocket);
		org.joml.Vector3f grip = WeaponGrips.of(weapon.kind());
		AttachmentTransform transform = AttachmentTransform.solve(
			inherited, hand, desired, grip, applied.gripWeight);
		// Target and grip are in 16px units, hence the division by 16; translating to the target,
		// rotating, then translating by the negated grip puts the grip point exactly on the
		// target.
		poseStack.m_252880_(transform.target().x / 16, transform.target().y / 16, transform.target().z / 16);
		poseStack.m_252781_(transform.rotation());
		poseStack.m_252880_(-grip.x / 16, -grip.y / 16, -grip.z / 16);
	}

	private record Applied(
		net.minecraft.world.entity.LivingEntity entity,
		Rig rig, boolean leftWeapon, boolean rightWeapon, float gripWeight) {}

	/**
	 * Keys are held weakly, so a model with no other references loses its entry, and each model
	 * has at most one record.
	 */
	private static final Map<HumanoidModel<?>, Applied> APPLIED = new WeakHashMap<>();

	private HumanoidRigRenderer() {}
}
