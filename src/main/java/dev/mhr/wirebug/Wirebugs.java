/*
 * Runs the server-side wirebug grapple for players, including validated cast and air-control
 * requests, a per-tick phase machine, and velocity steering during the pull. Each player has one
 * WirebugState in STATES, created on first use and reloaded from the player's persistent data.
 * request starts a cast and moves it to CAST; advance then carries it through PULL, COAST, HANG
 * and IDLE, runs slot cooldowns and fall grace, and persists the state. beforeTravel sets the
 * velocity for the current phase. The event handlers block other actions while busy, end motion on
 * damage or world changes, and drop map entries when a player leaves.
 */
package dev.mhr.wirebug;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.combat.Blights;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.hunting.RideProtection;
import dev.mhr.weapon.dual.DualBlades;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class Wirebugs {
    /**
     * Action codes accepted by request; anything outside AIM..JUMP is rejected, and FORWARD also
     * serves as the cooldown slot index that a wild wirebug takes over.
     */
    public static final int AIM = 0, UP = 1, FORWARD = 2, HANG = 3, RELEASE = 4, JUMP = 5;
    private static final String SAVE = "MhrWirebugs";
    /**
     * Keyed by object identity, so a cloned player gets its own entry; the clone handler copies
     * the data across and removes the old key.
     */
    private static final Map<Player, WirebugState> STATES = Collections.synchronizedMap(new IdentityHashMap<>());

    public static WirebugState state(Player p) {
        // Created lazily; when f_46443_ is false the new state reads back what persist last stored
        // under SAVE, so dropping an entry loses nothing already saved.
        return STATES.computeIfAbsent(p, player -> {
            var s = new WirebugState();
            if (!player.m_9236_().f_46443_)
                s.read(player.getPersistentData().m_128469_(SAVE), false);
            return s;
        });
    }

    public static boolean busy(Player p) {
        // With CreatureOnlyRuntime.ENABLED set, a pull never blocks attacks or item and entity
        // use.
        return !CreatureOnlyRuntime.ENABLED && state(p).pulling();
    }

    public static boolean blocked(Player p) {
        return !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || p.m_21255_()
                || p.m_150110_().f_35935_ || p.m_20072_() || p.m_20077_()
                || p.m_21023_(Mhr.PARALYSIS.get()) || p.m_21023_(Mhr.ROAR_STUN.get())
                || p.m_21023_(Mhr.CARVING.get()) || EquipmentModule.occupied(p) || HunterRoll.active(p);
    }

    public static boolean recoverable(Player p) {
        var down = p.m_21124_(Mhr.KNOCKDOWN.get());
        // A LAUNCHED effect, or a KNOCKDOWN whose m_19564_ is anything but 1, lets the player cast
        // a recovery wire.
        return p.m_21023_(Mhr.LAUNCHED.get())
                || (down != null && down.m_19564_() != 1);
    }

    private static boolean reaction(Player p) {
        return p.m_21023_(Mhr.KNOCKDOWN.get()) || p.m_21023_(Mhr.LAUNCHED.get());
    }

    public static boolean request(Player p, int action, float yaw, float pitch) {
        if (p.m_9236_().f_46443_ || action < 0 || action > JUMP
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(pitch) > 90f || blocked(p)) return false;
        if (DualBlades.equipped(p) && (DualBlades.state(p).drawn && !recoverable(p))) return false;
        var s = state(p);
        long now = p.m_9236_().m_46467_();
        // Only one request per game time is accepted, so repeated packets in the same tick cannot
        // spend several charges.
        if (s.lastRequest == now) return false;
        s.lastRequest = now;

        // ── 落下制御スキル（空中のみ）──
        if (action >= HANG) {
            if (reaction(p)) return false;
            // HANG works only while coasting in the air, and only once per cast, because hangUsed
            // is cleared again only by a new cast.
            if (action == HANG && s.phase == WirebugState.Phase.COAST && !s.hangUsed && !p.m_20096_()) {
                s.hangUsed = true;
                // The hang anchor sits 2.2 above the eye point, and the zero impulse stops the
                // player where they are.
                s.anchor = p.m_146892_().m_82520_(0, 2.2, 0);
                s.origin = p.m_146892_();
                s.phase(WirebugState.Phase.HANG);
                impulse(p, Vec3.f_82478_);
                sync(p);
                return true;
            }
            if ((action == RELEASE || action == JUMP) && s.phase == WirebugState.Phase.HANG) {
                s.phase(WirebugState.Phase.COAST);
                s.fallGrace = 20;
                // JUMP leaves the hang along pitch -25 at the given yaw at half length; RELEASE
                // just drops with zero velocity, and both get 20 ticks of fall grace.
                impulse(p, action == JUMP ? Vec3.m_82498_(-25, yaw).m_82490_(0.5) : Vec3.f_82478_);
                sync(p);
                return true;
            }
            return false;
        }

        boolean recover = recoverable(p);
        if (!recover && DualBlades.equipped(p) && DualBlades.state(p).drawn) return false;
        // Because && binds tighter than ||, a reaction effect blocks the cast only when it is not
        // recoverable, while CAST, PULL or no available charge always block it.
        if (reaction(p) && !recover || s.phase == WirebugState.Phase.CAST
                || s.phase == WirebugState.Phase.PULL || s.available() == 0) return false;
        // UP fixes pitch at -45 and FORWARD at 0, so only AIM uses the client pitch.
        Vec3 direction = Vec3.m_82498_(action == UP ? -45 : action == FORWARD ? 0 : pitch, yaw);
        // A recovery cast aimed flat or downward, with y below 0.2, is rebuilt with y 0.35 so the
        // wire still lifts the player.
        if (recover && direction.f_82480_ < 0.2) direction = new Vec3(direction.f_82479_, 0.35, direction.f_82481_).m_82541_();
        Vec3 origin = p.m_146892_();
        Vec3 end = origin.m_82549_(direction.m_82490_(9));
        var hit = p.m_9236_().m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // On a block hit the anchor is pulled back 0.65 along the direction so the pull ends short
        // of the surface; the ray reaches at most 9.
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_().m_82546_(direction.m_82490_(0.65));
        if (origin.m_82557_(end) < 1) return false;
        // The charge is spent only after the line has passed the length check, so a rejected line
        // costs nothing.
        if (!s.spend(recover)) return false;
        Blights.evade(p, true);
        if (recover) {
            p.m_21195_(Mhr.KNOCKDOWN.get());
            p.m_21195_(Mhr.LAUNCHED.get());
            p.m_6210_();
            p.f_19802_ = 0;
        }
        p.m_5810_();
        p.m_6858_(false);
        s.origin = origin;
        s.anchor = end;
        s.direction = direction;
        s.recovery = recover;
        s.hangUsed = false;
        s.phase(WirebugState.Phase.CAST);
        s.fallGrace = 20;
        p.f_19789_ = 0;
        // The lift is 0.18 when starting from the ground and 0.04 in the air.
        impulse(p, new Vec3(0, p.m_20096_() ? 0.18 : 0.04, 0));
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_215676_,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        persist(p);
        sync(p);
        return true;
    }

    public static void beforeTravel(Player p) {
        var s = state(p);
        // Any hold on the player or a reaction effect leaves vanilla movement untouched for that
        // tick.
        if (!s.pulling() || blocked(p) || reaction(p)) return;
        p.m_6858_(false);
        Vec3 velocity;
        if (s.phase == WirebugState.Phase.HANG) velocity = Vec3.f_82478_;
        else if (s.phase == WirebugState.Phase.CAST) velocity = new Vec3(0, 0.08, 0);
        else {
            Vec3 delta = s.anchor.m_82546_(p.m_146892_());
            double distance = delta.m_82553_();
            // Speed ramps up over the first ticks and is capped by the remaining distance: age 0
            // gives 0.75, age 1 gives 1.0, and later ticks give 1.15, so with 0.4 left the speed
            // is 0.4.
            double speed = Math.min(distance, s.age < 2 ? 0.75 + s.age * 0.25 : 1.15);
            // Steering adds the difference between m_20154_ and the cast direction, scaled by 0.06
            // on x and z and zeroed on y, so looking aside bends the pull a little.
            Vec3 steer = p.m_20154_().m_82546_(s.direction).m_82542_(0.06, 0, 0.06);
            velocity = delta.m_82541_().m_82490_(speed).m_82549_(steer);
        }
        p.m_20256_(velocity);
        p.f_19789_ = 0;
    }

    public static void advance(Player p) {
        var s = state(p);
        var before = s.phase;
        long now = p.m_9236_().m_46467_();
        // Guarded by game time so that a second call in the same tick does not age the phase or
        // tick cooldowns twice.
        if (s.lastAdvance == now) return;
        s.lastAdvance = now;
        // When the wild bug runs out, slot FORWARD is reset to a 120 maximum with no cooldown, the
        // same values collectWild sets.
        if (s.wildTicks > 0 && --s.wildTicks == 0) {
            s.cooldown[FORWARD] = 0;
            s.maximum[FORWARD] = 120;
        }
        for (int i = 0; i < s.slots(); i++) {
            // Cooldowns tick down only on ticks where RideProtection.protectsRider or
            // Blights.wireRecoveryTick returns true.
            if (s.cooldown[i] > 0 && (RideProtection.protectsRider(p)
                    || Blights.wireRecoveryTick(p))) {
                s.cooldown[i]--;
                if (s.cooldown[i] == 0 && !p.m_9236_().f_46443_)
                    p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 0.35f, 1.5f);
            }
        }
        // Fall grace clears f_19789_ every tick until it runs out, and the fall handler zeroes any
        // landing while grace remains.
        if (s.fallGrace > 0) {
            s.fallGrace--;
            p.f_19789_ = 0;
        }
        if (s.active()) {
            s.age++;
            if (blocked(p) || reaction(p)) s.stop();
            else switch (s.phase) {
                case CAST -> {
                    if (s.age >= 3) {
                        s.phase(WirebugState.Phase.PULL);
                        if (!p.m_9236_().f_46443_) p.m_9236_().m_5594_(null, p.m_20183_(),
                                SoundEvents.f_11941_, SoundSource.PLAYERS, 0.4f, 1.7f);
                    }
                }
                case PULL -> {
                    if (s.age >= 9 || p.m_146892_().m_82557_(s.anchor) < 0.6
                            || s.age > 1 && (p.f_19862_ || p.f_19863_
                            && s.direction.f_82480_ > 0.15)) {
                        s.phase(WirebugState.Phase.COAST);
                        s.fallGrace = 20;
                    }
                }
                case HANG -> {
                    if (s.age >= 30 || p.m_20096_()) {
                        s.phase(WirebugState.Phase.COAST);
                        s.fallGrace = 20;
                    }
                }
                case COAST -> {
                    // Landing ends the motion at once; otherwise the coast lasts until age 14 and
                    // then goes IDLE.
                    if (p.m_20096_()) s.stop();
                    else if (s.age >= 14) s.phase(WirebugState.Phase.IDLE);
                }
                default -> {
                }
            }
        }
        if (!p.m_9236_().f_46443_) {
            persist(p);
            // Syncs on every phase change, and otherwise when f_19797_ is a multiple of 5 while
            // active or of 20 when not.
            if (before != s.phase || p.f_19797_ % (s.active() ? 5 : 20) == 0) sync(p);
        }
    }

    private static void impulse(Player p, Vec3 velocity) {
        p.m_20256_(velocity);
        // Setting f_19864_ after the velocity marks the change so the new motion is pushed to the
        // client.
        p.f_19864_ = true;
    }

    private static void persist(Player p) {
        p.getPersistentData().m_128365_(SAVE, state(p).save(false));
    }

    public static boolean spendMounted(Player player, int ticks) {
        // Spends skill time for a mounted action; spendSkill decides whether the ticks are
        // available.
        if (player.m_9236_().f_46443_ || !state(player).spendSkill(ticks)) return false;
        persist(player);
        sync(player);
        return true;
    }

    private static void sync(Player p) {
        if (p instanceof ServerPlayer sp) WirebugNetwork.sync(sp);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase == TickEvent.Phase.END) advance(e.player);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        if (e.getEntity() instanceof Player p) {
            var s = state(p);
            if (s.pulling() || s.fallGrace > 0) {
                e.setDistance(0);
                // Clearing the grace means one landing uses it up.
                s.fallGrace = 0;
            }
        }
    }

    /**
     * LOWEST priority runs after other handlers, so the amount checked is the one left after their
     * changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent e) {
        if (e.getAmount() > 0 && e.getEntity() instanceof Player p && !p.m_9236_().f_46443_
                && state(p).active()) {
            state(p).stop();
            sync(p);
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        state(e.getEntity()).stop();
        sync(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        state(e.getEntity()).stop();
        sync(e.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        state(e.getEntity()).stop();
        sync(e.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // After death the new player keeps the state loaded from persistent data; otherwise the
        // live state is copied before the old key is removed.
        if (!e.isWasDeath()) state(e.getEntity()).read(state(e.getOriginal()).save(false), false);
        persist(e.getEntity());
        STATES.remove(e.getOriginal());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        if (e.getEntity() instanceof Player p) STATES.remove(p);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        // Iterating a synchronized map's key set needs the map's own lock; computeIfAbsent and
        // remove already lock it internally.
        synchronized (STATES) {
            STATES.keySet().removeIf(p -> p.m_9236_() == e.getLevel());
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Sends the tracked player's wirebug state to a viewer who has just started tracking them.
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer actor)
            WirebugNetwork.syncTo(viewer, actor);
    }

    /** 野生の翔虫を取得し、枠 2 を一定時間使えるようにする。既に最大時間なら何もしない。 */
    public static boolean collectWild(Player p) {
        if (p.m_9236_().f_46443_ || !p.m_6084_() || p.m_5833_()) return false;
        var s = state(p);
        // A wild bug at the full 1800 is left alone; a lower timer is refreshed to 1800, and the
        // slot is reset only when no wild bug was active.
        if (s.wildTicks >= 1800) return false;
        if (s.wildTicks == 0) {
            s.cooldown[FORWARD] = 0;
            s.maximum[FORWARD] = 120;
        }
        s.wildTicks = 1800;
        persist(p);
        sync(p);
        return true;
    }

    private Wirebugs() {}
}
