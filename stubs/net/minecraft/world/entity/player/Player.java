// Stand-in for the host's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    @Nullable
    private Pose forcedPose;

    public Player(Level level, BlockPos pos, float yRot) {
        super(EntityType.f_20532_, level);
        // The host's stands the player on top of the block, one higher.
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        f_36096_ = f_36095_;
    }

    public static AttributeSupplier.Builder m_36340_() {
        // The host's also adds attack speed, luck and Forge's block reach.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(ForgeMod.ENTITY_REACH.get());
    }

    /** Hits the target with the attack damage attribute, unless a listener cancels Forge's attack event. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // There is no attack-strength scaling, critical hit, sweep or knockback, unlike the
        // host's.
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_));
    }

    /**
     * A right click on an entity: Forge's interact event may end it with its result, then the entity's own
     * interaction, then, for a living target, the held item's.
     */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack held = m_21120_(hand);
        if (held.m_41619_() || !(entity instanceof LivingEntity living)) return InteractionResult.PASS;
        result = held.m_41720_().m_6880_(held, this, living, hand);
        // The host's gives a creative player back any items the interaction used up; this stub
        // does not.
        if (result.m_19077_() && held.m_41619_()) m_21008_(hand, ItemStack.f_41583_);
        return result;
    }

    /** The hands are the inventory's selected slot and its off-hand slot; the armor slots are its armor list. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /** The inventory ticks, the player moves, then its speed follows its movement speed attribute, as the host's does. */
    @Override
    public void m_8107_() {
        inventory.m_36068_();
        super.m_8107_();
        m_7910_((float) m_21133_(Attributes.f_22279_));
    }

    /** A flying player moves with no gravity and gathers no fall; what it rose or sank by dies away. */
    @Override
    public void m_7023_(Vec3 input) {
        if (!abilities.f_35935_ || m_20159_()) {
            super.m_7023_(input);
            return;
        }
        double y = m_20184_().f_82480_;
        super.m_7023_(input);
        m_20334_(m_20184_().f_82479_, y * 0.6, m_20184_().f_82481_);
        f_19789_ = 0.0F;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    @Override
    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_36246_(Stat<?> stat) {
    }

    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        // This is always true; the host's refuses a player who may not build, save for
        // adventure-mode tags.
        return true;
    }

    public boolean m_36326_() {
        return true;
    }

    public boolean m_36391_(boolean always) {
        // The host's also refuses an invulnerable player.
        return always || foodData.m_38721_();
    }

    public void m_36399_(float exhaustion) {
        // Exhaustion is added even for an invulnerable player, unlike the host's.
        foodData.m_38703_(exhaustion);
    }

    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        // The item drops with no throw motion along the look direction, unlike the host's.
        ItemEntity item = m_19983_(stack);
        if (item != null && traceItem) item.m_32052_(m_20148_());
        return item;
    }

    public boolean m_7099_(Player other) {
        // This is always true; the host's checks team friendly fire.
        return true;
    }

    public boolean m_6067_() {
        return m_20089_() == Pose.SWIMMING;
    }

    public boolean m_36170_(PlayerModelPart part) {
        // Every part is always shown; the host's reads the player's chosen parts.
        return true;
    }

    public float m_36336_() {
        return 0.0F;
    }

    public void m_36334_() {
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    @Nullable
    public Pose getForcedPose() {
        return forcedPose;
    }

    public void setForcedPose(@Nullable Pose pose) {
        forcedPose = pose;
    }

    /** Forge's reach attribute, two blocks longer in creative. */
    public double getEntityReach() {
        double reach = m_21133_(ForgeMod.ENTITY_REACH.get());
        return reach == 0 ? 0 : reach + (m_7500_() ? 2 : 0);
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.m_41518_();
        if (forcedPose != null) m_20124_(forcedPose);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
