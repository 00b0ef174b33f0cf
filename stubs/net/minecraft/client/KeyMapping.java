// Stand-in for the host's net.minecraft.client.KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int code, String category) {
        this(name, InputConstants.Type.KEYSYM, code, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, code, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.context = context;
        this.key = new InputConstants.Key(type, code);
    }

    public String getName() {
        return name;
    }

    /** A press of the mapped key: held, and one more click to consume. */
    public void press() {
        down = true;
        clickCount++;
    }

    public void release() {
        down = false;
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90862_() {
        return key.m_84873_() == -1;
    }

    /**
     * The scancode is ignored; the host matches by scancode when the keysym is unknown.
     */
    public boolean m_90832_(int keysym, int scancode) {
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }

    public Component m_90863_() {
        return key.m_84875_();
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /**
     * Always NONE; the stub keeps no modifier, which the host lets players change.
     */
    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    public boolean isConflictContextAndModifierActive() {
        return context.isActive();
    }
}
