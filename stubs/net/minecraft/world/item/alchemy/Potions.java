// Stand-in for the host's net.minecraft.world.item.alchemy.Potions.
package net.minecraft.world.item.alchemy;

public final class Potions {
    public static final Potion f_43605_ = new Potion("strong_healing");
    public static final Potion f_43623_ = new Potion("healing");

    private Potions() {
    }
}
