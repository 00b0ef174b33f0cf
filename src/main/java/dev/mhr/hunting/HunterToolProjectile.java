/*
 * A thrown hunter tool that, on the server, bursts its item's Kind through HunterToolEffects.burst
 * on any hit and then removes itself. Both bursting paths need the owner to be a Player and the
 * carried item a HunterTools.ToolItem. A projectile still flying after 60 ticks is removed, and it
 * bursts in place first only when it carries a FLASH tool.
 */
package dev.mhr.hunting;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HunterToolProjectile extends ThrowableItemProjectile {
    public HunterToolProjectile(EntityType<? extends HunterToolProjectile> type, Level level) { super(type, level); }
    public HunterToolProjectile(Level level, LivingEntity owner) {
        super(HunterTools.PROJECTILE.get(), owner, level);
    }
    /**
     * The fallback item is the FLASH tool.
     */
    @Override protected Item m_7881_() { return HunterTools.item(HunterTools.Kind.FLASH); }

    public static Vec3 burstPoint(HitResult result) {
        // Block hits move .12 along the direction from m_82434_, so the burst sits just outside
        // the struck face; hitting the top of a block at y 64 gives y 64.12, and the clip in
        // affect then starts outside the block.
        return result instanceof BlockHitResult block ? result.m_82450_()
                .m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(.12D)) : result.m_82450_();
    }

    @Override protected void m_6532_(HitResult result) {
        if (!m_9236_().f_46443_) {
            if (m_7846_().m_41720_() instanceof HunterTools.ToolItem tool
                    && m_19749_() instanceof Player player)
                HunterToolEffects.burst(player, tool.kind, burstPoint(result),
                        result instanceof EntityHitResult hit ? hit.m_82443_() : null);
            m_146870_();
        }
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Removal on this tick or a client-side level ends the tick after super, so expiry is
        // handled once, on the server.
        if (m_213877_() || m_9236_().f_46443_) return;
        if (f_19797_ > 60) { // Expires after three seconds; a flash bursts where it is.
            // Non-flash tools that time out vanish without any effect.
            if (m_7846_().m_41720_() instanceof HunterTools.ToolItem tool
                    && tool.kind == HunterTools.Kind.FLASH
                    && m_19749_() instanceof Player player)
                HunterToolEffects.burst(player, tool.kind, m_20182_(), null);
            m_146870_();
        }
    }
}
