/*
 * Represents a severed Valstrax tail lying as a carvable corpse. detach bakes the tail bones'
 * world matrices into a synced pose tag, laid flat and resting on the floor. matrices decodes that
 * tag lazily, and surface, collision bounds and carve contacts are derived from the decoded
 * matrices. Carving goes through rewards, while fading and removal go through the corpse lifecycle
 * or, in creature-only runtime, the tail experience.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.TailExperience;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ValstraxTail extends Entity implements CarveTarget, CorpseBody {
    /**
     * Synced tag holding 16 floats per tail bone; replacing it invalidates every derived cache.
     */
    private static final EntityDataAccessor<CompoundTag> POSE = SynchedEntityData.m_135353_(
            ValstraxTail.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Long> FADE_START = SynchedEntityData.m_135353_(
            ValstraxTail.class, EntityDataSerializers.f_244073_);
    /**
     * Shares FADE_START with the lifecycle, which drives bodyAlpha.
     */
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    @Override
    public CorpseLifecycle corpseLifecycle() {
        return corpse;
    }
    public float bodyAlpha(float partialTick) {
        return corpse.alpha(partialTick);
    }
    private final HuntRewards rewards = new HuntRewards(ValstraxMaterials.rewards(true));
    /**
     * Decoded matrices, valid while cacheKey is the same tag object as the synced POSE.
     */
    private Matrix4f[] cached;
    private CompoundTag cacheKey;
    private ValstraxSurface.Pose surface;
    private AABB localBounds;
    private Vec3 boundsOrigin;
    /**
     * Ticks since spawn or load; carving only opens after 20.
     */
    private int age;
    private final TailExperience tailExperience = new TailExperience();

    public ValstraxTail(EntityType<? extends ValstraxTail> type, Level level) {
        super(type, level);
    }

    @Override protected void m_8097_() {
        // Registers the two synced values with defaults: an empty pose tag and -1 for the fade
        // start.
        f_19804_.m_135372_(POSE, new CompoundTag());
        f_19804_.m_135372_(FADE_START, -1L);
    }

    /**
     * Bakes the parent's tail pose into this entity and starts the corpse. Only tail bone slots in
     * matrices are filled; the rest stay null.
     */
    public void detach(ValstraxAssaultEntity parent, Matrix4f[] pose, CompoundTag hunters) {
        var world = ValstraxAssaultRig.world(parent.m_146908_());
        var rig = ValstraxAssaultRig.INSTANCE;
        var bones = rig.tailBones();
        var matrices = new Matrix4f[rig.boneCount()];
        for (var bone : bones) {
            matrices[bone] = new Matrix4f(world).mul(pose[bone]);
        }
        var center = matrices[bones[0]].getTranslation(new Vector3f());
        var p = parent.geometryOrigin(0).m_82520_(center.x, center.y, center.z);
        // The tail's direction runs from the first to the last tail bone.
        var direction = matrices[bones[bones.length - 1]].getTranslation(new Vector3f()).sub(center).normalize();
        var flat = new Vector3f(direction.x, 0, direction.z);
        // A nearly vertical tail has no horizontal heading, so it falls back to +Z.
        if (flat.lengthSquared() < .001f) {
            flat.set(0, 0, 1);
        }
        flat.normalize();
        // Turns the tail flat along its horizontal heading and moves the first bone to the local
        // origin.
        var settle = new Matrix4f().rotate(new Quaternionf().rotationTo(direction, flat))
                .translate(-center.x, -center.y, -center.z);
        var bottom = Float.POSITIVE_INFINITY;
        var definition = ValstraxAssaultEntity.surfaceDefinition();
        for (var bone : bones) {
            matrices[bone] = settle.mul(matrices[bone], matrices[bone]);
            for (var vertex : definition.bone(bone).vertices()) {
                // Tracks the lowest vertex height over all tail bones after settling.
                bottom = Math.min(bottom, matrices[bone].transformPosition(new Vector3f(vertex)).y);
            }
        }
        if (!Float.isFinite(bottom)) {
            // With no vertices at all, bottom stays infinite and the tail cannot be grounded.
            throw new IllegalStateException("Empty native tail");
        }
        for (var bone : bones) {
            // Lifts every bone so the lowest vertex sits 0.02 above the entity's origin. For
            // example a bottom of -1.3 shifts each bone up by 1.32.
            matrices[bone].m31(matrices[bone].m31() - bottom + .02f);
        }
        // Probes from 1 block above down to 24 below; a hit snaps only the vertical position, and
        // only outside creature-only runtime.
        var floor = m_9236_().m_45547_(new ClipContext(p.m_82520_(0, 1, 0), p.m_82520_(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, parent));
        if (!CreatureOnlyRuntime.ENABLED && floor.m_6662_() != HitResult.Type.MISS) {
            p = new Vec3(p.f_82479_, floor.m_82450_().f_82480_, p.f_82481_);
        }
        m_146884_(p);
        var tag = new CompoundTag();
        // Version 3 marks baked matrices. Keys look like "M12_5" for bone 12, float 5.
        tag.m_128405_("NativeVersion", 3);
        for (var bone : bones) {
            var values = matrices[bone].get(new float[16]);
            for (var value = 0; value < 16; value++) {
                tag.m_128350_("M" + bone + "_" + value, values[value]);
            }
        }
        f_19804_.m_135381_(POSE, tag);
        rewards.load(hunters);
        rewards.seal();
        corpse.begin();
    }

    /**
     * Compares tags by identity, so any new POSE value, from detach, a sync or a load, rebuilds
     * the matrices and clears the surface and bounds.
     */
    public Matrix4f[] matrices() {
        var tag = f_19804_.m_135370_(POSE);
        if (cached == null || tag != cacheKey) {
            cacheKey = tag;
            surface = null;
            localBounds = null;
            boundsOrigin = null;
            var rig = ValstraxAssaultRig.INSTANCE;
            cached = new Matrix4f[rig.boneCount()];
            for (var bone : rig.tailBones()) {
                if (tag.m_128451_("NativeVersion") >= 3) {
                    var values = new float[16];
                    for (var value = 0; value < 16; value++) {
                        values[value] = tag.m_128457_("M" + bone + "_" + value);
                    }
                    cached[bone] = new Matrix4f().set(values);
                } else {
                    // Tags older than version 3 fall back to the idle rest pose, shifted so the
                    // first tail bone sits at the origin.
                    var rest = rig.matrices("idle", 0, "idle", 0, 1);
                    cached[bone] = ValstraxAssaultRig.world(0).mul(rest[bone]);
                    var cut = ValstraxAssaultRig.world(0).mul(rest[rig.tailBones()[0]])
                            .getTranslation(new Vector3f());
                    cached[bone].m30(cached[bone].m30() - cut.x).m31(cached[bone].m31() - cut.y)
                            .m32(cached[bone].m32() - cut.z);
                }
            }
        }
        return cached;
    }

    private ValstraxSurface.Pose surface() {
        // Calls matrices first so a changed tag clears surface before it is checked.
        var m = matrices();
        if (surface == null) {
            var definition = ValstraxAssaultEntity.surfaceDefinition();
            surface = definition.pose(m, new Matrix4f(), ValstraxAssaultRig.INSTANCE::tailBone);
        }
        return surface;
    }

    @Override public boolean m_6087_() {
        // Interaction is allowed only while m_213877_ is false and the corpse lifecycle permits
        // it.
        return !m_213877_() && corpse.canInteract();
    }

    @Override public void m_8119_() {
        super.m_8119_();
        matrices();
        if (localBounds == null) {
            // Local bounds come from surface part 6 once per pose and are re-offset only when the
            // position changes.
            surface().bounds(6).ifPresent(b -> localBounds = new AABB(b.min().x, b.min().y, b.min().z,
                    b.max().x, b.max().y, b.max().z));
        }
        if (localBounds != null && !m_20182_().equals(boundsOrigin)) {
            boundsOrigin = m_20182_();
            m_20011_(localBounds.m_82383_(boundsOrigin));
        }
        age++;
        if (CreatureOnlyRuntime.ENABLED) {
            tailExperience.tick(this, corpse);
        } else {
            corpse.tick(true, rewards.allClaimed());
        }
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer p) {
            Carving.start(p, this);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override public Entity entity() {
        return this;
    }
    @Override public boolean canCarve(ServerPlayer player) {
        return !m_213877_() && Carving.permitted(player, this) && age > 20 && remainingCarves(player) > 0;
    }
    /**
     * Casts from 0.7 above the player's position toward the centre of part 6's bounds, in
     * entity-local space, hitting only part 6. Returns the world point, or null when nothing is
     * hit.
     */
    @Override public Vec3 carveContact(ServerPlayer player) {
        var start = player.m_20182_().m_82520_(0, .7, 0).m_82546_(m_20182_());
        var b = surface().bounds(6);
        if (b.isEmpty()) {
            return null;
        }
        var center = new Vector3f(b.get().min()).add(b.get().max()).mul(.5f);
        var hit = surface().raycast(new Vector3f((float) start.f_82479_, (float) start.f_82480_,
                (float) start.f_82481_), center, p -> p == 6);
        return hit.map(h -> m_20182_().m_82520_(h.point().x, h.point().y, h.point().z)).orElse(null);
    }
    @Override public boolean claimCarve(ServerPlayer player) {
        // Rechecks every carve condition before a reward is claimed.
        return canCarve(player) && rewards.claimCarve(player, 0);
    }
    @Override public int remainingCarves(ServerPlayer player) {
        return rewards.remaining(player.m_20148_());
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Pose", f_19804_.m_135370_(POSE));
        tag.m_128365_("Rewards", rewards.save());
        tag.m_128405_("Age", age);
        corpse.save(tag);
        tailExperience.save(tag);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(POSE, tag.m_128469_("Pose"));
        rewards.load(tag.m_128469_("Rewards"));
        age = tag.m_128451_("Age");
        corpse.load(tag);
        tailExperience.load(tag);
        // Restarts the fade from the restored age, so it runs after age and the corpse state are
        // loaded.
        corpse.beginFromElapsed(age);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
