/*
 * Keeps a ridden monster's head and neck volumes out of blocks and inside the world border.
 * headSafeFraction trims a planned move before it happens. beginWall records a push-back direction
 * opposite the body yaw. On the server, afterNativeTick uses that direction to slide the body back
 * until the head is free, re-places the part entities, and drops the record once the ride no
 * longer holds. Blocks that a grounded monster stands on never count as head hits.
 */
package dev.mhr.hunting;

import dev.mhr.combat.BodyContact;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.valstrax.combat.ValstraxPart;
import dev.mhr.entity.KhezuPart;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class RideCollision {
	/**
	 * Holds the mob that retractHead is moving, only for the duration of that move on this thread,
	 * so that retracting can report it.
	 */
	private static final ThreadLocal<Mob> RETRACTING = new ThreadLocal<>();
	/**
	 * Weakly keyed, so a discarded mob is not kept reachable through this map.
	 */
	private static final Map<Mob, Vec3> IMPACT_AWAY = new WeakHashMap<>();

	public static boolean retracting(Mob entity) {
		return RETRACTING.get() == entity;
	}

	/**
	 * Each axis that moves toward the world border caps the fraction: moving +2 on x with head max
	 * x at 99 and the border at 100 gives 0.5. Each non-floor block in the swept box caps it at
	 * the cast hit time. A cut result backs off by 0.002 blocks, so a move of length 0.5 loses
	 * 0.004. The result is then clamped to 0..1.
	 */
	public static float headSafeFraction(Mob entity, Vec3 movement) {
		if (!(entity instanceof CombatBody) || movement.m_82556_() < 1.0e-9D)
			return 1;
		var heads = headGeometry(entity);
		var availableScale = 1d;
		var border = entity.m_9236_().m_6857_();
		for (var head : heads) {
			var bounds = head.bounds;
			if (movement.f_82479_ > 0)
				availableScale = Math.min(availableScale, (border.m_61957_() - bounds.f_82291_) / movement.f_82479_);
			if (movement.f_82479_ < 0)
				availableScale = Math.min(availableScale, (border.m_61955_() - bounds.f_82288_) / movement.f_82479_);
			if (movement.f_82481_ > 0)
				availableScale = Math.min(availableScale, (border.m_61958_() - bounds.f_82293_) / movement.f_82481_);
			if (movement.f_82481_ < 0)
				availableScale = Math.min(availableScale, (border.m_61956_() - bounds.f_82290_) / movement.f_82481_);
			for (var shape : entity.m_9236_().m_186434_(entity, bounds.m_82369_(movement).m_82400_(1.0e-3D)))
				for (var block : shape.m_83299_()) {
					if (supportFloor(entity, block))
						continue;
					var hit = head.cast(block, movement.m_82490_(-1));
					if (hit != null)
						availableScale = Math.min(availableScale, hit.time());
				}
		}
		if (availableScale < 1)
			availableScale -= 2.0e-3D / movement.m_82553_();
		return (float) Math.max(0D, Math.min(1D, availableScale));
	}

	private static List<BodyContact> headGeometry(Mob entity) {
		// Head volumes are rig parts whose id contains head or neck in any case; bodies without a
		// configured rig use part 0.
		var head = ((CombatBody) entity).precisePoseVolumes(0).stream().filter(volume -> entity instanceof ConfiguredCombatBody configured ? configured.combatRig().part(volume.part()).id().toLowerCase(Locale.ROOT).contains("head") || configured.combatRig().part(volume.part()).id().toLowerCase(Locale.ROOT).contains("neck") : volume.part() == 0).map(volume -> volume.bodyContact()).toList();
		if (head.isEmpty())
			throw new IllegalStateException("No riding head volumes: " + entity.m_6095_());
		return head;
	}

	private static boolean clear(Mob entity, List<BodyContact> heads, Vec3 offset) {
		for (var original : heads) {
			var head = original.translated(offset);
			var bounds = head.bounds;
			if (!entity.m_9236_().m_6857_().m_61935_(bounds))
				return false;
			for (var shape : entity.m_9236_().m_186434_(entity, bounds))
				for (var block : shape.m_83299_())
					if (!supportFloor(entity, block) && head.overlaps(block))
						return false;
		}
		return true;
	}

	/**
	 * A block is floor when its top is at or below the body's feet and some block collision lies
	 * within 0.03 below the body box. For an airborne body, no block is floor.
	 */
	private static boolean supportFloor(Mob entity, AABB block) {
		return block.f_82292_ <= entity.m_20191_().f_82289_ + 1.0e-6D && entity.m_9236_().m_186434_(entity, entity.m_20191_().m_82386_(0, -0.03D, 0)).iterator().hasNext();
	}

	public static boolean headClear(Mob entity) {
		return clear(entity, headGeometry(entity), Vec3.f_82478_);
	}

	public static String headCollisionDescription(Mob entity) {
		for (var head : headGeometry(entity))
			for (var shape : entity.m_9236_().m_186434_(entity, head.bounds))
				for (var block : shape.m_83299_())
					if (!supportFloor(entity, block) && head.overlaps(block))
						return "head=" + head.bounds + " block=" + block;
		return "none";
	}

	public static void beginWall(Mob entity) {
		IMPACT_AWAY.put(entity, Vec3.m_82498_(0, entity.m_146908_()).m_82490_(-1));
	}

	/**
	 * Server only, and only after beginWall. The record stays while the mount is alive,
	 * controlled, and either in its recovery window or evading, or while it is in its native
	 * knockdown pose; otherwise it is removed.
	 */
	public static void afterNativeTick(Mob entity) {
		if (entity.m_9236_().f_46443_)
			return;
		var away = IMPACT_AWAY.get(entity);
		if (away == null)
			return;
		if (entity.m_6084_()) {
			retractHead(entity, away);
		}
		syncParts(entity);
		var ride = RideControllers.of(entity);
		var nativeKnockdown = entity instanceof MonsterCombatant combatant && combatant.nativeKnockdownPose();
		if (!entity.m_6084_() || ride == null || (!ride.controlled() || ride.recoveryWindow() <= 0 && !ride.evading()) && !nativeKnockdown)
			IMPACT_AWAY.remove(entity);
	}

	private static void syncParts(Mob entity) {
		if (!(entity instanceof CombatBody body) || entity.getParts() == null)
			return;
		var volumes = body.poseVolumes(0);
		for (PartEntity<?> proxy : entity.getParts()) {
			var id = proxy instanceof CombatRigPart<?> part ? part.part : proxy instanceof KhezuPart part ? part.partIndex : proxy instanceof ValstraxPart part ? part.part : -1;
			if (id < 0)
				continue;
			var selected = volumes.stream().filter(volume -> volume.part() == id).toList();
			var target = ConfiguredCombatBody.bounds(selected, new AABB(entity.m_20182_(), entity.m_20182_()));
			if (proxy instanceof CombatRigPart<?> part)
				part.place(target);
			else if (proxy instanceof KhezuPart part)
				part.place(target);
			else if (proxy instanceof ValstraxPart part)
				part.place(selected.isEmpty() ? Optional.empty() : Optional.of(target));
		}
	}

	/**
	 * Tries horizontal offsets along away in 0.1 steps, up to the farthest head reach plus the
	 * body width. It moves the body to the first offset where every head is clear, and stops if
	 * the body box would collide first. A controlled mount in deep water gets zero movement from
	 * RideEnvironment and is not retracted.
	 */
	public static void retractHead(Mob entity, Vec3 away) {
		if (!(entity instanceof CombatBody) || RideEnvironment.movement(entity, away).m_82556_() < 1.0e-9D)
			return;
		var heads = headGeometry(entity);
		if (clear(entity, heads, Vec3.f_82478_))
			return;
		var maxDistance = heads.stream().mapToDouble(head -> head.bounds.m_82399_().m_82554_(entity.m_20182_()) + head.bounds.m_82309_()).max().orElse(1) + entity.m_20205_();
		var step = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
		for (var distance = 0.1D; distance <= maxDistance; distance += 0.1D) {
			var movement = step.m_82490_(distance);
			if (!entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(movement)))
				return;
			if (clear(entity, heads, movement)) {
				// Cleared in finally, so retracting is true only inside the move, even if the move
				// throws.
				RETRACTING.set(entity);
				try {
					entity.m_6478_(MoverType.SELF, movement);
				} finally {
					RETRACTING.remove();
				}
				return;
			}
		}
	}

	public static boolean headBlocked(Mob entity, Vec3 movement) {
		return headSafeFraction(entity, movement) < 1;
	}

	private RideCollision() {}
}
