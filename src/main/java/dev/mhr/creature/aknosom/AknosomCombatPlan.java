/*
 * Plans the creature's attacks by simulating each action's phase chain from its animation clip.
 * prepare walks the chain, adding up per-tick root motion into a route and posing the combat rig
 * across each hit window to collect contact volumes. Both lists are cached per action in static
 * maps that are emptied whenever the entity's rig profile changes. idealDistance, facing, spacing
 * and routeClear call prepare before reading those caches, and reaches combines facing with
 * routeClear to decide whether an attack can land from where the creature stands.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.MonsterAttackRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Cached contact volumes and root routes for the creature's attack actions.
 *
 * The planner walks the authored action clip's per-tick root delta to build the
 * path of each phase chain and samples the combat rig inside each hit window.
 */
final class AknosomCombatPlan {
    /**
     * Contact volumes per action, relative to the creature's position; being static, they are
     * shared by every entity with the same rig profile.
     */
    private static final Map<String, List<CombatVolume>> CONTACTS = new HashMap<>();
    /**
     * Root offsets sampled every two ticks along the phase chain, ending where the first phase
     * with contacts finishes.
     */
    private static final Map<String, List<Vec3>> ROUTES = new HashMap<>();
    /**
     * Profile the caches were built from; an entity with a different profile empties both maps.
     */
    private static CombatRigProfile profile;

    static boolean ranged(String action) {
        return switch (action) {
            case "breath_prepare", "triple_prepare", "back_fire_start", "hollow_left", "hollow_right",
                 "ride_finisher_start", "ride_finisher_fire" -> true;
            default -> false;
        };
    }

    /**
     * Ranged actions and charges get fixed distances; other actions use the nearest contact centre
     * between 0.5 and 8 blocks horizontally, or 3 when none qualifies, including actions with no
     * hit windows.
     */
    static double idealDistance(AknosomEntity self, String action) {
        if (ranged(action)) return action.equals("triple_prepare") ? 9.0 : action.startsWith("hollow_") ? 9.0 : 8.0;
        if (action.contains("charge")||action.equals("umbrella_start")||action.equals("scissors_start")) return 10.0;
        prepare(self, action);
        return CONTACTS.get(action).stream().mapToDouble(v -> v.bounds().m_82399_().m_165924_())
                .filter(d -> d > 0.5 && d < 8.0).min().orElse(3.0);
    }

    /**
     * Adds phase lengths until a phase has a hit window or a fireball event, giving the first
     * impact tick from the action's start: phases of 20 and 15 ticks with a window at 4 in the
     * second give 24. With neither, it returns the total length, at least 1.
     */
    static float impactTicks(String action) {
        float base = 0.0F;
        for (String key : phases(action)) {
            if (profile != null && !profile.windows(key).isEmpty()) return base + (float) profile.windows(key).stream().mapToDouble(CombatRigProfile.Window::start).min().orElse(0.0);
            AknosomAssets.Action a=AknosomAssets.get(key);
            for (var e : a.clip().events(-0.01F,a.ticks())) if (e.id().equals("fireball")) return base + e.tick();
            base += AknosomAssets.get(key).ticks();
        }
        return Math.max(1.0F,base);
    }
    /**
     * Follows AknosomAssets.next until an empty key or a key already visited, so a looping chain
     * lists each phase once.
     */
    private static List<String> phases(String action){var r=new ArrayList<String>();for(String k=action;!k.isEmpty()&&!r.contains(k);k=AknosomAssets.next(k))r.add(k);return r;}

    /**
     * Adds root motion one tick at a time, the last step partial: age 2.5 sums deltas over 0-1,
     * 1-2 and 2-2.5. X and Z are negated and scaled to match the rig pose matrix, which turns half
     * a circle.
     */
    private static Vec3 travel(String action, float age) {
        Vec3 offset = Vec3.f_82478_;
        for (float t = 0.0F; t < age; t += 1.0F) {
            var delta = AknosomAssets.get(action).clip().rootDelta(t, Math.min(age, t + 1.0F));
            Vec3 step = new Vec3(-delta.x * 0.08667541F, 0.0, -delta.z * 0.08667541F);
            // Cap the authored root motion per tick.
            if (step.m_82553_() > 1.3) step = step.m_82541_().m_82490_(1.3);
            offset = offset.m_82549_(step);
        }
        return offset;
    }

    private static void prepare(AknosomEntity self, String action) {
        // A different profile makes every cached entry stale, so entries are rebuilt on demand
        // from here.
        if (profile != self.combatRig()) { profile = self.combatRig(); CONTACTS.clear(); ROUTES.clear(); }
        if (CONTACTS.containsKey(action)) return;
        var volumes = new ArrayList<CombatVolume>();
        var route = new ArrayList<Vec3>();
        Vec3 base = Vec3.f_82478_;
        for (String key : phases(action)) {
            var a=AknosomAssets.get(key);
            // Route points are offset by base, where the earlier phases ended.
            for (float t = 0.0F; t <= a.ticks(); t += 2.0F) route.add(base.m_82549_(travel(key, t)));
            for (var w : profile.windows(key)) {
                for (int i=0;i<=20;i++) {
                    // Math.nextDown keeps the window end exclusive while 21 samples span the
                    // window, clamped to the clip length.
                    float t=Mth.m_14179_(i/20.0F,w.start(),Math.min(a.ticks(),Math.nextDown(w.end())));
                    // Torso union shapes are left out, parts the entity reports disabled are
                    // dropped, and each volume grows by 0.15.
                    volumes.addAll(new CombatRigPose(base.m_82549_(travel(key, t)),new Matrix4f().rotationY(3.1415927F).scale(0.08667541F),a.clip().sample(t).solve()).selected(profile,w.shapes().stream().filter(k->!k.startsWith("attack/torso_union/")).toList(),self::combatPartEnabled).stream().map(v->v.expanded(0.15)).toList());
                }
            }
            base = base.m_82549_(travel(key, a.ticks()));
            route.add(base);
            // Stops after the first phase that produced contacts, so later phases add neither
            // volumes nor route.
            if (!volumes.isEmpty()) break;
        }
        CONTACTS.put(action, List.copyOf(volumes));
        ROUTES.put(action, List.copyOf(route));
    }

    static float facing(AknosomEntity self, LivingEntity target, String action) {
        // Ranged actions face the target only when AknosomTactics reports a clear firing lane; NaN
        // means no usable facing.
        if (ranged(action)) return AknosomTactics.firingLane(self, target, action, false) ? self.yawTo(target) : Float.NaN;
        prepare(self, action);
        var rel=target.m_20182_().m_82546_(self.m_20182_());
        var attack=target.m_21051_(Attributes.f_22281_);
        // Radius slack for unridden wind-up attacks on targets under 20 attack damage: ticks ×
        // 0.156, capped at 3.5, so a 20-tick action allows 3.12 blocks.
        float tolerance=self.rideState()==0&&(attack==null||attack.m_22135_()<20.0)&&AknosomAssets.windup(action)?Math.min(3.5F,AknosomAssets.get(action).ticks()*0.65F*0.24F):0.0F;
        float best = Float.NaN;
        double cost = Double.POSITIVE_INFINITY;
        for (var c : CONTACTS.get(action)) {
            var b=c.bounds();
            // Skip contacts whose vertical span misses the target's height.
            if(b.f_82292_<rel.f_82480_||b.f_82289_>rel.f_82480_+target.m_20206_())continue;
            var p=b.m_82399_();
            // Direction from this creature's pivot to the selected contact point.
            // Convert the direction vector, not the point coordinates, to yaw.
            float desired=self.yawTo(target)-(float)Math.toDegrees(Math.atan2(-p.f_82479_,p.f_82481_));
            float width=target.m_20205_();
            var targetVolume=new CombatVolume(-1,Vec3.f_82478_,new Matrix4f().rotationY((float)Math.toRadians(desired)).translate((float)rel.f_82479_-width/2,(float)rel.f_82480_,(float)rel.f_82481_-width/2).scale(width,target.m_20206_(),width));
            double radiusError=Math.abs(p.m_165924_()-rel.m_165924_());
            // Favours little turning plus ten per block of radius mismatch: 15 degrees and 0.3
            // blocks score 18.
            double score=Math.abs(Mth.m_14177_(desired-self.m_146908_()))+radiusError*10.0;
            // A contact counts if it overlaps the target box or its radius is within tolerance;
            // lowest score wins, and NaN remains if none counts.
            if(score<cost&&(c.intersects(targetVolume)||radiusError<=tolerance)){best=desired;cost=score;}
        }
        return best;
    }

    static boolean reaches(AknosomEntity self, LivingEntity target, String action) {
        float yaw=facing(self,target,action);
        // Every action needs a finite facing; ranged ones other than back_fire_start skip the
        // route check.
        return Float.isFinite(yaw)&&((ranged(action)&&!action.equals("back_fire_start"))||routeClear(self,action,yaw,false));
    }

    /** Checks the solved root path, optionally requiring solid, dry ground under each point. */
    static boolean routeClear(AknosomEntity self, String action, float yaw, boolean requireGround) {
        prepare(self, action);
        if (!MonsterAttackRoute.clear(self, ROUTES.get(action), yaw)) return false;
        if (requireGround) for (Vec3 offset : ROUTES.get(action)) {
            // Each offset is turned by the attack yaw into world space before the ground test.
            Vec3 p=self.m_20182_().m_82549_(offset.m_82524_((float)Math.toRadians(-yaw)));
            var support=BlockPos.m_274446_(p.m_82520_(0.0,-0.1,0.0));
            // Fails when the block just below the point has no collision shape or the block above
            // it holds fluid.
            if(self.m_9236_().m_8055_(support).m_60812_(self.m_9236_(),support).m_83281_()||!self.m_9236_().m_6425_(support.m_7494_()).m_76178_())return false;
        }
        return true;
    }
    static Vec3 spacing(AknosomEntity self,LivingEntity target,String action){
        prepare(self,action);var rel=target.m_20182_().m_82546_(self.m_20182_()).m_82542_(1.0,0.0,1.0);
        // No adjustment for ranged actions or a target almost straight above or below.
        if(rel.m_82553_()<1.0E-3||ranged(action))return Vec3.f_82478_;
        // Prefer the contact whose radius is closest to the current horizontal distance.
        double distance=rel.m_82553_(),desired=distance,cost=Double.POSITIVE_INFINITY;
        for(var c:CONTACTS.get(action)){
            var b=c.bounds();
            if(b.f_82292_<target.m_20186_()-self.m_20186_()||b.f_82289_>target.m_20186_()-self.m_20186_()+target.m_20206_())continue;
            double radius=b.m_82399_().m_165924_(),score=Math.abs(radius-distance);
            if(score<cost){cost=score;desired=radius;}
        }
        double gap=distance-desired;
        // Step along the horizontal line to the target, clamped to 0.24: at 5 blocks with best
        // radius 3 it moves 0.24 closer, at 2 blocks 0.24 away; with no overlapping contact the
        // gap is zero.
        return rel.m_82490_(Mth.m_14008_(gap,-0.24,0.24)/distance);
    }

    private AknosomCombatPlan() {}
}
