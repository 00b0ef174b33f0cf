/*
 * Builds the dual-blade player pose from keyframe clips in one JSON resource. It then applies that
 * pose to the humanoid model, to a first-person pose stack and to world-space blade points. sample
 * mixes the looping idle or demon idle clip with the current move clip, then cross-fades from the
 * last returned pose whenever the move serial changes. rig solves that pose into a skeleton that
 * is turned towards the motion direction while a move runs. Every entry point reads the static
 * clips map and updates the per-player transition records; a reload replaces the first and empties
 * the second.
 */
package dev.mhr.weapon.dual.client;

import com.google.common.collect.MapMaker;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.HunterRig;
import dev.mhr.animation.PoseSampling;
import dev.mhr.animation.client.HumanoidRigRenderer;
import dev.mhr.client.LimbBend;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualMove;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DualPose {
    /**
     * frames goes to PoseSampling unchanged; durationTicks only times the recovery blend in
     * sample.
     */
    private record Clip(float sourceSpeed, int durationTicks, float[][][] frames) {}

    /**
     * Stays empty until the first reload, so until then sample returns null and every entry point
     * falls back or does nothing.
     */
    private static Map<String, Clip> clips = Map.of();
    /**
     * Weak keys let a departed player's record be collected without explicit removal.
     */
    private static final Map<Player, Transition> transitions = new MapMaker().weakKeys().makeMap();

    /**
     * serial is the last move serial seen (-1 before any), tick is when it changed, from is the
     * pose being faded out, and last is the latest pose sample returned.
     */
    private static final class Transition {
        int serial = -1;
        int tick;
        Quaternionf[] from;
        Quaternionf[] last;
    }

    public static final class Reload extends SimplePreparableReloadListener<Map<String, Clip>> {
        @Override
        protected Map<String, Clip> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
            try (var reader = manager.m_215597_(new ResourceLocation("mhr", "player/dual_blades.json"))) {
                var root = JsonParser.parseReader(reader).getAsJsonObject();
                var loaded = new HashMap<String, Clip>();
                for (var entry : root.entrySet())
                    loaded.put(entry.getKey(), new Gson().fromJson(entry.getValue(), Clip.class));
                // Each DualMove needs a clip of at least two frames, which is why sample can look
                // up state.move without a null check.
                for (var move : DualMove.values())
                    if (!loaded.containsKey(move.key()) || loaded.get(move.key()).frames.length < 2)
                        throw new IOException("Missing animation " + move);
                return Map.copyOf(loaded);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Dual blade animations", e);
            }
        }

        @Override
        protected void m_5787_(Map<String, Clip> value, ResourceManager manager, ProfilerFiller profiler) {
            clips = value;
            // Stored poses came from the replaced clips, so fades restart.
            transitions.clear();
        }
    }

    public static boolean active(LivingEntity e) {
        return e instanceof Player p && DualBlades.equipped(p) && DualBlades.state(p).drawn
                && !HunterCombatState.incapacitated(p) && !p.m_20159_() && !p.m_6117_();
    }

    private static float smooth(float t) {
        return PoseSampling.smooth(t);
    }

    private static Quaternionf[] sampleClip(Clip clip, float tick, boolean loop) {
        // Three frames per tick at sourceSpeed 1; for example 31 frames at sourceSpeed 2 give 30 /
        // 6 = 5 ticks.
        float duration = (clip.frames.length - 1) / (3.0F * clip.sourceSpeed);
        return PoseSampling.sample(clip.frames, PoseSampling.frame(tick, duration, clip.frames.length, loop));
    }

    private static Quaternionf[] sample(Player p, float partial) {
        var state = DualBlades.state(p);
        var baseClip = clips.get((state.demon ? DualMove.DEMON_IDLE : DualMove.IDLE).key());
        if (baseClip == null) return null;
        var base = sampleClip(baseClip, p.f_19797_ + partial, true);
        var target = base;
        if (state.active()) {
            var clip = clips.get(state.move.key());
            target = sampleClip(clip, state.age + partial, false);
            // Blend back towards the idle pose over the last four ticks of the move.
            float recovery = smooth((state.age + partial - (clip.durationTicks - 4)) / 4.0F);
            // With durationTicks 20, age 18 and partial 0.5 the recovery argument is (18.5 - 16) /
            // 4 = 0.625 before smoothing.
            for (int i = 0; i < 12; i++) target[i].slerp(base[i], recovery);
        }
        var transition = transitions.computeIfAbsent(p, person -> new Transition());
        // A changed serial makes the previously returned pose the fade source; on a player's first
        // call last is null, so nothing fades.
        if (transition.serial != state.serial) {
            transition.from = transition.last;
            transition.serial = state.serial;
            transition.tick = p.f_19797_;
        }
        // The fade lasts two ticks: a change at tick 100 sampled at tick 101 with partial 0.5
        // gives 1.5 / 2 = 0.75 before smoothing.
        float weight = smooth((p.f_19797_ - transition.tick + partial) / 2.0F);
        if (transition.from != null && weight < 1.0F)
            for (int i = 0; i < 12; i++) target[i] = new Quaternionf(transition.from[i]).slerp(target[i], weight);
        // Each call from any entry point updates last, so a fade starts from the latest pose
        // produced.
        transition.last = target;
        return target;
    }

    private static HumanoidRigRenderer.Rig rig(Player p, Quaternionf[] pose, float partial, HunterRig.Geometry geometry) {
        var state = DualBlades.state(p);
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        // During a move the rig turns about Y by the wrapped difference between body yaw and
        // DualBlades.motionYaw, in radians.
        var rotation = new Quaternionf().rotationY(state.active()
                ? Mth.m_14177_(yaw - DualBlades.motionYaw(state)) * ((float)Math.PI / 180F) : 0.0F);
        return HumanoidRigRenderer.solve(pose, rotation, geometry, p.m_20096_(), pose[10], pose[11]);
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        if (!active(entity)) return;
        var p = (Player) entity;
        var state = DualBlades.state(p);
        float partial = Minecraft.m_91087_().m_91296_();
        var pose = sample(p, partial);
        if (pose == null) return;

        var rig = rig(p, pose, partial, HumanoidRigRenderer.geometry(model));
        // Walking is passed only while no move runs and p.m_20184_().m_165925_() exceeds 0.002.
        boolean walking = !state.active() && p.m_20184_().m_165925_() > 0.002;
        HumanoidRigRenderer.apply(model, p, rig, walking, true, true, 1.0F);
    }

    /**
     * There is no active check here; only missing clips fall back to p.m_20299_(partial).
     */
    public static Vec3 bladePoint(Player p, boolean left, float partial) {
        var pose = sample(p, partial);
        if (pose == null) return p.m_20299_(partial);
        var rig = rig(p, pose, partial, new HunterRig.Geometry(5.0F, -5.0F, 2.0F, false));
        String bone = left ? "left_weapon" : "right_weapon";
        // The point lies 10 units along the weapon bone's local Y axis, starting from that bone's
        // position.
        var point = rig.world().rotation(bone).transform(new Vector3f(0.0F, 10.0F, 0.0F)).add(rig.world().position(bone));
        // Rig units are divided by 16, Y is flipped below a 1.5 offset and Z negated, then the
        // result is rotated by the negative body yaw; for example (0, 8, 16) becomes (0, 1.0,
        // -1.0).
        return p.m_20318_(partial).m_82549_(new Vec3(point.x / 16.0F, 1.5 - point.y / 16.0F, -point.z / 16.0F)
                .m_82524_(-Mth.m_14189_(partial, p.f_20884_, p.f_20883_) * ((float) Math.PI / 180F)));
    }

    public static void firstPerson(PoseStack stack, LivingEntity entity, boolean left, float partial) {
        if (!active(entity)) return;
        var pose = sample((Player) entity, partial);
        if (pose == null) return;
        // Bones 2 and 3 place the blade, bent by bones 6 and 7.
        int bone = left ? 2 : 3;
        var blade = LimbBend.deform(new Vector3f(0.0F, 10.0F, 0.0F), new LimbBend.Bend(4.0F, pose[bone + 4]));
        pose[bone].transform(blade);
        // For the left blade at (1, 10, 0) the translation is (-0.038, -0.26, -0.10).
        stack.m_85837_((left ? -0.05 : 0.05) + blade.x * .012, -.12 - blade.y * .014, -.10 + blade.z * .025);
        // Slerping from identity applies only 55% of the weapon rotation during a move and 30%
        // otherwise.
        stack.m_252781_(new Quaternionf().slerp(pose[left ? 10 : 11],
                DualBlades.state((Player) entity).active() ? .55F : .30F));
    }

    private DualPose() {}
}
