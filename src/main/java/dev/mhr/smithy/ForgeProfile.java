/*
 * Holds a forged hunting weapon's stats and sharpness bands, built from a JSON object laid over a
 * catalog weapon and stored as an NBT compound under KEY on an item stack. The compact constructor
 * checks the bounds, and fromJson and load both build through it. fromJson picks a base catalog
 * entry, replaces its elements or statuses if given, and overrides the numeric stats and
 * sharpness. save writes a version 1 tag that load reads back, and of reads that tag from a stack
 * and keeps it only if it matches the stack's weapon series and kind.
 */
package dev.mhr.smithy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mhr.attributes.RiseAttribute;
import dev.mhr.attributes.RiseCatalog;
import dev.mhr.weapon.HuntingWeaponItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ForgeProfile(RiseCatalog.Weapon weapon, List<Integer> sharpness) {
    public static final String KEY = "MhrForgeProfile";

    /**
     * The list is copied before it is checked, so later changes to the caller's list can't reach
     * the profile. The affinity test uses the absolute value, so -30 passes and -130 is rejected.
     */
    public ForgeProfile {
        sharpness = List.copyOf(sharpness);
        if (weapon.attack() < 1 || weapon.attack() > 100_000
                || Math.abs(weapon.affinity()) > 100
                || weapon.rarity() < 0 || weapon.rarity() > 100
                || weapon.defense() < 0 || weapon.defense() > 10_000
                || weapon.id().length() > 256 || weapon.attributes().size() > 16) {
            throw new IllegalArgumentException("Invalid forging stats");
        }
        // Every attribute must have a value from 1 to 10000, must not be in the BLIGHT group, and
        // must use one of the four listed application names.
        for (RiseCatalog.Property property : weapon.attributes()) {
            if (property.value() < 1 || property.value() > 10_000
                    || property.type().group() == RiseAttribute.Group.BLIGHT
                    || !Set.of("full", "weapon", "split_blade", "reference").contains(property.application())) {
                throw new IllegalArgumentException("Invalid forging attribute");
            }
        }
        // An empty list means no sharpness and is accepted. Otherwise there must be exactly seven
        // bands, each from 0 to 10000, with a nonzero total: seven zeros is rejected, while six
        // zeros and a 10 passes.
        if (!sharpness.isEmpty()
                && (sharpness.size() != 7
                || sharpness.stream().anyMatch(value -> value < 0 || value > 10_000)
                || sharpness.stream().mapToInt(Integer::intValue).sum() == 0)) {
            throw new IllegalArgumentException("Expected seven nonnegative sharpness bands");
        }
    }

    /**
     * The stage is used only when the JSON has no "source" key.
     */
    public static ForgeProfile fromJson(JsonObject json, Item output, int stage) {
        if (!(output instanceof HuntingWeaponItem item)) {
            throw new JsonParseException("Profiles require a hunting weapon");
        }
        RiseCatalog catalog = RiseCatalog.get();
        // With "source", an unknown id raises JsonParseException. Without it, a missing catalog
        // entry for the output and stage throws NoSuchElementException from orElseThrow instead.
        RiseCatalog.Weapon base = json.has("source")
                ? catalog.weapon(GsonHelper.m_13906_(json, "source"))
                .orElseThrow(() -> new JsonParseException("Unknown source weapon"))
                : catalog.weapon(output, stage).orElseThrow();
        // The base must share the output item's series and catalog kind, so a source weapon can't
        // be forged into another weapon type.
        if (!base.series().equals(item.series()) || !base.kind().equals(item.kind().catalogKey())) {
            throw new JsonParseException("Profile does not match output weapon");
        }
        List<RiseCatalog.Property> attributes = new ArrayList<>(base.attributes());
        if (json.has("elements")) {
            // Elements given in JSON replace the base weapon's elements entirely.
            attributes.removeIf(property -> property.type().group() == RiseAttribute.Group.ELEMENT);
            for (var entry : GsonHelper.m_13930_(json, "elements").entrySet()) {
                RiseAttribute type = RiseAttribute.byId(entry.getKey());
                int value = entry.getValue().getAsInt();
                if (type.group() != RiseAttribute.Group.ELEMENT || value < 0 || value > 10_000) {
                    throw new JsonParseException("Invalid elemental profile");
                }
                // A zero value adds nothing, and the old elements were already removed. So
                // {"fire": 0} leaves the weapon with no element at all.
                if (value > 0) attributes.add(new RiseCatalog.Property(type, value, "full"));
            }
        }
        if (json.has("statuses")) {
            // This uses the same rule as elements: a present "statuses" object replaces every
            // status-group attribute of the base.
            attributes.removeIf(property -> property.type().group() == RiseAttribute.Group.STATUS);
            for (var entry : GsonHelper.m_13930_(json, "statuses").entrySet()) {
                RiseAttribute type = RiseAttribute.byId(entry.getKey());
                JsonElement row = entry.getValue();
                // A status is either a plain number or an object with "value" and optional "application".
                int value = row.isJsonObject()
                        ? GsonHelper.m_13927_(row.getAsJsonObject(), "value") : row.getAsInt();
                String application = row.isJsonObject()
                        ? GsonHelper.m_13851_(row.getAsJsonObject(), "application", "full") : "full";
                if (type.group() != RiseAttribute.Group.STATUS
                        || type == RiseAttribute.STUN
                        || type == RiseAttribute.EXHAUST
                        || value < 0 || value > 10_000) {
                    throw new JsonParseException("Weapon statuses require poison, paralysis, sleep or blast; stun/exhaust belong to moves");
                }
                // The application name is not checked here. The constructor rejects any name
                // outside its allowed set.
                if (value > 0) attributes.add(new RiseCatalog.Property(type, value, application));
            }
        }
        // A missing "sharpness" array leaves this list empty, which the constructor accepts.
        List<Integer> bands = new ArrayList<>();
        if (json.has("sharpness")) {
            for (JsonElement element : json.getAsJsonArray("sharpness")) bands.add(element.getAsInt());
        }
        // Id, series and kind always come from the base. Each numeric stat falls back to the base
        // value when its key is absent.
        return new ForgeProfile(new RiseCatalog.Weapon(base.id(), base.series(), base.kind(),
                GsonHelper.m_13824_(json, "rarity", base.rarity()),
                GsonHelper.m_13824_(json, "attack", base.attack()),
                GsonHelper.m_13824_(json, "affinity", base.affinity()),
                GsonHelper.m_13824_(json, "defense", base.defense()), attributes), bands);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // load rejects any tag whose version is not 1, so this number must change together with
        // the check in load.
        tag.m_128405_("Version", 1);
        tag.m_128359_("Id", weapon.id());
        tag.m_128359_("Series", weapon.series());
        tag.m_128359_("Kind", weapon.kind());
        tag.m_128405_("Rarity", weapon.rarity());
        tag.m_128405_("Attack", weapon.attack());
        tag.m_128405_("Affinity", weapon.affinity());
        tag.m_128405_("Defense", weapon.defense());
        ListTag attributes = new ListTag();
        for (RiseCatalog.Property property : weapon.attributes()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Type", property.type().id());
            row.m_128405_("Value", property.value());
            row.m_128359_("Application", property.application());
            attributes.add(row);
        }
        tag.m_128365_("Attributes", attributes);
        // Sharpness is stored as an int array. An empty list stores an empty array, which load
        // turns back into an empty list.
        tag.m_128385_("Sharpness", sharpness.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    public static ForgeProfile load(CompoundTag tag) {
        if (tag == null || tag.m_128451_("Version") != 1) throw new IllegalArgumentException("Forging profile version");
        List<RiseCatalog.Property> attributes = new ArrayList<>();
        // Only compound entries are read from the list, which is what makes the cast below hold.
        for (Tag element : tag.m_128437_("Attributes", 10)) {
            CompoundTag row = (CompoundTag) element;
            attributes.add(new RiseCatalog.Property(
                    RiseAttribute.byId(row.m_128461_("Type")),
                    row.m_128451_("Value"), row.m_128461_("Application")));
        }
        // Loading goes through the constructor again, so out-of-range saved values throw
        // IllegalArgumentException rather than producing a profile.
        return new ForgeProfile(new RiseCatalog.Weapon(tag.m_128461_("Id"), tag.m_128461_("Series"),
                tag.m_128461_("Kind"), tag.m_128451_("Rarity"), tag.m_128451_("Attack"), tag.m_128451_("Affinity"),
                tag.m_128451_("Defense"), attributes), Arrays.stream(tag.m_128465_("Sharpness")).boxed().toList());
    }

    public static Optional<ForgeProfile> of(ItemStack stack) {
        // The result is empty when the item is not a hunting weapon, when the stack has no tag, or
        // when KEY is not a compound.
        if (!(stack.m_41720_() instanceof HuntingWeaponItem item)
                || !stack.m_41782_() || !stack.m_41783_().m_128425_(KEY, 10)) return Optional.empty();
        try {
            ForgeProfile profile = load(stack.m_41783_().m_128469_(KEY));
            return profile.weapon.series().equals(item.series())
                    && profile.weapon.kind().equals(item.kind().catalogKey())
                    ? Optional.of(profile) : Optional.empty();
        } catch (RuntimeException malformedSave) {
            return Optional.empty();
        }
    }
}
