// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;
    private int pickupDelay;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.stack = stack;
        // Unlike the host's, the item gets no random starting toss.
        this.pickupDelay = 10;
    }

    public ItemStack m_32055_() {
        return stack;
    }

    public void m_32045_(ItemStack stack) {
        this.stack = stack;
    }

    public void m_32052_(@Nullable UUID thrower) {
        this.thrower = thrower;
    }

    public void m_266426_(@Nullable UUID target) {
        this.target = target;
    }

    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Item")) stack = ItemStack.m_41712_(tag.m_128469_("Item"));
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The delay is written as an int, where the host's writes a short and also saves health
        // and age.
        tag.m_128405_("PickupDelay", pickupDelay);
        if (!stack.m_41619_()) tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) --pickupDelay;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        // The item never ages, despawns or merges with nearby items here, unlike the host's.
        if (stack.m_41619_()) m_146870_();
    }
}
