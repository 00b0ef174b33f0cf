/*
 * Touches Better Combat and the player animation library through casts and reflected private
 * fields, which are resolved once when the class loads. pairedCamera replaces the source function
 * of a player's attack adjustment modifier. cancel resets the local client's upswing, attack
 * timing fields and combo count. silence empties animation layers down to their fixed modifiers.
 * HunterCombatClient calls in here only after checking that Better Combat is loaded.
 */
package dev.mhr.compat.bettercombat;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.mhr.weapon.PairAppearance;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.client.animation.AttackAnimationSubStack;
import net.bettercombat.client.animation.PoseSubStack;
import net.bettercombat.logic.PlayerAttackProperties;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

/** Owns the exact Better Combat 1.9.0 surfaces this integration depends on. */
public final class BetterCombatAccess {
    /**
     * If any field is absent, field() throws during static initialization, so the class fails to
     * initialize and no method here can run.
     */
    private static final Field UPSWING = field(Minecraft.class, "upswingTicks");
    private static final Field LAST = field(Minecraft.class, "lastAttacked");
    private static final Field ATTACK = field(AbstractClientPlayer.class, "attackAnimation");
    private static final Field[] POSES = {
            field(AbstractClientPlayer.class, "mainHandBodyPose"),
            field(AbstractClientPlayer.class, "mainHandItemPose"),
            field(AbstractClientPlayer.class, "offHandBodyPose"),
            field(AbstractClientPlayer.class, "offHandItemPose")
    };
    /**
     * setAccessible is needed because these fields are private to their declaring classes.
     */
    private static Field field(Class<?> type, String name) {
        try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(
                "MHR expects Better Combat 1.9.0: " + name, e); }
    }

    /** Once per player, wraps the attack adjustment so paired weapons evaluate it as a third-person pass. */
    private static final Set<AbstractClientPlayer> NORMALIZED =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final Field ADJUSTMENT_SOURCE =
            field(AdjustmentModifier.class, "source");
    @SuppressWarnings("unchecked")
    public static void pairedCamera(AbstractClientPlayer player) {
        // add returns false for a player already handled. Without this guard each call would wrap
        // the previous wrapper again, nesting one more layer every time. Weak keys let departed
        // players be collected.
        if (!NORMALIZED.add(player)) return;
        try {
            AdjustmentModifier modifier = ((AttackAnimationSubStack)
                    ATTACK.get(player)).adjustmentModifier;
            // Kept so the wrapper can delegate to it, leaving bone lookups unchanged apart from
            // the pass flag.
            Function<String, Optional<AdjustmentModifier.PartModifier>> original =
                    (Function<String, Optional<AdjustmentModifier.PartModifier>>)
                            ADJUSTMENT_SOURCE.get(modifier);
            ADJUSTMENT_SOURCE.set(modifier, (Function<String,
                    Optional<AdjustmentModifier.PartModifier>>) bone -> {
                // The flag is read per bone call, so the wrapper also reacts to passes that begin
                // after installation.
                boolean first = FirstPersonMode.isFirstPersonPass();
                // Only the item from player.m_21205_() that PairAppearance.isPair accepts is
                // evaluated as a non-first-person pass.
                if (first && PairAppearance.isPair(player.m_21205_())) {
                    FirstPersonMode.setFirstPersonPass(false);
                    // finally restores the earlier flag even when the original throws, so later
                    // work in the same pass still sees first-person mode.
                    try { return original.apply(bone); }
                    finally { FirstPersonMode.setFirstPersonPass(first); }
                }
                return original.apply(bone);
            });
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /** Clears upswing, cadence, and the local player's spendable combo budget. */
    static void cancel(Minecraft mc) {
        ((MinecraftClient_BetterCombat) mc).cancelUpswing();
        ((PlayerAttackProperties) mc.f_91074_).setComboCount(0);
        // Written through the reflected handles, because these fields are reachable only that way.
        try { UPSWING.setInt(mc, 0); LAST.setInt(mc, 1000); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    /** Preserve vanilla held items while nulling BC's procedural body and item rigs. */
    static void silence(AbstractClientPlayer player) {
        try {
            // The attack base layer keeps its first three modifiers, and its animation is cleared.
            clear(((AttackAnimationSubStack) ATTACK.get(player)).base, 3);
            for (int i = 0; i < POSES.length; i++) {
                // POSES order matters: index 0, the main-hand body pose, keeps two modifiers and
                // the other three keep one.
                PoseSubStack pose = (PoseSubStack) POSES[i].get(player);
                // The boolean passed is true when the arm from m_5737_ is LEFT.
                pose.setPose(null, player.m_5737_() == HumanoidArm.LEFT);
                clear(pose.base, i == 0 ? 2 : 1);
            }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    /**
     * Removes the modifier at index fixedModifiers until only that many remain. Example: size 5
     * with fixedModifiers 3 removes index 3 twice, leaving the first three.
     */
    private static void clear(ModifierLayer<?> layer, int fixedModifiers) {
        while (layer.size() > fixedModifiers) layer.removeModifier(fixedModifiers);
        layer.setAnimation(null);
    }
}
