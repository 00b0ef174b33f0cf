/*
 * Attaches two layers to each player's animation stack when PlayerAnimator fires its registration
 * event, and offers a helper that clears a model part's bend. The ownership layer is active only
 * while HunterAnimator reports an owner other than NONE. While active, it zeroes bends and the
 * body part. The second layer is EquipmentFirstPerson.
 */
package dev.mhr.compat.playeranimator;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.mhr.animation.client.HunterAnimator;
import dev.mhr.equipment.client.EquipmentFirstPerson;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

/** Bridge to PlayerAnimator: registers the hunter animation layers. */
public final class PlayerAnimatorBridge {
    public static void register() {
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, stack) -> {
            // The ownership layer gets a far larger priority value than the equipment layer added
            // next.
            stack.addAnimLayer(2_147_482_623, new OwnershipLayer(player));
            stack.addAnimLayer(2_100, new EquipmentFirstPerson(player));
        });
    }

    public static final class OwnershipLayer implements IAnimation {
        private final AbstractClientPlayer player;

        public OwnershipLayer(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public boolean isActive() {
            return HunterAnimator.owner(player) != HunterAnimator.Owner.NONE;
        }

        @Override
        public void setupAnim(float tickDelta) {}

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value) {
            // Bend transforms and every transform of the body part become zero; other parts pass
            // the incoming value through unchanged.
            return type == TransformType.BEND || part.equals("body") ? new Vec3f(0, 0, 0) : value;
        }
    }

    public static void clearBend(ModelPart part) {
        IBendHelper.INSTANCE.bend(part, null);
    }

    private PlayerAnimatorBridge() {}
}
