// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    /** The keyboard keys held down, as the start holds them for a tick. */
    public static final java.util.Set<Integer> HELD = new java.util.HashSet<>();

    /**
     * Ignores the window and reads HELD in this stub, unlike the host, which asks GLFW whether
     * that key is pressed on that window.
     */
    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        /** The host's name of the key ("key.keyboard.r", "key.mouse.left"); a key without one here is unknown. */
        public String m_84874_() {
            if (type == Type.MOUSE) return "key.mouse." + (value >= 0 && value < 3 ? MOUSE[value] : String.valueOf(value + 1));
            if (value >= 48 && value <= 57 || value >= 65 && value <= 90) return "key.keyboard." + Character.toLowerCase((char) value);
            if (value >= 290 && value <= 314) return "key.keyboard.f" + (value - 289);
            String[] named = NAMED.get(value);
            return "key.keyboard." + (named == null ? "unknown" : named[0]);
        }

        /** What the host's en_us shows for it: a letter or digit as the keyboard's layout names it, else the name's text. */
        public Component m_84875_() {
            if (type == Type.MOUSE) return Component.m_237113_(value >= 0 && value < 3 ? MOUSE_TEXT[value] : "Button " + (value + 1));
            if (value >= 48 && value <= 57 || value >= 65 && value <= 90) return Component.m_237113_(String.valueOf((char) value));
            if (value >= 290 && value <= 314) return Component.m_237113_("F" + (value - 289));
            String[] named = NAMED.get(value);
            return Component.m_237113_(named == null ? "Unknown" : named[1]);
        }

        private static final String[] MOUSE = {"left", "right", "middle"}, MOUSE_TEXT = {"Left Button", "Right Button", "Middle Button"};
        /**
         * Keys outside the ranges above and this ten-entry table come out as unknown in this stub,
         * though the host names far more keys.
         */
        private static final java.util.Map<Integer, String[]> NAMED = java.util.Map.of(32, new String[] {"space", "Space"},
                256, new String[] {"escape", "Escape"}, 257, new String[] {"enter", "Enter"}, 262, new String[] {"right", "Right Arrow"},
                263, new String[] {"left", "Left Arrow"}, 264, new String[] {"down", "Down Arrow"}, 265, new String[] {"up", "Up Arrow"},
                340, new String[] {"left.shift", "Left Shift"}, 341, new String[] {"left.control", "Left Control"}, 342, new String[] {"left.alt", "Left Alt"});
    }
}
