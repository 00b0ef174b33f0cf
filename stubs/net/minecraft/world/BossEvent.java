// Stand-in for the host's net.minecraft.world.BossEvent.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    private Component name;
    private float progress = 1.0F;
    private BossBarColor color;
    private BossBarOverlay overlay;

    /**
     * Only this stub gives a boss bar a random id on its own; the host's BossEvent takes the id
     * from its caller.
     */
    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this(UUID.randomUUID(), name, color, overlay);
    }

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID m_18860_() { return id; }
    public void m_6456_(Component name) { this.name = name; }
    public void m_142711_(float progress) { this.progress = progress; }
    public void m_6451_(BossBarColor color) { this.color = color; }
    public Component m_18861_() { return name; }
    public float m_142717_() { return progress; }

    /**
     * The host's BossEvent has no such override; here it prints the name and the progress to two
     * decimals.
     */
    @Override
    public String toString() { return name.getString() + String.format(" %.2f", progress); }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
