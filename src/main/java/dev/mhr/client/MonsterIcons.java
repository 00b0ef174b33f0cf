/*
 * Looks up the notice icon for a species id. A null id, a namespace other than mhr, or a species
 * missing from the seven-entry table all give null.
 */
package dev.mhr.client;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class MonsterIcons {
    private static final Map<String, ResourceLocation> ICONS = Map.of(
        "khezu", icon("khezu"), "tigrex", icon("tigrex"), "barroth", icon("barroth"),
        "zinogre", icon("zinogre"), "aknosom", icon("aknosom"), "arzuros", icon("arzuros"),
        "valstrax", icon("valstrax"));
    private static ResourceLocation icon(String species) {
        return new ResourceLocation("mhr", "textures/gui/notice_" + species + ".png");
    }
    public static ResourceLocation get(ResourceLocation species) {
        return species == null || !"mhr".equals(species.m_135827_()) ? null : ICONS.get(species.m_135815_());
    }

    private MonsterIcons() {}
}
