// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import java.util.Optional;

import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.bettercombat.client.animation.AttackAnimationSubStack;
import net.bettercombat.client.animation.PoseSubStack;
import net.bettercombat.logic.AnimatedHand;
import net.bettercombat.logic.PlayerAttackProperties;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player implements PlayerAttackProperties {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    // Better Combat's state, which its mixin gives the client player: the attack combo, the attack animation and the held
    // items' body and item poses.
    private int comboCount;
    private final AttackAnimationSubStack attackAnimation = new AttackAnimationSubStack(new AdjustmentModifier(part -> Optional.empty()));
    private final PoseSubStack mainHandBodyPose = new PoseSubStack();
    private final PoseSubStack mainHandItemPose = new PoseSubStack();
    private final PoseSubStack offHandBodyPose = new PoseSubStack();
    private final PoseSubStack offHandItemPose = new PoseSubStack();

    /** A client player, given its Player Animator stack as it is made (the library's register event fills it). */
    public AbstractClientPlayer(ClientLevel level) {
        super(level, BlockPos.f_121853_, 0.0F);
        PlayerAnimationAccess.getPlayerAnimLayer(this);
    }

    @Override
    public void setComboCount(int comboCount) {
        this.comboCount = comboCount;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    @Override
    public boolean m_7500_() {
        return false;
    }

    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }

    public String m_108564_() {
        return "default";
    }

    /** The client player's tick, then Better Combat's update of its animations, which its mixin adds to the tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        updateAnimationsOnTick();
    }

    // Better Combat's members, which its mixin gives the client player; Better Combat is a plain holder here, so they hold no
    // animation: the attack animation an attack starts, its stop, and the per-tick update.
    public void playAttackAnimation(String name, AnimatedHand hand, float length, float upswing) {
    }

    public void stopAttackAnimation(float length) {
    }

    public void updateAnimationsOnTick() {
    }
}
