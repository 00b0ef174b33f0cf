/*
 * Tracks a thrown ball that tries to mark a living target through ValstraxSummoning.impact and
 * refunds its owner when no mark happens. A ball ends when it hits something, when 100 time units
 * pass, when it drops 16 below the height that m_141937_ returns, or when it is removed. Every one
 * of these paths checks and sets the settled flag, so a refundable ball refunds at most once. The
 * flag is saved with the entity, so a settled ball cannot refund again after a reload.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.entity.PartEntity;

public final class ValstraxStickyBallEntity extends ThrowableItemProjectile {
    private UUID refundOwner;
    private long expiresAt;
    private boolean refundable;
    private boolean settled;

    /**
     * A ball built from its type alone has no refund owner, so it can never mark a target or
     * refund until saved data supplies one.
     */
    public ValstraxStickyBallEntity(EntityType<? extends ValstraxStickyBallEntity> type, Level level) {
        super(type, level);
        // The lifetime runs from the level's clock at creation, for example from 500 until 600.
        expiresAt = level.m_46467_() + 100;
    }

    public ValstraxStickyBallEntity(Level level, Player owner, boolean refundable) {
        super(ValstraxSummoning.PROJECTILE.get(), owner, level);
        refundOwner = owner.m_20148_();
        this.refundable = refundable;
        expiresAt = level.m_46467_() + 100;
    }

    @Override protected Item m_7881_() { return ValstraxSummoning.STICKY_BALL.get(); }

    @Override
    protected void m_6532_(HitResult result) {
        // Only the server acts, and a ball that has already settled ignores any further hits.
        if (!(m_9236_() instanceof ServerLevel server) || settled) return;
        boolean marked = false;
        if (result instanceof EntityHitResult entityHit && refundOwner != null) {
            Entity target = entityHit.m_82443_();
            // A hit on one part of a multipart creature is passed on to the parent entity, so the
            // whole creature is marked.
            if (target instanceof PartEntity<?> part) target = part.getParent();
            if (target instanceof LivingEntity living) {
                marked = ValstraxSummoning.impact(server, m_20148_(), refundOwner, living, this);
            }
        }
        // When nothing was marked, for example after hitting a block, the item is returned.
        settle(server, !marked);
    }

    /**
     * Sets settled before discarding the ball, so the removal hook below sees it as settled and
     * does not refund a second time.
     */
    private void settle(ServerLevel level, boolean returnItem) {
        if (settled) return;
        settled = true;
        if (returnItem && refundable && refundOwner != null) ValstraxSummoning.refund(level, refundOwner);
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs after the normal projectile tick, so the expiry and fall checks see this tick's
        // position.
        if (m_9236_() instanceof ServerLevel server
            && (m_9236_().m_46467_() >= expiresAt || m_20186_() < m_9236_().m_141937_() - 16)) {
            settle(server, true);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // A ball unloaded before landing is refunded and marked settled
        if (!settled && reason.m_146965_() && m_9236_() instanceof ServerLevel server) {
            // The flag is set before the refund, so no later path can refund again.
            settled = true;
            if (refundable && refundOwner != null) ValstraxSummoning.refund(server, refundOwner);
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (refundOwner != null) tag.m_128362_("ValstraxRefundOwner", refundOwner);
        tag.m_128356_("ValstraxExpires", expiresAt);
        tag.m_128379_("ValstraxRefundable", refundable);
        tag.m_128379_("ValstraxSettled", settled);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // An absent owner key loads as null, which turns off both marking and refunding.
        refundOwner = tag.m_128403_("ValstraxRefundOwner") ? tag.m_128342_("ValstraxRefundOwner") : null;
        expiresAt = tag.m_128454_("ValstraxExpires");
        refundable = tag.m_128471_("ValstraxRefundable");
        settled = tag.m_128471_("ValstraxSettled");
        // A ball saved after it settled is discarded as soon as it loads, so it cannot hit or
        // refund again.
        if (settled) m_146870_();
    }
}
