/*
 * Drives the client-side pose of a hunter holding a great sword, long sword or dual blades, and
 * draws the weapon and long sword scabbard to match it. apply checks active, takes the current
 * ActionPlayback selection and solves it into a curved rig through cachedRig. It then writes the
 * result into the vanilla model parts and records it in APPLIED. The render methods, which must
 * run after apply in the same frame, read that record to place the held weapon and the scabbard on
 * the posed arms and chest. renderBack and bladePoint solve their own rigs from the player's
 * state.
 */
package dev.mhr.weapon.action.client;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.CurvedHunterRig;
import dev.mhr.animation.HunterRig;
import dev.mhr.animation.ModelAngles;
import dev.mhr.animation.PoseSampling;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.animation.client.CurvedSkin;
import dev.mhr.animation.client.HumanoidRigRenderer;
import dev.mhr.client.LimbBend;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.ActionCarry;
import dev.mhr.weapon.action.ActionFacing;
import dev.mhr.weapon.action.ActionLook;
import dev.mhr.weapon.action.ActionMotion;
import dev.mhr.weapon.action.ActionRig;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.action.WeaponBindings;
import dev.mhr.weapon.dual.DualBlades;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side weapon action posing and weapon rendering.
 */
public final class ActionPose {
    /**
     * What apply last installed on a model: the player it posed, the solved rig and the binding
     * used, so later render calls can check that they draw for the same entity.
     */
    private record Applied(Player actor, CurvedHunterRig.Result rig, WeaponBindings.Binding binding) {}
    /**
     * Weak keys let a model's entry drop once the model is collected; an entry stays until clear
     * or clearAll removes it or apply replaces it.
     */
    private static final Map<HumanoidModel<?>, Applied> APPLIED = new WeakHashMap<>();
    private static final Map<String, WeaponBindings.Binding> BINDINGS = new HashMap<>();

    /**
     * Empties every cache here and the playback state, for example when a full reset of client
     * state is wanted.
     */
    public static void clearAll() {
        APPLIED.clear();
        BINDINGS.clear();
        FRAME_RIGS.clear();
        ActionPlayback.clear();
    }

    public static void clear(HumanoidModel<?> model) { APPLIED.remove(model); }

    /**
     * Requires the main-hand item to be a great sword, long sword or dual blades that is not
     * sheathed, and the player not incapacitated and not in any of the listed movement states such
     * as riding or sleeping. Using an item only passes while a guard move of the equipped action
     * set is running.
     */
    public static boolean active(LivingEntity living) {
        return living instanceof Player p
                && p.m_21205_().m_41720_() instanceof HuntingWeaponItem item
                && Set.of(HuntingWeaponItem.Kind.GREAT_SWORD, HuntingWeaponItem.Kind.LONG_SWORD,
                          HuntingWeaponItem.Kind.DUAL_BLADE).contains(item.kind())
                && !WeaponCarry.sheathed(p) && !HunterCombatState.incapacitated(p)
                && !p.m_21255_() && !p.m_20159_()
                && !p.m_6067_() && !p.m_5803_() && (!p.m_6117_() || (HunterActions.equipped(p)
                && HunterActions.state(p).move.startsWith("guard")));
    }

    public static WeaponBindings.Binding binding(HuntingWeaponItem item, boolean left) {
        return WeaponBindings.get(item, left);
    }

    private static Vector3f vector(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    private static Quaternionf quat(float[] a) {
        return new Quaternionf(a[0], a[1], a[2], a[3]).normalize();
    }

    /**
     * f is a fractional frame index: for f = 2.25 on four frames it blends frames 2 and 3 at 0.25.
     * On the last frame j is clamped, so f = 3.5 blends frame 3 with itself.
     */
    private static Quaternionf sample(float[][] frames, float f) {
        int i = (int) f;
        int j = Math.min(frames.length - 1, i + 1);
        return quat(frames[i]).slerp(quat(frames[j]), f - i).normalize();
    }

    /**
     * Reflects the rotation across the x = 0 plane by negating y and z, for use on the left side;
     * it changes q in place and returns it.
     */
    private static Quaternionf mirror(Quaternionf q) { return q.set(q.x, -q.y, -q.z, q.w); }

    /**
     * Solves a clip at a given age without caching; body yaw is interpolated with the frame's
     * partial tick and the motion yaw comes from the dual blade or action state.
     */
    private static CurvedHunterRig.Result solve(Player player, ActionMotion.Clip clip,
                                                float age, HunterRig.Geometry geometry,
                                                WeaponBindings.Binding binding,
                                                boolean grounded,
                                                boolean alignFacing, boolean pure) {
        boolean dual = ((HuntingWeaponItem) player.m_21205_().m_41720_()).kind()
                == HuntingWeaponItem.Kind.DUAL_BLADE;
        float partial = Minecraft.m_91087_().m_91296_();
        float body = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        float yaw = dual ? DualBlades.motionYaw(DualBlades.state(player))
                : HunterActions.state(player).yaw;
        boolean legAnimation = dual ? DualBlades.state(player).active()
                : HunterActions.state(player).active();
        // A facing turn is built only when asked and when the legs are animating; otherwise the
        // identity keeps the rig facing the body. The yaw is converted from degrees to radians.
        Quaternionf facing = alignFacing
                && legAnimation
                ? ActionFacing.model(body, yaw * 0.017453292F) : new Quaternionf();
        return ActionRig.solve(clip, age, geometry, binding, grounded, facing, pure, dual,
                player.m_5737_() == HumanoidArm.LEFT);
    }

    private static ActionPlayback.Selection selection(Player player, float partial) {
        return ActionPlayback.select(player, partial);
    }

    private record RigKey(HunterRig.Geometry geometry, WeaponBindings.Binding binding) {}
    /**
     * Rigs solved during one frame for a player, valid only while the selection object, the
     * head-relative yaw, the pitch and the grounded flag all stay the same.
     */
    private static final class FrameRigs {
        ActionPlayback.Selection selected; float yaw; float pitch; boolean grounded;
        final Map<RigKey, CurvedHunterRig.Result> rigs = new HashMap<>();
    }
    /**
     * Weak keys so departed players drop out; MapMaker weak keys compare players by identity.
     */
    private static final Map<Player, FrameRigs> FRAME_RIGS = new MapMaker().weakKeys().makeMap();

    public static CurvedHunterRig.Result appliedRig(HumanoidModel<?> model) {
        Applied a = APPLIED.get(model);
        return a == null ? null : a.rig;
    }

    /** Solves the selected action for the given model geometry, without caching. */
    private static CurvedHunterRig.Result selectedRig(Player player,
                                                      ActionPlayback.Selection selected,
                                                      HunterRig.Geometry geometry,
                                                      WeaponBindings.Binding binding) {
        return ActionRig.solve(selected.clip(), selected.tick(), geometry, binding,
                player.m_20096_(), selected.facing(), false,
                ((HuntingWeaponItem) player.m_21205_().m_41720_()).kind()
                        == HuntingWeaponItem.Kind.DUAL_BLADE,
                player.m_5737_() == HumanoidArm.LEFT);
    }

    /**
     * Returns one solved rig per geometry and binding per frame, so apply and bladePoint share
     * work. A fresh solve is carried through ActionCarry, an optional off-hand reach and the look
     * offset before it is stored.
     */
    private static CurvedHunterRig.Result cachedRig(Player player,
                                                    ActionPlayback.Selection selected,
                                                    HunterRig.Geometry geometry,
                                                    WeaponBindings.Binding binding) {
        float partial = Minecraft.m_91087_().m_91296_();
        float look = Mth.m_14189_(partial, player.f_20886_, player.f_20885_)
                - Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        float pitch = player.m_5686_(partial);
        FrameRigs frame = FRAME_RIGS.computeIfAbsent(player, key -> new FrameRigs());
        // The selection is compared by reference, so any new Selection from ActionPlayback drops
        // every cached rig.
        if (frame.selected != selected || frame.yaw != look || frame.pitch != pitch
                || frame.grounded != player.m_20096_()) {
            frame.rigs.clear(); frame.selected = selected; frame.yaw = look;
            frame.pitch = pitch; frame.grounded = player.m_20096_();
        }
        RigKey key = new RigKey(geometry, binding);
        CurvedHunterRig.Result solved = frame.rigs.get(key);
        if (solved != null) return solved;
        HuntingWeaponItem item = (HuntingWeaponItem) player.m_21205_().m_41720_();
        solved = selectedRig(player, selected, geometry, binding);
        boolean dual = item.kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
        ActionMotion.Clip authored = ActionClips.get(selected.kind(), selected.key());
        boolean frozen = dual ? DualBlades.state(player).hitStop > 0
                || DualBlades.state(player).pausedThisTick
                : HunterActions.state(player).hitStop > 0 || HunterActions.state(player).pausedThisTick;
        // Progress through the authored clip is clamped to 0..1. For example, age 10 plus partial
        // 0.5 over a 42-tick clip gives 0.25. During hit stop or a paused tick the partial is
        // ignored so the pose holds still.
        float normalized = authored == null ? 0.0F : Mth.m_14036_(((dual
                ? DualBlades.state(player).age : HunterActions.state(player).age)
                + (frozen ? 0.0F : partial)) / authored.duration(), 0.0F, 1.0F);
        solved = ActionCarry.transfer(solved, geometry, item.kind(),
                player.m_5737_() == HumanoidArm.LEFT, selected.key(), normalized);
        // In the long sword's iai hold and sacred charge, the point 1.5 × the binding's y scale
        // along the weapon is found and the rig is reached toward it with the opposite side flag.
        if (item.kind() == HuntingWeaponItem.Kind.LONG_SWORD
                && (selected.key().equals("iai_hold") || selected.key().equals("sacred_charge"))) {
            boolean left = player.m_5737_() == HumanoidArm.LEFT;
            String hand = left ? "left" : "right";
            Vector3f tip = solved.world().rotation(hand + "_weapon")
                    .transform(new Vector3f(0.0F, 1.5F * binding.scale().y, 0.0F))
                    .add(solved.world().position(hand + "_weapon"));
            solved = CurvedHunterRig.reach(solved, geometry, !left, tip);
        }
        // Look is applied last, so the cached result already includes head yaw and pitch.
        solved = ActionLook.apply(solved, look, pitch, selected.lookWeight());
        frame.rigs.put(key, solved);
        return solved;
    }

    /**
     * Does nothing unless active and a clip is selected, and in that case leaves any earlier
     * APPLIED entry for the model in place.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity living) {
        if (!active(living)) return;
        Player player = (Player) living;
        ActionPlayback.Selection selected = selection(player, Minecraft.m_91087_().m_91296_());
        if (selected.clip() == null) return;
        HuntingWeaponItem item = (HuntingWeaponItem) player.m_21205_().m_41720_();
        WeaponBindings.Binding binding = binding(item, player.m_5737_() == HumanoidArm.LEFT);
        CurvedHunterRig.Result solved = cachedRig(player, selected,
                HumanoidRigRenderer.geometry(model), binding);
        install(model, solved);
        APPLIED.put(model, new Applied(player, solved, binding));
    }

    private static void install(HumanoidModel<?> model, CurvedHunterRig.Result solved) {
        // The order is head, body, left arm, right arm, left leg, right leg; HunterRig.PARTS is
        // indexed in the same order.
        ModelPart[] parts = {model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_,
                                 model.f_102814_, model.f_102813_};
        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            // The body part follows the rig's pelvis node in place of PARTS[1].
            String node = i == 1 ? "pelvis" : HunterRig.PARTS[i];
            Vector3f position = solved.world().position(node);
            Vector3f euler = ModelAngles.zyx(solved.world().rotation(node));
            part.m_104227_(position.x, position.y, position.z);
            part.f_104203_ = euler.x; part.f_104204_ = euler.y; part.f_104205_ = euler.z;
            // Any limb bend is cleared first. The body then takes the torso deformer and each limb
            // takes joint i - 2, while the head gets no deformer.
            LimbBend.clear(part);
            if (i == 1) CurvedSkin.set(part, solved.torso().deformer);
            else if (i >= 2) CurvedSkin.set(part, solved.joints()[i - 2].deformer);
        }
        // The hat layer copies the head's new pose.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Returns false when no pose was applied to this model for this entity or the stack is not a
     * hunting weapon. Apart from dual blades, only the main arm draws.
     */
    public static boolean renderHeld(HumanoidModel<?> model,
                                     LivingEntity living, ItemStack stack,
                                     HumanoidArm arm, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        Applied a = APPLIED.get(model);
        if (a == null || a.actor != living || !(stack.m_41720_() instanceof HuntingWeaponItem item)) {
            return false;
        }
        if (item.kind() != HuntingWeaponItem.Kind.DUAL_BLADE && arm != living.m_5737_()) return false;
        boolean left = arm == HumanoidArm.LEFT;
        String hand = left ? "left" : "right";
        WeaponBindings.Binding binding = binding(item, left);
        ModelPart vanilla = left ? model.f_102812_ : model.f_102811_;
        SkeletonPose.WorldPose world = a.rig.world();
        // The grip is expressed in the rig's upper-arm frame. It is then placed with the vanilla
        // arm's current scale, angles and position, so the weapon follows the arm even if its
        // angles changed after install.
        Vector3f localGrip = world.matrix(hand + "_upper_arm").invert()
                .transformPosition(world.position(hand + "_weapon"));
        Quaternionf actual = new Quaternionf().rotationZYX(vanilla.f_104205_, vanilla.f_104204_, vanilla.f_104203_);
        Vector3f gripPosition = actual.transform(localGrip
                .mul(vanilla.f_233553_, vanilla.f_233554_, vanilla.f_233555_))
                .add(vanilla.f_104200_, vanilla.f_104201_, vanilla.f_104202_);
        // mul changes actual in place, so gripPosition must be computed before this line.
        Quaternionf weaponRotation = actual
                .mul(world.rotation(hand + "_upper_arm").conjugate())
                .mul(world.rotation(hand + "_weapon"));
        renderRaw(living, stack, pose, buffers, light, gripPosition, weaponRotation, binding);
        return true;
    }

    /**
     * position is in model pixels, so it is divided by 16 to get blocks; rotation and the binding
     * scale apply about that point.
     */
    public static void renderRaw(LivingEntity entity, ItemStack stack, PoseStack pose,
                                 MultiBufferSource buffers, int light, Vector3f position,
                                 Quaternionf rotation, WeaponBindings.Binding binding) {
        pose.m_85836_();
        pose.m_252880_(position.x / 16.0f, position.y / 16.0f, position.z / 16.0f);
        pose.m_252781_(rotation);
        pose.m_85841_(binding.scale().x, binding.scale().y, binding.scale().z);
        // The 0.5 offsets undo the item renderer's centring, and subtracting grip/16 puts the grip
        // point on the pose origin. For example, grip (8, 4, 8) shifts by (0, 0.25, 0).
        pose.m_85837_(0.5 - binding.grip().x / 16.0F,
                0.5 - binding.grip().y / 16.0F,
                0.5 - binding.grip().z / 16.0F);
        Minecraft.m_91087_().m_91291_().m_269491_(entity, stack,
                ItemDisplayContext.NONE, false, pose, buffers, entity.m_9236_(), light,
                OverlayTexture.f_118083_, entity.m_19879_());
        pose.m_85849_();
    }

    /** Render each recorded carry transform on the player's body part. */
    public static boolean renderBack(HumanoidModel<?> model, Player player, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        if (!(player.m_21205_().m_41720_() instanceof HuntingWeaponItem item)) {
            return false;
        }
        // Kinds with carry mounts are drawn at fixed transforms under the body part; main holds
        // whether the main arm is left.
        if (ActionCarry.supported(item.kind())) {
            boolean main = player.m_5737_() == HumanoidArm.LEFT;
            for (boolean left : new boolean[]{false, true}) {
                // Single weapons draw only on the main-arm side, while dual blades draw both.
                if (item.kind() != HuntingWeaponItem.Kind.DUAL_BLADE && left != main) continue;
                ActionCarry.Transform mount = ActionCarry.mount(item.kind(), left);
                // A copy is drawn so the side tag, 2 for left and 1 for right, never touches the
                // held stack.
                ItemStack carried = player.m_21205_().m_41777_();
                if (item.kind() == HuntingWeaponItem.Kind.DUAL_BLADE) {
                    carried.m_41784_().m_128405_("MhrRenderSide", left ? 2 : 1);
                }
                pose.m_85836_();
                model.f_102810_.m_104299_(pose);
                renderRaw(player, carried, pose, buffers, light, mount.position(), mount.rotation(),
                        binding(item, left));
                pose.m_85849_();
            }
            return true;
        }
        ActionMotion.Clip sheathe = ActionClips.get(item.kind().catalogKey(), "sheathe");
        if (sheathe == null) return false;
        boolean main = player.m_5737_() == HumanoidArm.LEFT;
        WeaponBindings.Binding binding = binding(item, main);
        // Other kinds take their back pose from the last frame of their sheathe clip, solved
        // purely without facing alignment.
        CurvedHunterRig.Result solved = solve(player, sheathe, sheathe.duration(),
                HumanoidRigRenderer.geometry(model), binding, false, false, true);
        // The weapon's world pose is re-expressed relative to the chest, then drawn under the body
        // part's transform.
        Matrix4f inverse = solved.world().matrix("chest").invert();
        Quaternionf inverseRotation = solved.world().rotation("chest").conjugate();
        int count = item.kind() == HuntingWeaponItem.Kind.DUAL_BLADE ? 2 : 1;
        for (int i = 0; i < count; i++) {
            // With two weapons, index 0 is the left blade and index 1 the right; otherwise the
            // main-arm side is used.
            boolean left = count == 2 ? i == 0 : main;
            String hand = left ? "left" : "right";
            ItemStack carried = player.m_21205_().m_41777_();
            if (count == 2) carried.m_41784_().m_128405_("MhrRenderSide", left ? 2 : 1);
            Vector3f position = inverse.transformPosition(solved.world().position(hand + "_weapon"));
            Quaternionf rotation = new Quaternionf(inverseRotation)
                    .mul(solved.world().rotation(hand + "_weapon"));
            pose.m_85836_();
            model.f_102810_.m_104299_(pose);
            renderRaw(player, carried, pose, buffers, light, position, rotation,
                    binding(item, left));
            pose.m_85849_();
        }
        return true;
    }

    /**
     * Falls back to the eye position when no clip is selected. It uses a fixed geometry, so the
     * result does not depend on any rendered model.
     */
    public static Vec3 bladePoint(Player player, boolean left, float partial) {
        ActionPlayback.Selection selected = selection(player, partial);
        ActionMotion.Clip clip = selected.clip();
        if (clip == null) return player.m_20299_(partial);
        WeaponBindings.Binding binding = binding((HuntingWeaponItem)
                player.m_21205_().m_41720_(), left);
        CurvedHunterRig.Result solved = cachedRig(player, selected,
                new HunterRig.Geometry(5, -5, 2, false), binding);
        String hand = left ? "left" : "right";
        // Takes the point 10 pixels along the weapon's y axis from its grip.
        Vector3f point = solved.world().rotation(hand + "_weapon")
                .transform(new Vector3f(0.0F, 10.0F, 0.0F))
                .add(solved.world().position(hand + "_weapon"));
        // Model space is flipped into world space: y becomes 1.5 - y/16 and z is negated, then the
        // point turns by the negated body yaw. A point (0, 8, -16) becomes (0, 1.0, 1.0) before
        // the turn.
        return player.m_20318_(partial).m_82549_(new Vec3(point.x / 16.0F,
                1.5 - point.y / 16.0F, -point.z / 16.0F).m_82524_(-Mth.m_14189_(
                partial, player.f_20884_, player.f_20883_) * 0.017453292F));
    }

    /**
     * Only long swords have a scabbard. It sits on the carry mount, or follows the posed rig when
     * a pose is applied and the sword is drawn.
     */
    public static void renderSheath(HumanoidModel<?> model, Player player, PoseStack pose,
                                    MultiBufferSource buffers, int light) {
        if (!(player.m_21205_().m_41720_() instanceof HuntingWeaponItem item)
                || item.kind() != HuntingWeaponItem.Kind.LONG_SWORD) {
            return;
        }
        boolean left = player.m_5737_() == HumanoidArm.LEFT;
        WeaponBindings.Binding binding = binding(item, left);
        Applied applied = APPLIED.get(model);
        ActionCarry.Transform carrier = ActionCarry.mount(item.kind(), left);
        Vector3f position = carrier.position();
        Quaternionf rotation = carrier.rotation();
        // When sheathed or unposed, the mount stays in body-part space; otherwise
        // ActionCarry.world moves it into rig space.
        boolean sheathed = applied == null || WeaponCarry.sheathed(player);
        Vector3f grip = new Vector3f(binding.grip());
        if (!sheathed) {
            CurvedHunterRig.Result solved = applied.rig;
            ActionCarry.Transform transform = ActionCarry.world(solved, carrier);
            position = transform.position();
            rotation = transform.rotation();
            ActionPlayback.Selection selected = selection(player,
                    Minecraft.m_91087_().m_91296_());
            String key = selected.key();
            // The exact-key check comes first, so iai_hold and sacred_charge take the weapon's
            // pose rather than the broader iai_ and sacred_ branch.
            if (key.equals("iai_hold") || key.equals("sacred_charge")) {
                String hand = left ? "left" : "right";
                position = solved.world().position(hand + "_weapon");
                rotation = solved.world().rotation(hand + "_weapon");
            } else if (key.startsWith("iai_") || key.startsWith("sacred_")
                    || key.equals("special_sheathe")) {
                ActionMotion.Clip clip = selected.clip();
                // The clip's left-weapon track is sampled at the current frame, mirrored for a
                // left-handed player and turned half a turn about y.
                float frame = PoseSampling.frame(selected.tick(), clip.duration(), clip.frames().length, clip.loop());
                rotation = sample(clip.leftWeapon(), frame).mul(binding.basis());
                if (left) mirror(rotation).rotateY(3.1415927F);
                Quaternionf spine = sampleSpine(clip, frame);
                if (left) mirror(spine);
                // The authored spine turn is removed and the live chest turn applied. The scabbard
                // sits at the opposite hand with its grip raised 1.5 pixels.
                rotation = solved.world().rotation("chest").mul(spine.conjugate()).mul(rotation);
                position = solved.world().position((left ? "right" : "left") + "_hand");
                grip.add(0.0F, 1.5F, 0.0F);
            }
        }
        pose.m_85836_();
        // Only the sheathed case needs the body transform; rig positions are already in model
        // space.
        if (sheathed) model.f_102810_.m_104299_(pose);
        pose.m_252880_(position.x / 16.0f, position.y / 16.0f, position.z / 16.0f);
        pose.m_252781_(rotation);
        pose.m_85841_(binding.scale().x, binding.scale().y, binding.scale().z);
        pose.m_85837_(0.5 - grip.x / 16.0F, 0.5 - grip.y / 16.0F, 0.5 - grip.z / 16.0F);
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel scabbard = minecraft.m_91304_().getModel(new ResourceLocation(
                "mhr", "item/" + item.series() + "_longsword_sheath"));
        minecraft.m_91291_().m_115143_(player.m_21205_(), ItemDisplayContext.NONE,
                false, pose, buffers, light, OverlayTexture.f_118083_, scabbard);
        pose.m_85849_();
    }

    /**
     * Uses the third entry of each frame's spine data, with the same index clamping as sample but
     * without normalizing the result.
     */
    private static Quaternionf sampleSpine(ActionMotion.Clip clip, float frame) {
        int i = (int) frame;
        int j = Math.min(clip.frames().length - 1, i + 1);
        return quat(clip.spine()[i][2]).slerp(quat(clip.spine()[j][2]), frame - i);
    }

    private ActionPose() {}
}
