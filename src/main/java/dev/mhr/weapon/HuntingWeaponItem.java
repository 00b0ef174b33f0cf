/*
 * Defines the sword item behind every hunter weapon. Its category decides use behaviour, tooltip
 * lines and naming, while WeaponBalance and RiseCatalog supply the numbers. Base damage and speed
 * are fixed at construction from the series and category. getAttributeModifiers then adds the
 * difference between the stack's own catalogue profile and that base, so forged stacks hit harder
 * without separate items. Sharpness supplies the bar length and colour, and the item itself never
 * takes damage.
 */
package dev.mhr.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.mhr.attributes.RiseCatalog;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

/** Unbreakable hunter weapon whose stats come from the RISE catalogue. */
public final class HuntingWeaponItem extends SwordItem {
    /** Weapon category. */
    public enum Kind {
        GREAT_SWORD("great_sword"),
        DUAL_BLADE("dual_blades"),
        LONG_SWORD("long_sword");

        private final String catalogKey;

        Kind(String catalogKey) {
            this.catalogKey = catalogKey;
        }

        /** Key of this category in the RISE weapon catalogue. */
        public String catalogKey() { return catalogKey; }
    }

    public enum Side { NONE, LEFT, RIGHT }

    private final String series;
    private final Kind kind;
    private final Side side;

    public HuntingWeaponItem(String series, Kind kind, Side side) {
        // Both values come from WeaponBalance.stats, which throws if the series and category pair
        // has no balance entry. The offsets 3 and 4F are subtracted before SwordItem receives
        // them, and getAttributeModifiers measures its delta from the same unshifted damage.
        super(Tiers.IRON, WeaponBalance.stats(series, kind).damage() - 3,
                WeaponBalance.stats(series, kind).speed() - 4F, new Properties());
        this.series = series; this.kind = kind; this.side = side;
    }

    public String series() { return series; }
    public Kind kind() { return kind; }
    public Side side() { return side; }

    @Override public UseAnim m_6164_(ItemStack stack) {
        return kind == Kind.GREAT_SWORD ? UseAnim.BLOCK : UseAnim.NONE;
    }
    @Override public int m_8105_(ItemStack stack) { return 72000; }

    /** Great Swords can perform the shield-block action. */
    @Override public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return kind == Kind.GREAT_SWORD && action == ToolActions.SHIELD_BLOCK
                || super.canPerformAction(stack, action);
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Long swords return at once, with no hand or state checks.
        if (kind == Kind.LONG_SWORD) return InteractionResultHolder.m_19098_(stack);
        if (kind == Kind.DUAL_BLADE) {
            // Only main-hand use sends a request, and only while the level's f_46443_ flag is
            // false; the result is built from that same flag.
            if (hand == InteractionHand.MAIN_HAND && !level.f_46443_)
                dev.mhr.weapon.dual.DualBlades.request(player, 1, 0F, 0F);
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        // A Great Sword starts m_6672_ only from the main hand, while the player is not
        // incapacitated and neither this item nor Items.f_42740_ passes the m_41519_ check on the
        // player's m_36335_.
        if (hand == InteractionHand.MAIN_HAND
                && !dev.mhr.compat.bettercombat.HunterCombatState.incapacitated(player)
                && !player.m_36335_().m_41519_(this)
                && !player.m_36335_().m_41519_(net.minecraft.world.item.Items.f_42740_)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    /** The guard is released once the player is incapacitated. */
    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int timeLeft) {
        if (entity instanceof Player player
                && dev.mhr.compat.bettercombat.HunterCombatState.incapacitated(player)) {
            player.m_5810_();
        }
    }

    /**
     * Together with isDamageable this keeps hunter weapons from losing durability; the bar shows
     * sharpness instead.
     */
    @Override public int getMaxDamage(ItemStack stack) {
        return 0;
    }
    @Override public boolean isDamageable(ItemStack stack) {
        return false;
    }
    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Sharpness.migrate runs on every call while the level's f_46443_ flag is false.
        if (!level.f_46443_) dev.mhr.equipment.Sharpness.migrate(stack);
    }
    @Override public boolean m_142522_(ItemStack stack) { return true; }
    /**
     * Maps remaining sharpness onto a 0 to 13 scale. For example, 50 remaining of a capacity of
     * 100 gives 13 × 0.5 = 6.5, which rounds to 7.
     */
    @Override public int m_142158_(ItemStack stack) {
        return Math.max(0, Math.round(13F * dev.mhr.equipment.Sharpness.remaining(stack)
                / dev.mhr.equipment.Sharpness.capacity(stack)));
    }
    @Override public int m_142159_(ItemStack stack) {
        // The sharpness level indexes Sharpness.COLORS directly, so every level it can return
        // needs a colour entry.
        return dev.mhr.equipment.Sharpness.COLORS[dev.mhr.equipment.Sharpness.level(stack)];
    }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        // A long sword with a catalogue profile is named after that profile and skips the smithy
        // stage naming below.
        if (kind == Kind.LONG_SWORD) {
            var profile = dev.mhr.attributes.RiseCatalog.get().weapon(stack);
            if (profile.isPresent())
                return net.minecraft.network.chat.Component.m_237115_(
                        "attribute.mhr.weapon." + profile.get().id());
        }
        // Stage 1 wraps the base name as an upgrade. Higher stages show stage + 1 as the tier, so
        // stage 2 reads as tier 3. Stage 0 or below keeps the plain name.
        int stage = dev.mhr.smithy.SmithyRecipe.stage(stack);
        return stage == 1
                ? net.minecraft.network.chat.Component.m_237110_("item.mhr.upgraded_name", super.m_7626_(stack))
                : stage > 1
                ? net.minecraft.network.chat.Component.m_237110_("item.mhr.forge_tier_name", super.m_7626_(stack), stage + 1)
                : super.m_7626_(stack);
    }

    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // Only the main hand gets the extra modifier.
        if (slot != EquipmentSlot.MAINHAND) return base;
        // A stack without a catalogue profile falls back to the base damage, giving a delta of
        // zero. For example, a profile attack of 210 gives round(42.0) = 42; against a base of 37
        // the delta is 5, added on top of the SwordItem modifiers.
        int amount = RiseCatalog.get().weapon(stack).map(weapon -> Math.round(weapon.attack() / 5F))
                .orElse(WeaponBalance.stats(series, kind).damage());
        int delta = amount - WeaponBalance.stats(series, kind).damage();
        if (delta == 0) return base;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> map = ImmutableMultimap.builder(); map.putAll(base);
        map.put(Attributes.f_22281_, new AttributeModifier(UUID.fromString("fb700266-1881-41dd-ad3a-2dc8e276e03b"),
                "Smithy upgrade", delta, AttributeModifier.Operation.ADDITION));
        return map.build();
    }

    @Override public void m_7373_(ItemStack stack, Level level,
                                  List<Component> lines, TooltipFlag flags) {
        super.m_7373_(stack, level, lines, flags);
        // Long swords add no lines. Dual blades get the controls and pair lines, and Great Swords
        // get the guard line.
        if (kind != Kind.LONG_SWORD)
            lines.add(Component.m_237115_(kind == Kind.DUAL_BLADE
                    ? "tooltip.mhr.dual.controls" : "tooltip.mhr.weapon.guard"));
        if (kind == Kind.DUAL_BLADE)
            lines.add(Component.m_237115_("tooltip.mhr.weapon.pair"));
    }
}
