/*
 * Sub-entity attached to a KhezuEntity that takes hits for one indexed part. Incoming damage is
 * resolved by CombatRigContacts into a part and point and passed to the parent's hurtContact.
 * place moves the part onto a given box and rolls previous positions over once per parent tick. It
 * saves nothing, reports the parent's item, and counts as the same entity as its parent.
 */
package dev.mhr.entity;

import dev.mhr.combat.rig.CombatRigContacts;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/** Hittable Khezu body part; damage is routed to the parent. */
public final class KhezuPart extends PartEntity<KhezuEntity> {
	public final int partIndex;
	public final String partName;

	public KhezuPart(KhezuEntity parent, int index, String name) {
		super(parent);
		partIndex = index;
		partName = name;
		m_6210_();
	}

	@Override protected void m_8097_() {}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}

	/**
	 * Interaction follows the parent's corpse lifecycle.
	 */
	@Override public boolean m_6087_() {
		return getParent().corpseLifecycle().canInteract();
	}
	@Override public boolean m_5829_() { return false; }
	@Override public boolean m_6094_() { return false; }
	@Override public boolean m_7306_(Entity entity) { return entity == this || entity == getParent(); }
	@Override public boolean m_142391_() { return false; }
	@Override public boolean m_20223_(CompoundTag tag) { return false; }
	@Override public boolean m_20086_(CompoundTag tag) { return false; }

	@Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(1, 1); }
	@Override public ItemStack m_142340_() { return getParent().m_142340_(); }

	// The part's contact is resolved by the parent's KhezuEntity.hurtContact.
	@Override public boolean m_6469_(DamageSource source, float amount) {
		if (m_6673_(source)) return false;
		KhezuEntity host = getParent();
		// When CombatRigContacts finds no contact for this partIndex the hit is dropped and false
		// is returned, rather than damaging the parent directly.
		return CombatRigContacts.incoming(host, host, source, partIndex)
				.map(contact -> host.hurtContact(source, amount, contact.part(), contact.point()))
				.orElse(false);
	}

	/**
	 * Integer.MIN_VALUE marks that place has never run.
	 */
	private int lastPlacementTick = Integer.MIN_VALUE;
	public void place(AABB box) {
		boolean initial = lastPlacementTick == Integer.MIN_VALUE;
		// Previous positions roll over once per parent tick.
		if (lastPlacementTick != getParent().f_19797_) {
			// Copies the current position into both previous-position pairs before moving, so
			// interpolation starts from the last placement.
			f_19790_ = f_19854_ = m_20185_();
			f_19791_ = f_19855_ = m_20186_();
			f_19792_ = f_19856_ = m_20189_();
			lastPlacementTick = getParent().f_19797_;
		}
		// Anchored at the box's horizontal centre and its bottom face.
		m_6034_((box.f_82288_ + box.f_82291_) / 2, box.f_82289_, (box.f_82290_ + box.f_82293_) / 2);
		m_20011_(box);
		// Snap instead of interpolating on the first placement or a jump of over 64 blocks.
		if (initial || m_20275_(f_19854_, f_19855_, f_19856_) > 64 * 64) {
			f_19790_ = f_19854_ = m_20185_();
			f_19791_ = f_19855_ = m_20186_();
			f_19792_ = f_19856_ = m_20189_();
		}
	}
}
