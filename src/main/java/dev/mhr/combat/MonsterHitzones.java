/*
 * Per-species hitzone tables, loaded once from a bundled JSON resource when the class initializes,
 * turned into damage multipliers. kind sorts a DamageSource into one of eight kinds or UNMODIFIED.
 * value looks up species, then zone, then phase, then the kind's ordinal in an eight-entry
 * percentage array, and multiplier divides that by 100. stun reads a phase's stun value, and
 * valstraxPhase builds a phase index from two flags.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class MonsterHitzones {
	/**
	 * The ordinals of the first eight constants index Phase.values, so reordering them changes
	 * which column is read. UNMODIFIED never indexes the array.
	 */
	public enum Kind { CUT, BLUNT, SHOT, FIRE, WATER, ICE, THUNDER, DRAGON, UNMODIFIED }

	private record Element(Kind kind, TagKey<DamageType> tag) {}
	/**
	 * One tag per element kind, named mhr:element_<kind>, checked before any built-in tag.
	 */
	private static final List<Element> ELEMENTS = Stream.of(
			Kind.FIRE, Kind.WATER, Kind.ICE, Kind.THUNDER, Kind.DRAGON)
			.map(k -> new Element(k, TagKey.m_203882_(Registries.f_268580_,
			new ResourceLocation("mhr", "element_" + k.name().toLowerCase(Locale.ROOT)))))
			.toList();
	// Field names match the JSON keys read by Gson.
	private record Phase(String name, int[] values, int stun) {}
	private record Zone(String name, Phase[] phases) {}
	private record Species(Zone[] zones) {}

	/**
	 * A failed load throws during class initialization, which leaves the whole class unusable.
	 */
	private static final Map<String, Species> DATA = load();

	private static Map<String, Species> load() {
	 try (InputStream in = MonsterHitzones.class.getResourceAsStream(
	   "/data/mhr/combat/monster_hitzones.json")) {
      // A missing resource fails requireNonNull and is wrapped by the catch below.
      JsonObject root = JsonParser.parseReader(new InputStreamReader(
       Objects.requireNonNull(in), StandardCharsets.UTF_8)).getAsJsonObject();
      HashMap<String, Species> data = new HashMap<>();
		 Gson gson = new Gson();
      root.entrySet().forEach(e -> {
       Species s = gson.fromJson(e.getValue(), Species.class);
       for (Zone z : s.zones) for (Phase p : z.phases) {
        // Every phase must hold exactly eight values, each from 0 to 100, or the whole load fails.
        if (p.values.length != 8 || Arrays.stream(p.values).anyMatch(x -> x < 0 || x > 100)) {
         throw new IllegalArgumentException("Hitzone values");
        }
       }
       data.put(e.getKey(), s);
      });
		 return Map.copyOf(data);
	 } catch (Exception e) {
		 throw new IllegalStateException("Original hitzone data", e);
	 }
	}

	public static Kind kind(DamageSource source) {
		// The checks run in order and the first match wins, so an element-tagged projectile counts
		// as that element, not SHOT.
		for (Element e : ELEMENTS) if (source.m_269533_(e.tag)) return e.kind;
		if (source.m_269533_(DamageTypeTags.f_268745_)) return Kind.FIRE;
		if (source.m_276093_(DamageTypes.f_268444_)) return Kind.ICE;
		if (source.m_276093_(DamageTypes.f_268450_)) return Kind.THUNDER;
		if (source.m_269533_(DamageTypeTags.f_268524_)) return Kind.SHOT;
		// For these four damage types the result is CUT only when a living attacker's main-hand
		// item is a sword, an axe or in either item tag. Every other case is BLUNT.
		if (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
				|| source.m_276093_(DamageTypes.f_268511_)
				|| source.m_276093_(DamageTypes.f_268656_)) {
			if (source.m_7639_() instanceof LivingEntity e) {
				ItemStack s = e.m_21205_();
				if (s.m_41720_() instanceof SwordItem || s.m_41720_() instanceof AxeItem
						|| s.m_204117_(ItemTags.f_271388_) || s.m_204117_(ItemTags.f_271207_)) return Kind.CUT;
			}
			return Kind.BLUNT;
		}
		return Kind.UNMODIFIED;
	}

	public static int value(String species, int zone, int phase, Kind kind) {
		// UNMODIFIED returns 100 before any lookup, so it works even for an unknown species.
		if (kind == Kind.UNMODIFIED) return 100;
		// An unknown species throws NullPointerException with the species name, and an
		// out-of-range zone or phase throws IllegalArgumentException.
		Zone[] zones = Objects.requireNonNull(DATA.get(species), species).zones;
		if (zone < 0 || zone >= zones.length || phase < 0 || phase >= zones[zone].phases.length) {
			throw new IllegalArgumentException("Hitzone index " + species + ":" + zone + ":" + phase);
		}
		return zones[zone].phases[phase].values[kind.ordinal()];
	}

	public static float multiplier(String species, int zone, int phase, DamageSource source) {
		// For example, a stored value of 45 gives a multiplier of 0.45.
		return value(species, zone, phase, kind(source)) / 100.0F;
	}

	public static int stun(String species, int zone, int phase) {
		// Unlike value, out-of-range indices return 0 here, but an unknown species still throws.
		Zone[] zones = Objects.requireNonNull(DATA.get(species), species).zones;
		if (zone < 0 || zone >= zones.length || phase < 0 || phase >= zones[zone].phases.length) {
			return 0;
		}
		return zones[zone].phases[phase].stun;
	}

	public static int valstraxPhase(boolean enraged, boolean material) {
		// Maps the two flags to 0 to 3: neither gives 0, material only gives 1, enraged only gives
		// 2, and both give 3.
		return (enraged ? 2 : 0) + (material ? 1 : 0);
	}

	private MonsterHitzones() {}
}
