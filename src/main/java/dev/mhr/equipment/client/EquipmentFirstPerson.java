/*
 * Switches first person to the full player model while the player holds a pair weapon in the main
 * hand or passes m_21023_ for Mhr.CARVING, and otherwise leaves first person unchanged. isActive
 * gathers every condition, and getFirstPersonMode reads it again on each call, so the mode follows
 * the player's state frame by frame with no stored flag. The transform and setup hooks do nothing,
 * so this layer moves no bones.
 */
package dev.mhr.equipment.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.mhr.CommonEvents;
import dev.mhr.Mhr;
import dev.mhr.animation.HunterAnimationConfig;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.weapon.PairAppearance;
import dev.mhr.wirebug.client.WirebugPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;

/**
 * 双剣を持っているか剥ぎ取り中の間、1人称をプレイヤーモデル(3人称モデル)表示に切り替えるレイヤー。
 */
public final class EquipmentFirstPerson implements IAnimation {

    /**
     * The player whose state is polled; it is fixed at construction, so one instance serves
     * exactly one player.
     */
    private final AbstractClientPlayer player;

    public EquipmentFirstPerson(AbstractClientPlayer player) {
        this.player = player;
    }

    public boolean isActive() {
        // Every clause must hold. The off-hand clause only rejects m_6117_ when m_7655_ reports
        // the off hand, so the same state in the main hand still passes.
        return HunterAnimationConfig.enabled()
                && !WirebugPose.active(player)
                && !(player.m_6117_() && player.m_7655_() == InteractionHand.OFF_HAND)
                && !EquipmentModule.occupied(player)
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_20159_()
                && !CommonEvents.disabled(player)
                && (PairAppearance.isPair(player.m_21205_()) || player.m_21023_(Mhr.CARVING.get()));
    }

    public Vec3f get3DTransform(String bone, TransformType type, float age, Vec3f input) {
        return input;
    }

    public void setupAnim(float age) {
    }

    public FirstPersonMode getFirstPersonMode(float age) {
        return isActive() ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
    }

    public FirstPersonConfiguration getFirstPersonConfiguration(float age) {
        // A new configuration with all four flags set to true is built on every call.
        return new FirstPersonConfiguration(true, true, true, true);
    }
}
