/*
 * Builds the switch values for an entity's sound cues, each stored as a hashed group name mapped
 * to a hashed variant name. Material, rage state, ride state and a nearby-count bucket are the
 * four groups, and the returned map is unmodifiable.
 */
package dev.mhr.creature.runtime;

import dev.mhr.combat.MonsterCombatant;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public final class CreatureSoundContext {
    // 32-bit FNV-1 hash of the lower-cased UTF-8 bytes.
    public static long hash(String value) {
        long hash = 0x811C9DC5L;
        for (byte octet : value.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)) {
            // Masking after each step keeps the value within 32 bits, and the byte is masked to
            // 0..255 so non-ASCII bytes are not sign-extended.
            hash = (hash * 0x01000193L ^ (octet & 0xFFL)) & 0xFFFF_FFFFL;
        }
        return hash;
    }
    /**
     * Keys are the decimal string of the group hash, which the network encoder parses back with
     * Long.parseLong.
     */
    private static void put(Map<String, Long> values, String group, String selected) {
        values.put(Long.toString(hash(group)), hash(selected));
    }

    public static Map<String, Long> capture(Entity owner, boolean enraged, boolean ridden) {
        HashMap<String, Long> values = new HashMap<>();
        String material = "soil";
        BlockState floor = owner.m_20075_();
        // Checks run in order and the first match wins, so the fluid tests override any floor tag,
        // and soil is the fallback.
        if (owner.m_20069_() || owner.m_9236_().m_6425_(owner.m_20183_()).m_205070_(FluidTags.f_13131_)) {
            material = "water1";
        } else if (owner.m_20077_()) {
            material = "lava";
        } else if (floor.m_204336_(BlockTags.f_13047_) || floor.m_204336_(BlockTags.f_144279_)) {
            material = "rock";
        } else if (floor.m_204336_(BlockTags.f_13082_)) {
            material = "ivy";
        } else if (floor.m_60827_() == SoundType.f_56740_ || floor.m_204336_(BlockTags.f_13035_)) {
            material = "grass";
        }
        put(values, "em_material_type", material);
        put(values, "em_rage_or_not", enraged ? "rage" : "not_rage");
        put(values, "hit_em_ride_or_not", ridden ? "hit_ride" : "hit_not_ride");
        // count is one plus the entities found, capped at 5 below: seven matches give 8 and the
        // variant _5.
        int count = 1 + owner.m_9236_().m_6249_(owner, owner.m_20191_().m_82400_(64.0),
                entity -> entity instanceof MonsterCombatant && entity.m_6084_()).size();
        put(values, "se_em_number", "_" + Math.min(5, count));
        return Map.copyOf(values);
    }

    private CreatureSoundContext() {
    }
}
