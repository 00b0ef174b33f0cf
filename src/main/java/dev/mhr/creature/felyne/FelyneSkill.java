/*
 * Defines thirty Felyne skills in six tiers of five, each with a role, a cooldown and an action
 * key. It maps saved tags and (role, tier, choice) selections back to constants. at() depends on
 * declaration order, while LEGACY_NAMES fixes the order that numeric saves refer to.
 */
package dev.mhr.creature.felyne;

import net.minecraft.nbt.CompoundTag;

public enum FelyneSkill {
    HERB(0, 0, 300, "herb"),
    WIRE(1, 0, 240, "wire"),
    ROAR(2, 0, 180, "roar"),
    WYVERNBLAST(3, 0, 150, "wyvernblast"),
    ENDEMIC(4, 0, 210, "endemic"),
    BUBBLE(-1, 1, 210, "bubble"),
    DANCE(-1, 1, 210, "dance"),
    TORNADO(-1, 1, 75, "tornado"),
    SPINNING_BOMB(-1, 1, 90, "spinning_bomb"),
    BOOMERANG(-1, 1, 75, "boomerang"),
    VASE(-1, 2, 210, "vase"),
    SUMMON(-1, 2, 240, "summon"),
    DRUM(-1, 2, 210, "drum"),
    MINE(-1, 2, 210, "mine"),
    CAMOUFLAGE(-1, 2, 150, "camouflage"),
    ACORN(-1, 3, 240, "acorn"),
    SHOCK(-1, 3, 450, "shock"),
    COUNTER(-1, 3, 150, "counter"),
    FLASH(-1, 3, 180, "flash"),
    SHOCKBUG(-1, 3, 300, "shockbug"),
    HORN(0, 4, 240, "horn"),
    PITFALL(1, 4, 480, "pitfall"),
    FURY(2, 4, 210, "fury"),
    BARREL(3, 4, 150, "barrel"),
    PILFER(4, 4, 180, "pilfer"),
    CLOVER(-1, 5, 350, "clover"),
    FIREWORKS(-1, 5, 240, "fireworks"),
    LOTTERY(-1, 5, 240, "lottery"),
    POWERUP(-1, 5, 450, "powerup"),
    MIST(-1, 5, 240, "mist");

    private static final String[] LEGACY_NAMES = { "HERB", "WIRE", "ROAR", "WYVERNBLAST", "ENDEMIC", "BUBBLE", "DANCE",
            "TORNADO", "SPINNING_BOMB", "BOOMERANG", "VASE", "SUMMON", "DRUM", "MINE", "CAMOUFLAGE", "ACORN", "SHOCK",
            "COUNTER", "FLASH", "SHOCKBUG", "HORN", "PITFALL", "FURY", "BARREL", "PILFER", "CLOVER", "FIREWORKS",
            "LOTTERY", "POWERUP", "MIST" };

    /**
     * role is 0 to 4 in tiers 0 and 4, and -1 elsewhere. cooldown is seconds times 8 but never
     * below 600, so 75 gives 600, 90 gives 720 and 450 gives 3600.
     */
    public final int role, tier, cooldown;
    public final String action;

    public static FelyneSkill saved(CompoundTag tag, String key) {
        String name;
        // 8 = string tag, 99 = any numeric tag (older saves stored the ordinal)
        if (tag.m_128425_(key, 8))
            name = tag.m_128461_(key);
        else if (tag.m_128425_(key, 99)) {
            int old = tag.m_128451_(key);
            if (old < 0 || old >= LEGACY_NAMES.length)
                return null;
            name = LEGACY_NAMES[old];
        } else
            return null;
        // A name that matches no current constant, like an out-of-range number, loads as null
        // instead of throwing.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public static FelyneSkill legacy(int ordinal) {
        // Every legacy name matches a constant, so valueOf cannot throw here.
        return ordinal >= 0 && ordinal < LEGACY_NAMES.length ? valueOf(LEGACY_NAMES[ordinal]) : null;
    }

    FelyneSkill(int role, int tier, int seconds, String action) {
        this.role = role;
        this.tier = tier;
        this.cooldown = Math.max(600, seconds * 8);
        this.action = action;
    }

    public String translation() {
        return "skill.mhr.felyne." + action;
    }

    /**
     * Tiers 0 and 4 pick by role and ignore choice, so role must be 0 to 4 there. Other tiers use
     * choice modulo 5: tier 2 with choice 7 is index 12, DRUM, and tier 1 with choice -1 is index
     * 9, BOOMERANG.
     */
    public static FelyneSkill at(int role, int tier, int choice) {
        return tier == 0 ? values()[role]
                : tier == 4 ? values()[20 + role]
                : values()[tier * 5 + Math.floorMod(choice, 5)];
    }
}
