/*
 * Acts as one hit target of a ValstraxAssaultEntity, identified by a part index. Damage is passed
 * to the parent's hurtSurface, and both interaction overrides return the parent's interactCorpse.
 * Tag reading and writing do nothing, and m_20223_ and m_20086_ return false. The parent supplies
 * a box through place; an empty Optional hides the part and parks it at the parent's position.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class ValstraxPart extends PartEntity<ValstraxAssaultEntity> {
    public final int part;
    private boolean visible;
    public ValstraxPart(ValstraxAssaultEntity parent, int part) { super(parent); this.part = part; }
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * True only when the last place call had bounds, the parent is not m_213877_ or hiddenInSky,
     * and it is either m_6084_ or its corpse lifecycle allows interaction. The damage override and
     * ValstraxPicking both check this.
     */
    @Override public boolean m_6087_() { return visible && !getParent().m_213877_() && !getParent().hiddenInSky()
            && (getParent().m_6084_() || getParent().corpseLifecycle().canInteract()); }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    /**
     * Treats the parent as the same entity as this part.
     */
    @Override public boolean m_7306_(Entity other) { return other == this || other == getParent(); }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_20223_(CompoundTag tag) { return false; }
    @Override public boolean m_20086_(CompoundTag tag) { return false; }
    /**
     * These fixed dimensions do not set the hit box; place assigns the box through m_20011_.
     */
    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(1.0F, 1.0F); }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // m_6673_ is only checked for a visible part, and the parent's hurtSurface decides the
        // result.
        return m_6087_() && !m_6673_(source) && getParent().hurtSurface(source, amount);
    }
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return getParent().interactCorpse(player); }
    @Override public InteractionResult m_7111_(Player player, Vec3 point, InteractionHand hand) { return getParent().interactCorpse(player); }
    /**
     * Integer.MIN_VALUE marks a part that has never been placed.
     */
    private int lastPlacementTick = Integer.MIN_VALUE;
    public void place(Optional<AABB> bounds) {
        visible = bounds.isPresent();
        AABB box = bounds.orElseGet(() -> new AABB(getParent().m_20182_(), getParent().m_20182_()));
        boolean initial = lastPlacementTick == Integer.MIN_VALUE;
        // Copies the coordinates into the two field sets only on the first call for a given parent
        // f_19797_ value. Further calls in the same tick keep that earlier copy.
        if (lastPlacementTick != getParent().f_19797_) {
            f_19790_ = f_19854_ = m_20185_();
            f_19791_ = f_19855_ = m_20186_();
            f_19792_ = f_19856_ = m_20189_();
            lastPlacementTick = getParent().f_19797_;
        }
        // x and z come from the box center and y from f_82289_.
        m_6034_(box.m_82399_().f_82479_, box.f_82289_, box.m_82399_().f_82481_);
        m_20011_(box);
        // On the first placement, or a move of more than 64 units (squared 4096) from the stored
        // coordinates, both field sets snap to the new position, so they do not span the jump.
        if (initial || m_20275_(f_19854_, f_19855_, f_19856_) > 64.0D * 64.0D) {
            f_19790_ = f_19854_ = m_20185_();
            f_19791_ = f_19855_ = m_20186_();
            f_19792_ = f_19856_ = m_20189_();
        }
    }
}
