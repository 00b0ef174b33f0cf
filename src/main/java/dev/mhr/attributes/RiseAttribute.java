/*
 * Lists the catalog's attribute kinds, each with a group, an icon index and a text color, and
 * builds chat components for them. Identifiers are the lowercase constant names, used both as
 * translation key suffixes and as the values in the catalog JSON. display joins the icon and the
 * colored label.
 */
package dev.mhr.attributes;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public enum RiseAttribute {
    FIRE(Group.ELEMENT, 0, 0xff795d), WATER(Group.ELEMENT, 1, 0x70bcff), THUNDER(Group.ELEMENT, 2, 0xffe569),
    ICE(Group.ELEMENT, 3, 0xb3eaff), DRAGON(Group.ELEMENT, 4, 0xcba0ff), POISON(Group.STATUS, 5, 0xd79be4),
    PARALYSIS(Group.STATUS, 6, 0xffe569), SLEEP(Group.STATUS, 7, 0x82c8ff), BLAST(Group.STATUS, 8, 0xffad56),
    STUN(Group.STATUS, 9, 0xffe569), EXHAUST(Group.STATUS, -1, 0xabc987),
    FIREBLIGHT(Group.BLIGHT, 0, 0xff795d), WATERBLIGHT(Group.BLIGHT, 1, 0x70bcff),
    THUNDERBLIGHT(Group.BLIGHT, 2, 0xffe569), ICEBLIGHT(Group.BLIGHT, 3, 0xb3eaff),
    DRAGONBLIGHT(Group.BLIGHT, 4, 0xcba0ff);

    public enum Group { ELEMENT, STATUS, BLIGHT }
    public static final ResourceLocation FONT = new ResourceLocation("mhr", "attributes");
    private final Group group; private final int glyph; private final int color;
    RiseAttribute(Group group, int glyph, int color) { this.group = group; this.glyph = glyph; this.color = color; }
    public Group group() { return group; }
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /**
     * Uppercases with the root locale before valueOf, so "fire" gives FIRE. An unknown id throws
     * IllegalArgumentException, which aborts catalog loading.
     */
    public static RiseAttribute byId(String id) { return valueOf(id.toUpperCase(Locale.ROOT)); }
    public MutableComponent label() { return Component.m_237115_("attribute.mhr." + id()).m_130938_(s -> s.m_178520_(color)); }
    // Icons are private-use characters of the attribute font; a negative glyph means no icon.
    public MutableComponent icon() { return glyph < 0 ? Component.m_237119_() : Component.m_237113_(String.valueOf((char) (0xe100 + glyph))).m_6270_(Style.f_131099_.m_131150_(FONT).m_178520_(0xffffff)); }
    /**
     * A glyph of n maps to character 0xe100 + n, so BLAST gives 0xe108. Blights reuse their
     * element's index and therefore its icon. EXHAUST has no icon, so the separating space is
     * dropped as well.
     */
    public MutableComponent display() { return Component.m_237119_().m_7220_(icon()).m_130946_(glyph < 0 ? "" : " ").m_7220_(label()); }
}
