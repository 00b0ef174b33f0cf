// Stand-in for the host's net.minecraft.client.gui.components.events.AbstractContainerEventHandler.
package net.minecraft.client.gui.components.events;

import java.util.List;

public abstract class AbstractContainerEventHandler implements GuiEventListener {
    private GuiEventListener focused;
    private boolean isFocused;

    public abstract List<? extends GuiEventListener> m_6702_();

    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    /** The first child under the pointer that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(x, y, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drags reach no child here; the game's passes them to the focused child while a drag with
        // the left button is under way.
        return false;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Releases reach no child here, unlike the game's, which ends the drag and passes the
        // release on.
        return false;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.isFocused = focused;
    }

    @Override
    public boolean m_93696_() {
        return isFocused;
    }
}
