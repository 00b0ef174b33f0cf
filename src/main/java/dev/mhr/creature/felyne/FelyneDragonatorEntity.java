/*
 * Runs a placed device through four phases synced to clients: setup (0), aim (1), shot (2) and
 * finish (3). START holds the game time of the last phase change, so age counts ticks within the
 * current phase. The server tick moves the device on: setup lasts 46 ticks, a shot deals damage at
 * 33 and ends at 117, and finish removes the device after 35. The owner fires it by using it,
 * recovers it by using it while m_6144_ holds, and can also hit it to recover it. The carried tool
 * keeps its cooldown in its "FelyneGunReadyAt" tag, so the cooldown travels with the item between
 * placements.
 */
package dev.mhr.creature.felyne;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Placed dragonator device: sets up, fires shots for its owner and can be recovered by the owner. */
public final class FelyneDragonatorEntity extends Entity {
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(FelyneDragonatorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(FelyneDragonatorEntity.class, EntityDataSerializers.f_244073_);
    /**
     * readyAt is the game time from which a shot is allowed. delivered guards the single damage
     * event of a shot phase. carried is the tool handed back on recovery, and is empty once the
     * tool is gone.
     */
    private UUID ownerId; private ItemStack carried = ItemStack.f_41583_; private boolean recoverable, automatic, delivered; private long readyAt;
    public FelyneDragonatorEntity(EntityType<? extends FelyneDragonatorEntity> type, Level level) { super(type, level); }
    @Override protected void m_8097_() { f_19804_.m_135372_(PHASE, 0); f_19804_.m_135372_(START, 0L); }
    /** Client display token for the current phase: setup, aim, shot or finish. */
    public String phase() { return switch (f_19804_.m_135370_(PHASE)) { case 0 -> "dragonator_setup"; case 2 -> "dragonator_shot"; case 3 -> "dragonator_finish"; default -> "dragonator_aim"; }; }
    /**
     * Ticks since the current phase began, clamped at 0 if START lies ahead of the level time.
     */
    public int age() { return (int) Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START)); }
    /**
     * A shot is allowed only in phase 1, and then only if the owner passes m_7500_ or the cooldown
     * time has been reached.
     */
    public boolean ready() { return f_19804_.m_135370_(PHASE) == 1 && ((owner() != null && owner().m_7500_()) || m_9236_().m_46467_() >= readyAt); }
    public long readyAt() { return readyAt; }
    public int durabilityUsed() { return carried.m_41773_(); }
    /**
     * Every phase change restarts age and clears delivered, so each new shot phase delivers its
     * damage again.
     */
    private void phase(int value) { f_19804_.m_135381_(PHASE, value); f_19804_.m_135381_(START, m_9236_().m_46467_()); delivered = false; }
    public static boolean place(Player owner, Vec3 position, ItemStack tool, boolean recoverable, boolean automatic) {
        if (owner.m_9236_().f_46443_ || !owner.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(position))) return false;
        // The device needs a free box 1.4 wide and 1.5 tall, centered on the position.
        if (!owner.m_9236_().m_45772_(new AABB(position.f_82479_ - 0.7, position.f_82480_, position.f_82481_ - 0.7, position.f_82479_ + 0.7, position.f_82480_ + 1.5, position.f_82481_ + 0.7))) return false;
        FelyneDragonatorEntity device = FelyneModule.DRAGONATOR.get().m_20615_(owner.m_9236_()); device.ownerId = owner.m_20148_(); device.carried = tool.m_255036_(1); device.recoverable = recoverable; device.automatic = automatic;
        // readyAt comes from the tool's own tag, so a cooldown left by an earlier placement
        // carries over. A tag without the key reads as 0, which means no wait.
        device.readyAt = device.carried.m_41784_().m_128454_("FelyneGunReadyAt"); device.m_146884_(position); device.m_146922_(owner.m_146908_()); device.phase(0); return owner.m_9236_().m_7967_(device);
    }
    private Player owner() { return ownerId == null ? null : m_9236_().m_46003_(ownerId); }
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        int phase = f_19804_.m_135370_(PHASE); FelyneSounds.deviceTick(this, phase(), age());
        if (phase == 2 && age() == 25) FelyneSounds.device(this, m_20182_(), "device.dragonator.rotate");
        if (phase == 2 && age() == 90) FelyneSounds.device(this, m_20182_(), "device.dragonator.end");
        // An automatic device shoots as soon as setup ends, so it never waits in aim for the
        // player.
        if (phase == 0 && age() >= 46) { phase(1); if (automatic) beginShot(); }
        else if (phase == 2) {
            // The shot is delivered once, 33 ticks into the shot phase.
            if (!delivered && age() >= 33) { delivered = true; Player owner = owner(); if (owner != null) fire(owner, m_20182_(), m_146908_()); }
            // At 117 ticks an automatic device, or one whose tool is gone, moves to finish.
            // Otherwise it goes back to aim for the next manual shot.
            if (age() >= 117) { if (automatic || carried.m_41619_()) phase(3); else phase(1); }
        } else if (phase == 3 && age() >= 35) m_146870_();
    }
    private boolean beginShot() {
        if (!ready()) return false; Player owner = owner(); if (owner == null) return false;
        // Sets a 400-tick cooldown from now, or none for an owner passing m_7500_. The value is
        // written to the tool's tag before the tool can break on the next line.
        readyAt = owner.m_7500_() ? 0 : m_9236_().m_46467_() + 400; carried.m_41784_().m_128356_("FelyneGunReadyAt", readyAt);
        // When the durability call returns true, carried becomes empty. The device then finishes
        // after this shot and has nothing left to hand back.
        if (recoverable && !owner.m_7500_() && owner instanceof ServerPlayer player && carried.m_220157_(1, m_9236_().f_46441_, player)) carried = ItemStack.f_41583_;
        phase(2); return true;
    }
    public void fire(LivingEntity source, Vec3 muzzle, float yaw) {
        // The ray starts 1.39 above the muzzle and reaches 10
        // along yaw, cut short at the first block hit.
        if (!(source.m_9236_() instanceof ServerLevel level)) return; Vec3 start = muzzle.m_82520_(0, 1.39, 0); Vec3 direction = Vec3.m_82498_(0, yaw);
        Vec3 end = start.m_82549_(direction.m_82490_(10)); BlockHitResult block = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        // Candidates are enemies inside the ray's box grown by 0.7. An entity is knocked back only
        // if its box grown by 0.55 is crossed by the ray or holds the start point, it is visible
        // from the start, and it accepts the 40 damage.
        List<LivingEntity> burst = level.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.7), entity -> FelyneSupport.enemy(source, entity));
        for (LivingEntity entity : burst) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.55).m_82371_(start, end);
            if ((hit.isPresent() || entity.m_20191_().m_82400_(0.55).m_82390_(start)) && FelyneSupport.visible(source, start, entity) && entity.m_6469_(source.m_269291_().m_269390_(this, source), 40)) entity.m_147240_(1.0, -direction.f_82479_, -direction.f_82481_);
        }
    }
    private void recover(Player player) {
        // Setting delivered first stops a shot still pending in this phase from firing.
        if (m_213877_()) return; delivered = true;
        // The tool goes back with the current readyAt stored, so its cooldown survives the return
        // to the player.
        if (recoverable && !carried.m_41619_()) { ItemStack stack = carried; carried = ItemStack.f_41583_; stack.m_41784_().m_128356_("FelyneGunReadyAt", readyAt); FelyneSupport.receive(player, stack); }
        m_146870_();
    }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return true;
        // Only attacks from a player within a distance value of 64 who passes m_7500_ or is the
        // owner count. Any other damage is refused.
        if (source.m_7639_() instanceof Player player && player.m_20280_(this) <= 64 && (player.m_7500_() || player.m_20148_().equals(ownerId))) {
            // An m_7500_ player removes the device without getting the tool back; the owner
            // recovers it.
            if (player.m_7500_()) { carried = ItemStack.f_41583_; m_146870_(); } else recover(player); return true;
        }
        return false;
    }
    @Override public boolean m_6087_() { return true; }
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (ownerId == null || !player.m_20148_().equals(ownerId) || player.m_20280_(this) > 64) return InteractionResult.FAIL;
        // Using the device while m_6144_ holds recovers it instead of firing.
        if (player.m_6144_()) { recover(player); return InteractionResult.CONSUME; }
        // The device first turns to the player's yaw, so the shot goes where the player faces.
        if (ready()) { m_146922_(player.m_146908_()); beginShot(); return InteractionResult.CONSUME; }
        // The remaining cooldown is shown in seconds, rounded up, with a floor of 1: 41 ticks left
        // gives (41 + 19) / 20 = 3.
        player.m_5661_(Component.m_237110_("gui.mhr.felyne.tool_cooldown", Math.max(1L, (readyAt - m_9236_().m_46467_() + 19) / 20)), true); return InteractionResult.CONSUME;
    }
    @Override protected void m_7380_(CompoundTag tag) { if (ownerId != null) tag.m_128362_("Owner", ownerId); tag.m_128365_("Carried", carried.m_41739_(new CompoundTag())); tag.m_128379_("Recoverable", recoverable); tag.m_128379_("Automatic", automatic); tag.m_128379_("Delivered", delivered); tag.m_128356_("ReadyAt", readyAt); tag.m_128405_("Phase", f_19804_.m_135370_(PHASE)); tag.m_128356_("Start", f_19804_.m_135370_(START)); }
    /**
     * Phase is clamped to 0..3 on load. A tag without Owner leaves ownerId null, and then no shot
     * fires and player interaction returns FAIL.
     */
    @Override protected void m_7378_(CompoundTag tag) { ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; carried = ItemStack.m_41712_(tag.m_128469_("Carried")); recoverable = tag.m_128471_("Recoverable"); automatic = tag.m_128471_("Automatic"); delivered = tag.m_128471_("Delivered"); readyAt = tag.m_128454_("ReadyAt"); f_19804_.m_135381_(PHASE, Math.max(0, Math.min(3, tag.m_128451_("Phase")))); f_19804_.m_135381_(START, tag.m_128454_("Start")); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
