/*
 * Adds a pulsing glow overlay to valstrax weapons other than long swords, as judged by supports.
 * intensity picks the glow strength from one of three sources, in order: the HunterActions state,
 * the DualBlades state, or a per-player pulse that attack stores in STATES. render reads the
 * entity that the caller set with owner just before item rendering, then draws the matching glow
 * model's quads into WeaponGlowRenderType.EMISSION with that strength as alpha. tick drops pulses
 * that are no longer valid, logout wipes all shared state, and Models registers the three glow
 * models that render looks up.
 */
package dev.mhr.weapon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.weapon.AttackGlowPulse;
import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.ActionState;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualState;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ValstraxWeaponGlow {
    /**
     * Each location resolves to mhr:item/<name>_glow through model(); Models.register must
     * register all three, or getModel hands back the model that render rejects further down.
     */
    private static final ResourceLocation GREAT = model("valstrax_greatsword");
    private static final ResourceLocation LEFT = model("valstrax_dagger_left");
    private static final ResourceLocation RIGHT = model("valstrax_dagger_right");

    /**
     * Weak keys mean an entry never keeps a player object alive on its own; tick and intensity
     * also prune entries that fail State.valid.
     */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();
    /**
     * A stack carries no entity, so render takes its player from here; it is only meaningful
     * between a pair of owner calls.
     */
    private static LivingEntity renderOwner;

    /**
     * Records the main-hand item and the f_35977_ index at the moment a pulse starts; valid turns
     * false once either changes or the player is blocked, and that ends the pulse.
     */
    private static final class State {
        final AttackGlowPulse pulse = new AttackGlowPulse();
        final Item item;
        final int slot;

        State(AbstractClientPlayer player) {
            item = player.m_21205_().m_41720_();
            slot = player.m_150109_().f_35977_;
        }

        boolean valid(AbstractClientPlayer player) {
            return player.m_21205_().m_150930_(item) && player.m_150109_().f_35977_ == slot
                    && !HunterCombatState.blocked(player);
        }
    }

    /**
     * Example: a HuntingWeaponItem whose series is "valstrax" and whose kind is a greatsword
     * passes, while the valstrax long sword fails the kind test.
     */
    public static boolean supports(ItemStack stack) {
        return stack.m_41720_() instanceof HuntingWeaponItem weapon && weapon.series().equals("valstrax")
                && weapon.kind() != HuntingWeaponItem.Kind.LONG_SWORD;
    }

    public static void attack(AbstractClientPlayer player, float duration) {
        if (!supports(player.m_21205_()) || HunterCombatState.blocked(player)) { stop(player); return; }
        State state = STATES.get(player);
        // An existing state is kept only while it is still valid, so a new attack restarts the
        // pulse timing without taking a fresh snapshot.
        if (state == null || !state.valid(player)) { state = new State(player); STATES.put(player, state); }
        state.pulse.begin(player.m_9236_().m_46467_(), duration);
    }

    public static void stop(AbstractClientPlayer player) { STATES.remove(player); }

    /**
     * The two action systems return a fixed .9 whenever t lies within any hit window widened by 2
     * ticks on each side; the pulse is used only when neither system is equipped.
     */
    public static float intensity(AbstractClientPlayer player, float partial) {
        if (HunterActions.equipped(player)) {
            ActionState s = HunterActions.state(player);
            if (!s.active() || WeaponCarry.sheathed(player) || HunterCombatState.incapacitated(player)) return 0F;
            // During hit stop the partial tick is dropped, so t holds at the whole age instead of
            // creeping forward. Example: a hit from 10 to 14 and an age of 8 with partial .5 give
            // t = 8.5, which is at least 8, so the glow is .9.
            float t = s.age + (s.hitStop > 0 ? 0F : partial);
            return Arrays.stream(s.data().hits(s.chargeLevel, s.firstHit)).anyMatch(h -> t >= h.start() - 2 && t <= h.end() + 2) ? .9F : 0F;
        }
        if (DualBlades.equipped(player)) {
            DualState s = DualBlades.state(player);
            if (!s.active() || !s.drawn || HunterCombatState.incapacitated(player)) return 0F;
            float t = s.age + partial;
            return s.move.timing().hits().stream().anyMatch(h -> t >= h.start() - 2 && t <= h.end() + 2) ? .9F : 0F;
        }
        State state = STATES.get(player);
        if (state == null) return 0F;
        // A stale state is also removed here, so a switched weapon stops glowing even before the
        // next tick's prune.
        if (!state.valid(player)) { stop(player); return 0F; }
        // Adding partial to the tick count lets the pulse fade smoothly between ticks.
        return state.pulse.intensity(player.m_9236_().m_46467_() + (double) partial);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the END phase only.
        if (event.phase == TickEvent.Phase.END) STATES.entrySet().removeIf(e -> !e.getValue().valid(e.getKey()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { STATES.clear(); renderOwner = null; }

    /**
     * Returns the previous owner so that the caller can restore it after rendering, which keeps
     * nested item renders correct.
     */
    public static LivingEntity owner(LivingEntity next) { LivingEntity previous = renderOwner; renderOwner = next; return previous; }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, BakedModel base) {
        if (!(renderOwner instanceof AbstractClientPlayer player) || !supports(stack)) return;
        // Only contexts for which m_269069_ is true, or the two third-person hand contexts, get a
        // glow.
        if (!(context.m_269069_() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) return;
        // The stack must hold the same item as the player's main hand; otherwise a valstrax weapon
        // held elsewhere would glow with the main hand's strength.
        if (!player.m_21205_().m_150930_(stack.m_41720_())) return;
        float alpha = intensity(player, Minecraft.m_91087_().m_91296_());
        if (alpha <= .001F) return;
        ResourceLocation location = GREAT;
        if (((HuntingWeaponItem) stack.m_41720_()).kind() == HuntingWeaponItem.Kind.DUAL_BLADE) {
            // Dual blades need the MhrRenderSide tag that WeaponCarryLayer writes onto its copies:
            // 2 picks LEFT, any other nonzero value picks RIGHT, and a missing tag or 0 draws no
            // glow at all.
            int side = stack.m_41782_() ? stack.m_41783_().m_128451_("MhrRenderSide") : 0;
            if (side == 0) return;
            location = side == 2 ? LEFT : RIGHT;
        }
        ModelManager manager = Minecraft.m_91087_().m_91304_();
        BakedModel model = manager.getModel(location);
        if (model == manager.m_119409_()) return;
        // On a BufferSource, m_109912_ is called for every render type of the base model's passes
        // before the emission buffer is fetched, so the base weapon's pending geometry is handled
        // ahead of the glow.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            for (BakedModel pass : base.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) source.m_109912_(type);
            }
        }
        VertexConsumer consumer = buffers.m_6299_(WeaponGlowRenderType.EMISSION);
        // Resetting the seed to 42 before every quad query gives the same quad selection on every
        // face and every frame.
        RandomSource random = RandomSource.m_216335_(42L);
        for (Direction direction : Direction.values()) {
            random.m_188584_(42L);
            for (BakedQuad quad : model.m_213637_(null, direction, random)) {
                consumer.putBulkData(pose.m_85850_(), quad, 1F, 1F, 1F, alpha, 15728880, OverlayTexture.f_118083_, false);
            }
        }
        random.m_188584_(42L);
        // Quads with no cull face are drawn last, after the quads for the six directions.
        for (BakedQuad quad : model.m_213637_(null, null, random)) {
            consumer.putBulkData(pose.m_85850_(), quad, 1F, 1F, 1F, alpha, 15728880, OverlayTexture.f_118083_, false);
        }
    }

    private static ResourceLocation model(String name) { return new ResourceLocation("mhr", "item/" + name + "_glow"); }
    public static final class Models {
        /**
         * Registering these as additional models is what lets manager.getModel resolve them inside
         * render.
         */
        @SubscribeEvent public static void register(ModelEvent.RegisterAdditional event) {
            event.register(GREAT); event.register(LEFT); event.register(RIGHT);
        }
    }
    private ValstraxWeaponGlow() {}
}
