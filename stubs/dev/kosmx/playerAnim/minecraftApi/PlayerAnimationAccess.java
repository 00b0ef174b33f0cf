// Stand-in for the host's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.impl.event.Event;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT =
            new Event<>(listeners -> (player, stack) -> listeners.forEach(l -> l.registerAnimation(player, stack)));
    private static final Map<AbstractClientPlayer, AnimationStack> STACKS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    /** The player's animation stack; a client player gets its own when it is made, and the register event fills it. */
    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        return STACKS.computeIfAbsent(player, p -> {
            AnimationStack stack = new AnimationStack();
            REGISTER_ANIMATION_EVENT.invoker().registerAnimation(p, stack);
            return stack;
        });
    }

    @FunctionalInterface
    public interface AnimationRegister {
        void registerAnimation(AbstractClientPlayer player, AnimationStack animationStack);
    }
}
