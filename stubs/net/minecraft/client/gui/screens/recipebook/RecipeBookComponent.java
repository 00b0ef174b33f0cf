// Stand-in for the host's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    public boolean m_100385_() {
        return visible;
    }
}
