// Stand-in for the host's net.minecraft.world.food.FoodProperties.
package net.minecraft.world.food;

public class FoodProperties {
    private final boolean canAlwaysEat;

    public FoodProperties(boolean canAlwaysEat) {
        this.canAlwaysEat = canAlwaysEat;
    }

    public boolean m_38747_() {
        return canAlwaysEat;
    }
}
