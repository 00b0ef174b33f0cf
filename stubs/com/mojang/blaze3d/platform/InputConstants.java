// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static boolean m_84830_(long window, int key) {
        return false;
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

        public String m_84874_() {
            return "key." + type + "." + value;
        }

        public Component m_84875_() {
            return Component.m_237113_(type + "." + value);
        }
    }
}
