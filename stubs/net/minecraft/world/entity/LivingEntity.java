// Stand-in for the host's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> f_20961_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float lastHurt;
    private float maxUpStep = 0.6F;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private boolean experienceConsumed;
    private float speed;
    protected boolean f_20899_;
    public float f_20900_, f_20901_, f_20902_;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    @Nullable
    protected Player f_20888_;
    protected int f_20889_;
    protected boolean f_20890_;
    public boolean f_20911_;
    public int f_20913_;
    public int f_20916_;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        m_21153_(m_21233_());
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(f_20961_, 1.0F);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
    }

    // health

    public float m_21223_() {
        return f_19804_.m_135370_(f_20961_);
    }

    public void m_21153_(float health) {
        f_19804_.m_135381_(f_20961_, Math.max(0.0F, Math.min(health, m_21233_())));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        LivingHealEvent heal = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(heal) || heal.getAmount() <= 0.0F) return;
        if (m_21223_() > 0.0F) m_21153_(m_21223_() + heal.getAmount());
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    // attributes

    public AttributeMap m_21204_() {
        return attributes;
    }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    // effects

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        if (!m_7301_(effect)) return false;
        // Forge posts its Added event before storing a new or stronger effect; none is posted
        // here.
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            m_142540_(effect, source);
            return true;
        }
        if (!old.m_19558_(effect)) return false;
        m_141973_(old, true, source);
        return true;
    }

    public void m_147215_(MobEffectInstance effect, @Nullable Entity source) {
        if (!m_7301_(effect)) return;
        MobEffectInstance old = activeEffects.put(effect.m_19544_(), effect);
        if (old == null) m_142540_(effect, source);
        else m_141973_(effect, true, source);
    }

    protected void m_142540_(MobEffectInstance effect, @Nullable Entity source) {
        effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
    }

    /** Applying the effect's modifiers again replaces the old ones. */
    protected void m_141973_(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        if (reapply) effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
    }

    protected void m_7285_(MobEffectInstance effect) {
        effect.m_19544_().m_6386_(this, attributes, effect.m_19564_());
    }

    /** Forge's Applicable event decides; DEFAULT leaves it to the host, which accepts. */
    public boolean m_7301_(MobEffectInstance effect) {
        // After the event, the host's own rule keeps poison and regeneration off undead mobs. Here
        // any result other than DENY accepts.
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean m_21195_(MobEffect effect) {
        // Forge first posts a cancellable Remove event; here the effect is always removed if
        // present.
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        m_7285_(old);
        return true;
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance effect = it.next();
            if (!effect.m_19552_(this)) {
                it.remove();
                m_7285_(effect);
            }
        }
    }

    // equipment

    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            if (last.m_41619_() && now.m_41619_() || ItemStack.m_150942_(last, now) && last.m_41613_() == now.m_41613_()) continue;
            lastEquipment.put(slot, now.m_41777_());
            last.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance != null) instance.m_22120_(modifier.m_22209_());
            });
            now.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance == null) return;
                instance.m_22120_(modifier.m_22209_());
                instance.m_22118_(modifier);
            });
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this));
        }
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public InteractionHand m_7655_() {
        return usingHand;
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public int m_21252_() {
        return m_6117_() ? useItem.m_41779_() - useItemRemaining : 0;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(start) || start.getDuration() <= 0) return;
        useItem = stack;
        usingHand = hand;
        useItemRemaining = start.getDuration();
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** While the same item stays in the hand, each tick counts down its use; at zero the server finishes it. */
    private void updatingUsingItem() {
        if (!m_6117_()) return;
        ItemStack held = m_21120_(usingHand);
        if (!held.m_150930_(useItem.m_41720_())) {
            m_5810_();
            return;
        }
        useItem = held;
        // Forge's use Tick event, which can change the remaining count, is not posted here.
        if (useItemRemaining > 0) useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        if (--useItemRemaining == 0 && !m_9236_().f_46443_) m_21254_();
    }

    /** The item's finish gives what the hand then holds. */
    protected void m_21254_() {
        InteractionHand hand = usingHand;
        // Forge's Finish event, which may replace the result stack, is not posted. The host's
        // eating and drinking sounds and particles are skipped.
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        if (result != m_21120_(hand)) m_21008_(hand, result);
        m_5810_();
    }

    public void m_21190_(InteractionHand hand) {
    }

    public void m_21166_(EquipmentSlot slot) {
    }

    public void m_7938_(Entity entity, int count) {
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // The host restarts a swing only when none is running or it is half done, and it records
        // the hand. Here each call restarts it and the hand is ignored.
        f_20911_ = true;
        f_20913_ = 0;
    }

    public float m_21324_(float partial) {
        return f_20911_ ? Math.min(1.0F, (f_20913_ + partial) / 6.0F) : 0.0F;
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent knockback = new LivingKnockBackEvent(this, (float) strength);
        if (MinecraftForge.EVENT_BUS.post(knockback)) return;
        // Only the event's strength is taken; its changed direction, which the host uses, is not.
        strength = knockback.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) return;
        f_19864_ = true;
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-7) return;
        Vec3 push = new Vec3(x / length * strength, 0, z / length * strength);
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    // damage and death

    /** Forge's attack event first; within the cooldown only the part above the last hit is dealt. True once damage is dealt. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        // A blocked hit is stopped whole here. In Forge the block event's amount is subtracted,
        // the shield wears and a melee attacker is pushed back.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_() || amount > 0 && shieldBlocks(source)) return false;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
        }
        // The host also knocks the target away from the attacker and plays its hurt sound; neither
        // happens here.
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
            if (attacker instanceof Player player) {
                f_20888_ = player;
                f_20889_ = 100;
            }
        }
        m_6677_(source);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /**
     * The host's shield: an item that can block, in use for 5 ticks or more, stops a hit whose source lies in front of
     * the head's facing, unless Forge's shield-block event is cancelled.
     */
    private boolean shieldBlocks(DamageSource source) {
        // The host also lets through damage tagged to bypass shields and arrows that pierce; no
        // such check is made here.
        Vec3 from = source.m_7270_();
        if (from == null || !m_6117_() || !useItem.m_41720_().canPerformAction(useItem, ToolActions.SHIELD_BLOCK)
                || m_21252_() < 5) return false;
        Vec3 toward = from.m_82546_(m_20182_()), facing = Vec3.m_82498_(0, f_20885_);
        return toward.f_82479_ * facing.f_82479_ + toward.f_82481_ * facing.f_82481_ > 0
                && !MinecraftForge.EVENT_BUS.post(new ShieldBlockEvent(this));
    }

    /** Forge's hurt event may change or cancel the amount, then its damage event gives what health loses. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        // Armor absorbs what does not bypass it, by the host's rule (the stand-in has no armor toughness).
        float armor = m_21230_(), absorbed = source.m_269533_(DamageTypeTags.f_268490_) ? hurt.getAmount()
                : hurt.getAmount() * (1.0F - Mth.m_14036_(armor - hurt.getAmount() / 2.0F, armor * 0.2F, 20.0F) / 25.0F);
        // Resistance, protection enchantments and absorption hearts, which the host takes off
        // before the damage event, are not applied here, and armor does not wear.
        LivingDamageEvent damage = new LivingDamageEvent(this, source, absorbed);
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() == 0.0F) return;
        m_21153_(m_21223_() - damage.getAmount());
    }

    protected void m_6677_(DamageSource source) {
    }

    @Nullable
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public void m_6703_(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    @Nullable
    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }

    /** The drops are caught for Forge's drops event, then spawned unless it is canceled. */
    protected void m_6668_(DamageSource source) {
        capturedDrops = new ArrayList<>();
        // The table rolls here whatever the mob-loot game rule says. The host checks that rule and
        // adds custom death loot with looting.
        m_7625_(source, f_20889_ > 0);
        m_5907_();
        m_21226_();
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, drops))) drops.forEach(m_9236_()::m_7967_);
    }

    /** Rolls the loot table of the entity's type (entities/<id>) and drops what it gives, as the host does on a death. */
    protected void m_7625_(DamageSource source, boolean playerKill) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
        // The host also passes the damage source, killers and last hurting player to the loot
        // table. Here only the entity and its position are given, so conditions on the others
        // fail.
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81455_, this)
                .m_287286_(LootContextParams.f_81460_, m_20182_()).m_287235_(LootContextParamSets.f_81415_);
        level.m_7654_().m_278653_().m_278676_(new ResourceLocation(type.m_135827_(), "entities/" + type.m_135815_()))
                .m_287195_(params).forEach(this::m_19983_);
    }

    protected void m_5907_() {
    }

    protected void m_21226_() {
    }

    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    public int m_213860_() {
        return 0;
    }

    public boolean m_217046_() {
        return experienceConsumed;
    }

    protected boolean m_6124_() {
        return false;
    }

    protected boolean m_6149_() {
        return true;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent fall = new LivingFallEvent(this, distance);
        if (MinecraftForge.EVENT_BUS.post(fall)) return false;
        // The event's damage multiplier and the host's jump-boost reduction are not used here. A
        // 5-block fall gives ceil((5 − 3) × 1) = 2 damage.
        int damage = (int) Math.ceil((fall.getDistance() - 3.0F) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    public boolean m_6779_(LivingEntity target) {
        // The host also refuses a player target on peaceful difficulty and any invulnerable
        // target; neither is checked here.
        return target.m_6084_() && !(target instanceof Player player && (player.m_5833_() || player.m_7500_()));
    }

    /** A living entity that is not removed can be picked, so projectiles find it. */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    public boolean m_142582_(Entity other) {
        // No block ray is cast here, so walls do not block sight. The host clips from eye to eye
        // against blocks.
        return other.m_9236_() == m_9236_() && other.m_146892_().m_82557_(m_146892_()) < 128.0 * 128.0;
    }

    // movement

    public float m_274421_() {
        return maxUpStep;
    }

    public void m_274367_(float step) {
        maxUpStep = step;
    }

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public void m_21564_(float zza) {
        f_20902_ = zza;
    }

    public void m_21567_(float yya) {
        f_20901_ = yya;
    }

    public void m_21570_(float xxa) {
        f_20900_ = xxa;
    }

    public void m_6862_(boolean jumping) {
        f_20899_ = jumping;
    }

    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    @Override
    public void m_5618_(float yaw) {
        f_20883_ = yaw;
    }

    public boolean m_21515_() {
        return !m_9236_().f_46443_;
    }

    @Override
    public boolean m_6109_() {
        return m_21515_();
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    public boolean m_5803_() {
        return false;
    }

    public boolean m_21255_() {
        return false;
    }

    public boolean m_6147_() {
        return false;
    }

    // ticking

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) --f_20916_;
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20911_ = false;
            f_20913_ = 0;
        }
        updatingUsingItem();
        if (f_20889_ > 0) --f_20889_;
        else f_20888_ = null;
        if (!m_9236_().f_46443_) {
            tickEffects();
            detectEquipmentUpdates();
        }
        if (m_21224_()) {
            m_6153_();
            return;
        }
        m_8107_();
    }

    public void m_8107_() {
        if (m_21515_()) m_6140_();
        f_20902_ *= 0.98F;
        f_20900_ *= 0.98F;
        if (f_20899_ && m_20096_()) {
            // A jump always gives 0.42 upward here. The host scales it by the block's jump factor
            // and jump boost and adds a forward push while sprinting.
            m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
        }
        if (m_6109_()) m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        m_6138_();
    }

    protected void m_6140_() {
    }

    public void m_7023_(Vec3 input) {
        double forward = input.f_82481_, strafe = input.f_82479_;
        Vec3 motion = m_20184_();
        if (forward != 0 || strafe != 0) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            double s = m_20096_() ? speed : 0.02;
            motion = motion.m_82520_((strafe * cos - forward * sin) * s, 0, (forward * cos + strafe * sin) * s);
        }
        m_6478_(MoverType.SELF, motion);
        motion = m_20184_();
        double y = m_20096_() && motion.f_82480_ < 0 ? 0 : motion.f_82480_;
        if (!m_20068_()) y -= 0.08;
        // Friction is fixed at the host's value for ordinary blocks (0.6 × 0.91 = 0.546). Ice,
        // fluids and elytra flight have no effect on movement here.
        float friction = m_20096_() ? 0.546F : 0.91F;
        m_20334_(motion.f_82479_ * friction, y * 0.98, motion.f_82481_ * friction);
    }

    protected void m_6138_() {
    }

    protected void m_7324_(Entity other) {
    }

    protected float m_5632_(float yaw, float distance) {
        f_20883_ += (yaw - f_20883_) * 0.3F;
        return distance;
    }
}
