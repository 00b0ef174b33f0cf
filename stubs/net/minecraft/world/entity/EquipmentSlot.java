// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

/**
 * Unlike the host, slots carry no type or index.
 */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    public String m_20751_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
