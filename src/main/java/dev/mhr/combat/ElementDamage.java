/*
 * Applies elemental damage in two event stages and registers the per-element resistance attributes
 * it reads. elementalHit scales hurt amounts from elemental damage sources by an armor multiplier
 * and subtracts flat resistance. weaponElement then adds element from the weapon of the current
 * AttackContext hit on the damage event. For hitzone values it uses the body-part contact that
 * contact binds to the thread. It splits the total into physical and element parts in the hit's
 * settlement. reduced and contribution hold the shared formulas.
 */
package dev.mhr.combat;

import dev.mhr.armor.ArmorSkills;
import dev.mhr.attributes.RiseAttribute;
import dev.mhr.attributes.RiseCatalog;
import dev.mhr.combat.status.StatusEngine;

import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ElementDamage {
    /**
     * Resistance attributes range from 0 to 10000, default to 0 and are named
     * "<element>_resistance", for example fire_resistance.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "mhr");

    private static RegistryObject<Attribute> resistance(String type) {
        return ATTRIBUTES.register(type + "_resistance", () -> new RangedAttribute(
                        "attribute.mhr." + type + "_resistance", 0, 0, 10_000)
                .m_22084_(true));
    }

    /**
     * Only these five kinds have a resistance, and lookups for any other kind find no entry.
     */
    private static final Map<MonsterHitzones.Kind, RegistryObject<Attribute>> RESISTANCE =
            Map.of(MonsterHitzones.Kind.FIRE, resistance("fire"),
                    MonsterHitzones.Kind.WATER, resistance("water"),
                    MonsterHitzones.Kind.ICE, resistance("ice"),
                    MonsterHitzones.Kind.THUNDER, resistance("thunder"),
                    MonsterHitzones.Kind.DRAGON, resistance("dragon"));
    /**
     * The contact is held per thread, so one thread's contact is not seen by another.
     */
    private static final ThreadLocal<AttackContext.Contact> CONTACT = new ThreadLocal<>();

    public static AttackContext.Contact currentContact() {
        return CONTACT.get();
    }

    /**
     * Every entity type offered by the modification event receives each resistance attribute it
     * lacks, so resistance(target, kind) can find them.
     */
    public static void install(IEventBus bus) {
        ATTRIBUTES.register(bus);
        bus.addListener((EntityAttributeModificationEvent event) -> {
            for (EntityType<? extends LivingEntity> type : event.getTypes()) {
                for (RegistryObject<Attribute> attribute : RESISTANCE.values()) {
                    if (!event.has(type, attribute.get())) {
                        event.add(type, attribute.get());
                    }
                }
            }
        });
    }

    /**
     * Runs the hurt callback with the given body-part contact bound to the
     * current thread, restoring any previous contact afterwards.
     */
    public static boolean contact(
            LivingEntity target,
            String species,
            int meat,
            int phase,
            BooleanSupplier hurt) {
        // Saving the previous value lets contact calls nest. An inner call restores the outer
        // contact, and the outermost call clears the slot rather than leaving a stale contact.
        AttackContext.Contact previous = CONTACT.get();
        CONTACT.set(new AttackContext.Contact(
                target,
                species,
                meat,
                phase));
        try {
            return hurt.getAsBoolean();
        } finally {
            if (previous == null) {
                CONTACT.remove();
            } else {
                CONTACT.set(previous);
            }
        }
    }

    /**
     * Negative resistance is treated as zero, and the result never drops below zero: reduced(10,
     * 3) is 7, reduced(2, 3) is 0 and reduced(5, -4) is 5.
     */
    public static float reduced(float amount, float resistance) {
        return Math.max(0.0F,
                amount - Math.max(0.0F, resistance));
    }

    /**
     * Every input must be finite and non-negative, or IllegalArgumentException is thrown. Example:
     * source value 30, sharpness 1.0, hitzone 0.2, move 1.0, portion 1.0 and resistance 0 give 30
     * / 5 * 0.2 = 1.2; a resistance of 2 would reduce that to 0.
     */
    public static float contribution(
            float sourceValue,
            float sharpness,
            float meat,
            float move,
            float portion,
            float resistance) {
        for (float n : new float[] {
                sourceValue,
                sharpness,
                meat,
                move,
                portion,
                resistance
        }) {
            if (!Float.isFinite(n) || n < 0.0F) {
                throw new IllegalArgumentException(
                        "Element input");
            }
        }
        float source = sourceValue / 5.0F;
        return reduced(source
                * sharpness
                * meat
                * move
                * portion, resistance);
    }

    /**
     * The kind must be one of the five in RESISTANCE.
     */
    public static Attribute resistance(
            MonsterHitzones.Kind type) {
        return RESISTANCE.get(type).get();
    }

    /**
     * Falls back to 0 when the kind has no attribute or the target's m_21204_ map lacks it.
     */
    private static float resistance(
            LivingEntity target,
            MonsterHitzones.Kind type) {
        RegistryObject<Attribute> registry =
                RESISTANCE.get(type);
        if (registry == null
                || !target.m_21204_()
                .m_22171_(registry.get())) {
            return 0.0F;
        }
        return (float) target.m_21133_(
                registry.get());
    }

    /**
     * Looks up the damage type mhr:<type>_element in the level's registry, so type "fire" resolves
     * to mhr:fire_element.
     */
    public static DamageSource source(
            Level level,
            Entity direct,
            Entity owner,
            String type) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(
                Registries.f_268580_,
                new ResourceLocation("mhr", type + "_element"));
        return new DamageSource(
                level.m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(key),
                direct,
                owner);
    }

    /**
     * Applies only when the source maps to one of the five kinds and carries the DamageTypeTags
     * f_268490_ tag. The amount is first scaled by elementMultiplier for the lowercase kind name,
     * then flat resistance is subtracted: 20 * 1.5 with resistance 5 becomes 25.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void elementalHit(LivingHurtEvent event) {
        MonsterHitzones.Kind kind = MonsterHitzones.kind(
                event.getSource());
        if (RESISTANCE.containsKey(kind)
                && event.getSource()
                .m_269533_(DamageTypeTags.f_268490_)) {
            event.setAmount(reduced(
                    event.getAmount()
                            * ArmorSkills.elementMultiplier(
                            event.getEntity(),
                            kind.name().toLowerCase(
                                    Locale.ROOT)),
                    resistance(
                            event.getEntity(),
                            kind)));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void weaponElement(LivingDamageEvent event) {
        AttackContext.Hit hit = AttackContext.current(
                event.getEntity());
        // Only hits registered in AttackContext for this entity are settled, and none while
        // StatusEngine reports internal damage.
        if (hit == null
                || StatusEngine.internalDamage()) {
            return;
        }

        float extra = 0.0F;
        // Element is computed only for a weapon hit whose m_7640_ entity is a ServerPlayer.
        // Otherwise extra stays 0, but the settlement below still runs.
        if (hit.weapon() != null
                && event.getSource().m_7640_()
                instanceof ServerPlayer player) {
            for (RiseCatalog.Property property : hit.weapon().attributes()) {
                // Skips non-element attributes, "reference" entries, and elements that
                // ArmorSkills.canElement rejects for this player.
                if (property.type()
                        .group() != RiseAttribute.Group.ELEMENT
                        || property.application()
                        .equals("reference")
                        || !ArmorSkills.canElement(
                        player,
                        property.type())) {
                    continue;
                }
                // Element attribute names must match a MonsterHitzones.Kind constant, or valueOf
                // throws.
                MonsterHitzones.Kind type = MonsterHitzones.Kind.valueOf(
                        property.type().name());
                AttackContext.Contact contact = hit.contact();
                // Hitzone values are percentages, so a value of 25 yields 0.25. Without a contact,
                // or with one recorded for another target, the multiplier is a neutral 1.0.
                float meat = contact == null
                        || contact.target() != event.getEntity()
                        ? 1.0F
                        : MonsterHitzones.value(
                        contact.species(),
                        contact.meat(),
                        contact.phase(),
                        type) / 100.0F;
                // Levels 0 to 5 map to the listed multipliers; any other value, including
                // negatives and anything above 5, gets 1.25.
                float sharpness = switch (hit.sharpness()) {
                    case 0 -> 0.25F;
                    case 1 -> 0.50F;
                    case 2 -> 0.75F;
                    case 3 -> 1.00F;
                    case 4 -> 1.0625F;
                    case 5 -> 1.15F;
                    default -> 1.25F;
                };
                float sourceValue = property.type() == RiseAttribute.THUNDER
                        ? ArmorSkills.thunder(
                        player,
                        property.value())
                        : property.value();
                // The move value combines the hit's element modifier with the target's
                // elementMultiplier, and split-blade application halves the portion.
                extra += contribution(
                        sourceValue,
                        sharpness,
                        meat,
                        hit.modifiers().element()
                                * ArmorSkills.elementMultiplier(
                                event.getEntity(),
                                property.type()
                                        .id()),
                        property.application()
                                .equals("split_blade")
                                ? 0.5F
                                : 1.0F,
                        resistance(
                                event.getEntity(),
                                type));
            }
        }

        // The sleep bonus doubles both parts. Example: amount 10 and extra 1.2 with the bonus give
        // physical 20, element 2.4 and a final amount of 22.4; a negative incoming amount counts
        // as 0.
        float wake = hit.sleepBonus() ? 2.0F : 1.0F;
        hit.settlement().physical = Math.max(
                0.0F,
                event.getAmount()) * wake;
        hit.settlement().element = extra * wake;
        event.setAmount(hit.settlement().physical
                + hit.settlement().element);
    }

    private ElementDamage() {
    }
}
