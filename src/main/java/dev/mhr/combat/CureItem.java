/*
 * Consumable cure item with three registered variants that differ in two flags and a use duration.
 * When use finishes on the server, the item either clears blights, or cures poison through
 * StatusEngine and removes one vanilla effect, optionally healing. It then records advancement and
 * stat progress for server players. Finally it consumes one item unless the player's m_150110_
 * f_35937_ flag is set.
 */
package dev.mhr.combat;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.registries.RegistryObject;

public final class CureItem extends Item {
    /**
     * Each field is null when CreatureOnlyRuntime.ENABLED is true, so callers must not assume the
     * item exists. Arguments follow the constructor order (blights, heals, duration, stack): the
     * antidote has neither flag, herbal medicine heals, and nulberry cures blights.
     */
    public static final RegistryObject<Item> ANTIDOTE =
            CreatureOnlyRuntime.ENABLED
                    ? null
                    : Mhr.ITEMS.register(
            "antidote",
            () -> new CureItem(false, false, 80, 10));
    public static final RegistryObject<Item> HERBAL_MEDICINE =
            CreatureOnlyRuntime.ENABLED
                    ? null
                    : Mhr.ITEMS.register(
            "herbal_medicine",
            () -> new CureItem(false, true, 24, 5));
    public static final RegistryObject<Item> NULBERRY =
            CreatureOnlyRuntime.ENABLED
                    ? null
                    : Mhr.ITEMS.register(
            "nulberry",
            () -> new CureItem(true, false, 24, 10));

    /**
     * The body is empty; calling it only triggers class initialization, which runs the
     * registrations above.
     */
    public static void install() {
    }

    private final boolean blights;
    private final boolean heals;
    private final int duration;

    private CureItem(
            boolean blights,
            boolean heals,
            int duration,
            int stack) {
        super(new Item.Properties().m_41487_(stack));
        this.blights = blights;
        this.heals = heals;
        this.duration = duration;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return duration;
    }

    /**
     * The antidote gets DRINK; herbal medicine and nulberry, each with one flag set, get EAT.
     */
    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return blights || heals
                ? UseAnim.EAT
                : UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level,
            Player player,
            InteractionHand hand) {
        return ItemUtils.m_150959_(
                level,
                player,
                hand);
    }

    @Override
    public ItemStack m_5922_(
            ItemStack stack,
            Level level,
            LivingEntity user) {
        // Nothing happens client-side beyond returning the stack. Blights.cure replaces the poison
        // path entirely, so a nulberry neither cures poison nor heals. The heals flag adds 4.0
        // through m_5634_ after the poison cure.
        if (!level.f_46443_) {
            if (blights) {
                Blights.cure(user);
            } else {
                StatusEngine.cure(user, StatusType.POISON);
                user.m_21195_(MobEffects.f_19614_);
                if (heals) {
                    user.m_5634_(4.0F);
                }
            }
            if (user instanceof ServerPlayer player) {
                CriteriaTriggers.f_10592_.m_23682_(
                        player,
                        stack);
                player.m_36246_(
                        Stats.f_12982_.m_12902_(this));
            }
            // Non-players always consume one; a player keeps the stack only when the m_150110_
            // f_35937_ flag is set.
            if (!(user instanceof Player player)
                    || !player.m_150110_()
                    .f_35937_) {
                stack.m_41774_(1);
            }
            user.m_146850_(GameEvent.f_157806_);
        }
        return stack;
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            Level level,
            List<Component> text,
            TooltipFlag flag) {
        // The line is built from m_5524_ plus ".desc" through Component.m_237115_ and shown in
        // gray, so each variant has its own key.
        text.add(Component.m_237115_(
                        m_5524_() + ".desc")
                .m_130940_(ChatFormatting.GRAY));
    }
}
