// Stand-in for the host's net.minecraft.world.item.alchemy.Potion.
package net.minecraft.world.item.alchemy;

public class Potion {
    final String name;

    Potion(String name) {
        this.name = name;
    }
}
