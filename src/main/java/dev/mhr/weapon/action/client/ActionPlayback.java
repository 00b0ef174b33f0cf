/*
 * Chooses, for each player on the client, which animation clip and frame to play, tracking walking
 * and airborne motion between weapon actions. At the end of each unpaused client tick, every
 * player for whom ActionPose.active holds has a per-player Track updated once per entity tick;
 * players for whom it does not hold lose their Track. The horizontal distance moved since the last
 * tick drives the airborne and locomotion state, and a recovery window follows the end of an
 * action. select picks the active move first, then an airborne clip, then locomotion, and blends
 * the result through the Track's MotionTransition. It reuses the cached result while the sampled
 * inputs are unchanged.
 */
package dev.mhr.weapon.action.client;

import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.action.ActionAirborne;
import dev.mhr.weapon.action.ActionFacing;
import dev.mhr.weapon.action.ActionLocomotion;
import dev.mhr.weapon.action.ActionMotion;
import dev.mhr.weapon.action.ActionRules;
import dev.mhr.weapon.action.ActionState;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.action.MotionTransition;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaternionf;

/** Chooses the clip and frame to play for each player, tracking locomotion and airborne motion between actions. */
public final class ActionPlayback {
    /**
     * Returned by select; when no clip exists for the key, clip is null, facing is the identity
     * rotation and lookWeight is 0.
     */
    public record Selection(String kind, String key, float tick, ActionMotion.Clip clip, Quaternionf facing, float lookWeight) {}
    /**
     * Weak keys let a player's Track be collected once nothing else references that player.
     */
    private static final Map<Player, Track> TRACKS = new WeakHashMap<>();
    private static final class Track {
        final ActionLocomotion move = new ActionLocomotion();
        final ActionAirborne air = new ActionAirborne();
        final MotionTransition transition = new MotionTransition();
        /**
         * updated is the entity tick of the last update, or -1 if there has been none;
         * recoveryTicks counts down the 12 ticks after an action ends.
         */
        int updated = -1, recoveryTicks;
        double x, z;
        String kind = "";
        boolean wasActive, wasAirborne;
        Selection selected;
        /**
         * The inputs behind the last blended selection, compared in select to decide whether it
         * can be reused.
         */
        String sampleIdentity; float sampleNow, sampleTick, sampleRate, sampleBody, sampleHeading; boolean sampleLeft;
    }

    public static void clear() { TRACKS.clear(); }
    public static void forget(Player p) { TRACKS.remove(p); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase updates, so tracks advance once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, every track is dropped.
        if (mc.f_91073_ == null) { clear(); return; }
        if (mc.m_91104_()) return;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (ActionPose.active(p)) update(p);
            else forget(p);
        }
    }

    private static Track update(Player p) {
        // The main-hand item must be a HuntingWeaponItem, or the cast throws.
        HuntingWeaponItem item = (HuntingWeaponItem) p.m_21205_().m_41720_();
        String kind = item.kind().catalogKey();
        boolean dual = item.kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
        Track t = TRACKS.computeIfAbsent(p, k -> new Track());
        // A recreated entity restarts its tick counter, so a backward tick starts a fresh track.
        if (!kind.equals(t.kind) || p.f_19797_ - t.updated > 5 || p.f_19797_ < t.updated) {
            // A fresh track is seeded with the current position so its first distance is zero. It
            // replaces the old one when the weapon kind changes or the gap exceeds 5 ticks, for
            // example last update at 10 and now 16.
            t = new Track(); t.kind = kind; t.x = p.m_20185_(); t.z = p.m_20189_(); t.move.heading(p.f_20883_); TRACKS.put(p, t);
        }
        DualState ds = dual ? DualBlades.state(p) : null;
        ActionState hs = dual ? null : HunterActions.state(p);
        boolean active = dual ? ds.active() : kind.equals(hs.weapon) && hs.active();
        // select calls update every frame, so this guard limits the movement work to once per
        // entity tick.
        if (t.updated != p.f_19797_) {
            double dx = p.m_20185_()-t.x, dz = p.m_20189_()-t.z;
            float distance = (float)Math.sqrt(dx*dx+dz*dz);
            t.air.advance(p.m_20096_(), p.m_20184_().f_82480_, distance, active || p.m_150110_().f_35935_);
            // The tick an action ends opens a 12-tick recovery window.
            if (!active && t.wasActive) t.recoveryTicks = 12;
            if (!active && t.move.stage() == ActionLocomotion.Stage.IDLE && !t.wasActive) t.move.heading(p.f_20883_);
            // A jump of more than 3 blocks is treated as a teleport and restarts locomotion.
            if (distance > 3.0F) { t.move.reset(); t.move.heading(p.f_20883_); }
            else if (!active && p.m_20096_()) {
                // && binds tighter than ||, so the 0.012 movement threshold applies only to the
                // recovery case.
                boolean resume = t.wasActive || t.wasAirborne || t.recoveryTicks > 0 && distance > 0.012F;
                // The travel yaw is atan2(-dx, dz) in degrees, so dz=1 gives 0 and dx=-1 gives 90;
                // below 0.001 the previous yaw is kept.
                t.move.advance(k -> ActionClips.get(kind, k), dual && ds.demon, distance,
                        distance > 0.001 ? (float)(Math.atan2(-dx, dz)*180/Math.PI) : t.move.yaw(), resume);
            }
            if (t.recoveryTicks > 0) t.recoveryTicks--;
            t.wasActive = active; t.wasAirborne = !p.m_20096_();
            t.updated = p.f_19797_; t.x = p.m_20185_(); t.z = p.m_20189_();
        } return t;
    }

    public static Selection select(Player p, float partial) {
        Track t = update(p);
        String kind = t.kind;
        // Must equal the dual-blade kind's catalog key so that the branch matches update.
        boolean dual = kind.equals("dual_blades");
        DualState ds = dual ? DualBlades.state(p) : null;
        ActionState hs = dual ? null : HunterActions.state(p);
        boolean active = dual ? ds.active() : kind.equals(hs.weapon) && hs.active();
        // During hit stop or a pause, the partial tick is not added and the rate is 0, which
        // freezes the frame.
        boolean stopped = active && (dual ? ds.hitStop > 0 || ds.pausedThisTick : hs.hitStop > 0 || hs.pausedThisTick);
        String key = active ? dual ? ds.move.key() : hs.move : t.air.active() ? t.air.key() : t.move.key();
        float tick = active ? (dual ? ds.age : hs.age) + (stopped ? 0 : partial) : t.air.active() ? t.air.time(partial) : t.move.time(partial);
        // Returns before the transition and the cache are touched.
        ActionMotion.Clip clip = ActionClips.get(kind, key); if (clip == null) return new Selection(kind, key, tick, null, new Quaternionf(), 0);
        float body = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        float heading = (active ? dual ? DualBlades.motionYaw(ds) : hs.yaw : t.move.yaw(partial)) * (float)(Math.PI/180);
        ActionMotion.Clip loop = ActionClips.get(kind, dual && ds.demon ? "demon_move" : "move");
        // Locomotion heading comes from worldHeading, which compares the clip against the move
        // loop (demon_move in demon mode).
        if (!active && !t.air.active()) heading = t.move.worldHeading(clip, loop, partial, p.m_5737_() == HumanoidArm.LEFT);
        // Active moves append their serial, so repeating the same key restarts the blend, for
        // example kind:a:3 then kind:a:4.
        String identity = kind + ':' + key + (active ? ":" + (dual ? ds.serial : hs.serial) : "");
        float now = p.f_19797_ + partial;
        float rate = active ? stopped ? 0 : 1 : t.air.active() ? 1 : t.move.rate();
        ActionRules.Rule rule = ActionRules.get(kind, key);
        boolean left = p.m_5737_() == HumanoidArm.LEFT;
        // Reuse the last selection while every sampled input is unchanged.
        if (t.selected != null && identity.equals(t.sampleIdentity) && now == t.sampleNow && tick == t.sampleTick
                && rate == t.sampleRate && body == t.sampleBody && heading == t.sampleHeading && left == t.sampleLeft)
            return t.selected;
        // The rule supplies the blend length and the look weight.
        MotionTransition.Result blended = t.transition.sample(identity, clip, tick, rate, heading, now,
                rule.blendTicks(), rule.lookWeight(), left);
        t.sampleIdentity = identity; t.sampleNow = now; t.sampleTick = tick; t.sampleRate = rate;
        t.sampleBody = body; t.sampleHeading = heading; t.sampleLeft = left;
        return t.selected = new Selection(kind, key, blended.tick(), blended.clip(), ActionFacing.model(body, blended.heading()), blended.lookWeight());
    }
    private ActionPlayback() {}
}
