/*
 * Runs one entity type for every Felyne and player gadget (traps, bombs, healing devices, thrown
 * projectiles) and also for short visual effects that only count down a timer. place() spawns the
 * entity with a kind, a placer and an optional target, and the launch helpers then give it a
 * velocity and a shorter life. On the server, each tick counts life down, steers flying gadgets
 * through a swept hit test, or runs the behaviour of the current kind. Clicks, damage and
 * save/load reuse the same fields. Kind, activation, effect id and target are mirrored through
 * synced data so the client can render them.
 */
package dev.mhr.creature.felyne;

import dev.mhr.Mhr;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.ControlEffects;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.hunting.HuntCredit;
import dev.mhr.hunting.HuntTraps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/** Gadget entity placed or thrown by a Felyne or a player, also used for short-lived visual effects. */
public final class FelyneGadget extends Entity {
    /**
     * Synced ordinal of the gadget's FelyneSkill. kind() indexes FelyneSkill.values() with it,
     * while saves store the enum name instead.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(FelyneGadget.class, EntityDataSerializers.f_135028_);
    /**
     * Client-visible copy of activated. It is rewritten every tick for working gadgets and also
     * set directly by releaseClover, by a sprung trap and on load.
     */
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.m_135353_(FelyneGadget.class, EntityDataSerializers.f_135035_);
    /**
     * Visual effect id. -1 marks a working gadget; any value of zero or more makes the entity a
     * timed effect that skips all gadget logic and cannot be clicked or hit.
     */
    private static final EntityDataAccessor<Integer> EFFECT =
            SynchedEntityData.m_135353_(FelyneGadget.class, EntityDataSerializers.f_135028_);
    /**
     * Network id of the followed entity, used for client rendering, or -1 for none. Network ids
     * differ after a reload, so the tick rewrites this from targetId.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.m_135353_(FelyneGadget.class, EntityDataSerializers.f_135028_);
    /**
     * catId is whoever placed the gadget, resolved by source(). ownerId is the player allowed to
     * remove it. targetId is the server-side lookup key used by target().
     */
    private UUID catId, targetId, ownerId;
    /**
     * life is a countdown in ticks. hits is the clover damage tally or the wyvernblast blast
     * count. activeTicks is the clover healing countdown, the herb's elapsed active ticks, or the
     * tick of the last wyvernblast blast.
     */
    private int life = 200, hits, activeTicks;
    /**
     * launched means the gadget still moves under fly() each tick. activated means it has sprung
     * or attached, and for launched gadgets that ends the flight.
     */
    private boolean launched, activated;
    /**
     * UUIDs already struck in flight. fly() skips them, so a returning boomerang or pilfer gadget
     * hits each entity once. Saved as HitTargets.
     */
    private final Set<UUID> hitTargets = new HashSet<>();

    public FelyneGadget(EntityType<? extends FelyneGadget> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Defaults are the first skill kind, no target, no effect (a working gadget) and inactive;
        // place() and load overwrite them.
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(TARGET, -1);
        f_19804_.m_135372_(EFFECT, -1);
        f_19804_.m_135372_(ACTIVE, false);
    }

    public int effectId() {
        return f_19804_.m_135370_(EFFECT);
    }

    public boolean activated() {
        return f_19804_.m_135370_(ACTIVE);
    }

    public void releaseClover() {
        // Capping life at 1769 makes the clover tick's life < 1770 check pass at once, so circling
        // starts without waiting out the first 30 ticks. This can only lower life, never raise it.
        if (kind() == FelyneSkill.CLOVER) {
            life = Math.min(life, 1769);
            activated = true;
            f_19804_.m_135381_(ACTIVE, true);
        }
    }

    public static FelyneGadget effect(LivingEntity cat, Vec3 pos, int id) {
        // Returns null on the client, so no effect entity is created there.
        if (cat.m_9236_().f_46443_) return null;
        // Effects reuse place() with the BUBBLE kind, which sets a 600-tick life that is replaced
        // just below.
        FelyneGadget fx = place(cat, FelyneSkill.BUBBLE, pos, null);
        fx.f_19804_.m_135381_(EFFECT, id);
        // Id 410, the id explode() uses for MINE, lasts 90 ticks; every other id lasts 50.
        fx.life = id == 410 ? 90 : 50;
        return fx;
    }

    public FelyneSkill kind() {
        // The stored ordinal must be a valid FelyneSkill index. On load, a saved kind that doesn't
        // resolve falls back to BUBBLE.
        return FelyneSkill.values()[f_19804_.m_135370_(KIND)];
    }

    /** Target synced to the client, or null when none is set. */
    @Nullable
    public LivingEntity visualTarget() {
        // Resolves the synced network id in the current level, so this works on the client, where
        // targetId is unknown. An id of -1 resolves to nothing.
        Entity entity = m_9236_().m_6815_(f_19804_.m_135370_(TARGET));
        return entity instanceof LivingEntity living ? living : null;
    }

    /** The entity that placed this gadget, if it is loaded on the server. */
    @Nullable
    public LivingEntity source() {
        // Null on the client, and also when the placer is unloaded or is not living. The tick
        // treats null as "keep counting down but do nothing else".
        return m_9236_() instanceof ServerLevel level && catId != null
                && level.m_8791_(catId) instanceof LivingEntity entity ? entity : null;
    }

    @Nullable
    private LivingEntity target() {
        // Unlike source(), this also requires the entity to be alive. A dead target reads as null,
        // which ends wire, tornado and stuck wyvernblast gadgets.
        return m_9236_() instanceof ServerLevel level && targetId != null
                && level.m_8791_(targetId) instanceof LivingEntity entity && entity.m_6084_() ? entity : null;
    }

    public static FelyneGadget place(LivingEntity cat, FelyneSkill kind, Vec3 pos, @Nullable LivingEntity target) {
        FelyneGadget e = FelyneModule.GADGET.get().m_20615_(cat.m_9236_());
        // A player owns its own gadgets and a tamed placer passes ownership to its owner. Any
        // other placer leaves ownerId null, so only creative players or the placer's player owner
        // may remove the gadget.
        e.catId = cat.m_20148_();
        e.ownerId = cat instanceof Player player ? player.m_20148_()
                : cat instanceof TamableAnimal tame ? tame.m_21805_() : null;
        e.f_19804_.m_135381_(KIND, kind.ordinal());
        e.m_146884_(pos);
        // Default lifetimes in ticks per kind; for example, 4200 ticks is 3.5 minutes at 20 ticks
        // a second. throwByPlayer, launchSmallBomb, launch and effect overwrite this after place
        // returns.
        e.life = switch (kind) {
            case CLOVER -> 1800;
            case FIREWORKS -> 240;
            case BARREL -> 80;
            case MIST -> 1200;
            case HERB -> 4200;
            case VASE -> 900;
            case SHOCK, PITFALL -> 6000;
            case MINE -> 3600;
            case SUMMON -> 1200;
            case BUBBLE -> 600;
            case TORNADO -> 70;
            default -> 200;
        };
        // Sets both the UUID and the synced network id before spawning, so the first tick and the
        // client both see the target.
        e.setTarget(target);
        cat.m_9236_().m_7967_(e);
        // The spoken mist line uses the same floorMod of the UUID hash as the mist tick, so the
        // line matches the variant (0, 1 or 2) the mist later applies.
        if (kind == FelyneSkill.MIST && cat instanceof FelyneEntity felyne) {
            felyne.speak("mist." + Math.floorMod(e.m_20148_().hashCode(), 3));
        }
        return e;
    }

    /** Throws a gadget from the player's eyes along their look direction. */
    public static FelyneGadget throwByPlayer(Player owner, FelyneSkill kind) {
        // Starts half a block ahead of the eyes along the look vector.
        FelyneGadget gadget = place(owner, kind,
                owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(0.5)), null);
        gadget.launched = true;
        // Spinning bombs leave at 0.32 blocks per tick, the same speed fly() homes at; every other
        // kind leaves at 0.65. The 140-tick life replaces place()'s default.
        gadget.m_20256_(owner.m_20154_().m_82490_(kind == FelyneSkill.SPINNING_BOMB ? 0.32 : 0.65));
        gadget.life = 140;
        return gadget;
    }

    private void setTarget(@Nullable LivingEntity t) {
        targetId = t == null ? null : t.m_20148_();
        f_19804_.m_135381_(TARGET, t == null ? -1 : t.m_19879_());
    }

    /** Throws a small barrel bomb at a target the cat can attack and see. */
    public static void launchSmallBomb(FelyneEntity cat, LivingEntity target) {
        // Does nothing if the cat may not fight the target or cannot see it.
        if (!cat.canCombatTarget(target) || !cat.m_21574_().m_148306_(target)) return;
        FelyneGadget bomb = place(cat, FelyneSkill.BARREL,
                cat.m_20182_().m_82520_(0, 0.8, 0), target);
        bomb.launched = true;
        bomb.life = 90;
        // Aims at the center of the target's bounding box, with the offset normalised to 0.55
        // blocks per tick. Over its 90-tick life that covers at most 49.5 blocks.
        bomb.m_20256_(target.m_20191_().m_82399_().m_82546_(bomb.m_20182_())
                .m_82541_().m_82490_(0.55));
        FelyneSounds.tool(cat, bomb.m_20182_(), "barrel");
    }

    /** Launches a gadget from the cat toward the target, turned aside by the given spread. */
    public static void launch(LivingEntity cat, FelyneSkill kind, @Nullable LivingEntity target, double spread) {
        // With no target, nothing is spawned.
        if (target == null) return;
        FelyneGadget gadget = place(cat, kind, cat.m_20182_().m_82520_(0, 0.8, 0), target);
        FelyneSounds.tool(cat, gadget.m_20182_(), kind.action);
        gadget.launched = true;
        // Aims like the small bomb, then rotates the direction by spread; a spread of 0 aims
        // straight at the center.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(gadget.m_20182_()).m_82541_().m_82524_((float) spread);
        gadget.m_20256_(direction.m_82490_(kind == FelyneSkill.SPINNING_BOMB ? 0.30 : 0.55));
        // Wire and wyvernblast get long lives because they keep working after they attach. Other
        // launched kinds expire after 140 ticks.
        gadget.life = kind == FelyneSkill.WIRE ? 560 : kind == FelyneSkill.WYVERNBLAST ? 1200 : 140;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only on the server. Clients just run the base entity tick.
        if (m_9236_().f_46443_) return;
        LivingEntity owner = source();
        // Life is decremented before the check, so a life of 1 ends on this tick. A loaded but
        // dead placer also ends the gadget, while an unloaded placer leaves it counting down idle.
        if (--life <= 0 || (owner != null && !owner.m_6084_())) {
            // A working flash gadget that times out still goes off before it is removed.
            if (owner != null && kind() == FelyneSkill.FLASH && effectId() < 0) flash(owner);
            m_146870_();
            return;
        }
        if (owner == null) return;
        LivingEntity followed = target();
        // Refreshes the synced id whenever the looked-up target's current network id differs, as
        // it does after a reload.
        if (followed != null && f_19804_.m_135370_(TARGET) != followed.m_19879_()) {
            f_19804_.m_135381_(TARGET, followed.m_19879_());
        }
        // Effect entities stop here and live only until their countdown ends.
        if (effectId() >= 0) return;
        f_19804_.m_135381_(ACTIVE, activated);
        // Launched gadgets only fly until something activates them; kind behaviour is skipped
        // while they are in flight.
        if (launched && !activated) {
            fly(owner);
            return;
        }
        switch (kind()) {
            case CLOVER -> {
                // The clover needs a player owner resolvable through FelyneSupport; without one it
                // is removed.
                LivingEntity playerOwner = FelyneSupport.owner(owner);
                if (playerOwner == null) m_146870_();
                else {
                    if (life < 1770) { // starts circling the owner 30 ticks after placement
                        activated = true;
                        // Circles 0.65 blocks out at 0.8 of the owner's height, turning 0.06
                        // radians per tick, so one lap takes about 105 ticks (2π / 0.06 ≈ 104.7).
                        m_6034_(playerOwner.m_20185_() + Math.cos(f_19797_ * 0.06) * 0.65,
                                playerOwner.m_20186_() + playerOwner.m_20206_() * 0.8,
                                playerOwner.m_20189_() + Math.sin(f_19797_ * 0.06) * 0.65);
                    }
                    // activeTicks counts down from the 200 set by cloverAttack and heals whenever
                    // it reaches a multiple of 20. The values 180, 160 … 0 give ten heals of 1, or
                    // 2 when boosted.
                    if (activeTicks > 0) {
                        activeTicks--;
                        if (activeTicks % 20 == 0) {
                            playerOwner.m_5634_(FelyneSupport.boosted(owner) ? 2 : 1);
                        }
                    }
                }
            }
            case FIREWORKS -> {
                // Fireworks placed with a 240-tick life explode when life reaches 40, 200 ticks
                // later, and are removed on the next tick.
                if (life == 40) {
                    explode(owner, m_20182_(), 5.0f, 32.0f, FelyneSkill.FIREWORKS);
                    activated = true;
                }
                if (life < 40) m_146870_();
            }
            case BARREL -> {
                // A placed barrel (life 80) explodes 60 ticks after placement, at radius 4 for 20
                // damage.
                if (life == 20) {
                    explode(owner, m_20182_(), 4.0f, 20.0f);
                    m_146870_();
                }
            }
            case MIST -> {
                // The mist is harmless until life drops to 1156, 44 ticks after placement. After
                // that it checks only every fourth tick, offset by entity id so separate gadgets
                // check on different ticks.
                if (life > 1156 || Math.floorMod(f_19797_ + m_19879_(), 4) != 0) break;
                for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(1.4),
                        candidate -> FelyneSupport.enemy(owner, candidate))) {
                    // Needs a clear line from half a block above the gadget to the enemy's center;
                    // blocked enemies are skipped.
                    if (m_9236_().m_45547_(new ClipContext(m_20182_().m_82520_(0, 0.5, 0),
                            target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) {
                        // Variant 0 sets the enemy on fire for 5 seconds, and variants 1 and 2
                        // each apply a level II effect for 200 ticks. The effect id 1100 + variant
                        // marks which one fired.
                        int variant = Math.floorMod(m_20148_().hashCode(), 3);
                        target.m_6469_(m_269291_().m_269390_(this, owner), FelyneSupport.boosted(owner) ? 12 : 8);
                        if (variant == 0) target.m_20254_(5);
                        else target.m_7292_(new MobEffectInstance(variant == 1 ? MobEffects.f_19613_
                                : MobEffects.f_19597_, 200, 1));
                        effect(owner, m_20182_(), 1100 + variant);
                        // Single use: the first qualifying enemy uses up the mist.
                        m_146870_();
                        break;
                    }
                }
            }
            case HERB -> {
                // The herb activates by itself at tick 60, or earlier when an ally clicks it or an
                // allowed player hits it.
                if (f_19797_ >= 60) activated = true;
                if (activated) {
                    activeTicks++;
                    if (activeTicks == 1) FelyneSounds.device(this, m_20182_(), "device.herb.grow");
                    if (activeTicks == 40) FelyneSounds.device(this, m_20182_(), "device.herb.fruit");
                    // Heals allies within 3 blocks by 1 every 40 active ticks and is removed once
                    // activeTicks passes 600, which gives 15 heals (at 40, 80 … 600).
                    if (activeTicks % 40 == 0) heal(owner, 3, 1.0f);
                    if (activeTicks > 600) m_146870_();
                }
            }
            case VASE -> {
                // Every 40 ticks, each ally in range loses all non-beneficial effects and gains
                // 0.5 health.
                if (f_19797_ % 40 == 0) for (LivingEntity ally : nearAllies(owner, 3)) {
                    // Iterates over a copy because removing an effect changes the collection being
                    // read.
                    for (MobEffectInstance effect : new ArrayList<>(ally.m_21220_())) {
                        if (!effect.m_19544_().m_19486_()) ally.m_21195_(effect.m_19544_());
                    }
                    ally.m_5634_(0.5f);
                }
            }
            case SHOCK, PITFALL -> {
                // Traps check every fourth tick, staggered by id, and stop checking once sprung.
                if (activated || Math.floorMod(f_19797_ + m_19879_(), 4) != 0) break;
                Vec3 center = m_20182_().m_82520_(0, 0.3, 0);
                for (LivingEntity victim : CombatQueries.candidates(m_9236_(), m_20191_().m_82400_(1.2),
                        candidate -> FelyneSupport.enemy(owner, candidate))) {
                    // springs on the first visible enemy in contact that the trap can hold
                    if (HuntTraps.contact(victim, center, 1.2)
                            && FelyneSupport.visible(owner, center, victim)
                            && HuntTraps.apply(victim, HuntCredit.player(victim, owner))) {
                        // Holding the victim as target lets the client draw the hold. After
                        // springing, the trap lasts at most 100 more ticks.
                        setTarget(victim);
                        activated = true;
                        f_19804_.m_135381_(ACTIVE, true);
                        life = Math.min(life, 100);
                        pop(ParticleTypes.f_175830_, 16);
                        break;
                    }
                }
            }
            case MINE -> {
                // The first enemy the mine can see within its box grown by 1.2 sets it off, at
                // radius 2.8 for 12 damage, and the mine is spent.
                if (activated || Math.floorMod(f_19797_ + m_19879_(), 4) != 0) break;
                for (LivingEntity candidate : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(1.2),
                        enemy -> FelyneSupport.enemy(owner, enemy))) {
                    if (!FelyneSupport.visible(owner, m_20182_().m_82520_(0, 0.3, 0), candidate)) continue;
                    explode(owner, m_20182_(), 2.8f, 12.0f, FelyneSkill.MINE);
                    m_146870_();
                    break;
                }
            }
            case SUMMON -> {
                // Every 20 ticks, allies within 4 blocks get two 60-tick effects, so staying
                // nearby keeps them running with 40 ticks of overlap.
                if (f_19797_ % 20 == 0) for (LivingEntity ally : nearAllies(owner, 4)) {
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0));
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 60, 0));
                }
            }
            case BUBBLE -> {
                // The first ally within 0.65 blocks who is below max health gets 6 health and uses
                // up the bubble. Allies at full health leave it in place.
                if (Math.floorMod(f_19797_ + m_19879_(), 4) != 0) break;
                for (LivingEntity ally : nearAllies(owner, 0.65)) {
                    if (ally.m_21223_() < ally.m_21233_()) {
                        ally.m_5634_(6);
                        effect(owner, m_20182_(), 810);
                        m_146870_();
                        break;
                    }
                }
            }
            case TORNADO -> {
                LivingEntity victim = target();
                // The tornado ends once its target is gone, dead or no longer an enemy, or when
                // the placer is not a Felyne in its "tornado" action.
                if (victim == null || !FelyneSupport.enemy(owner, victim)) m_146870_();
                else if (owner instanceof FelyneEntity felyne && felyne.action().equals("tornado")) {
                    // Rides at the Felyne's position and deals 4 damage every 10 ticks while the
                    // victim's box is within 1.3 blocks.
                    m_146884_(owner.m_20182_());
                    if (f_19797_ % 10 == 0 && m_20191_().m_82400_(1.3).m_82381_(victim.m_20191_())) {
                        victim.m_6469_(m_269291_().m_269390_(this, owner), 4);
                    }
                } else m_146870_();
            }
            case WIRE -> {
                LivingEntity victim = target();
                if (victim == null) m_146870_();
                else {
                    // Pins itself 0.4 above the victim's feet and reapplies a 10-tick level IV
                    // effect every tick, so the effect never lapses while attached. It deals 1
                    // damage every 20 ticks until the 500-tick life set on impact runs out.
                    m_6034_(victim.m_20185_(), victim.m_20186_() + 0.4, victim.m_20189_());
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 3));
                    if (f_19797_ % 20 == 0) victim.m_6469_(m_269291_().m_269390_(this, owner), 1.0f);
                }
            }
            case WYVERNBLAST -> {
                LivingEntity victim = target();
                // A wyvernblast that lost its victim is removed. One stuck to a block has a null
                // targetId, so it stays until its life ends or it is struck out.
                if (victim == null) {
                    if (targetId != null) m_146870_();
                } else m_6034_(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5,
                        victim.m_20189_());
            }
            // Any other kind does nothing while placed and is removed once activated.
            default -> { if (activated) m_146870_(); }
        }
    }

    /** Living allies of the owner within range that are in line of sight of the gadget. */
    private List<LivingEntity> nearAllies(LivingEntity owner, double range) {
        // Searches the box grown by range, so allies up to range beyond its edges count, not a
        // sphere. Each must be alive, allied, and visible from half a block above the gadget to
        // its eyes.
        return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), entity -> entity.m_6084_()
                && FelyneSupport.allied(owner, entity)
                && m_9236_().m_45547_(new ClipContext(m_20182_().m_82520_(0, 0.5, 0), entity.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS);
    }

    private void heal(LivingEntity owner, double range, float amount) {
        for (LivingEntity ally : nearAllies(owner, range)) ally.m_5634_(amount);
    }

    private void fly(LivingEntity owner) {
        // Each call advances one tick of flight. It adjusts velocity for homing or returning
        // kinds, sweeps the move against blocks and enemies, then resolves the earliest hit.
        LivingEntity target = target();
        Vec3 start = m_20182_();
        Vec3 move = m_20184_();
        // A spinning bomb without a target searches on ticks 1, 6, 11 … for the nearest visible
        // enemy within 8 blocks, measured by squared distance.
        if (kind() == FelyneSkill.SPINNING_BOMB && target == null && f_19797_ % 5 == 1) {
            target = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(8),
                    candidate -> FelyneSupport.enemy(owner, candidate)
                            && FelyneSupport.visible(owner, m_20182_(), candidate))
                    .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            if (target != null) setTarget(target);
        }
        // Homing re-aims every tick at the target's center at 0.32 blocks per tick. A target that
        // is no longer an enemy stops being followed.
        if (kind() == FelyneSkill.SPINNING_BOMB && target != null && FelyneSupport.enemy(owner, target)) {
            move = target.m_20191_().m_82399_().m_82546_(start).m_82541_().m_82490_(0.32);
            m_20256_(move);
        }
        // After tick 35, boomerang and pilfer gadgets head back to the placer's eyes at 0.65. They
        // are removed once within 1 block (squared distance below 1).
        if ((kind() == FelyneSkill.BOOMERANG || kind() == FelyneSkill.PILFER) && f_19797_ > 35) {
            move = owner.m_146892_().m_82546_(start).m_82541_().m_82490_(0.65);
            m_20256_(move);
            if (m_20280_(owner) < 1) { m_146870_(); return; }
        }
        Vec3 end = start.m_82549_(move);
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Fraction of this tick's move at which a block is hit, or 1 for no hit. A 0.65 move that
        // hits a block 0.325 away gives 0.5. The 0.0001 floor avoids dividing by a zero-length
        // move.
        double blockFraction = block.m_6662_() == HitResult.Type.MISS ? 1 :
                Math.sqrt(start.m_82557_(block.m_82450_())) / Math.max(0.0001, move.m_82553_());
        LivingEntity hit = null;
        // Candidates come from the swept box grown by 0.5. Each one's box, grown by 0.2, is
        // clipped against the move, and the earliest hit at or before the block wins. In the
        // example above, an enemy clipped 0.2 away gives about 0.31 and replaces the block.
        for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82369_(move).m_82400_(0.5), e -> FelyneSupport.enemy(owner, e))) {
            // Already-struck entities are ignored, so a returning gadget passes through a victim
            // it hit on the way out.
            if (hitTargets.contains(entity.m_20148_())) continue;
            Optional<Vec3> clip = entity.m_20191_().m_82400_(0.2).m_82371_(start, end);
            if (clip.isPresent()) {
                double fraction = start.m_82554_(clip.get()) / Math.max(0.0001, move.m_82553_());
                if (fraction <= blockFraction) { blockFraction = fraction; hit = entity; }
            }
        }
        if (hit != null) {
            // Moves to the contact point first, so the impact's explosion or effect happens there.
            m_146884_(start.m_82549_(move.m_82490_(blockFraction)));
            impact(owner, hit);
            // Gadgets that survive impact without activating (boomerang, pilfer) continue and
            // finish this tick's move.
            if (m_213877_() || activated) return;
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            // With no entity hit but a block in the way, the gadget moves to the hit point. Except
            // for wyvernblast, it then reacts and is removed.
            m_146884_(block.m_82450_());
            if (kind() == FelyneSkill.SPINNING_BOMB) {
                FelyneSounds.device(this, m_20182_(), "device.spinning_bomb.bound");
            }
            if (kind() == FelyneSkill.WYVERNBLAST) {
                // Wyvernblast sticks: it is nudged 0.12 blocks out along the hit face, stops
                // flying, drops any target and gets a fresh 1200-tick life. With launched now
                // false, it can be clicked and hit.
                m_146884_(block.m_82450_().m_82549_(
                        net.minecraft.world.phys.Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.12)));
                launched = false;
                setTarget(null);
                activated = true;
                life = 1200;
                m_20256_(Vec3.f_82478_);
                return;
            }
            if (kind() == FelyneSkill.FLASH) flash(owner);
            if (kind() == FelyneSkill.SPINNING_BOMB) {
                explode(owner, m_20182_(), 2.0f, 8.0f, kind());
            }
            // A thrown barrel that hits a block blows up small, at radius 2 for 6 damage.
            if (kind() == FelyneSkill.BARREL) explode(owner, m_20182_(), 2.0f, 6.0f);
            m_146870_();
            return;
        }
        m_146884_(end);
        // Yaw follows the horizontal direction of motion.
        m_146922_((float) Math.toDegrees(Math.atan2(-move.f_82479_, move.f_82481_)));
    }

    private void impact(LivingEntity owner, LivingEntity victim) {
        if (kind() == FelyneSkill.WIRE) FelyneSounds.device(this, m_20182_(), "device.wire.hit");
        // The victim becomes the target and is recorded as struck before the kind's outcome runs.
        setTarget(victim);
        hitTargets.add(victim.m_20148_());
        switch (kind()) {
            case BARREL -> { explode(owner, m_20182_(), 2.0f, 6.0f); m_146870_(); }
            // Wire attaches and lasts 500 ticks from here; wyvernblast sticks for 1200.
            case WIRE -> { activated = true; life = 500; pop(ParticleTypes.f_175830_, 12); }
            case WYVERNBLAST -> { activated = true; life = 1200; }
            case ENDEMIC -> { victim.m_7292_(new MobEffectInstance(Mhr.PARALYSIS.get(), 80, 0)); pop(ParticleTypes.f_123748_, 12); m_146870_(); }
            case SHOCKBUG -> { victim.m_7292_(new MobEffectInstance(Mhr.PARALYSIS.get(), 60, 0)); victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 300, 0)); pop(ParticleTypes.f_175830_, 18); m_146870_(); }
            case FLASH -> { flash(owner); m_146870_(); }
            case SPINNING_BOMB -> { explode(owner, m_20182_(), 2.0f, 5.0f, FelyneSkill.SPINNING_BOMB); m_146870_(); }
            // Pilfer and boomerang deal damage without being removed, so they keep flying and
            // later return.
            case PILFER -> { victim.m_6469_(m_269291_().m_269390_(this, owner), 2); pilfer(owner, victim); pop(ParticleTypes.f_123797_, 8); }
            case BOOMERANG -> { victim.m_6469_(m_269291_().m_269390_(this, owner), 6); pop(ParticleTypes.f_123766_, 2); }
            // Any kind not listed is used up by its first hit.
            default -> m_146870_();
        }
    }

    private void flash(LivingEntity owner) {
        // Only mobs are affected: enemies within the box grown by 5 that ControlEffects allows,
        // with a clear line from the gadget to their eyes.
        for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(5),
                candidate -> FelyneSupport.enemy(owner, candidate)
                        && !ControlEffects.immune(candidate) && ControlEffects.eligible(candidate))) {
            if (m_9236_().m_45547_(new ClipContext(m_20182_(), mob.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_()
                    == HitResult.Type.MISS) {
                // blinds the mob and drops its target for 160 ticks
                mob.getPersistentData().m_128356_("mhr_felyne_flash_until",
                        m_9236_().m_46467_() + 160);
                // Stops the mob's current path as well as clearing its target below.
                mob.m_21573_().m_26573_();
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 160, 0));
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                mob.m_6710_(null);
            }
        }
        // Spawns the kind's effect gadget; for a flash that is effect 500.
        pop(ParticleTypes.f_123747_, 1);
    }

    private void pilfer(LivingEntity owner, LivingEntity victim) {
        CompoundTag tag = victim.getPersistentData();
        // Each victim can be pilfered at most three times, counted in its persistent data.
        if (tag.m_128451_("mhr_felyne_pilfered") >= 3) return;
        // Four vanilla entity types map to fixed items, and two of this mod's creatures, matched
        // by registry key, override that with their own item. Any other type yields nothing.
        Item item = victim.m_6095_() == EntityType.f_20501_ ? Items.f_42583_
                : victim.m_6095_() == EntityType.f_20524_ ? Items.f_42500_
                : victim.m_6095_() == EntityType.f_20479_ ? Items.f_42401_
                : victim.m_6095_() == EntityType.f_20558_ ? Items.f_42403_ : null;
        String key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
        if (key.equals("mhr:khezu")) item = Mhr.HIDE.get();
        if (key.equals("mhr:tigrex")) item = TigrexModule.SCALE_ITEM.get();
        if (item == null) return;
        // The count rises only after an item is found, so a pilfer that finds nothing doesn't use
        // up one of the three.
        tag.m_128405_("mhr_felyne_pilfered", tag.m_128451_("mhr_felyne_pilfered") + 1);
        FelyneSupport.receive(owner, new ItemStack(item));
    }

    public static void explode(LivingEntity c, Vec3 p, float radius, float damage) {
        // Uses the BARREL kind, which gives effect id 2 and the standard blast sound.
        explode(c, p, radius, damage, FelyneSkill.BARREL);
    }

    private static void explode(LivingEntity c, Vec3 p, float radius, float damage, FelyneSkill kind) {
        // Casts to ServerLevel, so this is only to be called on the server.
        ServerLevel level = (ServerLevel) c.m_9236_();
        // The kind picks the id of the visual spawned at the blast point. That effect entity then
        // becomes the direct source of the damage.
        int effectId = switch (kind) { case FIREWORKS -> 1000; case MINE -> 410; case WYVERNBLAST -> 110; case SPINNING_BOMB -> 820; default -> 2; };
        FelyneGadget fx = effect(c, p, effectId);
        level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                kind == FelyneSkill.FIREWORKS ? SoundEvents.f_11930_ : SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.8f, 1f);
        // Candidates come from a cube of half-size radius. Each must then be within radius squared
        // of the blast point, e.g. 16 for radius 4, and visible from 0.3 above the blast point to
        // its center. Every enemy that passes takes the full damage, with no falloff.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(radius),
                entity -> FelyneSupport.enemy(c, entity))) {
            if (victim.m_20238_(p) <= radius * radius && level.m_45547_(new ClipContext(
                    p.m_82520_(0, 0.3, 0), victim.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, c)).m_6662_() == HitResult.Type.MISS) {
                victim.m_6469_(level.m_269111_().m_269390_(fx, c), damage);
            }
        }
    }

    /** Counts the owner's damage while the clover is active; every 8 points start a healing period. */
    public void cloverAttack(Entity attacker, float damage) {
        LivingEntity source = source();
        // Counts only positive damage dealt by the placer's player owner, and only for a working,
        // activated clover.
        if (effectId() < 0 && kind() == FelyneSkill.CLOVER && activated && source != null
                && FelyneSupport.owner(source) != null && attacker.m_20148_().equals(FelyneSupport.owner(source).m_20148_()) && damage > 0) {
            // Each hit adds at least 1: 0.5 damage adds 1 and 3.7 adds 3. Reaching 8 resets the
            // tally and restarts the 200-tick period, which the clover tick spends as ten heals.
            hits += Math.max(1, (int) damage);
            if (hits >= 8) {
                hits = 0;
                activeTicks = 200; // 10 seconds
                effect(source, m_20182_(), 2010);
            }
        }
    }

    /** Sets off a blast each time the stuck target is struck; removed after the fifth. */
    public void struck(LivingEntity victim) {
        // Reacts only when the struck entity is the attached target. Here activeTicks holds the
        // tick of the last blast, so a second strike on the same tick is ignored.
        if (activated && kind() == FelyneSkill.WYVERNBLAST && targetId != null
                && targetId.equals(victim.m_20148_()) && activeTicks != f_19797_) {
            LivingEntity source = source();
            if (source == null) return;
            activeTicks = f_19797_; // at most one blast per tick
            // Each blast is radius 2 for 4 damage. The fifth blast also removes the gadget.
            if (++hits <= 5) explode(source, m_20182_(), 2.0f, 4.0f, FelyneSkill.WYVERNBLAST);
            if (hits >= 5) m_146870_();
        }
    }

    @Override
    public boolean m_6087_() {
        // Effect entities and gadgets still in flight can't be targeted, so only placed or stuck
        // gadgets respond to clicks and hits.
        return effectId() < 0 && !launched;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client answers from pickability alone, and the server decides what actually happens.
        if (m_9236_().f_46443_) return m_6087_() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        // Sneak-clicking removes the gadget outright when the player is allowed to, before any
        // kind behaviour runs.
        if (player.m_6144_() && mayRemove(player)) {
            m_146870_();
            return InteractionResult.CONSUME;
        }
        LivingEntity owner = source();
        // Only players allied with a loaded placer can use the gadget.
        if (owner == null || !FelyneSupport.allied(owner, player)) return InteractionResult.PASS;
        if (kind() == FelyneSkill.HERB) activated = true;
        else if (kind() == FelyneSkill.CLOVER) releaseClover();
        else if (kind() == FelyneSkill.BUBBLE) {
            // Gives the same 6-health heal as walking into the bubble. A player at full health
            // gets a message instead and the bubble stays.
            if (player.m_21223_() < player.m_21233_()) {
                player.m_5634_(6);
                FelyneGadget.effect(owner, m_20182_(), 810);
                m_146870_();
            } else player.m_5661_(Component.m_237115_("gui.mhr.felyne.fail.health"), true);
        } else if (kind() == FelyneSkill.FIREWORKS || kind() == FelyneSkill.BARREL
                || kind() == FelyneSkill.MINE) {
            // An allowed player's click sets the explosive off in place: fireworks at radius 5 for
            // 28 damage, barrel and mine at radius 3 for 12.
            if (mayRemove(player)) {
                explode(owner, m_20182_(), kind() == FelyneSkill.FIREWORKS ? 5f : 3f,
                        kind() == FelyneSkill.FIREWORKS ? 28f : 12f, kind());
                m_146870_();
            }
        } else if (kind() == FelyneSkill.VASE) {
            // The vase clears the player's non-beneficial effects on every click without being
            // used up. Kinds not handled above show the remaining life in whole seconds, e.g. 130
            // ticks shows 6.
            for (MobEffectInstance effect : new ArrayList<>(player.m_21220_())) {
                if (!effect.m_19544_().m_19486_()) player.m_21195_(effect.m_19544_());
            }
        } else player.m_5661_(Component.m_237110_(
                "gui.mhr.felyne.device_remaining", Math.max(0, life / 20)), true);
        return InteractionResult.CONSUME;
    }

    private boolean mayRemove(Player player) {
        // Removal needs a non-spectator within 8 blocks (squared distance 64).
        if (player.m_5833_() || player.m_20280_(this) > 64.0) return false;
        // Creative players and the recorded owner always qualify. Otherwise the player must be the
        // player owner of the loaded placer.
        if (player.m_7500_() || player.m_20148_().equals(ownerId)) return true;
        LivingEntity owner = source();
        LivingEntity playerOwner = owner == null ? null : FelyneSupport.owner(owner);
        return playerOwner != null && playerOwner.m_20148_().equals(player.m_20148_());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Gadgets that can't be targeted ignore damage entirely.
        if (!m_6087_()) return false;
        if (m_9236_().f_46443_) return true;
        LivingEntity owner = source();
        // Only damage from a player allowed to remove the gadget counts; every other source leaves
        // it untouched.
        if (source.m_7639_() instanceof Player player && mayRemove(player)) {
            // Creative or sneaking hits remove the gadget without triggering anything.
            if (player.m_7500_() || player.m_6144_()) {
                m_146870_();
                return true;
            }
            if (kind() == FelyneSkill.HERB) {
                activated = true;
                return true;
            }
            if (kind() == FelyneSkill.WYVERNBLAST && owner != null) {
                // Direct hits on a wyvernblast count toward the same five-blast limit that
                // struck() uses.
                if (++hits <= 5) {
                    explode(owner, m_20182_(), 2, 4, FelyneSkill.WYVERNBLAST);
                }
                if (hits >= 5) m_146870_();
                return true;
            }
            if ((kind() == FelyneSkill.BARREL || kind() == FelyneSkill.MINE
                    || kind() == FelyneSkill.FIREWORKS) && owner != null) {
                // Explosives go off at radius 3 for 12 damage before removal; kinds with no case
                // above are simply removed.
                explode(owner, m_20182_(), 3, 12, kind());
            }
            m_146870_();
            return true;
        }
        return false;
    }

    private void pop(SimpleParticleType particle, int n) {
        LivingEntity owner = source();
        if (owner == null) return;
        // Only these four kinds have a visual. For the rest, and when the placer isn't loaded,
        // nothing is spawned.
        int effect = switch (kind()) {
            case ENDEMIC -> 200;
            case SHOCKBUG -> 31;
            case BUBBLE -> 810;
            case FLASH -> 500;
            default -> -1;
        };
        if (effect >= 0) effect(owner, m_20182_(), effect);
    }

    @Override
    protected void m_7380_(CompoundTag t) {
        // Hit UUIDs are saved as int-array tags, and the kind is saved by enum name rather than
        // ordinal.
        ListTag hitList = new ListTag();
        for (UUID id : hitTargets) hitList.add(NbtUtils.m_129226_(id));
        t.m_128365_("HitTargets", hitList);
        // Null UUIDs are left out, so load reads them back as null.
        if (ownerId != null) t.m_128362_("Owner", ownerId);
        t.m_128405_("Effect", effectId());
        t.m_128359_("Kind", kind().name());
        if (catId != null) t.m_128362_("Cat", catId);
        if (targetId != null) t.m_128362_("Target", targetId);
        t.m_128405_("Life", life);
        t.m_128405_("Hits", hits);
        t.m_128405_("ActiveTicks", activeTicks);
        t.m_128379_("Launched", launched);
        t.m_128379_("Activated", activated);
    }

    @Override
    protected void m_7378_(CompoundTag t) {
        // A missing Effect entry loads as -1, a working gadget.
        f_19804_.m_135381_(EFFECT, t.m_128441_("Effect") ? t.m_128451_("Effect") : -1);
        FelyneSkill kind = FelyneSkill.saved(t, "Kind");
        // An unrecognised kind loads as BUBBLE with a life of 1, so it is removed on its first
        // tick.
        f_19804_.m_135381_(KIND, (kind == null ? FelyneSkill.BUBBLE : kind).ordinal());
        ownerId = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
        catId = t.m_128403_("Cat") ? t.m_128342_("Cat") : null;
        targetId = t.m_128403_("Target") ? t.m_128342_("Target") : null;
        // Life is clamped to 1..6000, the longest default lifetime.
        life = kind == null ? 1 : Math.max(1, Math.min(6000, t.m_128451_("Life")));
        // Type 11 is the NBT int-array type that UUIDs are saved as; entries of any other form are
        // skipped.
        for (Tag value : t.m_128437_("HitTargets", 11)) {
            if (value instanceof IntArrayTag ids) hitTargets.add(NbtUtils.m_129233_(ids));
        }
        hits = t.m_128451_("Hits");
        activeTicks = t.m_128451_("ActiveTicks");
        launched = t.m_128471_("Launched");
        activated = t.m_128471_("Activated");
        // ACTIVE is set from the loaded flag, so clients see it before the first tick.
        f_19804_.m_135381_(ACTIVE, activated);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so the modded entity appears on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
