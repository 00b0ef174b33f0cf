/*
 * Handles the Khezu ceiling grab: it holds one prey at the mouth, then releases or throws it.
 * extend() adds a GRAB slot to a riding profile, and that slot's binding is where prey is set and
 * cleared. Attachments.attach and release drive that binding, and catchContact, release and
 * throwPrey call into it. While the prey is held, tick() re-pins it to the mouth anchor each tick
 * and lets go when the state stops allowing the hold. The binding saves the prey's pose, gravity,
 * swimming and physics flags on attach and restores them on detach. Each release also starts a
 * 240-tick re-grab immunity, keyed by UUID.
 */
package dev.mhr.creature.khezu;

import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.AttachmentSlot;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.SafeDismount;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.entity.KhezuEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class KhezuGrab {
	public static final String SLOT = "khezu_prey";
	private final KhezuEntity host;
	/**
	 * Maps each released prey's UUID to the host tick count from which it may be grabbed again.
	 */
	private final Map<UUID, Integer> immunity = new HashMap<>();
	private LivingEntity prey;
	private Pose savedPose;
	private Pose savedForcedPose;
	private boolean savedGravity;
	private boolean savedSwimming;
	private boolean savedPhysics;
	/**
	 * The position where the prey was caught, used as the reference point when looking for a safe
	 * landing spot.
	 */
	private Vec3 departure;
	/**
	 * The previous tick's pinned position, used to detect a jump larger than 6 blocks.
	 */
	private Vec3 lastPosition;

	public KhezuGrab(KhezuEntity host) { this.host = host; }
	public boolean holding() { return prey != null; }
	public LivingEntity prey() { return prey; }
	private boolean validAction() {
		return host.action().equals("ceiling_catch")
			|| host.action().startsWith("ceiling_throw");
	}

	public Vec3 anchor(float partial, LivingEntity subject) {
		// Lowers the mouth point by half the subject's height so that its middle lines up with the
		// mouth. For a 1.8-tall player the offset is 0.9, the same fixed offset the pose uses when
		// nothing is held.
		return KhezuCaptureSocket.mouth(host, partial).m_82520_(0D, -subject.m_20206_() * 0.5D, 0D);
	}

	public AttachmentProfile extend(AttachmentProfile riding) {
		// The riding profile's slots and bindings are copied, not changed, and only slots that
		// actually have a binding carry one over.
		ArrayList<AttachmentSlot> slots = new ArrayList<>(riding.slots());
		slots.add(new AttachmentSlot(SLOT, AttachmentSlot.Role.GRAB, AttachmentSlot.Control.NONE,
			"", 2F, 3F));
		HashMap<String, AttachmentProfile.Binding> bindings = new HashMap<>();
		for (AttachmentSlot slot : riding.slots()) {
			riding.binding(slot.id()).ifPresent(binding -> bindings.put(slot.id(), binding));
		}
		bindings.put(SLOT, new AttachmentProfile.Binding() {
			@Override public boolean canAttach(LivingEntity owner, LivingEntity subject) {
				// 只在吊顶捕食动作中、尚未持捕且目标不在免疫期时才能抓取。
				return host.action().equals("ceiling_catch")
					&& host.attachment() == 2 && !holding() && !host.hunt.blocksAi()
					&& KhezuEntity.validTarget(subject) && !subject.m_20159_()
					&& !host.m_7307_(subject)
					&& subject.m_20280_(host) < 32D * 32D
					&& host.f_19797_ >= immunity.getOrDefault(subject.m_20148_(), 0)
					&& !ControlEffects.immune(subject);
			}
			// 未持捕时返回嘴部下方的锚点；持捕时按猎物身高对齐嘴部。
			@Override public Optional<AttachmentProfile.Pose> pose(LivingEntity owner, float partial) {
				Vec3 at = prey == null
					? KhezuCaptureSocket.mouth(host, partial).m_82520_(0D, -0.9D, 0D)
					: anchor(partial, prey);
				return Optional.of(new AttachmentProfile.Pose(at,
					host.poseYaw(partial) + 180F, 0F));
			}
			@Override public boolean attach(LivingEntity owner, LivingEntity subject) {
				prey = subject;
				savedGravity = subject.m_20068_();
				savedPose = subject.m_20089_();
				savedSwimming = subject.m_6069_();
				// Every flag is captured before it is changed. Reading f_19794_ after setting it
				// to true would restore true on detach.
				savedPhysics = subject.f_19794_;
				// 持捕期间关闭碰撞，位置由服务端每 tick 传送到嘴部。
				subject.f_19794_ = true;
				host.publishPrey(subject);
				subject.m_5810_();
				if (subject instanceof Player player) savedForcedPose = player.getForcedPose();
				// 记录捕获时的位置，释放时以此为基准寻找落点。
				departure = subject.m_20182_();
				lastPosition = departure;
				if (subject instanceof ServerPlayer player) {
					player.m_5661_(Component.m_237115_(
						"message.mhr.khezu.pinned"), true);
				}
				return true;
			}
			@Override public boolean attached(LivingEntity owner, LivingEntity subject) {
				return prey == subject;
			}
			@Override public boolean active(LivingEntity owner, LivingEntity subject) {
				// 不设持捕时间上限；仅在吊顶捕食/投掷动作中且奇怪龙可行动时保持。
				return attached(owner, subject) && validAction() && host.attachment() == 2
					&& !host.hunt.blocksAi() && !StatusEngine.controlled(host)
					&& !host.previewPaused();
			}
			@Override public void detach(LivingEntity owner, LivingEntity subject, Attachments.Release reason) {
				// A stale detach for a subject that is no longer the held prey is ignored, so
				// another prey's saved state is never applied.
				if (prey != subject) return;
				prey = null;
				host.publishPrey(null);
				subject.f_19794_ = savedPhysics;
				subject.m_20242_(savedGravity);
				subject.m_20124_(savedPose);
				// 持捕时玩家被强制为游泳姿态，释放时恢复原状态。
				subject.m_20282_(savedSwimming);
				if (subject instanceof Player player) player.setForcedPose(savedForcedPose);
				immunity.put(subject.m_20148_(), host.f_19797_ + 240);
				// Release for teleport or dimension change skips landing placement, so throwPrey
				// and the snap-back in tick() can position the target themselves.
				if (reason != Attachments.Release.TELEPORT
					&& reason != Attachments.Release.DIMENSION_CHANGE
					&& subject.m_6084_() && !subject.m_213877_()
					&& subject.m_9236_() == host.m_9236_()) {
					// 传送和换维度之外的释放方式把目标放到捕获处附近的安全位置。
					SafeDismount.find(host, subject, departure).ifPresent(at ->
						subject.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_));
					// Fall distance and velocity are reset, so the drop from the ceiling does not
					// turn into fall damage or carry momentum.
					subject.f_19789_ = 0F;
					subject.m_20256_(Vec3.f_82478_);
				}
			}
		});
		return new AttachmentProfile(slots, bindings);
	}

	public boolean catchContact(LivingEntity target) {
		// Success counts only when the attachment system reports ATTACHED; canAttach decides
		// whether that happens.
		return Attachments.attach(host, SLOT, target) == Attachments.Result.ATTACHED;
	}

	public void release() {
		if (prey != null) Attachments.release(prey, Attachments.Release.DISMOUNT);
	}

	// 松开猎物后在嘴部下方寻找无碰撞落点，再施加摔落击倒。
	public void throwPrey() {
		LivingEntity target = prey;
		if (target == null) return;
		// The anchor is taken before release, since it needs the target's height and detach clears
		// prey.
		Vec3 mouth = anchor(0F, target);
		Attachments.release(target, Attachments.Release.TELEPORT);
		if (target.m_6084_() && target.m_9236_() == host.m_9236_()) {
			// 从嘴部逐步向下查找可容纳目标的位置，找不到时退回安全落点。
			Vec3 at = null;
			// Tries 13 heights, from the mouth down to 3 blocks below in 0.25 steps. Each time it
			// moves the target's current box by the offset to the candidate and takes the first
			// one with no collision.
			for (int step = 0; step <= 12; step++) {
				Vec3 candidate = mouth.m_82520_(0D, -step * 0.25D, 0D);
				if (host.m_9236_().m_45756_(target, target.m_20191_()
					.m_82383_(candidate.m_82546_(target.m_20182_())))) { at = candidate; break; }
			}
			if (at == null) {
				at = SafeDismount.find(host, target, departure)
					.orElse(target.m_20182_());
			}
			target.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
			HitReaction.SLAM.applyDirection(target, host.m_20154_(), host);
		}
	}

	public void tick() {
		// Expired immunity entries are cleared even when nothing is held, so the map does not keep
		// growing.
		immunity.entrySet().removeIf(entry -> entry.getValue() < host.f_19797_);
		if (prey == null) return;
		// 猎物或奇怪龙失效、动作结束或被控制时松开。
		if (!prey.m_6084_() || prey.m_213877_() || prey.m_9236_() != host.m_9236_()
			|| !host.m_6084_() || !validAction() || host.attachment() != 2
			|| host.hunt.blocksAi() || StatusEngine.controlled(host)
			|| host.previewPaused()) {
			release();
			return;
		}
		Vec3 at = anchor(0F, prey);
		// 猎物单 tick 位移过大或离嘴部过远时视为捕食失败。
		if (prey.m_20182_().m_82557_(lastPosition) > 36D
			|| at.m_82557_(prey.m_20182_()) > 32D * 32D) {
			Attachments.release(prey, Attachments.Release.TELEPORT);
			host.begin("ceiling_catch_fail");
			return;
		}
		// 持捕期间每 tick 固定猎物位置并清空速度。
		if (prey instanceof Player player) {
			player.setForcedPose(Pose.SWIMMING);
			player.m_20124_(Pose.SWIMMING);
			player.m_20282_(true);
			// The anchor is computed again after the swimming pose, since that pose changes the
			// player's height and so the half-height offset.
			at = anchor(0F, prey);
		}
		prey.f_19794_ = true;
		prey.m_5810_();
		prey.m_20242_(true);
		prey.m_20256_(Vec3.f_82478_);
		prey.f_19789_ = 0F;
		prey.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
		// 记录本 tick 的位置，用于下次检测位移。
		lastPosition = at;
	}
}
