// Stand-in for the host's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityMountEvent;

public abstract class Entity implements net.minecraftforge.common.extensions.IForgeEntity {
    protected static final AtomicInteger f_19843_ = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = f_19843_.incrementAndGet();
    private UUID uuid;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean swimming;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private boolean silent;
    private boolean invisible;
    private int remainingFireTicks;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private RemovalReason removalReason;
    private DamageSources damageSources;
    Collection<ItemEntity> capturedDrops;

    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public float f_19789_;
    public boolean f_19794_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19862_, f_19863_;
    public boolean f_19864_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
        EntityEvent.Size size = new EntityEvent.Size(this, dimensions, dimensions.f_20378_ * 0.85F);
        MinecraftForge.EVENT_BUS.post(size);
        this.dimensions = size.getNewSize();
        this.eyeHeight = size.getNewEyeHeight();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public Set<String> m_19880_() {
        return tags;
    }

    // position and movement

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public int m_146903_() {
        return (int) Math.floor(position.f_82479_);
    }

    public int m_146907_() {
        return (int) Math.floor(position.f_82481_);
    }

    protected BlockPos m_20099_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.5000001, position.f_82481_);
    }

    public double m_20208_(double scale) {
        return position.f_82479_ + m_20205_() * (2.0 * f_19796_.m_188500_() - 1.0) * scale;
    }

    public double m_20262_(double scale) {
        return position.f_82481_ + m_20205_() * (2.0 * f_19796_.m_188500_() - 1.0) * scale;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public BlockState m_20075_() {
        return level.m_8055_(BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_));
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19790_ + (m_20185_() - f_19790_) * partial, f_19791_ + (m_20186_() - f_19791_) * partial,
                f_19792_ + (m_20189_() - f_19792_) * partial);
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
        m_146867_();
    }

    public void m_146867_() {
        f_19854_ = f_19790_ = m_20185_();
        f_19855_ = f_19791_ = m_20186_();
        f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) yRot = yaw;
    }

    public float m_5675_(float partial) {
        return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial;
    }

    public float m_5686_(float partial) {
        return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) xRot = pitch;
    }

    public void m_5616_(float yaw) {
    }

    public void m_5618_(float yaw) {
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7) return;
        Vec3 move = (length > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(yRot * Math.PI / 180.0), cos = Math.cos(yRot * Math.PI / 180.0);
        m_20256_(deltaMovement.m_82520_(move.f_82479_ * cos - move.f_82481_ * sin, move.f_82480_, move.f_82481_ * cos + move.f_82479_ * sin));
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19864_ = true;
    }

    /**
     * Only the vertical column at the destination is checked against solid blocks. The host
     * collides the box with block shapes on all three axes and steps up ledges, so here horizontal
     * movement passes through blocks.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        movement = m_20272_(movement);
        double x = m_20185_() + movement.f_82479_, y = m_20186_() + movement.f_82480_, z = m_20189_() + movement.f_82481_;
        boolean landed = false;
        // A fall stops on top of the first solid block it crosses, however far it goes in one step.
        if (movement.f_82480_ < 0) {
            for (int block = (int) Math.floor(m_20186_() - 1.0E-4); !landed && block >= Math.floor(y - 1.0E-4); block--) {
                landed = level.m_8055_(BlockPos.m_274561_(x, block, z)).m_280296_();
                if (landed) y = block + 1;
            }
        }
        boolean ceiling = false;
        // A rise stops under the first solid block its top crosses.
        for (int block = (int) Math.floor(m_20186_() + m_20206_() + 1.0E-4); movement.f_82480_ > 0 && !ceiling && block < y + m_20206_(); block++) {
            ceiling = level.m_8055_(BlockPos.m_274561_(x, block, z)).m_280296_();
            if (ceiling) y = block - m_20206_();
        }
        f_19863_ = landed || ceiling;
        m_6034_(x, y, z);
        m_6853_(landed);
        BlockPos below = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_);
        m_7840_(movement.f_82480_, landed, level.m_8055_(below), below);
    }

    /** The movement left after collisions; the stand-in's only collisions are the fall and rise stops in move. */
    private Vec3 m_20272_(Vec3 movement) {
        return movement;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // The fall goes straight to fall damage at multiplier 1. The host first hands it to
            // the landed block, so hay bales or slime blocks can change the damage.
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_269264_());
            f_19789_ = 0.0F;
        } else if (y < 0.0) {
            f_19789_ -= (float) y;
        }
    }

    public boolean m_6109_() {
        return !level.f_46443_;
    }

    // bounds and dimensions

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    private AABB makeBoundingBox() {
        float w = dimensions.f_20377_ / 2.0F;
        return new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + dimensions.f_20378_, m_20189_() + w);
    }

    public AABB m_6921_() {
        return bb.m_82400_(0.5);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public void m_6210_() {
        EntityDimensions newSize = m_6972_(pose);
        EntityEvent.Size size = new EntityEvent.Size(this, newSize, newSize.f_20378_ * 0.85F);
        MinecraftForge.EVENT_BUS.post(size);
        dimensions = size.getNewSize();
        eyeHeight = size.getNewEyeHeight();
        bb = makeBoundingBox();
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20186_() + m_20192_(), m_20189_());
    }

    public Vec3 m_20299_(float partial) {
        return m_20318_(partial).m_82520_(0, m_20192_(), 0);
    }

    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public boolean m_6783_(double distance) {
        double size = bb.m_82309_() * 64.0;
        return distance < size * size;
    }

    // state flags

    public boolean m_20069_() {
        return inFluid(FluidTags.f_13131_);
    }

    public boolean m_20072_() {
        // Only water counts here; in the host a bubble column counts as well.
        return m_20069_();
    }

    public boolean m_20077_() {
        return inFluid(FluidTags.f_13132_);
    }

    /** In a fluid while the box (less a hair at each face) overlaps a block holding it. */
    private boolean inFluid(TagKey<Fluid> fluid) {
        AABB box = bb.m_82406_(0.001);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (level.m_6425_(pos).m_205070_(fluid)) return true;
        }
        return false;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void m_20282_(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public boolean m_20067_() {
        return silent;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Only the invisible flag counts here. The host never hides an entity from a spectator player
     * and lets team mates see each other when their team allows it.
     */
    public boolean m_20177_(Player player) {
        return m_20145_();
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public void m_20254_(int seconds) {
        // The host shortens the time for a living entity by its fire-protection enchantments. Here
        // every entity gets the full seconds × 20, so 3 seconds gives 60 ticks.
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public boolean m_6673_(DamageSource source) {
        return removalReason != null || invulnerable && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_);
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !m_20365_(other);
    }

    public void m_7334_(Entity other) {
    }

    public boolean m_7306_(Entity other) {
        return this == other;
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_142391_() {
        return true;
    }

    // removal

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    /** On the first removal the level drops the entity (Forge's leave event). */
    public void m_142687_(RemovalReason reason) {
        boolean first = removalReason == null;
        if (first) removalReason = reason;
        m_20153_();
        m_8127_();
        if (first && level != null) level.entityRemoved(this);
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // damage and interaction

    public boolean m_6469_(DamageSource source, float amount) {
        // The host's base marks the entity hurt and returns false even for damage it does not
        // refuse. Here any damage that is not refused reports true.
        return !m_6673_(source);
    }

    public DamageSources m_269291_() {
        if (damageSources == null) damageSources = new DamageSources(level.m_9598_());
        return damageSources;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_7111_(Player player, Vec3 point, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_7822_(byte id) {
    }

    @Nullable
    public ItemStack m_142340_() {
        return null;
    }

    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return null;
        // The host gives the dropped item its default pickup delay first; here it can be picked up
        // at once.
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    // riding

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return passengers;
    }

    @Nullable
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    @Nullable
    public Entity m_20202_() {
        return vehicle;
    }

    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20363_(Entity other) {
        return passengers.contains(other);
    }

    public boolean m_20365_(Entity other) {
        return vehicle != null && vehicle == other.m_20202_();
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean m_20329_(Entity vehicle) {
        // The host dismounts a rider from its current vehicle before mounting the new one and
        // refuses a vehicle that rides this entity. Here a rider is refused outright.
        if (vehicle == this || this.vehicle != null || !vehicle.m_7310_(this)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, true))) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, false))) return;
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_();
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        move.m_20372_(passenger, m_20185_(), m_20186_() + m_20206_(), m_20189_());
    }

    public Vec3 m_7688_(LivingEntity passenger) {
        return m_20182_();
    }

    // ticking

    public void m_8119_() {
        m_146867_();
        if (f_19802_ > 0) f_19802_--;
        // A burning entity that is not immune to fire is hurt by it once a second while the fire lasts.
        if (remainingFireTicks > 0 && remainingFireTicks-- % 20 == 0 && !type.fireImmune && !level.f_46443_) m_6469_(m_269291_().onFire(), 1.0F);
        f_19797_++;
        for (Entity passenger : new ArrayList<>(passengers)) m_19956_(passenger, Entity::m_6034_);
    }

    public void m_6452_(ServerPlayer player) {
    }

    public void m_6457_(ServerPlayer player) {
    }

    // saving

    public boolean m_20086_(CompoundTag tag) {
        if (removalReason != null) return false;
        // The host stores position as a Pos list and also writes the type id, motion, rotation,
        // fire, air and other flags. Here only these fields, the UUID, Forge data and the
        // subclass's own fields are written.
        tag.m_128347_("X", m_20185_());
        tag.m_128347_("Y", m_20186_());
        tag.m_128347_("Z", m_20189_());
        tag.m_128362_("UUID", uuid);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return true;
    }

    public boolean m_20223_(CompoundTag tag) {
        // The host refuses to save a passenger this way, leaving it to its vehicle; here a
        // passenger saves like any other entity.
        return m_20086_(tag);
    }

    // misc

    public Component m_7755_() {
        return m_5446_();
    }

    public Component m_5446_() {
        return customName != null ? customName : type.m_20676_();
    }

    public void m_6593_(@Nullable Component name) {
        customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    public boolean m_6052_() {
        return customNameVisible;
    }

    /**
     * No sound plays here; the host plays it at the entity unless the entity is silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    public void m_146850_(GameEvent event) {
    }

    // Forge's multipart and step-height hooks on every entity.
    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    /**
     * Fixed at 0.6 here, so a value set with LivingEntity's m_274367_ never reaches it. In Forge
     * it follows the entity's max up step plus its step-height attribute.
     */
    public float getStepHeight() {
        return 0.6F;
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    @Nullable
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }


    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
        }

        public boolean m_146965_() {
            return destroy;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }
}
