/*
 * Registers the consumable hunter supplies, one item for each Kind, along with the
 * attribute-boosting effects some of them grant. Using an item ends in SupplyItem.m_5922_, which
 * calls apply on the user and, for powders, also on each nearby entity that powderTarget accepts.
 * apply heals, cures or grants an effect through buff, and for players it also restores stamina
 * and food through stamina. buff keeps a weaker or shorter dose from replacing a stronger or
 * longer one, and staminaCost exposes the DASH_JUICE discount.
 */
package dev.mhr.hunting;

import dev.mhr.Mhr;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.weapon.dual.DualNetwork;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.registries.RegistryObject;

public final class HunterSupplies {
    /**
     * Each boost effect adds one ADDITION modifier to attr, and its UUID is derived by name from
     * "mhr:" plus id, so a given id always yields the same UUID.
     */
    private static RegistryObject<MobEffect> boost(String id, int color, Attribute attr, double value) {
        return Mhr.EFFECTS.register(id, () -> new MobEffect(MobEffectCategory.BENEFICIAL, color) {
            // Stronger doses of these two effects use a fixed modifier amount.
            @Override public double m_7048_(int amp, AttributeModifier mod) {
                if (amp > 0 && id.equals("demondrug")) return 1.4D;
                if (amp > 0 && id.equals("armorskin")) return 5.0D;
                // Every other id, and amplifier 0 of these two, falls back to the superclass
                // amount.
                return super.m_7048_(amp, mod);
            }
        }.m_19472_(attr, UUID.nameUUIDFromBytes(("mhr:" + id).getBytes(StandardCharsets.UTF_8)).toString(), value,
                AttributeModifier.Operation.ADDITION));
    }

    /**
     * The attack family (DEMONDRUG, MIGHT_SEED, DEMON_POWDER) shares one attribute and colour with
     * values 1, 2 and 2, and the armor family below mirrors it with 3, 4 and 4; each effect is its
     * own MobEffect with its own UUID, so several can be active at once.
     */
    public static final RegistryObject<MobEffect> DEMONDRUG = boost("demondrug", 0xff4c17, Attributes.f_22281_, 1);
    public static final RegistryObject<MobEffect> MIGHT_SEED = boost("might_seed", 0xff4c17, Attributes.f_22281_, 2);
    public static final RegistryObject<MobEffect> DEMON_POWDER = boost("demon_powder", 0xff4c17, Attributes.f_22281_, 2);
    public static final RegistryObject<MobEffect> ARMORSKIN = boost("armorskin", 0xffb356, Attributes.f_22284_, 3);
    public static final RegistryObject<MobEffect> ADAMANT_SEED = boost("adamant_seed", 0xffb356, Attributes.f_22284_, 4);
    public static final RegistryObject<MobEffect> HARDSHELL_POWDER = boost("hardshell_powder", 0xffb356, Attributes.f_22284_, 4);
    /**
     * DASH_JUICE carries no modifier; the only place it is read here is staminaCost.
     */
    public static final RegistryObject<MobEffect> DASH_JUICE = Mhr.EFFECTS.register("dash_juice",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xffff70) {});

    public enum Kind {
        POTION("potion", 10, 48, 0), MEGA_POTION("mega_potion", 10, 48, 0), MAX_POTION("max_potion", 2, 24, 0), ANCIENT_POTION("ancient_potion", 1, 24, 0),
        RATION("ration", 10, 24, 1), STEAK("well_done_steak", 10, 40, 1), ENERGY_DRINK("energy_drink", 10, 40, 1), DASH("dash_juice", 5, 40, 1),
        FISH("gourmet_fish", 10, 40, 0), IMMUNIZER("immunizer", 10, 40, 0),
        DEMON("demondrug", 5, 40, 2), MEGA_DEMON("mega_demondrug", 5, 40, 2), MIGHT("might_seed", 10, 24, 2), ARMOR("armorskin", 5, 40, 2), MEGA_ARMOR("mega_armorskin", 5, 40, 2), ADAMANT("adamant_seed", 10, 24, 2),
        LIFEPOWDER("lifepowder", 3, 24, 3), DUST_OF_LIFE("dust_of_life", 2, 24, 3), DEMON_DUST("demon_powder", 3, 24, 3), HARD_DUST("hardshell_powder", 3, 24, 3);

        /**
         * stack becomes the item's maximum stack size, ticks the use duration and group a
         * category; only group 3 is read here, by powder().
         */
        public final String id; public final int stack, ticks, group;
        Kind(String id, int stack, int ticks, int group) { this.id = id; this.stack = stack; this.ticks = ticks; this.group = group; }
        public boolean powder() { return group == 3; }
        public UseAnim animation() {
            return switch (this) {
                // The listed kinds are drunk, and every other kind, including rations, fish, seeds
                // and powders, is eaten.
                case POTION, MEGA_POTION, ENERGY_DRINK, DASH, IMMUNIZER, DEMON, MEGA_DEMON, ARMOR, MEGA_ARMOR -> UseAnim.DRINK;
                default -> UseAnim.EAT;
            };
        }
    }

    /**
     * Filled by the static block when the class initializes; install() has an empty body, but
     * calling it runs that registration.
     */
    private static final Map<Kind, RegistryObject<Item>> ITEMS = new EnumMap<>(Kind.class);
    static { for (Kind kind : Kind.values()) ITEMS.put(kind, Mhr.ITEMS.register(kind.id, () -> new SupplyItem(kind))); }
    public static Item item(Kind kind) { return ITEMS.get(kind).get(); }
    public static void install() {}
    public static void display(CreativeModeTab.Output out) { for (Kind kind : Kind.values()) out.m_246326_(item(kind)); }

    /**
     * Returns a multiplier rather than a cost: 0.75 while DASH_JUICE is active, otherwise 1.
     */
    public static float staminaCost(Player player) { return player.m_21023_(DASH_JUICE.get()) ? 0.75F : 1F; }
    /**
     * Restores amount stamina, then passes food and saturation to the food data, and sends
     * DualNetwork.sync only for a ServerPlayer.
     */
    private static void stamina(Player player, float amount, int food, float saturation) {
        HunterStamina.restore(player, amount);
        player.m_36324_().m_38707_(food, saturation);
        if (player instanceof ServerPlayer sp) DualNetwork.sync(sp);
    }

    /**
     * Keeps the current instance when its amplifier is higher, or when the amplifiers match and
     * either m_267577_ holds or the new duration is finite and no longer than m_19557_; with
     * current 1,000 and new 3,600 the new one is applied, and with current 4,000 the old one is
     * kept. A higher new amplifier always replaces.
     */
    public static void buff(LivingEntity user, MobEffect effect, int ticks, int amp) {
        MobEffectInstance current = user.m_21124_(effect);
        if (current != null && (current.m_19564_() > amp || current.m_19564_() == amp
                && (current.m_267577_() || ticks != -1 && ticks <= current.m_19557_()))) return;
        // The constructor flags turn off ambient and particles but keep the icon shown.
        user.m_7292_(new MobEffectInstance(effect, ticks, amp, false, false, true));
    }

    /**
     * Every candidate must first pass the liveness, m_5833_, same-level and m_20280_ ≤ 64 checks;
     * beyond those, a TamableAnimal qualifies only if m_21824_ holds and either its m_21805_
     * equals the user's m_20148_ or user.m_7307_ accepts it.
     */
    public static boolean powderTarget(LivingEntity user, LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_5833_() || entity.m_9236_() != user.m_9236_()
                || entity.m_20280_(user) > 64D) return false;
        // m_5922_ already filters the user out of its search, so this branch only matters to other
        // callers.
        if (entity == user) return true;
        if (entity instanceof Player) return true;
        return entity instanceof TamableAnimal owned && owned.m_21824_()
                && (user.m_20148_().equals(owned.m_21805_()) || user.m_7307_(entity));
    }

    /**
     * The first switch works on any LivingEntity, so powders heal and buff accepted allies as
     * well; the second switch adds stamina and food only for players. RATION and STEAK therefore
     * do nothing to a non-player, while FISH, ENERGY_DRINK and DASH act in both switches.
     */
    private static void apply(Kind kind, LivingEntity user) {
        switch (kind) {
            case POTION -> user.m_5634_(7);
            case MEGA_POTION -> user.m_5634_(14);
            case MAX_POTION, ANCIENT_POTION -> user.m_5634_(user.m_21233_());
            case ENERGY_DRINK -> StatusEngine.cure(user, StatusType.SLEEP);
            case DASH -> buff(user, DASH_JUICE.get(), 3_600, 0);
            case IMMUNIZER -> buff(user, MobEffects.f_19605_, 6_000, 0);
            case FISH -> { user.m_5634_(4); buff(user, MobEffects.f_19605_, 1_800, 0); }
            // A duration of -1 goes to buff, and the MEGA variants use amplifier 1, which the
            // boost override turns into a flat 1.4 for DEMONDRUG and 5.0 for ARMORSKIN.
            case DEMON, MEGA_DEMON -> buff(user, DEMONDRUG.get(), -1, kind == Kind.MEGA_DEMON ? 1 : 0);
            case ARMOR, MEGA_ARMOR -> buff(user, ARMORSKIN.get(), -1, kind == Kind.MEGA_ARMOR ? 1 : 0);
            case MIGHT -> buff(user, MIGHT_SEED.get(), 3_600, 0);
            case ADAMANT -> buff(user, ADAMANT_SEED.get(), 3_600, 0);
            case LIFEPOWDER -> user.m_5634_(7);
            case DUST_OF_LIFE -> user.m_5634_(20);
            case DEMON_DUST -> buff(user, DEMON_POWDER.get(), 3_600, 0);
            case HARD_DUST -> buff(user, HARDSHELL_POWDER.get(), 3_600, 0);
            default -> {}
        }
        if (user instanceof Player player) switch (kind) {
            case RATION -> stamina(player, 25, 4, .6F);
            case FISH -> stamina(player, 25, 4, .6F);
            // STEAK and ANCIENT_POTION pass HunterStamina.maximum as the restore amount rather
            // than a fixed 25.
            case STEAK -> stamina(player, HunterStamina.maximum(player), 10, .8F);
            case ENERGY_DRINK -> stamina(player, 25, 2, .3F);
            case DASH -> stamina(player, 25, 2, .3F);
            case ANCIENT_POTION -> stamina(player, HunterStamina.maximum(player), 10, .8F);
            default -> {}
        }
    }

    /**
     * One instance for each Kind: the maximum stack size comes from kind.stack, the use time from
     * kind.ticks and the animation from kind.animation().
     */
    public static final class SupplyItem extends Item {
        public final Kind kind;
        private SupplyItem(Kind kind) { super(new Properties().m_41487_(kind.stack)); this.kind = kind; }
        @Override public int m_8105_(ItemStack stack) { return kind.ticks; }
        @Override public UseAnim m_6164_(ItemStack stack) { return kind.animation(); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Use only starts when the player passes m_6084_, is not m_5833_, and m_36335_ does
            // not report this item; otherwise m_19100_ comes back holding the unchanged stack.
            return player.m_6084_() && !player.m_5833_() && !player.m_36335_().m_41519_(this)
                    ? ItemUtils.m_150959_(level, player, hand) : InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
            // The stack comes back untouched on a level with f_46443_ set, for a user failing
            // m_6084_, or for an m_41619_ stack, so nothing is applied or consumed.
            if (level.f_46443_ || !user.m_6084_() || stack.m_41619_()) return stack;
            if (kind.powder()) {
                apply(kind, user);
                // The search box is the user's box grown by 8 on every side; the user is excluded
                // because it was already dosed just above, so it never receives the effect twice.
                for (LivingEntity target : level.m_6443_(LivingEntity.class, user.m_20191_().m_82400_(8),
                        e -> e != user && powderTarget(user, e))) apply(kind, target);
                // Particles are sent only through a ServerLevel, centred one block above the
                // user's position.
                if (level instanceof ServerLevel server) server.m_8767_(ParticleTypes.f_123748_,
                        user.m_20185_(), user.m_20186_() + 1, user.m_20189_(), 24, 2, .6, 2, .02);
            } else apply(kind, user);
            if (user instanceof ServerPlayer sp) {
                CriteriaTriggers.f_10592_.m_23682_(sp, stack);
                sp.m_36246_(Stats.f_12982_.m_12902_(this));
            }
            // One item is consumed unless the user is a Player whose m_150110_().f_35937_ is set;
            // non-player users always consume.
            if (!(user instanceof Player p) || !p.m_150110_().f_35937_) stack.m_41774_(1);
            user.m_146850_(GameEvent.f_157806_);
            return stack;
        }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
            // The tooltip key is the item's description id plus ".desc", so each Kind needs a
            // matching translation entry.
            tips.add(Component.m_237115_(m_5524_() + ".desc").m_130940_(ChatFormatting.GRAY));
        }
    }
    private HunterSupplies() {}
}
